/*
 * Handles taps on child rows of the game builder's expandable lists, with kind picking the list.
 * In kind 0, group 0 opens the set attribute editor filled from state, and group 1 makes the
 * tapped game current. Kind 1 opens the per-game attribute editor and copies player names, board
 * number and date into its fields. Other kinds open the board, bidding or play editor for the
 * current deal. The bid and play editors first copy the deal into state.deckState, so each editor
 * works on a snapshot. Play editing is refused while bidding is open.
 */
package app.ui;

import android.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;

import java.sql.Timestamp;

import bridge.bidding.Contestant;
import bridge.bidding.Deal2;
import bridge.bidding.PbnGame;
import net.syribex.android.bridge.GameBuilderActivity;
import net.syribex.android.free.bridge.R;

public final class GameBuilderChildClickListener implements
		ExpandableListView.OnChildClickListener {
	public final int kind;
	public final GameBuilderActivity activity;
	
	public GameBuilderChildClickListener(GameBuilderActivity activity,int kind) {
		this.kind=kind;
		this.activity=activity;
	}
	@Override
	public final boolean onChildClick(ExpandableListView listView, View view,
			int groupPosition, int childPosition, long id) {
		final GameBuilderActivity activity=this.activity;
		switch (kind) {
		case 0:{
			// set attr-edit - Set Name
			if (groupPosition == 0) {
				activity.showLayout(R.layout.gamesetattributeedit);
				EditText txtSetName = (EditText) activity
						.findViewById(R.id.txtSetName);
				// Event and site are read only from games.get(0), so the set editor shows the
				// first game's values for the whole set.
				txtSetName.setText(this.activity.state.setName);
				// event and site
				if (activity.state.games != null && activity.state.games.size() > 0) {
					((EditText) activity.findViewById(R.id.txtEvent))
							.setText(((PbnGame) activity.state.games.get(0)).event);
					((EditText) activity.findViewById(R.id.txtSite))
							.setText(((PbnGame) activity.state.games.get(0)).site);
				}
			}
		
			else if (groupPosition == 1) { // Select Another Deal
				// childPosition maps directly to the game's index in games.
				activity.state.currentGame = (PbnGame) activity.state.games.get(childPosition);
				activity.showLayout(R.layout.gamebuildergame);
			}
			
			return true;
		}
		case 1:
			// deal-edit
			activity.showLayout(R.layout.gameattributeedit);
			// names is indexed by seat as 0 North, 1 East, 2 South, 3 West, going by the field
			// mapping below. createdAt is read as milliseconds and shown as year, month and day
			// joined by dots.
			Contestant board = activity.state.currentGame.board;
			((EditText) activity.findViewById(R.id.txtNorthName))
					.setText(board.names[0]);
			((EditText) activity.findViewById(R.id.txtSouthName))
					.setText(board.names[2]);
			((EditText) activity.findViewById(R.id.txtEastName))
					.setText(board.names[1]);
			((EditText) activity.findViewById(R.id.txtWestName))
					.setText(board.names[3]);
			// The layout is kept between games, so the board number is filled from this game;
			// -1 (no number) shows as an empty field.
			((EditText) activity.findViewById(R.id.txtBoardNo))
					.setText(board.deal.deal.deckNo < 0 ? "" : String.valueOf(board.deal.deal.deckNo));
			((Button) activity.findViewById(R.id.btnDate))
					.setText(DateFormat.format("yyyy.MM.dd",
							new Timestamp(board.createdAt)));
			// Returning false leaves this click unconsumed, unlike the other branches, which
			// return true.
			return false;
		
		default:{
			// get the deal
			final Deck deck=(activity).state;
			final Deal2 deal = deck.currentGame.board.deal;
			// first child
			if (groupPosition == 0 && childPosition == 0) {
				activity.showLayout(R.layout.boardedit);
			}// second child
			else if (groupPosition == 1 && childPosition == 0) {
				// The snapshot is taken before the bid editor opens, so later edits go to
				// deckState and the dialog handlers can either save them into the deal or discard
				// them.
				deal.copyInto(deck.deckState);
				activity.showLayout(R.layout.bidedit);
			}// third child
			else if (groupPosition == 2 && childPosition == 0) {
				// bidding isnt ended, play can not be edited. a contract
				// should be made to alter the play
				if (!deal.isBiddingEnded()
						|| deal.contract == 99) {
					// A contract value of 99 is treated the same as unfinished bidding. The alert
					// is shown and the click is consumed without opening the play editor.
					new AlertDialog.Builder(activity)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.prompt_confirm_title)
							.setMessage(
									R.string.prompt_play_edit_no_contract)
							.setPositiveButton(
									R.string.ok,
									null).show();
					return true;
				}
				// save
				deal.copyInto(activity
						.state.deckState);
				activity.showLayout(R.layout.playedit);
			}
		
			else {
				// Any other group or child position is not handled and falls through to the list's
				// default handling.
				return false;
			}
			
			return true;
		}
		}
	}
}
