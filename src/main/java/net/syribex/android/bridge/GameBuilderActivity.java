/*
 * Runs an Android screen for building a set of bridge games that can be exported as PBN text. The
 * screen has a welcome list, a game-set list, a per-game view, and editors for the board, bidding,
 * play and game attributes. All working data lives in one Deck object (`state`) kept on the
 * application as `gameEngine`, so edits survive the activity being recreated. `state.layoutId`
 * records which layout is showing, and both `onClick` and the back key dispatch on it.
 * `showLayout` swaps layouts into a single content pane, inflating and wiring each one on first
 * use and reusing the cached view afterwards. Games come in through a VIEW intent, a document
 * picker or a file explorer dialog, go out as a PBN file in Downloads, and complete boards can be
 * stored in a database.
 */
package net.syribex.android.bridge;

import app.render.FileExplorerDialog;
import app.ui.ActionClickListener;
import app.ui.BidTableView;
import app.ui.BoardView;
import app.ui.Deck;
import app.ui.GalleryImageAdapter;
import app.ui.GameBuilderChildClickListener;
import app.ui.GameBuilderDateListener;
import app.ui.GameBuilderDialogListener;
import app.ui.GameBuilderExpandableAdapter;
import app.ui.GameBuilderItemListener;
import app.ui.PlayLogView;
import app.ui.ScrollToEndTask;
import app.util.BridgeDbAdapter;
import app.util.ByteUtils;
import app.util.UiHelper;
import static app.util.Deck.isValidCard;
import static app.util.Deck.parseCard;
import static app.util.Deck.rankValues;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import bridge.bidding.Deal;
import bridge.bidding.Deal2;
import bridge.bidding.Contestant;
import bridge.bidding.PbnGame;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;

import net.syribex.android.free.bridge.R;

