/*
 * Holds the state of one bridge board: an auction of call codes in history, the contract fixed
 * from that auction, the cards each seat still holds and the cards played in each trick. Calls
 * enter through setBidding or addToHistory, which setBidding guards with isLegalBid and
 * isBiddingEnded. finishBidding then sets declarer, contract and contractModifier. restoreHands
 * copies deal.hands into hands and suitLengths, and playCard or setPlay then move cards into
 * playedCards and record trick winners; trickLeader reads those winners to find who leads each
 * later trick. Hand-evaluation helpers such as pointsOf and holdsInSuit read the dealt hands in
 * deal, while the play helpers read the remaining cards in hands and suitLengths.
 */
package bridge.bidding;

import app.util.ByteUtils;
import app.util.Deck;
import java.util.LinkedList;

/**
 * The {@code Deal2} class tracks a bridge board: the bidding history, the
 * contract details and the card play.
 *
 * Calls are coded as level * 10 + strain (0 clubs, 1 diamonds, 2 hearts,
 * 3 spades, 4 notrump); 97 is double, 98 redouble and 99 pass. Seats run
 * 0 North, 1 East, 2 South, 3 West.
 */
public final class Deal2 {

	/**
	 * Translates a Deck.suitRanks value into the suit index that lowestSuitCardIndex,
	 * isWinningCard, ledSuitOf and highestCardOfSuit compare against; entries 0 and 2 both give 0.
	 */
	public static final byte[] suitIndexMap = { 0, 1, 0, 2, 3 };
	/**
	 * Indexed by strain 0 to 4. bidText and bidCodeOf use the full text, so notrump reads "NT",
	 * while bidShortText keeps only the first letter, "N".
	 */
	public static final String[] SUIT_LETTERS = { "C", "D", "H", "S", "NT" };
	/**
	 * Same strain indexing as SUIT_LETTERS, with suit symbols for display in bidSymbolText,
	 * describeBid, cardName and strainSymbol.
	 */
	public static final String[] SUIT_SYMBOLS = { "\u2663", "\u2666", "\u2665", "\u2660", "NT" };
	public static final String[] DIRECTIONS = { "North", "East", "South", "West" };
	/**
	 * Sort keys per card index 0 to 51, filled by the static block below and handed to
	 * ByteUtils.sortByMappedKey by sortCards.
	 */
	public static final byte[] encodedCards = new byte[52];

	static {
		for (int i = 0; i < 52; i++) {
			// Each suit takes a block of 13 keys, so cards order by suit and then rank. With rank
			// values 2 to 14, the range areEquivalent also relies on, the keys run 0 to 51; for
			// example suitRanks 1 with rank value 14 gives 13 + 14 - 2 = 25.
			encodedCards[i] = (byte) (Deck.suitRanks[i] * 13 + Deck.rankValues[i] - 2);
		}
	}

	/**
	 * Seat that leads trick 0 unless hasLeadOverride is set; setDeclarer puts it on the seat after
	 * declarer.
	 */
	public byte firstLeader;
	public long playDateTime;
	public final Deck deck = new Deck();
	/**
	 * Index of the last call in history, -1 for an empty auction; historyAt, cardAt and every
	 * auction scan stop at this bound.
	 */
	public byte historyIndex = -1;
	/**
	 * Call codes in the order made, starting with the dealer; 80 slots, and setBidding stops once
	 * the last slot is used.
	 */
	public final byte[] history = new byte[80];
	public final boolean[] historyMarks = new boolean[80];
	/**
	 * -1 before the auction ends, 99 for a passed-out board, otherwise the final bid code from
	 * finalContract.
	 */
	public byte contract = -1;
	/**
	 * 97 or 98 when the contract is doubled or redoubled, otherwise -1, as doubledState returns
	 * it.
	 */
	public byte contractModifier = -1;
	public byte declarer = -1;
	/**
	 * Remaining cards per seat, -1 in empty slots. playCard keeps the live cards in the first
	 * cardsPerHand - round slots, which isWinningCard and undoPlay rely on.
	 */
	public final byte[][] hands = new byte[4][13];
	/**
	 * Count of remaining cards per seat and suit; restoreHands rebuilds it and playCard and
	 * undoPlay adjust it one card at a time, so it must move in step with hands.
	 */
	public final byte[][] suitLengths = new byte[4][4];
	/**
	 * Index of the last card played, 0 to 51, or -1 before the first card; currentRound,
	 * currentPlayer and isTrickComplete are all derived from it.
	 */
	public byte playIndex = 0;
	/**
	 * Card each seat played in each round, indexed [seat][round]; -1 where that seat has not yet
	 * played.
	 */
	public final byte[][] playedCards = new byte[4][13];
	/**
	 * Seat that won each finished round, -1 otherwise; trickLeader reads entry r - 1 to find who
	 * leads round r.
	 */
	public final byte[] trickWinners = new byte[13];
	/**
	 * Tricks won by side, index seat % 2, so 0 counts North-South and 1 East-West.
	 */
	public final byte[] trickCounts = new byte[2];
	/**
	 * Tricks assigned by a claim, by side; setPlay fills them, undoPlay clears both, and
	 * tricksTaken and isBoardFinished add them to trickCounts.
	 */
	public final byte[] claimCounts = new byte[2];
	/**
	 * Two per-side totals that are only zeroed and copied in this class.
	 */
	public final int[] tallies = new int[2];
	public boolean hasLeadOverride = false;
	public byte overrideLeader = -1;
	/**
	 * Number of card slots per hand that playCard, isWinningCard, undoPlay and areEquivalent treat
	 * as the hand size.
	 */
	public byte cardsPerHand = 13;
	/**
	 * Dealer, vulnerability and the dealt hands; methods such as holdsInSuit, pointsOf, nextToPlay
	 * and copy dereference it without a null check.
	 */
	public Deal deal;

	/**
	 * Starts with an empty auction (historyIndex -1 from its initializer), no cards in any hand
	 * and no card played; hands stay empty until restoreHands copies them from a deal.
	 */
	public Deal2() {
		ByteUtils.fillBytes2D(hands, (byte) -1);
		playIndex = -1;
		ByteUtils.fillBytes2D(playedCards, (byte) -1);
		ByteUtils.fillBytes((byte) -1, trickWinners);
		ByteUtils.fillBytes((byte) 0, trickCounts);
		ByteUtils.fillBytes((byte) 0, claimCounts);
		tallies[1] = 0;
		tallies[0] = 0;
	}

	/**
	 * Runs the empty-board setup first, then attaches the deal whose dealer, vulnerability and
	 * hands the other methods read.
	 */
	public Deal2(Deal _deal) {
		this();
		deal = _deal;
	}

	/**
	 * Bid codes divide down to their level, for example 43 gives 4; pass, double and redouble give
	 * 0, and -1 also gives 0 through integer division.
	 */
	public static byte levelOf(byte bid) {
		if (bid == 99) {
			return 0;
		}
		if (bid == 97) {
			return 0;
		}
		if (bid == 98) {
			return 0;
		}
		return (byte) (bid / 10);
	}

	/**
	 * Picks the larger of two suit indexes 0 to 3. Any other value, including notrump 4, is
	 * ignored, and -1 comes back only when neither argument is a suit.
	 */
	public static byte higherSuit(byte first, byte second) {
		if (!isSuitIndex(first) && !isSuitIndex(second)) {
			return -1;
		}
		if (isSuitIndex(first) && !isSuitIndex(second)) {
			return first;
		}
		if (!isSuitIndex(first) && isSuitIndex(second)) {
			return second;
		}
		if (first > second) {
			return first;
		}
		return second;
	}

	public static final boolean isSeat(byte _seatCode) {
		return _seatCode >= 0 && _seatCode <= 3;
	}

	/**
	 * Counts strain steps from one bid to another with five strains per level; code % 5 equals the
	 * strain because 10 is a multiple of 5. Example: 1H (12) to 2D (21) gives (2 - 1) * 5 + 1 - 2
	 * = 4, passing 1S, 1NT, 2C and 2D. Negative when the target is lower, and 0 if either code is
	 * not a bid.
	 */
	public static int bidDistance(byte from, byte to) {
		if (!isBidIndex(from)) {
			return 0;
		}
		if (!isBidIndex(to)) {
			return 0;
		}
		int levelSteps = (to / 10 - from / 10) * 5;
		return to % 5 - from % 5 + levelSteps;
	}

	/**
	 * Long text form of a call, for example 34 gives "3NT" and 99 gives "P"; -1 gives an empty
	 * string.
	 */
	public static String bidText(byte bid) {
		if (bid == -1) {
			return "";
		} else if (bid == 99) {
			return "P";
		} else if (bid == 97) {
			return "X";
		} else if (bid == 98) {
			return "XX";
		}
		int level = bid / 10;
		int strain = bid % 10;
		return level + SUIT_LETTERS[strain];
	}

	/**
	 * Takes the earlier bid first and the later bid second, as jumpSizeAt calls it, and returns
	 * how many levels the later bid sits above the cheapest level its strain could use. Example:
	 * 1H (12) then 3S (33): hearts is below spades, so 3 - 1 = 2; 1S then 2H gives 2 - 1 - 1 = 0.
	 * A later bid that is not higher yields -1.
	 */
	public static final int bidStepsBetween(byte _next, byte _cur) {
		if (!isBidIndex(_next)) {
			return -1;
		}
		if (!isBidIndex(_cur)) {
			return -1;
		}
		if (levelOf(_next) > levelOf(_cur)) {
			return -1;
		}
		if (strainOf(_next) < strainOf(_cur)) {
			return levelOf(_cur) - levelOf(_next);
		} else {
			return levelOf(_cur) - levelOf(_next) - 1;
		}
	}

	/**
	 * Like bidText, but pass reads "PASS" and strains use SUIT_SYMBOLS.
	 */
	public static String bidSymbolText(byte bid) {
		if (bid == -1) {
			return "";
		}
		if (bid == 99) {
			return "PASS";
		}
		if (bid == 97) {
			return "X";
		}
		if (bid == 98) {
			return "XX";
		}
		int level = bid / 10;
		int strain = bid % 10;
		return level + SUIT_SYMBOLS[strain];
	}

	/**
	 * tricksOf equals the level for bid codes, so 3NT, four of a major and five of a minor or
	 * higher count as game.
	 */
	public static boolean isGameBid(byte bidCode) {
		if (!isBidIndex(bidCode)) {
			return false;
		}
		byte strain = strainOf(bidCode);
		if (strain == 4 && tricksOf(bidCode) >= 3) {
			return true;
		}
		if (isMajor(strain) && tricksOf(bidCode) >= 4) {
			return true;
		}
		return isMinor(strain) && tricksOf(bidCode) >= 5;
	}

	/**
	 * One-letter strain form with "R" for redouble. auctionString joins these, and setBidding
	 * reads the same letters back.
	 */
	public static String bidShortText(byte bid) {
		if (bid == -1) {
			return "";
		}
		if (bid == 99) {
			return "P";
		}
		if (bid == 97) {
			return "X";
		}
		if (bid == 98) {
			return "R";
		}
		int level = bid / 10;
		int strain = bid % 10;
		return level + Character.toString(SUIT_LETTERS[strain].charAt(0));
	}

	public static final byte nextSeat(byte seat) {
		return (byte) ((seat + 1) % 4);
	}

	/**
	 * Vulnerability code 0 means no side, 1 even seats (North-South), 2 odd seats (East-West), and
	 * every other code both sides; negative seats are never vulnerable.
	 */
	public static boolean matchesParity(byte vulnerability, byte seat) {
		if (seat < 0) {
			return false;
		}
		switch (vulnerability) {
			case 0:
				return false;

			case 1:
				return seat % 2 == 0;

			case 2:
				return seat % 2 == 1;
		}
		return true;
	}

	/**
	 * Strain digit of a bid code; -1 for no call, pass, double and redouble.
	 */
	public static byte strainOf(byte bid) {
		if (bid == -1) {
			return -1;
		}
		if (bid == 99) {
			return -1;
		}
		if (bid == 97) {
			return -1;
		}
		if (bid == 98) {
			return -1;
		}
		return (byte) (bid % 10);
	}

	public static boolean isGreater(byte first, byte second) {
		return first > second;
	}

	/**
	 * Both arguments must be calls. Pass, double and redouble have strain -1 here, so they rank
	 * below every bid.
	 */
	public static boolean isHigherStrain(byte bidCard1, byte bidCard2) {
		if (!isBidCard(bidCard1)) {
			return false;
		}
		if (!isBidCard(bidCard2)) {
			return false;
		}
		return isGreater(strainOf(bidCard1), strainOf(bidCard2));
	}

	/**
	 * strain '*' accepts any suit, an upper-case letter only that suit, and a lower-case letter
	 * every suit except that one. Counts the valid cards whose rank letter appears in ranks and
	 * returns true when the count reaches minCount. Example: ranks "AKQ", strain 'S', minCount 2
	 * on a hand with SA, SQ and HK counts 2, so the result is true. A null or empty ranks text, or
	 * an unknown strain letter, gives false.
	 */
	public static boolean hasEnoughMatches(byte[] cards, char strain, String ranks, int minCount) {
		boolean result = false;
		if (cards == null) {
			return false;
		}
		if (ranks != null && !ranks.equals("")) {
			if (strain != '*' && strain != 'S' && strain != 'H' && strain != 'D' && strain != 'C'
					&& strain != 's' && strain != 'h' && strain != 'd' && strain != 'c') {
				return false;
			}
			int count = 0;
			for (int i = 0; i < cards.length; i++) {
				if (Deck.isValidCard(cards[i])
						&& (strain != 's' || suitOf(cards[i]) != 3)
						&& (strain != 'h' || suitOf(cards[i]) != 2)
						&& (strain != 'd' || suitOf(cards[i]) != 1)
						&& (strain != 'c' || suitOf(cards[i]) != 0)
						&& (strain != 'S' || suitOf(cards[i]) == 3)
						&& (strain != 'H' || suitOf(cards[i]) == 2)
						&& (strain != 'D' || suitOf(cards[i]) == 1)
						&& (strain != 'C' || suitOf(cards[i]) == 0)) {
					// Each card is counted at most once even when ranks repeats a letter.
					for (int j = 0; j < ranks.length(); j++) {
						if (Deck.rankChar(cards[i]) == ranks.charAt(j)) {
							count++;
							break;
						}
					}
				}
			}
			if (count >= minCount) {
				result = true;
			}
		}
		return result;
	}

	public static boolean isMajor(byte suit) {
		return suit == 3 || suit == 2;
	}

	/**
	 * Builds the suit text with threshold 2 so every rank shows as its letter, then re-parses suit
	 * letter plus the k-th letter. The holding patterns read elsewhere (AKQ, QX) read that text
	 * highest first, so k = 2 on spades A Q 9 5 gives "SQ". Returns -1 when the suit is empty or
	 * shorter than k.
	 */
	public static final byte cardInSuitAt(byte _suit, int k, byte[] cards) {
		if (_suit >= 0 && _suit <= 3 && k >= 1 && k <= 13) {
			String list = suitHoldingText(_suit, 2, cards);
			if (list.equals("")) {
				return -1;
			}
			if (list.length() < k) {
				return -1;
			}
			return Deck.parseCard(suitLetter(_suit) + list.substring(k - 1, k));
		}
		return -1;
	}

	public static boolean isMinor(byte suitA) {
		return suitA == 0 || suitA == 1;
	}

	/**
	 * Rank letter when the card's rank value reaches the threshold, otherwise "X"; invalid cards
	 * give null.
	 */
	public static String rankSymbol(byte _cardValue, int rank) {
		if (!Deck.isValidCard(_cardValue)) {
			return null;
		}
		if (Deck.rankValues[_cardValue] >= rank) {
			return Character.toString(Deck.rankChar(_cardValue));
		}
		return "X";
	}

	/**
	 * Per suit, counts which of the top honours are missing among the first cards: three or more
	 * cards start at 3 without the ace (2 with it) and drop 1 each for K and Q; a doubleton starts
	 * at 2, or 1 with the ace, and drops 1 for K; a singleton counts 1 unless it is the ace; a
	 * void adds nothing. Example: K Q 2 has no ace, so 3 - 1 - 1 = 1.
	 */
	public static final float honorPoints(byte[] cards) {
		byte[] lengths = suitLengthsOf(cards);
		float total = 0;
		for (byte i = 0; i <= 3; i++) {
			byte j = lengths[i];
			float value = 2;
			float value2 = 1.00F;
			if (j >= 3) {
				if (!hasEnoughMatches(cards, suitLetter(i), "A", 1)) {
					value = 3;
				}
				if (hasEnoughMatches(cards, suitLetter(i), "K", 1)) {
					value -= 1;
				}
				if (hasEnoughMatches(cards, suitLetter(i), "Q", 1)) {
					value -= 1;
				}
			} else if (j == 2) {
				if (hasEnoughMatches(cards, suitLetter(i), "A", 1)) {
					value = 1;
				}
				if (hasEnoughMatches(cards, suitLetter(i), "K", 1)) {
					value -= 1;
				}
			} else if (j == 1) {
				if (hasEnoughMatches(cards, suitLetter(i), "A", 1)) {
					value2 = 0;
				}
				total += value2;
				continue;
			} else {
				continue;
			}
			total += value;
		}
		return total;
	}

	public static String cardName(byte card) {
		if (card >= 0 && card <= 51) {
			// A ten prints as "10" rather than its rank letter "T".
			return SUIT_SYMBOLS[suitOf(card)]
					+ (Deck.rankChar(card) == 'T' ? "10"
							: Character.toString(Deck.rankChar(card)));
		}
		return "";
	}

	/**
	 * Card indexes fall in blocks of 13: 0 to 12 spades (3), 13 to 25 hearts (2), 26 to 38 clubs
	 * (0), 39 to 51 diamonds (1); anything else gives -1.
	 */
	public static final byte suitOf(byte _cardIndex) {
		if (_cardIndex >= 0 && _cardIndex <= 51) {
			if (_cardIndex < 13) {
				return 3;
			}
			if (_cardIndex < 26) {
				return 2;
			}
			if (_cardIndex < 39) {
				return 0;
			}
			return 1;
		}
		return -1;
	}

