/*
 * Rearranges caller-owned lists of boxed card bytes in place, using Deal2 to read each card's suit
 * and honour points. countSuit counts one suit, and rebalanceSuit and moveSuitToEnd build on that
 * count, while moveFirst does plain head-to-tail moves between lists. Every helper casts each
 * element to Byte, so the lists must hold only Byte values. Each instance also holds flags and
 * card pools, and RANGES is a fixed table that other code reads.
 */
package app.ui;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import bridge.bidding.Deal2;

// Card list helpers and per-deal card pools.
public final class CardListUtil {

	/**
	 * Seven [low, high] rows in descending order that cover 0 to 40 with no gaps or overlaps; for
	 * example, row 0 is 31..40 and row 6 is 0..9.
	 */
	public static final int[][] RANGES;
	static {
		int length;
		int[][] ranges = new int[7][];
		int[] row;
		row = new int[2];
		row[0] = 31;
		row[1] = 40;
		ranges[0] = row;
		row = new int[2];
		row[0] = 26;
		row[1] = 30;
		ranges[1] = row;
		row = new int[2];
		row[0] = 23;
		row[1] = 25;
		ranges[2] = row;
		row = new int[2];
		row[0] = 18;
		row[1] = 22;
		ranges[3] = row;
		row = new int[2];
		row[0] = 15;
		row[1] = 17;
		ranges[4] = row;
		row = new int[2];
		row[0] = 10;
		row[1] = 14;
		ranges[5] = row;
		length = 7;
		row = new int[2];
		row[0] = 0;
		row[1] = 9;
		ranges[length - 1] = row;
		RANGES = ranges;
	}

	// Swaps non-honour cards of other suits for non-honour cards of the given suit
	// from overflow until cards holds the needed number of that suit.
	public static void rebalanceSuit(List cards, byte suit, int needed, List overflow) {
		// Deficit of the suit: needed 3 with one card already present gives 2, so at most two
		// swaps happen.
		int available = needed - countSuit(cards, suit);
		if (available <= 0) {
			return;
		}
		int idx = 0;
		while (idx < cards.size() && available > 0) {
			byte card = ((Byte) cards.get(idx)).byteValue();
			// Only non-honour cards of other suits are given up. A target-suit card appended at
			// the end never matches this test, so it is not swapped back out.
			if (Deal2.honorRankPoints(card) <= 0 && Deal2.suitOf(((Byte) cards.get(idx)).byteValue()) != suit) {
				int overflowIdx = -1;
				int scan = 0;
				while (true) {
					if (scan >= overflow.size()) {
						break;
					}
					if (Deal2.honorRankPoints(((Byte) overflow.get(scan)).byteValue()) <= 0
							&& Deal2.suitOf(((Byte) overflow.get(scan)).byteValue()) == suit) {
						overflowIdx = scan;
						break;
					}
					scan++;
				}
				if (overflowIdx == -1) {
					// With no non-honour card of the suit left in overflow, no more swaps are
					// possible and the deficit stays partly unmet.
					return;
				}
				Byte moved = (Byte) overflow.remove(overflowIdx);
				overflow.add((Byte) cards.remove(idx));
				cards.add(moved);
				available--;
				// The removal shifted the next card into idx, so stepping back lets the following
				// idx++ revisit it.
				idx--;
			}
			idx++;
		}
	}

	public static int countSuit(List cards, byte suit) {
		int matches = 0;
		for (int i = 0; i < cards.size(); i++) {
			if (Deal2.suitOf(((Byte) cards.get(i)).byteValue()) == suit) {
				matches++;
			}
		}
		return matches;
	}

	public static void moveFirst(int count, LinkedList source, LinkedList target) {
		if (count <= 0) {
			return;
		}
		int moved = 0;
		while (source.size() > 0 && moved < count) {
			// Stops early when source empties, so fewer than count cards may move.
			target.add((Byte) source.remove(0));
			moved++;
		}
	}

	public static void moveSuitToEnd(byte suit, LinkedList cards) {
		// The count lets the loop stop once every card of the suit has moved. Without it, the loop
		// would keep finding the moved cards at the tail and never end.
		int remaining = countSuit(cards, suit);
		int idx = 0;
		while (idx < cards.size()) {
			if (Deal2.suitOf(((Byte) cards.get(idx)).byteValue()) == suit) {
				cards.addLast((Byte) cards.remove(idx));
				// Makes up for the removal so that the card which slid into idx is checked.
				idx--;
				remaining--;
				if (remaining <= 0) {
					break;
				}
			}
			idx++;
		}
	}

	// --- Fields ---
	public boolean handsSorted = true;
	public boolean dirty = true;
	public byte trumpSuit = 0;
	public int count = 0;
	public final boolean[] suitVoid = new boolean[4];
	public final LinkedList hand = new LinkedList();
	public final LinkedList lowCards = new LinkedList();
	public final LinkedList highCards = new LinkedList();
	/**
	 * Four lists, added by the constructor, matching the four entries of suitVoid.
	 */
	public final ArrayList suitLists = new ArrayList();

	public CardListUtil() {
		suitLists.add(new LinkedList());
		suitLists.add(new LinkedList());
		suitLists.add(new LinkedList());
		suitLists.add(new LinkedList());
	}
}
