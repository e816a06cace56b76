package com.brilator.backseat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app the way a device does, with Robolectric as its host: the manifest's launcher
 * activity goes through create, start and resume, and the main looper and clock then run in step
 * with real time. Activities the app starts come to the front, finished ones go. Log, toasts and
 * notifications are shown on the console. Runs until stopped, or for -Dseconds=N; the device id
 * is -Dandroid.id=ID.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	/**
	 * The loop sleeps this long and then advances the looper clock by the same amount, so app time
	 * keeps pace with wall time.
	 */
	private static final long STEP_MILLIS = 50;

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		// The device id the app reports comes from this setting, because the MAC set below is the
		// fixed address the app replaces with ANDROID_ID.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
				System.getProperty("android.id", "backseat01"));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi.getConnectionInfo()).setMacAddress("02:00:00:00:00:00");
		// The device's media decoder: every sound and video plays for a second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// If the manifest has no launcher activity in this package, launcher is null and the next
		// line throws.
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();
		stack.push(Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup());

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Toast lastToast = null;
		Notification lastNotification = null;
		long seconds = Long.getLong("seconds", 0);
		// A seconds value of 0 or none at all runs until the process is stopped.
		long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(STEP_MILLIS);
			ShadowLooper.idleMainLooper(STEP_MILLIS, TimeUnit.MILLISECONDS);

			// Only one started intent is taken per step; any others wait for later steps.
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null) {
				ResolveInfo target = app.getPackageManager().resolveActivity(started, 0);
				if (target != null && app.getPackageName().equals(target.activityInfo.packageName)) {
					// The top activity is paused before the new one is set up and resumed, as on a
					// device.
					stack.peek().pause();
					stack.push(Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), started).setup());
				} else {
					System.out.println("device: no app here for " + started);
				}
			}
			// The bottom activity is never popped, even when finishing, so the stack never empties
			// inside the loop.
			if (stack.size() > 1 && stack.peek().get().isFinishing()) {
				stack.pop().pause().stop().destroy();
				stack.peek().resume();
			}

			Toast toast = ShadowToast.getLatestToast();
			// Comparing by identity with the last toast prints each toast once, however many steps
			// it stays the latest.
			if (toast != null && toast != lastToast) {
				lastToast = toast;
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			for (Notification notification : shadowOf(notifications).getAllNotifications()) {
				if (notification != lastNotification) {
					lastNotification = notification;
					System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
				}
			}
		}
		while (!stack.isEmpty()) {
			stack.pop().pause().stop().destroy();
		}
	}
}
