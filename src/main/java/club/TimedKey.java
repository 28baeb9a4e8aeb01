/*
 * Pairs a key string with a timestamp, both fixed at construction, and carries mutable flags,
 * counters and a parent link beside them.
 */
package club;

import java.sql.Timestamp;
import java.util.HashMap;

public final class TimedKey {
	public final String key;
	public final Timestamp timestamp;
	public short rank = 0;
	public boolean locked = false;
	public boolean closed = false;
	public String marker = "V";
	public TimedKey parent = null;
	public boolean deleted = false;
	public String label = null;
	public int version = 0;
	public int revision = 0;
	public int attempts = 0;
	public HashMap attributes;

	public TimedKey(String k, Timestamp t) {
		key = k;
		timestamp = t;
	}
	
	/**
	 * Equal only when both sides have a non-null key and timestamp and both match. Any null gives
	 * false, so two keys with null timestamps never match.
	 */
	public final boolean sameKeyAs(TimedKey other) {
		if (other == null) {
		    return false;
		}
		final boolean sameKey
		= (key != null
		&& other.key != null
		&& timestamp != null
		&& other.timestamp != null
		&& this.key.equals(other.key)
		&& this.timestamp.equals(other.timestamp));

		return sameKey;
	}
	
	/**
	 * Comma-separated, with no trailing comma after label. parent, version, revision, attempts and
	 * attributes aren't printed.
	 */
	@Override
	public final String toString() {
	    StringBuilder sb = new StringBuilder();
	    
	    final String FS = ",";
	    sb.append(key).append(FS);
	    sb.append(timestamp).append(FS);
	    sb.append(rank).append(FS);
	    sb.append(locked).append(FS);
	    sb.append(closed).append(FS);
	    sb.append(marker).append(FS);
	    sb.append(deleted).append(FS);
	    sb.append(label);
	    
	    return sb.toString();
	}
	
}
