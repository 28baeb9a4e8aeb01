package app.ui;

import java.util.LinkedList;

import bridge.bidding.Deal;
import bridge.bidding.Deal2;
import bridge.bidding.PbnGame;

public final class Deck {

	public String setName = null;
	public LinkedList games = null;
	public PbnGame currentGame = null;
	public byte currentHand = (byte)0, suit = (byte)3, bidLevel = (byte)1;
	
	public final Deal2 deckState = new Deal2(new Deal());
	public boolean ready = false;
	public final LinkedList unseenCards = new LinkedList();
	public final LinkedList availableCards = new LinkedList();
	
	public final boolean[][] showedOut = new boolean[4][4];
	public byte filterSuit = -1;
	public int layoutId = -1;

	/**
	 * Rebuilds both lists as cards 0..51 minus every valid card held in the current game's hands.
	 * Entries failing isValidCard are skipped.
	 */
	public final void fillDeck() {
        final Deal2 deal = currentGame.board.deal;
            
        // Start again from the full deck of 52 cards.
        unseenCards.clear();
        availableCards.clear(); 
        for (byte i = 0; i < 52; i++) {
        	unseenCards.add(Byte.valueOf(i));
        	availableCards.add(Byte.valueOf(i));
        }
        for (byte i = 0; i < deal.hands.length; i++)
            for (byte j = 0; j < deal.hands[i].length; j++)
                if (app.util.Deck.isValidCard(deal.hands[i][j])) {
                    // Remove the cards that are held in this hand.
                    unseenCards.remove((Byte)deal.hands[i][j]);
                    availableCards.remove((Byte)deal.hands[i][j]);
                }
	}
}
