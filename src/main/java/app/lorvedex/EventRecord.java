/*
 * Holds one event's key, schedule, results and display fields, and finds, inserts or replaces such
 * records in a list by eventKey. Expiry is judged from endTime against the device clock.
 */
package app.lorvedex;

import java.sql.Timestamp;
import java.util.LinkedList;

public final class EventRecord
{
	 public int eventKey;
	 public int phase;
	 public int capacity;
	 public int slot;
	 public String title;
	 public String subtitle;
	 public Timestamp startTime;
	 public Timestamp endTime;
	 public boolean active;
	 public String label;
	 public long updatedAt;
	 public int wins;
	 public int losses;
	 public int draws;
	 public int pending;
	 public int retries;
	 public float progress;
	 public int position;
	 public float weight;

	 public EventRecord() {
		this.phase = 2;
		this.title = null;
		this.subtitle = null;
		this.startTime = null;
		this.endTime = null;
		this.active = false;
		this.label = null;
		this.updatedAt = 0L;
		this.wins = 0;
		this.losses = 0;
		this.draws = 0;
		this.pending = 0;
		this.retries = 0;
		this.progress = 0.0f;
		this.position = 0;
		this.weight = 0.0f;
	}

	 /**
	  * Linear scan that returns the first record whose eventKey equals n, or null when the list is
	  * null or has no match.
	  */
	 public static EventRecord findById(final LinkedList<EventRecord> list, final int n) {
		if (list == null) {
			return null;
		}
		for (int i = 0; i < list.size(); ++i) {
			if (n == list.get(i).eventKey) {
				return list.get(i);
			}
		}
		return null;
	}

	 /**
	  * A record with the same eventKey is replaced in place. A new one is appended, or with n == 1
	  * inserted before the first larger key; keys 3, 7 plus 5 gives 3, 5, 7.
	  */
	 public final void insertInto(final LinkedList<EventRecord> list, final int n) {
		if (list == null) {
			return;
		}
		int index;
		for (index = 0; index < list.size() && this.eventKey != list.get(index).eventKey; ++index) {}
		if (index >= list.size()) {
			index = -1;
		}
		if (index == -1) {
			// n == 1 keeps the list ordered by event key
			if (n == 1) {
				int j = 0;
				while (j < list.size()) {
					if (this.eventKey < list.get(j).eventKey) {
						list.add(j, this);
						return;
					}
					++j;
				}
				list.add(this);
			}
			else {
				list.add(this);
			}
		}
		else {
			list.set(index, this);
		}
	}

	 /**
	  * True once endTime, in epoch milliseconds, lies before the current clock time.
	  */
	 public final boolean isExpired() {
		return this.endTime.getTime() < System.currentTimeMillis();
	}
}