public class GameBuilderActivity extends Activity
								 implements View.OnClickListener {

	/**
	 * Public request code of 0 exposed by the activity.
	 */
	public static final int 				DEFAULT_CODE = 0;

	/**
	 * Fourteen claim buttons labelled 0 to 13, built the first time the claim dialog opens and
	 * reused after that; a button's index is the number of tricks claimed for the declarer's side.
	 */
	public Button[]							claimButtons;
	/**
	 * Cancel button inside the claim dialog; its clicks arrive through `onClick` like every other
	 * button here.
	 */
	public Button							claimCancelButton;

	/**
	 * Application object cast from `getApplicationContext` in `onCreate`; it holds the shared
	 * `gameEngine` state and supplies strings.
	 */
	public BridgeApp						app;

	// Holds working pbn game set.
	public Deck								state;

	/**
	 * Frame from `emptycontentpanel`; `showLayout` clears it and adds exactly one layout root, so
	 * `getChildAt(0)` is always the layout just inflated.
	 */
	public FrameLayout						contentPane;

	/**
	 * Board preview on the game layout, created each time that layout is inflated and re-pointed
	 * at the current game by `updateGamePanels`.
	 */
	public BoardView						gamePreviewPanel;
	/**
	 * Board shown in the board editor; its `highlightedCards` flags mark the hand currently being
	 * edited.
	 */
	public BoardView						boardEditPanel;
	/**
	 * Board shown beside the play editor, created lazily by `showPlayInfoPanel`.
	 */
	public BoardView						playEditPanel;

	/**
	 * Bidding table on the game layout, fed by `updateGamePanels`.
	 */
	public BidTableView						gameBiddingPanel;
	/**
	 * Bidding table of the bid editor, rebuilt after every bid, delete, clear or restore.
	 */
	public BidTableView						bidEditPanel;

	/**
	 * Play log on the game layout.
	 */
	public PlayLogView						gamePlayPanel;
	/**
	 * Play log beside the play editor, created lazily by `showPlayInfoPanel` with a fixed scroll
	 * height.
	 */
	public PlayLogView						playInfoPanel;

	/**
	 * Dialog choice lists built in `onCreate`; entry 0 of each is the cancel label, and the dialog
	 * listener receives the index of the chosen entry.
	 */
	public String[]							dealerOptions;
	public String[]							vulnerabilityOptions;
	public String[]							swapOptions;

	/**
	 * Maps a layout resource id to its inflated root. A layout found here is re-added instead of
	 * inflated again, so listeners set on first show stay in place.
	 */
	public final HashMap					layoutViews = new HashMap<>();

	/**
	 * Child row lists for the expandable adapters. The game layout replaces this with a new list,
	 * while the set layout creates it only when it is null and then appends its two lists.
	 */
	public ArrayList						groupChildren = null;

	/**
	 * Rows of the set list. They are cleared and refilled in place so the adapter built around
	 * these same list objects sees the changes after a notify.
	 */
	public final ArrayList					gameSetAttributeItems = new ArrayList<>();
	public final ArrayList					gameItems = new ArrayList<>();

	/**
	 * Adapter of the set list; it stays null until the set layout is first inflated, so
	 * `updateGameItems(true)` needs that layout to have been shown.
	 */
	public SimpleExpandableListAdapter		gameSetAdapter = null;
	public final ArrayList					gameAttributeItems = new ArrayList<>();
	/**
	 * Adapter of the game attribute list; it stays null until the game layout is first inflated.
	 */
	public SimpleExpandableListAdapter		gameAttributeAdapter = null;

	/**
	 * File picker dialog used for import on API levels below 19, kept on the activity after it is
	 * shown.
	 */
	public FileExplorerDialog				fileExplorer = null;

	public final Button[]					suitButtons = new Button[4];		// c d h s
	/**
	 * Rank buttons indexed by the position of their rank in "23456789TJQKA", from index 0 for the
	 * deuce to 12 for the ace, and filled in `showLayout` by matching button labels.
	 */
	public final Button[]					rankButtons = new Button[13];
	public final TextView[]					zoneViews = new TextView[4];		// n e s w

	public final Button[]					bidLevelButtons = new Button[7];	// 1-7
	/**
	 * Strain buttons in the order C, D, H, S, NT as assigned in `showLayout`; the index goes to
	 * `Deal2.bidCodeOf`.
	 */
	public final Button[]					bidSuitButtons = new Button[5];

	/**
	 * Claim dialog, built on the first claim and then hidden and reshown instead of recreated.
	 */
	public Dialog							claimDialog = null;

	/**
	 * Card ids offered in the play editor's gallery. It is seeded with 0..51 when the play layout
	 * is inflated, then rebuilt by `updatePlayCards`, and the gallery adapter is notified after
	 * every rebuild.
	 */
	public final LinkedList					playCards = new LinkedList<>();

	/**
	 * Database adapter opened for each Save command and closed right after it; `saveGame` needs it
	 * open.
	 */
	public BridgeDbAdapter					repository = null;

	/**	***********************************************************************
	 * Swaps two hands of the current board.
	 */

	public static void swapHands( GameBuilderActivity activity, int first, int second ) {

		// Only the two array references are exchanged, so each hand moves whole to the other seat.
		// `boardEditPanel` must exist, which holds while the board editor is showing.
		byte[][] hands = activity.state.currentGame.board.deal.deal.hands;
		byte[] hand = hands[first];
		hands[first] = hands[second];
		hands[second] = hand;
		// The current hand's contents may have changed, so the board is redrawn and the rank
		// buttons are recomputed.
		activity.boardEditPanel.render();
		activity.updateCardButtons();
	}

	/**	***********************************************************************
	 * Starts a new game set holding one empty game.
	 */

	public final void createGameSet() {

		// The new game is the only member of a fresh list; the previous list and games are
		// dropped, not merged.
		state.currentGame = new PbnGame();
		state.setName = "no_name";
		state.games = new LinkedList<>();
		state.games.add( state.currentGame );
		state.currentGame.board = new Contestant();
		// Other methods reach the cards through `board.deal.deal.hands`, so the Contestant, the
		// Deal2 and the inner Deal must all exist before any editor opens.
		Deal2 game = new Deal2();
		game.deal = new Deal();
		Contestant record = state.currentGame.board;
		record.deal = game;
		// The four names start as null, and string concatenation in `updateGameAttributeItems`
		// shows them as "null" until the attribute editor stores text.
		record.names = new String[4];
	}

	/**
	 * Replaces `state.games` with the games parsed from a PBN file, and shows a short toast with
	 * the count. `currentGame` and `setName` are left as they were, so callers set the name
	 * themselves. Returns false, with a toast, on any failure.
	 */
	public final boolean importFile( String path ) {

		try {
			File file = new File( path );
			LinkedList games = null;
			// An unreadable file leaves `games` null, and that is turned into an IOException below
			// so that it takes the same failure path as a parse error.
			if (file.canRead()) {
				games = PbnGame.readGames( new BufferedReader( new FileReader( file )));
			}
			if (games == null) {
				throw new IOException( path );
			}
			state.games = games;
			// Duration 0 is Toast.LENGTH_SHORT.
			Toast.makeText( this, state.games.size() + " games were imported. ", 0 ).show();
			return true;
		} catch (Exception e) {
			Toast.makeText( this, "Could not read file " + e.getMessage(), 0 ).show();
			return false;
		}
	}

	/**
	 * Parses PBN text already read into memory. Null, blank or unparseable text, or a result with
	 * no games, returns false and leaves `state.games` untouched. No toast is shown here; the
	 * callers report the failure.
	 */
	public final boolean importPbnText( String text ) {

		if (text != null && !text.trim().isEmpty()) {
			LinkedList games = PbnGame.parseString( text );
			if (games != null && !games.isEmpty()) {
				state.games = games;
				return true;
			}
		}
		return false;
	}

	/**	***********************************************************************
	 * Compares the board with the hands implied by the play log and asks the
	 * user how to resolve a mismatch.
	 */

	public final void checkBoardAndPlayLog() {

		// Both card lists are rebuilt from scratch on each check. Because `undoLastPlay` pools a
		// card only if it appears in `unseenCards`, the undo loop below puts nothing back into
		// `availableCards`.
		state.unseenCards.clear();
		state.availableCards.clear();
		Deal2 game = state.currentGame.board.deal;
		// The board is ready when no dealt hand still holds the empty-slot value -1, the same
		// value the board editor writes when it clears a hand.
		state.ready = ByteUtils.indexOfRow( game.deal.hands, (byte) -1 ) == -1;
		// A complete board with no card played needs no reconciling: the working hands are reset
		// from the deal, and the game is snapshotted into `deckState`, which the Restore buttons
		// later copy back.
		if (state.ready && game.playIndex == -1) {
			game.restoreHands();
			game.copyInto( state.deckState );
			return;
		}
		// For a finished board whose contract is not 99, every play from 0 to `playIndex` is
		// checked. If each played card is in the dealt hand of the seat that played it, the log
		// agrees with the board and the method returns with the play intact.
		if (game.isBoardFinished() && game.contract != 99) {
			int index = 0;
			while (true) {
				if (index > game.playIndex) {
					return;
				}
				// The trick number is the play index divided by 4; for example, play 9 falls in
				// trick 2.
				byte playIndex = (byte) index;
				byte trick = (byte) (playIndex / 4);
				byte player = game.seatOfPlay( playIndex );
				byte[] hand = game.deal.hands[player];
				if (ByteUtils.indexOfByte( game.playedCardAt( player, trick ), hand ) == -1) {
					// The first played card missing from its dealt hand stops the scan and falls
					// through to the reconciliation below.
					break;
				}
				index++;
			}
		}
		// Reached on a mismatch, when play is unfinished, or when the contract is 99. The whole
		// log is taken back; `undoLastPlay` removes a claim first, then one card per call.
		while (game.playIndex >= 0) {
			undoLastPlay();
		}
		// Both the working hands and the dealt hands are sorted in the same way, so the
		// `Arrays.equals` comparison below does not depend on the order of the slots.
		byte[][] workingHands = game.hands;
		for (byte player = 0; player < 4; player++) {
			Deal2.sortCards( workingHands[player], true );
			Deal2.sortCards( game.deal.hands[player], true );
		}
		// Records whether the working hands have no empty slot, before the branches below choose
		// which question to ask.
		boolean workingComplete = ByteUtils.indexOfRow( workingHands, (byte) -1 ) == -1;
		// With a complete dealt board, the working hands are compared one by one against the dealt
		// ones.
		if (state.ready) {
			byte[][] hands = game.deal.hands;
			if (hands != null && hands.length == workingHands.length) {
				int i = 0;
				while (true) {
					if (i >= hands.length) {
						// All hands are equal, so the snapshot in `deckState` is copied back into
						// the game and no question is asked.
						state.deckState.copyInto( game );
						return;
					}
					byte[] hand = hands[i];
					byte[] working = workingHands[i];
					if (hand.length != working.length || !Arrays.equals( hand, working )) {
						break;
					}
					i++;
				}
			}
			// Both sides are complete but differ. The user chooses among three entries, and the
			// dialog listener receives the chosen index.
			if (workingComplete) {
				AlertDialog.Builder builder = new AlertDialog.Builder( this );
				builder.setTitle( "Board & Play Log Not Match" );
				builder.setItems( new String[]{ "Cancel Edit", "Clear Play Log", "Override Board" },
						new GameBuilderDialogListener( this, 1 ));
				builder.create().show();
				return;
			}
			// Only the dealt board is complete, so the user gets a single yes/no question.
			// `setCancelable(false)` keeps the back key from dismissing it without an answer.
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setMessage( "Clear Play Log?" ).setTitle( "Board & Play Log Not Match" ).setCancelable( false )
					.setPositiveButton( "Yes", new GameBuilderDialogListener( this, 0 ))
					.setNegativeButton( "No", new GameBuilderDialogListener( this, 9 ));
			builder.create().show();
			return;
		}
		// The dealt board has gaps but the working hands are full, so the user is asked whether to
		// update the board from them.
		if (workingComplete) {
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setMessage( "Update board content?" ).setTitle( "Board & Play Log Not Match" ).setCancelable( false )
					.setPositiveButton( "Yes", new GameBuilderDialogListener( this, 5 ))
					.setNegativeButton( "No", new GameBuilderDialogListener( this, 4 ));
			builder.create().show();
			return;
		}
		// Neither side is complete: `state.fillDeck` prepares `deckState`, which then overwrites
		// the game.
		state.fillDeck();
		state.deckState.copyInto( game );
	}

	/**
	 * Rebuilds the six attribute rows of the current game: the four players, the date and the
	 * board number. Pass `notify` as false when the adapter does not exist yet, as `showLayout`
	 * does while building it. Does nothing when there is no current game.
	 */
	public final void updateGameAttributeItems( boolean notify ) {

		if (state.currentGame != null) {
			ArrayList items = gameAttributeItems;
			items.clear();
			HashMap map = new HashMap<>();
			// `names` is indexed North 0, East 1, South 2, West 3, as the back key handler stores
			// it, but the rows list North, South, East, then West.
			map.put( "Sub Item", "North: " + state.currentGame.board.names[0] );
			items.add( map );
			HashMap map1 = new HashMap<>();
			map1.put( "Sub Item", "South: " + state.currentGame.board.names[2] );
			items.add( map1 );
			HashMap map2 = new HashMap<>();
			map2.put( "Sub Item", "East: " + state.currentGame.board.names[1] );
			items.add( map2 );
			HashMap map3 = new HashMap<>();
			map3.put( "Sub Item", "West: " + state.currentGame.board.names[3] );
			items.add( map3 );
			HashMap map4 = new HashMap<>();
			// `createdAt` is in epoch milliseconds, wrapped in a Timestamp and formatted with the
			// same "yyyy.MM.dd" pattern the back key handler parses.
			map4.put( "Sub Item", "Date: " + DateFormat.format( "yyyy.MM.dd", new Timestamp( state.currentGame.board.createdAt )));
			items.add( map4 );
			HashMap map5 = new HashMap<>();
			map5.put( "Sub Item", "Board#: " + state.currentGame.board.deal.deal.deckNo );
			items.add( map5 );
			// A notify is needed because the adapter keeps pointing at this same list object.
			if (notify) {
				gameAttributeAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Event and site are read from the first game only; the back key handler writes the same
	 * values into every game, so the first one stands for the set. With a null or empty list the
	 * previous rows are kept, because the clear sits inside the check.
	 */
	public final void updateGameSetAttributeItems() {

		LinkedList games = state.games;
		if (games != null && games.size() > 0) {
			ArrayList items = gameSetAttributeItems;
			items.clear();
			HashMap map = new HashMap<>();
			map.put( "Sub Item", "Event: " + ((PbnGame) state.games.get( 0 )).event );
			items.add( map );
			HashMap map1 = new HashMap<>();
			map1.put( "Sub Item", "Site: " + ((PbnGame) state.games.get( 0 )).site );
			items.add( map1 );
		}
	}

	/**
	 * Lists every game as "Game#i Result: ...", numbered from 0. The same numbering is used by the
	 * Delete dialog. A null game list gives an empty list of rows.
	 */
	public final void updateGameItems( boolean notify ) {

		ArrayList items = gameItems;
		items.clear();
		int i = 0;
		while (true) {
			LinkedList games = state.games;
			if (games == null || i >= games.size()) {
				break;
			}
			HashMap map = new HashMap<>();
			// A game is listed with its result once its play is finished, as when it is read back.
			((PbnGame) state.games.get( i )).board.finished = ((PbnGame) state.games.get( i )).board.deal.isBoardFinished();
			// `describe(false)` runs after the finished flag has been refreshed, so the text
			// reflects the current play state.
			map.put( "Sub Item", "Game#" + i + " Result: " + ((PbnGame) state.games.get( i )).board.describe( false ));
			items.add( map );
			i++;
		}
		// The caller passes false while the set layout is being built, before `gameSetAdapter` is
		// created.
		if (notify) {
			gameSetAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Redraws the set name and both sections of the set list. The set layout must be showing and
	 * already built, since this looks up `txtGameSetName` in the current content and notifies
	 * `gameSetAdapter`.
	 */
	public final void refreshGameSet() {

		((TextView) findViewById( R.id.txtGameSetName )).setText( state.setName );
		updateGameSetAttributeItems();
		updateGameItems( true );
	}

	/**	***********************************************************************
	 * Stores one complete game in the solo game repository.
	 */

	public final void saveGame( PbnGame pbnGame ) {

		// The caller must open `repository` first; the Save menu command does this.
		Contestant record = pbnGame.board;
		Deal2 game = record.deal;
		Deal deal = game.deal;
		// Every saved game gets deck set -1000 and the board number just above the repository's
		// current maximum, which replaces any board number typed in the attribute editor.
		deal.deckSet = -1000;
		deal.deckNo = repository.maxDeckNo() + 1;
		// A single timestamp serves as both the deal's creation time and the play date.
		game.deal.createdAt = System.currentTimeMillis();
		Deal deal2 = game.deal;
		game.playDateTime = deal2.createdAt;
		// The deck is inserted before the result row, and the result takes the four names in index
		// order 0 to 3.
		repository.insertDeck( deal2 );
		BridgeDbAdapter db = repository;
		String[] names = record.names;
		db.insertDupResult( game, names[0], names[1], names[2], names[3] );
	}

	/**
	 * Enables only the bidding controls the auction allows, and colours the selected level red.
	 */
	public final void updateBidButtons() {

		Deal2 game = state.currentGame.board.deal;
		// For example, if `minimumNextLevel` gives 3 while `bidLevel` is 1, `bidLevel` becomes 3,
		// buttons 1 and 2 are disabled, and button 3 turns red. A result of -1 disables every
		// level and strain button and leaves `bidLevel` unchanged.
		byte minLevel = game.minimumNextLevel();
		if (state.bidLevel < minLevel) {
			state.bidLevel = minLevel;
		}
		for (int i = 0; i < bidLevelButtons.length; i++) {
			int level = i + 1;
			bidLevelButtons[i].setEnabled( level >= minLevel && !game.isBiddingEnded() && minLevel != -1 );
			// -65536 is Color.RED and -16777216 is Color.BLACK.
			bidLevelButtons[i].setTextColor( state.bidLevel == level ? -65536 : -16777216 );
		}
		for (int i = 0; i < bidSuitButtons.length; i++) {
			bidSuitButtons[i].setEnabled( !game.isBiddingEnded() && minLevel != -1 );
		}
		findViewById( R.id.btnBidPass ).setEnabled( !game.isBiddingEnded() );
		// 97 and 98 are the codes the Double and Redouble buttons append in `onClick`;
		// `Deal2.isLegalBid` decides whether each is allowed.
		findViewById( R.id.btnBidDouble ).setEnabled( game.isLegalBid( (byte) 97 ));
		findViewById( R.id.btnBidRedouble ).setEnabled( game.isLegalBid( (byte) 98 ));
		// Delete and Clear need at least one history entry; `historyIndex` is -1 when there is
		// none.
		findViewById( R.id.btnBidDelete ).setEnabled( game.historyIndex != -1 );
		findViewById( R.id.btnBidClear ).setEnabled( game.historyIndex != -1 );
		View view = findViewById( R.id.btnBidRestore );
		Deal2 backup = state.deckState;
		// Restore is offered only when the snapshot in `deckState` holds some bidding.
		view.setEnabled( backup != null && backup.historyIndex >= 0 );
	}

	/**	***********************************************************************
	 * Highlights the cards of the current suit held by the current hand and
	 * disables the ones dealt to other hands.
	 */

	public final void updateCardButtons() {

		// Takes the dealt hands, the hand being edited and the suit selected in `state`.
		Deal2 game = state.currentGame.board.deal;
		// In a full hand only the cards it already holds stay clickable, so they can be removed.
		boolean handFull = ByteUtils.indexOfByte( (byte) -1, game.deal.hands[state.currentHand] ) == -1;
		// Each button is first reset to black and is enabled only if the current hand still has
		// room.
		for (int i = 0; i < rankButtons.length; i++) {
			rankButtons[i].setEnabled( !handFull );
			rankButtons[i].setTextColor( -16777216 );
		}
		for (int i = 0; i < suitButtons.length; i++) {
			if (i == state.suit) {
				suitButtons[i].setTextColor( -65536 );
			} else {
				suitButtons[i].setTextColor( -16777216 );
			}
		}
		// For example, with a full current hand holding the spade king and spades selected, the K
		// button turns red and stays enabled while the other twelve are disabled. A spade held by
		// any other seat always disables its button.
		for (int player = 0; player < 4; player++) {
			byte[] hand = game.deal.hands[player];
			for (int i = 0; i < hand.length; i++) {
				if (isValidCard( hand[i] )) {
					byte suit = Deal2.suitOf( hand[i] );
					if (suit == state.suit) {
						if (player == state.currentHand) {
							byte[] ranks = rankValues;
							// The rank value minus 2 gives the button index, so the rank whose
							// letter sits at position i of "23456789TJQKA" lands on button i.
							rankButtons[ranks[hand[i]] - 2].setTextColor( -65536 );
							rankButtons[ranks[hand[i]] - 2].setEnabled( true );
						} else {
							rankButtons[rankValues[hand[i]] - 2].setEnabled( false );
						}
					}
				}
			}
		}
	}

	public final void updateGamePanels() {

		// Points the preview, the bidding table and the play log of the game layout at the current
		// game's Deal2 and redraws them. The three panels must already have been created by
		// inflating that layout.
		PbnGame current = state.currentGame;
		if (current != null) {
			Contestant record = current.board;
			Deal2 game = record.deal;
			BoardView preview = gamePreviewPanel;
			preview.game = game;
			preview.render();
			gameBiddingPanel.bidding = game;
			// Seat headings use the names in their stored index order 0 to 3.
			for (int i = 0; i < 4; i++) {
				gameBiddingPanel.setSeatText( (byte) i, record.names[i] );
			}
			gameBiddingPanel.refresh();
			PlayLogView playPanel = gamePlayPanel;
			playPanel.auction = game;
			if (game != null) {
				playPanel.refresh();
			}
			gamePlayPanel.refresh();
		}
	}

	public final void updatePlayButtons() {

		// Sets which play editor buttons are usable for the current game's state.
		Deal2 game = state.currentGame.board.deal;
		((Button) findViewById( R.id.btnFilterAll )).setEnabled( state.filterSuit != -1 );
		((Button) findViewById( R.id.btnFilterS )).setEnabled( state.filterSuit != 3 );
		((Button) findViewById( R.id.btnFilterH )).setEnabled( state.filterSuit != 2 );
		((Button) findViewById( R.id.btnFilterD )).setEnabled( state.filterSuit != 1 );
		((Button) findViewById( R.id.btnFilterC )).setEnabled( state.filterSuit != 0 );
		((ImageButton) findViewById( R.id.btnPlayDelete )).setEnabled( game.playIndex >= 0 );
		((ImageButton) findViewById( R.id.btnPlayClaim )).setEnabled( !game.isBoardFinished() && Deal2.isSameSide( game.currentPlayer(), game.declarer ));
		((ImageButton) findViewById( R.id.btnSyncBoard )).setEnabled( game.isBoardFinished() && game.contract != 99 && !state.ready );
	}

	/**	***********************************************************************
	 * Shows the board (mode 0) or the play log (other modes) beside the
	 * play editor.
	 */

	public final void showPlayInfoPanel( byte mode ) {

		Deal2 game = state.currentGame.board.deal;
		if (mode == 0) {
			BoardView panel = playEditPanel;
			// A panel is created on first use. After that it is detached from its current parent
			// and added again, because Android rejects adding a view that still has a parent.
			if (panel == null) {
				BoardView newPanel = new BoardView( this );
				playEditPanel = newPanel;
				newPanel.game = game;
				newPanel.bindViews();
				// The board panel beside the play editor is drawn in display mode 1 from the first
				// time it is shown.
				playEditPanel.setDisplayMode( (byte) 1 );
			} else {
				((ViewGroup) panel.boardLayout.getParent()).removeView( playEditPanel.boardLayout );
			}
			((FrameLayout) findViewById( R.id.playEditInfoFrame )).addView( playEditPanel.boardLayout );
			// Redrawn on every call because the game or the hands may have changed since the last
			// display.
			playEditPanel.render();
		} else {
			// Any mode other than 0 shows the play log instead of the board.
			PlayLogView panel = playInfoPanel;
			if (panel == null) {
				PlayLogView newPanel = new PlayLogView( this, true );
				playInfoPanel = newPanel;
				newPanel.auction = game;
				if (game != null) {
					newPanel.refresh();
				}
				// The log's scroll area is fixed at 150 density-independent units, converted to
				// pixels with `displayDensity`; for example, a density of 2.0 gives 300 pixels.
				playInfoPanel.scrollView.getLayoutParams().height = (int) (150 * BridgeApp.displayDensity);
			} else {
				((ViewGroup) panel.rootLayout.getParent()).removeView( playInfoPanel.rootLayout );
			}
			((FrameLayout) findViewById( R.id.playEditInfoFrame )).addView( playInfoPanel.rootLayout );
			// Refreshed again after being attached, so a reused panel shows the current log.
			playInfoPanel.refresh();
		}
	}

	/**
	 * Handles the result of the document picker started by `showImportDialog`.
	 */
	@Override
	public final void onActivityResult( int requestCode, int resultCode, Intent intent ) {

		super.onActivityResult( requestCode, resultCode, intent );
		// 1001 is the request code used in `showImportDialog`, and -1 is Activity.RESULT_OK; any
		// other result, or a result without data, is ignored.
		if (requestCode == 1001 && resultCode == -1 && intent != null) {
			Uri data = intent.getData();
			if (data != null) {
				if (importPbnText( UiHelper.readUriText( this, data ))) {
					String lastPathSegment = data.getLastPathSegment();
					String fileName;
					if (lastPathSegment == null) {
						fileName = null;
					} else {
						// Characters that are not allowed in file names are removed, because the
						// set name later becomes the export file name.
						fileName = lastPathSegment.replaceAll( "[\\\\/:*?\"<>|]", "" );
					}
					// A trailing ".pbn" is dropped, so "club.pbn" becomes the set name "club".
					// Export adds ".pbn" back only when the name contains no dot.
					String setName = fileName != null && fileName.endsWith( ".pbn" )
							? fileName.substring( 0, fileName.length() - 4 ) : fileName;
					state.setName = setName;
					showLayout( R.layout.gamebuilderset );
					refreshGameSet();
				} else {
					Toast.makeText( this, "Failed to import game", 0 ).show();
				}
			}
		}
	}

	@Override
	public void onClick( View view ) {

		// Clicks are routed by the layout recorded in `state` rather than by the view's parent;
		// the layout-specific buttons are wired only to this activity.
		int layoutId = state.layoutId;
		if (layoutId == R.layout.gamebuilderset) {
			// The menu icon is shown only when `optionMenuButtonFlag` is set, and it opens the
			// same options menu as the hardware key.
			if (view == findViewById( R.id.gmeBuilderSetMenuIcon )) {
				openOptionsMenu();
			}
		} else if (layoutId != R.layout.gamebuildergame) {
			if (layoutId == R.layout.gameattributeedit) {
				if (view == findViewById( R.id.btnDate )) {
					Contestant record = state.currentGame.board;
					// Calendar fields 1, 2 and 5 are YEAR, MONTH (counted from zero) and
					// DAY_OF_MONTH. The picker opens at the game's stored date, and
					// `GameBuilderDateListener` receives the chosen date.
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis( record.createdAt );
					new DatePickerDialog( this, new GameBuilderDateListener( this ), calendar.get( 1 ),
							calendar.get( 2 ), calendar.get( 5 )).show();
				}
			} else if (layoutId == R.layout.boardedit) {
				// A rank button toggles that card in the current hand. The card text is the
				// selected suit's letter followed by the rank character; for example, index 8 adds
				// "T".
				for (int i = 0; i < rankButtons.length; i++) {
					if (view == rankButtons[i]) {
						byte card = parseCard( Character.toString( Deal2.suitLetter( state.suit ))
								+ "23456789TJQKA".substring( i, i + 1 ));
						byte[] hand = state.currentGame.board.deal.deal.hands[state.currentHand];
						int found = 0;
						// Linear search for the card in the current hand; `found` ends at -1 when
						// the card is not there.
						while (true) {
							if (found >= hand.length) {
								found = -1;
								break;
							}
							byte held = hand[found];
							if (held != -1 && held == card) {
								break;
							}
							found++;
							found = (byte) found;
						}
						int slot = 0;
						// The removal path runs only when the first search found the card.
						if (found >= 0) {
							// Card already in the hand: take it out.
							while (true) {
								if (slot < hand.length) {
									byte held = hand[slot];
									if (held == -1 || held != card) {
										slot++;
										slot = (byte) slot;
										continue;
									}
								} else {
									slot = -1;
								}
								hand[slot] = -1;
								break;
							}
						} else {
							// Put the card into the first empty slot.
							for (; slot < hand.length; slot++) {
								// With no free slot the card is silently not added;
								// `updateCardButtons` already disables unheld ranks once a hand is
								// full.
								if (!isValidCard( hand[slot] )) {
									hand[slot] = card;
									break;
								}
							}
						}
						// Resorting after each change keeps the hand's slots in order for the
						// board display.
						Deal2.sortCards( hand, true );
						boardEditPanel.render();
						updateCardButtons();
						return;
					}
				}
				// A suit button only changes which suit the rank buttons refer to.
				for (int i = 0; i < suitButtons.length; i++) {
					if (view == suitButtons[i]) {
						state.suit = (byte) i;
						updateCardButtons();
						return;
					}
				}
				// Zones map top, right, bottom and left to hands 0 to 3. Tapping one makes that
				// hand current, and the highlight flag is set for it alone.
				for (int i = 0; i < zoneViews.length; i++) {
					if (view == zoneViews[i]) {
						state.currentHand = (byte) i;
						updateCardButtons();
						boolean[] highlighted = boardEditPanel.highlightedCards;
						for (int j = 0; j < highlighted.length; j++) {
							if (j == i) {
								highlighted[j] = true;
							} else {
								highlighted[j] = false;
							}
						}
						boardEditPanel.render();
						return;
					}
				}
				// Dealer, vulnerability and swap choices are each handed to
				// `GameBuilderDialogListener` with their own mode number; entry 0 of each list is
				// the cancel label.
				if (view == findViewById( R.id.btnBoardEditDealer )) {
					AlertDialog.Builder builder = new AlertDialog.Builder( this );
					builder.setTitle( "Set Dealer" );
					builder.setItems( dealerOptions, new GameBuilderDialogListener( this, 2 ));
					builder.create().show();
					return;
				}
				if (view == findViewById( R.id.btnBoardEditVul )) {
					AlertDialog.Builder builder = new AlertDialog.Builder( this );
					builder.setTitle( "Set Vulnerability" );
					builder.setItems( vulnerabilityOptions, new GameBuilderDialogListener( this, 8 ));
					builder.create().show();
					return;
				}
				if (view == findViewById( R.id.btnBoardEditSwap )) {
					AlertDialog.Builder builder = new AlertDialog.Builder( this );
					builder.setTitle( "Swap Hands" );
					builder.setItems( swapOptions, new GameBuilderDialogListener( this, 7 ));
					builder.create().show();
					return;
				}
				// Rotates the board one seat forward: hand 3 moves to 0, 0 to 1, 1 to 2 and 2 to
				// 3, so the West cards go to North. `hands[3]` is saved first because the loop
				// overwrites it.
				if (view == findViewById( R.id.btnBoardEditRotate )) {
					byte[] last = state.currentGame.board.deal.deal.hands[3];
					for (int i = 3; i > 0; i--) {
						byte[][] hands = state.currentGame.board.deal.deal.hands;
						hands[i] = hands[i - 1];
					}
					state.currentGame.board.deal.deal.hands[0] = last;
					boardEditPanel.render();
					updateCardButtons();
					return;
				}
				// Only the current hand is emptied; the other three hands keep their cards.
				if (view == findViewById( R.id.btnBoardEditClear )) {
					byte[] hand = state.currentGame.board.deal.deal.hands[state.currentHand];
					for (int i = 0; i < hand.length; i++) {
						hand[i] = -1;
					}
					boardEditPanel.render();
					updateCardButtons();
					return;
				}
				if (view == findViewById( R.id.btnBoardEditAuto )) {
					// Deal the cards not yet on the board randomly into the empty slots.
					boolean[] free = new boolean[52];
					// Starts with all 52 card ids free, then marks every card already dealt and
					// counts what is left.
					ByteUtils.fillBooleans( free, true );
					int freeCount = 52;
					for (int player = 0; player < 4; player++) {
						byte[] hand = state.currentGame.board.deal.deal.hands[player];
						for (int i = 0; i < hand.length; i++) {
							if (isValidCard( hand[i] )) {
								free[hand[i]] = false;
								freeCount--;
							}
						}
					}
					// A full board leaves nothing to deal.
					if (freeCount == 0) {
						return;
					}
					// The pool is filled from its end backwards, so `next` is back at 0 when the
					// loop ends; for example, 10 free cards fill `pool[9]` down to `pool[0]`.
					byte[] pool = new byte[freeCount];
					int next = freeCount;
					for (int card = 0; card < 52; card++) {
						if (free[card]) {
							next--;
							pool[next] = (byte) card;
						}
					}
					// Only the first `freeCount` entries, which is the whole pool, are shuffled.
					ByteUtils.shuffleBytes( freeCount, pool );
					// Empty slots are filled in seat order and then slot order, each taking the
					// next shuffled card, and every hand is sorted afterwards.
					for (int player = 0; player < 4; player++) {
						byte[] hand = state.currentGame.board.deal.deal.hands[player];
						for (int i = 0; i < hand.length; i++) {
							if (!isValidCard( hand[i] )) {
								hand[i] = pool[next];
								next++;
							}
						}
						Deal2.sortCards( hand, true );
					}
					boardEditPanel.render();
					updateCardButtons();
					return;
				}
				return;
			} else if (layoutId == R.layout.bidedit) {
				// Pass appends code 99. `finishBidding` runs after every pass, not only after the
				// last one, and the button is ignored once bidding has ended.
				if (view == findViewById( R.id.btnBidPass )) {
					Deal2 game = state.currentGame.board.deal;
					if (!game.isBiddingEnded()) {
						game.addToHistory( (byte) 99 );
						// The table is refreshed, scrolled and the buttons recomputed after each
						// accepted call so the new bid shows at once.
						game.finishBidding();
						bidEditPanel.refresh();
						bidEditPanel.scheduleScroll();
						updateBidButtons();
					}
					return;
				}
				// Double and Redouble recheck legality at click time, following the same rule
				// `updateBidButtons` uses to enable them.
				if (view == findViewById( R.id.btnBidDouble )) {
					Deal2 game = state.currentGame.board.deal;
					if (game.isLegalBid( (byte) 97 ) && !game.isBiddingEnded()) {
						game.addToHistory( (byte) 97 );
						bidEditPanel.refresh();
						bidEditPanel.scheduleScroll();
						updateBidButtons();
					}
					return;
				}
				if (view == findViewById( R.id.btnBidRedouble )) {
					Deal2 game = state.currentGame.board.deal;
					if (game.isLegalBid( (byte) 98 ) && !game.isBiddingEnded()) {
						game.addToHistory( (byte) 98 );
						bidEditPanel.refresh();
						bidEditPanel.scheduleScroll();
						updateBidButtons();
					}
					return;
				}
				// The last call is removed, and the table rows are cleared and trimmed to four
				// before being rebuilt from the shortened history.
				if (view == findViewById( R.id.btnBidDelete )) {
					state.currentGame.board.deal.removeLastHistory();
					bidEditPanel.clearRows();
					bidEditPanel.trimRows( 4 );
					bidEditPanel.refresh();
					bidEditPanel.scheduleScroll();
					updateBidButtons();
					return;
				}
				// Clears the game through `Deal2.clear` and resets the table to four rows.
				if (view == findViewById( R.id.btnBidClear )) {
					state.currentGame.board.deal.clear();
					bidEditPanel.clearRows();
					bidEditPanel.setRowCount( 4 );
					bidEditPanel.refresh();
					updateBidButtons();
					return;
				}
				// Restore copies the whole `deckState` snapshot over the game, not just the
				// bidding.
				if (view == findViewById( R.id.btnBidRestore )) {
					Deal2 game = state.currentGame.board.deal;
					state.deckState.copyInto( game );
					bidEditPanel.setRowCount( 4 );
					bidEditPanel.refresh();
					updateBidButtons();
					return;
				}
				// A level button only selects the level; a bid is made when a strain button is
				// pressed.
				for (int i = 0; i < bidLevelButtons.length; i++) {
					if (view == bidLevelButtons[i]) {
						state.bidLevel = (byte) (i + 1);
						updateBidButtons();
						return;
					}
				}
				for (int i = 0; i < bidSuitButtons.length; i++) {
					if (view == bidSuitButtons[i]) {
						Deal2 game = state.currentGame.board.deal;
						// The strain index (0 C to 4 NT) is combined with the selected level into
						// one bid code, which is added only if legal.
						byte bid = Deal2.bidCodeOf( (byte) i, state.bidLevel );
						if (game.isLegalBid( bid ) && !game.isBiddingEnded()) {
							game.addToHistory( bid );
							bidEditPanel.refresh();
							bidEditPanel.scheduleScroll();
							updateBidButtons();
						}
						return;
					}
				}
				return;
			} else if (layoutId == R.layout.playedit) {
				Deal2 game = state.currentGame.board.deal;
				// Filters change only which cards the gallery lists, never the game. The codes are
				// -1 for all, 0 clubs, 1 diamonds, 2 hearts and 3 spades.
				if (view == findViewById( R.id.btnFilterAll )) {
					state.filterSuit = -1;
					updatePlayCards();
					return;
				}
				if (view == findViewById( R.id.btnFilterS )) {
					state.filterSuit = 3;
					updatePlayCards();
					return;
				}
				if (view == findViewById( R.id.btnFilterH )) {
					state.filterSuit = 2;
					updatePlayCards();
					return;
				}
				if (view == findViewById( R.id.btnFilterD )) {
					state.filterSuit = 1;
					updatePlayCards();
					return;
				}
				if (view == findViewById( R.id.btnFilterC )) {
					state.filterSuit = 0;
					updatePlayCards();
					return;
				}
				// One press takes back one step: a claim first, otherwise the last card.
				if (view == findViewById( R.id.btnPlayDelete )) {
					undoLastPlay();
					updatePlayCards();
					return;
				}
				// The loop ends because each call either removes a claim (once) or lowers
				// `playIndex`.
				if (view == findViewById( R.id.btnPlayClear )) {
					while (game.playIndex >= 0) {
						undoLastPlay();
					}
					updatePlayCards();
					return;
				}
				// Copies the snapshot saved by `checkBoardAndPlayLog` back over the game.
				if (view == findViewById( R.id.btnPlayRestore )) {
					state.deckState.copyInto( game );
					updatePlayCards();
					return;
				}
				// Offers claims from 0 up to the tricks not yet played.
				if (view == findViewById( R.id.btnPlayClaim )) {
					// For example, with `currentRound` returning 4, `remaining` is 9 and buttons 0
					// to 9 are shown.
					int remaining = 13 - game.currentRound();
					if (claimDialog == null) {
						(claimDialog = new Dialog( this )).setContentView( R.layout.claimdialog );
						claimDialog.setTitle( app.getString( R.string.claim_dialog_title ));
						(claimCancelButton = (Button) claimDialog.findViewById( R.id.claimButtonCancel )).setOnClickListener( this );
						UiHelper.applyScalingToDialog( claimDialog );
						// Fourteen buttons cover every claim from 0 to 13 tricks.
						claimButtons = new Button[14];
						for (int i = 0; i < claimButtons.length; i++) {
							claimButtons[i] = new Button( this );
							claimButtons[i].setText( Integer.toString( i ));
							claimButtons[i].setOnClickListener( this );
							UiHelper.applyTextSizeIfDefault( claimButtons[i], BridgeApp.defaultTextSize, false );
						}
					}
					// Each button is detached from its old row first, since it can be added to a
					// new row only once it has no parent.
					ViewGroup rows = (LinearLayout) claimDialog.findViewById( R.id.claimButtonsLayout );
					for (int i = 0; i < rows.getChildCount(); i++) {
						((LinearLayout) rows.getChildAt( i )).removeAllViews();
					}
					rows.removeAllViews();
					// Five columns are used, or four when `UiHelper.getScreenOrientation` returns
					// 0.
					int columns = 5;
					if (UiHelper.getScreenOrientation( this ) == 0) {
						columns = 4;
					}
					ViewGroup row = null;
					// Buttons are added from `remaining` down to 0. A new row starts at the first
					// button and whenever `(columns - 1 + (remaining - i)) % columns` is 0. With
					// 13 remaining and 5 columns the rows are 13 alone, then 12–8, 7–3 and 2–0.
					for (int i = remaining; i >= 0; i--) {
						if (i == remaining || (columns - 1 + (remaining - i)) % columns == 0) {
							row = new LinearLayout( this );
							rows.addView( row );
						}
						row.addView( claimButtons[i] );
						// Width 0 with weight 1 gives each cell an equal share of its row. The
						// params are LinearLayout ones because `addView` has just attached the
						// button to a LinearLayout.
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) claimButtons[i].getLayoutParams();
						layoutParams.width = 0;
						layoutParams.weight = 1.0F;
						claimButtons[i].setLayoutParams( layoutParams );
						if (i == 0) {
							// Pad the last row with invisible buttons.
							int fillers = columns - remaining % columns;
							// `fillers` brings the last row up to `columns` cells. In the
							// 13-trick, 5-column example the last row holds 3 buttons, so 2
							// invisible fillers are added. When `remaining % columns` is 0 the
							// count equals `columns` and nothing is added.
							if (fillers < columns) {
								Button[] fillerButtons = new Button[fillers];
								for (int j = 0; j < fillers; j++) {
									row.addView( fillerButtons[j] = new Button( this ));
									// Visibility 4 is View.INVISIBLE: fillers take up space but
									// are not drawn.
									fillerButtons[j].setVisibility( 4 );
									LinearLayout.LayoutParams fillerParams = (LinearLayout.LayoutParams) fillerButtons[j]
											.getLayoutParams();
									fillerParams.width = 0;
									fillerParams.weight = 1.0F;
									fillerButtons[j].setLayoutParams( fillerParams );
								}
							}
						}
					}
					claimDialog.show();
					return;
				}
				// Hiding rather than dismissing keeps the dialog for the next claim.
				if (view == claimCancelButton) {
					Dialog dialog = claimDialog;
					if (dialog != null) {
						dialog.hide();
					}
				}
				// A claim button sets how the rest of the tricks are split: the declarer's side
				// gets `i` and the defenders get the remainder.
				for (int i = 0; i < 14; i++) {
					Button[] buttons = claimButtons;
					if (buttons == null) {
						break;
					}
					Button button = buttons[i];
					if (button == null || view != button) {
						continue;
					}
					byte[] won = game.trickCounts;
					// Tricks already won plus the claim may not exceed 13.
					if (won[0] + won[1] + i > 13) {
						return;
					}
					byte declarer = game.declarer;
					byte claimed = (byte) i;
					byte[] claimedTricks = game.claimCounts;
					// Claim counts are indexed by seat parity, so the declarer's side is `declarer
					// % 2` and the defenders are the other index. For example, with 4 and 3 tricks
					// won and a claim of 5, the defenders get 13 − 7 − 5 = 1.
					claimedTricks[declarer % 2] = claimed;
					claimedTricks[(declarer + 1) % 2] = (byte) (13 - won[0] - won[1] - claimed);
					claimDialog.hide();
					updatePlayCards();
					return;
				}
				// Sync rebuilds the dealt board from the play log, and only while the board is
				// incomplete.
				if (view == findViewById( R.id.btnSyncBoard )) {
					if (state.ready) {
						return;
					}
					// The same finished, not-99 condition enables the Sync button in
					// `updatePlayButtons`.
					if (game.isBoardFinished() && game.contract != 99) {
						// Rebuild the board from the cards in the play log.
						ByteUtils.fillBytes2D( game.deal.hands, (byte) -1 );
						// Each played card goes into slot `trick` of its player's dealt hand and
						// leaves `unseenCards`. For example, play 9 fills slot 2 of the seat that
						// played it.
						for (int i = 0; i <= game.playIndex; i++) {
							byte playIndex = (byte) i;
							byte trick = (byte) (playIndex / 4);
							byte player = game.seatOfPlay( playIndex );
							game.deal.hands[player][trick] = game.playedCardAt( player, trick );
							state.unseenCards.remove( Byte.valueOf( game.playedCardAt( player, trick )));
						}
						// The board counts as ready only when no slot is left empty after the
						// rebuild.
						state.ready = ByteUtils.indexOfRow( game.deal.hands, (byte) -1 ) == -1;
						updatePlayButtons();
						return;
					}
				}
				return;
			}
		}
	}

	@Override
	public final void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

		// Reusing the application's Deck keeps edits across recreation of the activity; otherwise
		// a new Deck is created and stored there.
		Deck savedState = (app = (BridgeApp) getApplicationContext()).gameEngine;
		if (savedState != null) {
			state = savedState;
		} else {
			Deck newState = state = new Deck();
			app.gameEngine = newState;
		}

		// Feature 1 is Window.FEATURE_NO_TITLE, and it has to be requested before
		// `setContentView`. The set layout then shows its own menu icon.
		if (BridgeApp.optionMenuButtonFlag) {
			requestWindowFeature( 1 );
		}

		// Every layout is later placed inside this pane by `showLayout`.
		setContentView( R.layout.emptycontentpanel );
		contentPane = (FrameLayout) findViewById( R.id.emptyContentPane );

		// Load the game set passed in, if any.
		Intent intent = getIntent();
		String action = intent.getAction();
		Uri data = intent.getData();
		// A VIEW intent with data opens that game set directly, read from a file path or from a
		// content URI.
		if (action != null && data != null && action.equals( "android.intent.action.VIEW" )) {
			String scheme = data.getScheme();
			// A file URI is read straight from its path.
			if ("file".equals( scheme )) {
				String path = data.getPath();
				if (path == null || !importFile( path )) {
					// Clearing `gameEngine` before finishing means the next launch starts with a
					// new Deck instead of a half-imported one.
					app.gameEngine = null;
					finish();
					return;
				}
				state.setName = data.getLastPathSegment();
				showLayout( R.layout.gamebuilderset );
				refreshGameSet();
			} else if ("content".equals( scheme )) {
				if (importPbnText( UiHelper.readUriText( this, data ))) {
					String lastPathSegment = data.getLastPathSegment();
					state.setName = lastPathSegment != null ? lastPathSegment.replaceAll( "[\\\\/:*?\"<>|]", "" ) : null;
					showLayout( R.layout.gamebuilderset );
					refreshGameSet();
				} else {
					Toast.makeText( this, "Failed to import game from content URI", 0 ).show();
					app.gameEngine = null;
					finish();
				}
			}
		} else {
			// A `layoutId` of -1 means no layout has been shown yet, so the welcome screen
			// appears; otherwise the last layout is restored.
			int layoutId = state.layoutId;
			if (layoutId == -1) {
				showLayout( R.layout.gamebuilderwelcome );
			} else {
				showLayout( layoutId );
			}
		}

		// The choice lists are built after the first layout is shown; they are read only when one
		// of the board editor's buttons is clicked.
		dealerOptions = new String[]{ getString( R.string.cancel ), "North", "East", "South", "West" };
		vulnerabilityOptions = new String[]{ getString( R.string.cancel ), "NIL", "N-S", "E-W", "BOTH" };
		swapOptions = new String[]{ getString( R.string.cancel ), "North & South", "East & West", "North & East",
				"North & West", "South & East", "South & West" };
	}

	/**
	 * All six set items live in one menu, and `onPrepareOptionsMenu` enables them per layout.
	 */
	@Override
	public final boolean onCreateOptionsMenu( Menu menu ) {

		getMenuInflater().inflate( R.menu.gamebuilder_option_menu, menu );
		return true;
	}

	@Override
	public final boolean onKeyDown( int keyCode, KeyEvent event ) {

		// Key code 4 is KeyEvent.KEYCODE_BACK.
		if (keyCode == 4) {
			int layoutId = state.layoutId;
			// Inside an editor, Back moves up one level and first stores any typed fields into the
			// model. From the welcome or set layout it asks for confirmation before quitting.
			if (layoutId != R.layout.gamebuilderwelcome && layoutId != R.layout.gamebuilderset) {
				String unknown = "Unknown";
				// Set attributes are copied into every game, and an empty field becomes "Unknown".
				if (layoutId == R.layout.gamesetattributeedit) {
					state.setName = ((TextView) findViewById( R.id.txtSetName )).getText().length() > 0
							? ((TextView) findViewById( R.id.txtSetName )).getText().toString() : "Unknown";
					// The event and site fields are read once per game in this loop.
					LinkedList games = state.games;
					if (games != null && games.size() > 0) {
						for (int i = 0; i < state.games.size(); i++) {
							((PbnGame) state.games.get( i )).event = ((TextView) findViewById( R.id.txtEvent )).getText().length() > 0
									? ((TextView) findViewById( R.id.txtEvent )).getText().toString() : "Unknown";
							((PbnGame) state.games.get( i )).site = ((TextView) findViewById( R.id.txtSite )).getText().length() > 0
									? ((TextView) findViewById( R.id.txtSite )).getText().toString() : "Unknown";
						}
					}
					showLayout( R.layout.gamebuilderset );
					refreshGameSet();
					return true;
				}
				// From the game view, Back returns to the set list.
				if (layoutId == R.layout.gamebuildergame) {
					showLayout( R.layout.gamebuilderset );
					refreshGameSet();
					return true;
				}
				if (layoutId == R.layout.gameattributeedit) {
					// Typed names are stored by seat index 0 to 3, and empty fields become
					// "Unknown".
					Contestant record = state.currentGame.board;
					record.names[0] = ((TextView) findViewById( R.id.txtNorthName )).getText().length() > 0
							? ((TextView) findViewById( R.id.txtNorthName )).getText().toString() : "Unknown";
					record.names[1] = ((TextView) findViewById( R.id.txtEastName )).getText().length() > 0
							? ((TextView) findViewById( R.id.txtEastName )).getText().toString() : "Unknown";
					record.names[2] = ((TextView) findViewById( R.id.txtSouthName )).getText().length() > 0
							? ((TextView) findViewById( R.id.txtSouthName )).getText().toString() : "Unknown";
					record.names[3] = ((TextView) findViewById( R.id.txtWestName )).getText().length() > 0
							? ((TextView) findViewById( R.id.txtWestName )).getText().toString() : unknown;
					// The date is parsed from the button text in the same "yyyy.MM.dd" pattern
					// used for display, and an unparseable date becomes the current time.
					try {
						record.createdAt = new SimpleDateFormat( "yyyy.MM.dd" )
								.parse( ((Button) findViewById( R.id.btnDate )).getText().toString() ).getTime();
					} catch (ParseException e) {
						record.createdAt = System.currentTimeMillis();
					}
					// An empty or non-numeric board number is stored as -1.
					if (((TextView) findViewById( R.id.txtBoardNo )).getText().length() == 0) {
						record.deal.deal.deckNo = -1;
					} else {
						try {
							record.deal.deal.deckNo = Integer.parseInt( ((TextView) findViewById( R.id.txtBoardNo )).getText().toString() );
						} catch (Exception e) {
							record.deal.deal.deckNo = -1;
						}
					}
					// Returning to the game view redraws the preview and rebuilds the bidding
					// table so the edited values show.
					showLayout( R.layout.gamebuildergame );
					updateGameAttributeItems( true );
					gamePreviewPanel.render();
					gameBiddingPanel.clearRows();
					gameBiddingPanel.refresh();
					gamePlayPanel.refresh();
					return true;
				}
				// Layouts other than the three editors fall back to the default key handling.
				if (layoutId != R.layout.boardedit && layoutId != R.layout.bidedit && layoutId != R.layout.playedit) {
					return super.onKeyDown( keyCode, event );
				}
				// The board, bid and play editors change the game in place, so nothing is copied
				// on the way back.
				showLayout( R.layout.gamebuildergame );
				updateGameAttributeItems( true );
				gamePreviewPanel.render();
				gameBiddingPanel.clearRows();
				gameBiddingPanel.refresh();
				gamePlayPanel.refresh();
				return true;
			}
			// Mode 6 of `GameBuilderDialogListener` handles "Yes"; "No" simply closes the dialog.
			new AlertDialog.Builder( this ).setIcon( android.R.drawable.ic_dialog_alert )
					.setTitle( R.string.prompt_confirm_title ).setMessage( R.string.prompt_quit_gamebuilder )
					.setPositiveButton( "Yes", new GameBuilderDialogListener( this, 6 )).setNegativeButton( "No", null ).show();
			return true;
		}
		return super.onKeyDown( keyCode, event );
	}

	@Override
	public final boolean onOptionsItemSelected( MenuItem item ) {

		// On the game layout the item is matched by its title; on the set layout it is matched by
		// its id.
		int itemId = item.getItemId();
		String title = item.toString();
		int layoutId = state.layoutId;
		if (layoutId == R.layout.gamebuildergame) {
			// The game layout reacts only to the item titled "Edit Board".
			if (title.equals( "Edit Board" )) {
				showLayout( R.layout.boardedit );
			}
		} else if (layoutId == R.layout.gamebuilderset) {
			switch (itemId) {

			case R.id.gameBuilderOptionItemAdd:
				{
					// The new game becomes current, is appended to the set, and copies event and
					// site from the first game. This needs a non-empty `state.games`.
					PbnGame pbnGame = state.currentGame = new PbnGame();
					state.games.add( pbnGame );
					pbnGame.event = ((PbnGame) state.games.get( 0 )).event;
					pbnGame.site = ((PbnGame) state.games.get( 0 )).site;
					// Builds the same Contestant → Deal2 → Deal chain as `createGameSet`, with
					// four empty names.
					state.currentGame.board = new Contestant();
					Deal2 game = new Deal2();
					game.deal = new Deal();
					Contestant record = state.currentGame.board;
					record.deal = game;
					record.names = new String[4];
					refreshGameSet();
					break;
				}

			case R.id.gameBuilderOptionItemCreateSet:
				createGameSet();
				refreshGameSet();
				break;

			case R.id.gameBuilderOptionItemDelete:
				{
					// A set must keep at least one game, so deleting is refused when one or none
					// is left.
					if (state.games.size() <= 1) {
						AlertDialog.Builder builder = new AlertDialog.Builder( this );
						builder.setIcon( android.R.drawable.ic_dialog_alert );
						builder.setTitle( "Delete Game Error" );
						builder.setMessage( "A game set must have at least one game." );
						builder.setPositiveButton( R.string.ok, null );
						builder.show();
						return true;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder( this );
					builder.setTitle( "Delete Game" );
					// Entry 0 is "Cancel" and entry i+1 is game i, numbered as in the set list;
					// mode 3 of the listener receives the chosen index.
					String[] choices = new String[state.games.size() + 1];
					choices[0] = "Cancel";
					for (int i = 0; i < state.games.size(); i++) {
						choices[i + 1] = "Game#" + i + " Result: " + ((PbnGame) state.games.get( i )).board.describe( false );
					}
					// The listener alone decides what happens to the chosen game.
					builder.setItems( choices, new GameBuilderDialogListener( this, 3 ));
					builder.create().show();
					break;
				}

			case R.id.gameBuilderOptionItemExport:
				try {
					LinkedList games = state.games;
					if (games != null && games.size() != 0) {
						// Export needs mounted external storage and writes into the public
						// Downloads folder, creating it if it is missing.
						if (!"mounted".equals( Environment.getExternalStorageState() )) {
							Toast.makeText( this, "No external storage found.", 0 ).show();
							break;
						}
						// The Downloads folder is created first when it does not exist.
						File downloadDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );
						if (!downloadDir.exists()) {
							downloadDir.mkdirs();
						}
						if (downloadDir.canWrite()) {
							// ".pbn" is appended only when the set name has no dot, so "club"
							// becomes "club.pbn" and "club.txt" stays as it is.
							String fileName = state.setName.indexOf( "." ) != -1 ? state.setName : state.setName + ".pbn";
							File file = new File( downloadDir, fileName );
							FileWriter fileWriter = new FileWriter( file );
							BufferedWriter writer = new BufferedWriter( fileWriter );
							try {
								// A fixed header comes first, then each game's PBN text. Only the
								// first game is passed `true`.
								writer.write( "% PBN 1.0\r\n% EXPORT\r\n%\r\n" );
								for (int i = 0; i < state.games.size(); i++) {
									// Games are written in list order, matching their numbering in
									// the set list.
									writer.write( ((PbnGame) state.games.get( i )).toPbnText( i == 0 ));
								}
							} catch (Exception e) {
								// On a write error the writer is closed and the partial file
								// deleted, then the exception is rethrown to the outer handler,
								// which shows its message.
								writer.close();
								file.delete();
								throw e;
							}
							writer.close();
							// Duration 1 is Toast.LENGTH_LONG, giving time to read the full path.
							Toast.makeText( this, state.games.size() + " games were exported to " + file.toString(), 1 )
									.show();
							break;
						}
						Toast.makeText( this, "Could not write file.", 0 ).show();
						break;
					}
					Toast.makeText( this, "No record to export.", 0 ).show();
					break;
				} catch (Exception e) {
					Toast.makeText( this, "Could not write file " + e.getMessage(), 0 ).show();
					break;
				}

			case R.id.gameBuilderOptionItemImport:
				showImportDialog();
				break;

			case R.id.gameBuilderOptionItemSave:
				// Each Save opens its own database adapter and closes it after every game has been
				// handled.
				try {
					(repository = new BridgeDbAdapter( app, 3 )).open();
					LinkedList games = state.games;
					// Nothing is saved, and no toast is shown, when the set is null or empty.
					if (games != null && games.size() > 0) {
						int saved = 0;
						// Boards with any empty slot are skipped, so the toast count can be lower
						// than the number of games.
						for (int i = 0; i < games.size(); i++) {
							// Only complete boards are saved.
							if (ByteUtils.indexOfRow( ((PbnGame) games.get( i )).board.deal.deal.hands, (byte) -1 ) == -1) {
								// `saveGame` assigns each stored game a fresh board number.
								saveGame( (PbnGame) games.get( i ));
								saved++;
							}
						}
						// Reports how many complete boards were saved.
						Toast.makeText( this, saved + " games saved to Solo Game repository. ", 0 ).show();
					}
				} catch (Exception e) {
					Toast.makeText( this, "Game set cannot be saved: " + e.getMessage(), 0 ).show();
				}
				// The close runs in its own try so it is attempted even after a failed save, and
				// errors from closing are ignored.
				try {
					repository.close();
				} catch (Exception e) {}
				break;

			default:
				break;
			}
		}
		return true;
	}

	/**
	 * On API level 33 and above the menu is invalidated after closing, so `onPrepareOptionsMenu`
	 * runs again before the next display.
	 */
	@Override
	public final void onOptionsMenuClosed( Menu menu ) {

		super.onOptionsMenuClosed( menu );
		if (Build.VERSION.SDK_INT >= 33) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * The six set commands are enabled together on the set layout and disabled together everywhere
	 * else. Returning true lets the menu show either way.
	 */
	@Override
	public final boolean onPrepareOptionsMenu( Menu menu ) {

		MenuItem createSetItem = menu.findItem( R.id.gameBuilderOptionItemCreateSet );
		MenuItem importItem = menu.findItem( R.id.gameBuilderOptionItemImport );
		MenuItem exportItem = menu.findItem( R.id.gameBuilderOptionItemExport );
		MenuItem saveItem = menu.findItem( R.id.gameBuilderOptionItemSave );
		MenuItem addItem = menu.findItem( R.id.gameBuilderOptionItemAdd );
		MenuItem deleteItem = menu.findItem( R.id.gameBuilderOptionItemDelete );
		// Enabling on the set layout matches the only case `onOptionsItemSelected` acts on for
		// these ids.
		if (state.layoutId == R.layout.gamebuilderset) {
			createSetItem.setEnabled( true );
			importItem.setEnabled( true );
			exportItem.setEnabled( true );
			saveItem.setEnabled( true );
			addItem.setEnabled( true );
			deleteItem.setEnabled( true );
			return true;
		}
		// On every other layout all six items are disabled together.
		createSetItem.setEnabled( false );
		importItem.setEnabled( false );
		exportItem.setEnabled( false );
		saveItem.setEnabled( false );
		addItem.setEnabled( false );
		deleteItem.setEnabled( false );
		return true;
	}

	/**	***********************************************************************
	 * Rebuilds the list of cards that may be played next.
	 */

	public final void updatePlayCards() {

		// `index` is used only by the suit filter at the end.
		int index = 0;
		BoardView board = playEditPanel;
		if (board != null) {
			board.render();
		}
		// A compact log posts a task that scrolls to the end, so the scroll happens after the
		// refreshed content has been laid out.
		PlayLogView log = playInfoPanel;
		if (log != null) {
			log.refresh();
			PlayLogView log1 = playInfoPanel;
			if (log1.compactMode) {
				ScrollToEndTask task = new ScrollToEndTask( log1, 0 );
				log1.scrollView.post( task );
			}
		}
		Deal2 game = state.currentGame.board.deal;
		byte lastPlay = game.playIndex;
		LinkedList cards = playCards;
		// A `playIndex` of 51 or more means all 52 cards have been played, leaving nothing to
		// offer.
		if (lastPlay >= 51) {
			cards.clear();
			((BaseAdapter) ((Gallery) findViewById( R.id.playEditCardsGallery )).getAdapter()).notifyDataSetChanged();
		} else {
			// The trick, its leader, the player to act and the led suit decide which cards can be
			// offered.
			byte trick = game.currentRound();
			byte leader = game.trickLeader( trick );
			byte player = game.currentPlayer();
			byte ledSuit = game.ledSuitOf( trick );
			// Voids are recomputed only when `showedOut` has 4 rows of 4 entries; the scan below
			// stops at the first row of another length.
			boolean[][] showedOut = state.showedOut;
			if (showedOut != null && showedOut.length == 4) {
				byte row = 0;
				while (true) {
					if (row >= showedOut.length) {
						// Mark each suit a player failed to follow.
						for (int i = 0; i < showedOut.length; i++) {
							boolean[] suits = showedOut[i];
							for (int j = 0; j < suits.length; j++) {
								suits[j] = false;
							}
						}
						// The log is replayed: a card off the led suit marks its seat void in that
						// suit. For example, if hearts (2) were led to trick 0 and the third
						// player discarded a club, `showedOut[seat][2]` becomes true.
						for (byte play = 0; play <= game.playIndex; play++) {
							byte playPlayer = game.seatOfPlay( play );
							byte playTrick = (byte) (play / 4);
							// The led suit of the card's own trick is the reference for each
							// comparison.
							if (Deal2.suitOf( game.playedCardAt( playPlayer, playTrick )) != game.ledSuitOf( playTrick )) {
								showedOut[game.seatOfPlay( play )][game.ledSuitOf( playTrick )] = true;
							}
						}
						break;
					}
					if (showedOut[row].length != 4) {
						break;
					}
					row++;
				}
			}
			// The list is rebuilt from nothing on every call.
			cards.clear();
			byte[][] workingHands = game.hands;
			// The leader may play anything still held. Only the first `length - trick` slots are
			// read; for example, in trick 3 of a 13-slot hand, slots 0 to 9.
			if (player == leader) {
				// Empty slots (-1) inside that range are skipped.
				for (int i = 0; i < workingHands[player].length - trick; i++) {
					byte card = workingHands[player][i];
					if (card != -1) {
						cards.add( Byte.valueOf( card ));
					}
				}
				// While the dealt board is incomplete, unknown cards from `availableCards` are
				// offered as well.
				if (!state.ready) {
					for (int i = 0; i < state.availableCards.size(); i++) {
						cards.add( (Byte) state.availableCards.get( i ));
					}
				}
			} else if (game.isVoid( player, ledSuit )) {
				for (int i = 0; i < workingHands[player].length - trick; i++) {
					byte card = workingHands[player][i];
					if (card != -1) {
						cards.add( Byte.valueOf( card ));
					}
				}
				if (!state.ready) {
					// Pooled cards of the led suit are left out only after this player has already
					// shown out of it; otherwise every pooled card is offered.
					if (state.showedOut[player][ledSuit]) {
						for (int i = 0; i < state.availableCards.size(); i++) {
							if (Deal2.suitOf( ((Byte) state.availableCards.get( i )).byteValue() ) != ledSuit) {
								cards.add( (Byte) state.availableCards.get( i ));
							}
						}
					} else {
						for (int i = 0; i < state.availableCards.size(); i++) {
							cards.add( (Byte) state.availableCards.get( i ));
						}
					}
				}
			} else {
				// Otherwise only held cards for which `isWinningCard(card, player)` is true are
				// offered, scanning `cardsPerHand - trick` slots.
				for (int i = 0; i < game.cardsPerHand - trick; i++) {
					byte card = workingHands[player][i];
					if (card != -1 && game.isWinningCard( card, player )) {
						cards.add( Byte.valueOf( workingHands[player][i] ));
					}
				}
				// Pooled cards are limited to the led suit in this case.
				if (!state.ready) {
					for (int i = 0; i < state.availableCards.size(); i++) {
						if (Deal2.suitOf( ((Byte) state.availableCards.get( i )).byteValue() ) == ledSuit) {
							cards.add( (Byte) state.availableCards.get( i ));
						}
					}
				}
			}
			// The suit filter removes cards after the list is built.
			if (state.filterSuit != -1) {
				for (; index < cards.size(); index++) {
					if (Deal2.suitOf( ((Byte) cards.get( index )).byteValue() ) != state.filterSuit) {
						// Stepping `index` back after a removal keeps the next card from being
						// skipped. For example, with [♣2, ♣3, ♦4] and the diamond filter, both
						// clubs go and ♦4 stays.
						cards.remove( index );
						index--;
					}
				}
			}
			((BaseAdapter) ((Gallery) findViewById( R.id.playEditCardsGallery )).getAdapter()).notifyDataSetChanged();
		}
		// The play buttons are updated on both paths, including after the last card.
		updatePlayButtons();
	}

	/**	***********************************************************************
	 * Puts the given layout into the content pane, inflating and wiring it
	 * on first use.
	 */

	public final void showLayout( int layoutId ) {

		// The layout id is recorded first so that clicks and the back key dispatch on the layout
		// being shown.
		state.layoutId = layoutId;
		contentPane.removeAllViews();
		HashMap views = layoutViews;
		// Layouts are cached by resource id after their first inflation.
		boolean cached = views.containsKey( layoutId );
		int boardMode = 0;
		// A cached layout is re-added and then refreshed, because the current game may have
		// changed since it was last shown.
		if (cached) {
			contentPane.addView( (View) views.get( Integer.valueOf( layoutId )));
			if (layoutId == R.layout.gamebuildergame) {
				updateGamePanels();
				updateGameAttributeItems( true );
			} else if (layoutId == R.layout.playedit) {
				// The panels are re-pointed and the board and log checked before `updatePlayCards`
				// runs.
				Deal2 game = state.currentGame.board.deal;
				// Both play panels stay in the frame once added, so both are pointed at this game
				// before `updatePlayCards` draws them.
				if (playEditPanel != null) {
					playEditPanel.game = game;
				}
				if (playInfoPanel != null) {
					playInfoPanel.auction = game;
				}
				// Reconciling the board with the log comes before the card list is rebuilt, since
				// it may undo plays or raise a dialog.
				checkBoardAndPlayLog();
				updatePlayCards();
				// The board is shown (mode 0) when every dealt hand is full, and the play log
				// (mode 1) otherwise.
				showPlayInfoPanel( ByteUtils.indexOfRow( game.deal.hands, (byte) -1 ) != -1 ? (byte) 1 : (byte) boardMode );
			} else if (layoutId == R.layout.boardedit) {
				PbnGame current = state.currentGame;
				if (current != null) {
					// The board editor is re-pointed because a different game may be current.
					boardEditPanel.game = current.board.deal;
				}
				updateCardButtons();
				boardEditPanel.render();
			} else if (layoutId == R.layout.bidedit) {
				// The bid table and its seat names are re-pointed at the current game.
				bidEditPanel.bidding = state.currentGame.board.deal;
				for (int i = 0; i < 4; i++) {
					bidEditPanel.setSeatText( (byte) i, state.currentGame.board.names[i] );
				}
				bidEditPanel.refresh();
				updateBidButtons();
			}
		} else {
			// The layout is inflated and added to the emptied pane, so child 0 is its root. The
			// `findViewById` calls that follow resolve inside it.
			LayoutInflater inflater = (LayoutInflater) getSystemService( "layout_inflater" );
			contentPane.addView( inflater.inflate( layoutId, null ));
			// Caching the root here means later visits take the branch above instead of inflating
			// again.
			views.put( layoutId, contentPane.getChildAt( 0 ));
			// The welcome list has two entries, and `GameBuilderItemListener` mode 0 receives the
			// tapped position.
			if (layoutId == R.layout.gamebuilderwelcome) {
				ListView listView = (ListView) findViewById( R.id.lstGameBuilderWelcmeSelection );
				ArrayList list = new ArrayList<>();
				HashMap map = new HashMap<>();
				map.put( "desc", "Create a new game set" );
				list.add( map );
				HashMap map1 = new HashMap<>();
				map1.put( "desc", "Import an existing game set" );
				list.add( map1 );
				listView.setAdapter( new SimpleAdapter( this, list, R.layout.simplelistitem1, new String[]{ "desc" },
						new int[]{ R.id.txtSimpleListItem1 }));
				// The tapped position is all the listener receives.
				listView.setOnItemClickListener( new GameBuilderItemListener( this, 0 ));
			} else if (layoutId == R.layout.gamebuilderset) {
				// Visibility 0 is VISIBLE and 8 is GONE, so the menu icon takes no space when it
				// is not used.
				if (BridgeApp.optionMenuButtonFlag) {
					findViewById( R.id.gmeBuilderSetMenuIcon ).setVisibility( 0 );
					findViewById( R.id.gmeBuilderSetMenuIcon ).setOnClickListener( this );
				} else {
					findViewById( R.id.gmeBuilderSetMenuIcon ).setVisibility( 8 );
				}
				((TextView) findViewById( R.id.txtGameSetName )).setText( state.setName );
				ExpandableListView listView = (ExpandableListView) findViewById( R.id.lstGameBuilderSet );
				ArrayList groups = new ArrayList<>();
				HashMap map = new HashMap<>();
				map.put( "Group Item", "Game Set Attributes" );
				groups.add( map );
				HashMap map1 = new HashMap<>();
				map1.put( "Group Item", "Games" );
				groups.add( map1 );
				// The child lists must follow the order of the groups: set attributes first, then
				// games.
				if (groupChildren == null) {
					groupChildren = new ArrayList<>();
				}
				// Both row lists are filled without notify, since `gameSetAdapter` is created only
				// afterwards.
				updateGameSetAttributeItems();
				groupChildren.add( gameSetAttributeItems );
				updateGameItems( false );
				groupChildren.add( gameItems );
				SimpleExpandableListAdapter adapter;
				// The adapter keeps references to the row lists, which later refreshes change in
				// place.
				listView.setAdapter( gameSetAdapter = adapter = new SimpleExpandableListAdapter( this, groups, R.layout.simplelistitem1,
						new String[]{ "Group Item" }, new int[]{ R.id.txtSimpleListItem1 }, groupChildren, R.layout.simplelistitem1,
						new String[]{ "Sub Item" }, new int[]{ R.id.txtSimpleListItem1 }));
				listView.setOnChildClickListener( new GameBuilderChildClickListener( this, 0 ));
			} else if (layoutId == R.layout.gamebuildergame) {
				(gamePreviewPanel = new BoardView( this )).bindViews();
				// The three game panels are created once per inflation; later visits reuse them
				// through the cached branch.
				gameBiddingPanel = new BidTableView( this, true );
				gamePlayPanel = new PlayLogView( this, true );
				// The panels must point at the current game before their views are placed in the
				// list below.
				updateGamePanels();
				ExpandableListView attributeView = (ExpandableListView) findViewById( R.id.lstGameBuilderGameAttributes );
				ArrayList attributeGroups = new ArrayList<>();
				HashMap map = new HashMap<>();
				map.put( "Group Item", "Game Attributes" );
				attributeGroups.add( map );
				// A new child list is used here, so the set layout's lists are not shared with
				// this adapter.
				groupChildren = new ArrayList<>();
				updateGameAttributeItems( false );
				groupChildren.add( gameAttributeItems );
				attributeView.setAdapter( gameAttributeAdapter = new SimpleExpandableListAdapter( this, attributeGroups, R.layout.simplelistitem1,
						new String[]{ "Group Item" }, new int[]{ R.id.txtSimpleListItem1 }, groupChildren, R.layout.simplelistitem1,
						new String[]{ "Sub Item" }, new int[]{ R.id.txtSimpleListItem1 }));
				attributeView.setOnChildClickListener( new GameBuilderChildClickListener( this, 1 ));
				ExpandableListView layoutView = (ExpandableListView) findViewById( R.id.lstGameBuilderGameLayouts );
				ArrayList layoutGroups = new ArrayList<>();
				ArrayList layoutChildren = new ArrayList<>();
				HashMap map1 = new HashMap<>();
				map1.put( "Group Item", "Board" );
				layoutGroups.add( map1 );
				ArrayList boardChildren = new ArrayList<>();
				HashMap map2 = new HashMap<>();
				// The child entries carry the panels' views themselves rather than text; they are
				// handed to `GameBuilderExpandableAdapter` with an empty id array.
				map2.put( "Sub Item", gamePreviewPanel.boardLayout );
				boardChildren.add( map2 );
				layoutChildren.add( boardChildren );
				HashMap map3 = new HashMap<>();
				map3.put( "Group Item", "Bidding" );
				layoutGroups.add( map3 );
				ArrayList biddingChildren = new ArrayList<>();
				HashMap map4 = new HashMap<>();
				map4.put( "Sub Item", gameBiddingPanel.layout );
				biddingChildren.add( map4 );
				layoutChildren.add( biddingChildren );
				HashMap map5 = new HashMap<>();
				map5.put( "Group Item", "Play" );
				layoutGroups.add( map5 );
				ArrayList playChildren = new ArrayList<>();
				HashMap map6 = new HashMap<>();
				map6.put( "Sub Item", gamePlayPanel.rootLayout );
				playChildren.add( map6 );
				layoutChildren.add( playChildren );
				// Mode 2 of the child click listener handles taps on the Board, Bidding and Play
				// groups.
				layoutView.setAdapter( new GameBuilderExpandableAdapter( this, this, layoutGroups, new String[]{ "Group Item" },
						new int[]{ R.id.txtSimpleListItem1 }, layoutChildren, new int[0] ));
				layoutView.setOnChildClickListener( new GameBuilderChildClickListener( this, 2 ));
			} else {
				// Board editor setup: the board panel is bound to this layout's `boardView` table.
				if (layoutId == R.layout.boardedit) {
					(boardEditPanel = new BoardView( this, (TableLayout) findViewById( R.id.boardView ))).bindViews();
					// The rank and suit buttons are found inside this layout's rows of buttons.
					ViewGroup buttonRows = (LinearLayout) findViewById( R.id.boardEditButtonsLayout );
					// Find the rank and suit buttons by their labels.
					for (int i = 0; i < buttonRows.getChildCount(); i++) {
						// A single rank character maps to its position in "23456789TJQKA", the
						// label "10" maps to index 8, and the four suit symbols map to clubs 0,
						// diamonds 1, hearts 2 and spades 3.
						ViewGroup buttonRow = (LinearLayout) buttonRows.getChildAt( i );
						for (int j = 0; j < buttonRow.getChildCount(); j++) {
							if (buttonRow.getChildAt( j ) instanceof Button) {
								Button button = (Button) buttonRow.getChildAt( j );
								// The match works on the label text, so each rank needs a distinct
								// single-character label or "10".
								if ("23456789TJQKA".indexOf( (String) button.getText() ) >= 0) {
									rankButtons["23456789TJQKA".indexOf( (String) button.getText() )] = button;
								} else if (button.getText().equals( "10" )) {
									// The label "10" takes the T slot, index 8.
									rankButtons[8] = button;
								} else if (button.getText().equals( "\u2663" )) {
									suitButtons[0] = button;
								} else if (button.getText().equals( "\u2666" )) {
									suitButtons[1] = button;
								} else if (button.getText().equals( "\u2665" )) {
									suitButtons[2] = button;
								} else if (button.getText().equals( "\u2660" )) {
									suitButtons[3] = button;
								}
							}
						}
					}
					// All 13 rank and 4 suit entries must have been found by label, since these
					// loops call methods on every element.
					for (int i = 0; i < rankButtons.length; i++) {
						rankButtons[i].setOnClickListener( this );
						rankButtons[i].setEnabled( true );
						rankButtons[i].setTextColor( -16777216 );
					}
					for (int i = 0; i < suitButtons.length; i++) {
						suitButtons[i].setOnClickListener( this );
						if (i == state.suit) {
							suitButtons[i].setTextColor( -65536 );
						} else {
							suitButtons[i].setTextColor( -16777216 );
						}
					}
					// The zones are taken from the board panel in top, right, bottom, left order,
					// giving hands 0 to 3.
					TextView topZone = (TextView) boardEditPanel.boardLayout.findViewById( R.id.boardViewTopCardZone );
					TextView[] zones = zoneViews;
					zones[0] = topZone;
					zones[1] = (TextView) boardEditPanel.boardLayout.findViewById( R.id.boardViewRightCardZone );
					zones[2] = (TextView) boardEditPanel.boardLayout.findViewById( R.id.boardViewBottomCardZone );
					zones[3] = (TextView) boardEditPanel.boardLayout.findViewById( R.id.boardViewLeftCardZone );
					for (int i = 0; i < zones.length; i++) {
						zones[i].setOnClickListener( this );
					}
					// A hand already selected from an earlier visit is highlighted again; -1 means
					// no hand is selected.
					byte currentHand = state.currentHand;
					if (currentHand != -1) {
						boardEditPanel.highlightedCards[currentHand] = true;
					}
					findViewById( R.id.btnBoardEditDealer ).setOnClickListener( this );
					findViewById( R.id.btnBoardEditVul ).setOnClickListener( this );
					findViewById( R.id.btnBoardEditSwap ).setOnClickListener( this );
					findViewById( R.id.btnBoardEditRotate ).setOnClickListener( this );
					findViewById( R.id.btnBoardEditClear ).setOnClickListener( this );
					findViewById( R.id.btnBoardEditAuto ).setOnClickListener( this );
					PbnGame current = state.currentGame;
					if (current != null) {
						boardEditPanel.game = current.board.deal;
					}
					updateCardButtons();
					boardEditPanel.render();
					// The board editor is fully set up, so the remaining branches are skipped.
					return;
				}
				// The bid table wraps this layout's header row and scroll view and reads the
				// current game's bidding.
				if (layoutId == R.layout.bidedit) {
					(bidEditPanel = new BidTableView( this, (TableRow) findViewById( R.id.bidViewCellsHeader ),
							(ScrollView) findViewById( R.id.bidViewCellScrollView ))).bidding = state.currentGame.board.deal;
					for (int i = 0; i < 4; i++) {
						bidEditPanel.setSeatText( (byte) i, state.currentGame.board.names[i] );
					}
					bidEditPanel.refresh();
					// Level buttons 1 to 7 and the strains C, D, H, S, NT are stored in order,
					// because `onClick` turns array indexes into levels and strain codes.
					Button levelButton = (Button) findViewById( R.id.btnBidL1 );
					Button[] levels = bidLevelButtons;
					levels[0] = levelButton;
					levels[1] = (Button) findViewById( R.id.btnBidL2 );
					levels[2] = (Button) findViewById( R.id.btnBidL3 );
					levels[3] = (Button) findViewById( R.id.btnBidL4 );
					levels[4] = (Button) findViewById( R.id.btnBidL5 );
					levels[5] = (Button) findViewById( R.id.btnBidL6 );
					levels[6] = (Button) findViewById( R.id.btnBidL7 );
					Button suitButton = (Button) findViewById( R.id.btnBidC );
					Button[] suits = bidSuitButtons;
					suits[0] = suitButton;
					suits[1] = (Button) findViewById( R.id.btnBidD );
					suits[2] = (Button) findViewById( R.id.btnBidH );
					suits[3] = (Button) findViewById( R.id.btnBidS );
					suits[4] = (Button) findViewById( R.id.btnBidNT );
					// Every level and strain button sends its clicks to `onClick`.
					for (int i = 0; i < levels.length; i++) {
						levels[i].setOnClickListener( this );
					}
					for (int i = 0; i < suits.length; i++) {
						suits[i].setOnClickListener( this );
					}
					findViewById( R.id.btnBidPass ).setOnClickListener( this );
					findViewById( R.id.btnBidDouble ).setOnClickListener( this );
					findViewById( R.id.btnBidRedouble ).setOnClickListener( this );
					findViewById( R.id.btnBidDelete ).setOnClickListener( this );
					findViewById( R.id.btnBidClear ).setOnClickListener( this );
					findViewById( R.id.btnBidRestore ).setOnClickListener( this );
					// Buttons are enabled according to the bidding as it stands when the editor
					// opens.
					updateBidButtons();
				} else if (layoutId == R.layout.playedit) {
					// Play editor setup runs the same board check and card refresh as the cached
					// path.
					Deal2 game = state.currentGame.board.deal;
					// The gallery list is seeded with all 52 card ids before the adapter is
					// attached; `updatePlayCards` replaces it right after.
					for (int i = 0; i < 52; i++) {
						playCards.add( Byte.valueOf( (byte) i ));
					}
					Gallery gallery = (Gallery) findViewById( R.id.playEditCardsGallery );
					// `GameBuilderItemListener` mode 1 receives the tapped gallery position.
					gallery.setAdapter( new GalleryImageAdapter( this, 0 ));
					gallery.setOnItemClickListener( new GameBuilderItemListener( this, 1 ));
					findViewById( R.id.btnFilterAll ).setOnClickListener( this );
					findViewById( R.id.btnFilterS ).setOnClickListener( this );
					findViewById( R.id.btnFilterH ).setOnClickListener( this );
					findViewById( R.id.btnFilterD ).setOnClickListener( this );
					findViewById( R.id.btnFilterC ).setOnClickListener( this );
					findViewById( R.id.btnPlayDelete ).setOnClickListener( this );
					findViewById( R.id.btnPlayClear ).setOnClickListener( this );
					findViewById( R.id.btnPlayRestore ).setOnClickListener( this );
					findViewById( R.id.btnPlayClaim ).setOnClickListener( this );
					findViewById( R.id.btnSyncBoard ).setOnClickListener( this );
					// Reconciling runs before the list is built, since it may take back plays or
					// ask a question first.
					checkBoardAndPlayLog();
					updatePlayCards();
					// The board is shown when every dealt hand is full, and the play log
					// otherwise.
					showPlayInfoPanel( ByteUtils.indexOfRow( game.deal.hands, (byte) -1 ) == -1 ? (byte) 0 : (byte) 1 );
				} else if (layoutId == R.layout.gameattributeedit) {
					// Only the date button needs wiring here; the text fields are read when Back
					// is pressed.
					findViewById( R.id.btnDate ).setOnClickListener( this );
				}
			}
		}
	}

	/**	***********************************************************************
	 * Lets the user pick a PBN file to import.
	 */

	public final void showImportDialog() {

		// On API level 19 and above the system document picker is used, and its result arrives in
		// `onActivityResult` under request code 1001. Older versions use the in-app file explorer.
		if (Build.VERSION.SDK_INT >= 19) {
			startActivityForResult( UiHelper.createOpenDocumentIntent(), 1001 );
		} else if (!"mounted".equals( Environment.getExternalStorageState() )) {
			Toast.makeText( this, "External storage is not ready", 0 ).show();
		} else {
			// The explorer starts in the public Downloads folder, which is created if missing.
			File downloadDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );
			if (!downloadDir.exists()) {
				downloadDir.mkdirs();
			}
			String absolutePath = downloadDir.getAbsolutePath();
			// The explorer's file field is locked, its filter applied and the Downloads folder
			// opened before it is shown.
			FileExplorerDialog dialog = new FileExplorerDialog( this );
			dialog.lockFileField();
			dialog.applyFilter();
			dialog.navigateTo( absolutePath );
			dialog.setTitle( "Select file to import:" );
			fileExplorer = dialog;
			// The OK button is handled by `ActionClickListener` in mode 3, which can reach the
			// dialog through `fileExplorer`.
			ActionClickListener listener = new ActionClickListener( this, 3 );
			((Button) dialog.findViewById( R.id.btnFileExplorerDialogOk )).setOnClickListener( listener );
			fileExplorer.show();
		}
	}

	/**	***********************************************************************
	 * Takes back a claim, or else the last card played.
	 */

	public final void undoLastPlay() {

		// Takes back one step of play and keeps the pool of unknown cards consistent.
		Deal2 game = state.currentGame.board.deal;
		boolean finished = game.isBoardFinished();
		if (finished) {
			byte[] claimed = game.claimCounts;
			// A claim recorded on a finished board is removed first, by zeroing both counts, and
			// the cards played stay as they are.
			if (claimed[0] + claimed[1] > 0) {
				ByteUtils.fillBytes( (byte) 0, claimed );
				return;
			}
		}
		// `undoPlay` returns the card taken back, or -1 when there is none.
		byte card = game.undoPlay();
		if (card != -1 && state.unseenCards.contains( Byte.valueOf( card ))) {
			// Return the card to the sorted pool of free cards.
			LinkedList free = state.availableCards;
			// The card is returned to the pool in ascending order. For example, with a pool of [3,
			// 9, 20], card 12 is inserted before 20; the scan stops early if the card is already
			// there.
			for (int i = 0; i < free.size() && ((Byte) free.get( i )).byteValue() != card; i++) {
				if (((Byte) free.get( i )).byteValue() > card) {
					free.add( i, Byte.valueOf( card ));
					break;
				}
			}
			// A card above every pooled one, or an empty pool, takes the end.
			if (!free.contains( Byte.valueOf( card ))) {
				// A card above every pooled one, or an empty pool, ends up at the end here.
				free.add( Byte.valueOf( card ));
			}
			// The card is searched for in the hand of `game.currentPlayer()` as it stands after
			// `undoPlay`. Its slot is emptied and that suit's length is reduced by one.
			for (int slot = 0; slot < game.hands[game.currentPlayer()].length; slot++) {
				if (game.hands[game.currentPlayer()][slot] == card) {
					game.hands[game.currentPlayer()][slot] = -1;
					game.suitLengths[game.currentPlayer()][Deal2.suitOf( card )]--;
					return;
				}
			}
		}
	}
}
