/*
 * Holds one deal's four 13-slot hands together with dealer, vulnerability, deck identifiers and
 * creation time, and converts them to and from text. Empty slots hold -1, and both the constructor
 * and parseHands reset every slot to -1 before any cards are placed. parseHands reads a seat
 * letter followed by four space-separated hands of dot-separated suit groups, and formatHands
 * writes the same shape starting from the dealer. addCard and addSuitCards fill slots one card at
 * a time, and positionsOf maps one suit to seat digits. Static helpers derive a seat or a
 * vulnerability from a number.
 */
package bridge.bidding;

import app.util.ByteUtils;
import app.util.Deck;
import java.sql.Timestamp;

public final class Deal {
    public static final String[] VULNERABILITY_NAMES = {"NIL", "N-S", "E-W", "BOTH"};

    /**
     * Both deck identifiers start at -1 until set.
     */
    public int deckSet = -1;
    public int deckNo = -1;
    /**
     * Four seats by thirteen slots; the array reference is final, but its contents are overwritten
     * by parseHands and copyTo.
     */
    public final byte[][] hands = new byte[4][13];
    public byte dealer;
    public byte vulnerability;
    public long createdAt;

    public Deal() {
        ByteUtils.fillBytes2D(hands, (byte)-1);
    }

    /**
     * The absolute value is taken before the modulo, so -5 gives seat 1 and 6 gives seat 2.
     */
    public static byte seatOf(int n) {
        return (byte)(Math.abs(n) % 4);
    }

    /**
     * The placeholder "N:- - - -" is returned when there aren't exactly four hands or when dealer
     * lies outside -1..3. With dealer -1, the header letter is "N".
     */
    public static String formatHands(byte[][] cards, byte dealer) {
        StringBuilder handsStr = new StringBuilder();
        String formatedHandsStr = "N:- - - -";
        if (cards.length != 4) {
            return formatedHandsStr;
        }
        if (dealer < -1 || dealer > 3) {
            return formatedHandsStr;
        }
        int maxSuits = 4;
        handsStr.append((dealer == -1 ? "N" : Deal2.DIRECTIONS[dealer].substring(0, 1)) + ":");
        // i counts the output positions and j selects the seat; with dealer 2, the seats are
        // written in the order 2, 3, 0, 1.
        for (int i = 0, j = 0; i < maxSuits; i++) {
            if (dealer != -1) {
                j = (i + dealer) % maxSuits; /*first hand begins with dealer, then clock wise*/
            } else {
                j = i; /*no dealer: first hand begins with north*/
            }
            byte[] hand = cards[j];
            Deal2.sortCards(hand, false);
            // Suits are written from index 3 down to 0, with a dot after each of the first three,
            // so every hand has three dots even when it is empty.
            for (byte suit = (byte)(maxSuits - 1); suit >= 0; suit--) {
                for (int k = 0; k < hand.length; k++) {
                    // Slots holding -1 are skipped, so a partly filled hand prints only its cards.
                    if (hand[k] != -1 && Deal2.suitOf(hand[k]) == suit) {
                        handsStr.append(Character.toString(Deck.rankChar(hand[k])));
                    }
                }
                if (suit > 0) {
                    handsStr.append(".");
                }
            }
            // Hands are separated by single spaces, with no trailing space.
            if (i < maxSuits - 1) {
                handsStr.append(" ");
            }
        }
        return handsStr.toString();
    }

    /* one character per rank of the given suit: the digit of the seat holding that card */
    public final String positionsOf(byte suit) {
        StringBuilder cardMap = new StringBuilder();
        // Every rank starts as a blank, so a rank that no seat holds stays ' ' in the result.
        for (int i = 0; i < 13; i++) {
            cardMap.append(' ');
        }

        for (byte i = 0; i < hands.length; i++) {
            for (int j = 0; j < hands[i].length; j++) {
                if (Deal2.suitOf(hands[i][j]) == suit) {
                    // card % 13 is the rank position, and forDigit gives '0'..'3' for the seat. If
                    // the same card appears in two seats, the later seat overwrites the earlier
                    // one.
                    cardMap.setCharAt(hands[i][j] % 13, Character.forDigit(i, 10));
                }
            }
        }
        return cardMap.toString();
    }

    /**
     * Indexes VULNERABILITY_NAMES over a 16-board cycle. Board 17 gives 17 % 16 = 1 and returns 0
     * ("NIL"), and board 16 gives 0, which falls to the default 2 ("E-W"). A negative board number
     * leaves a negative remainder, which also falls to the default.
     */
    public static byte vulnerabilityOf(int boardNo) {
        switch (boardNo % 16) {
        case 1:
        case 8:
        case 11:
        case 14:
            return 0;

        case 2:
        case 5:
        case 12:
        case 15:
            return 1;

        case 4:
        case 7:
        case 10:
        case 13:
            return 3;

        default:
            return 2;
        }
    }

