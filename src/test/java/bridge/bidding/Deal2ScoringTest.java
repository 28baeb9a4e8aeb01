/*
 * Checks Deal2's duplicate scoring against hand-worked totals, both through contractScore directly
 * and through score() on a full board.
 */
package bridge.bidding;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Duplicate scores of Deal2.contractScore (contract, 97/98 for X/XX or -1, tricks, vulnerable). */
public class Deal2ScoringTest {

	private static int score(String contract, int modifier, int tricks, boolean vulnerable) {
		return Deal2.contractScore(Deal2.parseBid(contract), (byte) modifier, (byte) tricks, vulnerable);
	}

	@Test
	public void madeContractsScoreTricksGameAndSlamBonuses() {
		// 2H making eight is 60 + 50 part-score bonus = 110. 4S making ten is 120 + 300 game bonus
		// = 420, and each overtrick adds 30.
		assertEquals(110, score("2H", -1, 8, false));
		assertEquals(420, score("4S", -1, 10, false));
		assertEquals(450, score("4S", -1, 11, false));
		assertEquals(630, score("3NT", -1, 10, true));
		// Vulnerable 6NT is 190 + 500 + 750 slam bonus. 7C is 140 + 300 + 1000 grand slam bonus.
		// Both come to 1440.
		assertEquals(1440, score("6NT", -1, 12, true));
		assertEquals(1440, score("7C", -1, 13, false));
	}

	@Test
	public void doubledAndRedoubledMadeContractsScoreInsultAndOvertricks() {
		// Doubled 2H is 120 trick points (enough for game) + 300 + 50 insult = 470. Each overtrick
		// then adds 100, or 200 when vulnerable.
		assertEquals(470, score("2H", 97, 8, false));
		assertEquals(570, score("2H", 97, 9, false));
		assertEquals(870, score("2H", 97, 9, true));
		assertEquals(230, score("1C", 98, 7, true));
	}

	@Test
	public void failedContractsLoseUndertricks() {
		assertEquals(-100, score("4S", -1, 8, false));
		assertEquals(-200, score("4S", -1, 8, true));
		// Doubled non-vulnerable undertricks cost 100, 200, 200, then 300, so three down is 500
		// and four down is 800.
		assertEquals(-500, score("3NT", 97, 6, false));
		assertEquals(-800, score("3NT", 97, 6, true));
		assertEquals(-800, score("4S", 97, 6, false));
		assertEquals(-400, score("6S", 98, 11, true));
	}

	@Test
	public void boardScoreIsSignedForTheDeclarerSideAndUsesItsVulnerability() {
		Deal2 game = new Deal2(new Deal());
		game.deal.dealer = 1;
		game.deal.vulnerability = 2;
		game.setBidding("4SPPP");
		game.finishBidding();
		game.claimCounts[1] = 10;
		game.claimCounts[0] = 3;
		// Ten tricks for East's side in 4S, vulnerable, score 120 + 500 = 620. The expected value
		// is negative with East-West declaring.
		assertEquals(-620, game.score());
	}
}
