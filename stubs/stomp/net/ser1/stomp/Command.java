/*
 * Stand-in for the STOMP client library's net.ser1.stomp.Command, which no package registry
 * serves: written here from the app's own callers.
 */
package net.ser1.stomp;

/**
 * A STOMP frame command. There is one instance a command word, so commands are compared with ==.
 */
public class Command {
	public static final Command CONNECT = new Command("CONNECT");
	public static final Command CONNECTED = new Command("CONNECTED");
	public static final Command SEND = new Command("SEND");
	public static final Command DISCONNECT = new Command("DISCONNECT");
	public static final Command ERROR = new Command("ERROR");
	public static final Command MESSAGE = new Command("MESSAGE");
	public static final Command RECEIPT = new Command("RECEIPT");

	private static final Command[] ALL = { CONNECT, CONNECTED, SEND, DISCONNECT, ERROR, MESSAGE, RECEIPT };

	private final String word;

	private Command(String word) {
		this.word = word;
	}

	/**
	 * The command of a frame's first line, or null for a word this client does not know.
	 */
	public static Command valueOf(String word) {
		for (Command command : ALL) {
			if (command.word.equals(word)) {
				return command;
			}
		}
		return null;
	}

	public String toString() {
		return word;
	}
}