    /**
     * A null target is ignored; otherwise every field, hands included, is written onto other.
     */
    public final void copyTo(Deal other) {
        if (other == null) {
            return;
        }
        other.deckSet = this.deckSet;
        other.deckNo = this.deckNo;
        ByteUtils.copyAllBytes(this.hands, other.hands);
        other.dealer = this.dealer;
        other.vulnerability = this.vulnerability;
        other.createdAt = this.createdAt;
    }

    /**
     * Counts every slot that Deck.isValidCard accepts across all seats, with no test of rank. A
     * null hand makes the whole count 0.
     */
    public final int countHonors() {
        if (hands == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < hands.length; i++) {
            if (hands[i] == null) {
                return 0;
            }
            for (int j = 0; j < hands[i].length; j++) {
                if (Deck.isValidCard(hands[i][j])) {
                    count++;
                }
            }
        }
        return count;
    }

    public final boolean parseHands(final String handsStr) {
        byte[][] cards = this.hands;

        if (handsStr == null) {
            return false;
        }
        char[] suits = Deck.suitChars;
        // Each hand must be either "-" or four dot-separated groups of rank letters. A string that
        // fails this test returns false before the hands are cleared, so the current cards are
        // kept.
        if (!handsStr.matches(
            "[NESW]:([A23456789TJQK]*\\.[A23456789TJQK]*\\.[A23456789TJQK]*\\.[A23456789TJQK]*|-) " +
            "([A23456789TJQK]*\\.[A23456789TJQK]*\\.[A23456789TJQK]*\\.[A23456789TJQK]*|-) " +
            "([A23456789TJQK]*\\.[A23456789TJQK]*\\.[A23456789TJQK]*\\.[A23456789TJQK]*|-) " +
            "([A23456789TJQK]*\\.[A23456789TJQK]*\\.[A23456789TJQK]*\\.[A23456789TJQK]*|-)")) {
            return false;
        }

        ByteUtils.fillBytes2D(cards, (byte)-1);

        // Hand i goes to seat (i + seat) % 4, so "E:" puts the first hand at seat 1 and the fourth
        // at seat 0.
        int seat = "NESW".indexOf(handsStr.charAt(0));
        String[] sumHands = handsStr.substring(2).split(" ");

        for (int i = 0; i < 4; i++) {
            if (sumHands[i].equals("-")) {
                continue;
            }
            // split drops trailing empty groups, so "AK..." gives one group, and the loop runs
            // over suitHands.length rather than four. Leading empty groups are kept, so suit
            // positions still line up.
            String[] suitHands = sumHands[i].split("\\.");
            for (int j = 0, c = 0; j < suitHands.length; j++) {
                // c counts slots across all suits of a hand and stops at 13, so extra cards are
                // dropped. A card listed twice is stored twice.
                for (int k = 0; k < suitHands[j].length() && c < 13; k++) {
                    // Group j uses SUIT_LETTERS[3 - j], matching formatHands, which writes suit
                    // index 3 first.
                    cards[(i + seat) % 4][c++] = Deck.parseCard(Deal2.SUIT_LETTERS[3 - j] + suitHands[j].charAt(k));
                }
            }
            Deal2.sortCards(cards[(i + seat) % 4], true);
        }
        return true;
    }

    /**
     * Places the card in the first -1 slot of that seat. An invalid seat, an invalid card or a
     * full hand leaves the hands unchanged without any signal.
     */
    public final void addCard(byte seat, byte card) {
        if (!Deal2.isSeat(seat)) return;
        if (!Deck.isValidCard(card)) return;

        for (int i = 0; i < hands[seat].length; i++) {
            if (hands[seat][i] == -1) {
                hands[seat][i] = card;
                break;
            }
        }
    }

    /* each character of suitHand is the seat digit holding the card of that rank */
    public final void addSuitCards(byte seat, String suitHand) {
        // The string position gives the rank index, and the card is Deck.reverseSuitIndex(seat) *
        // 13 + i. Characters other than '0'..'3', such as the blanks positionsOf leaves, skip that
        // rank.
        for (int i = 0; i < suitHand.length(); i++) {
            char ch = suitHand.charAt(i);
            if (ch == '0') {
                addCard((byte)0, (byte)((Deck.reverseSuitIndex(seat)) * 13 + i));
            }
            if (ch == '1') {
                addCard((byte)1, (byte)((Deck.reverseSuitIndex(seat)) * 13 + i));
            }
            if (ch == '2') {
                addCard((byte)2, (byte)((Deck.reverseSuitIndex(seat)) * 13 + i));
            }
            if (ch == '3') {
                addCard((byte)3, (byte)((Deck.reverseSuitIndex(seat)) * 13 + i));
            }
        }
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();

        final String FS = ";";
        sb.append("deckset=").append(deckSet).append(FS);
        sb.append("deck_no=").append(deckNo).append(FS);
        sb.append("dealer=").append(dealer).append(FS);
        sb.append("vul=").append(vulnerability).append(FS);
        sb.append("hand=").append(formatHands(hands, dealer)).append(FS);
        sb.append("create_datetime=").append(new Timestamp(createdAt));

        sb.append(".");
        return sb.toString();
    }
}
