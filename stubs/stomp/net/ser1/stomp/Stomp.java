/*
 * Stand-in for the STOMP client library's net.ser1.stomp.Stomp, which no package registry serves:
 * written here from the app's own callers.
 */
package net.ser1.stomp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The transport-free part of a STOMP client: connection state, error frames and sending.
 */
public abstract class Stomp {
	protected boolean _connected = false;

	private final LinkedList<String> errors = new LinkedList<String>();
	private final List<Listener> errorListeners = new ArrayList<Listener>();

	public abstract void transmit(Command command, Map headers, String body);

	public abstract void disconnect(Map headers);

	public void disconnect() {
		disconnect(null);
	}

	public boolean isConnected() {
		return _connected;
	}

	/**
	 * An ERROR frame is queued for nextError and handed to every error listener; other frames are
	 * not kept.
	 */
	public void receive(Command command, Map headers, String body) {
		if (command == Command.ERROR) {
			String message = headers == null ? null : (String) headers.get("message");
			String error = message != null ? message : body;
			List<Listener> listeners;
			synchronized (errors) {
				errors.add(error == null ? "" : error);
				listeners = new ArrayList<Listener>(errorListeners);
			}
			for (Listener listener : listeners) {
				listener.message(headers, body);
			}
		}
	}

	public String nextError() {
		synchronized (errors) {
			return errors.poll();
		}
	}

	public void addErrorListener(Listener listener) {
		synchronized (errors) {
			errorListeners.add(listener);
		}
	}

	public void delErrorListener(Listener listener) {
		synchronized (errors) {
			errorListeners.remove(listener);
		}
	}

	public void send(String destination, String body) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("destination", destination);
		transmit(Command.SEND, headers, body);
	}
}
