/*
 * Tests the payment screen against the ActiveMQ broker that Harness starts once and reuses. Each
 * test uses its own queue name ("cab-1", "cab-2", ...), so a message one test leaves behind is not
 * read by the next. setUp sets the cab and the fare string before the activity starts. The tests
 * press views by id, put swipe data into txtSwipeData and run the main looper past the read delay,
 * then take the activity's output from the cab's queue with Harness.nextOnQueue. The media player
 * create listener records every player made, in order.
 */
package com.brilator.backseat;

import static com.brilator.backseat.Harness.nextOnQueue;
import static com.brilator.backseat.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The payment screen, sending to the cab's queue on the app's STOMP broker. */
@RunWith(RobolectricTestRunner.class)
public class FareActivityTest {
	/**
	 * 2 + 17 × 12 + 2 = 208 characters. badSwipeDataIsRefused cuts it to 150 characters plus "03",
	 * 152 in all.
	 */
	private static final String SWIPE = "02" + "B4111111111111111".repeat(12) + "03";
	/**
	 * Static, so the count keeps growing across every test in the run.
	 */
	private static int cabs;
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private String cab;
	private FareActivity activity;

	@Before
	public void setUp() throws Exception {
		Harness.startBroker();
		// The pre-increment makes the first test's queue "cab-1".
		cab = "cab-" + ++cabs;
		FareActivity.setCabNumber(cab);
		// From this string the tests expect a fare of 13.00, a tip of 3.00 and a total of 16.00
		// once the activity resumes.
		FareActivity.loadFare("10|2|1|0|0|3|ab-cd");
		// A 1000 ms duration for every source lets each player be created and started. The create
		// listener fills players in creation order, so players.get(0) is the first sound played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Starts last, because resume reads the cab number and fare set above.
		activity = Harness.start(FareActivity.class);
	}

