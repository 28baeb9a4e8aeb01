package bridge.bidding;

import app.util.Deck;

/**
 * The robot that bids, plays and judges claims for the seats the user does not hold. Its strategy
 * is a plain stand-in for the bidding and play engine: calls come from simple point-count and
 * suit-length rules, cards from simple play rules (follow suit, win cheaply, else discard low),
 * and claims from counting top winners. The auction is read back into the per-seat HCP ranges
 * (minLevels/maxLevels) and suit-length ranges (minTricks/maxTricks) of BridgeBase.
 */
public class BidSelector extends BridgeBase {

	public static final String[] SYSTEM_NAMES = { "SAYC", "Acol", "English Modern Acol", "Precision", "2/1 Game Forcing" };
	public static final String[] STRENGTH_NAMES = { "Beginner", "Intermediate", "Advanced" };
	// Lowest HCP of a 1NT opening, and the shortest major that opens, per bidding system
	public static final int[] NT_MIN = { 15, 12, 12, 13, 15 };
	public static final int[] MAJOR_LENGTH = { 5, 4, 4, 5, 5 };

	public byte position;
	public byte startSeat = -1;
	public int bidState = 0;
	public boolean forced = false;
	public String description = null;
	public String log = null;
	public boolean ready = false;
	public long[] bitmasks = null;
	public final int[] systems = new int[2];
	public final boolean[] flags = new boolean[2];
	public final boolean[] checked = new boolean[4];
	public final String[] texts = new String[80];
	public final int[] playedHcp = new int[4];
	public final int[][] minHcp = new int[4][4];
	public final int[][] maxHcp = new int[4][4];
	public final int[][][] playedCount = new int[4][4][4];
	public final int[][][] discardedCount = new int[4][4][4];
	public final int[][][] minOnHand = new int[4][4][4];
	public final int[][][] maxOnHand = new int[4][4][4];
	public final String[][] names = new String[4][];
	public final int[] bonus = new int[4];
	public final int[] suitCounts = new int[4];
	public final int[] bidHistory = new int[4];

	public BidSelector(byte seat) {
		position = seat;
		resetState();
	}

	public static String systemName(int system) {
		return SYSTEM_NAMES[system];
	}

	public static String strengthName(int strength) {
		return STRENGTH_NAMES[strength];
	}

	/** The bidding systems of the side of seat 0 and of the side of seat 1. */
	public final void setBounds(int nsSystem, int ewSystem) {
		systems[0] = nsSystem;
		systems[1] = ewSystem;
	}

	public final int getSideScore(byte side) {
		return systems[side % 2];
	}

	/** Forgets all that was read from the auction: every range is open again. */
	public final void resetState() {
		for (int seat = 0; seat < 4; seat++) {
			minLevels[seat] = 0;
			maxLevels[seat] = 37;
			checked[seat] = false;
			for (int suit = 0; suit < 4; suit++) {
				minTricks[seat][suit] = 0;
				maxTricks[seat][suit] = 13;
			}
		}
		flags[0] = flags[1] = false;
		java.util.Arrays.fill(texts, null);
		forced = false;
		description = null;
		ready = false;
	}

	/** Starts from open ranges and the robot's own hand, which it knows exactly. */
	public final void loadState() {
		resetState();
		if (cards == null || !Deal2.isSeat(position)) return;
		final int hcp = cards.pointsOf(position);
		minLevels[position] = maxLevels[position] = hcp;
		for (byte suit = 0; suit < 4; suit++)
			minTricks[position][suit] = maxTricks[position][suit] = Deal2.suitLengthsOf(cards.deal.hands[position])[suit];
		ready = true;
	}

