/*
 * Stand-in for the STOMP client library's net.ser1.stomp.MessageReceiver, which no package
 * registry serves: written here from the app's own callers.
 */
package net.ser1.stomp;

import java.util.Map;

/**
 * What a Receiver hands the frames it reads to.
 */
public interface MessageReceiver {
	void receive(Command command, Map headers, String body);

	boolean isClosed();
}
