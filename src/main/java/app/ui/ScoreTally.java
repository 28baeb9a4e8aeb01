/*
 * Keeps rubber scoring state for two sides, indexed by declarer seat modulo 2, over the contract
 * entries in bids. initScores and initTotals allocate and zero the arrays that addTotals and
 * scoreBoard write, so they must run first. addTotals sums complete per-contract scores.
 * scoreBoard replays the entries to rebuild part scores, games and bonuses. Both skip entries
 * whose level is 99.
 */
package app.ui;

import app.util.ByteUtils;
import bridge.bidding.Contestant;
import bridge.bidding.Deal2;

import java.util.LinkedList;

public final class ScoreTally {

	public int dealer;
	public int pending = 0;
	// Duplicate progress: boards completed and boards in the set
	public int boardIndex;
	public int boardCount;
	public int[] sidePoints;
	public int[] gamesWon;
	public int[] bonusPoints;
	public int[] totals;
	public LinkedList bids;

	/**
	 * Returns 700 when the seat's side won the rubber and the other side has no game, 500 when the
	 * other side has one, and otherwise 0. For example, gamesWon {2,1} gives seat 0 a bonus of 500
	 * and seat 1 nothing.
	 */
	public final int gameBonus(byte seat) {
		if (isRubberWon()) {
			int won = gamesWon[seat % 2];
			int lost = gamesWon[(seat + 1) % 2];
			if (won >= lost) {
				if (lost == 0)
					return 700;
				if (lost == 1)
					return 500;
			}
		}

		return 0;
	}

	public final void initTotals() {
		if (totals == null) {
			totals = new int[2];
		}
		ByteUtils.fillInts(0, totals);
	}

	public final void initScores() {
		if (sidePoints == null) {
			sidePoints = new int[2];
		}
		ByteUtils.fillInts(0, sidePoints);

		if (gamesWon == null)
			gamesWon = new int[2];
		ByteUtils.fillInts(0, gamesWon);
		if (bonusPoints == null) {
			bonusPoints = new int[2];
		}
		ByteUtils.fillInts(0, bonusPoints);
	}

	/**
	 * A null list counts as over. Otherwise the last entry must not be level 99, and at least four
	 * entries must exist.
	 */
	public final boolean isAuctionOver() {
		if (bids == null)
			return true;
		if (bids.size() == 0)
			return false;
		if (((Contestant) bids.getLast()).getLevel() == 99) {
			return false;
		}
		if (bids.size() < 4) {
			return false;
		}

		return true;
	}

	public final boolean isRubberWon() {
		return (gamesWon[0] >= 2) || (gamesWon[1] >= 2);
	}

	public final void addTotals() {
		// Rebuilt from zero on each call. When the basic trick score is positive, the trick,
		// overtrick, part-score and slam parts go to the declarer's side. Otherwise the undertrick
		// value is subtracted from the other side's total.
		ByteUtils.fillInts(0, totals);
		for (int i = 0; i < bids.size(); i++) {
			Contestant c = (Contestant) bids.get(i);
			if (c.getLevel() != 99) {
				byte denom = c.getSuit();
				int score = Deal2.basicTrickScore(c.getLevel(),denom,c.getTricks());
				int score2 = Deal2.overtrickScore(c.getLevel(),
						denom, c.getTricks(), Deal2.matchesParity(c.getVulnerability(), c.getDeclarer()));
				int score3 = Deal2.partScoreBonus(c.getLevel(),
						denom, c.getTricks(), Deal2
								.matchesParity(c.getVulnerability(), c.getDeclarer()));
				int score4 = Deal2.slamBonus(c.getLevel(),
						c.getTricks(), Deal2
								.matchesParity(c.getVulnerability(), c.getDeclarer()));
				int score5 = Deal2.undertrickPenalty(c.getLevel(),
						denom, c.getTricks(), Deal2
								.matchesParity(c.getVulnerability(), c.getDeclarer()));

				int k = c.getDeclarer() % 2;
				if (score > 0) {
					totals[k] = totals[k] + score + score2 + score3 + score4;
				} else {
					totals[((c.getDeclarer() + 1) % 2)] -= score5;
				}
			}
		}
	}

	public final void scoreBoard() {
		// Unlike addTotals, this leaves out the part-score bonus and tracks sidePoints. For
		// example, if side 0 has 60 and adds a contract with basic score 40, it reaches 100.
		// gamesWon[0] then becomes 1, and both part scores reset to {0,0}.
		ByteUtils.fillInts(0, sidePoints);
		ByteUtils.fillInts(0, gamesWon);
		ByteUtils.fillInts(0, bonusPoints);

		for (int i = 0; i < bids.size(); i++) {
			Contestant c = (Contestant) bids.get(i);
			if (c.getLevel() != 99) {
				byte denom = c.getSuit();
				int score = Deal2.basicTrickScore(c.getLevel(),denom,c.getTricks());
				int score2 = Deal2.overtrickScore(c.getLevel(),
						denom, c.getTricks(), Deal2.matchesParity(c.getVulnerability(), c.getDeclarer()));
				int score4 = Deal2.slamBonus(c.getLevel(),
						c.getTricks(), Deal2
								.matchesParity(c.getVulnerability(), c.getDeclarer()));
				int score5 = Deal2.undertrickPenalty(c.getLevel(),
						denom, c.getTricks(), Deal2
								.matchesParity(c.getVulnerability(), c.getDeclarer()));

				int k = c.getDeclarer() % 2;
				if (score > 0)
					bonusPoints[k] = (bonusPoints[k] + score + score4 + score2);
				else {
					bonusPoints[((c.getDeclarer() + 1) % 2)] -= score5;
				}
				if (score > 0) {
					sidePoints[k] += score;
					if ((sidePoints[0] >= 100) || (sidePoints[1] >= 100)) {
						if (sidePoints[0] >= 100)
							gamesWon[0] += 1;
						if (sidePoints[1] >= 100)
							gamesWon[1] += 1;
						ByteUtils.fillInts(0, sidePoints);
					}

					// Once a side has two games, both rubber bonuses are added and scoring stops,
					// so later entries in bids are ignored.
					if (isRubberWon()) {
						bonusPoints[0] += gameBonus((byte) 0);
						bonusPoints[1] += gameBonus((byte) 1);

						return;
					}
				}
			}
		}
	}
}