	/** Reads every call of the auction, narrowing the caller's ranges and writing its description. */
	public final void checkSequence() {
		for (int i = 0; i <= cards.historyIndex; i++) {
			final byte seat = cards.seatOfIndex((byte) i);
			final byte call = cards.cardAt(i);
			final byte partner = Deal2.partnerSeat(seat);
			final byte own = lastBidOf(seat, i), his = lastBidOf(partner, i);
			final boolean opened = lastBidOf(Deal2.nextSeat(seat), i) != -1 || lastBidOf(Deal2.previousSeat(seat), i) != -1;
			final byte strain = Deal2.strainOf(call);
			final int level = Deal2.levelOf(call);
			final int sys = systems[seat % 2];
			final String name = Deal2.bidText(call) + ": ";
			if (call == 99) {
				if (own == -1 && his == -1 && !opened) note(i, seat, name + "no opening", 0, 11, (byte) -1, 0, 13);
				else texts[i] = name + "no suitable call";
			}
			else if (call == 97) {
				if (own == -1 && his == -1) note(i, seat, name + "takeout, asks partner to bid", 13, 37, (byte) -1, 0, 13);
				else texts[i] = name + "penalty";
			}
			else if (call == 98) texts[i] = name + "strength, 10+ HCP";
			else if (own == -1 && his == -1 && !opened) {
				if (call == 14) note(i, seat, name + "balanced", NT_MIN[sys], NT_MIN[sys] + 2, (byte) -1, 0, 13);
				else if (call == 24) note(i, seat, name + "balanced", 20, 21, (byte) -1, 0, 13);
				else if (call == 20) note(i, seat, name + "strong and artificial", 22, 37, (byte) -1, 0, 13);
				else if (level == 1) note(i, seat, name + "opening", 12, 21, strain, Deal2.isMajor(strain) ? MAJOR_LENGTH[sys] : 3, 13);
				else if (level == 2) note(i, seat, name + "weak two", 6, 10, strain, 6, 6);
				else note(i, seat, name + "pre-emptive", 6, 10, strain, 7, 13);
			}
			else if (own == -1 && his == -1) {
				if (strain == 4) note(i, seat, name + "overcall, balanced", 15, 18, (byte) -1, 0, 13);
				else note(i, seat, name + "overcall", 8, 16, strain, 5, 13);
			}
			else if (own == -1) {
				final int raise = level - Deal2.levelOf(his);
				if (strain == Deal2.strainOf(his) && strain != 4)
					note(i, seat, name + "raise", raise <= 1 ? 6 : raise == 2 ? 10 : 13, raise <= 1 ? 9 : raise == 2 ? 12 : 37, strain, Deal2.isMajor(strain) ? 3 : 4, 13);
				else if (strain == 4) note(i, seat, name + "response", level == 1 ? 6 : level == 2 ? 11 : 13, level == 1 ? 10 : level == 2 ? 12 : 17, (byte) -1, 0, 13);
				else note(i, seat, name + "new suit", level == 1 ? 6 : 10, 37, strain, level == 1 ? 4 : 5, 13);
			}
			else if (strain == 4) texts[i] = name + "natural";
			else note(i, seat, name + "natural", 0, 37, strain, strain == Deal2.strainOf(his) ? 3 : 4, 13);
			// A side that bids game, or shows 25 points between its hands, is forced to game.
			if (Deal2.isSuitBid(call) || strain == 4) {
				if (level >= (strain == 4 ? 3 : Deal2.isMajor(strain) ? 4 : 5) || minLevels[seat] + minLevels[partner] >= 25) flags[seat % 2] = true;
				if (level >= 6 || call == 44) checked[seat] = true;
			}
		}
	}

	private void note(int i, byte seat, String text, int minHcp, int maxHcp, byte suit, int minLength, int maxLength) {
		updateLevelRange(seat, minHcp, maxHcp);
		if (Deal2.isSuitIndex(suit)) updateRange(seat, suit, minLength, maxLength);
		texts[i] = text + ", " + minHcp + (maxHcp >= 37 ? "+" : "-" + maxHcp) + " HCP"
				+ ((Deal2.isSuitIndex(suit)) ? ", " + minLength + (maxLength >= 13 ? "+ " : "-" + maxLength + " ") + Deal2.SUIT_SYMBOLS[suit] : "");
	}

	/** The last bid (not pass, double or redouble) of the seat before call index end, or -1. */
	private byte lastBidOf(byte seat, int end) {
		byte bid = -1;
		for (int i = 0; i < end; i++) {
			final byte call = cards.cardAt(i);
			if (cards.seatOfIndex((byte) i) == seat && call != 97 && call != 98 && call != 99) bid = call;
		}
		return bid;
	}

	public final String describeBid(int index) {
		return (index >= 0 && index < texts.length && texts[index] != null) ? texts[index] : Deal2.bidText(cards.cardAt(index));
	}

	public final byte getCallAt(int index) {
		return cards.cardAt(index);
	}

	/** Whether the opponents of the seat have shown four or more cards in the suit. */
	public final boolean matchesStrain(byte seat, byte suit) {
		return getMinTricks(Deal2.nextSeat(seat), suit) >= 4 || getMinTricks(Deal2.previousSeat(seat), suit) >= 4;
	}

