/*
 * Runs the STOMP Client against the broker that Harness starts, using the host, port and
 * credentials read from the app's resources. The tests cover a connect with a heart-beat thread, a
 * send that Harness reads back from the queue, and a disconnect that ends that thread. They also
 * cover a refused login, a closed port, a server that accepts but never answers, and an ERROR
 * frame reaching both the error listeners and the nextError queue.
 */
package com.brilator.stomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Resources;

import com.brilator.backseat.Harness;
import com.brilator.backseat.R;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginException;

import net.ser1.stomp.Command;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The STOMP client against the app's broker (ActiveMQ), as MessageSender uses it. */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {
	private String host;
	private int port;
	private String user;
	private String pass;

	@Before
	public void setUp() throws Exception {
		// Each Client constructor in these tests connects at once, so the broker must be up before
		// any test body runs.
		Harness.startBroker();
		Resources res = RuntimeEnvironment.getApplication().getResources();
		host = res.getString(R.string.mq_host);
		port = res.getInteger(R.integer.mq_port);
		user = res.getString(R.string.mq_user);
		pass = res.getString(R.string.mq_pass);
	}

	@Test
	public void connectsSendsAndDisconnectsWithHeartBeats() throws Exception {
		Client client = new Client(host, port, user, pass, null, 200L);
		assertTrue(client.isConnected());
		HeartbeatSender heartbeats = null;
		// The heart-beat thread is found by its type among all live threads of the JVM.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof HeartbeatSender) {
				heartbeats = (HeartbeatSender) thread;
			}
		}
		assertTrue(heartbeats != null && heartbeats.isAlive());
		// The connection sits idle for 500 ms before the send, so the send also checks that the
		// connection is still usable after that idle time.
		Thread.sleep(500);
		client.send("/queue/stomp-test", "BSM:ACK");
		assertEquals("BSM:ACK", Harness.nextOnQueue("stomp-test"));
		client.disconnect();
		assertFalse(client.isConnected());
		assertTrue(client.isClosed());
		// This waits up to 2 s for the heart-beat thread to end, which the disconnect is expected
		// to bring about.
		heartbeats.join(2000);
		assertFalse(heartbeats.isAlive());
	}

	@Test
	public void refusedLoginEndsTheConnect() throws Exception {
		try {
			new Client(host, port, user, "wrong");
			fail("connected with a wrong passcode");
		} catch (LoginException e) {
			// The exception message is expected to carry the broker's refusal text word for word,
			// with the user name inside the brackets.
			assertEquals("User name [" + user + "] or password is invalid.", e.getMessage());
		}
	}

	@Test(expected = IOException.class)
	public void noBrokerFailsTheConnect() throws Exception {
		int closedPort;
		// A server socket bound to port 0 gets a free port from the system and is closed at once,
		// so the port is known but nothing listens on it and the connect is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		new Client(host, closedPort, user, pass);
	}

	@Test
	public void serverThatNeverAnswersEndsTheConnect() throws Exception {
		// This socket takes connections into its backlog but never reads or writes. The Client
		// therefore waits for a CONNECTED frame that never comes, and the test bounds its own wait
		// at 10 seconds.
		try (ServerSocket silent = new ServerSocket(0)) {
			Future<Client> connect = Executors.newSingleThreadExecutor()
					.submit(() -> new Client(host, silent.getLocalPort(), user, pass));
			try {
				connect.get(10, TimeUnit.SECONDS);
				fail("connected without an answer");
			} catch (ExecutionException e) {
				// ExecutionException wraps whatever the constructor threw, and the cause is
				// printed as the assertion message if it is not a timeout.
				assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SocketTimeoutException);
			}
		}
	}

	@Test
	public void errorFramesReachTheErrorListeners() throws Exception {
		Client client = new Client(host, port, user, pass);
		final List<String> errors = new CopyOnWriteArrayList<String>();
		client.addErrorListener((headers, body) -> errors.add((String) headers.get("message")));
		// A SEND frame with no destination header makes the broker answer with an ERROR frame,
		// which arrives on another thread.
		client.transmit(Command.SEND, new HashMap<String, String>(), "BSM:ACK");
		// This polls for at most 5 seconds (100 × 50 ms) and stops as soon as an error has
		// arrived.
		for (int i = 0; i < 100 && errors.isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertEquals(1, errors.size());
		assertTrue(errors.get(0), errors.get(0).contains("without a Destination"));
		// The same error is also queued once for nextError, so a second call gives null.
		assertEquals(errors.get(0), client.nextError());
		assertEquals(null, client.nextError());
		client.disconnect();
	}
}
