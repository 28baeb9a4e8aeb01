/*
 * Handles item taps in two game builder lists. In kind 0, the start menu, position 0 creates a new
 * set and opens its editor, and position 1 opens the import dialog. Other kinds play the tapped
 * card from the play-card gallery into the current deal, remove it from availableCards, and
 * rebuild the play cards.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import bridge.bidding.Deal2;
import net.syribex.android.bridge.GameBuilderActivity;
import net.syribex.android.free.bridge.R;

public final class GameBuilderItemListener implements AdapterView.OnItemClickListener {
	
	public final int kind;
	public final GameBuilderActivity activity;
	
	public GameBuilderItemListener(GameBuilderActivity activity,int kind) {
		this.kind=kind;
		this.activity=activity;
	}
	
	@Override
	public final void onItemClick(AdapterView row, View view, int position,
			long id) {
		final GameBuilderActivity activity=this.activity;
		switch (kind) {
		case 0:{
			if(position==0){ //create a new board set
				final int code = GameBuilderActivity.DEFAULT_CODE;
				activity.createGameSet();
				activity.showLayout(R.layout.gamebuilderset);				
			}
			else if (position==1){//open a board set
				final int code = GameBuilderActivity.DEFAULT_CODE;
				activity.showImportDialog();
			}
			break;	
		}
		// Nothing happens when playCards is empty or the board is finished, matching the
		// placeholder the gallery adapter shows. position indexes playCards, the same list the
		// gallery draws, so the card played is the card shown.
		default:{
			// get the deal
			final Deal2 deal = activity.state.currentGame.board.deal;
			// no play cards
			if (activity.playCards.size() == 0 || deal.isBoardFinished())
				break;
			// play card
			deal.playCard((Byte) activity.playCards.get(position));
			// remove card from available card list
			activity.state
					.availableCards
					.remove(activity.playCards.get(position));
			// update ui
			activity.updatePlayCards();
		}
		}
	}
}
