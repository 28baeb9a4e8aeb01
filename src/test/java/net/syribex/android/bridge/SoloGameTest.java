package net.syribex.android.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.render.CardImages;
import app.ui.ScoreTally;
import app.util.BridgeDbAdapter;
import app.ui.SoloController;
import bridge.bidding.Deal;
import bridge.bidding.Deal2;
import bridge.bidding.PbnGame;
import net.syribex.android.free.bridge.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SoloGameTest {

	/**
	 * South (the user) holds twelve top tricks and a club loser to East's ace; South deals, no one
	 * vulnerable. West, on lead, has no top card and leads his long hearts.
	 */
	static final String PBN = "[Board \"1\"]\n[Dealer \"S\"]\n[Vulnerable \"None\"]\n"
			+ "[Deal \"N:765.JT9.JT9.KQJT 82.32.5432.A6543 AKQJT9.AKQ.AKQ.2 43.87654.876.987\"]\n";

	SoloGameActivity solo;

	@Before
	public void setUp() {
		BridgeApp.soloGameScoreMethod = 0;
		BridgeApp.endTurnDelay = 0;
		BridgeApp.soloEndTurnPause = false;
		BridgeApp.soloRobotClaim = false;
		BridgeApp.confirmContract = true;
		BridgeApp.confirmPlayFlag = true;
		BridgeApp.confirmClaimFlag = true;
		BridgeApp.luckyHand = true;
		BridgeApp.dealEngineOn = false;
	}

	/** Frees the seat as the quit dialog does, so that a robot's call still on its way finds no deal. */
	@After
	public void tearDown() {
		if (solo != null && solo.controller != null) solo.controller.release();
	}

	interface Cond { boolean ok(); }

	/** Runs the main looper and lets the robots' worker threads answer, until the condition holds. */
	static void pump(Cond c, long millis) throws Exception {
		pump(c, millis, () -> "");
	}

	static void pump(Cond c, long millis, java.util.function.Supplier<String> state) throws Exception {
		final long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (c.ok()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out " + state.get());
	}

	/** Draws the table once, which lays out the hands and the hint icon in the view's fields. */
	static void draw(GamePlayingView view) {
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Taps the view at (x, y) as a touch down and up. */
	static void tap(GamePlayingView view, int x, int y) {
		final long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The user taps the first legal card of the seat on turn twice: the first tap raises it, the second plays it. */
	static void tapFirstLegalCard(SoloGameActivity solo) {
		final GamePlayingView view = solo.playingView;
		draw(view);
		final Deal2 game = solo.controller.hand;
		final byte seat = game.currentPlayer();
		final byte orient = solo.controller.leftSeats[seat];
		for (int i = 0; i < 13; i++) {
			final byte card = game.hands[seat][i];
			if (card == -1 || !game.isWinningCard(card, seat)) continue;
			final int x = view.handOrigins[orient].x + i * view.cardSpacing[orient] + 1;
			final int y = view.handOrigins[orient].y + CardImages.cardHeight / 2;
			final int before = game.playIndex;
			tap(view, x, y);
			assertEquals(card, view.selection[0]);
			assertEquals(before, game.playIndex);
			tap(view, x, y);
			assertEquals(before + 1, game.playIndex);
			return;
		}
		throw new AssertionError("no legal card");
	}

	/**
	 * Plays the deal to its end: the robots answer through their worker threads, the user makes
	 * the given call at his first turn (99 = pass) and passes after, confirms the contract and
	 * plays his cards (and dummy's) by taps.
	 */
	static void playDeal(SoloGameActivity solo, byte firstCall) throws Exception {
		final SoloController c = solo.controller;
		boolean called = false;
		for (int step = 0; step < 200 && c.playState != 2; step++) {
			pump(() -> c.playState == 2 || (solo.contractDialog != null && solo.contractDialog.isShowing())
					|| (!c.hand.isBiddingEnded() && c.hand.nextToPlay() == c.humanSeat)
					|| (c.playState == 1 && solo.playingView.canPlay() && !solo.isPlayBlocked()), 30000, () -> "auction " + c.hand.auctionString()
					+ " play " + c.hand.describePlayed() + " state " + c.playState + " finished " + c.finished + " on turn " + c.hand.currentPlayer()
					+ " contract " + c.hand.contract + " by " + c.hand.declarer + " dialog " + solo.dialog + " claim " + c.claimPending);
			if (c.playState == 2) break;
			if (solo.contractDialog != null && solo.contractDialog.isShowing()) {
				solo.contractDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			else if (!c.hand.isBiddingEnded()) {
				final byte call = called || !c.hand.isLegalBid(firstCall) ? 99 : firstCall;
				called = true;
				final Button b = call == 99 ? solo.bidPanel.bidPassButton
						: solo.bidPanel.bidButtons[(Deal2.levelOf(call) - 1) * 5 + Deal2.strainOf(call)];
				assertTrue(b.isEnabled());
				final int before = c.hand.historyIndex;
				b.performClick();
				assertEquals(before + 1, c.hand.historyIndex);
				assertEquals(call, c.hand.cardAt(before + 1));
			}
			else tapFirstLegalCard(solo);
		}
		assertEquals(2, c.playState);
	}

	static SoloGameActivity startFromShortcut() {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.shortcutsolog).performClick();
		final Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SoloGameActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SoloGameActivity.class, intent).setup().visible().get();
	}

	static SoloGameActivity startFromMenu() {
		final SoloGameMenuActivity menu = Robolectric.buildActivity(SoloGameMenuActivity.class).setup().get();
		final ListView list = (ListView) menu.findViewById(R.id.mainMenu);
		list.performItemClick(list.getChildAt(0), 0, 0);
		final Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(SoloGameActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SoloGameActivity.class, intent).setup().visible().get();
	}

	/** The next-deal button of the scoreboard, confirmed. */
	static void nextDeal(SoloGameActivity solo) {
		solo.findViewById(R.id.soloNextDealButton).performClick();
		solo.nextDealDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.layout.sologame, solo.layoutId);
		assertEquals(0, solo.controller.playState);
	}

	/** The button with the given text in a view tree, or null. */
	static Button button(View v, String label) {
		if (v instanceof Button && label.equals(text(v))) return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				final Button b = button(((ViewGroup) v).getChildAt(i), label);
				if (b != null) return b;
			}
		return null;
	}

	/** Opens the solo game as the record viewer's retry does: the PBN deal in seat 1, the user South. */
	static SoloGameActivity startRetry(String pbn) {
		final BridgeApp app = (BridgeApp) RuntimeEnvironment.getApplication();
		app.seatPlayers[1] = new SoloController(app, 1, (byte) 99);
		((SoloController) app.seatPlayers[1]).restoreEntry(((PbnGame) PbnGame.parseString(pbn).get(0)).board, (byte) 2);
		final Intent intent = new Intent(app, SoloGameActivity.class).putExtra("id", 1);
		return Robolectric.buildActivity(SoloGameActivity.class, intent).setup().visible().get();
	}

	/** Waits for the user's turn to call, then makes the call with its bid button. */
	static void call(SoloGameActivity solo, byte call) throws Exception {
		final SoloController c = solo.controller;
		pump(() -> c.hand.nextToPlay() == c.humanSeat, 30000);
		final Button b = call == 99 ? solo.bidPanel.bidPassButton
				: solo.bidPanel.bidButtons[(Deal2.levelOf(call) - 1) * 5 + Deal2.strainOf(call)];
		b.performClick();
	}

	/** Bids 6NT on the PBN deal, all pass, the contract confirmed: West leads. */
	static void bidSixNoTrump(SoloGameActivity solo) throws Exception {
		call(solo, (byte) 64);
		pump(() -> solo.contractDialog != null && solo.contractDialog.isShowing(), 30000);
		assertEquals("6NPPP", solo.controller.hand.auctionString());
		solo.contractDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(64, solo.controller.hand.contract);
		assertEquals(2, solo.controller.hand.declarer);
	}

	static void claim(SoloGameActivity solo, int tricks) {
		solo.findViewById(R.id.soloClaimButton).performClick();
		assertTrue(solo.claimDialog.isShowing());
		// Claims are confirmed by a second click on the same count.
		solo.claimButtons[tricks].performClick();
		solo.claimButtons[tricks].performClick();
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	@Test
	public void userPassingThroughoutReachesTheScoreAndTheSavedRecord() throws Exception {
		BridgeApp.soloAutoSave = true;
		solo = startFromShortcut();
		final SoloController c = solo.controller;
		// The lucky-hand setting gives the user at least 10 points.
		assertTrue(c.hand.pointsOf(c.humanSeat) >= 10);
		playDeal(solo, (byte) 99);
		for (int i = 0; i <= c.hand.historyIndex; i++)
			if (c.hand.seatOfIndex((byte) i) == c.humanSeat) assertEquals(99, c.hand.cardAt(i));
		assertEquals(R.layout.singlegamescoreboard, solo.layoutId);
		final TableLayout table = (TableLayout) solo.findViewById(R.id.scoreTableLayout);
		assertEquals(3, table.getChildCount());
		int points = 0;
		if (c.hand.contract != 99) {
			points = Deal2.contractScore(c.hand.contract, c.hand.contractModifier, c.hand.trickCounts[c.hand.declarer % 2],
					Deal2.matchesParity(c.hand.vulnerabilityCode(), c.hand.declarer));
			if (!Deal2.isSameSide(c.humanSeat, c.hand.declarer)) points = -points;
		}
		assertEquals(Integer.toString(points), text(((TableRow) table.getChildAt(2)).getChildAt(1)));

		final SQLiteDatabase db = SQLiteDatabase.openDatabase(solo.getDatabasePath("bridge_game.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor deck = db.rawQuery("SELECT spade, heart, diamond, club, dealer FROM bridge_deck WHERE deck_set = -1000", null);
				Cursor result = db.rawQuery("SELECT contract, declarer, win_tricks, player2, bid FROM bridge_dup_result WHERE deck_set = -1000", null)) {
			assertEquals(1, deck.getCount());
			assertEquals(1, result.getCount());
			result.moveToFirst();
			assertEquals(c.hand.contract, result.getInt(0));
			assertEquals("[You]", result.getString(3));
			assertEquals(c.hand.auctionString(), result.getString(4));
		}
		finally {
			db.close();
		}
		// Back asks to quit; yes frees the seat and closes the screen.
		solo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(solo.quitDialog.isShowing());
		solo.quitDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, solo.app.seatPlayers[0]);
		assertTrue(solo.isFinishing());
	}

	@Test
	public void dealEngineGivesTheUsersSideThePointsOfTheOnlyWeightedBand() {
		BridgeApp.luckyHand = false;
		BridgeApp.dealEngineOn = true;
		// Only "We Slam" (31-40 points between the user and partner) has a weight; no shape has one.
		java.util.Arrays.fill(BridgeApp.dealEnginePairHcp, (byte) 0);
		BridgeApp.dealEnginePairHcp[0] = 1;
		java.util.Arrays.fill(BridgeApp.dealEngineMyDist, (byte) 0);
		for (int i = 0; i < 5; i++) {
			solo = startFromShortcut();
			final Deal2 game = solo.controller.hand;
			final int points = game.pointsOf(solo.controller.humanSeat) + game.pointsOf(Deal2.partnerSeat(solo.controller.humanSeat));
			assertTrue(points + " points", points >= 31 && points <= 40);
			for (byte seat = 0; seat < 4; seat++) assertEquals(13, Deal2.countCards(game.hands[seat]));
			solo.controller.release();
		}
	}

	@Test
	public void userBidsWithTheButtonsAndPlaysByTapsFromTheSoloMenu() throws Exception {
		solo = startFromMenu();
		final SoloController c = solo.controller;
		pump(() -> c.hand.nextToPlay() == c.humanSeat, 30000);
		byte lowest = 10;
		while (lowest <= 74 && !c.hand.isLegalBid(lowest)) lowest++;
		playDeal(solo, lowest);
		// Thirteen tricks were played, the user's cards (and dummy's when declaring) by taps.
		assertEquals(13, c.hand.trickCounts[0] + c.hand.trickCounts[1]);
		assertEquals(R.layout.singlegamescoreboard, solo.layoutId);
	}

	@Test
	public void robotsRefuseAClaimBeyondTheTopTricksAndAcceptOneWithin() throws Exception {
		solo = startRetry(PBN);
		final SoloController c = solo.controller;
		pump(() -> c.hand.nextToPlay() == c.humanSeat, 30000);
		// Nothing to double: the button is off and the call is refused.
		assertTrue(!solo.bidPanel.bidDoubleButton.isEnabled());
		solo.bidPanel.bidDoubleButton.performClick();
		assertEquals(-1, c.hand.historyIndex);
		// A contract that is not confirmed takes the auction back to the user's call.
		call(solo, (byte) 64);
		pump(() -> solo.contractDialog != null && solo.contractDialog.isShowing(), 30000);
		solo.contractDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, c.hand.historyIndex);
		assertEquals(0, c.playState);
		bidSixNoTrump(solo);
		// West leads a heart; the user plays dummy's card, then his own: South wins the trick.
		while (c.hand.playIndex < 3) {
			pump(() -> solo.playingView.canPlay(), 30000);
			tapFirstLegalCard(solo);
		}
		pump(() -> c.hand.isTrickComplete() && c.hand.currentPlayer() == 2 && !c.finished, 30000);
		claim(solo, 12);
		pump(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("rejected the claim"), 10000);
		assertEquals(1, c.playState);
		assertEquals(3, c.hand.playIndex);
		claim(solo, 11);
		pump(() -> c.playState == 2, 10000);
		final TableLayout table = (TableLayout) solo.findViewById(R.id.scoreTableLayout);
		assertEquals("990", text(((TableRow) table.getChildAt(table.getChildCount() - 1)).getChildAt(1)));
	}

	@Test
	public void hintsOpenOnAGameInTheAuctionAndOneInPlay() throws Exception {
		solo = startRetry(PBN);
		final SoloController c = solo.controller;
		pump(() -> c.hand.nextToPlay() == c.humanSeat, 30000);
		solo.findViewById(R.id.soloHintButton).performClick();
		final SoloHintActivity hint = Robolectric.buildActivity(SoloHintActivity.class, shadowOf(solo).getNextStartedActivity()).setup().get();
		final LinearLayout bids = (LinearLayout) hint.findViewById(R.id.solohintbidarea);
		assertEquals(View.VISIBLE, bids.getVisibility());
		final TableLayout calls = (TableLayout) bids.getChildAt(2);
		// The recommended call, then every other legal call: Pass and the 35 bids.
		assertEquals(36, calls.getChildCount());
		for (int i = 0; i < calls.getChildCount(); i++)
			assertTrue(text(((TableRow) calls.getChildAt(i)).getChildAt(1)).length() > 0);
		assertEquals(View.GONE, hint.findViewById(R.id.solohintplayarea).getVisibility());

		bidSixNoTrump(solo);
		// West has led (playIndex counts from -1); dummy is on turn, played by the user.
		pump(() -> c.hand.playIndex == 0 && solo.playingView.canPlay(), 30000);
		solo.findViewById(R.id.soloHintButton).performClick();
		final SoloHintActivity playHint = Robolectric.buildActivity(SoloHintActivity.class, shadowOf(solo).getNextStartedActivity()).setup().get();
		assertEquals(View.GONE, playHint.findViewById(R.id.solohintbidarea).getVisibility());
		final LinearLayout play = (LinearLayout) playHint.findViewById(R.id.solohintplayarea);
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals("Declarer's First Play", text(play.getChildAt(0)));
		// West's lead, the one card played so far.
		assertEquals(1, ((TableLayout) play.getChildAt(2)).getChildCount());
		assertTrue(text(play.getChildAt(6)), text(play.getChildAt(6)).contains("Count your winners, there are "));
		// The robot's card comes from a worker thread.
		pump(() -> text(play.getChildAt(6)).contains("Robot would play"), 10000);
	}
	@Test
	public void rubberScoresGamesAndTheNextDealIsVulnerableByGamesWon() throws Exception {
		BridgeApp.soloGameScoreMethod = 1;
		solo = startFromMenu();
		final SoloController c = solo.controller;
		assertEquals(0, c.hand.vulnerabilityCode());
		assertTrue(text(solo.findViewById(R.id.playingBoardInfo)).startsWith("Board 1 "));
		playDeal(solo, (byte) 99);
		assertEquals(R.layout.rubberscoreboard, solo.layoutId);
		assertTrue(text(((TableRow) ((TableLayout) solo.findViewById(R.id.scoreTableLayout)).getChildAt(2)).getChildAt(0)).startsWith("1. "));
		final ScoreTally t = c.session;
		assertTrue(text(solo.findViewById(R.id.scoreSummary)).startsWith("Games NS " + t.gamesWon[0] + " EW " + t.gamesWon[1]));
		nextDeal(solo);
		assertEquals(t.gamesWon[0] == 1 ? (t.gamesWon[1] == 1 ? 3 : 1) : t.gamesWon[1] == 1 ? 2 : 0, c.hand.vulnerabilityCode());
	}

	@Test
	public void aPassedOutRubberDealIsDealtAgainAsTheSameBoard() throws Exception {
		BridgeApp.soloGameScoreMethod = 1;
		// The debug setting that calls for the robots: everyone passes.
		BridgeApp.debugBidPreset = true;
		BridgeApp.debugBidPresetValue = "P,P,P,P";
		BridgeApp.confirmContract = false;
		solo = startFromMenu();
		call(solo, (byte) 99);
		pump(() -> solo.controller.playState == 2, 10000);
		assertEquals("1. All Pass", text(((TableRow) ((TableLayout) solo.findViewById(R.id.scoreTableLayout)).getChildAt(2)).getChildAt(0)));
		nextDeal(solo);
		assertEquals(1, solo.controller.hand.deckNumber());
		assertTrue(text(solo.findViewById(R.id.playingBoardInfo)).startsWith("Board 1 "));
	}

	@Test
	public void aRubberStartedAgainKeepsItsGameAndTheNextDealIsVulnerableForThatSide() throws Exception {
		BridgeApp.soloGameScoreMethod = 1;
		// Board 1 of the rubber as a quit game leaves it: East deals, South makes 3NT by a claim.
		final BridgeDbAdapter store = new BridgeDbAdapter(RuntimeEnvironment.getApplication(), 3);
		store.open();
		final Deal2 saved = new Deal2(new Deal());
		saved.deck.shuffle();
		saved.dealCards();
		saved.restoreHands();
		saved.deal.deckSet = -999;
		saved.deal.deckNo = 1;
		saved.deal.dealer = Deal.seatOf(1);
		saved.deal.createdAt = saved.playDateTime = 1;
		store.insertDeck(saved.deal);
		saved.setBidding("P3NPPP");
		saved.finishBidding();
		saved.claimCounts[0] = 9;
		saved.claimCounts[1] = 4;
		store.insertDupResult(saved, null, null, "[You]", null);
		store.close();

		solo = startFromMenu();
		assertTrue(text(solo.findViewById(R.id.scoreSummary)).startsWith("Games NS 1 EW 0"));
		nextDeal(solo);
		assertEquals(2, solo.controller.hand.deckNumber());
		assertEquals(1, solo.controller.hand.vulnerabilityCode());
	}

	@Test
	public void chicagoTotalsAndTheSecondDealFollowsTheBoardOrder() throws Exception {
		BridgeApp.soloGameScoreMethod = 2;
		solo = startFromMenu();
		final SoloController c = solo.controller;
		assertEquals(0, c.hand.deal.dealer);
		assertEquals(0, c.hand.vulnerabilityCode());
		assertTrue(text(solo.findViewById(R.id.playingBoardInfo)).startsWith("Board 1 "));
		playDeal(solo, (byte) 99);
		assertEquals(R.layout.rubberscoreboard, solo.layoutId);
		final ScoreTally t = c.session;
		assertEquals("Total NS " + t.totals[0] + " EW " + t.totals[1], text(solo.findViewById(R.id.scoreSummary)));
		final boolean passedOut = c.hand.contract == 99;
		nextDeal(solo);
		// A passed-out deal is dealt again under its number; else deal 2: East deals, North-South vulnerable.
		assertEquals(passedOut ? 0 : 1, c.hand.deal.dealer);
		assertEquals(passedOut ? 0 : 1, c.hand.vulnerabilityCode());
	}
	@Test
	public void duplicateChosenInTheSettingsPlaysSixteenSavedDeals() throws Exception {
		// Sixteen saved games, as auto-save leaves them: each deal and its (passed-out) result.
		final BridgeApp app = (BridgeApp) RuntimeEnvironment.getApplication();
		final BridgeDbAdapter store = new BridgeDbAdapter(app, 3);
		store.open();
		for (int i = 1; i <= 16; i++) {
			final Deal2 saved = new Deal2();
			saved.deal = new Deal();
			saved.deck.shuffle();
			saved.dealCards();
			saved.restoreHands();
			saved.deal.deckSet = -1000;
			saved.deal.deckNo = i;
			saved.deal.dealer = Deal.seatOf(i - 1);
			saved.deal.vulnerability = Deal.vulnerabilityOf(i);
			saved.deal.createdAt = saved.playDateTime = i;
			store.insertDeck(saved.deal);
			saved.setBidding("PPPP");
			saved.finishBidding();
			store.insertDupResult(saved, null, null, "[You]", null);
		}
		store.close();
		// The settings screen offers end-turn delays of 1 to 5 s; the deal below runs without one.
		BridgeApp.endTurnDelay = 1000;
		final SoloGameSettingsActivity settings = Robolectric.buildActivity(SoloGameSettingsActivity.class).setup().get();
		settings.findViewById(R.id.scoringMethodArea).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(3, BridgeApp.soloGameScoreMethod);
		BridgeApp.endTurnDelay = 0;

		solo = startFromMenu();
		final SoloController c = solo.controller;
		// The user takes East against the saved games' South.
		assertEquals(1, c.humanSeat);
		assertEquals(-997, c.hand.deckSetNumber());
		assertEquals(1, c.hand.deckNumber());
		playDeal(solo, (byte) 99);
		assertEquals(R.layout.duplicatescoreboard, solo.layoutId);
		assertEquals("Boards played 1 of 16", text(solo.findViewById(R.id.scoreSummary)));
		nextDeal(solo);
		assertEquals(2, c.hand.deckNumber());
	}

	@Test
	public void robotDeclarerClaimsAfterTheEndTurnPauseAndTheUserRejectsThenAccepts() throws Exception {
		BridgeApp.soloRobotClaim = true;
		BridgeApp.soloEndTurnPause = true;
		// East opens 2C with 36 points; West holds the other ten trumps: North-South have no trump left to stop a claim.
		solo = startRetry("[Dealer \"E\"]\n[Vulnerable \"None\"]\n"
				+ "[Deal \"N:T9876.T987..9876 AKQJ.AKQJ.AKQ.AK 5432.65432..5432 ..JT98765432.QJT\"]\n");
		final SoloController c = solo.controller;
		for (int i = 0; i < 2; i++) call(solo, (byte) 99);
		pump(() -> solo.contractDialog != null && solo.contractDialog.isShowing(), 30000);
		assertEquals("2CP2DP6DPPP", c.hand.auctionString());
		solo.contractDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// West named diamonds first and declares 6D; North leads, the user follows and the trick ends in the pause.
		assertEquals(3, c.hand.declarer);
		pump(() -> solo.playingView.canPlay(), 30000);
		tapFirstLegalCard(solo);
		pump(() -> c.claimShown, 30000);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, solo.dialog);
		final GamePlayingView view = solo.playingView;
		draw(view);
		tap(view, view.hintX + 1, view.hintY + 1);
		pump(() -> solo.dialog != null && solo.dialog.isShowing(), 30000);
		assertEquals(12, c.claimLevel);
		button(solo.dialog.getWindow().getDecorView(), "Reject").performClick();
		// Play goes on: the robots lead and the user follows; after the trick the declaring side claims again.
		while (solo.dialog == null) {
			pump(() -> solo.dialog != null || c.claimShown || (solo.playingView.canPlay() && !solo.isPlayBlocked()), 30000);
			if (c.claimShown) {
				draw(view);
				tap(view, view.hintX + 1, view.hintY + 1);
			}
			else if (solo.dialog == null) tapFirstLegalCard(solo);
		}
		assertEquals(11, c.claimLevel);
		assertEquals(7, c.hand.playIndex);
		button(solo.dialog.getWindow().getDecorView(), "Accept").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, c.playState);
		assertEquals(R.layout.singlegamescoreboard, solo.layoutId);
		final TableLayout table = (TableLayout) solo.findViewById(R.id.scoreTableLayout);
		// 6D by West with all thirteen tricks: 120 + 20 + 300 + 500, against the user.
		assertEquals("-940", text(((TableRow) table.getChildAt(table.getChildCount() - 1)).getChildAt(1)));
	}
}
