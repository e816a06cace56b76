/*
 * Background thread that keeps a line-based TCP link to the server. connect sends the device
 * identifier from SlideshowActivity.getMacAddress and reads one reply line as the cab number,
 * which it reports to the screen and to FareActivity. run loops until running is cleared,
 * reconnecting whenever there is no connected socket and otherwise reading lines: PONG feeds the
 * ping bookkeeping, and any other line except the cab-number echo goes to
 * slideshowActivity.handleMessage. Between reads it sleeps and calls ping, and a read that yields
 * no line while a ping is unanswered closes the socket so the next pass reconnects.
 */
package com.brilator.net;

import android.util.Log;
import android.widget.Toast;

import com.brilator.backseat.FareActivity;
import com.brilator.backseat.R;
import com.brilator.backseat.SlideshowActivity;
import com.brilator.util.Constants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ConnectionThread extends Thread {

	private static final String TAG = "ConnectionThread";
	private static final String DEFAULT_HOST = "mdt.fleet.example";
	private static final int DEFAULT_PORT = 2560;
	
	/**
	 * Used while the link is healthy; the 10 s value is used after failures, read timeouts and
	 * while no cab number is known.
	 */
	private static final long NORMAL_SLEEP_TIME = 3000;
	private static final long ABNORMAL_SLEEP_TIME = 10000;

	private SlideshowActivity slideshowActivity;
	
	private String host = DEFAULT_HOST;
	private int port = DEFAULT_PORT;
	/**
	 * Volatile so setRunning(false) from another thread is seen by both loops, which stop once the
	 * current blocking read or sleep returns.
	 */
	private volatile boolean running = false;
	private String cabNumber;
	private Socket socket;
	private BufferedReader reader;
	private long sleepTime = NORMAL_SLEEP_TIME;
	/**
	 * ping sets pingSent and clears pongReceived, a PONG line does the reverse, and run drops the
	 * link when a read returns nothing while pingSent is still unanswered.
	 */
	private boolean pingSent = false;
	private boolean pongReceived = false;

	/**
	 * An unparseable port falls back to 2560, and if reading the resources fails the defaults
	 * stay.
	 */
	public ConnectionThread(SlideshowActivity slideshowActivity) {
		try {
			this.slideshowActivity = slideshowActivity;
			host = slideshowActivity.getString(R.string.host);
			try {
				port = Integer.parseInt(slideshowActivity.getString(R.string.port));
			} catch (Exception ex) {
				port = DEFAULT_PORT;
			}
		} catch (Exception ex) {
			socket = null;
		}
	}

	public void connect() throws UnknownHostException, IOException {
		connect(false);
	}

	/**
	 * Any open socket is closed and replaced first; if the connect below throws, the field holds
	 * an unconnected socket, which run's isConnected check treats as needing another attempt.
	 * silent skips the notifications and the FareActivity update, but a non-blank cab number is
	 * still shown.
	 */
	public void connect(boolean silent) throws UnknownHostException, IOException {
		InetSocketAddress sockaddr = new InetSocketAddress(host, port);
		try {
			if (socket != null && socket.isConnected() && !socket.isClosed()) {
				socket.close();
			}
		} catch (Exception ignore) {
			Log.d(TAG, "error when tried to close already connected socket",
					ignore);
		}
		socket = new Socket();
		socket.setSoTimeout(30000);
		socket.connect(sockaddr, 3000);
		socket.setKeepAlive(true);
		BufferedWriter output = new BufferedWriter(new OutputStreamWriter(
				socket.getOutputStream()));

		String androidId = SlideshowActivity.getMacAddress();
		output.write(androidId + "\n");
		output.flush();
		reader = new BufferedReader(new InputStreamReader(
				socket.getInputStream()));
		// The server's first reply line is the cab number, or NOT_FOUND when it has none for this
		// identifier.
		cabNumber = reader.readLine();
		if (!silent) {
			if ("NOT_FOUND".equalsIgnoreCase(cabNumber.trim())) {
				slideshowActivity.sendNotification(
						Constants.NOTI_ID_CAB_NOT_REC,
						"Cab number not found for ID '" + androidId);
			} else {
				slideshowActivity
						.sendNotification(Constants.NOTI_ID_CONNECTED,
								"Cab '"+cabNumber+"' Connected to server");
				FareActivity.setCabNumber(cabNumber);
			}
		}
		if (cabNumber != null && !"".equals(cabNumber.trim())) {
			slideshowActivity.showCabNumber(cabNumber);
		}
	}

	@Override
	public void run() {
		BufferedReader input = null;
		// Counts passes without a cab number, 0→1→2→3; the fourth such pass resets it and closes
		// the socket so STEP-1 reconnects.
		int counter = 0;
		running = true;
		int connectionAttempt = 0;
		while (running) {
			try {
				// STEP-1 : Connect
				if (socket == null || !socket.isConnected()) {
					// Up to four attempts, each failure notified and followed by a 10 s sleep; if
					// all fail, the pass continues with an unconnected socket and only sleeps.
					for (connectionAttempt = 0; connectionAttempt <= 3; connectionAttempt++) {
						try {
							connect();
							if (socket != null && socket.isConnected()) {
								sleepTime = NORMAL_SLEEP_TIME;
								input = reader;
								break;
							}
						} catch (Exception ex) {
							Log.e(TAG, "error while connecting to server",
									ex);
							slideshowActivity
									.sendNotification(
											Constants.NOTI_ID_CONN_ERR,
											"Failed to connect to '" + host
													+ ":" + port + "'");
							try {
								Thread.sleep(ABNORMAL_SLEEP_TIME);
							} catch (InterruptedException e) {
							}
						}
					}
				}

				// STEP-2 : Check connection
				if (cabNumber == null || "".equals(cabNumber)) {
					// no cab number assigned by the server, drop the
					// connection after a few attempts
					if (counter < 3) {
						counter++;
					} else {
						counter = 0;
						if (socket != null && socket.isConnected()) {
							socket.close();
							socket=null;
						}
					}
					sleepTime = ABNORMAL_SLEEP_TIME;
				} else {
					if (socket != null && socket.isConnected()) {
						sleepTime = NORMAL_SLEEP_TIME;

						// Read message from server
						while (running) {
							String msg = null;
							try {
								msg = input.readLine();
							} catch (SocketTimeoutException ste) {
								// The 30 s read timeout leaves msg null: with a ping pending the
								// link is dropped below, otherwise the loop sleeps the now 10 s
								// sleepTime and pings.
								sleepTime = ABNORMAL_SLEEP_TIME;
								Log.w(TAG, "read on socket timed out");
							} catch (Exception ex) {
								Log.w(TAG, "execption during read ["
										+ ex.getMessage() + "]");
								msg = null;
							}
							if (msg != null) {
								Log.d(TAG, "received message [" + msg + "]");
								if ("NOT_FOUND".equals(cabNumber)) {
									running = false;
									this.cabNumber = null;
								} else if ("PONG".equals(msg)) {
									Log.d(TAG, "ping response received");
									pongReceived = true;
									pingSent = false;
								} else if (msg.equals(cabNumber)) {
									// skip receiving cab number my self
									Log.d(TAG, "cab number received");
								} else {
									try {
										slideshowActivity.handleMessage(msg);
									} catch (Exception e) {
										Log.w(TAG,
												"failed to handle message received from server",
												e);
									}
								}
							}
							// check to see if last ping was successful; a line other than PONG
							// keeps the connection while the PONG is awaited
							if (msg == null && pingSent && !pongReceived) {
								// reset socket
								socket.close();
								socket = null;
								pingSent = false;
								pongReceived = false;
								// Example: a ping is sent and the next read times out after 30 s
								// with no PONG, so the socket is closed and break returns to the
								// outer loop, which sleeps before STEP-1 reconnects.
								break;
							} else if (pongReceived) {
								// Right after a PONG the loop reads again without sleeping or
								// pinging.
								pongReceived = false;
							} else {
								// time to send another ping
								try {
									// Every line other than PONG, and every empty read with no
									// ping pending, leads here; ping can throw, which leaves this
									// loop for the outer catch.
									Thread.sleep(sleepTime);
								} catch (InterruptedException e) {
								}
								ping();
							}
						}
					}

				}
			} catch (Exception ex) {
				// Reached mostly when ping or a close fails; ping has already nulled the socket,
				// so the next pass reconnects after this 10 s wait.
				sleepTime = ABNORMAL_SLEEP_TIME;
				slideshowActivity
						.sendNotification(
								Constants.NOTI_ID_CONN_ERR,
								"Failed to connect to '" + host + ":"
										+ port + "'");
			} finally {
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
				}
			}
		}
		if (input != null) {
			try {
				input.close();
			} catch (Exception ignore) {
			}
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception x) {
			} finally {
				socket = null;
			}
		}
		Log.i(TAG, "Connection thread stopped!");
		if (slideshowActivity != null) {
			try {
				// A Toast must be shown on the UI thread.
				slideshowActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(slideshowActivity,
								"Connection monitor stopped!",
								Toast.LENGTH_LONG).show();
					}
				});
			} catch (Exception ex) {
				Log.w(TAG,
						"failed to display connection monitor stopped message",
						ex);
			}
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
	
	/**
	 * Writes one PING line and marks it pending, and does nothing without a connected socket. On a
	 * write failure it toasts, closes and nulls the socket, and rethrows so run's outer catch
	 * reports it.
	 */
	public void ping() throws Exception {
		if (socket != null && socket.isConnected()) {
			try {
				BufferedWriter output = new BufferedWriter(
						new OutputStreamWriter(socket.getOutputStream()));
				output.write("PING" + "\n");
				output.flush();
				slideshowActivity.showToast("PING SENT", Toast.LENGTH_SHORT, true);
				pingSent = true;
				pongReceived = false;
			} catch (Exception e) {
				slideshowActivity.handleToast("Disconnected form server");
				try {
					socket.close();
				} catch (Exception x) {
					Log.w(TAG, "error while closing connection", x);
				}finally{
					socket=null;
				}
				throw e;
			}
			
		}
		
	}

}
