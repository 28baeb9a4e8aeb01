package net.syribex.android.bridge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.render.LoadingOverlay;
import app.ui.BidPanel;
import app.ui.BidTableView;
import app.ui.GameActivity;
import app.ui.GameCancelListener;
import app.ui.SoloController;
import app.ui.SoloGameButtonListener;
import app.ui.SoloGameDialogListener;
import bridge.bidding.Contestant;
import bridge.bidding.Deal;
import bridge.bidding.Deal2;
import bridge.bidding.PbnGame;
import net.syribex.android.free.bridge.R;

/**
 * The solo table: the user plays one seat against three robots. Started with the int extra "id",
 * the BridgeApp.seatPlayers slot of its SoloController. It shows the table with the auction and
 * bid buttons while bidding, and the scoreboard of the controller's mode when a deal ends.
 */
public class SoloGameActivity extends GameActivity implements DialogInterface.OnDismissListener {

	public SoloController controller = null;
	public BidPanel bidPanel = null;
	public BidTableView bidTable = null;
	public Dialog dialog = null;
	public AlertDialog contractDialog = null;
	public AlertDialog quitDialog = null;
	public AlertDialog nextDealDialog = null;
	public LoadingOverlay loadingOverlay = null;
	public int layoutId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!(app.seatPlayers[tableId] instanceof SoloController)) {
			finish();
			return;
		}
		controller = (SoloController) app.seatPlayers[tableId];
		controller.activity = this;
		if (controller.playState == 2) showScores();
		else refreshBoard();
	}

	@Override
	public void onDestroy() {
		clearDialogs();
		if (controller != null && controller.activity == this) controller.activity = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showQuitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Shows a layout: the table (R.layout.sologame) or one of the scoreboards. */
	public final void setLayout(int layout) {
		layoutId = layout;
		setContentView(layout);
		if (layout != R.layout.sologame) {
			findViewById(R.id.soloNextDealButton).setOnClickListener(this);
			findViewById(R.id.soloQuitButton).setOnClickListener(this);
			return;
		}
		playingView = (GamePlayingView) findViewById(R.id.gamePlayingView);
		playingView.setActivity(this);
		bidTable = new BidTableView(this, (TableRow) findViewById(R.id.soloBidCellsHeader), (ScrollView) findViewById(R.id.soloBidCellScrollView));
		bidTable.player = controller;
		bidTable.bidding = game;
		bidPanel = new BidPanel(this);
		bidPanel.game = controller;
		bidPanel.state = game;
		((ViewGroup) findViewById(R.id.soloBidPanelArea)).addView(bidPanel.panel);
		findViewById(R.id.soloClaimButton).setOnClickListener(this);
		findViewById(R.id.soloHintButton).setOnClickListener(this);
		findViewById(R.id.soloQuitButton).setOnClickListener(this);
	}

	/** Shows the table for the deal in hand: the auction while bidding, else the play. */
	public final void refreshBoard() {
		if (layoutId != R.layout.sologame) setLayout(R.layout.sologame);
		final Deal board = game.deal;
		((TextView) findViewById(R.id.playingBoardInfo)).setText("Board " + controller.boardNumber + "  " + getString(R.string.dealer) + ": "
				+ Deal2.DIRECTIONS[board.dealer] + "  " + getString(R.string.vul) + ": " + Deal.VULNERABILITY_NAMES[board.vulnerability]);
		if (game.isBiddingEnded() && game.contract != 99) startPlay();
		else refreshPlayState();
	}

	/** Back to the auction: the bid table and the bid buttons, enabled on the user's turn. */
	public final void refreshPlayState() {
		findViewById(R.id.soloBidArea).setVisibility(View.VISIBLE);
		bidTable.refresh();
		bidPanel.refresh();
		bidPanel.setMinLevel(game.minimumNextLevel());
		bidPanel.updateBidState();
		refreshAll();
	}

	/** The auction is over: the bid area gives way to the play. */
	public final void startPlay() {
		findViewById(R.id.soloBidArea).setVisibility(View.GONE);
		refreshAll();
	}

	public final void refreshAll() {
		updateGameInfo();
		if (playingView != null) playingView.invalidate();
	}

	public final void updateBidView() {
		if (bidTable != null && layoutId == R.layout.sologame) bidTable.refresh();
	}

	public final void showDummy() {
		refreshAll();
	}

	/** The tournament results are in: a finished board shows its scoreboard with them, else the table. */
	public final void startGame() {
		if (loadingOverlay != null) loadingOverlay.container.setVisibility(View.GONE);
		if (controller.playState == 2) showScores();
		else refreshBoard();
	}

	/** The user's cards wait while a claim is open. */
	public final boolean isPlayBlocked() {
		return dialog != null || controller.claimPending;
	}

	/** The robot declarer claims the tricks left; the user accepts or rejects. */
	public final void showTournamentResult(byte declarer, int taken, byte tricks) {
		controller.claimLevel = tricks;
		controller.claimPending = true;
		final LinearLayout buttons = new LinearLayout(this);
		final Button accept = new Button(this);
		accept.setText("Accept");
		accept.setOnClickListener(new SoloGameButtonListener(this, 0));
		final Button reject = new Button(this);
		reject.setText("Reject");
		reject.setOnClickListener(new SoloGameButtonListener(this, 1));
		buttons.addView(accept, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		buttons.addView(reject, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.claim_dialog_title))
				.setMessage(controller.getPlayerName(declarer) + " (" + Deal2.DIRECTIONS[declarer] + ") has " + taken
						+ " trick(s) and claims the remaining " + tricks + ".")
				.setView(buttons).setOnCancelListener(new GameCancelListener(this, 1)).create();
		dialog.show();
	}

	/** The user claims the given number of the tricks left; the robots answer (request 1004). */
	@Override
	public final void submitBid(byte tricks) {
		claimDialog.hide();
		controller.claimLevel = tricks;
		controller.tableState.seat = tricks;
		controller.tableState.postRequest(1004, controller.callback);
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.soloQuitButton) showQuitDialog();
		else if (id == R.id.soloNextDealButton) {
			if (nextDealDialog == null)
				nextDealDialog = new AlertDialog.Builder(this).setMessage("Play the next deal?")
						.setPositiveButton("Yes", new SoloGameDialogListener(this, 2)).setNegativeButton("No", null).create();
			nextDealDialog.show();
		}
		else if (id == R.id.soloHintButton) {
			final PbnGame pbn = new PbnGame();
			pbn.board = new Contestant(game);
			pbn.board.names = new String[4];
			startActivity(new Intent(this, SoloHintActivity.class).putExtra("game_key", pbn.toPbnText(true)));
		}
		else if (id == R.id.soloClaimButton) {
			// Only the declaring side claims, at a trick's end, with the user or dummy to lead.
			if (game.isInPlay() && game.isTrickComplete() && !game.isOppositeParity(controller.humanSeat)
					&& Deal2.isSameSide(game.currentPlayer(), controller.humanSeat) && !isPlayBlocked()) {
				showClaimDialog(13 - game.currentRound());
				claimDialog.show();
			}
		}
		else if (v == claimCancelButton) claimDialog.hide();
		else if (claimButtons != null && indexOf(claimButtons, v) >= 0) handleBidClick((byte) indexOf(claimButtons, v));
		else if (bidPanel != null && game.nextToPlay() == controller.humanSeat) {
			if (v == bidPanel.bidPassButton) controller.applyBid((byte) 99, null);
			else if (v == bidPanel.bidDoubleButton) controller.applyBid((byte) 97, null);
			else if (v == bidPanel.bidRedoubleButton) controller.applyBid((byte) 98, null);
			else if (indexOf(bidPanel.levelButtons, v) >= 0) bidPanel.selectLevel((byte) (indexOf(bidPanel.levelButtons, v) + 1));
			else if (indexOf(bidPanel.suitButtons, v) >= 0) controller.applyBid(Deal2.bidCodeOf((byte) indexOf(bidPanel.suitButtons, v), bidPanel.selectedLevel), null);
			// The grid runs row by row, five strains per level: i = 12 is level 3, strain 2.
			else if (indexOf(bidPanel.bidButtons, v) >= 0) controller.applyBid(Deal2.bidCodeOf((byte) (indexOf(bidPanel.bidButtons, v) % 5), indexOf(bidPanel.bidButtons, v) / 5 + 1), null);
		}
	}

	private static int indexOf(View[] views, View v) {
		for (int i = 0; i < views.length; i++)
			if (views[i] == v) return i;
		return -1;
	}

	public final void showQuitDialog() {
		if (quitDialog == null) {
			// A tournament game (mode 100) tells the tournament screens; the others free the seat.
			quitDialog = new AlertDialog.Builder(this).setMessage("Quit the game?")
					.setPositiveButton("Yes", new SoloGameDialogListener(this, controller != null && controller.mode == 100 ? 0 : 1))
					.setNegativeButton("No", null).create();
			quitDialog.setOnDismissListener(this);
		}
		quitDialog.show();
	}

	/** A quit dialog that released the controller closes the screen. */
	@Override
	public void onDismiss(DialogInterface d) {
		if (controller == null) finish();
	}

	public final void clearDialogs() {
		final Dialog[] open = { dialog, contractDialog, claimDialog, nextDealDialog, quitDialog };
		for (Dialog d : open)
			if (d != null) d.dismiss();
		dialog = null;
	}

	/** The scoreboard of the controller's mode for the finished deal. */
	public final void showScores() {
		if (controller.mode == 1 || controller.mode == 2) setLayout(R.layout.rubberscoreboard);
		else if (controller.mode == 3 || controller.mode == 101) setLayout(R.layout.duplicatescoreboard);
		else if (controller.mode == 100) setLayout(R.layout.solotscoreboard);
		else setLayout(R.layout.singlegamescoreboard);
		refreshScores();
	}

	/** Fills the scoreboard: one row per deal of the session and the running totals. */
	public final void refreshScores() {
		final TableLayout table = (TableLayout) findViewById(R.id.scoreTableLayout);
		table.removeViews(2, table.getChildCount() - 2);
		for (int i = 0; i < controller.pending.size(); i++) addScoreRow((Contestant) controller.pending.get(i));
		final app.ui.ScoreTally tally = controller.session;
		final StringBuilder text = new StringBuilder();
		if (tally != null && controller.mode == 1 && tally.gamesWon != null)
			text.append("Games NS ").append(tally.gamesWon[0]).append(" EW ").append(tally.gamesWon[1])
					.append("\nBelow the line NS ").append(tally.sidePoints[0]).append(" EW ").append(tally.sidePoints[1])
					.append("\nAbove the line NS ").append(tally.bonusPoints[0]).append(" EW ").append(tally.bonusPoints[1]);
		else if (tally != null && controller.mode == 2 && tally.totals != null)
			text.append("Total NS ").append(tally.totals[0]).append(" EW ").append(tally.totals[1]);
		else if (tally != null && (controller.mode == 3 || controller.mode == 101))
			text.append("Boards played ").append(tally.boardIndex).append(" of ").append(tally.boardCount);
		((TextView) findViewById(R.id.scoreSummary)).setText(text);
		// A tournament with no deck left to deal and no unfinished board offers no next deal.
		if (controller.mode == 100 && controller.tournament.pendingResults.isEmpty() && Contestant.firstUnfinished(controller.pending) == null)
			findViewById(R.id.soloNextDealButton).setVisibility(View.GONE);
		((ScrollView) findViewById(R.id.scoreScrollView)).fullScroll(ScrollView.FOCUS_DOWN);
	}

	/** One result row: the deal and its score from the user's side. */
	public final void addScoreRow(Contestant board) {
		final TableLayout table = (TableLayout) findViewById(R.id.scoreTableLayout);
		final TableRow row = new TableRow(this);
		final TextView deal = new TextView(this), score = new TextView(this);
		deal.setText(BridgeApp.colorSuitSymbols(board.describe(true), suitSpansLarge));
		int points = 0;
		if (board.finished && board.getLevel() != 99) {
			points = Deal2.contractScore(board.getLevel(), board.getSuit(), board.getTricks(), Deal2.matchesParity(board.getVulnerability(), board.getDeclarer()));
			if (!Deal2.isSameSide(controller.humanSeat, board.getDeclarer())) points = -points;
		}
		score.setText(board.finished ? Integer.toString(points) : "-");
		for (TextView cell : new TextView[] { deal, score }) {
			cell.setTextColor(Color.BLACK);
			cell.setBackgroundColor(board.order % 2 == 0 ? Color.rgb(0xFF, 0xFF, 0x80) : Color.WHITE);
			row.addView(cell);
		}
		table.addView(row);
	}
}