	/** Whether the seat's partner has shown the points, or four cards in the suit. */
	public final boolean hasStrength(byte seat, byte suit, int points) {
		return getMinLevel(Deal2.partnerSeat(seat)) >= points || getMinTricks(Deal2.partnerSeat(seat), suit) >= 4;
	}

	/** The call of the seat to bid (startSeat when set, else position); 99 (pass) when none fits. */
	public final byte selectBid() {
		final byte p = Deal2.isSeat(startSeat) ? startSeat : position;
		final int end = cards.historyIndex + 1;
		final int hcp = cards.pointsOf(p);
		final int sys = systems[p % 2];
		final byte longest = cards.suitByRank(p, 1);
		final boolean balanced = cards.isBalancedShape(p, true);
		final byte own = lastBidOf(p, end), his = lastBidOf(Deal2.partnerSeat(p), end);
		final boolean opened = lastBidOf(Deal2.nextSeat(p), end) != -1 || lastBidOf(Deal2.previousSeat(p), end) != -1;
		byte bid = 99;
		if (own == -1 && his == -1 && !opened) {
			if (hcp >= 22) {
				bid = 20;
				forced = true;
				description = "2C: strong and artificial, 22+ HCP";
			}
			else if (balanced && hcp >= NT_MIN[sys] && hcp <= NT_MIN[sys] + 2) bid = 14;
			else if (balanced && hcp >= 20) bid = 24;
			else if (hcp >= 12 || (hcp >= 10 && hcp + cards.suitLength(p, longest) + cards.suitLength(p, cards.suitByRank(p, 2)) >= 20)) {
				final byte major = cards.suitLength(p, (byte) 2) > cards.suitLength(p, (byte) 3) ? (byte) 2 : (byte) 3;
				final byte minor = cards.suitLength(p, (byte) 1) >= Math.max(4, cards.suitLength(p, (byte) 0)) ? (byte) 1 : (byte) 0;
				bid = (byte) (10 + (cards.suitLength(p, major) >= MAJOR_LENGTH[sys] ? major : minor));
			}
			else if (hcp >= 6 && hcp <= 10 && cards.suitLength(p, longest) == 6 && longest != 0) bid = (byte) (20 + longest);
		}
		else if (own == -1 && his == -1) {
			final byte cheapest = cheapestBid(longest);
			if (cards.suitLength(p, longest) >= 5 && hcp >= 8 && Deal2.levelOf(cheapest) <= (hcp >= 11 ? 2 : 1)) bid = cheapest;
			else if (balanced && hcp >= 15 && hcp <= 18 && cards.isLegalBid((byte) 14)) bid = 14;
			else if (hcp >= 13 && cards.isLegalBid((byte) 97)) bid = 97;
		}
		else if (own == -1 && (hcp >= 6 || his == 20)) {
			final byte strain = Deal2.strainOf(his);
			final int level = Deal2.levelOf(his);
			// Partner's strong 2C opening is answered with a waiting 2D.
			if (his == 20 && cards.cardAt(firstBidIndex()) == 20 && Deal2.isSameSide(cards.seatOfIndex((byte) firstBidIndex()), p)) bid = cheapestBid((byte) 1);
			else if (strain == 4) {
				final int need = 25 - (level == 1 ? NT_MIN[systems[p % 2]] : 20);
				final byte major = cards.suitLength(p, (byte) 2) > cards.suitLength(p, (byte) 3) ? (byte) 2 : (byte) 3;
				if (hcp >= need && cards.suitLength(p, major) >= 6) bid = (byte) (40 + major);
				else if (hcp >= need) bid = 34;
				else if (hcp >= need - 2 && level == 1) bid = 24;
			}
			else if (cards.suitLength(p, strain) >= (Deal2.isMajor(strain) ? 3 : 4)) {
				final int points = hcp + cards.shortnessPoints(p, strain);
				final int game = Deal2.isMajor(strain) ? 4 : 5;
				bid = Deal2.bidCodeOf(strain, Math.min(game, points >= 13 ? game : points >= 10 ? level + 2 : level + 1));
			}
			else {
				final byte cheapest = cheapestBid(longest);
				if (cards.suitLength(p, longest) >= 4 && Deal2.levelOf(cheapest) == 1) bid = cheapest;
				else if (cards.suitLength(p, longest) >= 5 && hcp >= 10 && Deal2.levelOf(cheapest) == 2) bid = cheapest;
				else bid = (byte) (hcp >= 13 ? 34 : hcp >= 11 ? 24 : 14);
			}
		}
		else if (own != -1) {
			// Combined values: own points and what partner has shown.
			final byte partner = Deal2.partnerSeat(p);
			final int combined = hcp + getMinLevel(partner);
			byte fit = -1;
			for (byte suit = 0; suit < 4; suit++)
				if (cards.suitLength(p, suit) + getMinTricks(partner, suit) >= 8 && (fit == -1 || Deal2.isMajor(suit))) fit = suit;
			if (combined >= 33) bid = (byte) (fit == -1 ? 64 : 60 + fit);
			else if (combined >= 25) bid = (byte) (fit != -1 && Deal2.isMajor(fit) ? 40 + fit : 34);
			else if (combined >= 23 && fit != -1 && Deal2.levelOf(cheapestBid(fit)) <= 3) bid = cheapestBid(fit);
		}
		return cards.isLegalBid(bid) ? bid : 99;
	}

