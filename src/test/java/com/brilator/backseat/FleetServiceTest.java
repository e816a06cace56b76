/*
 * Runs a JDK HttpServer at the host and port of the cd_host string and records each request's
 * method and URI in requests, which the tests search. The recent-rate path answers rateStatus with
 * a rate text only for 200. The version path answers the version field. Any other path gets apk
 * when one is set, otherwise 404. The server's thread reads these fields while the test thread
 * sets them, hence volatile and CopyOnWriteArrayList. setUp sets the cab to 101 and clears the
 * fare, so the first rate read starts from none.
 */
package com.brilator.backseat;

import static com.brilator.backseat.Harness.start;
import static com.brilator.backseat.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.Button;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The fare updater and the update check against a fleet web service at the cd_host setting. */
@RunWith(RobolectricTestRunner.class)
public class FleetServiceTest {
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private HttpServer server;
	private volatile int rateStatus = 200;
	private volatile String version = "1";
	private volatile byte[] apk;

	@Before
	public void setUp() throws Exception {
		FareActivity.setCabNumber("101");
		FareActivity.setFareUpdateTimestamp(-1);
		SlideshowActivity.setFare(null);
		URL cdHost = new URL(RuntimeEnvironment.getApplication().getString(R.string.cd_host));
		// A backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(cdHost.getHost(), cdHost.getPort()), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			if (path.equals("/mdt/svc/rates/recent")) {
				answer(exchange, rateStatus, rateStatus == 200 ? "Recent rate $12.50 per trip" : null);
			} else if (path.equals("/servlet/OnlineOrderServices")) {
				answer(exchange, 200, version);
			} else if (apk != null) {
				exchange.sendResponseHeaders(200, apk.length);
				exchange.getResponseBody().write(apk);
				exchange.close();
			} else {
				answer(exchange, 404, null);
			}
		});
		server.start();
	}

	private static void answer(HttpExchange exchange, int status, String body) throws java.io.IOException {
		// A length of -1 sends no body. body.length() counts chars, which equals the byte count
		// only for ASCII text such as these answers.
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length());
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body.getBytes());
			}
		}
		exchange.close();
	}

	@After
	public void tearDown() throws Exception {
		Harness.destroyAll();
		server.stop(0);
		FareActivity.setCabNumber("");
	}

	@Test
	public void recentRateSetsTheFareAndTheSwipeLabel() throws Exception {
		final SlideshowActivity activity = start(SlideshowActivity.class);
		final Button swipe = (Button) activity.findViewById(R.id.btnSwipeAsYouGo);
		// From "Recent rate $12.50 per trip" the app stores "12.50" and labels the button with
		// "$12.5". The POST carries the cab number set in setUp.
		waitFor("rate on the button", () -> "$12.5 - Swipe As You Go".equals(swipe.getText().toString()));
		assertEquals("12.50", SlideshowActivity.getFare());
		assertTrue(requests.contains("POST /mdt/svc/rates/recent?cabNumber=101"));
	}

	@Test
	public void noContentMeansNoRate() throws Exception {
		// 204 carries no body. The updater logs that it found no rate, and the fare stays null
		// from setUp.
		rateStatus = 204;
		start(SlideshowActivity.class);
		waitFor("no rate logged", () -> ShadowLog.getLogsForTag("FareUpdater").stream().anyMatch(log -> "No rate found!".equals(log.msg)));
		assertNull(SlideshowActivity.getFare());
	}

	@Test
	public void sameVersionDownloadsNothing() throws Exception {
		start(SlideshowActivity.class);
		waitFor("version asked", () -> requests.contains("GET /servlet/OnlineOrderServices?command=appVersion&app=bsm"));
		// Gives the app a second in which a download request would have arrived had it made one.
		Thread.sleep(1000);
		assertFalse(requests.toString(), requests.toString().contains("/download/"));
	}

	@Test
	public void versionThatIsNotANumberIsLoggedAndDownloadsNothing() throws Exception {
		// "1.0.2" is not a number, so the check logs a failure and downloads nothing.
		version = "1.0.2";
		start(SlideshowActivity.class);
		waitFor("failure logged", () -> ShadowLog.getLogsForTag("SlideshowActivity").stream()
				.anyMatch(log -> "failed to get version".equals(log.msg)));
		assertFalse(requests.toString(), requests.toString().contains("/download/"));
	}

	@Test
	public void newerVersionThatFailsToDownloadIsReported() throws Exception {
		// "2" counts as newer. apk is still null, so the download gets a 404, and that code
		// appears in the dialog's message.
		version = "2";
		start(SlideshowActivity.class);
		waitFor("download failure shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download Failed!", shadowOf(dialog).getTitle().toString());
		assertEquals("Failed to download updated version, please try again later! Error Code: 404",
				shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void downloadSignedUnlikeTheAppIsNotInstalled() throws Exception {
		version = "2";
		// Serves the built package from target. The app must log that its signature differs, leave
		// no file at the download path and start no activity to install it.
		apk = Files.readAllBytes(Paths.get("target/backseat.apk"));
		final SlideshowActivity activity = start(SlideshowActivity.class);
		final File download = new File(Environment.getExternalStorageDirectory() + "/download/examplecab/bsm.apk");
		waitFor("download taken", () -> requests.contains("GET /download/bsm.apk"));
		waitFor("download checked", () -> ShadowLog.getLogsForTag("SlideshowActivity").stream()
				.anyMatch(log -> log.msg.contains("does not match installed application signature")));
		assertFalse(download.exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
