/*
 * Stand-ins for the servers the backseat app talks to, all on localhost:
 * - the dispatch server (ConnectionThread's peer): answers the device id with its cab number,
 *   PING with PONG, and sends each line typed on standard input to the connected backseat;
 * - the fleet web service (cd_host): the cab's recent rate, the latest app version, the APK;
 * - the STOMP broker: an embedded Apache ActiveMQ that prints what arrives on a cab's queue.
 * Settings: standins.properties beside the pom, or the file named as the first argument.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.jms.Connection;
import jakarta.jms.Message;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ConnectionInfo;

public class StandIns {

	private static final Properties settings = new Properties();
	/** Cab number -> the last FARE: sent to it. */
	private static final Map<String, String> rates = new ConcurrentHashMap<String, String>();
	private static volatile PrintWriter backseat;
	private static volatile String backseatCab;

	public static void main(String[] args) throws Exception {
		try (FileReader reader = new FileReader(args.length > 0 ? args[0] : "standins.properties")) {
			settings.load(reader);
		}
		startBroker();
		startWebService();
		startDispatch();
		System.out.println("Stand-ins ready. Type lines for the backseat (ACCEPTED, LOADED, FARE:12.50, SWIPE:, ...)");
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = stdin.readLine()) != null) {
			PrintWriter out = backseat;
			if (out == null) {
				System.out.println("dispatch: no backseat connected");
				continue;
			}
			if (line.startsWith("FARE:") && backseatCab != null) {
				rates.put(backseatCab, line.substring("FARE:".length()));
			}
			out.println(line);
			System.out.println("dispatch -> " + line);
		}
		Thread.sleep(Long.MAX_VALUE);
	}

	private static int port(String name) {
		return Integer.parseInt(settings.getProperty(name));
	}

	private static void startDispatch() throws IOException {
		final ServerSocket server = new ServerSocket(port("dispatch.port"));
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					final Socket socket = server.accept();
					new Thread(() -> serveBackseat(socket)).start();
				} catch (IOException e) {
					System.out.println("dispatch: " + e);
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		System.out.println("dispatch: listening on " + server.getLocalPort());
	}

	private static void serveBackseat(Socket socket) {
		PrintWriter connected = null;
		try (Socket s = socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			String deviceId = in.readLine();
			if (deviceId == null) {
				return;
			}
			String cab = settings.getProperty("cab." + deviceId.trim(), "NOT_FOUND");
			System.out.println("dispatch: device '" + deviceId + "' is cab " + cab);
			out.println(cab);
			synchronized (StandIns.class) {
				backseat = connected = out;
			}
			backseatCab = cab;
			String line;
			while ((line = in.readLine()) != null) {
				System.out.println("dispatch <- " + line);
				if ("PING".equals(line)) {
					out.println("PONG");
				}
			}
			System.out.println("dispatch: cab " + cab + " disconnected");
		} catch (IOException e) {
			System.out.println("dispatch: " + e);
		} finally {
			synchronized (StandIns.class) {
				if (backseat == connected) {
					backseat = null;
				}
			}
		}
	}

	private static void startWebService() throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port("web.port")), 0);
		http.createContext("/mdt/svc/rates/recent", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String cab = query != null && query.startsWith("cabNumber=") ? query.substring("cabNumber=".length()) : "";
			String rate = rates.get(cab);
			System.out.println("web: rate for cab " + cab + ": " + rate);
			if (rate == null) {
				answer(exchange, 204, null);
			} else {
				answer(exchange, 200, ("Recent rate $" + rate + " for cab " + cab).getBytes(StandardCharsets.UTF_8));
			}
		});
		http.createContext("/servlet/OnlineOrderServices", exchange -> {
			answer(exchange, 200, settings.getProperty("app.version").getBytes(StandardCharsets.UTF_8));
		});
		http.createContext("/download/bsm.apk", exchange -> {
			Path apk = Path.of(settings.getProperty("app.apk"));
			if (Files.isRegularFile(apk)) {
				answer(exchange, 200, Files.readAllBytes(apk));
			} else {
				answer(exchange, 404, null);
			}
		});
		http.start();
		System.out.println("web: listening on " + port("web.port"));
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static void startBroker() throws Exception {
		String user = settings.getProperty("stomp.user");
		String pass = settings.getProperty("stomp.pass");
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Only the app's login and passcode may connect.
		broker.setPlugins(new BrokerPlugin[] { (Broker next) -> new BrokerFilter(next) {
			@Override
			public void addConnection(ConnectionContext context, ConnectionInfo info) throws Exception {
				if (!user.equals(info.getUserName()) || !pass.equals(info.getPassword())) {
					throw new SecurityException("User name [" + info.getUserName() + "] or password is invalid.");
				}
				super.addConnection(context, info);
			}
		} });
		broker.addConnector("stomp://localhost:" + port("stomp.port"));
		broker.start();
		// Takes every cab's queue, as the cab's terminal would, and prints what arrives.
		Connection connection = new ActiveMQConnectionFactory(user, pass, broker.getVmConnectorURI())
				.createConnection();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createConsumer(new ActiveMQQueue(">")).setMessageListener((Message message) -> {
			try {
				String body = message instanceof TextMessage ? ((TextMessage) message).getText() : String.valueOf(message);
				System.out.println("queue " + message.getJMSDestination() + ": " + body);
			} catch (Exception e) {
				System.out.println("queue: " + e);
			}
		});
		connection.start();
		System.out.println("broker: STOMP on " + port("stomp.port"));
	}
}
