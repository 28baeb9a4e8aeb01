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
import app.util.ListUtils;
import bridge.bidding.Board;
import bridge.bidding.Contestant;
import bridge.bidding.Deal;
import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.SoloGameActivity;
import net.syribex.android.bridge.SolopActivity;
import net.syribex.android.free.bridge.R;

public final class SoloController extends BaseBridgeView {
	public byte claimLevel;
	public SoloGameActivity activity = null;
	public byte mode = 0x00;
	public PlayState session = null;
	public LorveDexSession tournament = null;
	public boolean claimPending = false;

	public BridgeDbAdapter store = null;
	public CardListUtil dealer = null;

	public boolean confirmContract = BridgeApp.confirmContract;
	public final boolean autoPlay = BridgeApp.debugAutoBid;
	public final boolean skipBidding = BridgeApp.debugAutoPlay;
	public final boolean useScripted = BridgeApp.debugBidPreset;
	public final String scriptedDeal = BridgeApp.debugBidPresetValue;

	public boolean claimShown = false;
	public final BridgeMessageHandler callback = new BridgeMessageHandler(this);


	public SoloController(Context context, int layout) {
		this(context, layout, BridgeApp.soloGameScoreMethod);
	}


	@Override
	public final void release() {
		// The current deal is saved while the store is still open. Clearing the reference makes a
		// second release skip this.
		if (store != null) {
			refreshView();

			store.close();
			store = null;
		}

		if (tournament != null) tournament = null;

		super.release();
	}


	public final void applyBid(byte bid, String alert) {
		if (!deal.canPlayBid(bid)) return;

		try {
			activity.scoreView.clearView();
		} catch (Exception e) {
			//not an issue
		}

		deal.addToHistory(bid);
		// The alert mark goes on the history slot just written, so it must follow addToHistory.
		if ((alert != null) && alert.length() > 0) deal.historyMarks[deal.historyIndex] = true;

		if (!deal.isBiddingEnded()) {
			if (activity != null) {
				activity.bidPanel.reset();
				activity.scoreView.addRow(activity.deal.minimumLevel());

				if (activity.game.deal.historyIndex >= 11) {
					activity.bidPanel.showBidButtons();
				}
			}

			proceed(false);
		}
		else {
			if (confirmContract && (activity != null)) {
				activity.bidPanel.reset();
				activity.scoreView.addRow(activity.deal.minimumLevel());

				final String message = "The contract is "
						+ Deal.contractText(activity.deal.lastPlayCard(), activity.deal.doubledState())
						+ ((activity.deal.lastPlayCard() != 99) ? " by " + Deal.seatNames[activity.deal.nextWinnerIndex()] : "")
						+ ", are you sure?";

				// The dialog is built once and reused. The message text is set again on every show
				// because the builder's message applies only at creation.
				if (activity.contractDialog == null) {
					activity.contractDialog = new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Confirm Contract").setMessage(message)
							.setPositiveButton("Yes", new SoloGameDialogListener(activity, 4))
							.setNegativeButton("No", new SoloGameDialogListener(activity, 3))
							.setCancelable(false).create();
				}

				activity.contractDialog.show();
				((TextView) activity.contractDialog.findViewById(android.R.id.message)).setText(message);

				// The auction is closed by the dialog's answer, not here.
				return;
			}

			endAuction();
		}
	}


	public final void endAuction() {
		deal.setDeclarer(deal.nextWinnerIndex());
		deal.contract = deal.lastPlayCard();
		deal.contractModifier = deal.doubledState();

		// A contract of 99 means all passed. It is recorded with zero tricks and no play phase.
		if (deal.contract != 99) {
			phase = 1;

			if (activity != null) {
				activity.startPlay();
			}

			promptNextAction();
		}
		else recordResult((byte) 0);
	}


	public final void recordOwnEntry() {
		// This entry stays unfinished until recordResult completes it, and the player's name goes
		// in the column for the player's seat.
		final Contestant contestant = new Contestant(null);
		contestant.deckSet = deal.deckSetNumber();
		contestant.deckNo = deal.deckNumber();
		contestant.dealer = deal.vulnerabilityCode();
		contestant.createdAt = deal.playDateTime;

		contestant.names = new String[4];
		contestant.names[seat] = "[You]";

		contestant.finished = false;
		entries.add(contestant);

		store.insertDupResult(deal,
												  ((seat == 0) ? "[You]" : null), ((seat == 1) ? "[You]" : null),
												  ((seat == 2) ? "[You]" : null), ((seat == 3) ? "[You]" : null));
	}


	public final void proceed(boolean hasNew) {
		try {
			activity.scoreView.clearView();
		} catch (Exception e) {
			//not an issue
		}

		// On the player's own turn nothing is posted, and the next call comes from the player's
		// input.
		if (!autoPlay && (seat == deal.nextToPlay())) {
			if (hasNew && (activity != null)) {
				activity.bidPanel.reset();
				activity.scoreView.addRow(activity.deal.minimumLevel());
			}

			try {
				activity.scoreView.refreshRows();
			} catch (Exception e) {
				//not an issue
			}

			return;
		}

		if (useScripted && (scriptedDeal != null) && (scriptedDeal.length() > 0)) {
			final String[] history = scriptedDeal.split(",");
			// Scripted bids are read from a comma list at historyIndex+1. With "1S,P,?" and
			// historyIndex 0, "P" is applied, and since applyBid calls back here, scripted bids
			// chain. A "?" or the end of the list hands the call to the engine.
			if ((history.length > (deal.historyIndex + 1)) && !history[deal.historyIndex + 1].equals("?")) {
				applyBid(Deal.parseBidText(history[deal.historyIndex + 1]), null);

				return;
			}
		}

		engine.nextPlayer = deal.nextToPlay();
		engine.postRequestSync(1001, callback);
	}


