package bridge.bidding;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BridgeBaseTest {

	@Test
	public void maxBonusAddsThePartnersLongestShownLength() {
		BridgeBase state = new BridgeBase() {
		};
		state.cards = Deal2PlayTest.playFrom("", "");
		state.setRange((byte) 2, (byte) 3, 2, 5);
		// North holds three spades; South has shown two to five.
		assertEquals(5, state.getMinBonus((byte) 0, (byte) 3));
		assertEquals(8, state.getMaxBonus((byte) 0, (byte) 3));
	}
}
