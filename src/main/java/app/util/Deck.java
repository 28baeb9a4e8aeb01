/*
 * Models a 52-card deck as byte codes 0..51, with one 13-code block per suit and ranks A, 2..K
 * inside each block, and -1 standing for an invalid or missing card. The static block fills
 * per-code lookup tables once, and the static helpers parse and format codes through them. An
 * instance holds the codes in an array, deals from the top index downward, and shuffle resets that
 * index and permutes all 52 codes.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

public class Deck {

	public static final String[] suitSymbols = new String[]{"♦", "♣", "♥", "♠"};
	public static final char[] suitChars = new char[52];
	/**
	 * suitRanks orders the suits spades 4, hearts 3, clubs 2, diamonds 1; suitOrder gives clubs 0,
	 * diamonds 1, hearts 2, spades 3, the numbering suitIndex also returns.
	 */
	public static final byte[] suitRanks = new byte[52];
	public static final byte[] suitOrder = new byte[52];

	public static final char[] rankChars = new char[52]; //"A23456789TJQK"
	public static final byte[] rankValues = new byte[52]; // 2..13 for 2..K, ace high = 14

	public static final byte[] sortKeys = new byte[52];

	static {
		// Cards are in order; S(0-12), H(13-25), C(26-38), and D(39-51)
		for (byte i = 0; i < 13; i++) {
			suitChars[i] = 'S';
			suitRanks[i] = 4;
			suitOrder[i] = 3;
		}
		for (byte i = 13; i < 26; i++) {
			suitChars[i] = 'H';
			suitRanks[i] = 3;
			suitOrder[i] = 2;
		}
		for (byte i = 26; i < 39; i++) {
			suitChars[i] = 'C';
			suitRanks[i] = 2;
			suitOrder[i] = 0;
		}
		for (byte i = 39; i < 52; i++) {
			suitChars[i] = 'D';
			suitRanks[i] = 1;
			suitOrder[i] = 1;
		}
		for (byte i = 0; i < 52; i += 13) {
			rankChars[i] = 'A';
			rankValues[i] = 14;
		}
		for (byte i = 1; i < 52; i += 13) {
			rankChars[i] = '2';
			rankValues[i] = 2;
		}
		for (byte i = 2; i < 52; i += 13) {
			rankChars[i] = '3';
			rankValues[i] = 3;
		}
		for (byte i = 3; i < 52; i += 13) {
			rankChars[i] = '4';
			rankValues[i] = 4;
		}
		for (byte i = 4; i < 52; i += 13) {
			rankChars[i] = '5';
			rankValues[i] = 5;
		}
		for (byte i = 5; i < 52; i += 13) {
			rankChars[i] = '6';
			rankValues[i] = 6;
		}
		for (byte i = 6; i < 52; i += 13) {
			rankChars[i] = '7';
			rankValues[i] = 7;
		}
		for (byte i = 7; i < 52; i += 13) {
			rankChars[i] = '8';
			rankValues[i] = 8;
		}
		for (byte i = 8; i < 52; i += 13) {
			rankChars[i] = '9';
			rankValues[i] = 9;
		}
		for (byte i = 9; i < 52; i += 13) {
			rankChars[i] = 'T';
			rankValues[i] = 10;
		}
		for (byte i = 10; i < 52; i += 13) {
			rankChars[i] = 'J';
			rankValues[i] = 11;
		}
		for (byte i = 11; i < 52; i += 13) {
			rankChars[i] = 'Q';
			rankValues[i] = 12;
		}
		for (byte i = 12; i < 52; i += 13) {
			rankChars[i] = 'K';
			rankValues[i] = 13;
		}
		for (byte i = 0; i < 52; i++) {
			// Example: the ace of spades (code 0) gets (14-1)*4+4-5 = 51, and the 2 of diamonds
			// (code 40) gets (2-1)*4+1-5 = 0.
			sortKeys[i] = (byte) (((rankValues[i] - 1) * 4) + suitRanks[i] - 5); // 0 for the 2 of diamonds up to 51 for the ace of spades
		}
	}

	public final byte[] cards = new byte[52];

	/**
	 * Index of the card draw returns next; it starts at 51, so a fresh deck deals code 51 first.
	 */
	public byte top = (byte) (cards.length - 1);

	public Deck() {
		for (byte i = 0; i <= top; i++) {
			cards[i] = i;
		}
	}

	/**
	 * suit uses the suitIndex numbering (0 clubs, 1 diamonds, 2 hearts, 3 spades); any other value
	 * adds no suit letter to the string handed to parseCard.
	 */
	public static byte parseSuitAndRank(final byte suit, final String rank) {
		String scard = "";
		if (suit == 0) {
			scard = "C";
		} else if (suit == 1) {
			scard = "D";
		} else if (suit == 2) {
			scard = "H";
		} else if (suit == 3) {
			scard = "S";
		}
		return parseCard(scard + rank);
	}

	/**
	 * Deals from the top index downward; once all 52 are dealt top stays at -1 and every call
	 * returns -1.
	 */
	public final byte draw() {
		if (top == -1) {
			return -1;
		}
		return cards[top--];
	}

	public static char rankChar(final byte card) {
		if ((card < 0) || (card >= 52)) {
			return ' ';
		}
		return rankChars[card];
	}

	/** @return S==3, H==2, C==0, D==1, invalid==-1
	 */
	public static byte suitIndex(final byte card) {// 0c,1d,2h,3s
		if (!isValidCard(card)) {
			return -1;
		}
		if (card < 13) {
			return 3; // spade
		}
		if (card < 26) {
			return 2; // heart
		}
		if (card < 39) {
			return 0; // club
		}
		return 1;//diamond
	}

	/**
	 * Maps the suitIndex numbering to the code's block position: spades 0, hearts 1, clubs 2, and
	 * any other value, diamonds included, to 3.
	 */
	public static byte reverseSuitIndex(final byte suit) {
		if (suit == 3) {
			return 0;
		} // spade
		if (suit == 2) {
			return 1;
		} // heart
		if (suit == 0) {
			return 2;
		} // club
		return 3;
	}

	public static String rankName(final byte card) {
		if (!isValidCard(card)) {
			return null;
		}
		return Character.toString(rankChars[card]);
	}

	public static String cardName(final byte card) {
		if (!isValidCard(card)) {
			return null;
		}
		return Character.toString(suitChars[card]) + rankName(card);
	}

	public static String listToString(final LinkedList list) {
		if (list == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			// Entries are cast to Byte, so the list must hold Byte values; invalid codes are
			// skipped.
			if (Deck.isValidCard((Byte) list.get(i))) {
				sb.append(" " + Deck.cardName((Byte) list.get(i)));
			}
		}
		// Each name was appended after a space, so the leading one is dropped; e.g. codes 0 and 13
		// give "SA HA".
		if ((sb.length() > 0) && sb.substring(0, 1).equals(" ")) {
			sb.deleteCharAt(0);
		}
		return sb.toString();
	}

	public static String arrayToString(final byte[] array) {
		if (array == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (Deck.isValidCard(array[i])) {
				sb.append(" " + Deck.cardName(array[i]));
			}
		}
		if ((sb.length() > 0) && sb.substring(0, 1).equals(" ")) {
			sb.deleteCharAt(0);
		}
		return sb.toString();
	}

	public static boolean sameSuit(final byte c1, final byte c2) {
		return isValidCard(c1) && isValidCard(c2) && (suitIndex(c1) == suitIndex(c2));
	}

	public static boolean isValidCard(final byte card) {
		return card >= 0 && card <= 51;
	}

	public static byte parseCard(final String card) {
		if (card == null) {
			return -1;
		}
		try {
			if (card.length() == 2) {
				// The suit's block position times 13 plus the rank position gives the code; e.g.
				// "HT" is 13*1+9 = 22.
				int suit = "SHCD".indexOf(card.substring(0, 1));
				int rank = "A23456789TJQK".indexOf(card.substring(1, 2));
				if (suit < 0 || rank < 0) {
					return -1;
				}
				byte ret = (byte) ((13 * suit) + rank);
				if (ret >= 0 && ret <= 51) {
					return ret;
				} else {
					return -1;
				}
			}
		} catch (Exception e) {
		}
		return -1;
	}

	public static void printCards(final byte[] cards, final String prefix) {
		int cards_length = cards.length;
		System.out.print(prefix);
		for (int x = 0; x < cards_length; x++) {
			// Invalid codes print as "null", since cardName returns null for them, and each name
			// is followed by a comma.
			System.out.print(Deck.cardName(cards[x]) + ",");
		}
		System.out.println();
	}

	public final void shuffle() {
		byte[] cards = this.cards;
		// Resetting top to 51 returns every dealt card to the deck before the permutation.
		top = (byte) (cards.length - 1);
		if (top <= 0 || top >= cards.length) {
			return;
		}
		// The codes are boxed into a list so that Collections.shuffle can permute them, then
		// copied back in their new order.
		ArrayList cList = new ArrayList();
		for (int i = 0; i <= top; i++) {
			cList.add(Byte.valueOf(cards[i]));
		}
		Collections.shuffle(cList);
		for (int i = 0; i <= top; i++) {
			cards[i] = (Byte) cList.get(i);
		}
	}

}
