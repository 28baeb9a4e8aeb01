package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Bridge arithmetic of the stand-in data server (see DataServerStub): random boards, the
 * duplicate score, IMPs, match points, a plain contract estimate for the robot opponent table,
 * and a double-dummy count of the last tricks for the DDR quiz. GameServerStub scores with it too.
 * Cards are suit * 13 + (rank - 2) with suits S, H, D, C = 0..3 and ranks 2..14; seats N, E, S, W = 0..3.
 */
final class DataServerBridge {
    static final String SUITS = "SHDC", RANKS = "23456789TJQKA", SEATS = "NESW";
    /** Vulnerability of boards 1..16: 0 none, 1 N-S, 2 E-W, 3 both. */
    static final int[] VUL = {0, 1, 2, 3, 1, 2, 3, 0, 2, 3, 0, 1, 3, 0, 1, 2};
    static final int[] IMP = {20, 50, 90, 130, 170, 220, 270, 320, 370, 430, 500, 600, 750, 900, 1100, 1300, 1500, 1750, 2000, 2250, 2500, 3000, 3500, 4000};
    static final Random RND = new Random();

    /** One dealt board: owner seat of each card. */
    static final class Board {
        final int no, dealer, vul;
        final int[] owner = new int[52];

        Board(int no) {
            this.no = no;
            dealer = (no - 1) % 4;
            vul = VUL[(no - 1) % 16];
            List<Integer> deck = new ArrayList<>();
            for (int c = 0; c < 52; c++) deck.add(c);
            java.util.Collections.shuffle(deck, RND);
            for (int i = 0; i < 52; i++) owner[deck.get(i)] = i / 13;
        }

        long hand(int seat) {
            long h = 0;
            for (int c = 0; c < 52; c++) if (owner[c] == seat) h |= 1L << c;
            return h;
        }

        /** "N:AKQ2.J43.T9.876 ..." with the dealer's hand first. */
        String dealString() {
            return handsString(new long[] {hand(0), hand(1), hand(2), hand(3)}, dealer);
        }

        /** One 13-character string per suit, rank order A,2..K, each character the owner seat. */
        String suitString(int suit) {
            StringBuilder sb = new StringBuilder();
            for (int p = 0; p < 13; p++) sb.append(owner[suit * 13 + (p == 0 ? 12 : p - 1)]);
            return sb.toString();
        }

        boolean vulnerable(int seat) {
            return vul == 3 || (vul == 1 && seat % 2 == 0) || (vul == 2 && seat % 2 == 1);
        }
    }

    static String handsString(long[] hands, int first) {
        StringBuilder sb = new StringBuilder().append(SEATS.charAt(first)).append(':');
        for (int i = 0; i < 4; i++) {
            if (i > 0) sb.append(' ');
            long h = hands[(first + i) % 4];
            for (int s = 0; s < 4; s++) {
                if (s > 0) sb.append('.');
                for (int r = 12; r >= 0; r--) if ((h >> (s * 13 + r) & 1) != 0) sb.append(RANKS.charAt(r));
            }
        }
        return sb.toString();
    }

    static String cardName(int c) {
        return "" + SUITS.charAt(c / 13) + RANKS.charAt(c % 13);
    }

    /** Strain 0 C, 1 D, 2 H, 3 S, 4 NT (the client's contract code is level * 10 + strain) to our suit index. */
    static int trumpOf(int strain) {
        return strain == 4 ? -1 : 3 - strain;
    }

    static int hcp(long h) {
        int p = 0;
        for (int c = 0; c < 52; c++) if ((h >> c & 1) != 0 && c % 13 >= 9) p += c % 13 - 8;
        return p;
    }

    static int length(long h, int suit) {
        return Long.bitCount(h & (0x1FFFL << (suit * 13)));
    }

    /** Duplicate score of the declaring side; modifier 0 none, 1 doubled, 2 redoubled; level 0 is a pass-out. */
    static int score(int level, int strain, int modifier, int tricks, boolean vul) {
        if (level == 0) return 0;
        int over = tricks - level - 6;
        if (over < 0) {
            int u = -over;
            if (modifier == 0) return -u * (vul ? 100 : 50);
            int s = vul ? 300 * u - 100 : (u <= 3 ? 200 * u - 100 : 300 * u - 400);
            return -s * modifier;
        }
        int trick = strain < 2 ? 20 : 30;
        int points = (trick * level + (strain == 4 ? 10 : 0)) * (modifier == 0 ? 1 : 2 * modifier);
        int s = points + (points >= 100 ? (vul ? 500 : 300) : 50);
        if (level == 6) s += vul ? 750 : 500;
        if (level == 7) s += vul ? 1500 : 1000;
        s += modifier == 0 ? over * trick : over * (vul ? 200 : 100) * modifier + 50 * modifier;
        return s;
    }

