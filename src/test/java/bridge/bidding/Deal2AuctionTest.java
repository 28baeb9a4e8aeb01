/*
 * Tests Deal2's auction. Each test sets a dealer and a compact call string through auction(), then
 * checks which calls are legal, when bidding ends, and the contract, modifier and declarer that
 * finishBidding finds.
 */
package bridge.bidding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Calls are level * 10 + strain, 97 double, 98 redouble, 99 pass; seats 0 N, 1 E, 2 S, 3 W. */
public class Deal2AuctionTest {

	/**
	 * The dealer is set before setBidding replays the calls, and the first call is the dealer's.
	 */
	private static Deal2 auction(int dealer, String calls) {
		Deal2 game = new Deal2(new Deal());
		game.deal.dealer = (byte) dealer;
		game.setBidding(calls);
		return game;
	}

	@Test
	public void legalCallsFollowTheLastBidAndTheDoubleRules() {
		// After North's 1H, only higher bids and a double are legal, and there is nothing to
		// redouble.
		Deal2 game = auction(0, "1H");
		assertFalse(game.isLegalBid(Deal2.parseBid("1D")));
		assertFalse(game.isLegalBid(Deal2.parseBid("1H")));
		assertTrue(game.isLegalBid(Deal2.parseBid("1NT")));
		assertTrue(game.isLegalBid((byte) 97));
		assertFalse(game.isLegalBid((byte) 98));
		game = auction(0, "1HP");
		assertFalse("partner's bid can't be doubled", game.isLegalBid((byte) 97));
		// After 1HPP it is West's turn, and West may double the opponents' 1H.
		game = auction(0, "1HPP");
		assertTrue(game.isLegalBid((byte) 97));
		game = auction(0, "1HX");
		assertTrue(game.isLegalBid((byte) 98));
		assertFalse(game.isLegalBid((byte) 97));
		game = auction(0, "1HXP");
		assertFalse("the doubler's partner can't redouble", game.isLegalBid((byte) 98));
	}

	@Test
	public void auctionEndsAfterThreePassesFollowingACallOrFourPasses() {
		// After three opening passes the fourth seat still has a call, so the auction goes on.
		assertFalse(auction(0, "PPP").isBiddingEnded());
		assertFalse(auction(0, "1HPP").isBiddingEnded());
		assertTrue(auction(0, "1HPPP").isBiddingEnded());
		// South deals and all four pass. The contract is 99, the pass code, there is no declarer
		// (-1), and the board scores 0.
		Deal2 passedOut = auction(2, "PPPP");
		passedOut.finishBidding();
		assertEquals(99, passedOut.contract);
		assertEquals(-1, passedOut.declarer);
		assertTrue(passedOut.isBoardFinished());
		assertEquals(0, passedOut.score());
	}

	@Test
	public void declarerIsTheFirstOfTheSideToNameTheStrain() {
		// North opens 1S, South bids 2H and North raises to 4H. South named hearts first, so South
		// declares and West, on declarer's left, leads.
		Deal2 game = auction(0, "1SP2HP4HPPP");
		game.finishBidding();
		assertEquals(Deal2.parseBid("4H"), game.contract);
		assertEquals(2, game.declarer);
		assertEquals(3, game.firstLeader);

		// West ends in 4H after South doubled 2H. West declares, and the later bid clears the
		// double, so the modifier is -1.
		game = auction(3, "1HP2HX4HPPP");
		game.finishBidding();
		assertEquals(3, game.declarer);
		assertEquals(-1, game.contractModifier);
	}

	@Test
	public void doubledAndRedoubledContractsKeepTheirDeclarerAndState() {
		Deal2 game = auction(1, "1NXRPPP");
		game.finishBidding();
		assertEquals(Deal2.parseBid("1NT"), game.contract);
		assertEquals(98, game.contractModifier);
		assertEquals(1, game.declarer);

		// East doubles 1H after two passes. South, who bid hearts first, declares 1H doubled.
		game = auction(0, "1CP1HPPXPPP");
		game.finishBidding();
		assertEquals(Deal2.parseBid("1H"), game.contract);
		assertEquals(97, game.contractModifier);
		assertEquals(2, game.declarer);
	}
}
