/*
 * Shows a recorded bridge deal, loaded either from the database by a "deck,board,flightId" key or
 * from PBN text. The user can step through its auction and card play, enter their own bids or
 * cards, ask a robot for the next move, or save a snapshot and return to it later. The deal can
 * also be exported to PBN or passed to analysis screens. All actions work on the one shared Deal2
 * in game. bidString and playString are the fixed recorded sequences that Next replays, and
 * playIndex tracks the replay position. pendingMove marks a state that has left the recording.
 * Each action changes game and then calls refreshControls to update the board, the bid table and
 * the enabled buttons.
 */
package net.syribex.android.bridge;

import app.util.BridgeDbAdapter;
import app.util.ByteUtils;
import app.util.Deck;
import app.util.UiHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import bridge.bidding.BridgeUtil;
import bridge.bidding.Contestant;
import bridge.bidding.Deal2;
import bridge.bidding.PbnGame;

import app.ui.ActionClickListener2;
import app.ui.BidDialog;
import app.ui.BidPanel;
import app.ui.BidTableView;
import app.ui.BoardView;
import app.ui.BridgeMessageHandler;
import app.ui.ButtonClickListener;
import app.ui.CardPlayDialog;
import app.ui.DialogClickHandler;
import app.ui.GameTask;
import app.ui.PlayDialog;
import app.ui.PlayLogView;
import app.ui.Player;
import app.ui.SoloController;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.LinkedList;

import net.syribex.android.free.bridge.R;

/**
 * Acts as the click listener for the viewer buttons registered in onCreate and for the card
 * buttons of the card dialog. onClick tells them apart by comparing the clicked view with each
 * one.
 */
