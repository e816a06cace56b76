package com.brilator.backseat;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brilator.util.UserInterfaceUtils;

import jakarta.jms.Connection;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.ConnectionInfo;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** What the tests share: the STOMP broker, running the main looper in real time, activities. */
public class Harness {
	private static BrokerService broker;
	private static Session session;
	private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	/** The app's broker: ActiveMQ with STOMP on mq_port, taking mq_user and mq_pass only. */
	public static synchronized void startBroker() throws Exception {
		// One broker serves the whole run; later calls reuse it.
		if (broker != null) {
			return;
		}
		android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
		final String user = res.getString(R.string.mq_user);
		final String pass = res.getString(R.string.mq_pass);
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Refuses any connection whose user or password differs from the app's resources.
		broker.setPlugins(new BrokerPlugin[] { (Broker next) -> new BrokerFilter(next) {
			@Override
			public void addConnection(ConnectionContext context, ConnectionInfo info) throws Exception {
				if (!user.equals(info.getUserName()) || !pass.equals(info.getPassword())) {
					throw new SecurityException("User name [" + info.getUserName() + "] or password is invalid.");
				}
				super.addConnection(context, info);
			}
		} });
		broker.addConnector("stomp://localhost:" + res.getInteger(R.integer.mq_port));
		broker.start();
		// The tests read through the in-VM connector, with the same credentials the filter
		// demands.
		Connection connection = new ActiveMQConnectionFactory(user, pass, broker.getVmConnectorURI()).createConnection();
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	/** The next text on a cab's queue, waiting up to 10 s while the main looper runs; null if none. */
	public static String nextOnQueue(String cab) throws Exception {
		// A fresh consumer is made per call and closed afterwards, so no open consumer takes
		// messages meant for a later call.
		MessageConsumer consumer = session.createConsumer(session.createQueue(cab));
		try {
			// 200 tries, each a 50 ms receive plus 50 ms of looper time, make about 10 s, with the
			// app's main-thread work kept running.
			for (int i = 0; i < 200; i++) {
				TextMessage message = (TextMessage) consumer.receive(50);
				if (message != null) {
					return message.getText();
				}
				ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			}
			return null;
		} finally {
			consumer.close();
		}
	}

	/** Runs the main looper with the clock in step with real time until the condition holds. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Gives up after 20 s; the final check reports what was waited for.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	static <T extends Activity> T start(Class<T> activityClass) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
		// Recorded so destroyAll can end it.
		started.add(controller);
		return controller.get();
	}

	/**
	 * Ends every activity a test started, and with them the app's threads. A connection thread
	 * told to stop still makes its remaining connection attempts, 10 s apart: each interrupt
	 * here cuts one wait short, so that none of them reaches the next test's dispatch server.
	 */
	static void destroyAll() throws Exception {
		// The app keeps its dialogs in static fields; one left showing would outlive the test.
		UserInterfaceUtils.hideAllDialogs();
		// Runs what is queued on the main looper before the activities are destroyed.
		ShadowLooper.idleMainLooper();
		for (ActivityController<?> controller : started) {
			// Tests may have destroyed an activity themselves; destroying it twice is skipped.
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
			if (controller.get() instanceof SlideshowActivity) {
				// Run even for activities the test destroyed, since destroy stops the thread
				// without ending it.
				endConnection((Thread) field(controller.get(), "connThread"));
			}
		}
		started.clear();
	}

	/** Interrupts a stopped connection thread's waits until it ends (5 s at most). */
	static void endConnection(Thread connection) throws InterruptedException {
		// 100 rounds of a 50 ms join bound the wait at 5 s.
		for (int i = 0; i < 100 && connection.isAlive(); i++) {
			connection.interrupt();
			connection.join(50);
		}
	}

	static int slidesType(SlideshowActivity activity) {
		return ((Slideshow) field(activity, "slideshow")).getSlidesType();
	}

	static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
