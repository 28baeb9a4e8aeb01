package bridge.bidding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.util.Deck;
import org.junit.Test;

public class Deal2PlayTest {

	/** West holds the spade ace and is void in clubs after one round. */
	static final String HANDS = "N:KQJ.AKQ.AKQ.AKQJ T98.JT9.JT9.T987 765.876.876.6543 A432.5432.5432.2";

	static Deal2 playFrom(String calls, String cards) {
		Deal deal = new Deal();
		assertTrue(deal.parseHands(HANDS));
		Deal2 game = new Deal2(deal);
		game.restoreHands();
		game.setBidding(calls);
		game.finishBidding();
		for (int i = 0; i < cards.length(); i += 2) {
			assertTrue(game.playCard(Deck.parseCard(cards.substring(i, i + 2))));
		}
		return game;
	}

	@Test
	public void withoutTrumpsTheHighestCardOfTheLedSuitWins() {
		// East leads against 3NT by North; West discards the spade ace on the second club.
		Deal2 game = playFrom("3NPPP", "CTC3C2CA" + "CKC9C4SA");
		assertEquals(0, game.trickWinners[0]);
		assertEquals(0, game.trickWinners[1]);
		assertEquals(2, game.trickCounts[0]);
		assertEquals(0, game.trickCounts[1]);
		assertEquals(0, game.currentPlayer());
	}

	@Test
	public void withTrumpsTheLowestTrumpBeatsTheLedSuit() {
		// Same cards against 4S by North: West's two of spades ruffs the club king.
		Deal2 game = playFrom("4SPPP", "CTC3C2CA" + "CKC9C4S2");
		assertEquals(0, game.trickWinners[0]);
		assertEquals(3, game.trickWinners[1]);
		assertEquals(1, game.trickCounts[1]);
		assertEquals(3, game.currentPlayer());
	}
}