	/**
	 * Tests only the units digit, so it is true for any code ending in 4, from 14 to 74.
	 */
	public static boolean isNoTrump(byte bid) {
		return bid % 10 == 4;
	}

	/**
	 * Counts the slots holding a card (values above -1) before sorting, then orders the array with
	 * ByteUtils.insertionSort and ByteUtils.sortByMappedKey. The keyed sort gets that count minus
	 * one along with the direction and the encodedCards keys. With no cards, the count passed is
	 * -1.
	 */
	public static void sortCards(byte[] cards, boolean _asc) {
		byte count = 0;
		for (byte i = 0; i < cards.length; i++) {
			if (cards[i] > -1) {
				count++;
			}
		}
		ByteUtils.insertionSort(cards);
		count--;
		ByteUtils.sortByMappedKey(cards, count, _asc, encodedCards);
	}

	/**
	 * Side index of the opponents: seats 0 and 2 give 1, seats 1 and 3 give 0.
	 */
	public static byte oppositeParity(byte seat) {
		return (byte) ((seat + 1) % 2);
	}

	public static final byte partnerSeat(byte seat) {
		return (byte) ((seat + 2) % 4);
	}

	/**
	 * Level digit of a bid code; -1 and pass give 0.
	 */
	public static final byte tricksOf(byte bidder) {
		if (bidder == -1) {
			return 0;
		}
		if (bidder == 99) {
			return 0;
		}
		return (byte) (bidder / 10);
	}

	/**
	 * Each seat that appears in either list is added once, in descending order from 3 to 0.
	 */
	public static final LinkedList unionSeats(LinkedList _xseats, LinkedList _yseats) {
		LinkedList result = new LinkedList();
		for (byte e = 3; e >= 0; e--) {
			if (_xseats.contains(Byte.valueOf(e)) || _yseats.contains(Byte.valueOf(e))) {
				result.add(Byte.valueOf(e));
			}
		}
		return result;
	}

	/** Tricks over (positive) or under (negative) the contract. */
	public static byte tricksWon(byte contract, byte tricks) {
		if (contract == 99) {
			return 0;
		}
		return (byte) (tricks - tricksOf(contract) - 6);
	}

	public static byte parityOf(byte seat) {
		return (byte) (seat % 2);
	}

