package bridge.bidding;

import app.util.Deck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers of the play analysis. A holding is a string of rank letters, highest first, such
 * as "AKJ3". The one-suit search plays a suit out double dummy on its own: hand 0 is declarer, 2
 * dummy, 1 and 3 the defenders, and declarer's side leads every trick from the hand it chooses.
 */
public final class BridgeUtil {

	/** Ranks from the lowest up; a rank's value is its index here. */
	public static final String RANKS = "23456789TJQKA";

	private static int value(char rank) {
		return RANKS.indexOf(rank);
	}

	/** The ranks of the suit among the cards, highest first. */
	public static String cardsOfSuit(byte suit, byte[] cards) {
		return Deal2.suitHoldingText(suit, 2, cards);
	}

	/** The ranks of pool ("*" for all thirteen) that none of the four holdings has, highest first. */
	public static String removeUsedRanks(String first, String second, String third, String fourth, String pool) {
		String used = first + second + third + fourth;
		StringBuilder left = new StringBuilder();
		for (int v = RANKS.length() - 1; v >= 0; v--) {
			char rank = RANKS.charAt(v);
			if ((pool.equals("*") || pool.indexOf(rank) >= 0) && used.indexOf(rank) < 0) {
				left.append(rank);
			}
		}
		return left.toString();
	}

	/** Drops the lowest ranks until at most count are left. */
	public static void trimRanks(int count, StringBuilder ranks) {
		while (ranks.length() > Math.max(count, 0)) {
			int low = 0;
			for (int i = 1; i < ranks.length(); i++) {
				if (value(ranks.charAt(i)) < value(ranks.charAt(low))) {
					low = i;
				}
			}
			ranks.deleteCharAt(low);
		}
	}

	/** Appends each rank not yet marked in used (indexed by rank value) and marks it. */
	public static void appendRanks(StringBuilder out, String ranks, byte[] used) {
		for (int i = 0; i < ranks.length(); i++) {
			int v = value(ranks.charAt(i));
			if (v >= 0 && used[v] == 0) {
				used[v] = 1;
				out.append(ranks.charAt(i));
			}
		}
	}

	/** Drops each rank that touches the next higher one, since equal cards play alike: KQJ4 gives K4. */
	public static void trimHonors(StringBuilder ranks) {
		for (int i = ranks.length() - 1; i > 0; i--) {
			if (value(ranks.charAt(i)) + 1 == value(ranks.charAt(i - 1))) {
				ranks.deleteCharAt(i);
			}
		}
	}

	private static int winnerOf(int trick, StringBuilder[] played, int[] leaders) {
		int best = leaders[trick];
		for (int hand = 0; hand < 4; hand++) {
			if (value(played[hand].charAt(trick)) > value(played[best].charAt(trick))) {
				best = hand;
			}
		}
		return best;
	}

	/**
	 * Plays the rank as the next card: a trick is started from the hand of declarer's side that
	 * holds it, later cards come from the hand in turn ("-" when it shows out). played[h] keeps each
	 * hand's cards by trick, leaders[t] the hand that led trick t, count[0] the cards played and
	 * tricks[0], tricks[1] the tricks of declarer's side and of the defenders.
	 */
	public static void assignCard(String card, StringBuilder[] hands, StringBuilder[] played, int[] leaders, int[] count, int[] tricks) {
		int trick = count[0] / 4;
		int hand = count[0] % 4 == 0 ? (hands[0].indexOf(card) >= 0 ? 0 : 2) : (leaders[trick] + count[0] % 4) % 4;
		if (count[0] % 4 == 0) {
			leaders[trick] = hand;
		}
		int at = hands[hand].indexOf(card);
		if (at >= 0) {
			hands[hand].deleteCharAt(at);
		}
		played[hand].append(at >= 0 ? card : "-");
		if (++count[0] % 4 == 0) {
			tricks[winnerOf(trick, played, leaders) % 2]++;
		}
	}

	/** Takes back the last card that assignCard played. */
	public static void undoPlay(StringBuilder[] hands, StringBuilder[] played, int[] leaders, int[] count, int[] tricks) {
		if (count[0] == 0) {
			return;
		}
		int trick = (count[0] - 1) / 4;
		if (count[0] % 4 == 0) {
			tricks[winnerOf(trick, played, leaders) % 2]--;
		}
		int hand = (leaders[trick] + (count[0] - 1) % 4) % 4;
		char card = played[hand].charAt(played[hand].length() - 1);
		played[hand].setLength(played[hand].length() - 1);
		if (card != '-') {
			int i = 0;
			while (i < hands[hand].length() && value(hands[hand].charAt(i)) > value(card)) {
				i++;
			}
			hands[hand].insert(i, card);
		}
		count[0]--;
	}

