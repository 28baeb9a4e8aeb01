/*
 * Holds the header fields of a session as read from a packet, together with a helper that turns a
 * name into a short comparison key. minScore and maxScore start at opposite extremes.
 */
package bridge.bidding;

import app.util.PacketBuffer;
import java.sql.Timestamp;
import java.util.Locale;

public final class SessionInfo {
	public int kind;
	public String eventName;
	public String siteName;
	public String northName;
	public String southName;
	public int minScore;
	public int maxScore;

	public SessionInfo() throws CloneNotSupportedException {
		kind = 0;
		eventName = null;
		siteName = null;
		northName = null;
		southName = null;
		(new Timestamp(System.currentTimeMillis())).clone();
		minScore = 99999;
		maxScore = -99999;
	}

	/**
	 * Uppercases using the default locale, removes double spaces and punctuation, and keeps at
	 * most 20 characters; "Club-Night 1." becomes "CLUBNIGHT 1".
	 */
	public static String normalizeKey(String key) {
		if (key == null) {
			return null;
		}

		key = key.toUpperCase(Locale.getDefault()).replaceAll("  ", "").replaceAll("[\\p{Punct}&&[^ ]]", "");
		if (key.length() > 20) {
			key = key.substring(0, 20);
		}
		return key;
	}

	/**
	 * Reads fields in a fixed order that must match the packet layout; the two longs and the
	 * trailing int and string are read only to advance past them.
	 */
	public final void readFrom(PacketBuffer bb) {
		kind = bb.readInt();
		eventName = bb.readString();
		siteName = bb.readString();
		northName = bb.readString();
		southName = bb.readString();
		new Timestamp(bb.readLong());
		new Timestamp(bb.readLong());
		minScore = bb.readInt();
		maxScore = bb.readInt();

		bb.readInt();
		bb.readString();
	}
}