	/**
	 * Example: 43 with modifier 97 gives "4♠X". -1 and non-bid codes read "N/A", and 99 reads "All
	 * Pass".
	 */
	public static final String describeBid(byte _bid, byte _doubled) {
		if (_bid == -1) {
			return "N/A";
		}
		if (_bid == 99) {
			return "All Pass";
		}
		if (!isBidIndex(_bid)) {
			return "N/A";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(Byte.toString(levelOf(_bid)));
		sb.append(SUIT_SYMBOLS[strainOf(_bid)]);
		if (_doubled == 97) {
			sb.append("X");
		}
		if (_doubled == 98) {
			sb.append("XX");
		}
		return sb.toString();
	}

	/**
	 * Per suit, first adds one point for each card beyond three when the suit holds at least 9
	 * honour points. It then adds a fraction for the top-card pattern, read from the suit text
	 * with threshold 10 so cards below the ten show as X. The first pattern found as a substring
	 * wins. Example: A K J 5 2 has 8 honour points and no length points, and "AKXX" is absent but
	 * "AKJ" matches, so it adds 2.5. A single king or a queen with fewer than three cards adds
	 * nothing.
	 */
	public static float honorValue(byte[] cards) {
		float points = 0;
		for (byte index = 0; index <= 3; index++) {
			// The length points are added before the pattern checks, so a suit that hits a
			// continue below still keeps them.
			if (honorPointsInSuits(cards, index) >= 9 && countSuitCards(index, cards) > 3) {
				points += countSuitCards(index, cards) - 3;
			}
			String face = suitHoldingText(index, 10, cards);
			float size1;
			if (face.indexOf("A") >= 0) {
				if (face.indexOf("AKQ") >= 0) {
					size1 = 3;
				} else if (face.indexOf("AKJ") >= 0) {
					size1 = 2.5f;
				} else if (face.indexOf("AQJ") >= 0) {
					size1 = 2.25f;
				} else if (face.indexOf("AQT") >= 0) {
					size1 = 1.75f;
				} else if (face.indexOf("AJT") >= 0) {
					size1 = 1.5f;
				} else if (face.indexOf("AJX") >= 0) {
					size1 = 1.25f;
				} else if (face.indexOf("AK") >= 0) {
					size1 = 2;
				} else if (face.indexOf("AQ") >= 0) {
					size1 = 1.5f;
				} else if (face.indexOf("AJ") >= 0) {
					size1 = 1.25f;
				} else {
					size1 = 1;
				}
			} else if (face.indexOf("K") >= 0) {
				if (face.indexOf("KQJ") >= 0) {
					size1 = 2;
				} else if (face.indexOf("KQT") >= 0) {
					size1 = 1.75f;
				} else if (face.indexOf("KQX") >= 0 || face.indexOf("KJT") >= 0) {
					size1 = 1.25f;
				} else if (face.indexOf("KJX") >= 0 || face.indexOf("KQ") >= 0) {
					size1 = 1;
				} else if (face.indexOf("KJ") >= 0) {
					size1 = 0.75f;
				} else if (countSuitCards(index, cards) >= 2) {
					size1 = 0.5f;
				} else {
					continue;
				}
			} else if (face.indexOf("Q") >= 0) {
				if (face.indexOf("QJT") >= 0) {
					size1 = 1;
				} else if (face.indexOf("QJX") >= 0) {
					size1 = 0.75f;
				} else if (face.indexOf("QTX") >= 0 || face.indexOf("QJ") >= 0) {
					size1 = 0.5f;
				} else if (countSuitCards(index, cards) >= 3) {
					size1 = 0.25f;
				} else {
					continue;
				}
			} else {
				continue;
			}
			points += size1;
		}
		return points;
	}

	/**
	 * Like strainOf, but double and redouble are not screened out; minimumNextLevel only calls it
	 * with real bids.
	 */
	public static byte strainCode(byte bid) {
		if (bid == -1) {
			return -1;
		}
		if (bid == 99) {
			return -1;
		}
		return (byte) (bid % 10);
	}

	/**
	 * Adding 3 instead of subtracting 1 keeps the result non-negative; seat 0 gives 3.
	 */
	public static final byte previousSeat(byte seat) {
		return (byte) ((seat + 3) % 4);
	}

	/**
	 * True for seats on different sides; negative seats give false.
	 */
	public static boolean hasOppositeParity(byte first, byte second) {
		return first >= 0 && second >= 0 && first % 2 != second % 2;
	}

	/**
	 * Needs exactly three distinct suits and returns the fourth, for example (0, 2, 3) gives 1. A
	 * wrong count, a non-suit value or a repeated suit gives -1.
	 */
	public static byte missingSuit(byte... suits) {
		if (suits.length != 3) {
			return -1;
		}
		boolean[] seen = new boolean[4];
		seen[0] = false;
		seen[1] = false;
		seen[2] = false;
		seen[3] = false;
		for (byte i = 0; i < suits.length; i++) {
			if (!isSuitIndex(suits[i])) {
				return -1;
			}
			byte suit = suits[i];
			if (seen[suit]) {
				return -1;
			}
			seen[suit] = true;
		}
		for (byte i = 0; i < 4; i++) {
			if (!seen[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True for two different seats on the same side, that is partners.
	 */
	public static boolean sameParityDifferent(byte first, byte second) {
		if (first == second) {
			return false;
		}
		return first % 2 == second % 2;
	}

	/**
	 * Lists in ascending order the suits not named in the arguments. Non-suit values are ignored
	 * and repeats are harmless.
	 */
	public static LinkedList missingSuits(byte... suits) {
		LinkedList list = new LinkedList();
		boolean[] seen = new boolean[4];
		seen[0] = false;
		seen[1] = false;
		seen[2] = false;
		seen[3] = false;
		for (int i = 0; i < suits.length; i++) {
			if (isSuitIndex(suits[i])) {
				byte suit = suits[i];
				if (!seen[suit]) {
					seen[suit] = true;
				}
			}
		}
		for (byte i = 0; i < 4; i++) {
			if (!seen[i]) {
				list.add(Byte.valueOf(i));
			}
		}
		return list;
	}

	/**
	 * Starts from the given strain at level 0 and moves _index strain steps up the 5-per-level
	 * ladder. Units digits 5 to 8 carry into the next level by adding 5. Example: suit 2 with
	 * index 4 gives 2 + 4 = 6, and 6 + 5 = 11, which is 1D. Results are capped at 74 (7NT), and a
	 * non-positive index gives pass (99).
	 */
	public static byte cardCode(byte _suitIndex, int _index) {
		if (_index <= 0) {
			return 99;
		}
		int code = _index / 5 * 10 + _suitIndex + _index % 5;
		if (code % 10 > 4) {
			code += 5;
		}
		return (byte) (code > 74 ? 74 : code);
	}

	/**
	 * Trick points after doubling decide the bonus: 100 or more earns the game bonus of 500
	 * vulnerable or 300 not, less earns 50. Example: 2H doubled is 60 * 2 = 120, so it earns the
	 * game bonus. A failed or passed-out contract gives 0.
	 */
	public static int partScoreBonus(byte contract, byte modifier, byte tricks, boolean vulnerable) {
		if (contract == 99) {
			return 0;
		}
		if (tricksWon(contract, tricks) < 0) {
			return 0;
		}
		int strain = contract % 10;
		int score;
		if (strain <= 1) {
			score = contract / 10 * 20;
		} else if (strain <= 3) {
			score = contract / 10 * 30;
		} else {
			score = contract / 10 * 30 + 10;
		}
		if (modifier == 98) {
			score *= 4;
		} else if (modifier == 97) {
			score *= 2;
		}
		return score >= 100 ? vulnerable ? 500 : 300 : 50;
	}

	/**
	 * True only for a suit bid (not notrump) at a level from 1 to 7.
	 */
	public static boolean isBidAtLevel(byte _bid, int _level) {
		if (_level >= 1 && _level <= 7) {
			if (_level != levelOf(_bid)) {
				return false;
			}
			return isSuitBid(_bid);
		}
		return false;
	}

	/** Converts a point difference to IMPs. */
	public static int toImps(int points) {
		if (points >= 4000) {
			return 24;
		}
		if (points >= 3500) {
			return 23;
		}
		if (points >= 3000) {
			return 22;
		}
		if (points >= 2500) {
			return 21;
		}
		if (points >= 2250) {
			return 20;
		}
		if (points >= 2000) {
			return 19;
		}
		if (points >= 1750) {
			return 18;
		}
		if (points >= 1500) {
			return 17;
		}
		if (points >= 1300) {
			return 16;
		}
		if (points >= 1100) {
			return 15;
		}
		if (points >= 900) {
			return 14;
		}
		if (points >= 750) {
			return 13;
		}
		if (points >= 600) {
			return 12;
		}
		if (points >= 500) {
			return 11;
		}
		if (points >= 430) {
			return 10;
		}
		if (points >= 370) {
			return 9;
		}
		if (points >= 320) {
			return 8;
		}
		if (points >= 270) {
			return 7;
		}
		if (points >= 220) {
			return 6;
		}
		if (points >= 170) {
			return 5;
		}
		if (points >= 130) {
			return 4;
		}
		if (points >= 90) {
			return 3;
		}
		if (points >= 50) {
			return 2;
		}
		if (points >= 20) {
			return 1;
		}
		return 0;
	}

	/**
	 * Upper-case suit letters only; any other character gives -1.
	 */
	public static byte suitFromChar(char suit) {
		switch (suit) {
			case 'C':
				return 0;
			case 'D':
				return 1;
			case 'H':
				return 2;
			case 'S':
				return 3;
		}
		return -1;
	}

	/**
	 * Full score for the declaring side. It adds trick points s, overtricks s0, the part-score or
	 * game bonus s1, the slam bonus s2, and 50 or 100 for making a doubled or redoubled contract.
	 * vulnerable selects the vulnerable amounts. Example: 4S (43) undoubled with 10 tricks and
	 * vulnerable false gives 120 + 300 = 420.
	 */
	public static final int contractScore(byte contract, byte modifier, byte tricks, boolean vulnerable) {
		// Slam bonus; it stays 0 below the six level.
		int s2 = 0;
		if (contract == 99) {
			return 0;
		}
		byte tricksOfLevel = tricksWon(contract, tricks);
		// s1 keeps 300 for a game with vulnerable false; it becomes 500 for a game with vulnerable
		// true, or 50 for a part score.
		int s1 = 300;
		if (tricksOfLevel >= 0) {
			int strain = contract % 10;
			int s;
			if (strain <= 1) {
				s = contract / 10 * 20;
			} else if (strain <= 3) {
				s = contract / 10 * 30;
			} else {
				// Notrump scores 40 for the first trick and 30 for the rest, so 3NT gives 100.
				s = contract / 10 * 30 + 10;
			}
			int s0;
			int insult;
			if (modifier == 98) {
				s *= 4;
				// Doubled or redoubled overtricks score a flat 100 or 200 each, doubled again when
				// vulnerable, whatever the strain.
				s0 = vulnerable ? tricksOfLevel * 400 : tricksOfLevel * 200;
				insult = 100;
			} else if (modifier == 97) {
				s *= 2;
				s0 = vulnerable ? tricksOfLevel * 200 : tricksOfLevel * 100;
				insult = 50;
			} else {
				s0 = strain <= 1 ? tricksOfLevel * 20 : tricksOfLevel * 30;
				insult = 0;
			}
			if (s >= 100) {
				if (vulnerable) {
					s1 = 500;
				}
			} else {
				s1 = 50;
			}
			// Codes 70 and up are seven-level bids (grand slam) and 60 to 64 six-level bids (small
			// slam).
			if (contract >= 70) {
				s2 = vulnerable ? 1500 : 1000;
			} else if (contract >= 60) {
				s2 = vulnerable ? 750 : 500;
			}
			// insult is the 50 or 100 added for making a doubled or redoubled contract.
			return s + s1 + s0 + s2 + insult;
		}
		// A failed contract gives a negative result. Example: doubled, down 2, vulnerable true: (-2
		// + 1) * 100 + (-2) * 200 = -500.
		if (vulnerable) {
			if (modifier == 97) {
				// Vulnerable doubled undertricks cost 200 for the first and 300 for each after;
				// down 3 gives 0 * ... -2 * 100 + -3 * 200 = -800.
				return (tricksOfLevel + 1) * 100 + tricksOfLevel * 200;
			} else if (modifier == 98) {
				// Redoubled vulnerable penalties are twice the doubled ones, for example down 1
				// gives -400.
				return (tricksOfLevel + 1) * 200 + tricksOfLevel * 400;
			} else {
				return tricksOfLevel * 100;
			}
		} else {
			if (modifier == 97) {
				// With vulnerable false, doubled undertricks cost 100, 200, 200, then 300 each.
				// Example: down 4 gives (-4 + 3) * 300 - 500 = -800.
				if (tricksOfLevel >= -3) {
					return (tricksOfLevel + 1) * 200 - 100;
				}
				return (tricksOfLevel + 3) * 300 - 500;
			} else if (modifier == 98) {
				if (tricksOfLevel >= -3) {
					return (tricksOfLevel + 1) * 400 - 200;
				}
				// Redoubled non-vulnerable penalties are twice the doubled ones; down 4 gives (-4
				// + 3) * 600 - 1000 = -1600.
				return (tricksOfLevel + 3) * 600 - 1000;
			} else {
				return tricksOfLevel * 50;
			}
		}
	}

	/**
	 * Single upper-case letters only; anything else, including null, gives -1.
	 */
	public static byte suitIndexOf(String suit) {
		if ("S".equals(suit)) {
			return 3;
		}
		if ("H".equals(suit)) {
			return 2;
		}
		if ("D".equals(suit)) {
			return 1;
		}
		if ("C".equals(suit)) {
			return 0;
		}
		return -1;
	}

	/**
	 * Trick points alone, doubled or redoubled, with no bonuses; 0 for a failed or passed-out
	 * contract.
	 */
	public static final int basicTrickScore(byte contract, byte modifier, byte tricks) {
		if (contract == 99) {
			return 0;
		}
		if (tricksWon(contract, tricks) < 0) {
			return 0;
		}
		int s;
		if (contract % 10 <= 1) {
			s = contract / 10 * 20;
		} else if (contract % 10 <= 3) {
			s = contract / 10 * 30;
		} else {
			s = contract / 10 * 30 + 10;
		}
		if (modifier == 98) {
			s *= 4;
		} else if (modifier == 97) {
			s *= 2;
		}
		return s;
	}

	/**
	 * Inverse of suitFromChar; values outside 0 to 3 give a space.
	 */
	public static final char suitLetter(byte i) {
		switch (i) {
			case 0:
				return 'C';
			case 1:
				return 'D';
			case 2:
				return 'H';
			case 3:
				return 'S';
		}
		return ' ';
	}

	/**
	 * True for clubs through spades; notrump and calls without a strain give false.
	 */
	public static final boolean isSuitBid(byte index) {
		byte strain = strainOf(index);
		return isMajor(strain) || isMinor(strain);
	}

	/**
	 * Undoubled overtricks score 20 in the minors and 30 otherwise, including notrump. Doubled or
	 * redoubled ones use the flat per-trick rates instead.
	 */
	public static int overtrickScore(byte contract, byte modifier, byte tricks, boolean vulnerable) {
		if (contract == 99) {
			return 0;
		}
		byte over = tricksWon(contract, tricks);
		if (over <= 0) {
			return 0;
		}
		int score = contract % 10 <= 1 ? over * 20 : over * 30;
		if (modifier == 98) {
			return vulnerable ? over * 400 : over * 200;
		}
		if (modifier == 97) {
			return vulnerable ? over * 200 : over * 100;
		}
		return score;
	}

	/**
	 * Requires the contract to make: 1000 or 1500 for level 7, 500 or 750 for level 6.
	 */
	public static int slamBonus(byte contract, byte tricks, boolean vulnerable) {
		int bonus = 0;
		if (contract == 99) {
			return 0;
		}
		if (tricksWon(contract, tricks) < 0) {
			return 0;
		}
		if (contract >= 70) {
			bonus = vulnerable ? 1500 : 1000;
		} else if (contract >= 60) {
			bonus = vulnerable ? 750 : 500;
		}
		return bonus;
	}

	/**
	 * Uses the same undertrick formulas as the failing branch of contractScore and returns a
	 * negative amount, or 0 when the contract makes.
	 */
	public static int undertrickPenalty(byte contract, byte modifier, byte tricks, boolean vulnerable) {
		if (contract == 99) {
			return 0;
		}
		int under = tricksWon(contract, tricks);
		if (under >= 0) {
			return 0;
		}
		if (vulnerable) {
			if (modifier == 97) {
				return (under + 1) * 100 + under * 200;
			}
			if (modifier == 98) {
				return (under + 1) * 200 + under * 400;
			}
			return under * 100;
		}
		if (modifier == 97) {
			if (under >= -3) {
				return (under + 1) * 200 - 100;
			}
			return (under + 3) * 300 - 500;
		}
		if (modifier == 98) {
			if (under >= -3) {
				return (under + 1) * 400 - 200;
			}
			return (under + 3) * 600 - 1000;
		}
		return under * 50;
	}

	public static final boolean isMajorBid(byte bidCode) {
		if (!isBidIndex(bidCode)) {
			return false;
		}
		return isMajor(strainOf(bidCode));
	}

	/**
	 * True for two seats on the same side; negative seats give false.
	 */
	public static boolean isSameSide(byte first, byte second) {
		return first >= 0 && second >= 0 && first % 2 == second % 2;
	}

	public static String seatName(byte seat) {
		if (seat >= 0 && seat <= 3) {
			return DIRECTIONS[seat];
		}
		return "?";
	}

	/**
	 * Counts valid cards of the suit; a null array gives 0.
	 */
	public static int countSuitCards(byte suit, byte[] cards) {
		if (cards == null) {
			return 0;
		}
		int s = 0;
		for (int i = 0; i < cards.length; i++) {
			if (Deck.isValidCard(cards[i]) && suitOf(cards[i]) == suit) {
				s++;
			}
		}
		return s;
	}

	public static boolean isMinorBid(byte bid) {
		if (!isBidIndex(bid)) {
			return false;
		}
		return isMinor(strainOf(bid));
	}

	/**
	 * Only -1 is treated as an empty slot, so every other entry must be a card index 0 to 51 for
	 * suitOf to give a usable array index.
	 */
	public static final byte[] suitLengthsOf(byte[] _allCards) {
		byte[] s = new byte[4];
		for (int i = 0; i < _allCards.length; i++) {
			byte card = _allCards[i];
			if (card != -1) {
				s[suitOf(card)]++;
			}
		}
		return s;
	}

	public static boolean sameStrain(byte first, byte second) {
		if (!isBidIndex(first)) {
			return false;
		}
		if (!isBidIndex(second)) {
			return false;
		}
		return strainOf(first) == strainOf(second);
	}

	/**
	 * Sorts a copy, so the caller's array keeps its order. Cards of the suit are written in the
	 * order sortCards leaves with _asc false, with ranks below the threshold shown as X. Example:
	 * hearts K T 7 3 with rank 10 gives "KTXX".
	 */
	public static final String suitHoldingText(byte _suitIndex, int rank, byte[] cards) {
		StringBuffer holding = new StringBuffer();
		int length = cards.length;
		byte[] sortedCards = new byte[length];
		System.arraycopy(cards, 0, sortedCards, 0, length);
		sortCards(sortedCards, false);
		for (int i = 0; i < cards.length; i++) {
			byte card = sortedCards[i];
			if (card != -1 && suitOf(card) == _suitIndex) {
				holding.append(rankSymbol(sortedCards[i], rank));
			}
		}
		return holding.toString();
	}

	/** Whether the challenger card beats the current card, given the trump suit. */
	public static boolean beats(byte currentCard, byte challenger, byte trump) {
		if (!Deck.isValidCard(challenger)) {
			return false;
		}
		if (!Deck.isValidCard(currentCard)) {
			return true;
		}
		byte challengerSuit = Deck.suitOrder[challenger];
		if (challengerSuit != Deck.suitOrder[currentCard]) {
			return challengerSuit == trump;
		}
		return Deck.rankValues[challenger] > Deck.rankValues[currentCard];
	}

	/**
	 * Suit indexes are 0 to 3; notrump (4) is not a suit here.
	 */
	public static boolean isSuitIndex(byte suitIndex) {
		return isMajor(suitIndex) || isMinor(suitIndex);
	}

	public static String strainSymbol(byte strain) {
		if (strain >= 0 && strain <= 4) {
			return SUIT_SYMBOLS[strain];
		}
		return "";
	}

	/** Compares two texts where a trailing '*' matches any ending. */
	public static boolean matchesPattern(String first, String second) {
		if (first != null && second != null) {
			// When both ends are wild, the shorter stem must be a prefix of the longer. Example:
			// "1S*" and "1S2H*" strip to "1S" and "1S2H", so the result is true. Equal-length
			// stems fall through to the exact comparison below.
			if (first.endsWith("*") && second.endsWith("*")) {
				first = first.substring(0, first.length() - 1);
				second = second.substring(0, second.length() - 1);
				if (first.length() > second.length()) {
					return first.startsWith(second);
				}
				if (second.length() > first.length()) {
					return second.startsWith(first);
				}
			}
			if (first.endsWith("*")) {
				return second.startsWith(first.substring(0, first.length() - 1));
			}
			if (second.endsWith("*")) {
				return first.startsWith(second.substring(0, second.length() - 1));
			}
			return first.equals(second);
		}
		return false;
	}

	/**
	 * Cheapest game bid in the strain: 3NT, four of a major or five of a minor; anything else
	 * gives pass (99).
	 */
	public static byte gameBidIn(byte strain) {
		if (strain == 4) {
			return bidCodeOf(strain, 3);
		}
		if (isMajor(strain)) {
			return bidCodeOf(strain, 4);
		}
		if (isMinor(strain)) {
			return bidCodeOf(strain, 5);
		}
		return 99;
	}

	/**
	 * Hearts (2) gives spades (3); every other value gives hearts (2).
	 */
	public static byte otherMajor(byte suit) {
		if (suit == 2) {
			return 3;
		}
		return 2;
	}

	/**
	 * Valid bid codes run from 10 (1C) to 74 (7NT) with a units digit 0 to 4.
	 */
	public static boolean isBidIndex(byte cardValue) {
		return cardValue >= 10 && cardValue <= 74 && cardValue % 10 <= 4;
	}

	/**
	 * An empty argument list gives false.
	 */
	public static boolean allSuitIndexes(byte... suits) {
		if (suits.length == 0) {
			return false;
		}
		for (int i = 0; i < suits.length; i++) {
			if (!isSuitIndex(suits[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sums 4, 3, 2 and 1 for ace, king, queen and jack over the valid cards.
	 */
	public static int totalHonorPoints(byte[] cards) {
		int s = 0;
		for (int i = 0; i < cards.length; i++) {
			if (Deck.isValidCard(cards[i])) {
				s = honorRankPoints(cards[i]) + s;
			}
		}
		return s;
	}

	/**
	 * Like totalHonorPoints, but counts only cards whose suit is among _suits.
	 */
	public static int honorPointsInSuits(byte[] cards, byte... _suits) {
		int s = 0;
		for (int i = 0; i < cards.length; i++) {
			if (Deck.isValidCard(cards[i]) && ByteUtils.indexOfByte(suitOf(cards[i]), _suits) != -1) {
				s = honorRankPoints(cards[i]) + s;
			}
		}
		return s;
	}

	/**
	 * Honour points of one card: 4 ace, 3 king, 2 queen, 1 jack, 0 otherwise.
	 */
	public static final int honorRankPoints(byte card) {
		if (!Deck.isValidCard(card)) {
			return 0;
		}
		char rankChar = Deck.rankChar(card);
		if (rankChar == 'A') {
			return 4;
		} else if (rankChar == 'Q') {
			return 2;
		} else if (rankChar == 'J') {
			return 1;
		} else if (rankChar == 'K') {
			return 3;
		}
		return 0;
	}

	/**
	 * Builds the bid text, for example "4H" or "3NT" for strain 4, and parses it back; a
	 * non-strain value gives pass (99).
	 */
	public static final byte bidCodeOf(byte suit, int levelInt) {
		if (!isStrainCode(suit)) {
			return 99;
		}
		return parseBid(Integer.toString(levelInt) + SUIT_LETTERS[suit]);
	}

	/**
	 * Clubs have no branch of their own: r stays 0 for a "C" suffix, so "1C" gives 10. A first
	 * character outside 1 to 7 gives -1.
	 */
	public static final byte parseBid(String bidText) {
		if (bidText.equals("PASS")) {
			return 99;
		}
		if (bidText.equals("X")) {
			return 97;
		}
		if (bidText.equals("XX")) {
			return 98;
		}
		char[] bidText2 = bidText.toCharArray();
		int r = 0;
		int bidLevel = bidText2[0] - '0';
		if (bidLevel >= 1 && bidLevel <= 7) {
			String nt = bidText.substring(1, bidText.length());
			if (nt.equals("NT")) {
				r = 4;
			} else if (nt.equals("S")) {
				r = 3;
			} else if (nt.equals("H")) {
				r = 2;
			} else if (nt.equals("D")) {
				r = 1;
			}
			return (byte) (bidLevel * 10 + r);
		}
		return -1;
	}

	public static int countCards(byte[] _hand) {
		int s = 0;
		for (int i = 0; i < _hand.length; i++) {
			if (Deck.isValidCard(_hand[i])) {
				s++;
			}
		}
		return s;
	}

	/**
	 * True for pass, double, redouble and every bid code.
	 */
	public static final boolean isBidCard(byte cardValue) {
		if (cardValue == 99) {
			return true;
		}
		if (cardValue == 97) {
			return true;
		}
		if (cardValue == 98) {
			return true;
		}
		return isBidIndex(cardValue);
	}

	/**
	 * Reads the short form: "X", "R", "3N" (expanded to "3NT") and level plus suit letter.
	 * Anything else, including "P", gives pass (99).
	 */
	public static final byte parseBidText(String bidText) {
		if (bidText.equals("X")) {
			return 97;
		}
		if (bidText.equals("R")) {
			return 98;
		}
		if (bidText.endsWith("N")) {
			return parseBid(bidText.concat("T"));
		}
		if (bidText.matches("[1-7][SHDC]")) {
			return parseBid(bidText);
		}
		return 99;
	}

	/**
	 * Finds the winner of a trick given the led card, the hands still to play
	 * and the cards already played by second and third hand. Returns the
	 * winning position relative to the leader and the winning card.
	 */
	public static final byte[] bestCardsAndSeat(byte winningCard, byte[] secondHand, byte[] thirdHand,
			byte[] fourthHand, byte secondPlayed, byte thirdPlayed) {
		// The led card's suit is handed to beats as its trump argument.
		byte ledSuit = suitOf(winningCard);
		int position;
		if (secondPlayed != -1) {
			if (beats(winningCard, secondPlayed, ledSuit)) {
				winningCard = secondPlayed;
				position = 1;
			} else {
				position = 0;
			}
		} else if (secondHand != null) {
			position = 0;
			// Each card is compared against the running winner, which moves up with every win, so
			// the scan ends on the highest winning card in the hand.
			for (int i = 0; i < secondHand.length; i++) {
				byte card = secondHand[i];
				if (card != -1 && beats(winningCard, card, ledSuit)) {
					winningCard = secondHand[i];
					position = 1;
				}
			}
		} else {
			position = 0;
		}
		if (thirdPlayed != -1) {
			if (beats(winningCard, thirdPlayed, ledSuit)) {
				position = 2;
			} else {
				// From here thirdPlayed holds the card winning so far, not necessarily the card
				// third hand played.
				thirdPlayed = winningCard;
			}
		} else if (thirdHand != null) {
			thirdPlayed = winningCard;
			for (int i = 0; i < thirdHand.length; i++) {
				byte card = thirdHand[i];
				if (card != -1 && beats(thirdPlayed, card, ledSuit)) {
					thirdPlayed = thirdHand[i];
					position = 2;
				}
			}
		} else {
			thirdPlayed = winningCard;
		}
		if (fourthHand != null) {
			for (int i = 0; i < fourthHand.length; i++) {
				byte card = fourthHand[i];
				if (card != -1 && beats(thirdPlayed, card, ledSuit)) {
					thirdPlayed = fourthHand[i];
					position = 3;
				}
			}
		}
		// Position counts from the leader: 0 leader, 1 second, 2 third, 3 fourth.
		return new byte[] { (byte) position, thirdPlayed };
	}

	/**
	 * Strain codes run 0 clubs to 4 notrump.
	 */
	public static boolean isStrainCode(byte suit) {
		return suit == 0 || suit == 1 || suit == 2 || suit == 3 || suit == 4;
	}

	/**
	 * Returns the slot in hands[_index] of the lowest-ranked card whose suit, through
	 * suitIndexMap, equals _card; -1 when there is none.
	 */
	private byte lowestSuitCardIndex(byte _index, byte _card) {
		int lowest = 9999;
		int index = -1;
		for (byte value = 0; value < 13; value++) {
			byte card = hands[_index][value];
			if (card != -1) {
				byte rank = Deck.rankValues[card];
				if (rank < lowest && suitIndexMap[Deck.suitRanks[card]] == _card) {
					index = value;
					lowest = rank;
				}
			}
		}
		return (byte) index;
	}

	/**
	 * Walks the round in play order from the leader, and each valid card that beats the running
	 * winner under the contract strain takes over. Seats that have not played are skipped. Rounds
	 * outside 0 to 12 give -1.
	 */
	public final byte trickWinnerSeat(byte round) {
		if (round >= 0 && round <= 12) {
			byte leader = trickLeader(round);
			byte trump = contractStrain();
			byte winner;
			if (Deck.isValidCard(playedCardAt(nextSeat(leader), round))
					&& beats(playedCardAt(leader, round), playedCardAt(nextSeat(leader), round), trump)) {
				winner = nextSeat(leader);
			} else {
				winner = leader;
			}
			if (Deck.isValidCard(playedCardAt(partnerSeat(leader), round))
					&& beats(playedCardAt(winner, round), playedCardAt(partnerSeat(leader), round), trump)) {
				winner = partnerSeat(leader);
			}
			return Deck.isValidCard(playedCardAt(previousSeat(leader), round))
					&& beats(playedCardAt(winner, round), playedCardAt(previousSeat(leader), round), trump)
							? previousSeat(leader)
							: winner;
		}
		return -1;
	}

	/**
	 * True for spades of at least _least with four hearts, or four spades with hearts of at least
	 * _least; with _least 5, a 5-4 hand in either order qualifies.
	 */
	public boolean hasTwoSuitsAtLeast(byte _index, int _least) {
		if (suitLength(_index, (byte) 3) >= _least && suitLength(_index, (byte) 2) >= 4) {
			return true;
		}
		return suitLength(_index, (byte) 3) >= 4 && suitLength(_index, (byte) 2) >= _least;
	}

	/**
	 * Checks in order: valid card, board still in play, held by the seat to move, then
	 * suit-following. The leader may play anything. A follower must play the led suit unless
	 * suitLengths shows none of it left.
	 */
	public boolean isPlayable(byte _card) {
		if (!Deck.isValidCard(_card)) {
			return false;
		}
		if (isBoardFinished()) {
			return false;
		}
		if (!isInPlay()) {
			return false;
		}
		byte currentSeat = currentPlayer();
		if (!hasCards(currentSeat, _card)) {
			return false;
		}
		if (currentSeat == currentLeader()) {
			return true;
		}
		byte ledSuit = suitOf(ledCard());
		if (isVoid(currentSeat, ledSuit)) {
			return true;
		}
		return suitOf(_card) == ledSuit;
	}

	public byte bidLevelAt(int _index) {
		return levelOf(cardAt(_index));
	}

	/**
	 * Lowest remaining card of the suit in the seat's hand, or -1 if the seat has none.
	 */
	public final byte cardOfSuitAt(byte seat, byte suit) {
		byte index = lowestSuitCardIndex(seat, suit);
		if (index == -1) {
			return -1;
		}
		return hands[seat][index];
	}

	/** Suits in the given order, without the strains already bid up to the index. */
	public LinkedList bidCandidates(byte _index, byte _order) {
		LinkedList _results = new LinkedList();
		byte lastBid = lastBidBefore(_index);
		boolean noTrump = isNoTrump(lastBid);
		byte start;
		if (!noTrump && isBidIndex(lastBid)) {
			start = (byte) ((strainOf(lastBid) + 1) % 4);
		} else {
			start = 0;
		}
		switch (_order) {
			case 0:
				_results.add(Byte.valueOf((byte) 0));
				_results.add(Byte.valueOf((byte) 1));
				_results.add(Byte.valueOf((byte) 2));
				_results.add(Byte.valueOf((byte) 3));
				break;
			case 1:
				_results.add(Byte.valueOf((byte) 3));
				_results.add(Byte.valueOf((byte) 2));
				_results.add(Byte.valueOf((byte) 1));
				_results.add(Byte.valueOf((byte) 0));
				break;
			case 2:
				for (int i = 0; i < 4; i++) {
					_results.add(Byte.valueOf((byte) ((start + i) % 4)));
				}
				break;
			case 3:
				_results.add(Byte.valueOf((byte) 2));
				_results.add(Byte.valueOf((byte) 3));
				break;
			case 4:
				_results.add(Byte.valueOf((byte) 3));
				_results.add(Byte.valueOf((byte) 2));
				break;
			case 5:
				for (int i = 0; i < 4; i++) {
					byte suit = (byte) ((start + i) % 4);
					if (isMajor(suit)) {
						_results.add(Byte.valueOf(suit));
					}
				}
				break;
			case 6:
				_results.add(Byte.valueOf((byte) 0));
				_results.add(Byte.valueOf((byte) 1));
				break;
			case 7:
				_results.add(Byte.valueOf((byte) 1));
				_results.add(Byte.valueOf((byte) 0));
				break;
			case 8:
				for (int i = 0; i < 4; i++) {
					byte suit = (byte) ((start + i) % 4);
					if (isMinor(suit)) {
						_results.add(Byte.valueOf(suit));
					}
				}
				break;
			default:
				return _results;
		}
		for (int i = 0; i <= _index; i++) {
			if (isSuitBid(cardAt(i))) {
				// remove with a Byte object removes by value, so every suit already bid by anyone
				// up to _index drops out.
				_results.remove(Byte.valueOf(strainOf(cardAt(i))));
			}
		}
		return _results;
	}

	public boolean hasBothMinors(byte seat, int minLength) {
		return suitLength(seat, (byte) 1) >= minLength && suitLength(seat, (byte) 0) >= minLength;
	}

	/** Whether the seat may play the card without revoking. */
	public boolean isWinningCard(byte _card, byte _seat) {
		byte round = currentRound();
		byte seat = trickLeader(round);
		// Checked after the round and leader are read; only the result, not those reads, depends
		// on this check.
		if (_card == -1) {
			return false;
		}
		// An empty trick (playIndex + 1 a multiple of 4) has no led suit, so any card is allowed.
		if ((playIndex + 1) % 4 == 0) {
			return true;
		}
		byte suit;
		try {
			// Reads the leader's card for this round; if it is -1, indexing Deck.suitRanks throws
			// and the method answers false.
			suit = suitIndexMap[Deck.suitRanks[playedCards[seat][round]]];
		} catch (Exception _e) {
			return false;
		}
		if (suitIndexMap[Deck.suitRanks[_card]] == suit) {
			return true;
		}
		// Only the first cardsPerHand - round slots are live, the region playCard keeps filled.
		for (byte m = 0; m < cardsPerHand - round; m++) {
			byte card = hands[_seat][m];
			if (card != -1 && suitIndexMap[Deck.suitRanks[card]] == suit) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Joins bidShortText for every call, for example "1SP2HPPP", a form setBidding reads back.
	 */
	public final String auctionString() {
		byte last = historyIndex;
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i <= last; i++) {
			builder.append(bidShortText(cardAt(i)));
		}
		return builder.toString();
	}

	public final LinkedList defaultBidCandidates(int index) {
		return bidCandidates((byte) index, (byte) 0);
	}

	/**
	 * True when _count is the seat opposite declarer; false when no declarer is set or the
	 * argument is negative.
	 */
	public boolean isPartnerTurn(byte _count) {
		if (_count < 0) {
			return false;
		}
		int seat = declarer;
		if (seat < 0) {
			return false;
		}
		seat += 2;
		return _count == seat % 4;
	}

	/**
	 * Adds one for each letter in the string that the seat holds in that suit in the dealt hand;
	 * "AKQJT" on spades A Q T 2 gives 3.
	 */
	public int countMatchingCards(byte _index, byte _suitIndex, String allSuits) {
		if (!isSeat(_index)) {
			return 0;
		}
		if (!isSuitIndex(_suitIndex)) {
			return 0;
		}
		int l3 = 0;
		for (int e = 0; e < allSuits.length(); e++) {
			int count = e + 1;
			if (holdsInSuit(_index, _suitIndex, allSuits.substring(e, count), 1)) {
				l3++;
			}
		}
		return l3;
	}

	public String vulnerabilityText() {
		byte s = vulnerabilityCode();
		return s >= 0 && s < 4 ? Deal.VULNERABILITY_NAMES[s] : "N/A";
	}

	/**
	 * True once a real contract exists but before any card is played.
	 */
	public final boolean isContractSet() {
		byte current = contract;
		return current != -1 && current != 99 && playIndex == -1;
	}

	/**
	 * Based on suitLengths, so it reflects cards already played.
	 */
	public boolean isVoid(byte _index, byte _suit) {
		return suitLength(_index, _suit) == 0;
	}

	/**
	 * Without a deal the board is treated as vulnerability code 0.
	 */
	public byte vulnerabilityCode() {
		if (deal == null) {
			return 0;
		} else {
			return deal.vulnerability;
		}
	}

	/**
	 * True when the seat to move sits just before this trick's leader, so it plays fourth.
	 */
	public final boolean isLastToPlay() {
		boolean inPlay = isInPlay();
		if (!inPlay) {
			return false;
		}
		return previousSeat(currentLeader()) == currentPlayer();
	}

	/** Whether the viewer can tell that the seat holds no cards of the suit. */
	public boolean isVoidKnown(byte _viewer, byte _seat, byte _suit) {
		if (isBoardFinished()) {
			return true;
		}
		if (!isInPlay()) {
			return false;
		}
		// The hand opposite declarer is visible to everyone, and a viewer sees its own hand, so
		// both cases answer from the actual holding.
		if (isPartnerTurn(_seat)) {
			return isVoid(_seat, _suit);
		}
		if (_viewer == _seat) {
			return isVoid(_seat, _suit);
		}
		int played = 0;
		for (byte i = 0; i <= playIndex; i++) {
			byte c = cardOfPlay(i);
			if (Deck.isValidCard(c) && suitOf(c) == _suit) {
				played++;
			}
		}
		int known = suitLength(_viewer, _suit) + played;
		// If the viewer's remaining cards, the cards played and (unless the viewer is that hand)
		// the hand opposite declarer account for all 13 cards of the suit, the seat cannot hold
		// any. Example: 5 in hand, 4 opposite declarer and 4 played make 13.
		if ((!isPartnerTurn(_viewer) ? known + suitLength(declarerPartner(), _suit) : known) >= 13) {
			return true;
		}
		return hasShownOut(_seat, _suit);
	}

	/**
	 * Finds the nearest bid before _index and measures with bidStepsBetween; 1H then 3S gives 2.
	 * Returns -1 when the call is not a bid or no earlier bid exists.
	 */
	public int jumpSizeAt(int _index) {
		byte bid = cardAt(_index);
		if (!isBidIndex(bid)) {
			return -1;
		}
		for (int i = _index - 1; i >= 0; i--) {
			if (isBidIndex(cardAt(i))) {
				return bidStepsBetween(cardAt(i), bid);
			}
		}
		return -1;
	}

	/**
	 * Tricks for the seat's side, including claimed ones.
	 */
	public final int tricksTaken(byte seat) {
		if (seat < 0) {
			return 0;
		}
		int side = seat % 2;
		return trickCounts[side] + claimCounts[side];
	}

	public boolean isVulnerable(byte _index) {
		Deal current = deal;
		if (current == null) {
			return false;
		}
		return matchesParity(current.vulnerability, _index);
	}

	public final boolean hasFourCardMajor(byte seat) {
		return hasMajorOfLength(seat, 4);
	}

	/**
	 * Finished when passed out, when won and claimed tricks reach 13, or when the 52nd card (index
	 * 51) has been played.
	 */
	public final boolean isBoardFinished() {
		if (contract == 99) {
			return true;
		}
		int tricks = trickCounts[0] + trickCounts[1];
		if (tricks + claimCounts[0] + claimCounts[1] >= 13) {
			return true;
		}
		return playIndex >= 51;
	}

	/**
	 * Scans back from _index inclusive; -1 when no bid is found.
	 */
	public byte lastBidBefore(byte _index) {
		for (byte s = _index; s >= 0; s--) {
			if (isBidIndex(cardAt(s))) {
				return cardAt(s);
			}
		}
		return -1;
	}

	public final boolean hasBareHonor(byte seat) {
		for (byte i = 0; i <= 3; i++) {
			// With threshold 10 the low cards show as X and lengthen the text, so only a bare K, Q
			// or J, or a bare Q J, matches exactly.
			if (handSuitText(seat, i, 10).matches("(K|Q|J|QJ)")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * pointsOf must lie within _level and _minGraphLevel. At the lower edge, honorCount in thirds
	 * (i2 whole points, i3 remainder minus one) must exceed the level or equal it with remainder
	 * 2. At the upper edge, with _scaleHeight, it must stay below that bound or equal it with
	 * remainder 0. Example: range 12 to 14 with 12 points rejects an honorCount of 37 (12, i3 0)
	 * and accepts 38 (12, i3 1).
	 */
	public boolean isLevelInRange(byte suitSymbol, int _level, int _minGraphLevel, boolean _scaleHeight) {
		int i1 = pointsOf(suitSymbol);
		if (i1 >= _level && i1 <= _minGraphLevel) {
			int i2 = honorCount(suitSymbol) / 3;
			int i3 = honorCount(suitSymbol) % 3 - 1;
			if (i1 == _level) {
				if (i2 < _level) {
					return false;
				}
				if (i2 == _level && i3 <= 0) {
					return false;
				}
			}
			if (i1 == _minGraphLevel && _scaleHeight) {
				if (i2 > _minGraphLevel) {
					return false;
				}
				if (i2 == _minGraphLevel && i3 >= 0) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * -1 when only the seat's side is vulnerable, 1 when only the opponents are, 0 when equal.
	 */
	public final byte vulnerabilityBalance(byte seat) {
		if (isVulnerable(seat) && !isVulnerable(nextSeat(seat))) {
			return -1;
		}
		if (!isVulnerable(seat) && isVulnerable(nextSeat(seat))) {
			return 1;
		}
		return 0;
	}

	public byte strainAt(int i) {
		return strainOf(cardAt(i));
	}

	/**
	 * Clamps the index to the last call, then returns the seat of the nearest bid at or before it,
	 * or -1.
	 */
	public final byte lastBidderBefore(byte index) {
		int i = index;
		if (i < 0) {
			return -1;
		}
		byte last = historyIndex;
		if (i > last) {
			i = last;
		}
		for (; i >= 0; i--) {
			if (isBidIndex(cardAt(i))) {
				return seatOfIndex((byte) i);
			}
		}
		return -1;
	}

	/**
	 * Reads the dealt hands in deal, so cards already played still count.
	 */
	public boolean holdsInSuit(byte _index, byte _cards, String _suit, int _above) {
		if (!isSuitIndex(_cards)) {
			return false;
		}
		return hasEnoughMatches(deal.hands[_index], suitLetter(_cards), _suit, _above);
	}

	/**
	 * levelOf of a strain code 0 to 4 is 0, so the result is the cheapest legal level in that
	 * strain plus _above. Example: after 1S, hearts with _above 1 finds 2H and returns 3H. Beyond
	 * level 7, or with _above outside 0 to 2, it gives pass (99).
	 */
	public byte bidAbove(byte _index, int _above) {
		if (_above >= 0 && _above <= 2) {
			if (!isStrainCode(_index)) {
				return 99;
			}
			byte next = nextBidOf(_index);
			if (next == 99) {
				return 99;
			}
			int base = levelOf(next) + _above;
			if (base > 7) {
				return 99;
			}
			return bidCodeOf(_index, levelOf(_index) + base);
		}
		return 99;
	}

	/** Positive offsets count from the start of the auction, others back from the last call. */
	public byte historyAt(int i) {
		// Positive offsets are 1-based: 1 is the first call. 0 gives the last call and -2 the
		// third from the end; out-of-range offsets give -1.
		if (i > 0) {
			int index = i - 1;
			if (index > historyIndex) {
				return -1;
			}
			return history[index];
		}
		byte last = historyIndex;
		if (last + i >= 0 && last + i < history.length) {
			return history[last + i];
		}
		return -1;
	}

	/**
	 * Returns the first suit in the given order whose remaining length reaches minLength, or -1.
	 */
	public byte firstSuitWithLength(byte seat, LinkedList preferredSuits, int minLength) {
		for (int i = 0; i < preferredSuits.size(); i++) {
			if (suitLength(seat, (Byte) preferredSuits.get(i)) >= minLength) {
				return (Byte) preferredSuits.get(i);
			}
		}
		return -1;
	}

	public final boolean holdsCards(byte seat, char suit, String ranks, int minCount) {
		return hasEnoughMatches(deal.hands[seat], suit, ranks, minCount);
	}

	/**
	 * Compares call _base with the first code, _base - 1 with the second, and so on backward; an
	 * empty list gives true.
	 */
	public boolean lastCardsMatch(int _base, byte... _pairs) {
		for (int i = 0; i < _pairs.length; i++) {
			if (cardAt(_base - i) != _pairs[i]) {
				return false;
			}
		}
		return true;
	}

	public final byte aceInHand(byte seat) {
		for (int i = 0; i < hands[seat].length; i++) {
			byte card = hands[seat][i];
			if (card != -1 && Deck.rankChar(card) == 'A') {
				return hands[seat][i];
			}
		}
		return -1;
	}

	/**
	 * Two keyed sorts with _asc false, first on the suit index and then on length, put the longest
	 * suits first. If the top two have equal length, betterSuit decides which comes first. _rank 1
	 * to 4 picks that place; other values return the first place.
	 */
	public byte suitByRank(byte _seat, int _rank) {
		byte[] cards = suitLengthsOf(hands[_seat]);
		byte[] ranks = { 0, 1, 2, 3 };
		ByteUtils.sortByMappedKey(ranks, 3, false, new byte[] { 0, 1, 2, 3 });
		ByteUtils.sortByMappedKey(ranks, 3, false, cards);
		if (suitLength(_seat, ranks[0]) == suitLength(_seat, ranks[1])) {
			byte better = betterSuit(_seat, ranks[0], ranks[1]);
			byte second = ranks[1];
			if (better == second) {
				byte first = ranks[0];
				ranks[0] = second;
				ranks[1] = first;
			}
		}
		if (_rank > 0 && _rank <= 4) {
			return ranks[_rank - 1];
		}
		return ranks[0];
	}

	/**
	 * Every listed card must be valid and still in the seat's hand; no cards gives true.
	 */
	public boolean hasCards(byte _seat, byte... _cards) {
		for (int i = 0; i < _cards.length; i++) {
			if (!Deck.isValidCard(_cards[i])) {
				return false;
			}
			if (ByteUtils.indexOfByte(_cards[i], hands[_seat]) == -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Needs at least three calls, the last two being passes.
	 */
	public boolean isAllPassEnd() {
		byte last = historyIndex;
		return last >= 2 && cardAt(last) == 99 && cardAt(last - 1) == 99;
	}

	public byte historyCardAt(byte index) {
		return cardAt(index);
	}

	/**
	 * k-th highest remaining card of the suit in the seat's hand, via cardInSuitAt; -1 when out of
	 * range.
	 */
	public byte cardByRank(byte _index, byte _suitIndex, int _kth) {
		if (_suitIndex >= 0 && _suitIndex <= 3 && _kth >= 1 && _kth <= 13) {
			return cardInSuitAt(_suitIndex, _kth, hands[_index]);
		}
		return -1;
	}

	public float handPoints(byte _index) {
		if (!isSeat(_index)) {
			return 0;
		}
		return honorPoints(hands[_index]);
	}

	/**
	 * 0-based access to the auction; historyAt with index + 1 does the bounds check, and negative
	 * indexes give -1.
	 */
	public byte cardAt(int index) {
		if (index < 0) {
			return -1;
		}
		return historyAt(index + 1);
	}

	/**
	 * 24 less the given value and the seat's honorPoints count; an invalid seat gives 0.
	 */
	public float remainingPoints(byte _count, float _value) {
		if (!isSeat(_count)) {
			return 0;
		}
		return 24.0F - _value - handPoints(_count);
	}

	public boolean hasTwoSuitsLong(byte _index) {
		return suitLength(_index, (byte) 2) >= 4 && suitLength(_index, (byte) 3) >= 4;
	}

	/**
	 * Does not test suit-following; isPlayable and isWinningCard do that. The card must lie in the
	 * mover's live slots 0 to cardsPerHand - round - 1. Example: round 0 playing slot 4 moves slot
	 * 12 into slot 4 and empties slot 12.
	 */
	public boolean playCard(byte cardToPlay) {
		byte round = currentRound();
		byte seatIndex = currentPlayer();
		if (cardToPlay == -1) {
			return false;
		}
		int cardIdx = 0;
		while (true) {
			if (cardIdx >= cardsPerHand - round) {
				return false;
			}
			byte card = hands[seatIndex][cardIdx];
			if (card != -1 && card == cardToPlay) {
				break;
			}
			cardIdx++;
		}
		byte[] hand = hands[seatIndex];
		if (cardIdx != cardsPerHand - round - 1) {
			hand[cardIdx] = hand[cardsPerHand - round - 1];
		}
		hand[cardsPerHand - round - 1] = -1;
		suitLengths[seatIndex][suitOf(cardToPlay)]--;
		playedCards[seatIndex][round] = cardToPlay;
		// Before the increment, playIndex + 2 is the new card's index plus one, so this fires on
		// the fourth card of a trick. The winner is stored now, while currentRound still names
		// this round and before trickLeader needs it for the next.
		if ((playIndex + 2) % 4 == 0) {
			byte winnerSeat = trickWinnerSeat(round);
			trickWinners[round] = winnerSeat;
			trickCounts[winnerSeat % 2]++;
		}
		sortCards(hands[seatIndex], true);
		// Incremented last so currentRound and currentPlayer above still refer to the card just
		// placed.
		playIndex++;
		return true;
	}

	public final boolean hasMajorOfLength(byte seat, int length) {
		return suitLength(seat, (byte) 2) >= length || suitLength(seat, (byte) 3) >= length;
	}

	/**
	 * True if the seat made a notrump bid at or before call index.
	 */
	public final boolean hasBidNoTrump(byte seat, byte index) {
		for (byte i = 0; i <= index; i++) {
			if (seatOfIndex(i) == seat && isNoTrump(cardAt(i))) {
				return true;
			}
		}
		return false;
	}

	/** Appends calls written as P, X, R, or level plus C, D, H, S or N. */
	public final void setBidding(String bids) {
		if (bids == null) {
			return;
		}
		// "0" and an empty string mean no calls. Parsing stops silently at the first illegal or
		// unreadable call, when the auction ends or when history is full; calls appended before
		// that stay. Example: "1SP2HPPP" appends seven calls.
		if (!bids.equals("0") && !bids.equals("")) {
			StringBuilder builder = new StringBuilder(bids);
			while (builder.length() > 0) {
				if (historyIndex >= history.length - 1) {
					return;
				}
				if (isBiddingEnded()) {
					return;
				}
				// A pass is appended without an isLegalBid check.
				if (builder.toString().startsWith("P")) {
					addToHistory((byte) 99);
					builder.delete(0, 1);
					continue;
				}
				if (builder.toString().startsWith("X")) {
					if (!isLegalBid((byte) 97)) {
						return;
					}
					addToHistory((byte) 97);
					builder.delete(0, 1);
					continue;
				}
				if (builder.toString().startsWith("R")) {
					if (!isLegalBid((byte) 98)) {
						return;
					}
					addToHistory((byte) 98);
					builder.delete(0, 1);
					continue;
				}
				if (!builder.substring(0, 1).matches("[1-7]")) {
					return;
				}
				if (builder.length() < 2) {
					return;
				}
				if (builder.substring(1, 2).matches("[CDHS]")) {
					if (!isLegalBid(parseBid(builder.substring(0, 2)))) {
						return;
					}
					addToHistory(parseBid(builder.substring(0, 2)));
					builder.delete(0, 2);
					continue;
				}
				// A level followed by "N" is expanded to the "NT" form parseBid expects, so "3N"
				// becomes 3NT.
				if (!builder.toString().substring(1, 2).equals("N")) {
					return;
				}
				if (!isLegalBid(parseBid(builder.substring(0, 2) + "T"))) {
					return;
				}
				addToHistory(parseBid(builder.substring(0, 2) + "T"));
				builder.delete(0, 2);
			}
		}
	}

	/**
	 * Card the seat played in round _temp, or -1 for an invalid seat or round.
	 */
	public byte playedCardAt(byte _index, byte _temp) {
		if (!isSeat(_index)) {
			return -1;
		}
		if (_temp >= 0 && _temp < 13) {
			return playedCards[_index][_temp];
		}
		return -1;
	}

	/**
	 * Lowest level at which a new bid may come: 1 with no bid, the same level after a suit bid
	 * (higher strains remain), the next level after notrump, and -1 after 7NT.
	 */
	public final byte minimumNextLevel() {
		byte lastBid = lastBidBefore(historyIndex);
		if (lastBid == -1) {
			return 1;
		}
		if (lastBid == parseBid("7NT")) {
			return -1;
		}
		if (strainCode(lastBid) == 4) {
			return (byte) (tricksOf(lastBid) + 1);
		}
		return tricksOf(lastBid);
	}

	public final boolean hasShortSuit(byte seat) {
		return hasVoid(seat) || hasSingleton(seat);
	}

	public final boolean hasSideBidNoTrump(byte seat, byte index) {
		return hasBidNoTrump(seat, index) || hasBidNoTrump(partnerSeat(seat), index);
	}

	/**
	 * Does nothing until the auction has ended. On a passed-out board declarer becomes -1 and
	 * contract 99.
	 */
	public final void finishBidding() {
		if (isBiddingEnded()) {
			setDeclarer(findDeclarer());
			contract = finalContract();
			contractModifier = doubledState();
		}
	}

	/**
	 * Play index i belongs to round i / 4; seatOfPlay turns its place in the trick into a seat.
	 */
	public final byte cardOfPlay(byte index) {
		if (index >= 0 && index <= 51) {
			byte round = (byte) (index / 4);
			return playedCardAt(seatOfPlay(index), round);
		}
		return -1;
	}

	/**
	 * Tries levels upward from minimumNextLevel and returns the first legal bid in the strain;
	 * pass (99) when none is legal.
	 */
	public byte nextBidOf(byte _index) {
		if (!isStrainCode(_index)) {
			return 99;
		}
		for (int level = minimumNextLevel(); level <= 7; level++) {
			if (isLegalBid(bidCodeOf(_index, level))) {
				return bidCodeOf(_index, level);
			}
		}
		return 99;
	}

	/**
	 * True if the dealt hand has an ace in any suit other than the given one.
	 */
	public final boolean hasOutsideAce(byte seat, byte suit) {
		if (!isSeat(seat)) {
			return false;
		}
		for (byte i = 0; i <= 3; i++) {
			if (i != suit && holdsInSuit(seat, i, "A", 1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks the last call and every second one before it, which all belong to one seat's side,
	 * for pass or double; an empty auction gives true.
	 */
	public final boolean allPassOrDouble() {
		for (byte i = historyIndex; i >= 0; i -= 2) {
			if (cardAt(i) != 99 && cardAt(i) != 97) {
				return false;
			}
		}
		return true;
	}

	public final void setDeclarer(byte seat) {
		this.declarer = seat;
		// The opening lead comes from the seat after declarer.
		firstLeader = nextSeat(seat);
	}

	/**
	 * Defenders need 13 - (level + 6) + 1 = 8 - level tricks to beat the contract; this is what
	 * they still need. Example: 4S with one defensive trick gives 3.
	 */
	public int tricksAvailable() {
		if (!isInPlay()) {
			return 0;
		}
		return 8 - tricksOf(contract) - tricksTaken(oppositeParity(declarer));
	}

	/**
	 * True if the dealt hand holds an ace or king in any suit other than the given one.
	 */
	public final boolean hasOutsideTopHonor(byte seat, byte suit) {
		if (!isSeat(seat)) {
			return false;
		}
		if (!isSuitIndex(suit)) {
			return false;
		}
		for (byte i = 0; i <= 3; i++) {
			if (i != suit && holdsInSuit(seat, i, "AK", 1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks back from the clamped index and fails on any call by the other side that is not a
	 * pass, or a double when allowDouble is false. A negative index gives true.
	 */
	public final boolean opponentsPassed(byte seat, byte index, boolean allowDouble) {
		int i = index;
		if (i < 0) {
			return true;
		}
		byte last = historyIndex;
		if (i > last) {
			i = last;
		}
		for (; i >= 0; i--) {
			if (seat % 2 != seatOfIndex((byte) i) % 2 && cardAt(i) != 99 && (cardAt(i) != 97 || !allowDouble)) {
				return false;
			}
		}
		return true;
	}

	/** Replays the card play from two-character card codes; "*" plus a hex count records a claim. */
	public final void setPlay(String play) {
		if (play == null) {
			return;
		}
		if (contract == 99) {
			return;
		}
		// A passed-out board, an empty text or an odd length leaves the state untouched.
		if (play.length() == 0) {
			return;
		}
		if (play.length() % 2 != 0) {
			return;
		}
		// Clears only the play records; hands must already hold the full deal, for example from
		// restoreHands, or playCard will not find the cards.
		playIndex = -1;
		ByteUtils.fillBytes2D(playedCards, (byte) -1);
		ByteUtils.fillBytes((byte) -1, trickWinners);
		ByteUtils.fillBytes((byte) 0, trickCounts);
		ByteUtils.fillBytes((byte) 0, claimCounts);
		for (int i = 0; i < play.length() / 2; i++) {
			int start = i * 2;
			int next = start + 1;
			if (play.substring(start, next).equals("*")) {
				int end = start + 2;
				// A claim must be the last two characters of the text.
				if (play.length() != end) {
					return;
				}
				int claimed;
				try {
					claimed = Integer.parseInt(play.substring(next, end), 16);
				} catch (Exception e) {
					return;
				}
				byte seat = declarer;
				int side = seat % 2;
				claimCounts[side] = (byte) claimed;
				int otherSide = (seat + 1) % 2;
				// The other side gets whatever remains of 13. Example: 8 tricks split 5 and 3 with
				// a claim of 4 leaves 13 - 5 - 3 - 4 = 1.
				claimCounts[otherSide] = (byte) (13 - trickCounts[side] - trickCounts[otherSide] - claimed);
			} else {
				int end = start + 2;
				byte card;
				try {
					card = Deck.parseCard(play.substring(start, end));
					// An unparseable or out-of-range card ends the replay with the earlier cards
					// kept.
					if (card < 0 || card > 51) {
						return;
					}
				} catch (Exception e) {
					return;
				}
				playCard(card);
			}
		}
	}

	/**
	 * Declarer's side target of level + 6 less tricks taken; it goes negative once overtricks are
	 * made.
	 */
	public final int declarerTricksNeeded() {
		if (!isInPlay()) {
			return 0;
		}
		return tricksOf(contract) + 6 - tricksTaken(declarer);
	}

	public final boolean hasSingleton(byte seat) {
		if (suitLengthOf(seat, 'S') == 1) {
			return true;
		}
		if (suitLengthOf(seat, 'H') == 1) {
			return true;
		}
		if (suitLengthOf(seat, 'D') == 1) {
			return true;
		}
		return suitLengthOf(seat, 'C') == 1;
	}

	/** Counts cards of the given rank in the hand, or all cards for '*'. */
	public final int countRank(byte seat, char rank) {
		int count = 0;
		for (int i = 0; i < hands[seat].length; i++) {
			byte card = hands[seat][i];
			if (card != -1 && (Deck.rankChar(card) == rank || rank == '*')) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Length comes from remaining cards and the K or Q test from the dealt hand, so a king or
	 * queen already played can still count.
	 */
	public final boolean hasShortKingQueen(byte seat) {
		for (byte i = 0; i <= 3; i++) {
			if (suitLength(seat, i) < 2 && holdsInSuit(seat, i, "KQ", 1)) {
				return true;
			}
		}
		return false;
	}

	public final boolean isNoTrumpAt(byte index) {
		if (index <= historyIndex && index >= 0) {
			return isNoTrump(cardAt(index));
		}
		return false;
	}

	/**
	 * Clears the last call and its mark and steps the index back; an empty auction is left alone.
	 * contract and declarer are not recomputed.
	 */
	public void removeLastHistory() {
		int i = historyIndex;
		if (i <= -1) {
			return;
		}
		history[i] = 0;
		historyMarks[i] = false;
		i--;
		historyIndex = (byte) i;
	}

	/**
	 * Four passes at the end give a passed-out board (99); otherwise the last bid of the ended
	 * auction.
	 */
	public byte finalContract() {
		byte index = historyIndex;
		if (!isBiddingEnded()) {
			return -1;
		}
		if (lastCardsMatch(index, (byte) 99, (byte) 99, (byte) 99, (byte) 99)) {
			return 99;
		}
		return lastBidBefore(historyIndex);
	}

	/**
	 * Non-suits count as held. Ace alone, both K and Q, all of Q J T, or all of J T 9 8 qualify.
	 * When _nested is false, weaker holdings qualify with length: K with 2+, Q J with 3+, J T 9
	 * with 4+, Q T with 4+. Honours come from the dealt hand and length from remaining cards.
	 */
	public boolean isSafeHolding(byte _index, byte _cards, boolean _nested) {
		if (!isSuitIndex(_cards)) {
			return true;
		}
		if (holdsInSuit(_index, _cards, "A", 1)) {
			return true;
		}
		if (holdsInSuit(_index, _cards, "KQ", 2)) {
			return true;
		}
		if (holdsInSuit(_index, _cards, "QJT", 3)) {
			return true;
		}
		if (holdsInSuit(_index, _cards, "JT98", 4)) {
			return true;
		}
		if (_nested) {
			return false;
		}
		if (holdsInSuit(_index, _cards, "K", 1)
				&& suitLength(_index, _cards) >= 2) {
			return true;
		}
		if (holdsInSuit(_index, _cards, "QJ", 2)
				&& suitLength(_index, _cards) >= 3) {
			return true;
		}
		if (holdsInSuit(_index, _cards, "JT9", 3)
				&& suitLength(_index, _cards) >= 4) {
			return true;
		}
		return holdsInSuit(_index, _cards, "QT", 2)
				&& suitLength(_index, _cards) >= 4;
	}

	/**
	 * Rule of eleven on the opening lead: whether more cards above the lead
	 * are visible to the seat than the rule allows.
	 */
	public boolean passesRuleOfEleven(byte _partnerSeat) {
		boolean inPlay = isInPlay();
		if (!inPlay) {
			return true;
		}
		// Round 0 with a complete trick can only mean playIndex -1, so no lead exists yet.
		if (currentRound() == 0 && isTrickComplete()) {
			return true;
		}
		byte leader = leftOfDeclarer();
		byte lead = playedCardAt(leader, (byte) 0);
		if (!Deck.isValidCard(lead)) {
			return true;
		}
		// Cards above the lead held by the other three hands under the rule; a lead of 7 gives 4,
		// and an ace gives a negative count.
		int higher = 11 - Deck.rankValues[lead];
		if (higher < 0) {
			return true;
		}
		byte dummy = declarerPartner();
		byte declarerSeat = declarer;
		if (_partnerSeat == leader) {
			byte[] hand = deal.hands[leader];
			// For the leader, true unless the lead is the fourth-highest card of its suit in the
			// dealt hand.
			return cardInSuitAt(suitOf(lead), 4, hand) != lead;
		}
		byte leaderPartner = partnerSeat(leader);
		// Third hand counts higher cards of the led suit in its own remaining hand, in the hand
		// opposite declarer and among cards played by other seats. More than the allowed number
		// gives true.
		if (_partnerSeat == leaderPartner) {
			int count = 0;
			for (int i = 0; i < hands[_partnerSeat].length; i++) {
				byte card = hands[_partnerSeat][i];
				if (Deck.isValidCard(card) && Deck.sameSuit(lead, card) && beats(lead, card, (byte) 4)) {
					count++;
				}
			}
			for (int i = 0; i < hands[dummy].length; i++) {
				byte card = hands[dummy][i];
				if (Deck.isValidCard(card) && Deck.sameSuit(lead, card) && beats(lead, card, (byte) 4)) {
					count++;
				}
			}
			for (byte i = 0; i <= playIndex; i++) {
				if (seatOfPlay(i) != leader) {
					byte card = cardOfPlay(i);
					if (Deck.isValidCard(card) && Deck.sameSuit(lead, card) && beats(lead, card, (byte) 4)) {
						count++;
					}
				}
			}
			return count > higher;
		}
		// Every other seat counts the same way with declarer's remaining hand in place of third
		// hand's.
		int count = 0;
		for (int i = 0; i < hands[declarerSeat].length; i++) {
			byte card = hands[declarerSeat][i];
			if (Deck.isValidCard(card) && Deck.sameSuit(lead, card) && beats(lead, card, (byte) 4)) {
				count++;
			}
		}
		for (int i = 0; i < hands[dummy].length; i++) {
			byte card = hands[dummy][i];
			if (Deck.isValidCard(card) && Deck.sameSuit(lead, card) && beats(lead, card, (byte) 4)) {
				count++;
			}
		}
		for (byte i = 0; i <= playIndex; i++) {
			if (seatOfPlay(i) != leader) {
				byte card = cardOfPlay(i);
				if (Deck.isValidCard(card) && Deck.sameSuit(lead, card) && beats(lead, card, (byte) 4)) {
					count++;
				}
			}
		}
		return count > higher;
	}

	/**
	 * Reverses playCard: playIndex moves back first so currentRound and currentPlayer point at the
	 * undone card's round and seat. Returns that card, or -1 when nothing has been played.
	 */
	public final byte undoPlay() {
		byte index = playIndex;
		if (index < 0) {
			return -1;
		}
		playIndex = (byte) (index - 1);
		byte round = currentRound();
		byte seat = currentPlayer();
		// True when the undone card was the fourth of its trick; the winner is read before its
		// entry is cleared.
		if ((playIndex + 2) % 4 == 0) {
			int side = trickWinners[round] % 2;
			trickCounts[side]--;
			trickWinners[round] = -1;
		}
		// Claims are dropped on every undo.
		claimCounts[1] = 0;
		claimCounts[0] = 0;
		byte[] played = playedCards[seat];
		byte card = played[round];
		played[round] = -1;
		// The card returns to the slot playCard emptied last, cardsPerHand - round - 1.
		hands[seat][cardsPerHand - round - 1] = card;
		if (card != -1) {
			suitLengths[seat][suitOf(card)]++;
		}
		return card;
	}

	/**
	 * Lists played cards trick by trick, starting each trick from its leader. If a claim exists,
	 * appends "*" and declarer's side claim count in hex, the suffix setPlay reads.
	 */
	public String describePlayed() {
		byte e = playIndex;
		StringBuilder d = new StringBuilder();
		for (int i = 0; i <= e; i++) {
			byte a1 = (byte) (i / 4);
			byte a2 = trickLeader(a1);
			int b = (i % 4 + a2) % 4;
			d.append(Deck.cardName(playedCards[b][a1]));
		}
		if (claimCounts[0] + claimCounts[1] > 0) {
			d.append("*");
			d.append(Integer.toHexString(claimCounts[declarer % 2]));
		}
		return d.toString();
	}

	public boolean isSafeInSuit(byte _index, char _card, boolean _filled) {
		return isSafeHolding(_index, suitFromChar(_card), _filled);
	}

	/**
	 * True for an auction of at most three calls, all passes; an empty auction also counts.
	 */
	public final boolean onlyPasses() {
		if (historyIndex > 2) {
			return false;
		}
		for (byte i = 0; i < historyIndex + 1; i++) {
			if (cardAt(i) != 99) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each listed suit must pass isSafeHolding; non-suit entries are skipped.
	 */
	public final boolean areSafeHoldings(byte seat, LinkedList suits, boolean strict) {
		for (int i = 0; i < suits.size(); i++) {
			if (isSuitIndex((Byte) suits.get(i)) && !isSafeHolding(seat, (Byte) suits.get(i), strict)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the call is a bid and every earlier call is a pass.
	 */
	public boolean isOpeningBid(byte index) {
		if (index <= historyIndex && index >= 0) {
			if (!isBidIndex(cardAt(index))) {
				return false;
			}
			for (int i = 0; i < index; i++) {
				if (cardAt(i) != 99) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Signed from North-South's point of view: declarer East or West negates the score, and tricks
	 * include claims. Example: East making 3NT non-vulnerable gives -400. Without a deal, declarer
	 * counts as not vulnerable.
	 */
	public final int score() {
		boolean finished = isBoardFinished();
		if (!finished) {
			return 0;
		}
		if (contract == 99) {
			return 0;
		}
		byte seat = declarer;
		int sign = seat % 2 == 0 ? 1 : -1;
		Deal current = deal;
		boolean vulnerable = current != null ? matchesParity(current.vulnerability, seat) : false;
		return contractScore(contract, contractModifier, (byte) tricksTaken(declarer), vulnerable) * sign;
	}

	/**
	 * Uses honorValue on the dealt hand, so played cards still count.
	 */
	public float points(byte _index) {
		if (_index >= 0 && _index <= 3) {
			return honorValue(deal.hands[_index]);
		}
		return 0;
	}

	/**
	 * Every suit other than the three excluded ones must pass isSafeHolding.
	 */
	public boolean isSafeExceptThree(byte _seat, byte _o1, byte _o2, byte _o3, boolean _nested) {
		for (byte index = 0; index <= 3; index++) {
			if (index != _o1 && index != _o2 && index != _o3 && !isSafeHolding(_seat, index, _nested)) {
				return false;
			}
		}
		return true;
	}

	public boolean isOpeningBidAt(int index) {
		return isOpeningBid((byte) index);
	}

	/**
	 * Every suit other than the two excluded ones must pass isSafeHolding.
	 */
	public boolean isSafeExceptTwo(byte _count, byte _subValue, byte _length, boolean _filled) {
		for (byte index = 0; index <= 3; index++) {
			if (index != _subValue && index != _length && !isSafeHolding(_count, index, _filled)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Works out where the given seat's first call sits relative to the real dealer. Example:
	 * dealer East (1) and seat North (0) gives index 3. True if that call exists and was a pass.
	 */
	public boolean isFirstPlayable(byte _dealer) {
		int index = (_dealer + 4 - dealerSeat()) % 4;
		if (historyIndex < index) {
			return false;
		}
		return cardAt(index) == 99;
	}

	/**
	 * Every suit other than the excluded one must pass isSafeHolding.
	 */
	public boolean isSafeExceptOne(byte _seat, byte _o1, boolean _nested) {
		for (byte index = 0; index <= 3; index++) {
			if (index != _o1 && !isSafeHolding(_seat, index, _nested)) {
				return false;
			}
		}
		return true;
	}

	public byte doubledState() {
		if (!isBiddingEnded()) {
			return -1;
		}
		// Once three passes close the auction, the call before them is a double or redouble if the
		// contract carries one. Example: 1S X P P P reads X here.
		if (historyAt(-3) == 98) {
			return 98;
		}
		if (historyAt(-3) == 97) {
			return 97;
		}
		return -1;
	}

	public boolean hasVoid(byte _i) {
		if (suitLengthOf(_i, 'S') == 0) {
			return true;
		}
		if (suitLengthOf(_i, 'H') == 0) {
			return true;
		}
		if (suitLengthOf(_i, 'D') == 0) {
			return true;
		}
		return suitLengthOf(_i, 'C') == 0;
	}

	/**
	 * Neither legality nor room is checked here; setBidding tests both before each call it adds.
	 */
	public void addToHistory(byte _bid) {
		historyIndex++;
		history[historyIndex] = _bid;
	}

	/**
	 * Seat to call next: dealer plus the number of calls made; -1 after the auction has ended.
	 */
	public byte nextToPlay() {
		if (isBiddingEnded()) {
			return -1;
		}
		return (byte) ((deal.dealer + historyIndex + 1) % 4);
	}

	/**
	 * Only 4-3-3-3, 4-4-3-2 and 5-3-3-2 qualify, and a five-card major needs _allow. Shape comes
	 * from remaining cards.
	 */
	public boolean isBalancedShape(byte _index, boolean _allow) {
		String suitGroup = shapeString(_index);
		if (!suitGroup.equals("4-3-3-3") && !suitGroup.equals("4-4-3-2") && !suitGroup.equals("5-3-3-2")) {
			return false;
		}
		return _allow || suitLength(_index, (byte) 2) != 5 && suitLength(_index, (byte) 3) != 5;
	}

	public boolean isInPlay() {
		if (isBoardFinished()) {
			return false;
		}
		return isBiddingEnded();
	}

	/**
	 * Seat that calls after call _index, so -1 gives the dealer; -1 once the auction has ended at
	 * that index.
	 */
	public byte playerAt(byte _index) {
		if (_index >= -1) {
			byte last = historyIndex;
			if (_index <= last) {
				if (_index == last && isBiddingEnded()) {
					return -1;
				}
				return (byte) ((deal.dealer + _index + 1) % 4);
			}
		}
		return -1;
	}

	/**
	 * Seat that made call _index, counting from the dealer.
	 */
	public byte seatOfIndex(byte _index) {
		if (_index < 0) {
			return -1;
		}
		return (byte) ((dealerSeat() + _index) % 4);
	}

	/** Two passes after a bid, with neither this seat nor its partner having bid yet. */
	public boolean isBalancingPosition(byte _fourPass) {
		byte forthCall = playerAt(_fourPass);
		// Example: 1H P P with _fourPass pointing at the second pass; playerAt gives the seat now
		// to call.
		return cardAt(_fourPass) == 99 && cardAt(_fourPass - 1) == 99
				&& isBidIndex(cardAt(_fourPass - 2))
				&& !hasBid(forthCall, _fourPass)
				&& !hasBid(partnerSeat(forthCall), _fourPass);
	}

	/**
	 * Any non-pass call, including a double, by the seat at or before the index.
	 */
	public boolean hasBid(byte _partnerSeat, byte _index) {
		for (byte i = 0; i <= _index; i++) {
			if (seatOfIndex(i) == _partnerSeat && cardAt(i) != 99) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: playIndex 5 is round 1, so the next card, index 6, comes from the seat two after
	 * that round's leader.
	 */
	public byte currentPlayer() {
		return (byte) ((trickLeader(currentRound()) + playIndex + 1) % 4);
	}

	/**
	 * Position in the trick plus the round's leader, wrapped to a seat.
	 */
	public final byte seatOfPlay(byte index) {
		if (index < 0) {
			return -1;
		}
		byte round = (byte) (index / 4);
		return (byte) ((index - round * 4 + trickLeader(round)) % 4);
	}

	/**
	 * Negative point or length bounds switch that check off; points come from the dealt hand,
	 * length from remaining cards.
	 */
	public final boolean meetsRequirements(byte seat, int minPoints, int maxPoints, byte suit, int minLength) {
		if (!isSeat(seat)) {
			return false;
		}
		if (!isSuitIndex(suit)) {
			return false;
		}
		int points = pointsOf(seat);
		if (minPoints >= 0 && points < minPoints) {
			return false;
		}
		if (maxPoints >= 0 && points > maxPoints) {
			return false;
		}
		int length = suitLength(seat, suit);
		return minLength < 0 || length >= minLength;
	}

	/**
	 * With three trumps, outside shortness scores 1, 2 and 3 for doubleton, singleton and void;
	 * with four or more, 1, 3 and 5; with two or fewer, nothing.
	 */
	public final int shortnessPoints(byte seat, byte trump) {
		if (!isSuitIndex(trump)) {
			return 0;
		}
		int length = suitLength(seat, trump);
		if (length <= 2) {
			return 0;
		}
		if (length == 3) {
			return shortnessValue(seat, trump, 123);
		}
		return shortnessValue(seat, trump, 135);
	}

	public boolean isOneLevelSuitBidAt(int _index) {
		byte bid = cardAt(_index);
		if (bid == -1) {
			return false;
		}
		return isBidAtLevel(bid, 1);
	}

	/**
	 * minimums is read as (length, points) pairs, and a trailing odd value is a length alone.
	 * Example: (5, 10, 6) passes with 5+ cards and 10+ honour points in the suit, or with 6+
	 * cards.
	 */
	public boolean meetsShape(byte seat, byte suit, int... minimums) {
		if (!isSeat(seat))
			return false;
		if (!isSuitIndex(suit))
			return false;
		int suitLength = suitLength(seat, suit);
		int tricks = honorPointsIn(seat, suit);
		for (int i = 0; i < minimums.length; i += 2) {
			if (i == minimums.length - 1) {
				if (suitLength >= minimums[i])
					return true;
				else
					continue;
			}
			if (suitLength >= minimums[i] && tricks >= minimums[i + 1])
				return true;
		}
		return false;
	}

	/**
	 * Shortness points outside trumps; the table holds the points for a
	 * doubleton, singleton and void as its hundreds, tens and units digits.
	 */
	public final int shortnessValue(byte seat, byte trump, int table) {
		boolean valid = isSuitIndex(trump);
		if (!valid) {
			return 0;
		}
		int total = 0;
		for (byte suit = 0; suit < 4; suit++) {
			if (suit != trump) {
				int length = suitLengthOf(seat, suitLetter(suit));
				int value;
				if (length == 0) {
					value = table % 10;
				} else if (length == 1) {
					value = table % 100 / 10;
				} else if (length == 2) {
					value = table / 100;
				} else {
					continue;
				}
				total = value + total;
			}
		}
		return total;
	}

	/**
	 * True for a suit bid whose strain no earlier bid used.
	 */
	public final boolean isNewSuitAt(int index) {
		if (!isSuitBidAt(index)) {
			return false;
		}
		for (int i = 0; i < index; i++) {
			if (sameStrainBetween(i, index)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the last call is a bid and each of up to three calls before it is a pass or lies
	 * before the auction start; "P P 1S" qualifies.
	 */
	public boolean endsWithPasses() {
		if (isBidIndex(historyAt(0))) {
			for (int i = 1; i <= 3; i++) {
				int offset = -i;
				if (historyAt(offset) != 99 && historyAt(offset) != -1) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public final byte dealerSeat() {
		Deal current = deal;
		if (current == null) {
			return -1;
		}
		return current.dealer;
	}

	/**
	 * True when the call is a bid and the call two places earlier, partner's, was the opening bid.
	 * Example: 1H P 1S at index 2.
	 */
	public final boolean isResponseToOpening(int index) {
		int position = (byte) index;
		byte last = historyIndex;
		boolean result = false;
		if (position <= last && position >= 0 && isBidIndex(cardAt(position))) {
			position -= 2;
			result = isOpeningBid((byte) position);
		}
		return result;
	}

	public int deckNumber() {
		Deal current = deal;
		if (current == null) {
			return 0;
		}
		return current.deckNo;
	}

	/** Cards of the suit still in hands or on the table, sorted, with their holders. */
	public final byte[][] suitCardMatrix(byte suit) {
		byte round = currentRound();
		byte[][] cards = new byte[2][13];
		byte[] sorted = new byte[13];
		ByteUtils.fillBytes2D(cards, (byte) -1);
		ByteUtils.fillBytes((byte) -1, sorted);
		int count = 0;
		// Gathers the suit's remaining cards and any cards played in the current round, with their
		// holders. The count check matters because a suit has at most 13 cards.
		for (byte seat = 0; seat < 4 && count < 13; seat++) {
			for (byte i = 0; i < 13; i++) {
				if (Deck.isValidCard(hands[seat][i]) && suitOf(hands[seat][i]) == suit) {
					cards[0][count] = hands[seat][i];
					cards[1][count] = seat;
					count++;
				}
			}
			if (count >= 13) {
				break;
			}
			if (Deck.isValidCard(playedCardAt(seat, round)) && suitOf(playedCardAt(seat, round)) == suit) {
				cards[0][count] = playedCardAt(seat, round);
				cards[1][count] = seat;
				count++;
			}
		}
		if (count == 0) {
			return null;
		}
		byte[] found = cards[0];
		System.arraycopy(found, 0, sorted, 0, found.length);
		sortCards(sorted, false);
		byte[][] result = new byte[2][count];
		for (byte i = 0; i < count; i++) {
			// Each card's place in the sorted copy becomes its place in the result, so row 1 keeps
			// each card's holder beside it.
			byte position = (byte) ByteUtils.indexOfByte(cards[0][i], sorted);
			if (position < 0 || position >= count) {
				// Prints the arrays when a card's sorted place falls outside the count.
				System.out.println("i=" + i + ",j=" + position);
				Deck.printCards(sorted, "sortedCards=");
				Deck.printCards(cards[0], "cards[0]=");
				byte[] holders = cards[1];
				ByteUtils.printBytes(holders.length, holders);
			}
			result[0][position] = cards[0][i];
			result[1][position] = cards[1][i];
		}
		return result;
	}

	public final boolean isSuitBidAt(int index) {
		return isSuitBid(cardAt(index));
	}

	/** Points plus the lengths of the two longest suits reach 20. */
	public boolean meetsRuleOfTwenty(byte _index, boolean _total) {
		boolean result = false;
		int count;
		if (_total) {
			int singletons;
			if (!isSeat(_index)) {
				singletons = 0;
			} else {
				singletons = 0;
				for (byte index = 0; index <= 3; index++) {
					// With _total, subtracts one for each singleton K, Q or J and one for each
					// doubleton Q J.
					if (hasSingletonIn(_index, index) && holdsInSuit(_index, index, "KQJ", 1)) {
						singletons++;
					}
				}
			}
			count = -singletons;
		} else {
			count = 0;
		}
		if (_total) {
			for (byte index = 0; index <= 3; index++) {
				if (suitLength(_index, index) == 2 && holdsInSuit(_index, index, "QJ", 2)) {
					count--;
				}
			}
		}
		int points = pointsOf(_index);
		int total = suitLengthOf(_index, suitLetter(suitByRank(_index, 1))) + points;
		// Example: 11 points with a five-card and a four-card longest pair gives 20, which passes.
		if (suitLengthOf(_index, suitLetter(suitByRank(_index, 2))) + total + count >= 20) {
			result = true;
		}
		return result;
	}

	public int deckSetNumber() {
		Deal current = deal;
		if (current == null) {
			return 0;
		}
		return current.deckSet;
	}

	/**
	 * Remaining length from suitLengths; an invalid seat or suit gives 0.
	 */
	public int suitLength(byte seat, byte suit) {
		if (!isSeat(seat)) {
			return 0;
		}
		if (!isSuitIndex(suit)) {
			return 0;
		}
		return suitLengths[seat][suit];
	}

	public final boolean isCallAmong(int index, byte... calls) {
		return ByteUtils.indexOfByte(cardAt(index), calls) != -1;
	}

	/**
	 * Suit length plus bid level plus the count of A, K, Q, J and T held must reach 9. Example: 2H
	 * on six hearts with K Q J gives 6 + 2 + 3 = 11.
	 */
	public final boolean meetsSuitQuality(byte seat, byte bid) {
		boolean suitBid = isSuitBid(bid);
		if (!suitBid) {
			return false;
		}
		byte suit = strainOf(bid);
		byte level = levelOf(bid);
		int total = suitLength(seat, suit) + level;
		return countMatchingCards(seat, suit, "AKQJT") + total >= 9;
	}

	/** The first seat of the declaring side that named the contract strain. */
	public final byte findDeclarer() {
		byte finalBid = finalContract();
		if (finalBid == -1) {
			return -1;
		}
		if (finalBid == 99) {
			return -1;
		}
		// After the closing passes, the final bid sits at an index of parity (historyIndex + 1) %
		// 2, or historyIndex % 2 when doubledState reports a double. Starting there and stepping
		// by 2 visits only the declaring side's calls.
		int i = (doubledState() != 97 ? (historyIndex + 1) % 2 : historyIndex % 2) % 2;
		while (true) {
			// Pass, double and redouble have units digits 9, 7 and 8, so only bids can match.
			// Example: dealer North with 1H P 2H P P P matches at index 0, North.
			if (i >= historyIndex || cardAt(i) % 10 == finalBid % 10) {
				return (byte) ((dealerSeat() + i) % 4);
			}
			i += 2;
		}
	}

	public final int suitLengthOf(byte seat, char suit) {
		byte suitIndex = suitFromChar(suit);
		if (suitIndex == -1) {
			return 0;
		}
		return suitLength(seat, suitIndex);
	}

	/** Whether the card is held by the player to move and would win the trick so far. */
	public final boolean winsTrick(byte card) {
		if (!isInPlay()) {
			return false;
		}
		if (!Deck.isValidCard(card)) {
			return false;
		}
		// The local names here hold the round, leader, trump strain and mover in that order.
		byte seat = currentRound();
		byte seat4 = trickLeader(seat);
		byte seat1 = contractStrain();
		byte seat2 = currentPlayer();
		if (ByteUtils.indexOfByte(card, hands[seat2]) < 0) {
			return false;
		}
		// The card must also follow suit correctly before it is tested.
		if (!isWinningCard(card, seat2)) {
			return false;
		}
		if (seat2 == seat4) {
			return true;
		}
		if (seat2 == nextSeat(seat4)) {
			return beats(playedCardAt(seat4, seat), card, seat1);
		}
		byte seat5;
		// Works out the running winner after second hand so the later comparisons test against it.
		if (beats(playedCardAt(seat4, seat), playedCardAt(nextSeat(seat4), seat), seat1)) {
			seat5 = nextSeat(seat4);
		} else {
			seat5 = seat4;
		}
		if (seat2 == partnerSeat(seat4)) {
			return beats(playedCardAt(seat5, seat), card, seat1);
		}
		return beats(playedCardAt(beats(playedCardAt(seat5, seat), playedCardAt(partnerSeat(seat4), seat), seat1)
				? partnerSeat(seat4)
				: seat5, seat), card, seat1);
	}

	public final boolean isSecondToPlay() {
		boolean inPlay = isInPlay();
		if (!inPlay) {
			return false;
		}
		return nextSeat(currentLeader()) == currentPlayer();
	}

	/**
	 * Resets the auction pointer and marks; the old history bytes remain but historyAt no longer
	 * reaches them.
	 */
	public void clear() {
		historyIndex = -1;
		ByteUtils.fillBooleans(historyMarks, false);
	}

	/** Suit lengths in descending order, e.g. "5-3-3-2". */
	public final String shapeString(byte seat) {
		// Insertion sort in descending order over remaining-card lengths.
		byte[] lengths = suitLengthsOf(hands[seat]);
		for (int i = 1; i < 4; i++) {
			for (int j = i; j > 0; j--) {
				byte current = lengths[j];
				int previous = j - 1;
				byte before = lengths[previous];
				if (current <= before) {
					break;
				}
				lengths[j] = before;
				lengths[previous] = current;
			}
		}
		return lengths[0] + "-" + lengths[1] + "-" + lengths[2] + "-" + lengths[3];
	}

	/**
	 * Only 5-4-2-2 and 6-3-2-2 qualify; a major of five or more cards rejects the hand unless
	 * allowFiveCardMajor is set.
	 */
	public final boolean isSemiBalanced(byte seat, boolean allowFiveCardMajor) {
		String shape = shapeString(seat);
		if (!shape.equals("5-4-2-2") && !shape.equals("6-3-2-2")) {
			return false;
		}
		return allowFiveCardMajor || !hasMajorOfLength(seat, 5);
	}

	/**
	 * Clears contract, declarer and play records, but keeps the auction, hands and suitLengths.
	 */
	public void resetBoard() {
		declarer = -1;
		contract = -1;
		contractModifier = -1;
		playIndex = -1;
		ByteUtils.fillBytes2D(playedCards, (byte) -1);
		ByteUtils.fillBytes((byte) -1, trickWinners);
		ByteUtils.fillBytes((byte) 0, trickCounts);
		ByteUtils.fillBytes((byte) 0, claimCounts);
	}

	public byte declarerPartner() {
		byte seat = declarer;
		if (seat == -1) {
			return -1;
		}
		return partnerSeat(seat);
	}

	/**
	 * Suit text of the remaining hand, with cards below minRank shown as X.
	 */
	public final String handSuitText(byte seat, byte suit, int minRank) {
		return suitHoldingText(suit, minRank, hands[seat]);
	}

	public final boolean sameStrainAt(byte index, int other) {
		return sameStrain(cardAt(other), cardAt(index));
	}

	/**
	 * True for fewer than two remaining cards in a real suit.
	 */
	public final boolean isShortSuit(byte seat, byte suit) {
		boolean valid = isSuitIndex(suit);
		if (!valid) {
			return false;
		}
		return suitLength(seat, suit) < 2;
	}

	public final Deal2 copy() {
		// The result ends up pointing at dealCopy, filled by deal.copyTo, rather than the deal
		// reference copyInto sets, so deal must not be null.
		Deal dealCopy = new Deal();
		Deal2 auction = new Deal2();
		deal.copyTo(dealCopy);
		copyInto(auction);
		auction.deal = dealCopy;
		return auction;
	}

	/** Honour points, ignoring unsupported honours in singletons and doubletons. */
	public final int usefulHonorPoints(byte seat) {
		int total = 0;
		for (byte suit = 0; suit <= 3; suit++) {
			int points = honorPointsIn(seat, suit);
			// A singleton counts only with more than 3 points (the ace), a doubleton only with
			// more than 2; a bare king is dropped, K x still counts.
			if ((suitLength(seat, suit) != 1 || points > 3) && (suitLength(seat, suit) != 2 || points > 2)) {
				total += points;
			}
		}
		return total;
	}

	public final boolean sameStrainBetween(int first, int second) {
		return sameStrain(cardAt(first), cardAt(second));
	}

	public final boolean hasShortSecondSuit(byte seat) {
		return suitLength(seat, suitByRank(seat, 2)) <= 3;
	}

	/**
	 * The destination shares this deal reference. setDeclarer also recomputes its firstLeader,
	 * while its lead override and deck stay as they were.
	 */
	public void copyInto(Deal2 destinationAuction) {
		if (destinationAuction == null) {
			return;
		}
		destinationAuction.deal = deal;
		destinationAuction.historyIndex = historyIndex;
		System.arraycopy(history, 0, destinationAuction.history, 0, history.length);
		System.arraycopy(historyMarks, 0, destinationAuction.historyMarks, 0, historyMarks.length);
		destinationAuction.contract = contract;
		destinationAuction.contractModifier = contractModifier;
		destinationAuction.setDeclarer(declarer);
		destinationAuction.cardsPerHand = cardsPerHand;
		ByteUtils.copyAllBytes(hands, destinationAuction.hands);
		ByteUtils.copyAllBytes(suitLengths, destinationAuction.suitLengths);
		destinationAuction.playIndex = playIndex;
		ByteUtils.copyAllBytes(playedCards, destinationAuction.playedCards);
		System.arraycopy(trickWinners, 0, destinationAuction.trickWinners, 0, trickWinners.length);
		System.arraycopy(trickCounts, 0, destinationAuction.trickCounts, 0, trickCounts.length);
		System.arraycopy(claimCounts, 0, destinationAuction.claimCounts, 0, claimCounts.length);
		System.arraycopy(tallies, 0, destinationAuction.tallies, 0, tallies.length);
		destinationAuction.playDateTime = playDateTime;
	}

	/** Pairs of a lead and the card the partner should answer with, for each suit. */
	public LinkedList candidateAlternatives() {
		boolean finished = isBoardFinished();
		LinkedList seat1 = null;
		if (!finished && isInPlay()) {
			// Answers only at the start of a trick with declarer's side to lead; otherwise null.
			if (!isTrickComplete()) {
				return null;
			}
			byte currentSeat = currentPlayer();
			if (!isSameSide(currentSeat, declarer)) {
				return null;
			}
			seat1 = new LinkedList();
			// The loop variable seat runs over the suits 0 to 3.
			for (byte seat = 0; seat <= 3; seat++) {
				byte card = cardOfSuitAt(currentSeat, seat);
				if (card == -1) {
					continue;
				}
				// When partner is void and a trump suit exists, pairs the card with the slot index
				// lowestSuitCardIndex returns for partner's lowest trump.
				if (isVoid(partnerSeat(currentSeat), seat)) {
					if (!isNoTrump(contract)) {
						byte seat3 = lowestSuitCardIndex(partnerSeat(currentSeat), contractStrain());
						if (seat3 != -1) {
							seat1.add(new byte[] { card, seat3 });
						}
					}
				} else {
					// Otherwise uses the holder values in a CardRanks built from suitCardMatrix to
					// look below the led card's group for a card held by partner, and findEdgeRank
					// picks the answer.
					CardRanks seat2 = new CardRanks(suitCardMatrix(seat));
					int position = CardRanks.indexOfCard(seat2.cardRanks, card);
					byte j;
					findAnswer: {
						if (position >= 0) {
							byte rank = seat2.valueAt(position);
							int left = seat2.indexOfValue(nextSeat(rank));
							int right = seat2.indexOfValue(previousSeat(rank));
							if (left >= 0 && left < position) {
								position = left;
							}
							if (right < 0 || right >= position) {
								right = position;
							}
							for (int i = right - 1; i >= 0; i--) {
								if (seat2.valueAt(i) == partnerSeat(rank)) {
									j = seat2.findEdgeRank(seat2.rankAt(i), false);
									break findAnswer;
								}
							}
						}
						j = -1;
					}
					if (j != -1) {
						seat1.add(new byte[] { card, j });
					}
				}
			}
		}
		return seat1;
	}

	/** Counts finished tricks that were led in the given suit. */
	public int countTricksLedIn(byte suit) {
		byte index = playIndex;
		if (index < 0) {
			return 0;
		}
		int round = currentRound();
		byte last;
		// Round 13 means all tricks are done. Otherwise the current round is unfinished or empty,
		// so the last finished round is one less.
		if (round == 13) {
			last = 12;
		} else {
			isTrickComplete();
			round--;
			last = (byte) round;
		}
		int total = 0;
		for (byte i = 0; i <= last; i++) {
			if (ledSuitOf(i) == suit) {
				total++;
			}
		}
		return total;
	}

	public final boolean hasNoContract() {
		return contract == -1;
	}

	public boolean hasSingletonIn(byte _index, byte _index2) {
		return suitLength(_index, _index2) == 1;
	}

	/**
	 * Sorts each dealt hand in place, then rebuilds suitLengths from zero while copying the cards
	 * into hands; call it before setPlay or playCard.
	 */
	public void restoreHands() {
		Deal current = deal;
		if (current == null) {
			return;
		}
		sortCards(current.hands[0], true);
		sortCards(deal.hands[1], true);
		sortCards(deal.hands[2], true);
		sortCards(deal.hands[3], true);
		ByteUtils.fillBytes2D(suitLengths, (byte) 0);
		for (int i = 0; i < hands.length; i++) {
			for (int j = 0; j < hands[i].length; j++) {
				byte card = deal.hands[i][j];
				hands[i][j] = card;
				if (card != -1) {
					suitLengths[i][suitOf(card)]++;
				}
			}
		}
	}

	/**
	 * Index of the first valid card in the array equivalent to _first, or -1.
	 */
	public byte findSequence(byte _first, byte[] _sequenceArr) {
		if (!Deck.isValidCard(_first)) {
			return -1;
		}
		for (byte i = 0; i < _sequenceArr.length; i++) {
			if (Deck.isValidCard(_sequenceArr[i]) && areEquivalent(_first, _sequenceArr[i])) {
				return i;
			}
		}
		return -1;
	}

	/** Rank-weighted share of the suit's cards held by the given side. */
	public float winFraction(byte _index, byte _suits_signal) {
		byte currentRound = currentRound();
		byte[] resultCards = new byte[13];
		byte[] count = new byte[13];
		ByteUtils.fillBytes((byte) -1, resultCards);
		ByteUtils.fillBytes((byte) -1, count);
		int card0Count = 0;
		int tricks = 0;
		// Cards of the suit in remaining hands plus the current trick are collected, and the
		// side's own cards are also copied to count.
		for (byte c = 0; c < 4; c++) {
			for (byte d = 0; d < 13; d++) {
				byte card = hands[c][d];
				if (card != -1 && suitOf(card) == _suits_signal) {
					resultCards[card0Count++] = hands[c][d];
					if (c % 2 == _index) {
						count[tricks++] = hands[c][d];
					}
				}
			}
			if (playedCardAt(c, currentRound) != -1 && suitOf(playedCardAt(c, currentRound)) == _suits_signal) {
				resultCards[card0Count++] = playedCardAt(c, currentRound);
				if (c % 2 == _index) {
					count[tricks++] = playedCardAt(c, currentRound);
				}
			}
		}
		sortCards(resultCards, true);
		float win0 = 0;
		float win2 = 0;
		for (int d = 0; d < card0Count; d++) {
			// Weights run 1, 2, ... in the order sortCards leaves with _asc true. Example: four
			// cards with the side holding the last and first gives (4 + 1) / 10 = 0.5.
			float weight = d + 1;
			win0 += weight;
			if (ByteUtils.indexOfByte(resultCards[d], count) >= 0) {
				win2 += weight;
			}
		}
		if (win0 == 0) {
			return 0;
		}
		return win2 / win0;
	}

	/**
	 * Deals one card to each seat in turn for 13 rounds into deal.hands; hands and suitLengths
	 * change only when restoreHands runs.
	 */
	public void dealCards() {
		Deal current = deal;
		Deck localDeck = deck;
		for (byte seat = 0; seat < 13; seat++) {
			byte[][] dealt = current.hands;
			dealt[0][seat] = localDeck.draw();
			dealt[1][seat] = localDeck.draw();
			dealt[2][seat] = localDeck.draw();
			dealt[3][seat] = localDeck.draw();
		}
	}

	/**
	 * Seat of the first call that is not a pass, or -1 when every call so far is a pass.
	 */
	public byte firstUnplayedCard() {
		int index = 0;
		while (true) {
			if (index > historyIndex) {
				index = -1;
				break;
			}
			if (cardAt(index) != 99) {
				break;
			}
			index++;
		}
		if (index == -1) {
			return -1;
		}
		return seatOfIndex((byte) index);
	}

	/**
	 * Whether two cards of one suit held by the same seat are equivalent:
	 * no card between them is held by another seat.
	 */
	public boolean areEquivalent(byte _minorIndex, byte _minorSuitIndex) {
		if (Deck.isValidCard(_minorIndex) && Deck.isValidCard(_minorSuitIndex)) {
			byte c = suitOf(_minorIndex);
			if (c != suitOf(_minorSuitIndex)) {
				return false;
			}
			if (_minorIndex == _minorSuitIndex) {
				return true;
			}
			byte[] suitCards = new byte[13];
			ByteUtils.fillBytes((byte) -1, suitCards);
			int l1 = -1;
			int l2 = -1;
			// suitCards maps rank value - 2 to the seat holding that card; l1 and l2 record who
			// holds each of the two cards.
			for (byte e = 0; e < 4; e++) {
				for (byte index = 0; index < cardsPerHand; index++) {
					if (Deck.isValidCard(hands[e][index]) && suitOf(hands[e][index]) == c) {
						byte card = hands[e][index];
						if (card == _minorIndex) {
							l1 = e;
						}
						if (card == _minorSuitIndex) {
							l2 = e;
						}
						suitCards[Deck.rankValues[card] - 2] = e;
					}
				}
			}
			// Cards held by different seats are never equivalent.
			if (l1 != l2) {
				return false;
			}
			// Cards already played to the current trick still block, so they are marked with their
			// player.
			for (byte e = 0; e < 3; e++) {
				byte l3 = (byte) ((currentLeader() + e) % 4);
				byte card = playedCardAt(l3, currentRound());
				if (Deck.isValidCard(card) && suitOf(card) == c) {
					suitCards[Deck.rankValues[card] - 2] = l3;
				}
			}
			// Both cards are marked 5, a value outside 0 to 3, so the scan can find them.
			suitCards[Deck.rankValues[_minorIndex] - 2] = 5;
			suitCards[Deck.rankValues[_minorSuitIndex] - 2] = 5;
			boolean label = false;
			// Scans from low to high ranks. Between the two marks, only empty entries (cards
			// played in earlier tricks) or cards of the same holder are allowed. Example: Q and T
			// with the jack played earlier are equivalent.
			for (byte card = 0; card < 13; card++) {
				byte owner = suitCards[card];
				if (owner == 5 && !label) {
					label = true;
				} else if (label) {
					if (owner == 5) {
						return true;
					}
					if (owner != -1 && owner != l1) {
						return false;
					}
				}
			}
		}
		return false;
	}

	public boolean hasBidSuit(byte seat, byte suit, byte limit) {
		if (!isSuitIndex(suit)) {
			return false;
		}
		// Looks only at calls before limit.
		for (byte m = 0; m < history.length && m < limit; m++) {
			if (seatOfIndex(m) == seat && strainOf(cardAt(m)) == suit) {
				return true;
			}
		}
		return false;
	}

	/** Honour count in thirds of a point (A 13, K 9, Q 5, J 2) with holding adjustments. */
	public int honorCount(byte _index) {
		boolean result = isSeat(_index);
		if (!result) {
			return 0;
		}
		int count = 0;
		for (byte suit = 0; suit < deal.hands[_index].length; suit++) {
			byte currentCard = deal.hands[_index][suit];
			if (Deck.isValidCard(currentCard)) {
				char rankChar = Deck.rankChar(currentCard);
				if (rankChar == 'A') {
					count += 13;
				} else if (rankChar == 'Q') {
					count += 5;
				} else if (rankChar == 'J') {
					count += 2;
				} else if (rankChar == 'K') {
					count += 9;
				}
			}
		}
		for (byte value = 0; value <= 3; value++) {
			if (isVoid(_index, value)) {
				continue;
			}
			// Adds a third for each K, Q or J alongside the ace, or each Q or J alongside the
			// king.
			if (holdsInSuit(_index, value, "A", 1)) {
				count += holdsInSuit(_index, value, "K", 1) ? 1 : 0;
				count += holdsInSuit(_index, value, "Q", 1) ? 1 : 0;
				count += holdsInSuit(_index, value, "J", 1) ? 1 : 0;
			} else if (holdsInSuit(_index, value, "K", 1)) {
				count += holdsInSuit(_index, value, "Q", 1) ? 1 : 0;
				count += holdsInSuit(_index, value, "J", 1) ? 1 : 0;
			}
			// A ten earns 2 with two of A, K, Q, J, 9 and 1 with one.
			if (holdsInSuit(_index, value, "T", 1)) {
				if (holdsInSuit(_index, value, "AKQJ9", 2)) {
					count += 2;
				} else if (holdsInSuit(_index, value, "AKQJ9", 1)) {
					count += 1;
				}
			}
			// Loses a third when the lowest remaining card of the suit is above the ten, and again
			// for bare K, Q x or J x x. Example: a singleton king is 9 - 1 - 1 = 7.
			byte card = cardOfSuitAt(_index, value);
			if (Deck.isValidCard(card) && Deck.rankValues[card] >= 10 && Deck.rankChar(card) != 'T') {
				count -= 1;
			}
			String face = suitHoldingText(value, 10, deal.hands[_index]);
			if (face.equals("K")) {
				count -= 1;
			}
			if (face.equals("QX")) {
				count -= 1;
			}
			if (face.equals("JXX")) {
				count -= 1;
			}
		}
		// A 4-3-3-3 hand loses one more third.
		return shapeString(_index).equals("4-3-3-3") ? count - 1 : count;
	}

	/**
	 * Same as firstLeader but ignores the lead override.
	 */
	public byte leftOfDeclarer() {
		return (byte) ((declarer + 1) % 4);
	}

	/**
	 * Units digit of contract; used as the trump argument, where 4 means notrump.
	 */
	public byte contractStrain() {
		return (byte) (contract % 10);
	}

	/**
	 * Needs at least four calls with the last three passes, so P P P alone has not ended but 1S P
	 * P P has.
	 */
	public boolean isBiddingEnded() {
		if (historyIndex < 3) {
			return false;
		}
		return historyAt(0) == 99 && historyAt(-1) == 99 && historyAt(-2) == 99;
	}

	/**
	 * The longest suit, or the second longest when the longest is _pref; -1 if that suit has fewer
	 * than four cards.
	 */
	public byte secondSuitChoice(byte _index, byte _pref) {
		byte v = suitByRank(_index, 1);
		byte v2 = suitByRank(_index, 2);
		if (_pref == v) {
			v = v2;
		}
		if (suitLength(_index, v) < 4) {
			return -1;
		}
		return v;
	}

	public byte currentRound() {
		// playIndex -1 gives round 0, and index 3 (the fourth card) already gives round 1.
		return (byte) ((playIndex + 1) / 4);
	}

	/** Whether a defender can count enough notrump winners to beat the contract. */
	public boolean isWinnerIn(byte _index) {
		boolean defender = isOppositeParity(_index);
		boolean result = false;
		if (!defender) {
			return false;
		}
		if (!isInPlay()) {
			return false;
		}
		if (isNoTrump(contract)) {
			int winners = 0;
			for (byte suit = 0; suit <= 3; suit++) {
				// Only notrump contracts are counted; the runs across all four suits are compared
				// with the tricks defenders still need.
				winners += new CardRanks(suitCardMatrix(suit)).countRunForCard(_index);
			}
			if (winners >= tricksAvailable()) {
				result = true;
			}
		}
		return result;
	}

	public final boolean allHaveLength(byte _i, LinkedList _indexes) {
		boolean result = false;
		if (_indexes.size() != 0) {
			for (int i = 0; i < _indexes.size(); i++) {
				// Every listed suit needs four or more remaining cards; an empty list gives false.
				if (suitLength(_i, (Byte) _indexes.get(i)) < 4) {
					return result;
				}
			}
			return true;
		}
		return result;
	}

	/**
	 * Honour points of the dealt hand, so played cards still count.
	 */
	public int pointsOf(byte _index) {
		if (!isSeat(_index)) {
			return 0;
		}
		return totalHonorPoints(deal.hands[_index]);
	}

	/**
	 * Score of the last bid before call index (0-based) if it were made exactly, with the double
	 * or redouble that follows it before index and the bidder's vulnerability; 0 without a bid.
	 */
	public int previousBidScore(int index) {
		byte modifier = -1;
		// Scanning backward keeps the double or redouble nearest the bid. Example: 1S X P with
		// index 3 scores 1S doubled making exactly: 60 + 50 + 50 = 160.
		for (int i = Math.min(index, historyIndex + 1) - 1; i >= 0; i--) {
			byte call = history[i];
			if ((call == 97 || call == 98) && modifier == -1) {
				modifier = call;
			} else if (isBidIndex(call)) {
				return contractScore(call, modifier, (byte) (tricksOf(call) + 6), isVulnerable(seatOfIndex((byte) i)));
			}
		}
		return 0;
	}

	/**
	 * Card this round's leader played, or -1; any exception in the lookup is swallowed.
	 */
	public byte ledCard() {
		byte round = currentRound();
		byte result = -1;
		try {
			result = playedCardAt(trickLeader(round), round);
		} catch (Exception _e) {
		}
		return result;
	}

	public final byte bestSuitExcluding(byte seat, byte... excluded) {
		if (excluded.length >= 4) {
			return -1;
		}
		boolean[] allowed = new boolean[4];
		for (byte i = 0; i < 4; i++) {
			allowed[i] = true;
		}
		for (int i = 0; i < excluded.length; i++) {
			if (isSuitIndex(excluded[i])) {
				allowed[excluded[i]] = false;
			}
		}
		// Starts from the highest allowed suit; if every suit is excluded the start stays at
		// spades.
		int best = 3;
		while (true) {
			if (best < 0) {
				best = 3;
				break;
			}
			if (allowed[best]) {
				break;
			}
			best--;
		}
		// Folds betterSuit over all allowed suits, so the winner beats each of them.
		for (int i = 3; i >= 0; i--) {
			if (allowed[i] && best != betterSuit(seat, (byte) best, (byte) i)) {
				best = betterSuit(seat, (byte) best, (byte) i);
			}
		}
		return (byte) best;
	}

	public final int honorPointsIn(byte seat, byte... suits) {
		if (!isSeat(seat)) {
			return 0;
		}
		return honorPointsInSuits(deal.hands[seat], suits);
	}

	public byte currentLeader() {
		return trickLeader(currentRound());
	}

	public final boolean isContractBidAt(int index) {
		return isBidIndex(cardAt(index));
	}

	/**
	 * True when the seat to move is the partner of this trick's leader, which plays third.
	 */
	public boolean isDummyTurn() {
		boolean result = false;
		try {
			if (!isInPlay()) {
				return false;
			}
			if (currentPlayer() == partnerSeat(currentLeader())) {
				result = true;
			}
		} catch (Exception _e) {
		}
		return result;
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("deckset=" + deckSetNumber() + "\n");
		builder.append("deckno=" + deckNumber() + "\n");
		builder.append("dealer=" + seatName(dealerSeat()) + "\n");
		builder.append("vul=" + vulnerabilityText() + "\n");
		for (int i = 0; i < 4; i++) {
			builder.append("board hand[" + i + "]=" + Deck.arrayToString(deal.hands[i]) + "\n");
		}
		builder.append("play_datetime=" + this.playDateTime + "\n");
		builder.append("bid=" + auctionString() + "\n");
		builder.append("contract=" + contract + "\n");
		builder.append("contract_x_info=" + contractModifier + "\n");
		builder.append("declarer=" + seatName(declarer) + "\n");
		for (int i = 0; i < 4; i++) {
			builder.append("hand[" + i + "]=" + Deck.arrayToString(hands[i]) + "\n");
		}
		StringBuilder lengthsLine = new StringBuilder("hand_suit_len=");
		byte[][] lengths = this.suitLengths;
		String lengthsText = "";
		if (lengths != null) {
			StringBuilder outer = new StringBuilder("[");
			for (int i = 0; i < lengths.length; i++) {
				byte[] row = lengths[i];
				String rowText;
				if (row == null) {
					rowText = "";
				} else {
					StringBuilder inner = new StringBuilder("[");
					for (int j = 0; j < row.length; j++) {
						inner.append(row[j] + ",");
					}
					inner.setCharAt(inner.length() - 1, ']');
					rowText = inner.toString();
				}
				outer.append(rowText + ",");
			}
			outer.setCharAt(outer.length() - 1, ']');
			lengthsText = outer.toString();
		}
		builder.append(lengthsLine.append(lengthsText).append("\n").toString());
		builder.append("card_play_ptr=" + playIndex + "\n");
		builder.append("curPlayer=" + currentPlayer() + "\n");
		builder.append("turn=" + currentRound() + "\n");
		builder.append("turnLeader=" + trickLeader(currentRound()) + "\n");
		for (int i = 0; i < 4; i++) {
			builder.append("card_play[" + i + "]=" + Deck.arrayToString(playedCards[i]) + "\n");
		}
		builder.append("turn_winner=");
		for (int i = 0; i < 13; i++) {
			builder.append(trickWinners[i] + ",");
		}
		return builder.append("\n").toString();
	}

	public final byte betterMajor(byte seat) {
		return betterSuit(seat, (byte) 3, (byte) 2);
	}

	/**
	 * Round 0 uses the override or firstLeader, later rounds the previous winner; out-of-range
	 * rounds give 0.
	 */
	public byte trickLeader(byte _round) {
		if (_round >= 0 && _round <= 12) {
			if (_round == 0) {
				return hasLeadOverride ? overrideLeader : firstLeader;
			}
			return trickWinners[_round - 1];
		}
		return 0;
	}

	public final boolean isDeclarer(byte seat) {
		if (seat < 0) {
			return false;
		}
		byte current = declarer;
		if (current < 0) {
			return false;
		}
		return seat == current;
	}

	/**
	 * Also true before any card, since playIndex -1 gives 0.
	 */
	public boolean isTrickComplete() {
		return (playIndex + 1) % 4 == 0;
	}

	/** The better of two suits by length, then honour points, then card ranks, then rank of suit. */
	public final byte betterSuit(byte seat, byte first, byte second) {
		if (!isSuitIndex(first) && !isSuitIndex(second)) {
			return -1;
		}
		if (!isSuitIndex(first)) {
			return second;
		}
		if (!isSuitIndex(second)) {
			return first;
		}
		if (suitLength(seat, first) < suitLength(seat, second)) {
			return second;
		}
		if (suitLength(seat, first) > suitLength(seat, second)) {
			return first;
		}
		// Honour points come from the dealt hand, while lengths and rank sums come from remaining
		// cards.
		if (honorPointsIn(seat, first) < honorPointsIn(seat, second)) {
			return second;
		}
		if (honorPointsIn(seat, first) > honorPointsIn(seat, second)) {
			return first;
		}
		int secondRanks = 0;
		int firstRanks = 0;
		for (int i = 0; i < hands[seat].length; i++) {
			if (Deck.isValidCard(hands[seat][i])) {
				if (Deck.suitIndex(hands[seat][i]) == first) {
					firstRanks += Deck.rankValues[hands[seat][i]];
				}
				if (Deck.suitIndex(hands[seat][i]) == second) {
					secondRanks += Deck.rankValues[hands[seat][i]];
				}
			}
		}
		if (secondRanks > firstRanks) {
			return second;
		}
		// With equal rank sums the higher suit index wins.
		if (second > first) {
			return second;
		}
		return first;
	}

	public final byte countPlayableCards() {
		byte round = currentRound();
		byte seat = currentPlayer();
		byte count = 0;
		// Counts the live slots whose cards pass isWinningCard, which tests suit-following.
		for (int i = 0; i < hands[seat].length - round; i++) {
			byte card = hands[seat][i];
			if (card != -1 && isWinningCard(card, seat)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * True for a seat on the defending side; false without a declarer.
	 */
	public boolean isOppositeParity(byte _index) {
		if (_index < 0) {
			return false;
		}
		byte current = declarer;
		if (current < 0) {
			return false;
		}
		return _index % 2 != current % 2;
	}

	public final boolean isTwoSuited(byte seat, int secondLength) {
		boolean valid = isSeat(seat);
		if (!valid) {
			return false;
		}
		return suitLength(seat, suitByRank(seat, 1)) >= 5 && suitLength(seat, suitByRank(seat, 2)) >= secondLength;
	}

	/**
	 * Folds betterSuit over the list; a single entry returns as is, and an empty list gives -1.
	 */
	public final byte bestSuit(byte _index, LinkedList _indexes) {
		if (_indexes.size() == 0) {
			return -1;
		}
		if (_indexes.size() == 1) {
			return (Byte) _indexes.get(0);
		}
		byte best = (Byte) _indexes.get(0);
		for (int i = 1; i < _indexes.size(); i++) {
			best = betterSuit(_index, best, (Byte) _indexes.get(i));
		}
		return best;
	}

	public byte currentWinTrickSuit() {
		return ledSuitOf(currentRound());
	}

	public boolean isVoidInLedSuit() {
		if (isInPlay() && !isBoardFinished()) {
			if (isTrickComplete()) {
				return false;
			}
			return isVoid(currentPlayer(), suitOf(ledCard()));
		}
		return false;
	}

	/**
	 * Pass is always allowed. Redouble needs a double just made, or a double followed by two
	 * passes. Double needs a bid just made, or a bid followed by two passes. A bid must exceed the
	 * last bid numerically, which works because the level sits in the tens digit; 1NT (14) tops 1S
	 * (13).
	 */
	public boolean isLegalBid(byte _bid) {
		if (_bid == 99) {
			return true;
		}
		if (_bid == 98) {
			if (historyAt(0) == 97) {
				return true;
			}
			return historyAt(0) == 99 && historyAt(-1) == 99 && historyAt(-2) == 97;
		}
		if (_bid == 97) {
			if (isBidIndex(historyAt(0))) {
				return true;
			}
			return historyAt(0) == 99 && historyAt(-1) == 99 && isBidIndex(historyAt(-2));
		}
		return isBidIndex(_bid) && _bid > lastBidBefore(historyIndex);
	}

	/** A card of the led suit, or else of trumps, that wins the trick so far. */
	public byte followCard() {
		if (isTrickComplete()) {
			return -1;
		}
		byte dummy = currentPlayer();
		byte card = currentWinTrickSuit();
		sortCards(hands[dummy], true);
		for (int i = 0; i < hands[dummy].length; i++) {
			if (Deck.isValidCard(hands[dummy][i])
					&& suitOf(hands[dummy][i]) == card
					&& winsTrick(hands[dummy][i])) {
				return hands[dummy][i];
			}
		}
		if (!isNoTrump(contract) && card != contractStrain()) {
			byte trump = contractStrain();
			for (int i = 0; i < hands[dummy].length; i++) {
				if (Deck.isValidCard(hands[dummy][i])
						&& suitOf(hands[dummy][i]) == trump
						&& winsTrick(hands[dummy][i])) {
					return hands[dummy][i];
				}
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Suit of this round's leader's card, through suitIndexMap; -1 when nothing is led yet.
	 */
	public final byte ledSuitOf(byte round) {
		if (round >= 0 && round <= 12) {
			byte leader = trickLeader(round);
			if (leader == -1) {
				return -1;
			}
			byte card = playedCards[leader][round];
			if (card == -1) {
				return -1;
			}
			return suitIndexMap[Deck.suitRanks[card]];
		}
		return -1;
	}

	/**
	 * The card the seat played in the given round must be neither the led suit nor, in a trump
	 * contract, a trump.
	 */
	public boolean isSafeDiscard(byte _index, byte _resultSuitIndex) {
		byte resultSeat = playedCardAt(_index, _resultSuitIndex);
		if (!Deck.isValidCard(resultSeat)) {
			return false;
		}
		byte sortedSuitIndex = ledSuitOf(_resultSuitIndex);
		byte suitIndex = contractStrain();
		byte declarerSuitIndex = suitOf(resultSeat);
		if (declarerSuitIndex == sortedSuitIndex) {
			return false;
		}
		return isNoTrump(contract) || declarerSuitIndex != suitIndex;
	}

	/**
	 * Same rules as isLegalBid, but judged against call _index rather than the end of the auction.
	 */
	public boolean isBidAllowed(byte _bid, byte _index) {
		if (_bid == 99) {
			return true;
		}
		if (_bid == 98) {
			if (cardAt(_index) == 97) {
				return true;
			}
			return cardAt(_index) == 99 && cardAt(_index - 1) == 99 && cardAt(_index - 2) == 97;
		}
		if (_bid == 97) {
			if (isBidIndex(cardAt(_index))) {
				return true;
			}
			return cardAt(_index) == 99 && cardAt(_index - 1) == 99 && isBidIndex(cardAt(_index - 2));
		}
		return isBidIndex(_bid) && _bid > lastBidBefore(_index);
	}

	/** The seat currently winning the trick, with the winning card, assuming best play by the others. */
	public byte[] leadCardAndSeat() {
		byte[] none = { -1, -1 };
		if (currentWinTrickSuit() == -1) {
			return none;
		}
		byte MASK_CARD = currentPlayer();
		byte END_OF_STREAM = currentRound();
		byte DIRECT_MASK = trickLeader(END_OF_STREAM);
		byte indexOfByte = playedCardAt(DIRECT_MASK, END_OF_STREAM);
		byte previousCursor = nextSeat(DIRECT_MASK);
		byte[] bests;
		// Depending on whether the mover plays second, third or fourth, seats still to play pass
		// their hands and earlier seats pass their played cards.
		if (MASK_CARD == previousCursor) {
			bests = bestCardsAndSeat(indexOfByte,
					hands[nextSeat(DIRECT_MASK)],
					hands[partnerSeat(DIRECT_MASK)],
					hands[previousSeat(DIRECT_MASK)], (byte) -1,
					(byte) -1);
		} else if (MASK_CARD == partnerSeat(DIRECT_MASK)) {
			bests = bestCardsAndSeat(indexOfByte, null,
					hands[partnerSeat(DIRECT_MASK)],
					hands[previousSeat(DIRECT_MASK)],
					playedCardAt(nextSeat(DIRECT_MASK), END_OF_STREAM),
					(byte) -1);
		} else {
			bests = bestCardsAndSeat(indexOfByte, null, null,
					hands[previousSeat(DIRECT_MASK)],
					playedCardAt(nextSeat(DIRECT_MASK), END_OF_STREAM),
					playedCardAt(partnerSeat(DIRECT_MASK), END_OF_STREAM));
		}
		// Turns the position relative to the leader into a seat.
		bests[0] = (byte) ((DIRECT_MASK + bests[0]) % 4);
		return bests;
	}

	/** Whether the seat has failed to follow to a trick led in the suit. */
	public boolean hasShownOut(byte target, byte suit) {
		if (playIndex < 0) {
			return false;
		}
		for (byte l3 = 0; l3 <= (byte) (playIndex / 4); l3++) {
			if (ledSuitOf(l3) == suit) {
				// The seat's place in this round, round * 4 plus its offset from the leader, must
				// already be played; otherwise the answer is false.
				if ((target - trickLeader(l3) + 4) % 4 + l3 * 4 > playIndex) {
					return false;
				}
				if (suitOf(playedCardAt(target, l3)) != suit) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Highest remaining card of the suit in the seat's hand, or -1.
	 */
	public final byte highestCardOfSuit(byte seat, byte suit) {
		int highest = -9999;
		int index = -1;
		for (byte i = 0; i < 13; i++) {
			byte card = hands[seat][i];
			if (card != -1) {
				byte rank = Deck.rankValues[card];
				if (rank > highest && suitIndexMap[Deck.suitRanks[card]] == suit) {
					index = i;
					highest = rank;
				}
			}
		}
		if (index == -1) {
			return -1;
		}
		return hands[seat][index];
	}

	/**
	 * Both majors need at least minLength remaining cards.
	 */
	public final boolean hasBothMajors(byte seat, int minLength) {
		return suitLength(seat, (byte) 3) >= minLength && suitLength(seat, (byte) 2) >= minLength;
	}
}