	private int firstBidIndex() {
		for (int i = 0; i <= cards.historyIndex; i++)
			if (Deal2.isSuitBid(cards.cardAt(i)) || Deal2.strainOf(cards.cardAt(i)) == 4) return i;
		return -1;
	}

	/** The lowest legal bid in the strain, or 99 above seven. */
	private byte cheapestBid(byte strain) {
		for (int level = Math.max(1, cards.minimumNextLevel()); level <= 7; level++) {
			final byte bid = Deal2.bidCodeOf(strain, level);
			if (cards.isLegalBid(bid)) return bid;
		}
		return 99;
	}

	/** The card the seat at position plays: follow suit, win cheaply, else discard low; -1 when none. */
	public final byte choosePlay() {
		if (!cards.isInPlay() || cards.isBoardFinished()) return -1;
		final byte p = position;
		final byte trump = cards.contractStrain();
		if (cards.isTrickComplete()) {
			// Lead: a top winner (from the second engine strength up), else low from the longest suit.
			if (bidState > 0)
				for (byte card : cards.hands[p])
					if (Deck.isValidCard(card) && isTopWinner(p, card) && (trump == 4 || Deal2.suitOf(card) == trump || !opponentsHoldTrumps(p, trump))) return card;
			byte longest = -1;
			for (byte suit = 0; suit < 4; suit++)
				if (cards.suitLength(p, suit) > 0 && (longest == -1 || (suit != trump && (longest == trump || cards.suitLength(p, suit) > cards.suitLength(p, longest))))) longest = suit;
			return cards.cardOfSuitAt(p, longest);
		}
		final byte round = cards.currentRound();
		final byte led = cards.ledSuitOf(round);
		final boolean partnerWins = Deal2.isSameSide(cards.trickWinnerSeat(round), p);
		if (cards.suitLength(p, led) > 0) {
			final byte winner = partnerWins ? -1 : lowestWinner(p, led);
			return winner != -1 ? winner : cards.cardOfSuitAt(p, led);
		}
		if (!partnerWins && trump < 4 && cards.suitLength(p, trump) > 0) {
			final byte ruff = lowestWinner(p, trump);
			if (ruff != -1) return ruff;
		}
		byte discard = -1;
		for (byte card : cards.hands[p])
			if (Deck.isValidCard(card) && (discard == -1 || (Deal2.suitOf(discard) == trump && Deal2.suitOf(card) != trump)
					|| ((Deal2.suitOf(card) != trump || Deal2.suitOf(discard) == trump) && Deck.rankValues[card] < Deck.rankValues[discard]))) discard = card;
		return discard;
	}

	private byte lowestWinner(byte seat, byte suit) {
		byte best = -1;
		for (byte card : cards.hands[seat])
			if (Deck.isValidCard(card) && Deal2.suitOf(card) == suit && cards.winsTrick(card) && (best == -1 || Deck.rankValues[card] < Deck.rankValues[best])) best = card;
		return best;
	}

	/** Whether no opponent of the seat holds a higher card of the card's suit. */
	private boolean isTopWinner(byte seat, byte card) {
		for (byte opp = 1; opp < 4; opp += 2)
			for (byte other : cards.hands[(seat + opp) % 4])
				if (Deck.isValidCard(other) && Deal2.suitOf(other) == Deal2.suitOf(card) && Deck.rankValues[other] > Deck.rankValues[card]) return false;
		return true;
	}

	private boolean opponentsHoldTrumps(byte seat, byte trump) {
		return trump < 4 && (cards.suitLength((byte) ((seat + 1) % 4), trump) + cards.suitLength((byte) ((seat + 3) % 4), trump)) > 0;
	}

