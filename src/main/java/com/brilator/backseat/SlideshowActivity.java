/*
 * Runs a full-screen display that shows image or video slides pushed by a background Slideshow
 * thread, and reacts to text messages passed to handleMessage. Those messages switch the slide
 * set, carry fare and payment updates, and bring FareActivity to the front. The lifecycle
 * callbacks start and stop the background workers (Slideshow, ConnectionThread, FareUpdater) and
 * two timers. One timer blinks the swipe button every 30 seconds; the other rechecks the app
 * version every hour. The version check reads an integer from a server, and when it is higher than
 * the installed version code it downloads a package, checks that its signatures match the
 * installed app, and hands it to the system installer. Fare, device id, package name and version
 * name are static, so they outlive any one instance.
 */
package com.brilator.backseat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings.Secure;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.brilator.beans.SlideBean.SlideType;
import com.brilator.net.ConnectionThread;
import com.brilator.net.FareUpdater;
import com.brilator.util.UserInterfaceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class SlideshowActivity extends Activity implements ViewSwitcher.ViewFactory, View.OnClickListener {
	private ImageSwitcher imageSwitcher;
	/**
	 * When true, onResume skips scheduling the blink timer; the ACCEPTED and ONSITE messages reset
	 * it to false.
	 */
	private static boolean stopFlashing = false;
	private Button btnSwipe;

	private VideoView videoView;
	private ConnectionThread connThread;
	/**
	 * Set in onPause and used in onResume to seek back into the clip and to hold the slideshow for
	 * the rest of it.
	 */
	private int videoPausePosition = 0;
	private int videoRemainingTime = 0;
	private static final String MSG_ACCEPTED = "ACCEPTED";
	private static final String MSG_ONSITE = "ONSITE";
	private static final String MSG_LOADED = "LOADED";
	private static final String MSG_LOADED_MEDIUM = "LOADED_MEDIUM";
	private static final String MSG_LOADED_SHORT = "LOADED_SHORT";
	private static final String MSG_LOADED_LONG = "LOADED_LONG";
	private static final String MSG_DESTONSITE = "DESTONSITE";
	private static final String MSG_CLEAR = "CLEAR";
	private static final String MSG_STOP = "STOP";
	private static final String MSG_SHOW_TOAST = "SHOW_TOAST";
	private static final long PAYMENT_MSG_DISPLAY_TIME = 1000 * 20; // 20 secs
	private Slideshow slideshow;
	private NotificationManager notificationManager;
	/**
	 * Reset to false each time scheduleUpdateCheck builds a timer, and set to true after every
	 * hourly check has run.
	 */
	private static boolean isUpdateCheckExecuted;
	private Timer updateTimer;
	private TextView txtCabNumber;
	private FareUpdater fareUpdater;
	private static String packageName;
	private static String versionName;
	/**
	 * Last fare string accepted from a FARE: message or setFare; SWIPE: and updateButtonLable read
	 * it.
	 */
	private static String fare;
	/**
	 * Keeps at most two decimals and drops trailing zeros, so 12.50 formats as "12.5" and 12.0 as
	 * "12".
	 */
	private static final java.text.DecimalFormat rateFormat = new java.text.DecimalFormat("#.##");
	private Timer flashTimer;
	/**
	 * Null until onCreate runs; afterwards it holds a dash-separated MAC or the ANDROID_ID
	 * fallback.
	 */
	private static String macAddress = null;
	private static final String TAG = "SlideshowActivity";
	/**
	 * Handed from handleToast to the SHOW_TOAST branch, and cleared once the toast has been shown.
	 */
	private String toastMessage = null;

	/**
	 * @return the macAddress
	 */
	public static String getMacAddress() {
		return macAddress;
	}

	/**
	 * @return the isUpdateCheckExecuted
	 */
	public static boolean isUpdateCheckExecuted() {
		return isUpdateCheckExecuted;
	}

	/**
	 * @param isUpdateCheckExecuted
	 *            the isUpdateCheckExecuted to set
	 */
	public static void setUpdateCheckExecuted(boolean isUpdateCheckExecuted) {
		SlideshowActivity.isUpdateCheckExecuted = isUpdateCheckExecuted;
	}

	/**
	 * @return the stopFlashing
	 */
	public static boolean isStopFlashing() {
		return stopFlashing;
	}

	/**
	 * @param stopFlashing
	 *            the stopFlashing to set
	 */
	public static void setStopFlashing(boolean stopFlashing) {
		SlideshowActivity.stopFlashing = stopFlashing;
	}

	/**
	 * Posts to the UI thread, so worker threads can call it. A null, blank or "NOT_FOUND" value
	 * hides and clears the label; "42" shows "Taxi #: 42".
	 */
	public void showCabNumber(final String cabNumber) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (txtCabNumber != null) {
					if (cabNumber == null || "".equals(cabNumber.trim()) || "NOT_FOUND".equals(cabNumber)) {
						if (txtCabNumber.getVisibility() == View.VISIBLE) {
							txtCabNumber.setVisibility(View.GONE);
						}
						txtCabNumber.setText("");
					} else {
						if (txtCabNumber.getVisibility() == View.GONE) {
							txtCabNumber.setVisibility(View.VISIBLE);
						}
						txtCabNumber.setText("Taxi #: " + cabNumber);
					}
				}
			}
		});
	}

	/**
	 * Creates and starts a slideshow first if none exists. Named states are matched ignoring case,
	 * while prefixed payloads are case-sensitive startsWith checks. Null and unknown messages
	 * change nothing beyond that slideshow creation.
	 */
	public void handleMessage(String message) {
		if (slideshow == null) {
			slideshow = new Slideshow(this);
			slideshow.start();
		}
		if (message != null) {
			if (message.equalsIgnoreCase(MSG_ACCEPTED)) {
				setStopFlashing(false);
				slideshow.setSlidesType(Slideshow.SHOW_ACCEPTED);
				setImageSwitcherVisibility(SlideType.IMAGE);
			} else if (message.equalsIgnoreCase(MSG_ONSITE)) {
				setStopFlashing(false);
				slideshow.setSlidesType(Slideshow.SHOW_ONSITE);
				setImageSwitcherVisibility(SlideType.IMAGE);
			} else if (message.equalsIgnoreCase(MSG_LOADED) || message.equalsIgnoreCase(MSG_LOADED_MEDIUM)) {
				slideshow.setSlidesType(Slideshow.SHOW_LOADED_MEDIUM);
				setImageSwitcherVisibility(SlideType.IMAGE);
			} else if (message.equalsIgnoreCase(MSG_LOADED_SHORT)) {
				slideshow.setSlidesType(Slideshow.SHOW_LOADED_SHORT);
				setImageSwitcherVisibility(SlideType.IMAGE);
			} else if (message.equalsIgnoreCase(MSG_LOADED_LONG)) {
				slideshow.setSlidesType(Slideshow.SHOW_LOADED_LONG);
				setImageSwitcherVisibility(SlideType.IMAGE);
			} else if (message.equalsIgnoreCase(MSG_DESTONSITE)) {
				slideshow.setSlidesType(Slideshow.SHOW_BELONGINGS);
				setImageSwitcherVisibility(SlideType.IMAGE);
			} else if (message.equalsIgnoreCase(MSG_CLEAR) || message.equalsIgnoreCase(MSG_STOP)) {
				slideshow.setSlidesType(Slideshow.SHOW_ACCEPTED);
				setImageSwitcherVisibility(SlideType.IMAGE);
			} else if (message.startsWith("CC:")) {
				slideshow.pauseSlideshow();
				// replace strips every occurrence of "CC:", not only the leading one.
				FareActivity.loadFare(message.replace("CC:", ""));
				Intent intent = new Intent(this, FareActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			} else if (message.startsWith("FARE:")) {
				String fare = message.replace("FARE:", "");
				try {
					// The parse only validates; its result is discarded. For "FARE:abc",
					// FareActivity shows "0" while the static fare keeps its previous value.
					Double.parseDouble(fare);
					// The value is kept as the original string, so "12.5" stays "12.5" and is not
					// turned into a formatted number.
					SlideshowActivity.fare = fare;
					FareActivity.loadFare(fare);
				} catch (Exception e) {
					Log.w(TAG, "failed to parse fare '" + fare + "'");
					// default to zero
					FareActivity.setFare("0");
				}
			} else if (message.startsWith("CLEARFARE")) {
				FareActivity.setFare("0");
			} else if (message.startsWith("SWIPE:")) { // "SWIPE:"
				// Passes whatever fare was last stored, which is null if no FARE: message or
				// setFare call has supplied one.
				FareActivity.setFare(fare);
				slideshow.pauseSlideshow();
				Intent intent = new Intent(this, FareActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			} else if (message.startsWith("PAYMENT:")) { // "PAYMENT:" + message
				// Clears the displayed fare before showing the success dialog with the 20-second
				// display time.
				FareActivity.setFare("0");
				UserInterfaceUtils.showPaymentSuccessDialog(message.replace("PAYMENT:", ""), PAYMENT_MSG_DISPLAY_TIME);
			} else if (message.startsWith("DECLINED:")) { // "DECLINED:" + message
				// Unlike PAYMENT:, a declined payment leaves the displayed fare untouched.
				UserInterfaceUtils.showPaymentDeclinedDialog(message.replace("DECLINED:", ""), PAYMENT_MSG_DISPLAY_TIME);
			} else if (message.equalsIgnoreCase(MSG_SHOW_TOAST)) {
				if (this.toastMessage != null && !"".equals(this.toastMessage)) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast t = Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
							toastMessage = null;
						}
					});
				}
			}
		}
	}

	/**
	 * @return the fare
	 */
	public static String getFare() {
		return fare;
	}

	/**
	 * @param fare
	 *            the fare to set
	 */
	public static void setFare(String fare) {
		SlideshowActivity.fare = fare;
	}

	/**
	 * Null or blank text is ignored; otherwise the text is stored and shown through the SHOW_TOAST
	 * branch, which also ensures a slideshow exists.
	 */
	public void handleToast(String msg) {
		if (msg != null && !"".equals(msg.trim())) {
			this.toastMessage = msg;
			handleMessage(MSG_SHOW_TOAST);
		}
	}

	public void showToast(final String msg) {
		showToast(msg, Toast.LENGTH_SHORT, false);
	}

	/**
	 * show toast with al custom message and options
	 * 
	 * @param msg
	 * @param length
	 */
	public void showToast(final String msg, final int length, final boolean isPing) {
		// Ping toasts sit at the top of the screen; all others are centred.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast t = Toast.makeText(getApplicationContext(), msg, length);
				if (isPing) {
					t.setGravity(Gravity.TOP, 0, 0);
				} else {
					t.setGravity(Gravity.CENTER, 0, 0);
				}
				t.show();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hands this instance to MyApplication.setActivity; onResume repeats the call.
		MyApplication.setActivity(this);

		setContentView(R.layout.activity_slideshow);

		// Kept for building android.resource URIs in showVideo.
		packageName = getPackageName();
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_PERMISSIONS);
			// Appended to notification text; if the lookup fails it keeps its earlier value, which
			// is null on a first launch.
			versionName = packageInfo.versionName;
		} catch (Exception e) {
			Log.w(TAG, "Faild to get package info", e);
		}

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// A colon-separated MAC such as "aa:bb:cc:dd:ee:ff" becomes "aa-bb-cc-dd-ee-ff". A missing
		// MAC stays null.
		macAddress = wifiManager.getConnectionInfo().getMacAddress();
		if (macAddress != null) {
			macAddress = macAddress.replaceAll(":", "-");
		}

		// Compared after the colon replacement. When the address equals this fixed value, the
		// ANDROID_ID string replaces it, so getMacAddress then returns that id instead of a MAC.
		if (macAddress != null && "02-00-00-00-00-00".equals(macAddress.trim())) {
			macAddress = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		}

		videoView = (VideoView) findViewById(R.id.videoView);
		txtCabNumber = (TextView) findViewById(R.id.txt_cab_number);

		btnSwipe = (Button) findViewById(R.id.btnSwipeAsYouGo);
		btnSwipe.setOnClickListener(this);

		imageSwitcher = (ImageSwitcher) findViewById(R.id.imageSwitcher);

		// The factory must be set before any image is loaded, because the switcher builds its two
		// ImageViews through makeView.
		imageSwitcher.setFactory(this);

		// Starts a new Slideshow unless the current one is both running and alive. The ACCEPTED
		// message that follows selects the first slide set and clears stopFlashing.
		if (slideshow == null || !slideshow.isRunning() || !slideshow.isAlive()) {
			slideshow = new Slideshow(this);
			slideshow.start();
		}
		handleMessage(MSG_ACCEPTED);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.slideshow, menu);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Timers are cancelled here and never reused, because a cancelled Timer cannot be
		// scheduled again; onResume builds new ones.
		slideshow.pauseSlideshow();
		if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
			videoView.pause();
			videoPausePosition = videoView.getCurrentPosition();
			// For a 30000 ms clip paused at 12000 ms, videoRemainingTime becomes 18000.
			videoRemainingTime = videoView.getDuration() - videoPausePosition;
		}
		if (updateTimer != null) {
			updateTimer.cancel();
		}
		if (flashTimer != null) {
			flashTimer.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.setActivity(this);
		// Starts a new FareUpdater only if none exists or the current one reports it is not
		// running.
		if (fareUpdater == null || !fareUpdater.isRunning()) {
			fareUpdater = new FareUpdater(this);
			fareUpdater.start();
		}
		verifyConnection();
		// Checks the version on every resume, in addition to the hourly timer.
		verifyAppVersion();
		if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
			videoView.postInvalidate();
			videoView.seekTo(videoPausePosition);
			videoView.start();

			// Passes the remaining milliseconds, for example 18000, to interruptAndSleep. It is
			// skipped when nothing of the clip remained.
			if (videoRemainingTime > 0) {
				slideshow.interruptAndSleep(videoRemainingTime);
			}
		}
		slideshow.resumeSlideshow();

		scheduleUpdateCheck();

		// Cancelling any old timer first keeps repeated resumes from stacking blink timers. The
		// first blink comes 30 s after resume, then every 30 s. Each tick is posted to the UI
		// thread because TimerTask runs on the timer's own thread.
		if (!stopFlashing) {
			if (flashTimer != null) {
				flashTimer.cancel();
			}
			flashTimer = new Timer();
			flashTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							animBlink(btnSwipe, 9);
						}
					});
				}
			}, 30L * 1000L, 30L * 1000L);
		}
	}

	/**
	 * Changes the label only for a fare that is non-blank and not "0". A fare of "12.50" gives
	 * "$12.5 - " plus the base label. "0.00" or an unparseable fare sets just the base label. It
	 * touches btnSwipe directly, so it must run on the UI thread.
	 */
	public void updateButtonLable() {
		if (fare != null && !"".equals(fare.trim()) && !"0".equals(fare.trim())) {
			String label = getString(R.string.btn_swipe_as_you_go);
			try {
				double d = Double.parseDouble(fare.trim());
				if (d > 0) {
					label = "$" + rateFormat.format(d) + " - " + label;
				}
			} catch (NumberFormatException e) {
				// ignore
			}
			this.btnSwipe.setText(label);
		}
	}

	/**
	 * Replaces any earlier timer. The first check runs one hour after scheduling, then one runs
	 * every hour.
	 */
	public void scheduleUpdateCheck() {
		if (updateTimer != null) {
			updateTimer.cancel();
		}
		SlideshowActivity.isUpdateCheckExecuted = false;
		updateTimer = new Timer();
		updateTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				// verifyAppVersion reposts to the UI thread, so it can be called here from the
				// timer's thread.
				verifyAppVersion();
				setUpdateCheckExecuted(true);

			}
		}, 60L * 60L * 1000L, 60L * 60L * 1000L);
	}

	public void verifyConnection() {
		// Starts a new ConnectionThread unless the current one is both running and alive.
		if (connThread == null || !connThread.isRunning() || !connThread.isAlive()) {
			connThread = new ConnectionThread(this);
			connThread.start();
		}
	}

	@Override
	protected void onDestroy() {
		// Each worker is stopped in its own try block, so a failure stopping one does not skip the
		// others. ConnectionThread and Slideshow are flagged not running before the interrupt;
		// FareUpdater is only interrupted.
		super.onDestroy();

		if (notificationManager != null) {
			// The manager is created lazily in sendNotification, so it is null if no notification
			// was ever sent.
			notificationManager.cancelAll();
		}
		if (fareUpdater != null && fareUpdater.isRunning()) {
			try {
				fareUpdater.interrupt();
			} catch (Exception e) {
				// ignore, we're destroying object
			}
		}

		try {
			if (connThread != null && connThread.isRunning()) {
				connThread.setRunning(false);
				connThread.interrupt();
			}
		} catch (Exception e) {
			Log.w(TAG, "error while trying to stop connection thread", e);
		}

		try {
			if (slideshow != null) {
				slideshow.setRunning(false);
				slideshow.interrupt();
			}
		} catch (Exception e) {
			Log.w(TAG, "error while trying to stop slideshow thread", e);
		}
	}

	public void switchImage(int imageResId) {
		setImageSwitcherVisibility(SlideType.IMAGE);
		// The visibility change is posted to the UI thread, while the image is set right away on
		// the calling thread.
		imageSwitcher.setImageResource(imageResId);
	}

	public void showVideo(int videoResId) {
		setImageSwitcherVisibility(SlideType.VIDEO);
		videoView.setMediaController(null);
		Uri videoUri = Uri.parse("android.resource://" + packageName + "/" + videoResId);

		videoView.setVideoURI(videoUri);
		videoView.start();
	}

	/**
	 * Only IMAGE and VIDEO show anything; HIDE and other types are ignored here.
	 */
	public void showSlide(final int resId, final SlideType slideType) {
		switch (slideType) {
		case IMAGE:
			switchImage(resId);
			break;
		case VIDEO:
			showVideo(resId);
			break;
		default:
			break;
		}
	}

	/**
	 * Resets the image displayed by the image switcher.
	 */
	public void resetImage() {
		if (imageSwitcher != null) {
			imageSwitcher.setImageDrawable(null);
		}
	}

	/**
	 * Does nothing until onCreate has found the switcher. Leaving video stops playback and rewinds
	 * to 0, so the next showVideo starts the clip from the beginning. HIDE hides both views.
	 */
	public void setImageSwitcherVisibility(final SlideType slideType) {
		if (imageSwitcher != null) {
			runOnUiThread(new Runnable() {

				public void run() {
					switch (slideType) {
					case IMAGE:
						if (imageSwitcher.getVisibility() == View.GONE) {
							imageSwitcher.setVisibility(View.VISIBLE);
						}
						if (videoView.getVisibility() == View.VISIBLE) {
							videoView.setVisibility(View.GONE);
							videoView.stopPlayback();
							videoView.seekTo(0);
						}
						break;
					case VIDEO:
						if (imageSwitcher.getVisibility() == View.VISIBLE) {
							imageSwitcher.setVisibility(View.GONE);
						}
						if (videoView.getVisibility() == View.GONE) {
							videoView.setVisibility(View.VISIBLE);
						}
						break;
					case HIDE:
						if (imageSwitcher.getVisibility() == View.VISIBLE) {
							imageSwitcher.setVisibility(View.GONE);
						}
						if (videoView.getVisibility() == View.VISIBLE) {
							videoView.setVisibility(View.GONE);
							videoView.stopPlayback();
							videoView.seekTo(0);
						}
						break;
					}
				}
			});
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ViewSwitcher.ViewFactory#makeView()
	 */
	@SuppressLint("InlinedApi")
	@Override
	public View makeView() {
		// FIT_XY stretches each slide to fill the switcher, ignoring its aspect ratio.
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		return imageView;
	}

	/**
	 * Blank messages are ignored. A version suffix such as " (v1.2)" is appended, and cancelAll
	 * runs first so that only this notification remains.
	 */
	public void sendNotification(int notificationId, String notificationMsg) {
		if (notificationMsg != null && !"".equals(notificationMsg.trim())) {
			if (notificationManager == null) {
				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			}
			if (versionName != null && !"".equals(versionName.trim())) {
				notificationMsg = notificationMsg + " (v" + versionName + ")";
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon)
					.setContentTitle("BSM").setContentText(notificationMsg);

			notificationManager.cancelAll();
			notificationManager.notify(notificationId, builder.build());
		}
	}

	/**
	 * The package lookup runs on the UI thread and the network fetch in an AsyncTask, since
	 * network access on the main thread throws. The download is then started back on the UI thread
	 * because downloadAndInstall creates a dialog and an AsyncTask. A failed fetch returns -1,
	 * which never exceeds an installed version code.
	 */
	public void verifyAppVersion() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),
							PackageManager.GET_PERMISSIONS);
					final int versionCode = packageInfo.versionCode;
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							int latestVersion = getVersion();
							if (latestVersion > versionCode) {
								// on ui thread download and install
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										try {
											downloadAndInstall();
										} catch (Exception e) {
											Log.w(TAG, "failed to open application download URL", e);
										}
									}
								});
							}
							return null;
						}
					}.execute();
				} catch (Exception e) {
					Log.w(TAG, "error during update check", e);
				}
			}
		});
	}

	/**
	 * This reads the whole response body as one integer. A body that is not a number gives -1.
	 */
	private int getVersion() {
		// The address is the cd_host string resource followed by a fixed query.
		String url = getString(R.string.cd_host) + "/servlet/OnlineOrderServices?command=appVersion&app=bsm";
		int returnValue = -1;
		try {
			URL requestUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
			String response = "";
			int responseCode = conn.getResponseCode();
			if (responseCode >= 200 && responseCode < 300) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are joined without separators, so a body of "1\n2" is read as 12.
					response += line;
				}
				reader.close();
				returnValue = Integer.parseInt(response.trim());
			} else {
				Log.w(TAG, "failed to get version, http response code is: " + responseCode);
			}
			conn.disconnect();
		} catch (IOException | NumberFormatException e) {
			Log.w(TAG, "failed to get version", e);
		}
		return returnValue;
	}

	/**
	 * Must be called on the UI thread, which creates the ProgressDialog and starts the task.
	 * onPreExecute shows the dialog, doInBackground streams the file, checks its signature and
	 * launches the installer, and onPostExecute dismisses the dialog.
	 */
	private void downloadAndInstall() {
		final ProgressDialog pDialog = new ProgressDialog(this);
		try {
			new AsyncTask<Void, Integer, Void>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					pDialog.setMessage("Downloading updates ...");
					pDialog.setIndeterminate(false);
					pDialog.setMax(100);
					pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					pDialog.setCancelable(false);
					pDialog.setCanceledOnTouchOutside(false);
					pDialog.show();
				}

				@Override
				protected Void doInBackground(Void... params) {
					InputStream downloadInput = null;

					java.io.OutputStream downloadOutput = null;
					HttpURLConnection conn = null;
					try {
						String downloadUrl = getString(R.string.bsm_download_url);
						conn = (HttpURLConnection) (new URL(downloadUrl).openConnection());
						conn.connect();

						// expect HTTP 200 OK, so we don't mistakenly save error report
						// instead of the file
						final int respCode = conn.getResponseCode();
						// Any code other than 200, including other 2xx codes, aborts the download
						// and shows an alert on the UI thread.
						if (respCode != HttpURLConnection.HTTP_OK) {
							Log.w(TAG, "failed to download updated version, response code ["
									+ conn.getResponseCode() + "]");
							pDialog.dismiss();
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SlideshowActivity.this);
									dialogBuilder.setTitle("Download Failed!");
									dialogBuilder.setMessage("Failed to download updated version, "
											+ "please try again later!" + " Error Code: " + respCode);
									dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											// do nothing
										}
									});
									dialogBuilder.show();
								}
							});
							return null;
						}

						// used to display download percentage, might be -1 if the server did not report the length
						int fileLength = conn.getContentLength();

						// download the file
						downloadInput = conn.getInputStream();

						// set up download file handle
						java.io.File downloadFile = new java.io.File(Environment.getExternalStorageDirectory()
								+ "/download/examplecab/bsm.apk");
						// ensure the directory exists
						downloadFile.mkdirs();
						if (downloadFile.exists()) {
							downloadFile.delete();
						}
						Log.d(TAG, "Downloading path: " + downloadFile.getPath());
						downloadOutput = new java.io.FileOutputStream(downloadFile);
						byte data[] = new byte[4096];
						long total = 0;
						int count;
						// Copies in 4096-byte chunks and checks for cancellation before writing
						// each chunk.
						while ((count = downloadInput.read(data)) != -1) {
							// allow canceling with back button
							if (isCancelled()) {
								downloadInput.close();
								return null;
							}
							downloadOutput.write(data, 0, count);
							total += count;
							// publishing the progress when the length is known
							if (fileLength > 0) {
								// The multiplication is done in long so large files cannot
								// overflow: 2048000 of 4096000 bytes gives 50. With an unknown
								// length of -1, no progress is published and the bar stays at 0.
								publishProgress((int) (total * 100 / fileLength));
							}
						}
						// Closed and nulled before the archive is parsed, so the file is complete
						// on disk and the finally block does not close it twice.
						downloadOutput.close();
						downloadOutput = null;

						PackageInfo archiveInfo = getPackageManager().getPackageArchiveInfo(
								downloadFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
						// The installer is opened only for a package whose signatures match the
						// installed app; a mismatched file is deleted.
						if (!isSignedLikeInstalledApp(archiveInfo)) {
							Log.w(TAG, "downloaded package does not match installed application signature");
							downloadFile.delete();
							return null;
						}

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(downloadFile), "application/vnd.android.package-archive");
						// NEW_TASK lets the installer open as its own task.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);

					} catch (Exception e) {
						Log.e(TAG, "failed to download and install updated version, error message [" + e.getMessage()
								+ "]", e);
					} finally {
						// Runs on every exit, including the early returns, dismissing the dialog
						// and releasing the streams and the connection.
						if (pDialog != null && pDialog.isShowing()) {
							pDialog.dismiss();
						}

						try {
							if (downloadOutput != null)
								downloadOutput.close();
							if (downloadInput != null)
								downloadInput.close();
						} catch (IOException ignored) {
						}
						if (conn != null) {
							conn.disconnect();
						}
					}
					return null;
				}

				@Override
				protected void onProgressUpdate(Integer... values) {
					// Receives the percentages from publishProgress on the UI thread.
					pDialog.setProgress(values[0]);
				}

				/*
				 * (non-Javadoc)
				 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
				 */
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					if (pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
					}
				}

			}.execute();
		} catch (Exception e) {
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
			Log.w(TAG, "error during update check", e);
		}
	}

	/**
	 * Rejects null archive info, missing or empty signatures, and a different package name.
	 * Arrays.equals compares the signature arrays element by element in order, so the same signers
	 * in a different order, or a subset of them, fail.
	 */
	private boolean isSignedLikeInstalledApp(PackageInfo archiveInfo) {
		if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
				|| !getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return installed.signatures != null && installed.signatures.length > 0
					&& java.util.Arrays.equals(installed.signatures, archiveInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Each 400 ms pass fades alpha from 1 to 0 and the next pass reverses it. With repeat 9 there
	 * are 10 passes lasting 4 s, and because the count is even the view ends fully visible. A
	 * repeat of zero or less blinks forever.
	 */
	private void animBlink(View view, int repeat) {
		if (view != null) {
			Animation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(400);
			anim.setInterpolator(new LinearInterpolator());
			if (repeat > 0) {
				anim.setRepeatCount(repeat);
			} else {
				anim.setRepeatCount(Animation.INFINITE);
			}
			anim.setRepeatMode(Animation.REVERSE);
			view.startAnimation(anim);
		}
	}

	@Override
	public void onClick(View v) {
		// The swipe button uses the same path as a remote SWIPE: message.
		if (v.getId() == R.id.btnSwipeAsYouGo) {
			handleMessage("SWIPE:");
		}
	}

	/**
	 * Leaving this empty means the back key neither finishes nor leaves the activity.
	 */
	@Override
	public void onBackPressed() {
		// NOP override so we don't go back.
	}
}