	public final void promptNextAction() {
		if ((skipBidding) ||
				(Deal.hasOppositeParity(deal.currentPlayer(), seat)) ||
				(Deal.sameParityDifferent(deal.currentPlayer(), seat) && deal.isOppositeParity(seat)) ||
				(BridgeApp.soloRobotDeclarer && Deal.sameParityPair(seat, deal.currentPlayer()) && deal.isPartnerTurn(seat)) ||
				(BridgeApp.soloGameAutoPlaySingleCard && (deal.countWinners() == 1))) {
			engine.nextPlayer = deal.currentPlayer();

			// The claim request is posted only on a completed trick up to round 11 and never in
			// mode 100. Otherwise the ordinary play request is posted.
			if (BridgeApp.soloRobotClaim && !skipBidding &&
					!deal.isOppositeParity(deal.currentPlayer()) &&
					!Deal.sameParityPair(deal.currentPlayer(), seat) &&
					deal.isTrickComplete() && (deal.currentRound() <= 11) &&
					!ByteUtils.containsByte(mode, (byte) 100)) {
				engine.postRequestSync(1006, callback);
			}
			else engine.postRequestSync(1002, callback);
		}
	}


	public final void resume() {
		needsRefresh = false;

		try {
			activity.boardView.invalidate();
		} catch (Exception e) {
			//not an issue
		}

		// Trick counts are indexed by partnership, so declarer % 2 selects the declaring side.
		if (deal.isDecided() && (deal.contract != 99)) recordResult(deal.trickCounts[deal.declarer % 2]);
		else if (deal.isDecided()) recordResult((byte) 0);
		else promptNextAction();
	}


