/*
 * Stand-in for the STOMP client library's net.ser1.stomp.Receiver, which no package registry
 * serves: written here from the app's own callers.
 */
package net.ser1.stomp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads STOMP frames from a stream and hands each to its MessageReceiver, until the stream ends or
 * the receiver is closed.
 */
public class Receiver extends Thread {
	private final MessageReceiver receiver;
	private final InputStream in;

	public Receiver(MessageReceiver receiver, InputStream in) {
		this.receiver = receiver;
		this.in = in;
		setDaemon(true);
	}

	public void run() {
		try {
			while (!receiver.isClosed()) {
				String line = readLine();
				if (line == null) {
					return;
				}
				// Empty lines between frames are a peer's heart-beats.
				if (line.length() == 0) {
					continue;
				}
				Command command = Command.valueOf(line);
				Map<String, String> headers = new HashMap<String, String>();
				while ((line = readLine()) != null && line.length() > 0) {
					int colon = line.indexOf(':');
					if (colon > 0) {
						headers.put(line.substring(0, colon), line.substring(colon + 1));
					}
				}
				String body = readBody();
				if (body == null) {
					return;
				}
				if (command != null) {
					receiver.receive(command, headers, body);
				}
			}
		} catch (IOException e) {
			// the stream is closed: the receiver ends quietly
		}
	}

	/**
	 * One line without its end, or null at the end of the stream. A NUL byte between frames is
	 * skipped.
	 */
	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b == -1) {
				return null;
			}
			if (b != '\r' && b != 0) {
				line.write(b);
			}
		}
		return line.toString("UTF-8");
	}

	private String readBody() throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != 0) {
			if (b == -1) {
				return null;
			}
			body.write(b);
		}
		return body.toString("UTF-8");
	}
}
