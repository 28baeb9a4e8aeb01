package app.util;

import java.util.Random;

/**
 * Values shared by the game code: the one random source, and the tables indexed by the table
 * (channel) type that the game server sends, 0 to 26. This client opens only type 1, a bridge
 * table; the server's other types are shown by number.
 */
public final class BridgeConstants {

	public static final Random random = new Random();

	/** Game name of each table type, shown when a seat can't be taken. */
	public static final String[] names = new String[27];

	/** Rule of an invitation, the table type it is for. */
	public static final String[] ruleNames = names;

	/** Prefix of one's own messages at a table of that type. */
	public static final String[] channelTypeNames = new String[27];

	/**
	 * Seating rule when a player leaves a table in play: 1 keeps the game going with the seat
	 * open (a robot plays it), 0 sets the table back to waiting.
	 */
	public static final byte[] flags = new byte[27];

	static {
		for (int i = 0; i < names.length; i++) {
			names[i] = "Type " + i;
			channelTypeNames[i] = "Table";
		}
		names[1] = "Bridge";
		flags[1] = 1;
	}
}