	@After
	public void tearDown() throws Exception {
		Harness.destroyAll();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Asserts that each key exists before clicking it, so a missing key fails with its id instead
	 * of a NullPointerException.
	 */
	private void press(int... ids) {
		for (int id : ids) {
			View key = activity.findViewById(id);
			assertTrue("key on screen: " + id, key != null);
			key.performClick();
		}
	}

	private void swipe(String data) {
		((TextView) activity.findViewById(R.id.txtSwipeData)).setText(data);
		// Setting the text starts a read. 2100 ms of looper time is the delay these tests allow
		// before the read is taken up.
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
	}

	private void swipeOnTheFareView() throws InterruptedException {
		swipe(SWIPE);
		// A swipe made before Finish is read while progressBarSwipe2 shows. The read is done once
		// that bar is GONE.
		waitFor("read done", () -> activity.findViewById(R.id.progressBarSwipe2).getVisibility() == View.GONE);
	}

	private static String swipeError() throws InterruptedException {
		// The error can come after a broker send off the main thread, so this polls for a showing
		// dialog and then returns its reason text.
		waitFor("swipe error shown", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(R.id.txt_reason)).getText().toString();
	}

	@Test
	public void resumeShowsTheChargesPlaysMusicAndAcknowledges() throws Exception {
		assertSame(activity, MyApplication.getActivity());
		assertEquals("13.00", text(R.id.lblFareAmount));
		assertEquals("3.00", text(R.id.txtTip));
		// 13.00 fare + 3.00 tip = 16.00.
		assertEquals("16.00", text(R.id.lblTotalAmount));
		for (int row : new int[] { R.id.tollsRow, R.id.airportTaxRow, R.id.extrasRow, R.id.fuelSurchargeRow }) {
			assertEquals(View.GONE, activity.findViewById(row).getVisibility());
		}
		assertEquals(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + R.raw.music),
				players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// On resume the activity puts an acknowledgement on the cab's queue, and most later tests
		// drain it first.
		assertEquals("BSM:ACK", nextOnQueue(cab));
	}

	@Test
	public void keypadEditsTheFareAndTheTotalFollows() {
		// Clicking the fare makes the keypad edit it. Four backspaces take "13.00" to "1", giving
		// a total of 1 + 3 = 4.00.
		press(R.id.lblFareAmount);
		press(R.id.kbNumKeyBackspace, R.id.kbNumKeyBackspace, R.id.kbNumKeyBackspace, R.id.kbNumKeyBackspace);
		assertEquals("1", text(R.id.lblFareAmount));
		assertEquals("4.00", text(R.id.lblTotalAmount));
		// The second dot is ignored, so 1,2,.,5,.,7 gives "12.57", and 12.57 + 3 = 15.57.
		press(R.id.kbNumKey2, R.id.kbNumKeyDot, R.id.kbNumKey5, R.id.kbNumKeyDot, R.id.kbNumKey7);
		assertEquals("12.57", text(R.id.lblFareAmount));
		assertEquals("15.57", text(R.id.lblTotalAmount));
	}

	@Test
	public void fareAbove999CountsZeroAndTipOf100IsRefused() {
		press(R.id.lblFareAmount);
		// Five backspaces empty the fare and "1000" is typed. A fare above 999 counts as 0 in the
		// total (0 + 3 = 3.00), while "100" counts (103.00).
		press(R.id.kbNumKeyBackspace, R.id.kbNumKeyBackspace, R.id.kbNumKeyBackspace, R.id.kbNumKeyBackspace,
				R.id.kbNumKeyBackspace, R.id.kbNumKey1, R.id.kbNumKey0, R.id.kbNumKey0, R.id.kbNumKey0);
		assertEquals("3.00", text(R.id.lblTotalAmount));
		press(R.id.kbNumKeyBackspace);
		assertEquals("103.00", text(R.id.lblTotalAmount));
		// Other clears the tip. Typing "100" is cut at "10", so the total is 100 + 10 = 110.00.
		press(R.id.btnTipOther, R.id.kbNumKey1, R.id.kbNumKey0, R.id.kbNumKey0);
		assertEquals("10", text(R.id.txtTip));
		assertEquals("110.00", text(R.id.lblTotalAmount));
	}

	@Test
	public void tipButtonsTakeTheirShareOfTheChargesWithoutTip() {
		// 15 % of 13.00 = 1.95, 20 % = 2.60 and 25 % = 3.25. These are shares of the charges
		// without tip, not of the previous total.
		press(R.id.btnTip15);
		assertEquals("1.95", text(R.id.txtTip));
		assertEquals("14.95", text(R.id.lblTotalAmount));
		press(R.id.btnTip20);
		assertEquals("2.60", text(R.id.txtTip));
		press(R.id.btnTip25);
		assertEquals("3.25", text(R.id.txtTip));
		assertEquals("16.25", text(R.id.lblTotalAmount));
		// Other empties the tip, so the total falls back to the 13.00 charges.
		press(R.id.btnTipOther);
		assertEquals("", text(R.id.txtTip));
		assertEquals("13.00", text(R.id.lblTotalAmount));
	}

	@Test
	public void emailIsTypedOnTheAlphaKeyboard() {
		// The email field puts the alpha keyboard into layout_keyboard_holder. ".com" adds four
		// characters and one backspace takes off the "m". Tapping the tip brings the numeric pad
		// back.
		press(R.id.txtEmail);
		ViewGroup holder = (ViewGroup) activity.findViewById(R.id.layout_keyboard_holder);
		assertTrue(holder.getChildAt(0).findViewById(R.id.kbKey_q) != null);
		press(R.id.kbKey_j, R.id.kbKey_o, R.id.kbKeyAtTheRate, R.id.kbKey_x, R.id.kbKeyDotCom, R.id.kbBackspace);
		assertEquals("jo@x.co", text(R.id.txtEmail));
		press(R.id.txtTip);
		assertTrue(holder.getChildAt(0).findViewById(R.id.kbNumKey0) != null);
	}

	@Test
	public void swipeIsSentToTheCabQueueWithTheReceiptOption() throws Exception {
		// Drains the resume acknowledgement, so the next read from the queue is the card message.
		assertEquals("BSM:ACK", nextOnQueue(cab));
		press(R.id.txtEmail, R.id.kbKey_j, R.id.kbKeyAtTheRate, R.id.kbKey_x, R.id.kbKeyDotCom, R.id.emailOnly, R.id.btnFinish);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_swipe).getVisibility());
		assertEquals("Please swipe your card", text(R.id.lbl_swipe_title));
		swipe(SWIPE);
		// The expected message holds the tip, the email, an empty field, "E" for emailOnly, the
		// swipe data and the fare, joined by "|".
		assertEquals("BSM:CC:3.00|j@x.com||E|" + SWIPE + "|13.00", nextOnQueue(cab));
		waitFor("payment screen closed", () -> activity.isFinishing());
	}

	@Test
	public void receiptOptionsAndCardOneSwipes() throws Exception {
		nextOnQueue(cab);
		String cardOne = "02%1006100000000001^CARDHOLDER/A^251203";
		press(R.id.printOnly, R.id.btnFinish);
		swipe(cardOne);
		// printOnly gives "P" in the message, and the email field stays empty.
		assertEquals("BSM:CC:3.00|||P|" + cardOne + "|13.00", nextOnQueue(cab));
	}

	@Test
	public void badSwipeDataIsRefused() throws Exception {
		nextOnQueue(cab);
		press(R.id.btnFinish);
		// 152 characters are refused. nextOnQueue then waits its full 10 s and returns null
		// because nothing was sent.
		swipe(SWIPE.substring(0, 150) + "03");
		assertEquals("No Charge Has Been Made\nPlease Swipe Slower", swipeError());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_fare).getVisibility());
		assertNull(nextOnQueue(cab));
	}

	@Test
	public void readOlderThanThreeMinutesTimesOut() throws Exception {
		Field readTime = FareActivity.class.getDeclaredField("ccReadTimestamp");
		readTime.setAccessible(true);
		// Puts the read time three minutes and one second back through reflection. The swipe that
		// follows must then be reported as timed out.
		readTime.setLong(activity, System.currentTimeMillis() - 3 * 60 * 1000 - 1000);
		press(R.id.btnFinish);
		swipe(SWIPE);
		assertEquals("Transaction timed out, please swipe again.", swipeError());
	}

	@Test
	public void noCabNumberMeansNoConnection() throws Exception {
		// With an empty cab number nothing can be sent. The no-connection error shows and the
		// activity stays open.
		FareActivity.setCabNumber("");
		press(R.id.btnFinish);
		swipe(SWIPE);
		assertEquals("No Connection, Please Instruct Driver to Process Manually", swipeError());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aSentReadStartsNoTimeoutWindowForTheNextSwipe() throws Exception {
		nextOnQueue(cab);
		FareActivity.setCabNumber("");
		swipeOnTheFareView();
		press(R.id.btnFinish);
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		assertEquals("No Connection, Please Instruct Driver to Process Manually", swipeError());
		// After the failed send the read time is -1 again, so the next read starts no old timeout
		// window. "B" appears when no receipt option was pressed.
		assertEquals(-1L, Harness.field(activity, "ccReadTimestamp"));
		FareActivity.setCabNumber(cab);
		swipeOnTheFareView();
		press(R.id.btnFinish);
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		assertEquals("BSM:CC:3.00|||B|" + SWIPE + "|13.00", nextOnQueue(cab));
	}

	@Test
	public void anErrorReportedByTheBrokerDuringASwipeSendIsAFailure() throws Exception {
		// Drives MessageSender directly. The error passed to message() must make onPostExecute
		// report a failure even with a null result.
		MessageSender sender = new MessageSender(activity, true);
		sender.message(null, "Connection reset");
		sender.onPostExecute(null);
		assertEquals("No Connection, Please Instruct Driver to Process Manually", swipeError());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void cancelAndTimeoutReturnToTheFare() {
		press(R.id.btnFinish, R.id.btnCancel);
		ShadowLooper.idleMainLooper();
		assertEquals("Swipe Canceled", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_fare).getVisibility());
		press(R.id.btnFinish);
		// The swipe view stays through 59 s of looper time and gives way to the fare by 61 s.
		ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_swipe).getVisibility());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_fare).getVisibility());
	}

	@Test
	public void swipeOnTheFareViewWaitsForFinish() throws Exception {
		nextOnQueue(cab);
		swipe(SWIPE);
		// A swipe on the fare view only relabels Finish. Nothing goes to the queue until Finish is
		// pressed.
		assertEquals("Complete Transaction", text(R.id.btnFinish));
		assertNull(nextOnQueue(cab));
		press(R.id.btnFinish);
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		assertEquals("BSM:CC:3.00|||B|" + SWIPE + "|13.00", nextOnQueue(cab));
	}

	@Test
	public void backCancelsFromTheFareViewButNotWhileReading() throws Exception {
		nextOnQueue(cab);
		((TextView) activity.findViewById(R.id.txtSwipeData)).setText("02B41");
		// Back is ignored while the partial read "02B41" is in progress. Once the read is done,
		// back finishes the screen and sends a cancel.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		waitFor("read done", () -> activity.findViewById(R.id.progressBarSwipe2).getVisibility() == View.GONE);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals("BSM:CANCEL", nextOnQueue(cab));
	}
}