	// Whether no card still in play (held or on the table in this trick) ranks between high and low.
	private static boolean touches(StringBuilder[] hands, StringBuilder[] played, int trick, char high, char low) {
		for (int v = value(low) + 1; v < value(high); v++) {
			for (int hand = 0; hand < 4; hand++) {
				if (hands[hand].indexOf(RANKS.substring(v, v + 1)) >= 0
						|| (played[hand].length() > trick && played[hand].charAt(trick) == RANKS.charAt(v))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The tricks declarer's side ends with when the rest of the suit is played double dummy:
	 * declarer's side wants the most, the defenders the fewest. A result at alpha or beta only says
	 * that the true one is not inside the window. nodes[0] counts the positions visited; keys and
	 * values (keys2 and values2 a second way) keep the exact tricks still to come from positions
	 * at the start of a trick, which the four holdings alone decide.
	 */
	public static int searchBest(long[] nodes, int alpha, int beta, StringBuilder[] hands, StringBuilder[] played, int[] leaders,
			int[] count, int[] tricks, String[] keys, String[] keys2, int[] values, int[] values2) {
		nodes[0]++;
		int pos = count[0] % 4;
		String key = null;
		int slot = 0;
		if (pos == 0) {
			if (count[0] >= 52 || hands[0].length() + hands[2].length() == 0) {
				return tricks[0];
			}
			key = hands[0] + "/" + hands[1] + "/" + hands[2] + "/" + hands[3];
			slot = (key.hashCode() & 0x7fffffff) % keys.length;
			if (key.equals(keys[slot])) {
				return tricks[0] + values[slot];
			}
			if (key.equals(keys2[slot])) {
				return tricks[0] + values2[slot];
			}
		}
		int from = alpha, to = beta;
		int turn = pos == 0 ? 0 : (leaders[count[0] / 4] + pos) % 4;
		boolean declarerSide = turn % 2 == 0;
		for (int hand = turn; hand <= (pos == 0 ? 2 : turn); hand += 2) {
			StringBuilder cards = hands[hand];
			for (int i = 0; i <= cards.length(); i++) {
				// "-" is played only by a hand that has to follow and holds none of the suit.
				if (i == cards.length() && (i > 0 || pos == 0)) {
					break;
				}
				if (i > 0 && touches(hands, played, count[0] / 4, cards.charAt(i - 1), cards.charAt(i))) {
					continue;
				}
				assignCard(i < cards.length() ? cards.substring(i, i + 1) : "-", hands, played, leaders, count, tricks);
				int result = searchBest(nodes, alpha, beta, hands, played, leaders, count, tricks, keys, keys2, values, values2);
				undoPlay(hands, played, leaders, count, tricks);
				if (declarerSide && result > alpha) {
					alpha = result;
				} else if (!declarerSide && result < beta) {
					beta = result;
				}
				if (alpha >= beta) {
					return declarerSide ? beta : alpha;
				}
			}
		}
		int result = declarerSide ? alpha : beta;
		if (key != null && result > from && result < to) {
			keys2[slot] = keys[slot];
			values2[slot] = values[slot];
			keys[slot] = key;
			values[slot] = result - tricks[0];
		}
		return result;
	}

	/** The same entries ordered by value, highest first. */
	public static HashMap<String, Double> sortByValue(HashMap<String, Double> map) {
		ArrayList<Map.Entry<String, Double>> entries = new ArrayList<>(map.entrySet());
		entries.sort((a, b) -> b.getValue().compareTo(a.getValue()));
		HashMap<String, Double> sorted = new LinkedHashMap<>();
		for (Map.Entry<String, Double> entry : entries) {
			sorted.put(entry.getKey(), entry.getValue());
		}
		return sorted;
	}

	/**
	 * Sure tricks of the seat's side in the suit from the cards still held: the unbroken run of its
	 * top cards, or all of its longer holding once that run outlasts both opponents.
	 */
	public static int estimateLosers(Deal2 game, byte seat, byte suit) {
		String own = cardsOfSuit(suit, game.hands[seat]), partner = cardsOfSuit(suit, game.hands[Deal2.partnerSeat(seat)]);
		String left = cardsOfSuit(suit, game.hands[Deal2.nextSeat(seat)]), right = cardsOfSuit(suit, game.hands[Deal2.previousSeat(seat)]);
		int top = 0;
		for (int v = RANKS.length() - 1; v >= 0 && (left + right).indexOf(RANKS.charAt(v)) < 0; v--) {
			if ((own + partner).indexOf(RANKS.charAt(v)) >= 0) {
				top++;
			}
		}
		int length = Math.max(own.length(), partner.length());
		return top >= Math.max(left.length(), right.length()) ? length : Math.min(top, length);
	}

	/** What a result text such as "5 3S 2H" gives after its leading number: "3S 2H". */
	public static String parseResultValue(Object log) {
		return String.valueOf(log).replaceFirst("^\\s*-?\\d+\\s*", "");
	}

	/** The number a result text such as "5 3S 2H" starts with; 0 when it starts with none. */
	public static int parseLeadingInt(Object log) {
		Matcher matcher = Pattern.compile("^\\s*(-?\\d+)").matcher(String.valueOf(log));
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
	}

	/** Adds [suit letter, declarer's ranks, dummy's ranks] ("-" for none) when declarer's side holds the suit. */
	public static void collectSuitCombinations(Deal2 deal, byte suit, LinkedList out) {
		if (!Deal2.isSeat(deal.declarer)) {
			return;
		}
		String declarer = cardsOfSuit(suit, deal.hands[deal.declarer]), dummy = cardsOfSuit(suit, deal.hands[deal.declarerPartner()]);
		if (declarer.length() + dummy.length() > 0) {
			LinkedList combination = new LinkedList();
			combination.add(Character.toString(Deal2.suitLetter(suit)));
			combination.add(declarer.isEmpty() ? "-" : declarer);
			combination.add(dummy.isEmpty() ? "-" : dummy);
			out.add(combination);
		}
	}

	/** Whether declarer's side holds the top cards in a run no shorter than either opponent's holding. */
	public static boolean isCashable(CardRanks ranks, byte declarer) {
		if (ranks.isInvalid() || !Deal2.isSameSide(ranks.valueAt(0), declarer)) {
			return false;
		}
		int run = CardRanks.countRunFrom(ranks.cardRanks, 0);
		return run >= ranks.countOf(Deal2.nextSeat(declarer)) && run >= ranks.countOf(Deal2.previousSeat(declarer));
	}

	/**
	 * The ranks declarer's side cashes, in order: those above every opponent's rank, the shorter
	 * hand's first so that the longer hand is not blocked. Empty when there are none.
	 */
	public static StringBuilder cashingCards(String declarer, String dummy, String opponents) {
		StringBuilder first = new StringBuilder(), second = new StringBuilder();
		boolean dummyFirst = dummy.length() < declarer.length();
		for (int v = RANKS.length() - 1; v >= 0 && opponents.indexOf(RANKS.charAt(v)) < 0; v--) {
			char rank = RANKS.charAt(v);
			if (declarer.indexOf(rank) >= 0) {
				(dummyFirst ? second : first).append(rank);
			} else if (dummy.indexOf(rank) >= 0) {
				(dummyFirst ? first : second).append(rank);
			}
		}
		return first.append(second);
	}

	/** "lead(card);" when the seat holds the suit's top card, else "". */
	public static String leadPlan(byte[][] holdings, byte seat) {
		return CardRanks.isValid(holdings) && holdings[1][0] == seat ? "lead(" + Deck.cardName(holdings[0][0]) + ");" : "";
	}

	/**
	 * "finesse(card);" for the seat's highest card below an opponent's card, when the lowest such
	 * card sits with the opponent who plays before the seat; a low lead from partner then lets it win.
	 */
	public static String finessePlan(CardRanks ranks, byte seat) {
		byte over = -1;
		for (int i = 0; i < ranks.size(); i++) {
			if (!Deal2.isSameSide(ranks.valueAt(i), seat)) {
				over = ranks.valueAt(i);
			} else if (ranks.valueAt(i) == seat && over != -1) {
				return over == Deal2.previousSeat(seat) ? "finesse(" + Deck.cardName(ranks.rankAt(i)) + ");" : "";
			}
		}
		return "";
	}

	/** "establish(card);" for the longer hand of the side, which leads its top card to drive out the higher ones. */
	public static String establishPlan(CardRanks ranks, byte seat) {
		int own = ranks.countOf(seat);
		if (own == 0 || own < ranks.countOf(Deal2.partnerSeat(seat))) {
			return "";
		}
		return "establish(" + Deck.cardName(ranks.rankAt(ranks.indexOfValue(seat))) + ");";
	}

	/** "top(card);" when the seat's highest card outranks its partner's, else "low(card);" toward them; "" without cards. */
	public static String basicPlan(CardRanks ranks, byte seat) {
		int high = ranks.indexOfValue(seat);
		if (high == -1) {
			return "";
		}
		int partner = ranks.indexOfValue(Deal2.partnerSeat(seat));
		return partner == -1 || high < partner ? "top(" + Deck.cardName(ranks.rankAt(high)) + ");"
				: "low(" + Deck.cardName(ranks.rankAt(ranks.lastIndexOf(seat))) + ");";
	}

	/**
	 * A text report: each seat's HCP and shape, and each side's sure tricks per suit against the
	 * target. With current set it reads the cards still held, otherwise the hands as dealt.
	 */
	public static Object analyseDeal(Deal2 game, int target, boolean current) {
		Deal2 deal = game;
		if (!current) {
			deal = game.copy();
			deal.restoreHands();
		}
		StringBuilder text = new StringBuilder();
		for (byte seat = 0; seat < 4; seat++) {
			text.append(Deal2.seatName(seat)).append(": ").append(Deal2.totalHonorPoints(deal.hands[seat])).append(" HCP, ")
					.append(deal.shapeString(seat)).append('\n');
		}
		for (byte side = 0; side < 2; side++) {
			int total = 0;
			text.append(side == 0 ? "NS" : "EW").append(" sure tricks:");
			for (byte suit = 3; suit >= 0; suit--) {
				int won = estimateLosers(deal, side, suit);
				total += won;
				text.append(' ').append(Deal2.suitLetter(suit)).append(won);
			}
			text.append(" = ").append(total).append(total >= target ? " of " : ", short of ").append(target).append('\n');
		}
		return text;
	}
}