	/**
	 * Tricks the seat's side takes in the suit from the top: its unbroken run of top cards, all its
	 * length once the opponents are out of the suit, and no more than the opponents can follow to
	 * while they still hold trumps.
	 */
	public final int topWinners(byte seat, byte suit) {
		final byte partner = Deal2.partnerSeat(seat), left = Deal2.nextSeat(seat), right = Deal2.previousSeat(seat);
		final int ours = Math.max(cards.suitLength(seat, suit), cards.suitLength(partner, suit));
		final int theirs = Math.max(cards.suitLength(left, suit), cards.suitLength(right, suit));
		int top = 0;
		for (int rank = 14; rank >= 2; rank--) {
			final byte card = cardOf(suit, rank);
			if (card == -1) continue;
			if (!Deal2.isSameSide(holderOf(card), seat)) break;
			top++;
			// bitmasks[0] collects the counted top cards, one bit per card code.
			if (bitmasks != null) bitmasks[0] |= 1L << card;
		}
		int tricks = top >= theirs ? ours : Math.min(top, ours);
		final byte trump = cards.contractStrain();
		if (trump < 4 && suit != trump && opponentsHoldTrumps(seat, trump))
			tricks = Math.min(tricks, Math.min(cards.suitLength(left, suit), cards.suitLength(right, suit)));
		return tricks;
	}

	private byte cardOf(byte suit, int rank) {
		for (byte seat = 0; seat < 4; seat++)
			for (byte card : cards.hands[seat])
				if (Deck.isValidCard(card) && Deal2.suitOf(card) == suit && Deck.rankValues[card] == rank) return card;
		return -1;
	}

	private byte holderOf(byte card) {
		for (byte seat = 0; seat < 4; seat++)
			if (cards.hasCards(seat, card)) return seat;
		return -1;
	}

	/** Whether the side of the player to play can take the given number of tricks from the top. */
	public final boolean canMakeTricks(byte tricks) {
		final byte seat = cards.currentPlayer();
		int total = 0;
		final StringBuilder path = new StringBuilder();
		if (bitmasks != null) bitmasks[0] = 0L;
		for (byte suit = 3; suit >= 0; suit--) {
			final int won = topWinners(seat, suit);
			total += won;
			if (won > 0) path.append(' ').append(won).append(Deal2.SUIT_LETTERS[suit]);
		}
		log = total + path.toString();
		return total >= tricks;
	}

	/** The play-stage tables that the play analysis shows, as seen from each seat. */
	public final void initBidding() {
		final byte dummy = cards.declarerPartner();
		final boolean[][] out = new boolean[4][4];
		for (byte seat = 0; seat < 4; seat++)
			for (byte round = 0; round < 13; round++) {
				final byte card = cards.playedCardAt(seat, round);
				if (!Deck.isValidCard(card)) continue;
				final byte suit = Deal2.suitOf(card);
				for (int view = 0; view < 4; view++) {
					playedCount[view][seat][suit]++;
					if (suit != cards.ledSuitOf(round)) discardedCount[view][seat][suit]++;
				}
				if (suit != cards.ledSuitOf(round)) out[seat][cards.ledSuitOf(round)] = true;
			}
		for (byte view = 0; view < 4; view++)
			for (byte seat = 0; seat < 4; seat++)
				for (byte suit = 0; suit < 4; suit++) {
					final boolean seen = seat == view || seat == dummy || (view == dummy && seat == cards.declarer);
					int unseen = 13;
					for (byte other = 0; other < 4; other++)
						unseen -= playedCount[view][other][suit] + ((other == view || other == dummy) ? cards.suitLength(other, suit) : 0);
					maxOnHand[view][seat][suit] = seen ? cards.suitLength(seat, suit) : out[seat][suit] ? 0 : unseen;
					minOnHand[view][seat][suit] = seen ? maxOnHand[view][seat][suit]
							: Math.min(maxOnHand[view][seat][suit], Math.max(0, minTricks[seat][suit] - playedCount[view][seat][suit]));
				}
		for (byte suit = 0; suit < 4; suit++) {
			bonus[suit] = topWinners(cards.declarer, suit);
			suitCounts[suit] = topWinners(Deal2.nextSeat(cards.declarer), suit);
			// The defenders' long cards beyond the declaring side's length in the suit
			bidHistory[suit] = Math.max(0, Math.max(cards.suitLength(Deal2.nextSeat(cards.declarer), suit), cards.suitLength(Deal2.previousSeat(cards.declarer), suit))
					- Math.max(cards.suitLength(cards.declarer, suit), cards.suitLength(dummy, suit)));
		}
		canMakeTricks((byte) 13);
	}
}
