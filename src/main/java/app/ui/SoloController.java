/*
 * Runs one solo bridge table where the human holds humanSeat and the other seats are driven
 * through requests posted on tableState with callback. The constructor deals a board, loadState
 * restores the pending results, session and current hand for the chosen mode from store, and play
 * then starts through proceed (auction) or promptNextAction (card play). applyBid and endAuction
 * move the auction into play; playCard and promptNextAction run the tricks; recordResult closes a
 * board into pending, updates session and the scoreboard, and persists it through refreshView.
 * nextDeal prepares the following board. hand, bidding, pending, session, mode and playState (0
 * auction, 1 play, 2 finished) are shared by all of these.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import app.lorvedex.EventRecord;
import app.lorvedex.LorveDexSession;
import app.util.BridgeDbAdapter;
import app.util.ByteUtils;
import app.util.Deck;
import bridge.bidding.Deal;
import bridge.bidding.Contestant;
import bridge.bidding.Deal2;
import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.SoloGameActivity;
import net.syribex.android.bridge.SolopActivity;
import net.syribex.android.free.bridge.R;

public final class SoloController extends Player {
	/**
	 * Extra tricks offered in a claim; onClaimResponse adds it to the declaring side's tricks and
	 * stores it in claimCounts.
	 */
	public byte claimLevel;
	public SoloGameActivity activity = null;
	/**
	 * Selects the deck set and scoring branch in loadState, nextDeal, recordResult and
	 * refreshView; set from scoreMethod by the constructor, and to 99 by restoreEntry.
	 */
	public byte mode = 0x00;
	/**
	 * Shares its bids list with pending, so results added to pending are what scoreBoard,
	 * addTotals and the board counters read.
	 */
	public ScoreTally session = null;
	/**
	 * Set only when the score method is 100; its currentBoards becomes pending and its
	 * pendingResults supplies the deals.
	 */
	public LorveDexSession tournament = null;
	public boolean claimPending = false;

	/**
	 * Opened by the constructor; release closes it and clears it, so no store access may follow
	 * release.
	 */
	public BridgeDbAdapter store = null;
	/**
	 * Scratch lists and flags used by generateDeal when the deal engine is on; created before the
	 * constructor's first generateDeal call.
	 */
	public CardListUtil dealer = null;

	/**
	 * Turned off for score methods 100 and 101, so those contracts are never sent through the
	 * confirmation dialog.
	 */
	public boolean confirmContract = BridgeApp.confirmContract;
	/**
	 * The debug flags are read once when the controller is built; later changes to the globals do
	 * not affect it.
	 */
	public final boolean autoBid = BridgeApp.debugAutoBid;
	public final boolean autoPlay = BridgeApp.debugAutoPlay;
	/**
	 * With useScripted, scriptedDeal is a comma-separated list of bids; proceed plays entry
	 * historyIndex + 1, and an entry of "?" hands that bid back to the engine.
	 */
	public final boolean useScripted = BridgeApp.debugBidPreset;
	public final String scriptedDeal = BridgeApp.debugBidPresetValue;

	/**
	 * Set when a trick completes while the end-of-trick pause setting is on, instead of posting
	 * the continue request.
	 */
	public boolean claimShown = false;
	/**
	 * Passed with every postRequestSync; proceed posts 1001, promptNextAction posts 1002 or 1006,
	 * and playCard posts 1003.
	 */
	public final BridgeMessageHandler callback = new BridgeMessageHandler(this);


	public SoloController(Context context, int layout) {
		// Uses the app-wide solo score method as the mode.
		this(context, layout, BridgeApp.soloGameScoreMethod);
	}


	@Override
	public final void release() {
		if (store != null) {
			// A tournament board on its scoreboard was stored when it ended; storing it again
			// would mark its posted result as not sent.
			if (mode != 100 || playState != 2) refreshView();

			store.close();
			store = null;
		}

		if (tournament != null) tournament = null;

		super.release();
	}


	/**
	 * A bid failing isLegalBid is dropped without any feedback. Otherwise the bid is recorded,
	 * then the auction either continues through proceed or ends through endAuction, possibly after
	 * the confirmation dialog.
	 */
	public final void applyBid(byte bid, String alert) {
		if (!hand.isLegalBid(bid)) return;

		// Refresh failures, including the NullPointerException thrown when no activity is
		// attached, are swallowed so bidding continues headless.
		try {
			activity.bidPanel.refresh();
		} catch (Exception e) {
			//not an issue
		}

		hand.addToHistory(bid);
		// Marks the history slot at historyIndex as alerted, so this must run after addToHistory
		// has stored the bid.
		if ((alert != null) && alert.length() > 0) hand.historyMarks[hand.historyIndex] = true;

		if (!hand.isBiddingEnded()) {
			if (activity != null) {
				activity.bidTable.refresh();
				activity.bidPanel.setMinLevel(activity.game.minimumNextLevel());

				// From history index 11 on, the bidding table is asked to scroll so the newest
				// bids stay visible.
				if (activity.game.historyIndex >= 11) {
					activity.bidTable.scheduleScroll();
				}
			}

			// false because the bid table was refreshed just above.
			proceed(false);
		}
		else {
			// Returns without ending the auction; the dialog's Yes and No buttons are handled by
			// SoloGameDialogListener with codes 4 and 3.
			if (confirmContract && (activity != null)) {
				activity.bidTable.refresh();
				activity.bidPanel.setMinLevel(activity.game.minimumNextLevel());

				// For an all-pass auction (contract 99) the declarer part is left out, giving "The
				// contract is <bid>, are you sure?".
				final String message = "The contract is "
						+ Deal2.describeBid(activity.game.finalContract(), activity.game.doubledState())
						+ ((activity.game.finalContract() != 99) ? " by " + Deal2.DIRECTIONS[activity.game.findDeclarer()] : "")
						+ ", are you sure?";

				// The dialog is built once and reused for later boards, so its message text is set
				// again after show, when its message view exists.
				if (activity.contractDialog == null) {
					activity.contractDialog = new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Confirm Contract").setMessage(message)
							.setPositiveButton("Yes", new SoloGameDialogListener(activity, 4))
							.setNegativeButton("No", new SoloGameDialogListener(activity, 3))
							.setCancelable(false).create();
				}

				activity.contractDialog.show();
				((TextView) activity.contractDialog.findViewById(android.R.id.message)).setText(message);

				return;
			}

			endAuction();
		}
	}


	/**
	 * Copies declarer, contract and double state out of the auction. A contract of 99 is all pass
	 * and is recorded at once with 0 tricks; any other contract sets playState 1 and starts card
	 * play.
	 */
	public final void endAuction() {
		hand.setDeclarer(hand.findDeclarer());
		hand.contract = hand.finalContract();
		hand.contractModifier = hand.doubledState();

		if (hand.contract != 99) {
			playState = 1;

			if (activity != null) {
				activity.startPlay();
			}

			promptNextAction();
		}
		else recordResult((byte) 0);
	}


	/**
	 * Adds an unfinished entry for the current board with "[You]" at humanSeat, both to pending
	 * and to store. In modes 3 and 101, recordResult looks for a second entry of the same deck
	 * with findEntry(..., 1) and reuses it instead of adding another.
	 */
	public final void recordOwnEntry() {
		final Contestant contestant = new Contestant(null);
		contestant.deckSet = hand.deckSetNumber();
		contestant.deckNo = hand.deckNumber();
		contestant.vulnerability = hand.vulnerabilityCode();
		contestant.createdAt = hand.playDateTime;

		contestant.names = new String[4];
		contestant.names[humanSeat] = "[You]";

		contestant.finished = false;
		pending.add(contestant);

		store.insertDupResult(hand,
												  ((humanSeat == 0) ? "[You]" : null), ((humanSeat == 1) ? "[You]" : null),
												  ((humanSeat == 2) ? "[You]" : null), ((humanSeat == 3) ? "[You]" : null));
	}


	/**
	 * When it is the human's turn and autoBid is off, this only refreshes the bidding UI and waits
	 * for applyBid; hasNew asks for the bid table to be redrawn too.
	 */
	public final void proceed(boolean hasNew) {
		try {
			activity.bidPanel.refresh();
		} catch (Exception e) {
			//not an issue
		}

		if (!autoBid && (humanSeat == hand.nextToPlay())) {
			if (hasNew && (activity != null)) {
				activity.bidTable.refresh();
				activity.bidPanel.setMinLevel(activity.game.minimumNextLevel());
			}

			try {
				activity.bidPanel.updateBidState();
			} catch (Exception e) {
				//not an issue
			}

			return;
		}

		// Scripted bids go straight into applyBid, which calls proceed again, so consecutive
		// scripted bids are made in one call chain until a "?" entry, the end of the script or the
		// human's turn.
		if (useScripted && (scriptedDeal != null) && (scriptedDeal.length() > 0)) {
			final String[] history = scriptedDeal.split(",");
			// Example: with script "1S,P,2S" and historyIndex 0, history[1] = "P" is bid next.
			if ((history.length > (hand.historyIndex + 1)) && !history[hand.historyIndex + 1].equals("?")) {
				applyBid(Deal2.parseBidText(history[hand.historyIndex + 1]), null);

				return;
			}
		}

		// Otherwise the seat to act is posted as request 1001 for the engine to bid.
		tableState.position = hand.nextToPlay();
		tableState.postRequestSync(1001, callback);
	}


	/**
	 * Hands the current card to the robot when any listed condition holds: debug auto play, the
	 * Deal2 parity and side tests between the current player and humanSeat, the robot-declarer
	 * setting, or the single-card setting with exactly one playable card. When none holds it
	 * returns and waits for the human.
	 */
	public final void promptNextAction() {
		if ((autoPlay) ||
				(Deal2.hasOppositeParity(hand.currentPlayer(), humanSeat)) ||
				(Deal2.sameParityDifferent(hand.currentPlayer(), humanSeat) && hand.isOppositeParity(humanSeat)) ||
				(BridgeApp.soloRobotDeclarer && Deal2.isSameSide(humanSeat, hand.currentPlayer()) && hand.isPartnerTurn(humanSeat)) ||
				(BridgeApp.soloGameAutoPlaySingleCard && (hand.countPlayableCards() == 1))) {
			tableState.position = hand.currentPlayer();

			// Posts the claim request 1006 instead of the play request 1002 only with the
			// robot-claim setting, no auto play, a current player not on the human's side, a
			// completed trick, round 11 or lower, and a mode other than 100.
			if (BridgeApp.soloRobotClaim && !autoPlay &&
					!hand.isOppositeParity(hand.currentPlayer()) &&
					!Deal2.isSameSide(hand.currentPlayer(), humanSeat) &&
					hand.isTrickComplete() && (hand.currentRound() <= 11) &&
					!ByteUtils.containsByte(mode, (byte) 100)) {
				tableState.postRequestSync(1006, callback);
			}
			else tableState.postRequestSync(1002, callback);
		}
	}


	/**
	 * Continues a board after an interruption: a finished board is recorded, and play is prompted
	 * otherwise.
	 */
	public final void resume() {
		finished = false;

		try {
			activity.playingView.invalidate();
		} catch (Exception e) {
			//not an issue
		}

		// trickCounts is indexed by partnership, so declarer 3 reads trickCounts[1]; a passed-out
		// board records 0.
		if (hand.isBoardFinished() && (hand.contract != 99)) recordResult(hand.trickCounts[hand.declarer % 2]);
		else if (hand.isBoardFinished()) recordResult((byte) 0);
		else promptNextAction();
	}


	/**
	 * Closes the current board: sets playState 2, stores a Contestant for it in pending, updates
	 * session by mode, switches the activity to the mode's scoreboard and persists the board
	 * through refreshView.
	 */
	public final void recordResult(byte tricks) {
		playState = 2;
		final long createdAt = hand.playDateTime;
		int order;
		int deckSet;
		int deckNo;
		byte vulnerability;
		byte declarer;
		byte contract;
		byte contractModifier;

		// With auto save in modes 0, 1 and 2, a copy of the board is also stored under deck set
		// -1000 by stampAndRefresh.
		if (BridgeApp.soloAutoSave && ByteUtils.containsByte(mode, (byte) 0, (byte) 1, (byte) 2)) {
			stampAndRefresh(hand.copy(), humanSeat);
		}

		order = boardNumber;
		deckSet = hand.deckSetNumber();
		deckNo = hand.deckNumber();
		vulnerability = hand.vulnerabilityCode();
		declarer = hand.declarer;
		contract = hand.contract;
		contractModifier = hand.contractModifier;

		Contestant contestant = null;

		// Modes 3 and 101 reuse the second pending entry for this deck, the one recordOwnEntry
		// created; one is made with "[You]" at humanSeat only when none exists.
		if (ByteUtils.containsByte(mode, (byte) 3, (byte) 101)) {
			contestant = findEntry(deckSet, deckNo, 1);

			if (contestant == null) {
				contestant = new Contestant();

				contestant.names = new String[4];
				contestant.names[humanSeat] = "[You]";

				pending.add(contestant);
			}
		}
		else {
			contestant = new Contestant();
			pending.add(contestant);
		}

		contestant.order = order;
		contestant.deckSet = deckSet;
		contestant.deckNo = deckNo;
		contestant.vulnerability = vulnerability;
		contestant.declarer = declarer;
		// level receives the contract and suit receives the double state; scoreboard code reading
		// these fields must keep that pairing.
		contestant.level = contract;
		contestant.suit = contractModifier;
		contestant.tricks = tricks;
		contestant.finished = true;

		// Session bookkeeping by mode: mode 1 rescores the rubber, mode 2 adds totals, modes 3 and
		// 101 count one more played board, and in mode 101 reaching boardCount marks the game
		// completed.
		if (mode == 0x01 && session != null) {
			session.scoreBoard();
		}
		else if (mode == 0x02 && session != null) {
			session.addTotals();
		}
		else if (mode == 0x03 && session != null) {
			session.boardIndex = session.boardIndex + 1;
		}
		else if (mode == 101 && session != null) {
			session.boardIndex = session.boardIndex + 1;
			if (session.boardIndex >= session.boardCount) SolopActivity.markGameCompleted(bridgeApp);
		}

		if (activity != null) {
			// The layout choice reads mode and pending from the controller the activity holds for
			// its table, not from this instance.
			final SoloController ac = (SoloController) activity.app.seatPlayers[activity.tableId];

			if (ac.mode == 0x01) {
				activity.setLayout(R.layout.rubberscoreboard);
				activity.refreshScores();
				if (ac.hand.contract == 99) {
					Toast.makeText(activity, "All Pass", Toast.LENGTH_LONG).show();
				}
			}
			else if (ac.mode == 0x02) {
				activity.setLayout(R.layout.rubberscoreboard);
				activity.refreshScores();
				if (ac.hand.contract == 99) {
					Toast.makeText(activity, "All Pass", Toast.LENGTH_LONG).show();
				}
			}
			else if (ac.mode == 0x03) {
				activity.setLayout(R.layout.duplicatescoreboard);
				activity.refreshScores();
			}
			else if (ac.mode == 100) {
				activity.setLayout(R.layout.solotscoreboard);
				activity.refreshScores();
			}
			else if (ac.mode == 101) {
				activity.setLayout(R.layout.duplicatescoreboard);
				activity.refreshScores();
			}
			else {
				activity.setLayout(R.layout.singlegamescoreboard);

				// When the table holds only its 2 initial rows, all earlier pending results are
				// added before the new one, so a fresh scoreboard shows the whole list; otherwise
				// only the new row is appended.
				if (((TableLayout) activity.findViewById(R.id.scoreTableLayout)).getChildCount() == 2) {
					for (int i = 0; i < ac.pending.size(); i++) {
						if (ac.pending.get(i) != contestant) {
							activity.addScoreRow((Contestant) ac.pending.get(i));
						}
					}
				}

				activity.addScoreRow(contestant);
				((ScrollView) activity.findViewById(R.id.scoreScrollView)).fullScroll(ScrollView.FOCUS_DOWN);
			}
		}

		refreshView();

		// Tournament boards also update the stored event record and send results; each failure is
		// ignored so recording still completes.
		if (mode == 100) {
			//Tournament Mode
			try {
				EventRecord eventRecord;

				// The current event is used when its capacity equals the board's deck set number;
				// otherwise the event is looked up by deck set and loaded for the user.
				if (bridgeApp.soloSettings.currentEvent.capacity == hand.deckSetNumber()) {
					eventRecord = bridgeApp.soloSettings.currentEvent;
				}
				else {
					final int eventId = store.findEventId(hand.deckSetNumber());

					eventRecord = store.loadSoloEvent(eventId, bridgeApp.soloSettings.username);
				}

				eventRecord.losses++;
				eventRecord.draws++;

				store.saveEvent(eventRecord);
				bridgeApp.soloSettings.notifyStatusChanged();
			} catch (Exception e) {
				//not an issue
			}

			try {
				// The last pending entry is the one added above; it gets the play time and the
				// username in seat 2, the seat the tournament setup assigns to the human.
				final Contestant whosTurn = (Contestant) pending.getLast();
				whosTurn.createdAt = hand.playDateTime;
				whosTurn.names = new String[4];
				whosTurn.names[2] = bridgeApp.soloSettings.username;

				bridgeApp.soloSettings.sendPlayResults(bridgeApp.soloSettings.currentBoards);
			} catch (Exception e) {
				//not an issue
			}
		}
	}


	/**
	 * Returns the (skipSize + 1)-th pending entry with the given deck set and deck number, or
	 * null. Example: entries for deck 5 at positions 2 and 7 give position 2 for skipSize 0 and
	 * position 7 for skipSize 1. A null entry ends the scan early.
	 */
	public final Contestant findEntry(int deckSet, int deckNo, int skipSize) {
		if (pending == null) return null;

		for (int i = 0, skip = 0; i < pending.size(); i++) {
			final Contestant contestant = (Contestant) pending.get(i);

			if (contestant == null) break;

			if ((contestant.getDeckSet() == deckSet) && (contestant.getDeckNo() == deckNo)) {
				if (skip == skipSize) return contestant;

				skip++;
			}
		}

		return null;
	}


	/**
	 * Restores pending, session and the current hand for the mode from the store, then attaches
	 * hand to tableState. Deck sets: -997 for mode 3, -999 for mode 1, -998 for mode 2, -995 for
	 * mode 101; mode 100 reads tournament lists instead.
	 */
	public final void loadState() {
		if (mode == 0x03) {
			// Mode 3 seats the human at 1; boardCount becomes the highest deck number among the
			// loaded results.
			setSeat((byte) 1);
			pending = store.loadDupResults(-997);

			session = new ScoreTally();
			session.bids = pending;
			session.boardCount = 0;
			session.boardIndex = 0;

			Contestant unfinished = null;
			// Counts finished results per deck number 1 to 64; numbers outside that range are not
			// counted.
			final int[] playedBy = new int[64];
			ByteUtils.fillInts(0, playedBy);

			for (int i = 0; i < pending.size(); i++) {
				if (((Contestant) pending.get(i)).getDeckNo() > session.boardCount) {
					session.boardCount = ((Contestant) pending.get(i)).getDeckNo();
				}

				if (!((Contestant) pending.get(i)).finished) {
					unfinished = (Contestant) pending.get(i);
				}
				else if ((((Contestant) pending.get(i)).getDeckNo() >= 1) &&
								 (((Contestant) pending.get(i)).getDeckNo() <= 64)) {
					playedBy[((Contestant) pending.get(i)).getDeckNo() - 1] = playedBy[((Contestant) pending.get(i)).getDeckNo() - 1] + 1;
				}
			}

			// A deck counts as played when it has exactly two finished results, so boardIndex is
			// the number of such decks.
			for (int i = 0; i < 64; i++) {
				if ((playedBy[i] != 0) && (playedBy[i] == 2)) {
					session.boardIndex = session.boardIndex + 1;
				}
			}

			// An unfinished entry is resumed; when several exist, the last one in the list wins.
			// With no played decks, deck 1 is loaded and an own entry is created; otherwise the
			// second entry of deck boardIndex is shown.
			if (unfinished != null) {
				store.fillDupResult(unfinished.getDeckSet(), unfinished.getDeckNo(), unfinished.createdAt, hand);
			}
			else if (session.boardIndex == 0) {
				store.loadDeck(-997, 1, bidding);

				hand.clear();
				hand.resetBoard();
				hand.restoreHands();
				hand.playDateTime = System.currentTimeMillis();

				recordOwnEntry();
			}
			else {
				final Contestant tested = findEntry(-997, session.boardIndex, 1);

				if (tested != null) store.fillDupResult(tested.getDeckSet(), tested.getDeckNo(), tested.createdAt, hand);
			}
			boardNumber = hand.deckNumber();
		}
		else if (mode == 0x01) {
			final String devId = BridgeApp.devId;

			setSeat((byte) 2);
			pending = store.loadDupResults(-999);

			session = new ScoreTally();
			session.initScores();
			session.bids = pending;

			Contestant unfinished = null;
			// Modes 1 and 2 only look at the last stored entry; it is dropped from pending when
			// unfinished or passed out, before the session is rescored.
			if (pending.size() > 0) unfinished = (Contestant) pending.getLast();
			if (unfinished != null && (!unfinished.finished || (unfinished.getLevel() == 99))) pending.remove(unfinished);
			session.scoreBoard();

			// The last entry is reloaded when it has a contract, finished or not; a missing or
			// passed-out last entry leads to a fresh deal that keeps that entry's deck number and
			// vulnerability.
			if (unfinished != null && (unfinished.getLevel() != 99)) {
				store.fillDupResult(unfinished.getDeckSet(), unfinished.getDeckNo(), unfinished.createdAt, hand);
			}
			else {
				bidding.deckSet = -999;
				if (unfinished == null) {
					bidding.deckNo = 1;
					bidding.vulnerability = 0;
				}
				else {
					bidding.deckNo = unfinished.getDeckNo();
					bidding.vulnerability = unfinished.getVulnerability();
				}
				bidding.createdAt = System.currentTimeMillis();

				hand.deck.shuffle();
				hand.dealCards();
				hand.restoreHands();
				generateDeal();

				// Set after generateDeal so the dealer follows the deck number.
				hand.deal.dealer = Deal.seatOf(bidding.deckNo);
				hand.clear();
				hand.resetBoard();

				// The fresh deal is stored so a later loadState can find it.
				store.insertDeck(bidding);
			}
			boardNumber = hand.deckNumber();
		}
		else if (mode == 0x02) {
			pending = store.loadDupResults(-998);

			session = new ScoreTally();
			session.initTotals();
			session.bids = pending;

			Contestant unfinished = null;
			if (pending.size() > 0) unfinished = (Contestant) pending.getLast();
			if (unfinished != null && (!unfinished.finished || (unfinished.getLevel() == 99))) pending.remove(unfinished);
			session.addTotals();

			if (unfinished != null && (unfinished.getLevel() != 99)) {
				store.fillDupResult(unfinished.getDeckSet(), unfinished.getDeckNo(), unfinished.createdAt, hand);
			}
			else {
				bidding.deckSet = -998;

				if (unfinished == null) {
					bidding.deckNo = 1;
					// A first board in mode 2 uses seatOf(0) as dealer and vulnerabilityOf(1).
					bidding.dealer = Deal.seatOf(0);
					bidding.vulnerability = Deal.vulnerabilityOf(bidding.deckNo);
				}
				else {
					bidding.deckNo = unfinished.getDeckNo();
					bidding.vulnerability = unfinished.getVulnerability();
				}
				bidding.createdAt = System.currentTimeMillis();

				hand.deck.shuffle();
				hand.dealCards();
				hand.restoreHands();
				generateDeal();

				hand.clear();
				hand.resetBoard();

				store.insertDeck(bidding);
			}
			boardNumber = hand.deckNumber();
		}
		else if (mode == 100) {
			//Tournament Mode
			pending = tournament.currentBoards;
			// pending is the tournament's own currentBoards list, so removals here change the
			// tournament's list too.
			final Contestant unfinished = Contestant.firstUnfinished(pending);
			if (unfinished != null) pending.remove(unfinished);
			// An unfinished board with a contract is resumed; otherwise a random deal is taken
			// from pendingResults and removed there so it is not dealt again.
			if (unfinished != null && (unfinished.getLevel() != 99)) {
				store.fillDupResult(unfinished.getDeckSet(), unfinished.getDeckNo(), unfinished.createdAt, hand);
			}
			else {
				bidding = (Deal) tournament.pendingResults.get(ByteUtils.randomInt(tournament.pendingResults.size()));
				bidding.copyTo(hand.deal);
				hand.restoreHands();
				hand.clear();
				hand.resetBoard();
				hand.playDateTime = System.currentTimeMillis();

				tournament.pendingResults.remove(bidding);
			}

			// The board number counts the boards left in currentBoards plus this one.
			boardNumber = pending.size() + 1;
		}
		else if (mode == 101) {
			pending = store.loadDupResults(-995);

			session = new ScoreTally();
			session.bids = pending;
			// Unlike mode 3, mode 101 takes boardCount from the number of stored decks and keeps
			// the current seat.
			session.boardCount = store.countDecks(-995);
			session.boardIndex = 0;

			Contestant unfinished = null;
			final int[] playedBy = new int[64];
			ByteUtils.fillInts(0, playedBy);

			for (int i = 0; i < pending.size(); i++) {
				if (!((Contestant) pending.get(i)).finished) {
					unfinished = (Contestant) pending.get(i);
				}
				else if ((((Contestant) pending.get(i)).getDeckNo() >= 1) &&
								 (((Contestant) pending.get(i)).getDeckNo() <= 64)) {
					playedBy[((Contestant) pending.get(i)).getDeckNo() - 1] = playedBy[((Contestant) pending.get(i)).getDeckNo() - 1] + 1;
				}
			}

			for (int i = 0; i < 64; i++) {
				if ((playedBy[i] != 0) && (playedBy[i] == 2)) {
					session.boardIndex = session.boardIndex + 1;
				}
			}

			if (unfinished != null) {
				store.fillDupResult(unfinished.getDeckSet(), unfinished.getDeckNo(), unfinished.createdAt, hand);
			}
			else if (session.boardIndex == 0) {
				store.loadDeck(-995, 1, bidding);

				hand.clear();
				hand.resetBoard();
				hand.restoreHands();
				hand.playDateTime = System.currentTimeMillis();

				recordOwnEntry();
			}
			else {
				final Contestant tested = findEntry(-995, session.boardIndex, 1);

				if (tested != null) store.fillDupResult(tested.getDeckSet(), tested.getDeckNo(), tested.createdAt, hand);
			}
			boardNumber = hand.deckNumber();
		}

		tableState.cards = hand;
		tableState.resetState();

		// Seat offsets are recomputed after any seat change made above.
		computeSeatOffsets();
	}


	/**
	 * Resets the table for the next board and starts its auction with proceed(true). A fresh
	 * shuffle and generateDeal always run first; modes 3, 100 and 101 then replace that deal with
	 * a stored or tournament one.
	 */
	public final void nextDeal() {
		playState = 0;

		tableState.cards = hand;
		tableState.resetState();

		hand.clear();
		hand.resetBoard();
		hand.deck.shuffle();
		hand.dealCards();
		hand.restoreHands();
		generateDeal();

		// Example: after board 4, board 5 takes seatOf(5) and vulnerabilityOf(5) unless a mode
		// branch overrides them.
		boardNumber = boardNumber + 1;
		hand.deal.dealer = Deal.seatOf(boardNumber);
		hand.deal.vulnerability = Deal.vulnerabilityOf(boardNumber);

		Contestant unfinished = null;
		if (pending.size() > 0) unfinished = (Contestant) pending.getLast();

		if (mode == 0x01) {
			// A won rubber deletes the stored set and restarts at deck 1 with no vulnerability;
			// otherwise the deck number advances, except after a passed-out board, which is
			// removed and its number reused.
			if (session.isRubberWon()) {
				store.deleteSet(-999);

				session.bids.clear();
				session.initScores();

				bidding.deckSet = -999;
				bidding.deckNo = 1;
				bidding.createdAt = System.currentTimeMillis();
				bidding.dealer = Deal.seatOf(bidding.deckNo);
				bidding.vulnerability = 0;
			}
			else {
				if ((unfinished != null) && (unfinished.getLevel() != 99)) bidding.deckNo = bidding.deckNo + 1;
				else pending.remove(unfinished);

				bidding.dealer = Deal.seatOf(bidding.deckNo);
				bidding.createdAt = System.currentTimeMillis();

				// Vulnerability follows games won: both sides 3, side 0 only 1, side 1 only 2,
				// neither 0.
				if ((session.gamesWon[0] == 1) && (session.gamesWon[1] == 1)) {
					hand.deal.vulnerability = 3;
				}
				else if (session.gamesWon[0] == 1) {
					hand.deal.vulnerability = 1;
				}
				else if (session.gamesWon[1] == 1) {
					hand.deal.vulnerability = 2;
				}
				else hand.deal.vulnerability = 0;
			}

			boardNumber = hand.deckNumber();
			store.insertDeck(bidding);
		}
		else if (mode == 0x02) {
			if (session.isAuctionOver()) {
				store.deleteSet(-998);

				session.bids.clear();
				session.initTotals();

				bidding.deckSet = -998;
				bidding.deckNo = 1;
			}
			else {
				if ((unfinished != null) && (unfinished.getLevel() != 99)) bidding.deckNo = bidding.deckNo + 1;
				else pending.remove(unfinished);
			}

			bidding.createdAt = System.currentTimeMillis();
			// Example: deck 3 gets dealer seatOf(2) and vulnerabilityOf(3).
			bidding.dealer = Deal.seatOf(bidding.deckNo - 1);
			bidding.vulnerability = Deal.vulnerabilityOf(bidding.deckNo);

			boardNumber = hand.deckNumber();
			store.insertDeck(bidding);
		}
		else if (mode == 0x03) {
			// Loads the deck after the last played one and records the human's entry for it.
			store.loadDeck(-997, session.boardIndex + 1, bidding);

			hand.restoreHands();
			hand.playDateTime = System.currentTimeMillis();

			recordOwnEntry();
		}
		else if (mode == 100) {
			//Tournament Mode
			pending = tournament.currentBoards;
			final Contestant test = Contestant.firstUnfinished(pending);
			if (test != null) pending.remove(test);
			if (test != null && (test.getLevel() != 99)) {
				store.fillDupResult(test.getDeckSet(), test.getDeckNo(), test.createdAt, hand);
			}
			else {
				// The random pick and removal run under the pendingResults lock, so no other
				// holder of that lock can take the same deal in between.
				synchronized (tournament.pendingResults) {
					bidding = (Deal) tournament.pendingResults.get(ByteUtils.randomInt(tournament.pendingResults.size()));
					bidding.copyTo(hand.deal);
					hand.restoreHands();
					hand.clear();
					hand.resetBoard();
					hand.playDateTime = System.currentTimeMillis();

					tournament.pendingResults.remove(bidding);
				}
			}

			boardNumber = pending.size() + 1;

			try {
				// Warns through UI message 20 when the tournament event has expired; failures in
				// the check are ignored.
				if (tournament.currentEvent.isExpired()) {
					bridgeApp.sendUiMessage(20, 1, 0, "You are playing an closed tournament!");
				}
			} catch (Exception e) {
				//not an issue
			}
		}
		else if (mode == 101) {
			store.loadDeck(-995, session.boardIndex + 1, bidding);

			hand.restoreHands();
			hand.playDateTime = System.currentTimeMillis();

			recordOwnEntry();
		}

		clearHands();

		if (activity != null) {
			activity.refreshBoard();
		}

		proceed(true);
	}


	/**
	 * An unplayable card is dropped. After a legal card, the UI is refreshed and play continues,
	 * or pauses when the trick is complete.
	 */
	public final void playCard(byte card) {
		if (!hand.playCard(card)) return;

		if (hand.isTrickComplete()) finished = true;

		try {
			clearHands();
			activity.playingView.invalidate();
		} catch (Exception e) {
			//not an issue
		}

		try {
			activity.refreshAll();
		} catch (Exception e) {
			//not an issue
		}

		if (hand.isTrickComplete()) {
			// With the end-of-trick pause the next step waits for the UI, since only claimShown is
			// set; otherwise request 1003 continues play.
			if (BridgeApp.soloEndTurnPause) {
				claimShown = true;

				try {
					activity.playingView.invalidate();
				} catch (Exception e) {
					//not an issue
				}
			}
			else {
				tableState.postRequestSync(1003, callback);
			}
		}
		else promptNextAction();
	}


	/**
	 * Ignored unless the declarer is a seat. On acceptance the declaring side is credited
	 * claimLevel tricks and the defence the rest; e.g. declarer 1 with trickCounts {5, 3} and
	 * claimLevel 4 gives the defence 13 - 5 - 3 - 4 = 1 and records 3 + 4 = 7 tricks.
	 */
	public final void onClaimResponse(boolean accepted) {
		if (!Deal2.isSeat(hand.declarer)) return;

		final String name = robotName;

		if (accepted) {
			Toast.makeText(activity, name + " accepted the claim", Toast.LENGTH_SHORT).show();

			hand.claimCounts[hand.declarer % 2] = claimLevel;
			hand.claimCounts[(hand.declarer + 1) % 2] =
					(byte) (13 - hand.trickCounts[0] - hand.trickCounts[1] - claimLevel);
			recordResult((byte) (hand.trickCounts[hand.declarer % 2] + claimLevel));
		}
		else {
			Toast.makeText(activity, name + " rejected the claim", Toast.LENGTH_SHORT).show();
			// A rejected claim returns the board to play.
			playState = 1;
		}
	}


	/**
	 * Optionally reshapes the freshly dealt hand.deal.hands before restoreHands: a lucky-hand
	 * swap, then the deal engine, which builds the human and partner hands from weighted point and
	 * shape settings.
	 */
	public final void generateDeal() {
		// With under 10 points the human swaps hands with the first other seat holding at least
		// 10, scanning from a random shift; e.g. human 2 with shift 0 checks seats 3, 0 and 1.
		if (BridgeApp.luckyHand && Deal2.isSeat(humanSeat) && (hand.pointsOf(humanSeat) < 10)) {
			final byte seated = humanSeat;
			byte replaceSeat = seated;

			final int shift = ByteUtils.randomInt(4);
			for (int i = 1; i < 4; i++) {
				final byte next = (byte) ((seated + shift + i) % 4);
				if ((next != seated) && (hand.pointsOf(next) >= 10)) {
					replaceSeat = next;

					break;
				}
			}

			if (replaceSeat != seated) {
				final byte[] tempOpp = new byte[13];
				ByteUtils.copyBytes(hand.deal.hands[replaceSeat], tempOpp);

				ByteUtils.copyBytes(hand.deal.hands[humanSeat], hand.deal.hands[replaceSeat]);
				ByteUtils.copyBytes(tempOpp, hand.deal.hands[humanSeat]);

				hand.restoreHands();
			}
		}

		if (BridgeApp.dealEngineOn && Deal2.isSeat(humanSeat)) {
			final byte[][] h = hand.deal.hands;
			final byte s = humanSeat;

			if ((h != null) && (h.length == 4)) {
				// dealer.trumpSuit holds the human seat here and is used as the index into
				// suitLists for the human's hand.
				if (Deal2.isSeat(s)) dealer.trumpSuit = s;
				else dealer.trumpSuit = 2;

				// handsSorted means some point range has weight and dirty means some shape has
				// weight; with neither, the hands are left as dealt.
				dealer.handsSorted = ByteUtils.sumBytes(BridgeApp.dealEnginePairHcp) > 0;
				dealer.dirty = ByteUtils.sumBytes(BridgeApp.dealEngineMyDist) > 0;

				if (dealer.handsSorted || dealer.dirty) {
					//Only rebuild when every hand is complete
					boolean fullHands = true;
					for (int i = 0; i < h.length; i++) {
						if (h[i].length < 13) {
							fullHands = false;

							break;
						}
					}

					// Any break generate leaves the dealt hands as they were.
					if (fullHands) generate: {
						final ArrayList handLists = dealer.suitLists;
						for (int i = 0; i < handLists.size(); i++) {
							((LinkedList) handLists.get(i)).clear();
						}

						final LinkedList spots = dealer.lowCards;
						spots.clear();
						final LinkedList honours = dealer.highCards;
						honours.clear();

						// Splits the 52 cards into honours, which score honour points, and spots,
						// both shuffled.
						for (byte card = 0; card < 52; card++) {
							if (Deal2.honorRankPoints(card) > 0) honours.add(Byte.valueOf(card));
							else spots.add(Byte.valueOf(card));
						}

						Collections.shuffle(honours);
						Collections.shuffle(spots);

						final LinkedList ourCards = dealer.hand;
						ourCards.clear();

						if (dealer.handsSorted) {
							//Pick a point range by weight
							final int pick = ByteUtils.randomInt(ByteUtils.sumBytes(BridgeApp.dealEnginePairHcp)) + 1;
							int range = 0;
							int total = 0;
							while (true) {
								if (range >= 7) {
									range = 0;

									break;
								}

								final byte weight = BridgeApp.dealEnginePairHcp[range];
								if (weight != 0) {
									total += weight;
									if (pick <= total) break;
								}

								range++;
							}

							final int[] bounds = CardListUtil.RANGES[range];
							// Target points are drawn uniformly between the range's two bounds,
							// both included.
							final int hcp = ByteUtils.randomInt(bounds[1] - bounds[0] + 1) + bounds[0];
							int tempHcp = 0;
							int attempts = 0;

							// Builds our honours toward the target: an honour that hits it exactly
							// is taken and ends the loop, one that stays below is taken, and when
							// none fits the earliest taken card goes back to the end of honours.
							// The loop also stops after 10000 attempts or when honours is empty.
							fill:
							while ((tempHcp < hcp) && (tempHcp < 40)) {
								final int nextAttempts = attempts + 1;
								if (attempts > 10000) break;

								if (honours.size() == 0) {
									final PrintStream err = System.err;
									err.println("honoursBuffer is empty!");
									err.println("hcp=" + hcp + ", tempHCP=" + tempHcp);
									err.println("honoursBuffer=" + Deck.listToString(honours));
									err.println("ourCards=" + Deck.listToString(ourCards));

									break;
								}

								final byte first = (Byte) honours.getFirst();
								if (Deal2.honorRankPoints(first) + tempHcp == hcp) {
									Deal2.honorRankPoints(first);
									ourCards.add((Byte) honours.removeFirst());

									break;
								}

								if (Deal2.honorRankPoints(first) + tempHcp < hcp) {
									tempHcp += Deal2.honorRankPoints(first);
									ourCards.add((Byte) honours.removeFirst());
									attempts = nextAttempts;

									continue;
								}

								int j = 1;
								while (true) {
									if (j < honours.size()) {
										final Byte card = (Byte) honours.get(j);
										if (Deal2.honorRankPoints(card.byteValue()) + tempHcp == hcp) {
											Deal2.honorRankPoints(card);
											ourCards.add((Byte) honours.remove(j));

											break fill;
										}

										if (Deal2.honorRankPoints(card) + tempHcp >= hcp) {
											j++;

											continue;
										}

										tempHcp += Deal2.honorRankPoints(card);
										ourCards.add((Byte) honours.remove(j));
									}
									else {
										final Byte card = (Byte) ourCards.removeFirst();
										honours.add(card);
										tempHcp -= Deal2.honorRankPoints(card);
									}

									attempts = nextAttempts;

									break;
								}
							}
						}
						else {
							// Without point weights, each honour joins our cards with chance one
							// half; i-- keeps the index on the element that moved into the removed
							// slot.
							for (int i = 0; i < honours.size(); i++) {
								if (ByteUtils.randomInt(2) == 0) {
									ourCards.add((Byte) honours.remove(i));
									i--;
								}
							}
						}

						for (int i = 0; i < handLists.size(); i++) {
							((LinkedList) handLists.get(i)).clear();
						}

						final boolean[] suits = dealer.suitVoid;
						ByteUtils.fillBooleans(suits, false);

						//Pick a shape by weight
						final int pick = ByteUtils.randomInt(ByteUtils.sumBytes(BridgeApp.dealEngineMyDist)) + 1;
						int shape = 0;
						int total = 0;
						while (true) {
							if (shape >= 4) {
								shape = 0;

								break;
							}

							final byte weight = BridgeApp.dealEngineMyDist[shape];
							if (weight != 0) {
								total += weight;
								if (pick <= total) break;
							}

							shape++;
						}

						dealer.count = shape;

						final int firstSuit = ByteUtils.randomInt(4);
						if (dealer.count == 1) {
							suits[firstSuit] = true;
						}
						else if (dealer.count == 2) {
							suits[firstSuit] = true;
							// The offset of 1 to 3 keeps the second suit different from the first.
							suits[(ByteUtils.randomInt(3) + firstSuit + 1) % 4] = true;
						}
						else if (dealer.count == 3) {
							ByteUtils.fillBooleans(suits, true);
							suits[firstSuit] = false;
						}

						// Spots top our cards up to 26, which are shuffled and split 13 to the
						// human and 13 to the partner, so the point target applies to the pair.
						CardListUtil.moveFirst(26 - ourCards.size(), spots, ourCards);
						Collections.shuffle(ourCards);
						CardListUtil.moveFirst(13, ourCards, (LinkedList) handLists.get(dealer.trumpSuit));
						CardListUtil.moveFirst(13, ourCards, (LinkedList) handLists.get(Deal2.partnerSeat(dealer.trumpSuit)));

						if (dealer.dirty) {
							final List target = (List) handLists.get(dealer.trumpSuit);

							// Shape adjustment on the human's hand using spots as the pool: one
							// marked suit gets target 5; with two, the first met from a random
							// start gets 5 and the other 4; with three, each marked suit gets 4;
							// with none, all four suits get 4.
							if (dealer.count == 1) {
								for (byte suit = 0; suit < 4; suit++) {
									if (suits[suit]) CardListUtil.rebalanceSuit(target, suit, 5, spots);
								}
							}
							else if (dealer.count == 2) {
								final int start = ByteUtils.randomInt(4);
								boolean longSuit = true;
								for (int i = 0; i < 4; i++) {
									final byte suit = (byte) ((i + start) % 4);
									if (suits[suit]) {
										if (longSuit) {
											CardListUtil.rebalanceSuit(target, suit, 5, spots);
											CardListUtil.moveSuitToEnd(suit, (LinkedList) handLists.get(dealer.trumpSuit));
											longSuit = false;
										}
										else CardListUtil.rebalanceSuit(target, suit, 4, spots);
									}
								}
							}
							else if (dealer.count == 3) {
								for (byte suit = 0; suit < 4; suit++) {
									if (suits[suit]) {
										CardListUtil.rebalanceSuit(target, suit, 4, spots);
										CardListUtil.moveSuitToEnd(suit, (LinkedList) handLists.get(dealer.trumpSuit));
									}
								}
							}
							else {
								for (byte suit = 0; suit < 4; suit++) {
									CardListUtil.rebalanceSuit(target, suit, 4, spots);
									CardListUtil.moveSuitToEnd(suit, (LinkedList) handLists.get(dealer.trumpSuit));
								}
							}
						}

						// Leftover honours join the spots, which are reshuffled and dealt 13 each
						// to the seats after and before the human.
						CardListUtil.moveFirst(honours.size(), honours, spots);
						Collections.shuffle(spots);
						CardListUtil.moveFirst(13, spots, (LinkedList) handLists.get(Deal2.nextSeat(dealer.trumpSuit)));
						CardListUtil.moveFirst(13, spots, (LinkedList) handLists.get(Deal2.previousSeat(dealer.trumpSuit)));

						//Keep the old hands unless every new hand has 13 distinct cards
						for (int i = 0; i < 4; i++) {
							final LinkedList hand = (LinkedList) handLists.get(i);
							if (hand.size() != 13) break generate;

							for (int j = 0; j < hand.size(); j++) {
								for (int k = 1; k < 4; k++) {
									if (((LinkedList) handLists.get((i + k) % 4)).contains(hand.get(j))) break generate;
								}
							}
						}

						// Writes into the existing arrays of hand.deal.hands, so the deal itself
						// changes before restoreHands.
						for (int i = 0; i < 4; i++) {
							for (int j = 0; j < 13; j++) {
								h[i][j] = (Byte) ((LinkedList) handLists.get(i)).get(j);
							}
						}
					}
				}
			}

			hand.restoreHands();
		}
	}


	/**
	 * Sets the human seat and gives each partnership index, 0 and 1, the user's bidding system
	 * when it shares a side with the human and the opponents' system otherwise.
	 */
	public final void setSeat(byte value) {
		humanSeat = value;

		tableState.setBounds(Deal2.isSameSide(humanSeat, (byte) 0) ? BridgeApp.myBidSys : BridgeApp.oppBidSys,
										 Deal2.isSameSide(humanSeat, (byte) 1) ? BridgeApp.myBidSys : BridgeApp.oppBidSys);
	}


	/**
	 * Persists the current board in the store row for its mode, stamping playDateTime first if it
	 * is still 0; modes 1 and 2 force their deck set and skip passed-out boards.
	 */
	public final void refreshView() {
		if (mode == 0x03) {
			if (hand.isBoardFinished()) {
				// A finished board gets a time stamp only while boards remain (boardIndex below
				// boardCount).
				if (session.boardIndex != session.boardCount) {
					if (hand.playDateTime == 0L) hand.playDateTime = System.currentTimeMillis();
				}
			}
			else if (hand.playDateTime == 0L) {
				hand.playDateTime = System.currentTimeMillis();
			}

			store.insertDupResult(hand,
													  ((humanSeat == 0) ? "[You]" : null), ((humanSeat == 1) ? "[You]" : null),
													  ((humanSeat == 2) ? "[You]" : null), ((humanSeat == 3) ? "[You]" : null));
		}
		else if (mode == 0x01) {
			hand.deal.deckSet = -999;

			if (hand.isBoardFinished()) {
				if (!session.isRubberWon()) {
					if (hand.playDateTime == 0L) hand.playDateTime = System.currentTimeMillis();
				}
			}
			else {
				if (hand.playDateTime == 0L) hand.playDateTime = System.currentTimeMillis();
			}

			if (hand.contract != 99) {
				store.insertDupResult(hand,
														  ((humanSeat == 0) ? "[You]" : null),
														  ((humanSeat == 1) ? "[You]" : null),
														  ((humanSeat == 2) ? "[You]" : null),
														  ((humanSeat == 3) ? "[You]" : null));
			}
		}
		else if (mode == 0x02) {
			hand.deal.deckSet = -998;

			if (hand.isBoardFinished()) {
				if (!session.isAuctionOver()) {
					if (hand.playDateTime == 0L) hand.playDateTime = System.currentTimeMillis();
				}
			}
			else {
				if (hand.playDateTime == 0L) hand.playDateTime = System.currentTimeMillis();
			}

			if (hand.contract != 99) {
				store.insertDupResult(hand,
														  ((humanSeat == 0) ? "[You]" : null),
														  ((humanSeat == 1) ? "[You]" : null),
														  ((humanSeat == 2) ? "[You]" : null),
														  ((humanSeat == 3) ? "[You]" : null));
			}
		}
		else if (mode == 100) {
			//Tournament Mode
			if (hand.playDateTime == 0L) hand.playDateTime = System.currentTimeMillis();

			final Deal2 played = hand;
			final LorveDexSession settings = tournament;

			// A failure to begin the transaction aborts the write entirely.
			try {
				((SQLiteDatabase) store.db).beginTransaction();
			} catch (Exception e) {
				e.printStackTrace();

				return;
			}

			try {
				final SQLiteStatement statement = ((SQLiteDatabase) store.db)
						.compileStatement("Replace INTO bridge_dup_result (deck_set, deck_no, play_datetime, player0, player1, player2, player3, declarer, contract, double_info, win_tricks, score, bid, play) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				statement.bindLong(1, played.deckSetNumber());
				statement.bindLong(2, played.deckNumber());
				statement.bindLong(3, played.playDateTime);
				statement.bindNull(4);
				statement.bindNull(5);
				statement.bindString(6, settings.username);
				statement.bindNull(7);
				statement.bindLong(8, played.declarer);
				statement.bindLong(9, played.contract);
				statement.bindLong(10, played.contractModifier);

				// Tricks and score are only computed for a real contract; 99 and -1 store 0 for
				// both.
				if ((played.contract != 99) && (played.contract != -1)) {
					statement.bindLong(11, played.tricksTaken(played.declarer));
					statement.bindLong(12, played.score());
				}
				else {
					statement.bindLong(11, 0L);
					statement.bindLong(12, 0L);
				}

				statement.bindString(13, played.auctionString());
				statement.bindString(14, played.describePlayed());
				statement.execute();
				statement.close();

				final SQLiteStatement soloStatement = ((SQLiteDatabase) store.db)
						.compileStatement("REPLACE INTO bridge_solo_result (deck_set, deck_no, play_datetime, player, seat) VALUES (?, ?, ?, ?, ?)");
				soloStatement.bindLong(1, played.deckSetNumber());
				soloStatement.bindLong(2, played.deckNumber());
				soloStatement.bindLong(3, played.playDateTime);
				soloStatement.bindString(4, settings.username);
				soloStatement.bindLong(5, 2);
				soloStatement.execute();
				soloStatement.close();

				((SQLiteDatabase) store.db).setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				((SQLiteDatabase) store.db).endTransaction();
			} catch (Exception e) {
				//not an issue
			}
		}
		else if (mode == 101) {
			if (hand.isBoardFinished()) {
				if (session.boardIndex != session.boardCount) {
					if (hand.playDateTime == 0L) hand.playDateTime = System.currentTimeMillis();
				}
			}
			else if (hand.playDateTime == 0L) {
				hand.playDateTime = System.currentTimeMillis();
			}

			store.insertDupResult(hand,
													  ((humanSeat == 0) ? "[You]" : null), ((humanSeat == 1) ? "[You]" : null),
													  ((humanSeat == 2) ? "[You]" : null), ((humanSeat == 3) ? "[You]" : null));
		}
	}


	/**
	 * Stores d as a new deck in set -1000 numbered one above the highest stored deck number, with
	 * the deck and its result sharing one time stamp.
	 */
	public final void stampAndRefresh(Deal2 d, byte player) {
		d.deal.deckSet = -1000;

		d.deal.deckNo = store.maxDeckNo() + 1;
		d.playDateTime = d.deal.createdAt = System.currentTimeMillis();

		store.insertDeck(d.deal);
		store.insertDupResult(d,
												  ((player == 0) ? "[You]" : null), ((player == 1) ? "[You]" : null),
												  ((player == 2) ? "[You]" : null), ((player == 3) ? "[You]" : null));
	}


	/**
	 * Replays the contestant's deal as board 1 with the given human seat. Mode 99 matches none of
	 * refreshView's branches, so that method writes nothing for this board, and recordResult shows
	 * it on the single-game scoreboard.
	 */
	public final void restoreEntry(Contestant contestant, byte player) {
		boardNumber = contestant.order = 1;

		setSeat(player);
		// Offsets depend on humanSeat, so they are recomputed after setSeat.
		computeSeatOffsets();

		pending.clear();
		pending.add(contestant);

		mode = 0x63;
		// The deal is copied before restoreHands so the hands rebuild from it.
		contestant.deal.deal.copyTo(hand.deal);
		playState = 0;

		tableState.cards = hand;

		hand.restoreHands();
		hand.clear();
		hand.resetBoard();

		clearHands();

		if (activity != null) {
			activity.refreshBoard();
		}

		proceed(true);
	}

	
	public SoloController(Context context, int layout, byte scoreMethod) {
		super(context, layout);

		// The store must be open before loadState and refreshView read or write it.
		store = new BridgeDbAdapter(context, 3);
		store.open();

		tableState.bidState = BridgeApp.playEngine;
		tableState.setBounds(Deal2.isSameSide(humanSeat, (byte) 0) ? BridgeApp.myBidSys : BridgeApp.oppBidSys,
										 Deal2.isSameSide(humanSeat, (byte) 1) ? BridgeApp.myBidSys : BridgeApp.oppBidSys);

		if (mode == 0x00) {
			// Prepares session for scoreMethod: 1 uses initScores, 2 uses initTotals, and 0 drops
			// session; each branch clears pending and reattaches it as session.bids.
			if (scoreMethod == 0x01) {
				if (session == null) session = new ScoreTally();
				pending.clear();
				session.bids = pending;
				session.initScores();
			}
			else if (scoreMethod == 0x02) {
				if (session == null) session = new ScoreTally();
				pending.clear();
				session.bids = pending;
				session.initTotals();
			}
		}
		else if (mode == 0x01) {
			if (scoreMethod == 0x00) {
				session = null;
				pending.clear();
			}
			else if (scoreMethod == 0x02) {
				if (session == null) session = new ScoreTally();
				pending.clear();
				session.bids = pending;
				session.initTotals();
			}
		}
		else if (mode == 0x02) {
			if (scoreMethod == 0x00) {
				session = null;
				pending.clear();
			}
			else if (scoreMethod == 0x01) {
				if (session == null) session = new ScoreTally();
				pending.clear();
				session.bids = pending;
				session.initScores();
			}
		}

		mode = scoreMethod;

		// Score method 101 skips contract confirmation and sets bidState 1; method 100 also takes
		// the tournament settings, seats the human at 2 and sets both bidding bounds to 0.
		if (scoreMethod == 101) {
			confirmContract = false;
			tableState.bidState = 1;
		}
		else if (scoreMethod == 0x64) { //Tournament
			tournament = bridgeApp.soloSettings;
			setSeat((byte) 2);

			confirmContract = false;
			tableState.setBounds(0, 0);
			tableState.bidState = 1;
		}

		dealer = new CardListUtil();

		// hand.deal and bidding are the same object from here on, so later writes to bidding also
		// change the hand's deal until mode 100 assigns a different deal to bidding.
		hand.deal = bidding;
		hand.deck.shuffle();
		hand.dealCards();
		hand.restoreHands();
		generateDeal();
		// Initial dealer and vulnerability from boardNumber; loadState may replace the whole
		// board.
		hand.deal.dealer = Deal.seatOf(boardNumber);
		hand.deal.vulnerability = Deal.vulnerabilityOf(boardNumber);

		computeSeatOffsets();

		loadState();

		clearHands();

		// Chooses the starting phase for the listed modes: a finished board shows its result, an
		// ended auction resumes play, and otherwise the auction starts. Mode 0 is not listed, so
		// no bid or play starts here.
		if (ByteUtils.containsByte(mode, (byte) 0x03, (byte) 0x01, (byte) 0x02, (byte) 0x64, (byte) 0x65)) {
			if (hand.isBoardFinished()) playState = 2;
			else if (hand.isBiddingEnded()) {
				playState = 1;
				promptNextAction();
			}
			else {
				playState = 0;
				proceed(true);
			}
		}
	}
}
