/*
 * Wraps one suit's cards as a two-row byte matrix: row 0 holds card values in sorted order and row
 * 1 the seat (0 to 3) holding each card. Runs of equal seats in row 1 form the groups that most
 * queries inspect. Constructors build the matrix from a Deal or Deal2, or take one as given, and
 * count each seat's cards into cardCounts. Several static helpers work on a raw matrix after
 * checking its shape with isValid, and many instance methods read through valueAt and rankAt,
 * which return -1 outside the data so that scans end there. dealHands fills a new Deal seat by
 * seat and wraps each suit, and groupRank and containsInGroup build the group table on first use
 * and reuse it.
 */
package bridge.bidding;

import app.util.ByteUtils;
import app.util.Deck;
import java.util.ArrayList;
import java.util.LinkedList;

public final class CardRanks {
	/**
	 * With both flags false the result is the clockwise offset (seat - dealer + 4) % 4, so seat 1
	 * against dealer 3 gives 2; partnerAs0 turns a seat on the dealer's side (per
	 * Deal2.isSameSide) into 0, and opponentAs1 turns any other seat into 1.
	 */
	public static byte relativeSeat(byte seat, byte dealer, boolean partnerAs0, boolean opponentAs1) {
		if (Deal2.isSameSide(dealer, seat)) {
			return partnerAs0 ? 0 : (byte) ((seat - dealer + 4) % 4);
		}
		return opponentAs1 ? 1 : (byte) ((seat - dealer + 4) % 4);
	}

	/**
	 * Returns the entry in the given row (0 for the card, 1 for the seat) at the first position
	 * after startIndex whose seat differs, or -1 when the seat never changes again.
	 */
	public static byte valueAtNextGroup(byte[][] cardRanks, int startIndex, int column) {
		int next = nextGroupStart(cardRanks, startIndex);
		if (next == -1) {
			return -1;
		}
		return cardRanks[column][next];
	}

