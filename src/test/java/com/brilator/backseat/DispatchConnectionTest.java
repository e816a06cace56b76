/*
 * Checks the app's dispatch connection by running a ServerSocket on the host and port from the
 * app's string resources and then starting SlideshowActivity, which connects to it. A test calls
 * listen() before start() so an accept is already waiting, then register() reads the backseat's
 * first line and answers it. Results are read from notifications, the cab number view,
 * FareActivity's static cab number, slide types and toasts. Harness.waitFor runs the main looper
 * in real time while the app's connection thread works. tearDown closes both sockets, destroys the
 * started activities and stops the executor.
 */
package com.brilator.backseat;

import static com.brilator.backseat.Harness.start;
import static com.brilator.backseat.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** ConnectionThread against a dispatch server on the app's host and port settings. */
@RunWith(RobolectricTestRunner.class)
public class DispatchConnectionTest {
	/**
	 * A cached pool gives every accept its own thread, so an accept can wait while the test thread
	 * goes on.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private ServerSocket server;
	private Socket backseat;
	private BufferedReader in;
	private PrintWriter out;

	@Before
	public void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		// The backseat sends this ANDROID_ID as its first line, and the tests assert "dev-1"
		// there.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
		// The cab number is static and outlives a test, so each test starts from "".
		// unknownDeviceIsNotified expects that value to be left unchanged.
		FareActivity.setCabNumber("");
	}

	@After
	public void tearDown() throws Exception {
		// Both fields stay null in a test that never listens, such as failedConnectionIsNotified.
		if (server != null) {
			server.close();
		}
		if (backseat != null) {
			backseat.close();
		}
		Harness.destroyAll();
		// The server is already closed, so a pending accept has ended with a SocketException
		// before the pool is shut down.
		executor.shutdownNow();
	}

	/**
	 * Binds before the activity starts, so the backseat's first attempt finds a listener.
	 * SO_REUSEADDR lets the next test bind the same port while the previous test's sockets may
	 * still be closing.
	 */
	private Future<Socket> listen() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		server = new ServerSocket();
		server.setReuseAddress(true);
		// The port resource must parse as an int. failedConnectionIsNotified expects
		// 'localhost:2560', so the resources and that message have to agree.
		server.bind(new InetSocketAddress(app.getString(R.string.host), Integer.parseInt(app.getString(R.string.port))));
		return executor.submit(() -> server.accept());
	}

	/** Takes the backseat's connection and answers its device id line with the given line. */
	private String register(Future<Socket> connection, String answer) throws Exception {
		backseat = connection.get(10, TimeUnit.SECONDS);
		in = new BufferedReader(new InputStreamReader(backseat.getInputStream()));
		// Autoflush makes each println reach the socket at once. Without it, the answer would stay
		// buffered and the backseat would wait on it.
		out = new PrintWriter(backseat.getOutputStream(), true);
		String deviceId = in.readLine();
		out.println(answer);
		return deviceId;
	}

	/**
	 * Returns the text of the last notification in getAllNotifications order, or null when there
	 * are none. A notification without text gives "null".
	 */
	private static String lastNotification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		String text = null;
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			text = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		return text;
	}

	@Test
	public void registersShowsTheCabAndHandlesDispatchLines() throws Exception {
		Future<Socket> connection = listen();
		final SlideshowActivity activity = start(SlideshowActivity.class);
		assertEquals("dev-1", register(connection, "101"));
		final TextView cab = (TextView) activity.findViewById(R.id.txt_cab_number);
		// The answer is handled on the connection thread and shown through the main looper, so
		// this polls instead of asserting at once.
		waitFor("cab number shown", () -> "Taxi #: 101".equals(cab.getText().toString()));
		assertEquals(View.VISIBLE, cab.getVisibility());
		assertEquals("Cab '101' Connected to server (v1.0)", lastNotification());
		assertEquals("101", FareActivity.getCabNumber());

		out.println("LOADED_LONG");
		waitFor("LOADED_LONG handled",
				() -> Harness.slidesType(activity) == Slideshow.SHOW_LOADED_LONG);
		// Each handled dispatch line is followed by a PING from the backseat. Answering PONG then
		// shows the top-gravity "PING SENT" toast.
		assertEquals("PING", in.readLine());
		out.println("PONG");
		waitFor("ping toast", () -> "PING SENT".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Gravity.TOP, ShadowToast.getLatestToast().getGravity());
	}

	@Test
	public void unknownDeviceIsNotified() throws Exception {
		Future<Socket> connection = listen();
		final SlideshowActivity activity = start(SlideshowActivity.class);
		register(connection, "NOT_FOUND");
		waitFor("not found notified", () -> "Cab number not found for ID 'dev-1 (v1.0)".equals(lastNotification()));
		assertEquals(View.GONE, activity.findViewById(R.id.txt_cab_number).getVisibility());
		assertEquals("", FareActivity.getCabNumber());
	}

	@Test
	public void lineBeforeThePongKeepsTheConnectionAndMissingPongMakesItReconnect() throws Exception {
		Future<Socket> connection = listen();
		final SlideshowActivity activity = start(SlideshowActivity.class);
		register(connection, "101");
		waitFor("registered", () -> activity.findViewById(R.id.txt_cab_number).getVisibility() == View.VISIBLE);
		out.println("ACCEPTED");
		assertEquals("PING", in.readLine());
		out.println("ONSITE");
		waitFor("ONSITE handled", () -> Harness.slidesType(activity) == Slideshow.SHOW_ONSITE);
		assertEquals("PING", in.readLine());
		// The second accept is submitted before the half-close, so it is already waiting when the
		// app reconnects.
		Future<Socket> again = executor.submit(() -> server.accept());
		// Ends the server's side of the stream while leaving the second PING unanswered. The app
		// must then open a new connection within 15 s and send its device id first again.
		backseat.shutdownOutput();
		Socket second = again.get(15, TimeUnit.SECONDS);
		assertEquals("dev-1", new BufferedReader(new InputStreamReader(second.getInputStream())).readLine());
		second.close();
	}

	@Test
	public void failedConnectionIsNotified() throws Exception {
		start(SlideshowActivity.class);
		waitFor("failure notified", () -> "Failed to connect to 'localhost:2560' (v1.0)".equals(lastNotification()));
	}
}
