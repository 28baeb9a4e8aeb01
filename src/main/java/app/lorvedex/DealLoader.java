/*
 * Rebuilds a bridge deal and its play state from fields set on the object, then replays recorded
 * play. load() parses handString into a Deal and adds up to three cardsDealt cards. It reads the
 * dealer from handString's first character and wraps the result in a Deal2. It then fills the bid
 * history around the single parsed bid and derives declarer and contract from that history.
 * Finally it either replays cardString card by card or, when the card total is not 52, sets a lead
 * override instead, and then plays the cardsDealt cards.
 */
package app.lorvedex;

import app.util.ByteUtils;
import app.util.Deck;

import bridge.bidding.Deal;
import bridge.bidding.Deal2;

import net.syribex.android.bridge.lorvedex.DDRActivity;

public final class DealLoader
{
	 public byte seatIndex;
	 /**
	  * Seat offset: cardsDealt[i] goes to seat (rotation + i) % 4, and rotation becomes the leader
	  * when a lead override is set.
	  */
	 public byte rotation;
	 /**
	  * Seat at which load() stops adding the filler history entries that come before the parsed
	  * bid.
	  */
	 public byte lastSeat;
	 public short direction;
	 public short state;
	 public int eventId;
	 public int round;
	 /**
	  * Copied unchanged into the deal's vulnerability field.
	  */
	 public byte trickCount;
	 public String bidText;
	 public String handString;
	 public String cardString;
	 public Deal2 playState;
	 /**
	  * Up to three cards; entries failing Deck.isValidCard are skipped both when dealt and when
	  * played.
	  */
	 public final byte[] cardsDealt = new byte[3];
	 public DDRActivity activity;
	 public int lastBid;
	 public short leadSuit;

	 public DealLoader()
	 {
	  // -1 marks lastBid, leadSuit and eventId as unset; round starts at 1.
	  this.lastBid = -1;
	  this.leadSuit = -1;
	  this.direction = 0;
	  this.eventId = -1;
	  this.round = 1;
	 }

	 public final void load()
	 {
	  final Deal deal = new Deal();
	  deal.parseHands(this.handString);
	  for (int i = 0; i < 3; ++i)
	  {
	   if (Deck.isValidCard(this.cardsDealt[i]))
	   {
	    // For example, rotation 3 puts the cards on seats 3, 0 and 1; each receiving hand is
	    // re-sorted after the add.
	    final byte seat = (byte)((this.rotation + i) % 4);
	    deal.addCard(seat, this.cardsDealt[i]);
	    Deal2.sortCards(deal.hands[seat], true);
	   }
	  }
	  deal.vulnerability = this.trickCount;
	  // The first character of handString is the dealer letter; a letter not in the switch leaves
	  // deal.dealer unchanged.
	  final String dealer = this.handString.substring(0, 1);
	  if (dealer != null && dealer.length() != 0)
	  {
	   // 'E', 'S', 'N', 'W'
	   switch (dealer.toUpperCase().charAt(0))
	   {
	    case 69:
	    {
	     deal.dealer = 1;
	     break;
	    }
	    case 83:
	    {
	     deal.dealer = 2;
	     break;
	    }
	    case 78:
	    {
	     deal.dealer = 0;
	     break;
	    }
	    case 87:
	    {
	     deal.dealer = 3;
	     break;
	    }
	   }
	  }
	  this.playState = new Deal2(deal);
	  this.playState.restoreHands();
	  // Text shorter than two characters gets a leading "1": "x" becomes "1x", and an empty text
	  // becomes "1".
	  final String bState = (this.bidText.length() < 2) ? ("1" + this.bidText) : this.bidText;
	  final byte lastBid = Deal2.parseBidText(bState);
	  // Stops once dealer + j (mod 4) reaches lastSeat; dealer 1 and lastSeat 3 add two entries,
	  // dealer 3 and lastSeat 1 add two as well.
	  for (int j = 0; j < 3 && (deal.dealer + j) % 4 != this.lastSeat; ++j)
	  {
	   this.playState.addToHistory((byte)99);
	  }
	  this.playState.addToHistory(lastBid);
	  for (int j = 0; j < 3; ++j)
	  {
	   this.playState.addToHistory((byte)99);
	  }
	  // The history must be complete before these three calls, since declarer, contract and
	  // doubling are all read from it.
	  this.playState.setDeclarer(this.playState.findDeclarer());
	  this.playState.contract = this.playState.finalContract();
	  this.playState.contractModifier = this.playState.doubledState();
	  // Counts cards as countHonors() plus one per two characters of cardString; for example, 40
	  // plus a 24-character string gives 52 and allows the replay below.
	  final int nCards = deal.countHonors() + ((this.cardString == null) ? "" : this.cardString).length() / 2;
	  if (nCards != 52)
	  {
	   this.playState.hasLeadOverride = true;
	   this.playState.overrideLeader = this.rotation;
	   // No replay happens on this path; a countHonors() of 40 gives 10 cards per hand.
	   this.playState.cardsPerHand = (byte)(deal.countHonors() / 4);
	  }
	  if (!this.playState.hasLeadOverride && !ByteUtils.isEmpty(this.cardString))
	  {
	   for (int j = 0; j < this.cardString.length() / 2; ++j)
	   {
	    final byte card = Deck.parseCard(this.cardString.substring(j * 2, j * 2 + 2));
	    if (Deck.isValidCard(card))
	    {
	     final byte round = this.playState.currentRound();
	     final byte seat2 = this.playState.currentPlayer();
	     // Each valid two-character card is stored under the current player and round and added
	     // back to the Deal's hand; invalid ones are skipped without advancing playIndex.
	     this.playState.playedCards[seat2][round] = card;
	     deal.addCard(seat2, card);
	     // Fires when playIndex is 2, 6, 10 and so on, before the increment below; the winner's
	     // count goes to trickCounts[seat % 2], so seats 0 and 2 share one total and seats 1 and 3
	     // the other.
	     if ((this.playState.playIndex + 2) % 4 == 0)
	     {
	      final byte trickWinner = this.playState.trickWinnerSeat(round);
	      this.playState.trickWinners[round] = trickWinner;
	      final Deal2 playState = this.playState;
	      ++playState.trickCounts[trickWinner % 2];
	     }
	     final Deal2 playState2 = this.playState;
	     ++playState2.playIndex;
	    }
	   }
	   for (int j = 0; j < 4; ++j)
	   {
	    Deal2.sortCards(deal.hands[j], true);
	    Deal2.sortCards(this.playState.hands[j], true);
	   }
	  }
	  // The cardsDealt cards are played last, after any replayed cards, through Deal2's own
	  // playCard.
	  for (int j = 0; j < 3; ++j)
	  {
	   if (Deck.isValidCard(this.cardsDealt[j]))
	   {
	    this.playState.playCard(this.cardsDealt[j]);
	   }
	  }
	 }
}
