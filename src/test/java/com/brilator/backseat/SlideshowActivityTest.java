/*
 * Tests SlideshowActivity: the lines handleMessage takes, slide timing and media, payment dialogs,
 * toasts, the device id, and how the activity's threads start and stop. setUp gives the device id
 * "dev-1", clears the static cab number, calls loadFare with null, makes every media source last
 * one second and collects the shadow of each MediaPlayer created. Most activities come from
 * Harness.start and are destroyed in tearDown, which also ends their connection threads.
 * Harness.field reads the private slideshow, connThread and fareUpdater fields by reflection.
 */
package com.brilator.backseat;

import static com.brilator.backseat.Harness.field;
import static com.brilator.backseat.Harness.slidesType;
import static com.brilator.backseat.Harness.start;
import static com.brilator.backseat.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import com.brilator.net.ConnectionThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SlideshowActivityTest {
	/**
	 * Filled by the create listener in setUp in creation order, so it holds only the players made
	 * during the current test.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
		FareActivity.setCabNumber("");
		FareActivity.loadFare(null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@After
	public void tearDown() throws Exception {
		Harness.destroyAll();
	}

	/** Whether the image switcher was given the image (either of its two views holds it). */
	private static boolean shows(SlideshowActivity activity, int imageResId) {
		ImageSwitcher switcher = (ImageSwitcher) activity.findViewById(R.id.imageSwitcher);
		for (int i = 0; i < switcher.getChildCount(); i++) {
			ImageView image = (ImageView) switcher.getChildAt(i);
			// Compares the resource id the drawable was created from. A view with no drawable yet
			// is skipped.
			if (image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() == imageResId) {
				return true;
			}
		}
		return false;
	}

	private static String swipeLabel(SlideshowActivity activity) {
		return ((Button) activity.findViewById(R.id.btnSwipeAsYouGo)).getText().toString();
	}

	/**
	 * The slide type starts at SHOW_ACCEPTED, and the welcome slide appears once the slideshow
	 * runs. A PopupMenu only serves as a Menu to pass to onCreateOptionsMenu.
	 */
	@Test
	public void startsFullScreenWithAcceptedSlidesAndMenu() throws Exception {
		final SlideshowActivity activity = start(SlideshowActivity.class);
		assertSame(activity, MyApplication.getActivity());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(Slideshow.SHOW_ACCEPTED, slidesType(activity));
		waitFor("welcome slide shown", () -> shows(activity, R.drawable.welcome_1));
		Menu menu = new PopupMenu(activity, null).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.action_settings));
		assertTrue(((ConnectionThread) field(activity, "connThread")).isAlive());
		assertTrue(((Thread) field(activity, "fareUpdater")).isAlive());
	}

	@Test
	public void deviceIdIsTheMacOrAndroidIdInPlaceOfTheFixedMac() {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi.getConnectionInfo()).setMacAddress("02:00:00:00:00:00");
		start(SlideshowActivity.class);
		assertEquals("dev-1", SlideshowActivity.getMacAddress());
		shadowOf(wifi.getConnectionInfo()).setMacAddress("a4:5e:60:c1:02:9f");
		start(SlideshowActivity.class);
		assertEquals("a4-5e-60-c1-02-9f", SlideshowActivity.getMacAddress());
		shadowOf(wifi.getConnectionInfo()).setMacAddress(null);
		start(SlideshowActivity.class);
		assertNull(SlideshowActivity.getMacAddress());
	}

	@Test
	public void aStoppedSlideshowEndsEvenAfterANewOneIsMade() throws Exception {
		Slideshow stopped = new Slideshow(null);
		stopped.start();
		stopped.setRunning(false);
		new Slideshow(null);
		stopped.interrupt();
		stopped.join(2000);
		assertFalse(stopped.isAlive());
	}

	@Test
	public void tripStatusPicksTheSlideSet() throws Exception {
		SlideshowActivity activity = start(SlideshowActivity.class);
		String[] messages = { "ONSITE", "LOADED", "LOADED_SHORT", "LOADED_LONG", "LOADED_MEDIUM", "DESTONSITE", "CLEAR",
				"loaded_long", "STOP", "UNKNOWN" };
		int[] types = { 1, 3, 2, 4, 3, 5, 0, 4, 0, 0 };
		for (int i = 0; i < messages.length; i++) {
			activity.handleMessage(messages[i]);
			assertEquals(messages[i], types[i], slidesType(activity));
		}
	}

	@Test
	public void slidesCycleWithTheirIntervalsAndPlayTheirAudio() throws Exception {
		final SlideshowActivity activity = start(SlideshowActivity.class);
		activity.handleMessage("DESTONSITE");
		waitFor("thank-you slide", () -> shows(activity, R.drawable.thankyou));
		long shown = System.currentTimeMillis();
		// The thank-you slide plays no sound. Its 10 s interval is checked against 9000 ms,
		// because the start time is taken up to one 50 ms step after the slide appeared. Then one
		// player is started on the belongings sound.
		assertTrue(players.isEmpty());
		waitFor("belongings slide after 10 s", () -> shows(activity, R.drawable.belongings));
		assertTrue(System.currentTimeMillis() - shown >= 9000);
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + R.raw.belongings),
				players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	@Test
	public void videoSlidesPlayAndIntervalsOfTwoMinutesOrMoreTake15Seconds() throws Exception {
		final SlideshowActivity activity = start(SlideshowActivity.class);
		final VideoView video = (VideoView) activity.findViewById(R.id.videoView);
		// The first LOADED_MEDIUM slide is the video. Its 136 s interval is cut to 15 s, and the
		// 14 to 20 s range allows for waitFor's 50 ms steps. The video view is hidden again once
		// the next image shows.
		activity.handleMessage("LOADED_MEDIUM");
		waitFor("136 s video slide", () -> video.getVisibility() == View.VISIBLE);
		long shown = System.currentTimeMillis();
		assertEquals("android.resource://" + activity.getPackageName() + "/" + R.raw.seatbelt_marian,
				shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		waitFor("next slide after 15 s", () -> shows(activity, R.drawable.seatbelt_please));
		long interval = System.currentTimeMillis() - shown;
		assertTrue(String.valueOf(interval), interval >= 14000 && interval < 20000);
		assertEquals(View.GONE, video.getVisibility());
	}

	@Test
	public void fareLinesStoreTheFareAndLabelTheSwipeButton() {
		SlideshowActivity activity = start(SlideshowActivity.class);
		activity.handleMessage("FARE:12.5");
		assertEquals("12.50", SlideshowActivity.getFare());
		FareActivity.setFare("12.5");
		assertEquals("$12.5 - Swipe As You Go", swipeLabel(activity));
		activity.handleMessage("FARE:abc");
		assertEquals("0.00", SlideshowActivity.getFare());
		assertEquals("Swipe As You Go", swipeLabel(activity));
		FareActivity.setFare("7");
		activity.handleMessage("CLEARFARE");
		assertEquals("0.00", SlideshowActivity.getFare());
		assertEquals("Swipe As You Go", swipeLabel(activity));
	}

	@Test
	public void fareBreakdownOpensThePaymentScreen() {
		SlideshowActivity activity = start(SlideshowActivity.class);
		activity.handleMessage("CC:10|2|1|0|0|3|ab-cd");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(FareActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags());
		FareActivity fare = start(FareActivity.class);
		assertEquals("13.00", ((TextView) fare.findViewById(R.id.lblFareAmount)).getText().toString());
		assertEquals("3.00", ((TextView) fare.findViewById(R.id.txtTip)).getText().toString());
		assertEquals("16.00", ((TextView) fare.findViewById(R.id.lblTotalAmount)).getText().toString());
	}

	@Test
	public void swipeButtonOpensThePaymentScreenWithTheLastFare() {
		SlideshowActivity activity = start(SlideshowActivity.class);
		activity.handleMessage("FARE:20");
		activity.findViewById(R.id.btnSwipeAsYouGo).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(FareActivity.class.getName(), intent.getComponent().getClassName());
		FareActivity fare = start(FareActivity.class);
		assertEquals("20.00", ((TextView) fare.findViewById(R.id.lblFareAmount)).getText().toString());
	}

	@Test
	public void paymentDialogsCountDownAndClose() {
		SlideshowActivity activity = start(SlideshowActivity.class);
		activity.handleMessage("PAYMENT:$16.00");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Dialog success = ShadowDialog.getLatestDialog();
		assertEquals("$16.00", ((TextView) success.findViewById(R.id.txt_amount)).getText().toString());
		assertTrue(((TextView) success.findViewById(R.id.txt_time_remaining)).getText().toString().matches("Closing in 1[89] seconds"));
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		assertFalse(success.isShowing());

		activity.handleMessage("DECLINED:Insufficient funds");
		ShadowLooper.idleMainLooper();
		Dialog declined = ShadowDialog.getLatestDialog();
		assertEquals("Insufficient funds", ((TextView) declined.findViewById(R.id.txt_reason)).getText().toString());
		assertTrue(declined.isShowing());
		declined.findViewById(R.id.btn_close).performClick();
		assertFalse(declined.isShowing());
	}

	@Test
	public void toastsShowTextOnceAndSkipBlankText() {
		SlideshowActivity activity = start(SlideshowActivity.class);
		activity.handleToast("Your driver is on the way");
		ShadowLooper.idleMainLooper();
		assertEquals("Your driver is on the way", ShadowToast.getTextOfLatestToast());
		activity.handleToast("  ");
		activity.handleMessage("SHOW_TOAST");
		ShadowLooper.idleMainLooper();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void backIsIgnoredVideoPausesAndDestroyStopsTheThreads() throws Exception {
		ActivityController<SlideshowActivity> controller = Robolectric.buildActivity(SlideshowActivity.class).setup();
		SlideshowActivity activity = controller.get();
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.showVideo(R.raw.fingerprints);
		ShadowLooper.idleMainLooper();
		VideoView video = (VideoView) activity.findViewById(R.id.videoView);
		controller.pause();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		controller.resume();
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		Thread slideshow = (Thread) field(activity, "slideshow");
		Thread fareUpdater = (Thread) field(activity, "fareUpdater");
		ConnectionThread connection = (ConnectionThread) field(activity, "connThread");
		controller.pause().stop().destroy();
		slideshow.join(5000);
		fareUpdater.join(5000);
		assertFalse(slideshow.isAlive());
		assertFalse(fareUpdater.isAlive());
		assertFalse(connection.isRunning());
		Harness.endConnection(connection);
	}
}
