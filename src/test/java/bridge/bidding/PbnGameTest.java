/*
 * Tests the PBN reader and writer. A played game is written out and read back with its names,
 * vulnerability, hands, auction and play unchanged. Auction shorthand is expanded on import, and
 * other programs' extra sections and comments do not drop games.
 */
package bridge.bidding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;
import org.junit.Test;

public class PbnGameTest {

	@Test
	public void gameWrittenToPbnReadsBackWithItsAuctionAndPlay() {
		PbnGame game = PbnGame.createGame();
		game.board.names = new String[] { "Ann", "Ben", "Cid", "Dee" };
		Deal2 played = Deal2PlayTest.playFrom("4SPPP", "CTC3C2CA" + "CKC9C4S2");
		played.deal.vulnerability = 1;
		game.board.deal = played;
		// The hands are compared as strings formatted from seat 0, split at the spaces into one
		// string per hand.
		String[] hands = Deal.formatHands(played.deal.hands, (byte) 0).split(" ");

		// The output of toPbnText(true) is parsed again, and the first game read back is compared
		// field by field.
		LinkedList games = PbnGame.parseString(game.toPbnText(true));
		Contestant back = ((PbnGame) games.getFirst()).board;
		assertEquals("Ann", back.names[0]);
		assertEquals(1, back.deal.deal.vulnerability);
		assertArrayEquals(hands, Deal.formatHands(back.deal.deal.hands, (byte) 0).split(" "));
		assertEquals("4SPPP", back.deal.auctionString());
		assertTrue(back.deal.isBiddingEnded());
		assertEquals(Deal2.parseBid("4S"), back.deal.contract);
		assertEquals(0, back.deal.declarer);
		assertEquals(played.describePlayed(), back.deal.describePlayed());
	}

	@Test
	public void allPassEndsAnImportedAuction() {
		String pbn = "[Dealer \"E\"]\n[Vulnerable \"None\"]\n"
				+ "[Deal \"" + Deal2PlayTest.HANDS + "\"]\n"
				+ "[Declarer \"S\"]\n[Contract \"2H\"]\n[Result \"8\"]\n"
				+ "[Auction \"E\"]\nPass 1H 2C 2H\nAP\n";
		Deal2 read = ((PbnGame) PbnGame.parseString(pbn).getFirst()).board.deal;
		// AP stands for all pass and expands to the three closing passes after East's opening pass
		// and three bids.
		assertEquals("P1H2C2HPPP", read.auctionString());
		assertTrue(read.isBiddingEnded());
		assertEquals(read.findDeclarer(), read.declarer);
	}

	/**
	 * The timeout fails the test if parsing these inputs takes more than ten seconds.
	 */
	@Test(timeout = 10000)
	public void filesFromOtherProgramsKeepEveryGame() {
		String game = "[Dealer \"E\"]\n[Vulnerable \"None\"]\n[Deal \"" + Deal2PlayTest.HANDS + "\"]\n"
				+ "[Declarer \"S\"]\n[Contract \"2H\"]\n[Result \"8\"]\n";
		// Each input holds two games, separated by a leading % comment, a ScoreTable with data
		// rows, or a brace note that is never closed.
		assertEquals(2, PbnGame.parseString("% PBN 2.1\n%\n\n" + game + "\n\n" + game).size());
		assertEquals(2, PbnGame.parseString(game + "[ScoreTable \"Rank;Score\"]\n 1 110\n 2 -50\n\n" + game).size());
		assertEquals(2, PbnGame.parseString(game + "{ a note left open\n\n" + game).size());
	}
}