	/**
	 * Scans row 1 forward from index for the first seat that differs from the one at index: seats
	 * [0,0,2,1] with index 0 give 2. Returns -1 for a matrix without two rows, for an index out of
	 * range, or when the run reaches the end.
	 */
	public static int nextGroupStart(byte[][] cardRanks, int index) {
		if (cardRanks == null || cardRanks.length != 2 || index < 0 || index >= cardRanks[1].length) {
			return -1;
		}
		byte value = cardRanks[1][index];
		for (int i = index + 1; i < cardRanks[1].length; i++) {
			if (cardRanks[1][i] != value) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Row 0 holds cards and row 1 the seat of each; it is null when a suit has no cards, and size
	 * and valueAt treat that as empty.
	 */
	public final byte[][] cardRanks;

	/**
	 * Cards each seat holds in this suit, indexed by seat; all zero when the matrix is invalid.
	 */
	public final int[] cardCounts = new int[4];

	/**
	 * One row per group holding seat, first index and last index; null until buildGroups runs, and
	 * then reused without being rebuilt.
	 */
	public byte[][] groups = null;

	/**
	 * Keeps the given matrix itself; the count loop indexes cardCounts by each row-1 entry, so
	 * those entries must be seats 0 to 3.
	 */
	public CardRanks(byte[][] cardRanks0) {
		cardRanks = cardRanks0;

		ByteUtils.fillInts(0, cardCounts);

		if (!isValid(cardRanks)) {
			return;
		}

		for (int i = 0; i < cardRanks[1].length; i++) {
			cardCounts[cardRanks[1][i]]++;
		}
	}

	public CardRanks(Deal2 deal, byte suit) {
		this(deal.suitCardMatrix(suit));
	}

	/**
	 * Returns one CardRanks per suit, indexed by suit 0 to 3, each built from
	 * Deal2.suitCardMatrix.
	 */
	public static CardRanks[] createHands(Deal2 deal) {
		CardRanks[] hands = new CardRanks[4];

		for (byte suit = 0; suit <= 3; suit++) {
			CardRanks hand = new CardRanks(deal, suit);
			hands[suit] = hand;
		}
		return hands;
	}

	/**
	 * A usable matrix has exactly two non-null, non-empty rows of equal length; methods that check
	 * this return their empty result when it fails.
	 */
	public static boolean isValid(byte[][] matrix) {
		if (matrix == null) {
			return false;
		}
		if (matrix.length != 2) {
			return false;
		}
		if (matrix[0] != null && matrix[1] != null) {
			if (matrix[0].length == 0 || matrix[1].length == 0) {
				return false;
			}

			return matrix[0].length == matrix[1].length;
		} else {
			return false;
		}
	}

	/**
	 * Walks backward from startIndex inclusive and returns the card at the first position held
	 * exactly by seat, or -1 when there is none.
	 */
	public static byte findCardBefore(byte[][] cardRanks, byte seat, int startIndex) {
		if (!isValid(cardRanks)) {
			return -1;
		}
		if (!ByteUtils.isValidIndex(startIndex, cardRanks[0])) {
			return -1;
		}
		if (!Deal2.isSeat(seat)) {
			return -1;
		}

		byte r = -1;
		for (int i = startIndex; i >= 0; i--) {
			if (cardRanks[1][i] == seat) {
				r = cardRanks[0][i];
				break;
			}
		}

		return r;
	}

	/**
	 * Counts positions in [startIndex, startIndex + length) whose seat is on seat's side; the
	 * window is cut at the end of the row.
	 */
	public static int countMatchesInRange(byte[][] cardRanks, byte seat, int startIndex, int length) {
		if (!isValid(cardRanks)) {
			return 0;
		}
		if (length <= 0) {
			return 0;
		}
		if (startIndex >= cardRanks[0].length) {
			return 0;
		}

		int c = 0;
		for (int i = startIndex; i < startIndex + length; i++) {
			if (i >= cardRanks[1].length) {
				break;
			}
			byte s = cardRanks[1][i];
			if (Deal2.isSameSide(s, seat)) {
				c++;
			}
		}

		return c;
	}

	/**
	 * Gives 0 unless the card at startIndex belongs to seat's side; otherwise gives the length of
	 * the same-side run from countRunFrom.
	 */
	public static int countMatchingRun(byte[][] cardRanks, byte seat, int startIndex) {
		if (!isValid(cardRanks)) {
			return 0;
		}
		if (!Deal2.isSeat(seat)) {
			return 0;
		}
		if (startIndex < 0 || startIndex >= cardRanks[1].length) {
			return 0;
		}

		if (!Deal2.isSameSide(cardRanks[1][startIndex], seat)) {
			return 0;
		}

		return countRunFrom(cardRanks, startIndex);
	}

	/**
	 * Reduces the starting seat to seat % 2 (3 becomes 1) and counts positions from startIndex
	 * onward while Deal2.isSameSide matches it. The start always counts, so a valid index gives at
	 * least 1.
	 */
	public static int countRunFrom(byte[][] cardRanks, int startIndex) {
		if (!isValid(cardRanks)) {
			return 0;
		}
		if (startIndex < 0 || startIndex >= cardRanks[1].length) {
			return 0;
		}

		byte seat = cardRanks[1][startIndex];
		byte expectedSeat = (byte) (seat % 2);

		int c = 1;
		for (int i = startIndex + 1; i < cardRanks[1].length; i++) {
			if (Deal2.isSameSide(cardRanks[1][i], expectedSeat)) {
				c++;
			} else {
				break;
			}
		}

		return c;
	}

	/**
	 * Linear search of row 0; returns -1 for an invalid matrix, a card Deck rejects, or a card not
	 * in this suit.
	 */
	public static int indexOfCard(byte[][] cardRanks, byte card) {
		if (!isValid(cardRanks)) {
			return -1;
		}
		if (!Deck.isValidCard(card)) {
			return -1;
		}

		for (int i = 0; i < cardRanks[0].length; i++) {
			if (cardRanks[0][i] == card) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Gathers this suit's cards, with their seats, from every hand, then places each pair at the
	 * card's slot in the Deal2.sortCards order. With no card of the suit, the matrix stays null
	 * and the counts stay zero.
	 */
	public CardRanks(Deal deal, byte suit) {
		byte[][] cards = new byte[2][13];
		byte[] sortedCards = new byte[13];

		ByteUtils.fillBytes2D(cards, (byte) -1);
		ByteUtils.fillBytes((byte) -1, sortedCards);

		int index = 0;
		for (byte seat = 0; seat < 4 && index < 13; seat++) {

			for (int i = 0; i < 13; i++) {
				byte c = deal.hands[seat][i];

				if (Deck.isValidCard(c)) {

					if (Deal2.suitOf(c) == suit) {
						cards[0][index] = c;
						cards[1][index] = seat;
						index++;
					}
				}
			}
		}

		if (index == 0) {
			cardRanks = null;
		} else {
			// All 13 slots are sorted, -1 fillers included; the placement below needs the sort to
			// leave the index real cards in slots 0 to index-1 so that every position of the new
			// matrix is written.
			System.arraycopy(cards[0], 0, sortedCards, 0, cards[0].length);
			Deal2.sortCards(sortedCards, false);

			cardRanks = new byte[2][index];
			for (int i = 0; i < index; i++) {
				byte card = cards[0][i];

				int orderIndex = ByteUtils.indexOfByte(card, sortedCards);

				// Prints the sorted and collected arrays when a card's sorted slot falls outside
				// the filled range.
				if (orderIndex < 0 || orderIndex >= index) {
					Deck.printCards(sortedCards, "sortedCards=");
					Deck.printCards(cards[0], "cards[0]=");
					ByteUtils.printBytes(cards[1].length, cards[1]);
				}

				cardRanks[0][orderIndex] = cards[0][i];
				cardRanks[1][orderIndex] = cards[1][i];
			}
		}

		ByteUtils.fillInts(0, cardCounts);

		if (!isValid(cardRanks)) {
			return;
		}

		for (int i = 0; i < cardRanks[1].length; i++) {
			cardCounts[cardRanks[1][i]]++;
		}
	}

	/**
	 * Deals seats 0 and 2 from the two nested lists in suitApart, each flattened in order, then
	 * places a bonus card and the maxCards. It then fills seats 1 and 3 suit by suit with the
	 * suit's max value and its lowest undealt cards. Returns one CardRanks per suit of the
	 * finished deal.
	 */
	public static CardRanks[] dealHands(ArrayList suitApart, byte[] maxValues, int[] eachSuits, LinkedList bonus, byte[] maxCards) {
		Deal deal = new Deal();
		// allCards is the deal's own hands array, so every write here and the row swap below
		// change the deal wrapped at the end.
		byte[][] allCards = deal.hands;

		int bypos10 = 0;
		for (int i = 0; i < ((ArrayList) suitApart.get(0)).size(); i++) {
			for (int j = 0; j < ((LinkedList) ((ArrayList) suitApart.get(0)).get(i)).size(); j++) {
				allCards[0][bypos10] = ((Byte) ((LinkedList) ((ArrayList) suitApart.get(0)).get(i)).get(j)).byteValue();
				bypos10++;
			}
		}

		int bypos12 = 0;
		for (int i = 0; i < ((ArrayList) suitApart.get(1)).size(); i++) {
			for (int j = 0; j < ((LinkedList) ((ArrayList) suitApart.get(1)).get(i)).size(); j++) {
				allCards[2][bypos12] = ((Byte) ((LinkedList) ((ArrayList) suitApart.get(1)).get(i)).get(j)).byteValue();
				bypos12++;
			}
		}

		// If seat 0 got fewer cards than seat 2, the hands are rotated by two seats at the end.
		boolean swapSeat = false;
		if (bypos10 < bypos12) {
			swapSeat = true;
		}

		// An odd leftover card goes to seat 0.
		if (bonus.size() % 2 == 1) {
			allCards[0][bypos10++] = ((Byte) bonus.getLast()).byteValue();
		}

		int bypos11 = 0;
		int bypos13 = 0;
		// With both max cards valid, the first goes to seat 1 and the second to seat 3; with only
		// the first valid, it goes to seat 3.
		if (Deck.isValidCard(maxCards[0]) && Deck.isValidCard(maxCards[1])) {
			allCards[1][bypos11++] = maxCards[0];
			allCards[3][bypos13++] = maxCards[1];
		} else if (Deck.isValidCard(maxCards[0])) {
			allCards[3][bypos13++] = maxCards[0];
		}

		// Remaining cards go to seat 1 first, then to seat 3.
		// region Rest
		for (int suit = 0; suit < eachSuits.length; suit++) {
			if (eachSuits[suit] == 0) {
				continue;
			}
			// Seat 0's count, bypos10, caps both seats: seat 1 is filled to it first, then seat 3,
			// and a card is dropped once both are full.
			if (bypos11 < bypos10) {
				allCards[1][bypos11++] = maxValues[suit];
			} else if (bypos13 < bypos10) {
				allCards[3][bypos13++] = maxValues[suit];
			}

			for (int i = 0; i < eachSuits[suit] - 1; i++) {
				byte newCard = -1;
				boolean found = false;
				// Take the first card of the suit (2 up to ace) that is not dealt yet; the search
				// stops when it reaches the max card value.
				for (int j = 1; j <= 13; j++) {
					// j % 13 maps j = 1 to 12 onto "2" to "K" and j = 13 onto "A", which gives the
					// 2-to-ace order.
					newCard = Deck.parseSuitAndRank((byte) suit, "A23456789TJQK".substring(j % 13, j % 13 + 1));
					if (maxValues[suit] == newCard) {
						break;
					}
					int position = ByteUtils.indexOfRow(allCards, newCard);
					if (position == -1) { // not dealt yet
						found = true;
						break;
					}
				}

				if (found) {
					if (bypos11 < bypos10) {
						allCards[1][bypos11++] = newCard;
					} else if (bypos13 < bypos10) {
						allCards[3][bypos13++] = newCard;
					}
				}
			}
		}
		// endregion

		if (swapSeat) {
			byte[][] tempCards = new byte[4][];
			for (int i = 0; i < 4; i++) {
				// Row i moves to row (i + 6) % 4, so rows 0 and 2 swap and rows 1 and 3 swap.
				tempCards[(i + 6) % 4] = allCards[i];
			}
			for (int i = 0; i < 4; i++) {
				allCards[i] = tempCards[i];
			}
		}

		CardRanks[] cr = new CardRanks[4];
		for (int i = 0; i < 4; i++) {
			cr[i] = new CardRanks(deal, (byte) i);
		}

		return cr;
	}

	public final boolean isInvalid() {
		return !isValid(cardRanks);
	}

	/**
	 * True when both cards are in this suit and every position from the lower index to the higher
	 * one holds the higher one's seat, that is, when both lie in one run; the same card given
	 * twice is true.
	 */
	public final boolean isSameRunBetween(byte card1, byte card2) {
		int from = indexOfCard(cardRanks, card1);
		int to = indexOfCard(cardRanks, card2);

		if (!ByteUtils.isValidIndex(from, cardRanks[1]) || !ByteUtils.isValidIndex(to, cardRanks[1])) {
			return false;
		}

		if (from == to) {
			return true;
		}

		if (from < to) {
			for (int i = from; i < to; i++) {
				if (valueAt(i) != valueAt(to)) {
					return false;
				}
			}

			return true;
		}

		for (int i = to; i < from; i++) {
			if (valueAt(i) != valueAt(from)) {
				return false;
			}
		}

		return true;
	}

	public final int size() {
		if (cardRanks == null) {
			return 0;
		}

		return cardRanks[0].length;
	}

	public final int countOf(byte seat) {
		if (!Deal2.isSeat(seat)) {
			return 0;
		}

		return cardCounts[seat];
	}

	/**
	 * Returns the seat shared by every position in the window (cut at the end of the data), or -1
	 * when two differ or the arguments are out of range. Seats [1,1,3] give 1 for start 0 with
	 * length 2, and -1 with length 3.
	 */
	public final byte commonValueInRange(int startIndex, int length) {
		if (isInvalid()) {
			return -1;
		}
		if (startIndex < 0 || startIndex >= size()) {
			return -1;
		}
		if (length <= 0) {
			return -1;
		}

		byte value = -1;
		for (int i = startIndex; i < startIndex + length; i++) {
			if (i >= size()) {
				break;
			}

			if (value == -1) {
				value = valueAt(i);
				continue;
			}

			if (value != valueAt(i)) {
				return -1;
			}
		}
		return value;
	}

	/**
	 * Extends from index in both directions while the seat stays the same: seats [0,0,1,1,1,2]
	 * with index 3 add one step back and one forward, giving 3.
	 */
	public final int runLengthAt(int index) {
		if (!ByteUtils.inRange(index, 0, size() - 1)) {
			return 0;
		}

		byte val = valueAt(index);

		int length = 1;
		for (int i = index - 1; i >= 0; i--) {
			if (valueAt(i) != val) {
				break;
			}
			length++;
		}
		for (int i = index + 1; i < size(); i++) {
			if (valueAt(i) != val) {
				break;
			}
			length++;
		}

		return length;
	}

	// Length of the run that starts the given group (counting group changes from the first value).
	public final int groupLengthAt(int groupIndex) {
		// Walks from position 0 counting seat changes and breaks at the first position of the
		// wanted group, so index points at its start; group 0 skips the loop and keeps index 0.
		// Seats [0,0,1,2,2] with group 2 stop at index 3, giving a run of 2.
		byte value = firstValue();
		int index;
		if (groupIndex >= 0 && groupIndex < countGroups()) {
			index = 0;
			int group = 0;
			for (; group != groupIndex && index < size(); index++) {
				if (value != valueAt(index)) {
					value = valueAt(index);
					if (++group == groupIndex) {
						break;
					}
				}
			}
		} else {
			index = -1;
		}

		if (index < 0) {
			return 0;
		}

		return runLengthAt(index);
	}

	/**
	 * Compares seats exactly rather than by side, and returns 0 unless startIndex itself holds
	 * seat.
	 */
	public final int runLengthFrom(byte seat, int startIndex) {
		if (!isValid(cardRanks) || !Deal2.isSeat(seat)) {
			return 0;
		}
		if (startIndex < 0 || startIndex >= cardRanks[1].length || cardRanks[1][startIndex] != seat) {
			return 0;
		}

		int c = 1;
		for (int i = startIndex + 1; i < cardRanks[1].length && cardRanks[1][i] == seat; i++) {
			c++;
		}

		return c;
	}

	public final byte firstValue() {
		return cardRanks[1][0];
	}

	public final int runLengthAround(int index) {
		if (!ByteUtils.isValidIndex(index, cardRanks[0])) {
			return 0;
		}

		int next = index + 1;
		int length = 1;
		for (int i = index - 1; i >= 0 && valueAt(i) == valueAt(index); i--) {
			length++;
		}
		// The scan may reach one past the end, where valueAt returns -1; no seat equals -1, so the
		// loop stops there.
		for (; next <= cardRanks[0].length && valueAt(next) == valueAt(index); next++) {
			length++;
		}

		return length;
	}

	/**
	 * Reads pattern as one digit per leading position: 0 for ref's side and 1 for the other side.
	 * For example, "010" needs the first three cards held by ref's side, the other side, then
	 * ref's side. An empty pattern, or one longer than the suit, never matches.
	 */
	public final boolean matchesPattern(byte ref, String pattern) {
		if (pattern.equals("")) {
			return false;
		}
		if (pattern.length() > size()) {
			return false;
		}

		for (int i = 0; i < pattern.length(); i++) {
			int digit = pattern.charAt(i) - 0x30;

			if (digit != relativeSeat(cardRanks[1][i], ref, true, true)) {
				return false;
			}
		}

		return true;
	}

	// Each group row holds: value, first index, last index.
	public final void buildGroups() {
		if (!isValid(cardRanks)) {
			return;
		}

		// Seats are single digits, so collapsing repeated characters in valuesAsString leaves one
		// character per group: "00121" becomes "0121", giving 4 rows.
		groups = new byte[valuesAsString().replaceAll("(.)\\1{1,}", "$1").length()][3];

		byte previous = -1;
		byte group = -1;
		for (int i = 0; i < size(); i++) {
			if (previous != valueAt(i)) {
				group++;
				previous = valueAt(i);

				groups[group][0] = valueAt(i);
				groups[group][1] = (byte) i;
			}
			groups[group][2] = (byte) i;
		}
	}

	/**
	 * Returns a group's seat, building the group table on the first call; returns -1 for an
	 * invalid matrix or a groupIndex out of range.
	 */
	public final byte groupRank(int groupIndex) {
		if (groups == null) {
			buildGroups();
		}

		if (groups == null || groupIndex < 0 || groupIndex >= groups.length) {
			return -1;
		}

		return groups[groupIndex][0];
	}

	/**
	 * Finds the run holding cardSum, walks back to its start, and adds bidUnit to girl at each
	 * card value in that run, so girl must cover every card value. Nothing changes when the card
	 * is not in this suit.
	 */
	public final void addToCounts(byte cardSum, int bidUnit, byte[] girl) {
		int index = indexOfCard(cardRanks, cardSum);

		if (index == -1) {
			return;
		}

		int length = runLengthAt(index);

		int runStart = -1;
		if (ByteUtils.isValidIndex(index, cardRanks[0])) {
			byte value = valueAt(index);
			int offset = 0;
			for (int i = index - 1; i >= 0; i--) {
				if (valueAt(i) != value) {
					break;
				}
				offset++;
			}
			runStart = index - offset;
		}

		for (int i = 0; i < length; i++) {
			girl[rankAt(runStart + i)] += bidUnit;
		}
	}

	/**
	 * Returns -1 when the card's holder or greaterSeat is missing. When Deal2.beats reports
	 * greaterSeat's first card beating the given card, it returns greaterSeat's last card instead.
	 */
	public final byte findSuccessor(byte greaterSeat, byte cardInsteadOfSum) {
		if (!Deal2.isSeat(greaterSeat)) {
			return -1;
		}

		int posCardInsteadOfSum = indexOfCard(cardRanks, cardInsteadOfSum);

		// Find seat corresponding to default card
		byte mainValue = posCardInsteadOfSum == -1 ? -1 : valueAt(posCardInsteadOfSum);

		if (mainValue == -1) {
			return -1;
		}

		int from = indexOfValue(greaterSeat);

		if (from == -1) {
			return -1;
		}

		if (Deal2.beats(rankAt(from), cardInsteadOfSum, (byte) 4)) {
			return lastRankOf(greaterSeat);
		}

		int maxIndex = from;

		// Scans forward from greaterSeat's first position and remembers its latest position. The
		// scan stops at the given card, or at a seat that ByteUtils.containsByte does not match
		// against greaterSeat and mainValue. Returns the card at the remembered position.
		for (int i = from; i < size(); i++) {
			if (valueAt(i) == greaterSeat) {
				maxIndex = i;
				continue;
			}

			if (valueAt(i) == mainValue) {
				if (rankAt(i) != cardInsteadOfSum) {
					continue;
				}
				break;
			}

			if (rankAt(i) != cardInsteadOfSum) {
				if (!ByteUtils.containsByte(valueAt(i), greaterSeat, mainValue)) {
					break;
				}
				continue;
			}

			break;
		}
		return rankAt(maxIndex);
	}

	public final byte lastRankOf(byte seat) {
		if (!Deal2.isSeat(seat)) {
			return -1;
		}
		int index = lastIndexOf(seat);

		if (index >= 0) {
			return rankAt(index);
		}

		return -1;
	}

	/**
	 * Backward scan, so the result is the highest index seat holds, or -1; the matrix must be
	 * non-null.
	 */
	public final int lastIndexOf(byte seat) {
		for (int i = cardRanks[1].length - 1; i >= 0; i--) {
			if (cardRanks[1][i] == seat) {
				return i;
			}
		}

		return -1;
	}

	public final byte rankAt(int index) {
		if (!ByteUtils.isValidIndex(index, cardRanks[0])) {
			return -1;
		}

		return cardRanks[0][index];
	}

	public final int indexOfValue(byte value) {
		if (isValid(cardRanks)) {
			for (int i = 0; i < cardRanks[1].length; i++) {
				if (cardRanks[1][i] == value) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Like indexOfValue, but matches any seat on the same side per Deal2.isSameSide.
	 */
	public final int indexOfMatchingValue(byte value) {
		if (isValid(cardRanks)) {
			for (int i = 0; i < cardRanks[1].length; i++) {
				if (Deal2.isSameSide(cardRanks[1][i], value)) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Adds the counts of the two seats with the argument's parity: seat 3 gives cardCounts[1] +
	 * cardCounts[3].
	 */
	public final int countByParity(byte findCard) {
		if (!Deal2.isSeat(findCard)) {
			return 0;
		}

		int rel = findCard % 2;
		return cardCounts[rel] + cardCounts[4 - 2 + rel];
	}

	/**
	 * The argument is checked and matched as a seat; returns the card at that seat's first
	 * position, or -1.
	 */
	public final byte rankOfCard(byte card) {
		if (!Deal2.isSeat(card)) {
			return -1;
		} else {
			int index = indexOfValue(card);
			return index >= 0 ? rankAt(index) : -1;
		}
	}

	/**
	 * Lists card names, seats and per-seat counts on three lines, or returns an empty string for
	 * an invalid matrix.
	 */
	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();

		if (!isValid(cardRanks)) {
			return "";
		}

		sb.append("cardRank[0]=[");
		int i = 0;
		for (i = 0; i < cardRanks[0].length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(Deck.cardName(cardRanks[0][i]));
		}
		sb.append("]\n");

		sb.append("cardRank[1]=[");
		for (i = 0; i < cardRanks[1].length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(cardRanks[1][i]);
		}
		sb.append("]\n");

		sb.append("cardRankCount=[");
		for (i = 0; i < cardCounts.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(cardCounts[i]);
		}
		sb.append("]\n");

		return sb.toString();
	}

	/**
	 * previous starts at -1, which no seat equals, so the first position always opens a group; an
	 * empty or null matrix gives 0.
	 */
	public final int countGroups() {
		int groups = 0;

		byte previous = -1;
		for (int i = 0; i < size(); i++) {
			if (valueAt(i) == previous) {
				continue;
			}

			previous = valueAt(i);
			groups++;
		}

		return groups;
	}

	/**
	 * Counts maximal runs held by seat: seats [0,1,0,0,2,0] give 3 for seat 0.
	 */
	public final int countRunsOf(byte seat) {

		int runs = 0;
		boolean groupStart = false;
		for (int i = 0; i < size(); i++) {
			if (valueAt(i) == seat && !groupStart) { // start of group with seat
				runs++;
				groupStart = true;
			} else if (valueAt(i) != seat && groupStart) {
				groupStart = false;
			}
		}

		return runs;
	}

	/**
	 * The -1 returned outside the data never equals a seat, so scans can run to the ends without
	 * bounds checks of their own.
	 */
	public final byte valueAt(int index) {
		if (cardRanks == null) {
			return -1;
		}

		if (!ByteUtils.isValidIndex(index, cardRanks[1])) {
			return -1;
		}

		return cardRanks[1][index];
	}

	/**
	 * Concatenates the seats as digits, such as "0213"; buildGroups and isStraightTo rely on each
	 * seat being one character.
	 */
	public final String valuesAsString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cardRanks[1].length; i++) {
			sb.append(valueAt(i));
		}

		return sb.toString();
	}

	/**
	 * Shows ref's positions and those of refPartner's partner as clockwise offsets from ref, with
	 * ref itself as 0, and "?" for other seats. With ref 1, a seat-3 partner shows as 2.
	 */
	public final String renderWithHighlight(byte ref, byte refPartner) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cardRanks[1].length; i++) {
			if (valueAt(i) == ref) {
				sb.append(relativeSeat(valueAt(i), ref, false, false));
			} else {
				if (Deal2.partnerSeat(refPartner) == valueAt(i) || ref == valueAt(i)) {
					sb.append(relativeSeat(valueAt(i), ref, false, false));
				} else {
					sb.append("?");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * With secret set, only ref's cards show, as 0, and the others as "*"; otherwise every seat is
	 * written as its offset from ref, so ref 2 turns seats [0,2,3] into "201".
	 */
	public final String render(byte ref, boolean secret) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cardRanks[1].length; i++) {
			if (secret) {
				if (valueAt(i) == ref) {
					sb.append(relativeSeat(valueAt(i), ref, false, false));
				} else {
					sb.append("*");
				}
			} else {
				sb.append(relativeSeat(valueAt(i), ref, false, false));
			}
		}
		return sb.toString();
	}

	public final int countRunForCard(byte seat) {
		return countMatchingRun(cardRanks, seat, 0);
	}

	/**
	 * Returns the first position after startIndex whose seat is off the side of the starting seat
	 * % 2, which is where countRunFrom stops; -1 if the run reaches the end.
	 */
	public final int nextDifferentParity(int startIndex) {
		if (cardRanks == null || cardRanks.length != 2) {
			return -1;
		}
		if (startIndex < 0 || startIndex >= cardRanks[1].length) {
			return -1;
		}

		byte seat = cardRanks[1][startIndex];
		byte expectedSeat = (byte) (seat % 2);

		for (int i = startIndex + 1; i < cardRanks[1].length; i++) {

			if (!Deal2.isSameSide(cardRanks[1][i], expectedSeat)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Takes the lowest index among the given cards (-1 if any is missing or none are given) and
	 * scans backward from just before it for a position held by seat keyCard, returning that card.
	 */
	public final byte findLowerCard(byte keyCard, byte... horizontals) {
		int left = -1;
		for (int i = 0; i < horizontals.length; i++) {
			byte other = horizontals[i];

			int index = indexOfCard(cardRanks, other);
			if (index == -1) {
				return -1;
			}
			if (left == -1 || left > index) {
				left = index;
			}
		}

		for (int j = left - 1; j >= 0; j--) {

			if (valueAt(j) == keyCard) {
				return rankAt(j);
			}

		}

		return -1;
	}

	public final boolean containsWithin(byte card, int length) {
		for (int i = 0; i < cardRanks[1].length; i++) {
			if (i >= length) {
				break;
			}

			if (valueAt(i) == card) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Finds card and follows its run, forward to the run's last position when first is set and
	 * backward to its first position otherwise, then returns the card there. Seats [1,2,2,2,0]
	 * with the card at index 2 give the card at index 3 or at index 1; -1 if the card is absent.
	 */
	public final byte findEdgeRank(byte card, boolean first) {
		if (!isValid(cardRanks)) {
			return -1;
		}

		int maxIndex = -1;
		byte expectedValue = -1;

		byte r = -1;

		if (first) {
			for (int i = 0; i < cardRanks[0].length; i++) {
				if (maxIndex != -1 && cardRanks[1][i] != expectedValue) {
					break;
				}

				if (maxIndex == -1 && cardRanks[0][i] != card) {
					continue;
				}

				if (cardRanks[0][i] == card) {
					expectedValue = cardRanks[1][i];
				}

				maxIndex = i;
			}
		} else {
			for (int i = cardRanks[0].length - 1; i >= 0; i--) {
				if (maxIndex != -1 && cardRanks[1][i] != expectedValue) {
					break;
				}

				if (maxIndex == -1 && cardRanks[0][i] != card) {
					continue;
				}

				if (cardRanks[0][i] == card) {
					expectedValue = cardRanks[1][i];
				}

				maxIndex = i;
			}
		}

		if (maxIndex == -1) {
			return -1;
		}

		if (!first) {
			for (int i = maxIndex; i < cardRanks[0].length; i++) {
				if (cardRanks[1][i] != expectedValue || i - maxIndex > 0) {
					break;
				}

				r = cardRanks[0][i];
			}
		} else {
			for (int i = maxIndex; i >= 0; i--) {
				if (cardRanks[1][i] != expectedValue || maxIndex - i > 0) {
					break;
				}

				r = cardRanks[0][i];
			}
		}

		return r;
	}

	/**
	 * An index of -1 gives the last position; otherwise returns the nearest earlier position with
	 * a different seat, or -1 when the run reaches the start.
	 */
	public final int previousDifferentIndex(int index) {
		if (!isValid(cardRanks)) {
			return -1;
		}

		if (index == -1)
			return cardRanks[1].length - 1;

		if (index < 0 || index >= cardRanks[1].length) {
			return -1;
		}

		byte value = cardRanks[1][index];

		for (int i = index - 1; i >= 0; i--) {
			if (cardRanks[1][i] != value) {
				return (byte) i;
			}
		}

		return -1;
	}

	public final boolean containsInGroup(byte c, int groupIndex) {
		if (!Deck.isValidCard(c)) {
			return false;
		}
		if (groups == null) {
			buildGroups();
		}

		if (groups == null || groupIndex < 0 || groupIndex >= groups.length) {
			return false;
		}

		for (int i = groups[groupIndex][1]; i <= groups[groupIndex][2]; i++) {
			if (rankAt(i) == c) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True when every listed position holds value; an index outside the data reads -1, and an
	 * empty list is true.
	 */
	public final boolean allValuesEqual(byte value, int... indices) {
		for (int i = 0; i < indices.length; i++) {
			if (valueAt(indices[i]) != value) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The first argument is looked up as a card, and a card at either end is never sandwiched.
	 * Without loop, the immediate neighbours' seats are compared; with loop, the seat just before
	 * the card's run and the seat starting the next run.
	 */
	public final boolean isSandwiched(byte seat, byte greater, byte lower, boolean loop) {
		int i = indexOfCard(cardRanks, seat);
		if (i == -1) {
			return false;
		}

		if (i == 0) {
			return false;
		}

		if (i == size() - 1) {
			return false;
		}

		if (!loop) {
			return valueAt(i - 1) == greater && valueAt(i + 1) == lower;
		}

		return valueAt(previousDifferentIndex(i)) == greater && valueAt(nextGroupStart(cardRanks, i)) == lower;
	}

	public final boolean isStraightTo(byte seat) {
		int index = indexOfCard(cardRanks, seat);
		byte h = index == -1 ? -1 : valueAt(index);

		if (!Deal2.isSeat(h)) {
			return false;
		}

		int limit = indexOfCard(cardRanks, seat);

		// steps is the card's group index: the number of groups in the seats up to and including
		// the card, minus 1.
		int steps = limit == -1 ? -1
				: valuesAsString().substring(0, limit + 1).replaceAll("(.)\\1{1,}", "$1").length() - 1;

		// Compares groups 0 to steps - 2 with the holder's side: for seats "01102" and the card at
		// index 4, steps is 3 and groups 0 and 1 are checked.
		for (int i = 0; i < steps - 1; i++) {
			if (!Deal2.isSameSide(h, groupRank(i))) {
				return false;
			}
		}

		return true;
	}
}
