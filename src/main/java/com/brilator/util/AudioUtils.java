package com.brilator.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class AudioUtils {

	private static final String TAG = "AudioUtils";

	/**
	 * Plays a raw audio resource once; the player is released when it completes.
	 */
	public static void play(Context context, int audioResId) {
		// create returns null when the resource can't be prepared; the call then only logs.
		MediaPlayer player = MediaPlayer.create(context, audioResId);
		if (player == null) {
			Log.w(TAG, "failed to play audio resource " + audioResId);
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Nothing else holds the player.
				mp.release();
			}
		});
		player.start();
	}
}
