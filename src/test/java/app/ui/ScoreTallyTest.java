/*
 * Unit tests of ScoreTally. Each test builds finished deals with deal(), runs them through the
 * rubber or chicago helper, and checks the two-side arrays against hand-worked scores. Index 0 is
 * North-South and index 1 is East-West, chosen by the declarer's seat.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bridge.bidding.Contestant;
import bridge.bidding.Deal2;

import java.util.LinkedList;

import org.junit.Test;

public class ScoreTallyTest {

	/** A finished deal: the declarer's seat, contract ("4S"), tricks taken and vulnerability code (0 none, 1 NS, 2 EW, 3 both). */
	static Contestant deal(int declarer, String contract, int tricks, int vulnerability) {
		final Contestant c = new Contestant();
		c.declarer = (byte) declarer;
		c.level = Deal2.parseBid(contract);
		c.suit = 0;
		c.tricks = (byte) tricks;
		c.vulnerability = (byte) vulnerability;
		c.finished = true;
		return c;
	}

	/**
	 * Starts a rubber tally with initScores, lists the deals in bids in the given order, then
	 * calls scoreBoard once over all of them.
	 */
	static ScoreTally rubber(Contestant... deals) {
		final ScoreTally tally = new ScoreTally();
		tally.initScores();
		tally.bids = new LinkedList();
		for (Contestant c : deals) tally.bids.add(c);
		tally.scoreBoard();
		return tally;
	}

	/**
	 * Follows the same steps for Chicago, but uses initTotals and addTotals, which fill totals
	 * rather than the rubber arrays.
	 */
	static ScoreTally chicago(Contestant... deals) {
		final ScoreTally tally = new ScoreTally();
		tally.initTotals();
		tally.bids = new LinkedList();
		for (Contestant c : deals) tally.bids.add(c);
		tally.addTotals();
		return tally;
	}

	@Test
	public void rubberPartScoresMakeAGameAndAGameWipesTheOtherSidesPartScore() {
		// 2S making eight is 2 x 30 = 60 below the line for North-South, which is short of a game.
		ScoreTally t = rubber(deal(0, "2S", 8, 0));
		assertArrayEquals(new int[] { 60, 0 }, t.sidePoints);
		assertArrayEquals(new int[] { 0, 0 }, t.gamesWon);
		// South's 2H adds another 60. The total of 120 reaches game, so North-South win a game and
		// the part scores go back to 0.
		t = rubber(deal(0, "2S", 8, 0), deal(2, "2H", 8, 0));
		assertArrayEquals(new int[] { 1, 0 }, t.gamesWon);
		assertArrayEquals(new int[] { 0, 0 }, t.sidePoints);
		// East's 4H is 120 on its own, a game for East-West, and it also wipes North-South's 60.
		t = rubber(deal(0, "2S", 8, 0), deal(1, "4H", 10, 0));
		assertArrayEquals(new int[] { 0, 1 }, t.gamesWon);
		assertArrayEquals(new int[] { 0, 0 }, t.sidePoints);
		assertFalse(t.isRubberWon());
	}

	@Test
	public void rubberBonusIsSevenHundredForTwoGamesToNilAndFiveHundredForTwoToOne() {
		// North's 4S (120) and South's 3NT (100) give North-South two games to none.
		ScoreTally t = rubber(deal(0, "4S", 10, 0), deal(2, "3NT", 9, 1));
		assertTrue(t.isRubberWon());
		assertArrayEquals(new int[] { 2, 0 }, t.gamesWon);
		// The expected sum counts the trick scores of both games as well as the 700 bonus.
		assertEquals(120 + 100 + 700, t.bonusPoints[0]);
		// East's 5C (5 x 20 = 100) wins a game in between, so the rubber ends 2-1 and East-West
		// keep their 100.
		t = rubber(deal(0, "4S", 10, 0), deal(1, "5C", 11, 1), deal(2, "3NT", 9, 3));
		assertArrayEquals(new int[] { 2, 1 }, t.gamesWon);
		assertEquals(120 + 100 + 500, t.bonusPoints[0]);
		assertEquals(100, t.bonusPoints[1]);
	}

	@Test
	public void undertricksGoAboveTheLineForTheDefendersAndCostMoreVulnerable() {
		// North goes two down, not vulnerable, so East-West get 2 x 50 = 100 and nothing goes
		// below the line.
		ScoreTally t = rubber(deal(0, "4S", 8, 0));
		assertArrayEquals(new int[] { 0, 100 }, t.bonusPoints);
		assertArrayEquals(new int[] { 0, 0 }, t.sidePoints);
		// Code 1 makes North-South vulnerable, so each undertrick costs 100.
		t = rubber(deal(0, "4S", 8, 1));
		assertArrayEquals(new int[] { 0, 200 }, t.bonusPoints);
	}

	@Test
	public void chicagoAddsGameAndPartScoreBonusesByVulnerabilityAndEndsAfterFourDeals() {
		// 4S making is 120 + 300 non-vulnerable game bonus = 420; one deal does not end the
		// Chicago.
		ScoreTally t = chicago(deal(0, "4S", 10, 0));
		assertArrayEquals(new int[] { 420, 0 }, t.totals);
		assertFalse(t.isAuctionOver());
		// East's 3NT with East-West vulnerable is 100 + 500 = 600. South's 2S is 60 + 50
		// part-score bonus = 110.
		t = chicago(deal(0, "4S", 10, 0), deal(1, "3NT", 9, 2), deal(2, "2S", 8, 1));
		assertArrayEquals(new int[] { 420 + 110, 600 }, t.totals);
		assertFalse(t.isAuctionOver());
		// North's 4S goes one down vulnerable, giving East-West another 100 for a total of 700.
		// Four deals end the Chicago.
		t = chicago(deal(0, "4S", 10, 0), deal(1, "3NT", 9, 2), deal(2, "2S", 8, 1), deal(0, "4S", 9, 3));
		assertArrayEquals(new int[] { 530, 700 }, t.totals);
		assertTrue(t.isAuctionOver());
		// A passed-out fourth deal is dealt again: the Chicago is not over.
		final Contestant passed = deal(0, "2S", 0, 3);
		passed.level = 99;
		t = chicago(deal(0, "4S", 10, 0), deal(1, "3NT", 9, 2), deal(2, "2S", 8, 1), passed);
		assertFalse(t.isAuctionOver());
	}
}