	public final void recordResult(byte tricks) {
		phase = 2;
		final long createdAt = deal.playDateTime;
		int order;
		int deckSet;
		int deckNo;
		byte dealer;
		byte declarer;
		byte contract;
		byte contractModifier;

		if (BridgeApp.soloAutoSave && ByteUtils.containsByte(mode, (byte) 0, (byte) 1, (byte) 2)) {
			// The autosave copy is a deep clone, so stamping it with its own deck set and number
			// leaves the live deal unchanged.
			stampAndRefresh(deal.deepClone(), seat);
		}

		order = boardNumber;
		deckSet = deal.deckSetNumber();
		deckNo = deal.deckNumber();
		dealer = deal.vulnerabilityCode();
		declarer = deal.declarer;
		contract = deal.contract;
		contractModifier = deal.contractModifier;

		Contestant contestant = null;

		if (ByteUtils.containsByte(mode, (byte) 3, (byte) 101)) {
			// Modes 3 and 101 fill in the second entry for the deck, which is the one
			// recordOwnEntry added.
			contestant = findEntry(deckSet, deckNo, 1);

			if (contestant == null) {
				contestant = new Contestant();

				contestant.names = new String[4];
				contestant.names[seat] = "[You]";

				entries.add(contestant);
			}
		}
		else {
			contestant = new Contestant();
			entries.add(contestant);
		}

		contestant.order = order;
		contestant.deckSet = deckSet;
		contestant.deckNo = deckNo;
		contestant.dealer = dealer;
		contestant.seat = declarer;
		contestant.level = contract;
		contestant.suit = contractModifier;
		contestant.tricks = tricks;
		contestant.finished = true;

		if (mode == 0x01 && session != null) {
			session.advanceRound();
		}
		else if (mode == 0x02 && session != null) {
			session.advanceBoard();
		}
		else if (mode == 0x03 && session != null) {
			session.boardIndex = session.boardIndex + 1;
		}
		else if (mode == 101 && session != null) {
			session.boardIndex = session.boardIndex + 1;
			// Mode 101 marks the game completed once every counted board has been played.
			if (session.boardIndex >= session.boardCount) SolopActivity.markGameCompleted(app);
		}

		if (activity != null) {
			// The scoreboard follows the mode of the controller at the activity's seat, which need
			// not be this one.
			final SoloController ac = (SoloController) activity.app.seatPlayers[activity.seat];

			if (ac.mode == 0x01) {
				activity.setLayout(R.layout.rubberscoreboard);
				activity.refreshScores();
				if (ac.deal.contract == 99) {
					Toast.makeText(activity, "All Pass", Toast.LENGTH_LONG).show();
				}
			}
			else if (ac.mode == 0x02) {
				activity.setLayout(R.layout.rubberscoreboard);
				activity.refreshScores();
				if (ac.deal.contract == 99) {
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

				// When the table holds exactly two children, earlier entries are added first so
				// the new result lands in the last row.
				if (((TableLayout) activity.findViewById(R.id.scoreTableLayout)).getChildCount() == 2) {
					for (int i = 0; i < ac.entries.size(); i++) {
						if (ac.entries.get(i) != contestant) {
							activity.addScoreRow((Contestant) ac.entries.get(i));
						}
					}
				}

				activity.addScoreRow(contestant);
				((ScrollView) activity.findViewById(R.id.scoreScrollView)).fullScroll(ScrollView.FOCUS_DOWN);
			}
		}

		// The finished deal is persisted before the tournament event and results are updated.
		refreshView();

		if (mode == 100) {
			//Tournament Mode
			try {
				EventRecord eventRecord;

				// The current event is used when its capacity equals the deck set; otherwise the
				// event is loaded by deck set. Failures are ignored so the result screen still
				// shows.
				if (app.soloSettings.currentEvent.capacity == deal.deckSetNumber()) {
					eventRecord = app.soloSettings.currentEvent;
				}
				else {
					final int eventId = store.findEventId(deal.deckSetNumber());

					eventRecord = store.loadSoloEvent(eventId, app.soloSettings.username);
				}

				eventRecord.losses++;
				eventRecord.draws++;

				store.saveEvent(eventRecord);
				app.soloSettings.notifyStatusChanged();
			} catch (Exception e) {
				//not an issue
			}

			try {
				final Contestant whosTurn = (Contestant) entries.getLast();
				whosTurn.createdAt = deal.playDateTime;
				whosTurn.names = new String[4];
				// Tournament play seats the user at seat 2, so the name goes in slot 2.
				whosTurn.names[2] = app.soloSettings.username;

				app.soloSettings.sendPlayResults(app.soloSettings.currentBoards);
			} catch (Exception e) {
				//not an issue
			}
		}
	}


	public final Contestant findEntry(int deckSet, int deckNo, int skipSize) {
		if (entries == null) return null;

		// skipSize counts matches to pass over: 0 returns the first entry for the deck and 1
		// returns the second. The scan stops at the first null element and returns null when there
		// are too few matches.
		for (int i = 0, skip = 0; i < entries.size(); i++) {
			final Contestant contestant = (Contestant) entries.get(i);

			if (contestant == null) break;

			if ((contestant.getDeckSet() == deckSet) && (contestant.getDeckNo() == deckNo)) {
				if (skip == skipSize) return contestant;

				skip++;
			}
		}

		return null;
	}


	public final void loadState() {
		if (mode == 0x03) {
			setSeat((byte) 1);
			entries = store.loadDupResults(-997);

			session = new PlayState();
			session.entries = entries;
			session.boardCount = 0;
			session.boardIndex = 0;

			Contestant unfinished = null;
			final int[] playedBy = new int[64];
			ByteUtils.fillInts(0, playedBy);

			// boardCount becomes the highest deck number seen. Only the last unfinished entry in
			// list order is kept for resuming.
			for (int i = 0; i < entries.size(); i++) {
				if (((Contestant) entries.get(i)).getDeckNo() > session.boardCount) {
					session.boardCount = ((Contestant) entries.get(i)).getDeckNo();
				}

				if (!((Contestant) entries.get(i)).finished) {
					unfinished = (Contestant) entries.get(i);
				}
				else if ((((Contestant) entries.get(i)).getDeckNo() >= 1) &&
								 (((Contestant) entries.get(i)).getDeckNo() <= 64)) {
					playedBy[((Contestant) entries.get(i)).getDeckNo() - 1] = playedBy[((Contestant) entries.get(i)).getDeckNo() - 1] + 1;
				}
			}

			// A deck counts as completed only when it has exactly two finished results. For
			// example, deck 1 with two results and deck 2 with one gives boardIndex 1. Deck
			// numbers outside 1 to 64 are ignored.
			for (int i = 0; i < 64; i++) {
				if ((playedBy[i] != 0) && (playedBy[i] == 2)) {
					session.boardIndex = session.boardIndex + 1;
				}
			}

			if (unfinished != null) {
				store.fillDupResult(unfinished.getDeckSet(), unfinished.getDeckNo(), unfinished.createdAt, deal);
			}
			else if (session.boardIndex == 0) {
				store.loadDeck(-997, 1, currentDeal);

				deal.clear();
				deal.resetBoard();
				deal.restoreHands();
				deal.playDateTime = System.currentTimeMillis();

				recordOwnEntry();
			}
			else {
				// With every started deck complete, the second stored result for the last
				// completed deck is reloaded.
				final Contestant tested = findEntry(-997, session.boardIndex, 1);

				if (tested != null) store.fillDupResult(tested.getDeckSet(), tested.getDeckNo(), tested.createdAt, deal);
			}
		}
		else if (mode == 0x01) {
			final String devId = BridgeApp.devId;

			setSeat((byte) 2);
			entries = store.loadDupResults(-999);

			session = new PlayState();
			session.startRound();
			session.entries = entries;

			Contestant unfinished = null;
			if (entries.size() > 0) unfinished = (Contestant) entries.getLast();
			// The last entry is dropped from the list when it is unfinished or passed out (level
			// 99). When it holds a contract, its stored deal is reloaded instead of a new one
			// being dealt.
			if (unfinished != null && (!unfinished.finished || (unfinished.getLevel() == 99))) entries.remove(unfinished);

			if (unfinished != null && (unfinished.getLevel() != 99)) {
				store.fillDupResult(unfinished.getDeckSet(), unfinished.getDeckNo(), unfinished.createdAt, deal);
			}
			else {
				// A new board reuses the dropped entry's deck number and vulnerability, so a
				// passed-out board is dealt again under the same number.
				currentDeal.deckSet = -999;
				if (unfinished == null) {
					currentDeal.deckNo = 1;
					currentDeal.vulnerability = 0;
				}
				else {
					currentDeal.deckNo = unfinished.getDeckNo();
					currentDeal.vulnerability = unfinished.getDealer();
				}
				currentDeal.createdAt = System.currentTimeMillis();

				deal.deck.shuffle();
				deal.dealCards();
				deal.restoreHands();
				generateDeal();

				deal.board.dealer = Board.seatOf(currentDeal.deckNo);
				deal.clear();
				deal.resetBoard();

				// The new deck is stored at once so a restart finds it.
				store.insertDeck(currentDeal);
			}
		}
		else if (mode == 0x02) {
			entries = store.loadDupResults(-998);

			session = new PlayState();
			session.startSession();
			session.entries = entries;

			Contestant unfinished = null;
			if (entries.size() > 0) unfinished = (Contestant) entries.getLast();
			if (unfinished != null && (!unfinished.finished || (unfinished.getLevel() == 99))) entries.remove(unfinished);

			if (unfinished != null && (unfinished.getLevel() != 99)) {
				store.fillDupResult(unfinished.getDeckSet(), unfinished.getDeckNo(), unfinished.createdAt, deal);
			}
			else {
				currentDeal.deckSet = -998;

				if (unfinished == null) {
					currentDeal.deckNo = 1;
					currentDeal.dealer = Board.seatOf(0);
					currentDeal.vulnerability = Board.vulnerabilityOf(currentDeal.deckNo);
				}
				else {
					currentDeal.deckNo = unfinished.getDeckNo();
					currentDeal.vulnerability = unfinished.getDealer();
				}
				currentDeal.createdAt = System.currentTimeMillis();

				deal.deck.shuffle();
				deal.dealCards();
				deal.restoreHands();
				generateDeal();

				deal.clear();
				deal.resetBoard();

				store.insertDeck(currentDeal);
			}
		}
		else if (mode == 100) {
			//Tournament Mode
			entries = tournament.currentBoards;
			final Contestant unfinished = Contestant.firstUnfinished(entries);
			if (unfinished != null) entries.remove(unfinished);
			if (unfinished != null && (unfinished.getLevel() != 99)) {
				store.fillDupResult(unfinished.getDeckSet(), unfinished.getDeckNo(), unfinished.createdAt, deal);
			}
			else {
				// A random pending board is taken and removed from the list so it is not dealt
				// twice. currentDeal is replaced here, so its contents are copied into deal.board.
				currentDeal = (Board) tournament.pendingResults.get(ByteUtils.randomInt(tournament.pendingResults.size()));
				currentDeal.copyTo(deal.board);
				deal.restoreHands();
				deal.clear();
				deal.resetBoard();
				deal.playDateTime = System.currentTimeMillis();

				tournament.pendingResults.remove(currentDeal);
			}

			// The board number follows the count of entries left after an unfinished one has been
			// removed.
			boardNumber = entries.size() + 1;
		}
		else if (mode == 101) {
			entries = store.loadDupResults(-995);

			session = new PlayState();
			session.entries = entries;
			session.boardCount = store.countDecks(-995);
			session.boardIndex = 0;

			Contestant unfinished = null;
			final int[] playedBy = new int[64];
			ByteUtils.fillInts(0, playedBy);

			for (int i = 0; i < entries.size(); i++) {
				if (!((Contestant) entries.get(i)).finished) {
					unfinished = (Contestant) entries.get(i);
				}
				else if ((((Contestant) entries.get(i)).getDeckNo() >= 1) &&
								 (((Contestant) entries.get(i)).getDeckNo() <= 64)) {
					playedBy[((Contestant) entries.get(i)).getDeckNo() - 1] = playedBy[((Contestant) entries.get(i)).getDeckNo() - 1] + 1;
				}
			}

			for (int i = 0; i < 64; i++) {
				if ((playedBy[i] != 0) && (playedBy[i] == 2)) {
					session.boardIndex = session.boardIndex + 1;
				}
			}

			if (unfinished != null) {
				store.fillDupResult(unfinished.getDeckSet(), unfinished.getDeckNo(), unfinished.createdAt, deal);
			}
			else if (session.boardIndex == 0) {
				store.loadDeck(-995, 1, currentDeal);

				deal.clear();
				deal.resetBoard();
				deal.restoreHands();
				deal.playDateTime = System.currentTimeMillis();

				recordOwnEntry();
			}
			else {
				final Contestant tested = findEntry(-995, session.boardIndex, 1);

				if (tested != null) store.fillDupResult(tested.getDeckSet(), tested.getDeckNo(), tested.createdAt, deal);
			}
		}

		engine.deal = deal;
		engine.resetState();

		prepareDeal();
	}


	public final void nextDeal() {
		phase = 0;

		engine.deal = deal;
		engine.resetState();

		deal.clear();
		deal.resetBoard();
		deal.deck.shuffle();
		deal.dealCards();
		deal.restoreHands();
		generateDeal();

		// boardNumber must be advanced before the dealer and vulnerability are derived from it.
		boardNumber = boardNumber + 1;
		deal.board.dealer = Board.seatOf(boardNumber);
		deal.board.vulnerability = Board.vulnerabilityOf(boardNumber);

		Contestant unfinished = null;
		if (entries.size() > 0) unfinished = (Contestant) entries.getLast();

		if (mode == 0x01) {
			if (session.isFinished()) {
				store.deleteSet(-999);

				session.entries.clear();
				session.startRound();

				currentDeal.deckSet = -999;
				currentDeal.deckNo = 1;
				currentDeal.createdAt = System.currentTimeMillis();
				currentDeal.dealer = Board.seatOf(currentDeal.deckNo);
				currentDeal.vulnerability = 0;
			}
			else {
				// The deck number advances only when the last board had a contract. A passed-out
				// board is removed and replayed under the same number.
				if ((unfinished != null) && (unfinished.getLevel() != 99)) currentDeal.deckNo = currentDeal.deckNo + 1;
				else entries.remove(unfinished);

				currentDeal.dealer = Board.seatOf(currentDeal.deckNo);
				currentDeal.createdAt = System.currentTimeMillis();

				// Vulnerability follows the session counts: both at 1 gives 3, only counts[0]
				// gives 1, only counts[1] gives 2, otherwise 0. This overrides the value derived
				// from boardNumber above.
				if ((session.counts[0] == 1) && (session.counts[1] == 1)) {
					deal.board.vulnerability = 3;
				}
				else if (session.counts[0] == 1) {
					deal.board.vulnerability = 1;
				}
				else if (session.counts[1] == 1) {
					deal.board.vulnerability = 2;
				}
				else deal.board.vulnerability = 0;
			}

			store.insertDeck(currentDeal);
		}
		else if (mode == 0x02) {
			if (session.isDone()) {
				store.deleteSet(-998);

				session.entries.clear();
				session.startSession();

				currentDeal.deckSet = -998;
				currentDeal.deckNo = 1;
			}
			else {
				if ((unfinished != null) && (unfinished.getLevel() != 99)) currentDeal.deckNo = currentDeal.deckNo + 1;
				else entries.remove(unfinished);
			}

			currentDeal.createdAt = System.currentTimeMillis();
			// The dealer comes from deckNo-1, so deck 1 uses seatOf(0).
			currentDeal.dealer = Board.seatOf(currentDeal.deckNo - 1);
			currentDeal.vulnerability = Board.vulnerabilityOf(currentDeal.deckNo);

			store.insertDeck(currentDeal);
		}
		else if (mode == 0x03) {
			store.loadDeck(-997, session.boardIndex + 1, currentDeal);

			deal.restoreHands();
			deal.playDateTime = System.currentTimeMillis();

			recordOwnEntry();
		}
		else if (mode == 100) {
			//Tournament Mode
			entries = tournament.currentBoards;
			final Contestant test = Contestant.firstUnfinished(entries);
			if (test != null) entries.remove(test);
			if (test != null && (test.getLevel() != 99)) {
				store.fillDupResult(test.getDeckSet(), test.getDeckNo(), test.createdAt, deal);
			}
			else {
				// The pick and removal happen under the list's lock, so they form one step for any
				// code that also locks that list.
				synchronized (tournament.pendingResults) {
					currentDeal = (Board) tournament.pendingResults.get(ByteUtils.randomInt(tournament.pendingResults.size()));
					currentDeal.copyTo(deal.board);
					deal.restoreHands();
					deal.clear();
					deal.resetBoard();
					deal.playDateTime = System.currentTimeMillis();

					tournament.pendingResults.remove(currentDeal);
				}
			}

			boardNumber = entries.size() + 1;

			try {
				if (tournament.currentEvent.isExpired()) {
					app.sendUiMessage(20, 1, 0, "You are playing an closed tournament!");
				}
			} catch (Exception e) {
				//not an issue
			}
		}
		else if (mode == 101) {
			store.loadDeck(-995, session.boardIndex + 1, currentDeal);

			deal.restoreHands();
			deal.playDateTime = System.currentTimeMillis();

			recordOwnEntry();
		}

		updateState();

		if (activity != null) {
			activity.refreshBoard();
		}

		proceed(true);
	}


	public final void playCard(byte card) {
		if (!deal.playCard(card)) return;

		// needsRefresh stays set until resume clears it.
		if (deal.isTrickComplete()) needsRefresh = true;

		try {
			updateState();
			activity.boardView.invalidate();
		} catch (Exception e) {
			//not an issue
		}

		try {
			activity.refreshAll();
		} catch (Exception e) {
			//not an issue
		}

		if (deal.isTrickComplete()) {
			// With the end-of-trick pause on, play waits for the player; otherwise the next
			// request is posted at once.
			if (BridgeApp.soloEndTurnPause) {
				claimShown = true;

				try {
					activity.boardView.invalidate();
				} catch (Exception e) {
					//not an issue
				}
			}
			else {
				engine.postRequestSync(1003, callback);
			}
		}
		else promptNextAction();
	}


	public final void onClaimResponse(boolean accepted) {
		// The claim counts are indexed by declarer, so no claim is handled until a declarer seat
		// is set.
		if (!Deal.isSeat(deal.declarer)) return;

		final String name = claimantName;

		if (accepted) {
			Toast.makeText(activity, name + " accepted the claim", Toast.LENGTH_SHORT).show();

			deal.claimCounts[deal.declarer % 2] = claimLevel;
			// The defenders get every trick not already played or claimed. For example, with
			// tricks 5 and 3 played and a claim of 4, they get 13-5-3-4=1, and the declarer's side
			// is recorded with 5+4=9.
			deal.claimCounts[(deal.declarer + 1) % 2] =
					(byte) (13 - deal.trickCounts[0] - deal.trickCounts[1] - claimLevel);
			recordResult((byte) (deal.trickCounts[deal.declarer % 2] + claimLevel));
		}
		else {
			Toast.makeText(activity, name + " rejected the claim", Toast.LENGTH_SHORT).show();
			// A rejected claim returns to the play phase and leaves the trick counts unchanged.
			phase = 1;
		}
	}


	public final void generateDeal() {
		// A hand under 10 points is swapped with the first other seat holding 10 or more. The
		// search starts at a random offset; with shift 2 it checks seat+3, then seat+1, and skips
		// the player's own seat.
		if (BridgeApp.luckyHand && Deal.isSeat(seat) && (deal.pointsOf(seat) < 10)) {
			final byte seated = seat;
			byte replaceSeat = seated;

			final int shift = ByteUtils.randomInt(4);
			for (int i = 1; i < 4; i++) {
				final byte next = (byte) ((seated + shift + i) % 4);
				if ((next != seated) && (deal.pointsOf(next) >= 10)) {
					replaceSeat = next;

					break;
				}
			}

			if (replaceSeat != seated) {
				final byte[] tempOpp = new byte[13];
				ByteUtils.copyBytes(deal.board.hands[replaceSeat], tempOpp);

				ByteUtils.copyBytes(deal.board.hands[seat], deal.board.hands[replaceSeat]);
				ByteUtils.copyBytes(tempOpp, deal.board.hands[seat]);

				deal.restoreHands();
			}
		}

		if (BridgeApp.dealEngineOn && Deal.isSeat(seat)) {
			final byte[][] h = deal.board.hands;
			final byte s = seat;

			if ((h != null) && (h.length == 4)) {
				if (Deal.isSeat(s)) dealer.targetSeat = s;
				else dealer.targetSeat = 2;

				dealer.useHcp = ByteUtils.sumBytes(BridgeApp.hcpWeights) > 0;
				dealer.useShape = ByteUtils.sumBytes(BridgeApp.shapeWeights) > 0;

				if (dealer.useHcp || dealer.useShape) {
					//Only rebuild when every hand is complete
					boolean fullHands = true;
					for (int i = 0; i < h.length; i++) {
						// The rebuild runs only when all four hands already hold 13 cards.
						if (h[i].length < 13) {
							fullHands = false;

							break;
						}
					}

					if (fullHands) generate: {
						final ArrayList handLists = dealer.hands;
						for (int i = 0; i < handLists.size(); i++) {
							((LinkedList) handLists.get(i)).clear();
						}

						final LinkedList spots = dealer.spotCards;
						spots.clear();
						final LinkedList honours = dealer.honourCards;
						honours.clear();

						// Any card with a point value counts as an honour and every other card as
						// a spot card.
						for (byte card = 0; card < 52; card++) {
							if (Deal.cardPoints(card) > 0) honours.add(Byte.valueOf(card));
							else spots.add(Byte.valueOf(card));
						}

						final int seed = ByteUtils.seed;
						Collections.shuffle(honours);
						Collections.shuffle(spots);

						final LinkedList ourCards = dealer.ourCards;
						ourCards.clear();

						if (dealer.useHcp) {
							//Pick a point range by weight
							final int pick = ByteUtils.randomInt(ByteUtils.sumBytes(BridgeApp.hcpWeights)) + 1;
							int range = 0;
							int total = 0;
							while (true) {
								// Running past the seven ranges falls back to range 0.
								if (range >= 7) {
									range = 0;

									break;
								}

								final byte weight = BridgeApp.hcpWeights[range];
								if (weight != 0) {
									total += weight;
									if (pick <= total) break;
								}

								range++;
							}

							final int[] bounds = CardListUtil.HCP_RANGES[range];
							final int hcp = ByteUtils.randomInt(bounds[1] - bounds[0] + 1) + bounds[0];
							int tempHcp = 0;
							int attempts = 0;

							fill:
							while ((tempHcp < hcp) && (tempHcp < 40)) {
								final int nextAttempts = attempts + 1;
								if (attempts > 10000) break;

								if (honours.size() == 0) {
									final PrintStream err = System.err;
									err.println("honoursBuffer is empty!");
									err.println("hcp=" + hcp + ", tempHCP=" + tempHcp);
									err.println("honoursBuffer=" + ListUtils.toText(honours));
									err.println("ourCards=" + ListUtils.toText(ourCards));

									break;
								}

								final byte first = (Byte) honours.getFirst();
								if (Deal.cardPoints(first) + tempHcp == hcp) {
									Deal.cardPoints(first);
									ourCards.add((Byte) honours.removeFirst());

									break;
								}

								if (Deal.cardPoints(first) + tempHcp < hcp) {
									tempHcp += Deal.cardPoints(first);
									ourCards.add((Byte) honours.removeFirst());
									attempts = nextAttempts;

									continue;
								}

								int j = 1;
								while (true) {
									if (j < honours.size()) {
										final Byte card = (Byte) honours.get(j);
										if (Deal.cardPoints(card.byteValue()) + tempHcp == hcp) {
											Deal.cardPoints(card);
											ourCards.add((Byte) honours.remove(j));

											break fill;
										}

										if (Deal.cardPoints(card) + tempHcp >= hcp) {
											j++;

											continue;
										}

										tempHcp += Deal.cardPoints(card);
										ourCards.add((Byte) honours.remove(j));
									}
									else {
										final Byte card = (Byte) ourCards.removeFirst();
										honours.add(card);
										tempHcp -= Deal.cardPoints(card);
									}

									attempts = nextAttempts;

									break;
								}
							}
						}
						else {
							// Without a point target, each honour joins the partnership's cards
							// with one chance in two. The index steps back after a removal so the
							// next card is not skipped.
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

						final boolean[] suits = dealer.suitFlags;
						ByteUtils.fillBooleans(suits, false);

						//Pick a shape by weight
						final int pick = ByteUtils.randomInt(ByteUtils.sumBytes(BridgeApp.shapeWeights)) + 1;
						int shape = 0;
						int total = 0;
						// Shapes are picked by weight in the same way as point ranges, over four
						// shapes. Running past the end falls back to shape 0.
						while (true) {
							if (shape >= 4) {
								shape = 0;

								break;
							}

							final byte weight = BridgeApp.shapeWeights[shape];
							if (weight != 0) {
								total += weight;
								if (pick <= total) break;
							}

							shape++;
						}

						dealer.shapeType = shape;

						final int firstSuit = ByteUtils.randomInt(4);
						if (dealer.shapeType == 1) {
							suits[firstSuit] = true;
						}
						else if (dealer.shapeType == 2) {
							suits[firstSuit] = true;
							// The offset of 1 to 3 from firstSuit keeps the second flagged suit
							// different from the first.
							suits[(ByteUtils.randomInt(3) + firstSuit + 1) % 4] = true;
						}
						else if (dealer.shapeType == 3) {
							ByteUtils.fillBooleans(suits, true);
							suits[firstSuit] = false;
						}

						// Spot cards pad the chosen honours to 26, so the point total set above
						// stays unchanged.
						CardListUtil.moveCards(26 - ourCards.size(), spots, ourCards);
						Collections.shuffle(ourCards);
						CardListUtil.moveCards(13, ourCards, (LinkedList) handLists.get(dealer.targetSeat));
						CardListUtil.moveCards(13, ourCards, (LinkedList) handLists.get(Deal.partnerOf(dealer.targetSeat)));

						if (dealer.useShape) {
							final List target = (List) handLists.get(dealer.targetSeat);

							if (dealer.shapeType == 1) {
								for (byte suit = 0; suit < 4; suit++) {
									if (suits[suit]) CardListUtil.fillSuit(target, suit, 5, spots);
								}
							}
							else if (dealer.shapeType == 2) {
								final int start = ByteUtils.randomInt(4);
								boolean longSuit = true;
								for (int i = 0; i < 4; i++) {
									final byte suit = (byte) ((i + start) % 4);
									if (suits[suit]) {
										if (longSuit) {
											CardListUtil.fillSuit(target, suit, 5, spots);
											CardListUtil.limitSuit(suit, (LinkedList) handLists.get(dealer.targetSeat));
											longSuit = false;
										}
										else CardListUtil.fillSuit(target, suit, 4, spots);
									}
								}
							}
							else if (dealer.shapeType == 3) {
								for (byte suit = 0; suit < 4; suit++) {
									if (suits[suit]) {
										CardListUtil.fillSuit(target, suit, 4, spots);
										CardListUtil.limitSuit(suit, (LinkedList) handLists.get(dealer.targetSeat));
									}
								}
							}
							else {
								for (byte suit = 0; suit < 4; suit++) {
									CardListUtil.fillSuit(target, suit, 4, spots);
									CardListUtil.limitSuit(suit, (LinkedList) handLists.get(dealer.targetSeat));
								}
							}
						}

						// Honours left unused join the spot cards and are shuffled again, so the
						// opponents share whatever the partnership did not take.
						CardListUtil.moveCards(honours.size(), honours, spots);
						final int seedAgain = ByteUtils.seed;
						Collections.shuffle(spots);
						CardListUtil.moveCards(13, spots, (LinkedList) handLists.get(Deal.firstOpponentOf(dealer.targetSeat)));
						CardListUtil.moveCards(13, spots, (LinkedList) handLists.get(Deal.secondOpponentOf(dealer.targetSeat)));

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

						// Cards are written into the existing hand arrays rather than replacing
						// them, so the board's arrays keep their identity for restoreHands.
						for (int i = 0; i < 4; i++) {
							for (int j = 0; j < 13; j++) {
								h[i][j] = (Byte) ((LinkedList) handLists.get(i)).get(j);
							}
						}
					}
				}
			}

			deal.restoreHands();
		}
	}


	public final void setSeat(byte value) {
		seat = value;

		// The first bound uses myBidSys when the player's seat pairs with seat 0, and the second
		// when it pairs with seat 1. Otherwise oppBidSys is used.
		engine.setBounds(Deal.sameParityPair(seat, (byte) 0) ? BridgeApp.myBidSys : BridgeApp.oppBidSys,
										 Deal.sameParityPair(seat, (byte) 1) ? BridgeApp.myBidSys : BridgeApp.oppBidSys);
	}


	public final void refreshView() {
		if (mode == 0x03) {
			if (deal.isDecided()) {
				if (session.boardIndex != session.boardCount) {
					// The play time is stamped once, when still zero, and is not stamped for a
					// decided deal on the last board.
					if (deal.playDateTime == 0L) deal.playDateTime = System.currentTimeMillis();
				}
			}
			else if (deal.playDateTime == 0L) {
				deal.playDateTime = System.currentTimeMillis();
			}

			store.insertDupResult(deal,
													  ((seat == 0) ? "[You]" : null), ((seat == 1) ? "[You]" : null),
													  ((seat == 2) ? "[You]" : null), ((seat == 3) ? "[You]" : null));
		}
		else if (mode == 0x01) {
			deal.board.deckSet = -999;

			if (deal.isDecided()) {
				if (!session.isFinished()) {
					if (deal.playDateTime == 0L) deal.playDateTime = System.currentTimeMillis();
				}
			}
			else {
				if (deal.playDateTime == 0L) deal.playDateTime = System.currentTimeMillis();
			}

			// Passed-out deals are not stored in modes 1 and 2.
			if (deal.contract != 99) {
				store.insertDupResult(deal,
														  ((seat == 0) ? "[You]" : null),
														  ((seat == 1) ? "[You]" : null),
														  ((seat == 2) ? "[You]" : null),
														  ((seat == 3) ? "[You]" : null));
			}
		}
		else if (mode == 0x02) {
			deal.board.deckSet = -998;

			if (deal.isDecided()) {
				if (!session.isDone()) {
					if (deal.playDateTime == 0L) deal.playDateTime = System.currentTimeMillis();
				}
			}
			else {
				if (deal.playDateTime == 0L) deal.playDateTime = System.currentTimeMillis();
			}

			if (deal.contract != 99) {
				store.insertDupResult(deal,
														  ((seat == 0) ? "[You]" : null),
														  ((seat == 1) ? "[You]" : null),
														  ((seat == 2) ? "[You]" : null),
														  ((seat == 3) ? "[You]" : null));
			}
		}
		else if (mode == 100) {
			//Tournament Mode
			if (deal.playDateTime == 0L) deal.playDateTime = System.currentTimeMillis();

			final Deal played = deal;
			final LorveDexSession settings = tournament;

			// Both result rows are written in one transaction. If it cannot start, nothing is
			// written.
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

				// Tricks and score are stored as 0 for a passed-out contract (99) or contract -1.
				if ((played.contract != 99) && (played.contract != -1)) {
					statement.bindLong(11, played.tricksOf(played.declarer));
					statement.bindLong(12, played.score());
				}
				else {
					statement.bindLong(11, 0L);
					statement.bindLong(12, 0L);
				}

				statement.bindString(13, played.biddingString());
				statement.bindString(14, played.playString());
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

			// endTransaction runs even after a failed write; without setTransactionSuccessful,
			// SQLite rolls the writes back.
			try {
				((SQLiteDatabase) store.db).endTransaction();
			} catch (Exception e) {
				//not an issue
			}
		}
		else if (mode == 101) {
			if (deal.isDecided()) {
				if (session.boardIndex != session.boardCount) {
					if (deal.playDateTime == 0L) deal.playDateTime = System.currentTimeMillis();
				}
			}
			else if (deal.playDateTime == 0L) {
				deal.playDateTime = System.currentTimeMillis();
			}

			store.insertDupResult(deal,
													  ((seat == 0) ? "[You]" : null), ((seat == 1) ? "[You]" : null),
													  ((seat == 2) ? "[You]" : null), ((seat == 3) ? "[You]" : null));
		}
	}


	public final void stampAndRefresh(Deal d, byte player) {
		d.board.deckSet = -1000;

		d.board.deckNo = store.maxDeckNo() + 1;
		// Board and result share one timestamp so the stored deck and result match.
		d.playDateTime = d.board.createdAt = System.currentTimeMillis();

		store.insertDeck(d.board);
		store.insertDupResult(d,
												  ((player == 0) ? "[You]" : null), ((player == 1) ? "[You]" : null),
												  ((player == 2) ? "[You]" : null), ((player == 3) ? "[You]" : null));
	}


	public final void restoreEntry(Contestant contestant, byte player) {
		boardNumber = contestant.order = 1;

		setSeat(player);
		prepareDeal();

		entries.clear();
		entries.add(contestant);

		// mode is set after prepareDeal, and the entry list is cut to this single contestant.
		mode = 0x63;
		contestant.deal.board.copyTo(deal.board);
		phase = 0;

		engine.deal = deal;

		deal.restoreHands();
		deal.clear();
		deal.resetBoard();

		updateState();

		if (activity != null) {
			activity.refreshBoard();
		}

		proceed(true);
	}

	
	public SoloController(Context context, int layout, byte scoreMethod) {
		super(context, layout);

		store = new BridgeDbAdapter(context, 3);
		store.open();

		engine.bidState = BridgeApp.playEngine;
		engine.setBounds(Deal.sameParityPair(seat, (byte) 0) ? BridgeApp.myBidSys : BridgeApp.oppBidSys,
										 Deal.sameParityPair(seat, (byte) 1) ? BridgeApp.myBidSys : BridgeApp.oppBidSys);

		// A PlayState is prepared for rubber (1) or session (2) scoring before mode changes.
		if (mode == 0x00) {
			if (scoreMethod == 0x01) {
				if (session == null) session = new PlayState();
				entries.clear();
				session.entries = entries;
				session.startRound();
			}
			else if (scoreMethod == 0x02) {
				if (session == null) session = new PlayState();
				entries.clear();
				session.entries = entries;
				session.startSession();
			}
		}
		else if (mode == 0x01) {
			if (scoreMethod == 0x00) {
				session = null;
				entries.clear();
			}
			else if (scoreMethod == 0x02) {
				if (session == null) session = new PlayState();
				entries.clear();
				session.entries = entries;
				session.startSession();
			}
		}
		else if (mode == 0x02) {
			if (scoreMethod == 0x00) {
				session = null;
				entries.clear();
			}
			else if (scoreMethod == 0x01) {
				if (session == null) session = new PlayState();
				entries.clear();
				session.entries = entries;
				session.startRound();
			}
		}

		// mode must hold the new method before loadState, which branches on it.
		mode = scoreMethod;

		if (scoreMethod == 101) {
			confirmContract = false;
			engine.bidState = 1;
		}
		else if (scoreMethod == 0x64) { //Tournament
			tournament = app.soloSettings;
			setSeat((byte) 2);

			confirmContract = false;
			engine.setBounds(0, 0);
			engine.bidState = 1;
		}

		// The dealer helper must exist before generateDeal reads its fields.
		dealer = new CardListUtil();

		// deal.board refers to the same object as currentDeal, so decks loaded into currentDeal
		// become the board being played.
		deal.board = currentDeal;
		deal.deck.shuffle();
		deal.dealCards();
		deal.restoreHands();
		generateDeal();
		deal.board.dealer = Board.seatOf(boardNumber);
		deal.board.vulnerability = Board.vulnerabilityOf(boardNumber);

		prepareDeal();

		loadState();

		updateState();

		// Phase is rebuilt from the restored deal: a decided deal shows results, a finished
		// auction resumes play, and anything else resumes bidding.
		if (ByteUtils.containsByte(mode, (byte) 0x03, (byte) 0x01, (byte) 0x02, (byte) 0x64, (byte) 0x65)) {
			if (deal.isDecided()) phase = 2;
			else if (deal.isBiddingEnded()) {
				phase = 1;
				promptNextAction();
			}
			else {
				phase = 0;
				proceed(true);
			}
		}
	}
}
