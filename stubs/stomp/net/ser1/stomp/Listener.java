/*
 * Stand-in for the STOMP client library's net.ser1.stomp.Listener, which no package registry
 * serves: written here from the app's own callers.
 */
package net.ser1.stomp;

import java.util.Map;

/**
 * Told of a frame: the error listeners of a Stomp get each ERROR frame.
 */
public interface Listener {
	void message(Map headers, String body);
}
