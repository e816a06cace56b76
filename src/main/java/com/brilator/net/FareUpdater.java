/*
 * Background thread that periodically refreshes the fare for the cab number held by FareActivity.
 * Each pass of run either waits 15 s for a cab number, posts a rate request when the last update
 * is old enough, or sleeps only the time left, and the loop stops once interrupted. updateFare
 * builds the request URL from the cd_host string resource and hands it to a shared Volley queue
 * created on first use. The response arrives asynchronously, and the amount after the '$' is
 * stored with FareActivity.setFare; the loop does not wait for it.
 */
package com.brilator.net;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.brilator.backseat.FareActivity;
import com.brilator.backseat.R;

import java.util.HashMap;
import java.util.Map;

public class FareUpdater extends Thread {

	private static final String TAG = "FareUpdater";
	private static final long NORMAL_INTERVAL = 180000; // 3 minutes
	private static final long NOCAB_INTERVAL = 15000; // 15 seconds
	private static final long ABNORMAL_INTERVAL = 30000; // 30 seconds

	private Context context;

	/**
	 * Cleared only by this loop when it sees an interrupt, so interrupt() is how it is stopped.
	 */
	private boolean running = false;
	/**
	 * Sleep length after a pass, and also the age at which the next pass refreshes.
	 */
	private long interval = NORMAL_INTERVAL;
	
	// Use volley for fare retrieve
	private static RequestQueue mRequestQueue;

	private static boolean initialized = false;

	// Volley initialization
	private static void initialize() {
		// Instantiate the cache
		NoCache cache = new NoCache();

		// Set up the network to use HttpURLConnection as the HTTP client.
		BasicNetwork network = new BasicNetwork(new HurlStack());

		// Instantiate the RequestQueue with the cache and network.
		mRequestQueue = new RequestQueue(cache, network);

		// Start the queue
		mRequestQueue.start();

		// Mark as initialized
		initialized = true;
	}

	public FareUpdater(Context context) {
		this.context = context;
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
		running = true;
		while (running) {
			try {
				String cabNumber = FareActivity.getCabNumber();
				if (cabNumber == null || "".equals(cabNumber.trim())) {
					Log.w(TAG,
							"cab number is unknown, will try again in a minute");
					interval = NOCAB_INTERVAL;
				} else {
					// A timestamp of -1 forces an update; 0 leaves elapsed at 0, so the pass waits
					// a full 3 minutes.
					long lastUpdate = FareActivity.getFareUpdateTimestamp();
					long elapsed = 0;
					if (lastUpdate > 0) {
						elapsed = System.currentTimeMillis() - lastUpdate;
					}

					// The age is compared with the interval left from the previous pass, so after
					// a 15 s no-cab wait any update 15 s or older triggers a request.
					if (lastUpdate == -1
							|| (elapsed > 0 && elapsed >= interval)) {
						updateFare();
						// reset interval to normal
						interval = NORMAL_INTERVAL;
					} else {
						// Example: an update 100 s ago gives 180000 - 100000 = 80000, so the
						// thread wakes 80 s later, when elapsed exceeds that interval.
						interval = NORMAL_INTERVAL - elapsed;
					}

				}
			} catch (Exception ex) {
				interval = ABNORMAL_INTERVAL;
				Log.w(TAG,
						"error while trying to get the updated fare", ex);
			} finally {
				try {
					// An interrupt flag set during the pass, or an interrupt during the sleep,
					// ends the loop instead of waiting.
					if (!isInterrupted()) {
						sleep(interval);
					} else {
						Log.i(TAG, "fare updater interrupted while getting the update, will terminate now instead of sleeping");
						running = false;
					}
					
				} catch (InterruptedException e) {
					Log.i(TAG, "interrupted while sleeping, will terminate now");
					running = false;
				}
			}
		}

	}

	/**
	 * Get new rate from CD service
	 */
	private void updateFare() {
		if (!initialized) {
			initialize();
		}
		Response.Listener<String> rateListener;
		Response.ErrorListener errorListener;

		// With no server configured it returns without a request, and run still resets the
		// interval to 3 minutes.
		String urlString = context.getString(R.string.cd_host);
		if (urlString == null || "".equals(urlString.trim())) {
			Log.w(TAG, "Error: Cannot retrieve rate, server not configured!");
			return;
		}
		if (!urlString.endsWith("/")) {
			urlString += "/";
		}
		urlString = urlString.concat("mdt/svc/rates/recent");
		rateListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.w(TAG, "recent rate response received : '" + response + "'");
				try {
					// A blank body sets the fare to 0; a body without '$' leaves the fare
					// unchanged.
					if (response == null || "".equals(response.trim())) {
						FareActivity.setFare("0");
					} else {
						response = response.trim();
						// Example: 'Rate $2.50 per mile' is cut at '$' to '$2.50 per mile', then
						// at the space to '$2.50', and stored as '2.50'.
						if (response.contains("$")) {
							response = response.substring(response
									.indexOf("$"));
							// check if we have space
							if (response.contains(" ")) {
								response = response.substring(0,
										response.indexOf(" "));
							}
							response = response.replace("$", "");
							FareActivity.setFare(response);
						}
					}
				} catch (Exception ex) {
					Log.w(TAG,
							"error occurred while tyring to parse response for rate request, error message '"
									+ ex.getMessage() + "'", ex);
				}

			}
		};
		errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				StringBuilder sb = new StringBuilder();
				// Only logs, so the fare stays as it was; a 204 reaches here through
				// parseNetworkResponse below.
				if (error == null) {
					sb.append("Error: Failed to retrieve rate, unknown error");
				} else if (error.networkResponse == null) {
					sb.append("Error: Failed to retrieve rate, error code 'unknown'");
				} else if (error.networkResponse.statusCode == 204) {
					sb.append("No rate found!");
				} else {
					sb.append("Error: Failed to retrieve rate, error code '");
					sb.append(error.networkResponse.statusCode);
					sb.append("', message '");
					sb.append(error.getMessage());
					sb.append("'");
				}
				Log.w(TAG, sb.toString());

			}
		};
		try {
			urlString = urlString + "?cabNumber=" + FareActivity.getCabNumber();
			StringRequest myReq = new StringRequest(Request.Method.POST,
					urlString, rateListener, errorListener) {

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Content-Type",
							"application/x-www-form-urlencoded");
					// Basic authentication, with the user:password pair Base64-encoded using
					// NO_WRAP so the header value stays on one line.
					String creds = String.format("%s:%s", "<username>", "<password>");
					String auth = "Basic "
							+ Base64.encodeToString(creds.getBytes(),
									Base64.NO_WRAP);
					headers.put("Authorization", auth);
					return headers;
				}

				@Override
				protected Response<String> parseNetworkResponse(
						NetworkResponse response) {
					// 204 No Content goes to the error listener, which logs 'No rate found!',
					// instead of the response listener, which would set the fare to 0 for the
					// empty body.
					if (response.statusCode == 204) {
						return Response.error(new VolleyError(response));
					}
					return super.parseNetworkResponse(response);
				}

			};
			// sendRequest gives each request a 5 s timeout and one retry with backoff multiplier
			// 1, so the retry also waits 5 s; the queue exists because updateFare initialized it
			// first.
			sendRequest(myReq);
		} catch (Exception ex) {
			Log.w(TAG,
					"error occurred while trying to retrieve rate, error message '"
							+ ex.getMessage() + "'", ex);
		}

	}

	/**
	 * Send given request to server
	 */
	private static void sendRequest(Request<?> request) {
		// Set the default time out to 5 seconds
		request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
		// Add request to queue
		mRequestQueue.add(request);
	}
}
