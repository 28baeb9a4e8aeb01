/*
 * One click handler serves many game builder dialogs, with kind selecting the dialog. Several
 * kinds move data between the current deal and state.deckState, the snapshot the editors change.
 * Copying deckState into the deal saves the edits. Copying the deal into deckState, after
 * restoreHands, discards them. Other kinds set the dealer or vulnerability from the chosen
 * option's text, swap two seats' hands, delete a game, or close the builder. After a change, the
 * affected views are refreshed before the dialog is dismissed.
 */
package app.ui;

import android.content.DialogInterface;

import bridge.bidding.Deal2;
import bridge.bidding.PbnGame;
import net.syribex.android.bridge.GameBuilderActivity;
import net.syribex.android.free.bridge.R;

// click handler shared by the game builder's dialogs
public final class GameBuilderDialogListener implements
		android.content.DialogInterface.OnClickListener {
	public final int kind;
	public final GameBuilderActivity activity;
	
	public GameBuilderDialogListener(GameBuilderActivity activity,int kind) {
		this.kind=kind;
		this.activity=activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog,
			int which) {
		switch (kind) {
		case 0:{
			final GameBuilderActivity activity=this.activity;
			final Deal2 deal = activity.state.currentGame.board.deal;
			// The deal's hands are restored and then copied over the snapshot, so the refresh
			// calls below rebuild the lists from the restored state.
			deal.restoreHands();
			deal.copyInto(activity.state.deckState);
			// update UI lists
			activity.state.fillDeck();
			activity.showPlayInfoPanel((byte) 0);
			// play cards are changed
			activity.updatePlayCards();
			// dismiss the dialog
			dialog.dismiss();
			break;
		}
		case 1:{
			final GameBuilderActivity activity=this.activity;
			final Deck deck = activity.state;
			// restore or sync deal
			final Deal2 deal = deck.currentGame.board.deal;
			// which is the index of the chosen item in a three-item list: 0 save, 1 restore, 2
			// sync.
			if (which == 0) { // save
				deck.deckState.copyInto(deal);
				activity.showLayout(R.layout.gamebuildergame);
			} else if (which == 1) { // restore
				deal.restoreHands();
				deal.copyInto(activity.state.deckState);
				// update UI lists
				activity.state.fillDeck();
				// refresh play card panel
				activity.updatePlayCards();
				// update new bid info
				activity.showPlayInfoPanel((byte) 0);
			} else if (which == 2) { // sync
				// This runs before deckState is copied into the deal, so deal.hands receives the
				// deal's current hands.
				for (int i = 0; i < deal.hands.length; i++) {
					// Copies each row of deal.hands over the matching row of deal.deal.hands. The
					// length comes from deal.hands[i], so every target row must be at least that
					// long.
					System.arraycopy(deal.hands[i],0,deal.deal.hands[i],0,
							deal.hands[i].length);
				}
				deck.deckState.copyInto(deal);
				// update UI lists
				activity.state.fillDeck();
				// refresh play view
				activity.updatePlayCards();
				// update new bid info
				activity.showPlayInfoPanel((byte) 0);
			}
			dialog.dismiss();
			break;
		}
		case 2:{
			final GameBuilderActivity activity=this.activity;
			// The chosen label is compared with fixed English seat names, and dealer is set to 0
			// to 3 in the order North, East, South, West. A label that matches none of these
			// leaves the dialog open.
			String value = activity.dealerOptions[which];
			if (value.equals(activity.getString(R.string.cancel))) {
				dialog.dismiss();
			} else if (value.equals("North")) {
				activity.state.currentGame.board.deal.deal.dealer = 0;
				activity.boardEditPanel.render();
				dialog.dismiss();
			} else if (value.equals("East")) {
				activity.state.currentGame.board.deal.deal.dealer = 1;
				activity.boardEditPanel.render();
				dialog.dismiss();
			} else if (value.equals("South")) {
				activity.state.currentGame.board.deal.deal.dealer = 2;
				activity.boardEditPanel.render();
				dialog.dismiss();
			} else if (value.equals("West")) {
				activity.state.currentGame.board.deal.deal.dealer = 3;
				activity.boardEditPanel.render();
				dialog.dismiss();
			}
			break;
		}
		case 3:
			if (which == 0) {// cancel
				dialog.dismiss();
			} else {
				// Item 0 is cancel, so item which maps to games index which - 1; for example,
				// which 3 removes games.get(2).
				final GameBuilderActivity activity=this.activity;
				// remove
				activity.state.games.remove(which - 1);
				// change current item
				activity.state.currentGame = (PbnGame) activity.state.games.get(0);
				dialog.dismiss();
				// refresh graphics
				activity.refreshGameSet();
			}
			break;
		case 4:
		{
			final GameBuilderActivity activity=this.activity;
			// restore deal
			final Deal2 deal = activity.state.currentGame.board.deal;
			activity.state.deckState.copyInto(deal);
			activity.showLayout(R.layout.gamebuildergame);
			// cancel is used here rather than dismiss, so any cancel listener set on the dialog
			// also runs.
			dialog.cancel();
			break;
		}
		case 5:
		{
			final GameBuilderActivity activity=this.activity;
			// restore or sync the given deal
			final Deal2 deal = activity.state.currentGame.board.deal;
			// Same hand copy as the sync branch of kind 1, but here the deal is then copied into
			// deckState instead of deckState being copied into the deal.
			for (int i = 0; i < deal.hands.length; i++) {
				System.arraycopy(deal.hands[i],0,deal.deal.hands[i],0,
						deal.hands[i].length);
			}
			deal.copyInto(activity.state.deckState);
			// update new bid info
			activity.showPlayInfoPanel((byte) 0);
			dialog.dismiss();
			break;
		}	
		case 6:{
			final GameBuilderActivity activity=this.activity;
			// The app-wide gameEngine reference is cleared before the builder activity finishes.
			activity.app.gameEngine = null;
			activity.finish();
			break;
		}
		case 7:
			final GameBuilderActivity activity2=this.activity;
			String value2 = activity2.swapOptions[which];
			if (value2.equals(activity2.getString(R.string.cancel))) {
				dialog.dismiss();
			} else if (value2.equals("North & South")) {
				// swapHands takes two seat indexes using the dealer numbering: 0 North, 1 East, 2
				// South, 3 West.
				GameBuilderActivity.swapHands(activity2,0,2);
				dialog.dismiss();
			} else if (value2.equals("East & West")) {
				GameBuilderActivity.swapHands(activity2,1,3);
				dialog.dismiss();
			} else if (value2.equals("North & East")) {
				GameBuilderActivity.swapHands(activity2,0,1);
				dialog.dismiss();
			} else if (value2.equals("North & West")) {
				GameBuilderActivity.swapHands(activity2,0,3);
				dialog.dismiss();
			} else if (value2.equals("South & East")) {
				GameBuilderActivity.swapHands(activity2,2,1);
				dialog.dismiss();
			} else if (value2.equals("South & West")) {
				GameBuilderActivity.swapHands(activity2,2,3);
				dialog.dismiss();
			}
			break;
		case 8:
			final GameBuilderActivity activity3=this.activity;
			// deal.vulnerability holds the vulnerability: 0 none, 1 N-S, 2 E-W and 3 both.
			String value3 = activity3.vulnerabilityOptions[which];
			// As with the dealer options, a label that matches none of the fixed strings leaves
			// the dialog open.
			if (value3.equals(activity3.getString(R.string.cancel))) {
				dialog.dismiss();
			} else if (value3.equals("NIL")) {
				activity3.state.currentGame.board.deal.deal.vulnerability = 0;
				activity3.boardEditPanel.render();
				dialog.dismiss();
			} else if (value3.equals("N-S")) {
				activity3.state.currentGame.board.deal.deal.vulnerability = 1;
				activity3.boardEditPanel.render();
				dialog.dismiss();
			} else if (value3.equals("E-W")) {
				activity3.state.currentGame.board.deal.deal.vulnerability = 2;
				activity3.boardEditPanel.render();
				dialog.dismiss();
			} else if (value3.equals("BOTH")) {
				activity3.state.currentGame.board.deal.deal.vulnerability = 3;
				activity3.boardEditPanel.render();
				dialog.dismiss();
			}
			break;
		default:
		{
			final GameBuilderActivity activity=this.activity;
			// restore deal
			final Deal2 deal = activity.state.currentGame.board.deal;
			// The default kind behaves the same as kind 4: it saves the snapshot into the deal and
			// returns to the game view.
			activity.state.deckState.copyInto(deal);
			activity.showLayout(R.layout.gamebuildergame);
			dialog.cancel();
			break;
		}
		}
	}
}