    /** Score for N-S of a result given in the client's codes: contract level*10+strain or 99, modifier 97 X / 98 XX. */
    static int nsScore(Board b, int declarer, int contract, int modifier, int tricks) {
        if (contract == 99 || contract < 10 || declarer < 0) return 0;
        int s = score(contract / 10, contract % 10, modifier == 97 ? 1 : modifier == 98 ? 2 : 0, tricks, b.vulnerable(declarer));
        return declarer % 2 == 0 ? s : -s;
    }

    static int imps(int diff) {
        int i = 0;
        while (i < IMP.length && Math.abs(diff) >= IMP[i]) i++;
        return diff < 0 ? -i : i;
    }

    /**
     * A plain estimate of what a table reaches on a board: the side with more points declares its
     * longest fit of 8+ cards (majors first) or no trump, at a level from its points; tricks follow
     * the points. Returns {declarer, level, strain, tricks}, level 0 for a pass-out.
     */
    static int[] estimate(Board b) {
        long[] h = {b.hand(0), b.hand(1), b.hand(2), b.hand(3)};
        int ns = hcp(h[0]) + hcp(h[2]);
        int side = ns > 20 || (ns == 20 && b.dealer % 2 == 0) ? 0 : 1;
        int pts = side == 0 ? ns : 40 - ns;
        if (pts < 20) return new int[] {b.dealer, 0, 0, 0};
        int strain = 4, fit = 0;
        for (int s = 0; s < 4; s++) {
            int len = length(h[side], s) + length(h[side + 2], s);
            if (len >= 8 && len > fit + (s >= 2 ? 1 : 0)) { fit = len; strain = 3 - s; }
        }
        int level = pts >= 37 ? 7 : pts >= 33 ? 6 : pts >= 25 ? (strain == 4 ? 3 : strain >= 2 ? 4 : 5) : pts >= 23 ? 2 : 1;
        if (strain < 2 && level == 5 && pts < 29) { strain = 4; level = 3; }
        int decl = side;
        if (strain != 4) {
            int s = trumpOf(strain);
            if (length(h[side + 2], s) > length(h[side], s)) decl = side + 2;
        } else if (hcp(h[side + 2]) > hcp(h[side])) {
            decl = side + 2;
        }
        int tricks = Math.max(0, Math.min(13, 6 + (pts - 19) / 2 + Math.max(0, fit - 8) + RND.nextInt(3) - 1));
        return new int[] {decl, level, strain, tricks};
    }

    /** The calls of an auction where the dealer passes round to the declarer, who bids the contract. */
    static String auction(int dealer, int declarer, int level, int strain) {
        if (level == 0) return "PPPP";
        StringBuilder sb = new StringBuilder();
        for (int s = dealer; s != declarer; s = (s + 1) % 4) sb.append('P');
        return sb.append(level).append("CDHSN".charAt(strain)).append("PPP").toString();
    }

    static int trickWinner(int[] trick, int leader, int trump) {
        int best = 0;
        for (int i = 1; i < 4; i++) {
            int c = trick[i], b = trick[best];
            boolean beats = c / 13 == b / 13 ? c > b : c / 13 == trump;
            if (beats) best = i;
        }
        return (leader + best) % 4;
    }

    static long legal(long hand, int[] trick, int count) {
        if (count == 0) return hand;
        long follow = hand & (0x1FFFL << (trick[0] / 13 * 13));
        return follow != 0 ? follow : hand;
    }

    /** Double-dummy tricks of the declarer's side from this position to the end, the current trick included. */
    static int solve(long[] h, int trump, int leader, int[] trick, int count, int declarer) {
        if (count == 4) {
            int w = trickWinner(trick, leader, trump);
            int t = w % 2 == declarer % 2 ? 1 : 0;
            return h[w] == 0 ? t : t + solve(h, trump, w, new int[4], 0, declarer);
        }
        int turn = (leader + count) % 4;
        boolean max = turn % 2 == declarer % 2;
        int best = max ? -1 : 99;
        for (long l = legal(h[turn], trick, count); l != 0; l &= l - 1) {
            int c = Long.numberOfTrailingZeros(l);
            h[turn] &= ~(1L << c);
            trick[count] = c;
            int v = solve(h, trump, leader, trick, count + 1, declarer);
            h[turn] |= 1L << c;
            best = max ? Math.max(best, v) : Math.min(best, v);
        }
        return best;
    }

    /** Plays a random legal card for the seat on turn, removing it from the hand. */
    static int randomCard(long[] h, int seat, int[] trick, int count) {
        long l = legal(h[seat], trick, count);
        int n = RND.nextInt(Long.bitCount(l));
        while (n-- > 0) l &= l - 1;
        int c = Long.numberOfTrailingZeros(l);
        h[seat] &= ~(1L << c);
        return c;
    }
}