public class GameViewerActivity extends Activity 
	implements View.OnClickListener {
	
	public static final int REQUEST_CODE = 0;
	
	/**
	 * Application object cast in onCreate; used to store the double-dummy preference.
	 */
	public BridgeApp app;

	/**
	 * Database adapter
	 */
	public BridgeDbAdapter dbAdapter = null;

	/**
	 * bid sequence of the loaded game, from the database or from PBN
	 */	
	public String bidString;

	/**
	 * card play sequence of the loaded game, from the database or from PBN
	 */	
	public String playString;

	/**
	 * hand initialized by this class, from PBN game format,
	 * or loaded from the database
	 */
	public Deal2 game = new Deal2();

	/**
	 * Index of the last replayed two-character entry of playString, or -1 when none has been
	 * replayed; goNext reads entry playIndex * 2 after incrementing it.
	 */
	public int playIndex;
	/**
	 * True once the board holds a move that did not come from the recorded sequence (user bid or
	 * card, robot move, restored favorite). While it is true, refreshControls keeps Next disabled.
	 */
	public boolean pendingMove;

	/**
	 * robot that works out the next bid or card play
	 */
	public GameTask robotTask = null;
	
	/**
	 * bidding history (bridge panel UI)
	 */
	public BidTableView bidTable = null;
	
	/**
	 * bridge panel UI
	 */
	public BoardView boardView = null;
	
	/**
	 * Snapshot saved by the add-favorite button through copyInto and restored by the favorite
	 * button; while null, the favorite button stays disabled.
	 */
	public Deal2 favorite = null;
	
	/**
	 * bid history dialog
	 */
	public BidDialog bidInfoDialog = null;
	
	/**
	 * Play log dialog, created on first use and reused.
	 */
	public PlayDialog playLogDialog = null;
	
	/**
	 * bid panel dialog
	 */
	public CardPlayDialog bidDialog = null;

	/**
	 * card play dialog
	 */
	public CardPlayDialog cardDialog = null;

	/**
	 * message handler that receives the robot's moves
	 */
	public final BridgeMessageHandler handler = new BridgeMessageHandler(this, 
			Looper.getMainLooper());
	
	/**
	 * Either "db" or "pbn"; onCreate finishes the activity for any other value.
	 */
	public String gameKeyType = null;
	
	/**
	 * For "db", the text "deck,board,flightId"; for "pbn", the PBN game text itself.
	 */
	public String gameKey = null;
	
	/**
	 * Apply a bid, regardless if it is this viewer's turn or not.
	 * 
	 * @param bid the bid being applied
	 */
	public final void applyBid(byte bid) {
		if (game == null) {
			return;
		}
		// Bids are ignored once a contract exists, so a late click after the auction closed
		// changes nothing.
		if (!game.hasNoContract()) {
			return;
		}
		if (!game.isLegalBid(bid)) {
			return;
		}
		// Marks the board as diverged from the recording, which disables Next until Back or a
		// reset clears the flag.
		pendingMove = true;
		game.addToHistory(bid);
		// If this bid closed the auction, the contract is fixed, the bid table is hidden and the
		// board switches to card play.
		if (game.isBiddingEnded()) {
			game.finishBidding();
			setBoardVisible(false);
			// card play mode
			boardView.setDisplayMode((byte) 1);
		}
		refreshControls();
	}

	/**
	 * export the game as a PBN file into the download directory
	 */
	public final void exportGame(boolean setContractAndBidding) {
		FileWriter outputWriter = null;
		try {
			// Export needs mounted external storage; otherwise a toast explains and nothing is
			// written.
			String externalStorageState = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
				Toast.makeText(GameViewerActivity.this, 
						"No external storage found.", Toast.LENGTH_SHORT).show();
				return;
			}
			// Writes to the public downloads directory, creating it first if needed.
			File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			if (!downloadDir.exists()) {
				downloadDir.mkdirs();
			}
			
			if (!downloadDir.canWrite()) {
				Toast.makeText(GameViewerActivity.this, 
					"Could not write file.", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// contract 99 is passed out; modifier 97 is doubled, 98 redoubled
			String exportName = "Acme_" +  
				(game.contract == 99? "AP" : 
					(int) Deal2.levelOf(game.contract) + Deal2.SUIT_LETTERS[
								Deal2.strainOf(game.contract)])
				+ (game.contractModifier == 97? "X" : (
						game.contractModifier == 98? "XX" : "")) 
				+ "_" + DateFormat.format("yyMMddhh", new Timestamp(System.currentTimeMillis())) + ".pbn";
				
			// The stamp holds only year, month, day and hour, so two exports of the same contract
			// in the same hour get the same name. FileWriter then replaces the earlier file.
			File export = new File(downloadDir, exportName); 
			outputWriter = new FileWriter(export);
			BufferedWriter pbnWriter = new BufferedWriter(outputWriter);
			
			// The base game is the recording itself: reloaded from the database for "db", or the
			// first game reparsed from gameKey for "pbn". It does not reflect what the viewer has
			// changed.
			PbnGame pbn = null;
			if (gameKeyType.equals("db")) {
				pbn = new PbnGame();
				pbn.board = loadDbGame();
			} else {
				pbn = (PbnGame)PbnGame.parseString(gameKey).get(0);
			}
			
			// For a snapshot export, the recorded deal is replaced by the current board state,
			// including bids and cards the user added.
			if (setContractAndBidding) {
				pbn.board.deal = game;
			}
			// The same three-line PBN header is put before the game text for the analysis and
			// report screens.
			pbnWriter.write("% PBN 1.0\r\n% EXPORT\r\n%\r\n");
			pbnWriter.write(pbn.toPbnText(true));
			// Closing the BufferedWriter flushes it and closes the FileWriter under it; only the
			// error path closes outputWriter directly.
			pbnWriter.close();
			Toast.makeText(GameViewerActivity.this, 
				"Game was exported to " + 
					export.toString(),
				Toast.LENGTH_LONG
			).show();
		} catch (Exception e) {
			// Any failure, including a missing database record, ends as a toast with the exception
			// message.
			Toast.makeText(GameViewerActivity.this, 
				"Could not write file " + e.getMessage(), Toast.LENGTH_SHORT).show();
			if (outputWriter != null) {
				try {
					outputWriter.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
	
	public final Contestant loadDbGame() {
		// Parses the key the same way as onCreate but loads a fresh Contestant instead of filling
		// game. It returns null when the key does not have exactly three parts, or when parsing or
		// loading throws.
		String[] elements = gameKey.split(",");
		if (elements.length != 3) {
			return null;
		}
		try {
			int deck = Integer.parseInt(elements[0]);
			int boardNumber = Integer.parseInt(elements[1]);
			long flightId = Long.parseLong(elements[2]);
			return dbAdapter.loadDupResult(deck, boardNumber, flightId);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * for viewing purposes, replay the next bid or card play, based
	 * on the external game content loaded
	 */
	public final void goNext(boolean updateControlState) {
		View nextButton = findViewById(R.id.viewerNextButton);
		if (game.isBoardFinished()) {
			nextButton.setEnabled(false);
			return;
		}
		// Bidding phase: the next recorded bid is added. Once a contract exists, the else branch
		// replays the next card or claim instead.
		if (game.hasNoContract()) {
			int bidsLength = 0;
			if (bidString != null && 
				!bidString.equals("0") &&
				!bidString.equals("")) {
				// First pass counts the recorded bids. P, X and R take one character each, and a
				// level 1-7 followed by C, D, H, S or N takes two; counting stops at the first
				// unrecognised character. For example, "1SP2HPPP" counts 6.
				StringBuilder bids = new StringBuilder(bidString);
				while (bids.length() > 0) {
					if (bids.toString().startsWith("P")) {
						bidsLength++;
						bids.delete(0, 1);
						continue;
					} else if (bids.toString().startsWith("X")) {
						bidsLength++;
						bids.delete(0, 1);
						continue;
					} else if (bids.toString().startsWith("R")) {
						bidsLength++;
						bids.delete(0, 1);
						continue;
					} else if (bids.substring(0, 1).matches("[1-7]")
						&& bids.length() >= 2) {
						if (bids.substring(1, 2).matches("[CDHSN]")) {
							bidsLength++;
							bids.delete(0, 2);
							continue;
						}
					}
					break;
				}
			}
			// only the bid right after the current history position is replayed
			int nextIndex = game.historyIndex + 1;
			// With 6 recorded bids and historyIndex 5, nextIndex is 6 and nothing is left to
			// replay, so Next is disabled.
			if (bidsLength <= nextIndex) {
				nextButton.setEnabled(false);
				return;
			}
			if (bidString != null && 
				!bidString.equals("0") &&
				!bidString.equals("")) {
				// Second pass walks the same tokens, counting them in bidsUpdated, and adds only
				// the token at position nextIndex. For example, with "1SP2H" and history holding
				// 1S, token 0 is skipped, token 1 adds a pass, and the loop stops when bidsUpdated
				// reaches 2.
				StringBuilder bids = new StringBuilder(bidString);
				int bidsUpdated = 0;
				boolean continueAddingBids = true;
				while (bids.length() > 0 
					&& game.historyIndex < game.history.length - 1 && !game.isBiddingEnded()
					) {
					if (bidsUpdated < 0) { 
						bidsUpdated++;
						continue; 
					}
					// Stops once the target token has been handled; the loop also ends if the
					// history array is full or the auction has ended.
					if (bidsUpdated >= nextIndex + 1) { 
						break; 
					}
					if (bids.toString().startsWith("P")) {
						if (ByteUtils.inRange(bidsUpdated, nextIndex, nextIndex)) {
							// A pass is added without a legality check, while X, R and level bids
							// go through isLegalBid and end the loop when illegal.
							game.addToHistory((byte) 99);
						}
						bids.delete(0, 1);
					} else if (bids.toString().startsWith("X")) {
						if (ByteUtils.inRange(bidsUpdated, nextIndex, nextIndex)) {
							continueAddingBids = game.isLegalBid((byte) 97);
							if (continueAddingBids) {
								game.addToHistory((byte) 97);
							}
							else {
								break;
							}
						}
						bids.delete(0, 1);
					} else if (bids.toString().startsWith("R")) {
						if (ByteUtils.inRange(bidsUpdated, nextIndex, nextIndex)) {
							continueAddingBids = game.isLegalBid((byte) 98);
							if (continueAddingBids) {
								game.addToHistory((byte) 98);
							}
							else {
								break;
							}
						}
						bids.delete(0, 1);
					} else if (bids.substring(0, 1).matches("[1-7]") && bids.length() >= 2) {
						if (bids.substring(1, 2).matches("[CDHS]")) {
							if (ByteUtils.inRange(bidsUpdated, 
									nextIndex, nextIndex)) {
								continueAddingBids = game.isLegalBid(
										Deal2.parseBid(bids.substring(0, 2)));
								if (continueAddingBids) {
									game.addToHistory(Deal2.parseBid(bids.substring(0, 2)));
								}
								else {
									break;
								}
							}
							bids.delete(0, 2);
						} else if (bids.toString().substring(1, 2).equals("N")) {
							if (ByteUtils.inRange(bidsUpdated, 
									nextIndex, nextIndex)) {
								continueAddingBids = game.isLegalBid(
										Deal2.parseBid(bids.substring(0, 2) + "T"));
								if (continueAddingBids) {
									game.addToHistory(Deal2.parseBid(bids.substring(0, 2) + "T"));
								}
								else {
									break;
								}
							}
							bids.delete(0, 2);
						} else {
							break;
						}
					} else {
						break;
					}
					bidsUpdated++;
				}
			}
			// Shows the new bid. If it was the last one of the auction, the contract is fixed and
			// the board moves to card play.
			bidTable.updateBids();
			if (game.isBiddingEnded()) {
				game.finishBidding();
				setBoardVisible(false);
				boardView.setDisplayMode((byte) 1);
			}
		} else {
			// playString holds two characters per entry. With 10 characters there are 5 entries,
			// so replay stops once playIndex reaches 4.
			int lengthI = playString.length() / 2;
			if (lengthI <= playIndex + 1) {
				nextButton.setEnabled(false);
				return;
			}
			playIndex++;
			// "*" followed by a hex digit marks a claim
			if (playString.substring(playIndex * 2, 
				playIndex * 2 + 1).equals("*")) {
				int claimTricks = 0;
				try {
					claimTricks = Integer.parseInt(
							playString.substring(playIndex * 2 + 1, playIndex * 2 + 2), 16);
				} catch (Exception e) {
					
				}
				// Claim counts are indexed by partnership (declarer % 2). Defenders get what is
				// left of 13. For example, with 7 tricks won by declarer's side, 3 by the defence
				// and a claim of 2, the defence gets 13 - 7 - 3 - 2 = 1. A bad hex digit leaves
				// the claim at 0.
				game.claimCounts[game.declarer % 2] = (byte)claimTricks;
				game.claimCounts[(game.declarer + 1) % 2] = 
						(byte)(13 - game.trickCounts[game.declarer % 2]
							- game.trickCounts[(game.declarer + 1) % 2]
							- claimTricks);
				
			} else {
				// Any other entry is a two-character card code, parsed by Deck.parseCard and
				// played on the board.
				byte card = Deck.parseCard(
						playString.substring(playIndex * 2, playIndex * 2 + 2));
				game.playCard(card);
			}
			// After a forward step there is always something for Back to undo.
			findViewById(R.id.viewerBackButton).setEnabled(true);
		}
		// Passing false skips the full refresh, so a caller can step several times and refresh
		// once.
		if (updateControlState) {
			refreshControls();
		}
	}
	
	public final void refreshControls() {
		// The bid table is visible only while there is no contract.
		setBoardVisible(game.hasNoContract());
		bidTable.updateNames();
		bidTable.clearRows();
		bidTable.updateBids();
		boardView.render();
		if (game != null) {
			// Back and reset-bidding need at least one bid in the history.
			if (game.historyIndex == -1) {
				findViewById(R.id.viewerBackButton).setEnabled(false);
				findViewById(R.id.viewerResetBidButton).setEnabled(false);
			} 
			else {
				findViewById(R.id.viewerBackButton).setEnabled(true);
				findViewById(R.id.viewerResetBidButton).setEnabled(true);
			}
			// Reset is disabled only when play has started, no card has been played and nothing
			// diverges, since resetting would then change nothing.
			if (game.isInPlay() && game.playIndex == -1
				&& !pendingMove) {
				findViewById(R.id.viewerResetButton).setEnabled(false);
			} else {
				findViewById(R.id.viewerResetButton).setEnabled(true);
			}
			// Replay cannot continue from a diverged state, so Next stays off while pendingMove is
			// set.
			if (game.isBoardFinished() || pendingMove) {
				findViewById(R.id.viewerNextButton).setEnabled(false);
			}
			else {
				findViewById(R.id.viewerNextButton).setEnabled(true);
			}
			// A claim ends live play; manual play and the robot are disabled until Back clears the
			// claim.
			if (game.isBoardFinished() || (game.claimCounts[0] + game.claimCounts[1]) > 0) {
				findViewById(R.id.viewerPlayButton).setEnabled(false);
				findViewById(R.id.viewerRobotButton).setEnabled(false);
			}
			else {
				findViewById(R.id.viewerPlayButton).setEnabled(true);
				findViewById(R.id.viewerRobotButton).setEnabled(true);
			}
			if (favorite == null) {
				findViewById(R.id.viewerFavoriteButton).setEnabled(false);
			}
			else {
				findViewById(R.id.viewerFavoriteButton).setEnabled(true);
			}
			// A favorite can only be saved once at least one bid exists.
			if (game.historyIndex == -1) {
				findViewById(R.id.viewerAddFavoriteButton).setEnabled(false);
			}
			else {
				findViewById(R.id.viewerAddFavoriteButton).setEnabled(true);
			}
		}
	}
	
	public final void resetGame() {
		// Rebuilds the position just after the recorded auction. The hands are restored, the whole
		// bidString is applied again, the contract is fixed and no cards are played. playIndex is
		// then synced to the board's own play index. onCreate calls this, so the viewer opens at
		// the start of card play.
		game.resetBoard();
		game.clear();
		game.restoreHands();
		game.setBidding(bidString);
		game.finishBidding();
		playIndex = game.playIndex;
		boardView.setDisplayMode((byte) 1);
		pendingMove = false;
	}

	/**
	 * Shows or hides the second child of the board container. onCreate adds the board layout and
	 * then the bid table layout to that container, so that child is meant to be the bid table.
	 */
	public final void setBoardVisible(boolean setBiddingVisible) {
		
		((ViewGroup)findViewById(R.id.boardViewContainer)).getChildAt(1).setVisibility(
			setBiddingVisible? View.VISIBLE : View.GONE);
	}


	@Override
	public void onClick(View v) {
		View resetBidButton = findViewById(R.id.viewerResetBidButton);
		// Reset-bidding clears both the auction and the play and returns to bidding mode with an
		// empty history, so Next can replay from the first bid.
		if (v == resetBidButton) {
			game.restoreHands();
			game.resetBoard();
			playIndex = -1;
			game.clear();
			pendingMove = false;
			bidTable.refresh();
			setBoardVisible(true);
			// bidding mode
			boardView.setDisplayMode((byte) 0);
			findViewById(R.id.viewerNextButton).setEnabled(true);
			findViewById(R.id.viewerBackButton).setEnabled(false);
			refreshControls();
		} else if (v == findViewById(R.id.viewerResetButton)) {
			resetGame();
			refreshControls();
		} else if (v == findViewById(R.id.viewerBackButton)) {
			// During bidding, Back removes the last bid. When the history becomes empty,
			// pendingMove is cleared, because an empty auction always matches the recording.
			if (game.hasNoContract()) {
				if (game.historyIndex >= 0) {
					game.removeLastHistory();
					bidTable.refresh();
				}
				if (game.historyIndex == -1) {
					pendingMove = false;
				}
			} else {
				// With no card played, either in the replay or on the board, Back leaves card
				// play: it removes the last bid of the auction and returns to bidding mode.
				if (playIndex == -1 && game.playIndex == -1) {
					game.resetBoard();
					game.removeLastHistory();
					boardView.setDisplayMode((byte) 0);
					bidTable.refresh();
				} else {
					// An active claim is undone first, by clearing both claim counts; otherwise
					// the last card is taken back.
					if (game.claimCounts[0] + game.claimCounts[1] == 0) {
						game.undoPlay();
					} else {
						game.claimCounts[0] = game.claimCounts[1] = 0;
					}
					// Without a divergence, the replay index steps back with the board. If a
					// diverged board has been undone back to the replay position, the two agree
					// again, so pendingMove is cleared and Next works once more.
					if (!pendingMove) {
						playIndex--;
					} else if (playIndex == game.playIndex) {
						pendingMove = false;
					}
				}
			}
			refreshControls();
		} else if (v == findViewById(R.id.viewerNextButton)) {
			goNext(true);
		} else if (v == findViewById(R.id.viewerGoTurnButton)) {
			// Asks for a turn number from a numeric-only field; the OK button is handled by
			// DialogClickHandler.
			final EditText turnText = new EditText(this);
			turnText.setText("");
			turnText.setInputType(InputType.TYPE_CLASS_NUMBER);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Jump to Turn").
				setMessage("Input turn# (0 - 13)").
				setView(turnText).
				setPositiveButton("Ok", new DialogClickHandler(this, turnText, 2)).
				setNegativeButton("Cancel", 
						new ButtonClickListener(9)).
				       show();
		} else if (v == findViewById(R.id.viewerBiddingButton)) {
			if (bidInfoDialog == null) {
				bidInfoDialog = new BidDialog(this);
			}
			// The dialog is reused, but it is bound to the current game each time it opens.
			bidInfoDialog.auction = game;
			BidTableView dialogTable = bidInfoDialog.infoTable;
			dialogTable.bidding = game;
			bidInfoDialog.updateInfo();
			dialogTable.refresh();
			bidInfoDialog.show();
		} else if (v == findViewById(R.id.viewerPlayLogButton)) {
			if (playLogDialog == null) {
				playLogDialog = new PlayDialog(this, 0);
			}
			PlayLogView logView = (PlayLogView) playLogDialog.content;
			logView.auction = game;
			if (game != null) {
				logView.refresh();
			}
			playLogDialog.show();
		} else if (v == findViewById(R.id.viewerDoubleDummyButton)) {
			// The double-dummy flag is a static setting that is also stored as a preference, so
			// later viewers start with the same choice.
			BridgeApp.viewerDoubleDummy = !BridgeApp.viewerDoubleDummy;
			app.putBooleanPreference("viewerDoubleDummy", BridgeApp.viewerDoubleDummy);
			boardView.showAllHands = BridgeApp.viewerDoubleDummy;
			boardView.render();
			refreshControls();
		} else if (v == findViewById(R.id.viewerRotateButton)) {
			// Turns the viewing seat to the next seat; seat indices must be recomputed before
			// rendering.
			boardView.viewSeat = Deal2.nextSeat(boardView.viewSeat);
			boardView.computeSeatIndices();
			boardView.render();
			refreshControls();
		} else if (v == findViewById(R.id.viewerPlayButton)) {
			if (game.hasNoContract()) {
				// The bid dialog is created and bound to game, a BidPanel and a SoloController
				// player only on first use; later opens just call applyBid on the existing dialog.
				if (bidDialog == null) {
					bidDialog = new CardPlayDialog(this, 0);
					bidDialog.cardState = game;
					if (game != null && game.hasNoContract()) {
						Context context = bidDialog.context;
						if (bidDialog.spans == null) {
							bidDialog.spans = new BidPanel(context);
						}
						Player player = new SoloController(context.getApplicationContext(), 0);
						bidDialog.bidButtons = player;
						player.hand = game;
						BidPanel panel = (BidPanel) bidDialog.spans;
						panel.game = player;
						panel.state = game;
						ViewGroup buttonsLayout = (LinearLayout) bidDialog.findViewById(R.id.playCardsButtonsLayout);
						if (buttonsLayout != null) {
							// An Android view can have only one parent, so the panel view is
							// removed from any earlier parent before it is added here.
							if (panel.panel.getParent() != null) {
								((ViewGroup) panel.panel.getParent()).removeView(panel.panel);
							}
							buttonsLayout.addView(panel.panel);
							bidDialog.applyBid();
						}
					}
				} else {
					bidDialog.applyBid();
				}
				bidDialog.show();
			} else {
				if (cardDialog == null) {
					// Card buttons are created once with the dialog, and this activity becomes
					// their click listener.
					cardDialog = new CardPlayDialog(this, 1);
					Button[] cardButtons = (Button[]) cardDialog.bidButtons;
					for (int i = 0; i < cardButtons.length; i++) {
						cardButtons[i].setOnClickListener(this);
					}
				}
				if (game != null && !game.isBoardFinished()) {
					byte seat = game.currentPlayer();
					Context context = cardDialog.context;
					cardDialog.setTitle(context.getString(R.string.play_card_dialog_title)
							+ " (" + Deal2.DIRECTIONS[seat] + ")");
					byte[] cardState = (byte[]) cardDialog.cardState;
					// Every slot starts as -1. A slot i is filled, and its button labelled, only
					// for a card in hand slot i for which isWinningCard holds, so button i maps
					// back to cardState[i] in onClick.
					ByteUtils.fillBytes((byte) -1, cardState);
					Button[] cardButtons = (Button[]) cardDialog.bidButtons;
					// label the buttons of the cards that may be played now
					for (int i = 0; i < game.hands[seat].length; i++) {
						byte card = game.hands[seat][i];
						if (card != -1 && game.isWinningCard(card, seat)) {
							cardButtons[i].setText(BridgeApp.colorSuitSymbols(
									Deal2.cardName(game.hands[seat][i]), (ImageSpan[]) cardDialog.spans));
							cardState[i] = game.hands[seat][i];
						}
					}
					// The old row layouts are emptied before the container is cleared, so the card
					// buttons have no parent when they are added to new rows.
					ViewGroup buttonsLayout = (LinearLayout) cardDialog.findViewById(R.id.playCardsButtonsLayout);
					for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
						((LinearLayout) buttonsLayout.getChildAt(i)).removeAllViews();
					}
					buttonsLayout.removeAllViews();
					// Five buttons per row, or four when UiHelper reports orientation 0.
					int columns = 5;
					if (UiHelper.getScreenOrientation((Activity) context) == 0) {
						columns = 4;
					}
					int shown = 0;
					LinearLayout row = null;
					// Packs the filled slots into rows, starting a new row every `columns`
					// buttons. Width 0 with weight 1 gives every button in a row the same width.
					for (int i = 0; i < cardState.length; i++) {
						if (cardState[i] != -1) {
							if (shown % columns == 0) {
								row = new LinearLayout(context);
								buttonsLayout.addView(row);
							}
							row.addView(cardButtons[i]);
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardButtons[i]
									.getLayoutParams();
							params.width = 0;
							params.weight = 1.0f;
							cardButtons[i].setLayoutParams(params);
							shown++;
						}
					}
					// fill up the last row with invisible buttons
					for (int i = 0; i < (columns - shown % columns) % columns; i++) {
						Button filler = new Button(context);
						row.addView(filler);
						filler.setVisibility(View.INVISIBLE);
						LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) cardButtons[i].getLayoutParams();
						LinearLayout.LayoutParams fillerParams = (LinearLayout.LayoutParams) filler.getLayoutParams();
						fillerParams.width = 0;
						fillerParams.weight = 1.0f;
						filler.setLayoutParams(fillerParams);
					}
				}
				cardDialog.show();
			}
		} else if (v == findViewById(R.id.viewerRobotButton)) {
			// The robot moves for nextToPlay during bidding and for currentPlayer during play; -1
			// means nobody is to move.
			byte seat = -1;
			if (game.hasNoContract()) {
				seat = game.nextToPlay();
			} else {
				seat = game.currentPlayer();
			}
			if (seat == -1) {
				return;
			}
			// The GameTask is configured with the board, bidding systems and play engine only when
			// created; later uses just reset its state.
			if (robotTask == null) {
				robotTask = new GameTask(seat);
				robotTask.cards = this.game;
				robotTask.setBounds(BridgeApp.myBidSys, BridgeApp.oppBidSys);
				robotTask.bidState = BridgeApp.playEngine;
			} else {
				robotTask.resetState();
			}
			robotTask.position = seat;
			robotTask.checkSequence();
			// 1001 requests a bid, 1002 a card play
			if (game.hasNoContract()) {
				robotTask.postRequest(
						1001, handler);
			} else {
				robotTask.postRequest(
						1002, handler);
			}
			// Board-changing buttons are disabled while the robot works. The robot's move arrives
			// through the message handler, and only a later refreshControls enables them again.
			findViewById(R.id.viewerResetBidButton).setEnabled(false);
			findViewById(R.id.viewerResetButton).setEnabled(false);
			findViewById(R.id.viewerBackButton).setEnabled(false);
			findViewById(R.id.viewerNextButton).setEnabled(false);
			findViewById(R.id.viewerPlayButton).setEnabled(false);
			findViewById(R.id.viewerRobotButton).setEnabled(false);
			findViewById(R.id.viewerAddFavoriteButton).setEnabled(false);
			findViewById(R.id.viewerFavoriteButton).setEnabled(false);
		} else if (v == findViewById(R.id.viewerAddFavoriteButton)) {
			// The favorite object is created once and overwritten on each save.
			if (favorite == null) {
				favorite = new Deal2();
			}
			game.copyInto(favorite);
			refreshControls();
		} else if (v == findViewById(R.id.viewerFavoriteButton)) {
			if (favorite == null) {
				return;
			}
			// Copies into the existing game object, so the board view and bid table, which hold
			// that same object, show the restored state.
			favorite.copyInto(game);
			boardView.setDisplayMode(game.hasNoContract()? (byte) 0 : (byte) 1);
			// A restored snapshot need not match the replay position, so it counts as a
			// divergence.
			pendingMove = true;
			refreshControls();
		} else if (v == findViewById(R.id.viewerBidAnalysisButton)) {
			// Bid analysis needs at least one bid.
			if (game.historyIndex < 0) {
				Toast.makeText(this, 
						"No bidding record!", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent();
		    // This local variable hides the game field, so the board is read through this.game.
		    // The analysis gets a copy, so it cannot change the viewer's board.
		    PbnGame game = new PbnGame();
		    game.board = new Contestant();
		    game.board.deal = this.game.copy();
			
			intent.putExtra("game_key", 
					"% PBN 1.0\r\n% EXPORT\r\n%\r\n" + game.toPbnText(true));
			intent.putExtra("my_seat", boardView.viewSeat);
			intent.setClass(this, BidAnalysisActivity.class);
			this.startActivity(intent);
		} else if (v == findViewById(R.id.viewerPlayAnalysisButton)) {
			Intent intent = new Intent();
			PbnGame game = new PbnGame();
			game.board = new Contestant();
			game.board.deal = this.game.copy();
			intent.putExtra("game_key", 
					"% PBN 1.0\r\n% EXPORT\r\n%\r\n" + game.toPbnText(true));		
			intent.setClass(this, PlayAnalysisActivity.class);
			this.startActivity(intent);
		} else if (v == findViewById(R.id.viewerDebugButton)) {
			String debugText = null;
			// An exception from the analysis leaves debugText null, and then no dialog is shown.
			try {
				debugText = BridgeUtil.analyseDeal(game, 13, false).toString();
			}
			catch (Exception e) {
				
			}
			if (dbAdapter != null) {
				dbAdapter.moveDeck(3, -998, 1);
			}
			
			if (debugText != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(debugText);
				builder.create().show();
			}
		} else {
			// Any other click comes from the bid panel or from a card button of the card dialog.
			// Pass, double and redouble use the codes 99, 97 and 98.
			if (bidDialog != null) {
				boolean selecting = false;
				BidPanel panel = (BidPanel) bidDialog.spans;
				if (v.equals(panel.bidPassButton)) {
					applyBid((byte) 99);
					selecting = true;
				} else if (v.equals(panel.bidDoubleButton)) {
					applyBid((byte) 97);
					selecting = true;
				} else if (v.equals(panel.bidRedoubleButton)) {
					applyBid((byte) 98);
					selecting = true;
				} else {
					// A level button only records the level and leaves the dialog open; the bid is
					// made when a suit button adds its letter.
					for (int i = 0; i < panel.levelButtons.length; i++) {
						if (v.equals(panel.levelButtons[i])) {
							panel.selectLevel((byte)(i + 1));
							return;
						}			
					}
					for (int i = 0; i < panel.suitButtons.length; i++) {
						if (v.equals(panel.suitButtons[i])) {
							selecting = true;
							applyBid(Deal2.parseBid(
									(int) panel.selectedLevel + Deal2.SUIT_LETTERS[i]));
							break;
						}			
					}
					if (!selecting) {
						for (int i = 0; i < panel.bidButtons.length; i++) {
							if (v.equals(panel.bidButtons[i])) {
								selecting = true;
								// The grid has five bids per level. For example, i = 12 gives
								// level 12 / 5 + 1 = 3 and strain index 12 % 5 = 2.
								int level = i / 5 + 1;
								applyBid(Deal2.bidCodeOf(
										(byte)(i % 5), 
										level));
								break;
							}			
						}
					}
				}
				// After any bid click the dialog closes and pendingMove is set, even if applyBid
				// rejected the bid.
				if (selecting) {
					bidDialog.dismiss();
					pendingMove = true;
					refreshControls();
					return;
				}
			}
			// The dialog is dismissed first. The card is then checked again: someone must be on
			// lead, the slot must hold a card, and isWinningCard must still hold.
			if (cardDialog != null) {
				Button[] cardButtons = (Button[]) cardDialog.bidButtons;
				for (int i = 0; i < cardButtons.length; i++) {
					if (v == cardButtons[i]) {
						cardDialog.dismiss();
						// The seat is read again because the board may have changed since the
						// dialog was filled.
						byte on = game.currentPlayer();
						if (on == -1) {
							return;
						}
						byte[] cardState = (byte[]) cardDialog.cardState;
						if (cardState[i] == -1) {
							return;
						}
						if (!game.isWinningCard(cardState[i], on)) {
							return;
						}
						game.playCard(cardState[i]);
						pendingMove = true;
						refreshControls();					
						break;
					}
				}
			}
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The application context is expected to be a BridgeApp.
		app = (BridgeApp)this.getApplicationContext();
		
		this.setContentView(R.layout.gameviewer);
		try {
			// A missing extra, unknown key type or parse failure ends the activity through the
			// outer catch or one of the explicit finish calls.
			gameKeyType = this.getIntent().getExtras().getString("game_key_type");
			gameKey = this.getIntent().getExtras().getString("game_key");
			if (gameKeyType.equals("db")) {
				// fillDupResult fills game in place and reports whether it succeeded; a bad key or
				// a false result finishes the activity.
				dbAdapter = new BridgeDbAdapter(this, 3);
				dbAdapter.open();
				String[] elements = gameKey.split(",");
				boolean gameInited = false;
				if (elements.length == 3) {
					try {
						int deck = Integer.parseInt(elements[0]);
						int boardNumber = Integer.parseInt(elements[1]);
						long flightId = Long.parseLong(elements[2]);
						gameInited = dbAdapter.fillDupResult(deck, boardNumber, flightId, game);
					} catch (Exception e) {
					
					}
				}
				if (!gameInited) {
					finish();		
					return;
				}
			} else if (gameKeyType.equals("pbn")) {
				// Only the first game of the PBN text is shown, and its deal replaces the default
				// Deal2.
				LinkedList<PbnGame> games = PbnGame.parseString(gameKey);
				if (games == null || games.size() == 0) {
					finish();
					return;
				}
				game = games.get(0).board.deal;
			} else {
				finish();
				return;
			}
		} catch (Exception e) {
			finish();
			return;
		}
		
		// The recorded sequences are captured before resetGame clears the play, because resetGame
		// and goNext replay from these strings.
		bidString = game.auctionString();
		playString = game.describePlayed();
		playIndex = game.playIndex;
		// The board is rendered again after the deck number is hidden, so that setting appears at
		// once.
		boardView = new BoardView(this);
		boardView.game = game;
		boardView.resetColors();
		boardView.setDisplayMode((byte) 1);
		boardView.showAllHands = BridgeApp.viewerDoubleDummy;
		boardView.render();
		boardView.showDeckNumber = false;
		boardView.render();
		((ViewGroup)findViewById(R.id.boardViewContainer)).addView(boardView.boardLayout);
		
		// Added after the board layout, which makes it child 1 of the container for
		// setBoardVisible.
		bidTable = new BidTableView(this, true);
		bidTable.bidding = game;
		bidTable.refresh();
		((ViewGroup)findViewById(R.id.boardViewContainer)).addView(bidTable.layout);
		// Starts the view at the beginning of card play with the full recorded auction.
		resetGame();
		refreshControls();
		
		findViewById(R.id.viewerResetBidButton).setOnClickListener(this);
		findViewById(R.id.viewerResetButton).setOnClickListener(this);
		findViewById(R.id.viewerBackButton).setOnClickListener(this);
		findViewById(R.id.viewerNextButton).setOnClickListener(this);
		findViewById(R.id.viewerGoTurnButton).setOnClickListener(this);
		findViewById(R.id.viewerBiddingButton).setOnClickListener(this);
		findViewById(R.id.viewerPlayLogButton).setOnClickListener(this);
		findViewById(R.id.viewerDoubleDummyButton).setOnClickListener(this);
		findViewById(R.id.viewerRotateButton).setOnClickListener(this);
		findViewById(R.id.viewerPlayButton).setOnClickListener(this);
		findViewById(R.id.viewerRobotButton).setOnClickListener(this);
		findViewById(R.id.viewerAddFavoriteButton).setOnClickListener(this);
		findViewById(R.id.viewerFavoriteButton).setOnClickListener(this);
		findViewById(R.id.viewerBidAnalysisButton).setOnClickListener(this);
		// The play-analysis and debug buttons get listeners only in debug mode; otherwise they are
		// hidden.
		if (BridgeApp.debugMode) {
			findViewById(R.id.viewerPlayAnalysisButton).setOnClickListener(this);
			findViewById(R.id.viewerDebugButton).setVisibility(View.VISIBLE);
			findViewById(R.id.viewerDebugButton).setOnClickListener(this);
		} else {
			findViewById(R.id.viewerPlayAnalysisButton).setVisibility(View.INVISIBLE);
			findViewById(R.id.viewerDebugButton).setVisibility(View.INVISIBLE);
		}
		// Text and button sizes follow the viewer's text-scale setting.
		ViewGroup content = UiHelper.getContentView(this);
		if (content != null) {
			UiHelper.scaleTextRecursive(content, 
				BridgeApp.viewerTextScale, false);
			UiHelper.scaleButtonAndImageSizes(content, 
				BridgeApp.viewerTextScale);
		}
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.game_viewer_option_menu, menu);
		return true;
	}
	
	@Override
	public final void onDestroy() {
		// Dialogs are dismissed so none stays attached to the destroyed activity's window; the
		// database adapter opened in onCreate is closed.
		if (dbAdapter != null) {
			dbAdapter.close();
			dbAdapter = null;
		}
		if (bidInfoDialog != null) {
			bidInfoDialog.dismiss();
			bidInfoDialog = null;
		}
		if (playLogDialog != null) {
			playLogDialog.dismiss();
			playLogDialog = null;
		}
		if (cardDialog != null) {
			cardDialog.dismiss();
			cardDialog = null;
		}
		if (bidDialog != null) {
			bidDialog.dismiss();
			bidDialog = null;
		}
		if (robotTask != null) {
			robotTask = null;
		}
		super.onDestroy();
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.gameViewerOptionMenuReportProblem: 
			{
				Intent intent = new Intent();
				intent.setClass(GameViewerActivity.this, ReportProblemActivity.class);
			    // Reports send the recorded game: rebuilt from the database for "db", or the raw
			    // PBN text for "pbn", without the viewer's changes.
			    if (gameKeyType.equals("db")) {
					PbnGame game = new PbnGame();
					game.board = loadDbGame();
					intent.putExtra("game_content", 
							"% PBN 1.0\r\n% EXPORT\r\n%\r\n" + game.toPbnText(true));
			    } else if (gameKeyType.equals("pbn")) {
					intent.putExtra("game_content", gameKey);
			    }
				startActivity(intent);
			}
			break;
		case R.id.gameViewerOptionMenuItemExport:
			{
				// Exports the game as recorded.
				exportGame(false);
			}
			break;
		case R.id.gameViewerOptionMenuItemExportSnapshot:
			{
				// Exports the current board state instead of the recorded deal.
				exportGame(true);
			}
			break;
		case R.id.gameViewerOptionMenuReportRetry:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(GameViewerActivity.this);
				builder.setTitle("Retry: Select Seat");
				// The first entry is Cancel, followed by the four seats; ActionClickListener2
				// handles the choice.
				builder.setItems(new String[] {"Cancel", "North", "East", "South", "West"}, 
					new ActionClickListener2(GameViewerActivity.this, 2));
				builder.create().show();
			}
			break;
		}
		// Reports the selection as handled for every item, including ones not matched above.
		return true;
	}
}
