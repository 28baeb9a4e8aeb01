/*
 * Records one contestant's contract result for a board and renders it as a short text line. The
 * getters read from the attached Deal2 when there is one, and for deck and vulnerability values
 * only when its inner deal is also set. Otherwise they return the stored fields, so the same
 * object serves a live deal or a stored result. describe() reads only through these getters, and
 * firstUnfinished picks the first entry in a list whose finished flag is still false.
 */
package bridge.bidding;

import java.util.LinkedList;

public final class Contestant {
    public String[] names;
    public int order;
    public int deckSet;
    public int deckNo;
    /**
     * Returned by getVulnerability only when there is no deal or no inner deal.
     */
    public byte vulnerability;
    public byte declarer;
    public byte level;
    public byte suit;
    public byte tricks;
    public float score = 0;
    public boolean finished = false;
    public String sentToServer = "N";
    public String sameAsServer = "N";
    public float threshold = 50;
    /**
     * Epoch milliseconds at construction.
     */
    public long createdAt = System.currentTimeMillis();
    public Deal2 deal = null;

    /**
     * Linear scan in list order that returns null for an empty list or when every entry is
     * finished. Each element is cast to Contestant, so a list holding other types throws
     * ClassCastException.
     */
    public static Contestant firstUnfinished(LinkedList contestants) {
        for (int i = 0; i < contestants.size(); i++) {
            if (!((Contestant)contestants.get(i)).finished) {
                return (Contestant)contestants.get(i);
            }
        }
        return null;
    }

    public final byte getLevel() {
        if (deal != null) {
            return deal.contract;
        }
        return level;
    }

    public final byte getSuit() {
        if (deal != null) {
            return deal.contractModifier;
        }
        return suit;
    }

    public final int getDeckNo() {
        if (deal != null && deal.deal != null) {
            return deal.deal.deckNo;
        }
        return deckNo;
    }

    public final int getDeckSet() {
        if (deal != null && deal.deal != null) {
            return deal.deal.deckSet;
        }
        return deckSet;
    }

    public final byte getDeclarer() {
        if (deal != null) {
            return deal.declarer;
        }
        return declarer;
    }

    /**
     * Produces, for example with order 3, rotateSide true and a finished play, "3. " then the
     * first letter of Deal2.DIRECTIONS[declarer], a space, Deal2.describeBid(level, suit) and the
     * signed Deal2.tricksWon result.
     */
    public final String describe(boolean rotateSide) {
        int ct = Contestant.this.order;
        byte declarer = Contestant.this.getDeclarer();
        byte level = Contestant.this.getLevel();
        byte suit = Contestant.this.getSuit();
        byte tricks = Contestant.this.getTricks();
        boolean plyFinished = Contestant.this.finished;
        StringBuilder sb = new StringBuilder();
        try {
            // The order prefix appears only when order is positive and rotateSide is requested.
            if (ct > 0) {
                if (rotateSide) {
                    sb.append(Integer.toString(ct) + ". ");
                }
            }
            // Levels 99 and -1 are handled before the declarer is checked, so they print even with
            // an invalid declarer.
            if (level == 99) {
                sb.append("All Pass");
                return sb.toString();
            }
            if (level == -1) {
                sb.append("N/A");
                return sb.toString();
            }
            // A declarer outside 0..3 yields "*ERROR*" after any order prefix, with no bid.
            if (declarer >= 0 && declarer <= 3) {
                sb.append(Deal2.DIRECTIONS[declarer].substring(0, 1) + " ");
            } else {
                sb.append("*ERROR*");
                return sb.toString();
            }
            sb.append(Deal2.describeBid(level, suit));
            // An unfinished play shows "*DNF*" in place of the trick result.
            if (!plyFinished) {
                sb.append("*DNF*");
            } else {
                // A zero or positive result gets an explicit "+", so zero prints "+0". Negative
                // values carry their own minus sign.
                if (Deal2.tricksWon(level, tricks) >= 0) {
                    sb.append("+" + Integer.toString(Deal2.tricksWon(level, tricks)));
                } else {
                    sb.append(Integer.toString(Deal2.tricksWon(level, tricks)));
                }
            }
        } catch (Exception ex) {
            // On any exception the trace is printed and whatever text was built so far is still
            // returned.
            ex.printStackTrace();
        }
        return sb.toString();
    }

    public final byte getTricks() {
        if (deal != null) {
            try {
                // declarer % 2 picks the side's counters, and tricks and claims are added. Any
                // failure, such as a negative declarer, falls back to the stored tricks.
                byte ct = Contestant.this.deal.trickCounts[(getDeclarer() % 2)];
                byte tt = Contestant.this.deal.claimCounts[(getDeclarer() % 2)];
                return (byte)(ct + tt);
            } catch (Exception ex) {
            }
        }
        return tricks;
    }

    /**
     * With a deal and a board attached, the value comes from deal.vulnerabilityCode() rather than
     * the vulnerability field.
     */
    public final byte getVulnerability() {
        byte vul = -1;
        if (deal == null) {
            return vulnerability;
        }
        if (deal.deal == null) {
            return vulnerability;
        }
        vul = deal.vulnerabilityCode();
        return vul;
    }

    public Contestant() {
    }

    /**
     * Field initializers run before the assignment, so the passed deal replaces the default null.
     */
    public Contestant(Deal2 deal) {
        this();
        this.deal = deal;
    }

}
