package com.brilator.backseat;

import android.app.Activity;
import android.app.Application;

/**
 * The application: holds the activity now in front, for code that has no activity of its own
 * (message sending, dialogs).
 */
public class MyApplication extends Application {

	/**
	 * Static and shared app-wide; null until some activity calls setActivity.
	 */
	private static Activity activity;

	public static Activity getActivity() {
		return activity;
	}

	public static void setActivity(Activity activity) {
		MyApplication.activity = activity;
	}
}
