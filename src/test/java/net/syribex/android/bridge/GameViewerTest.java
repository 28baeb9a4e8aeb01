/*
 * Opens the game viewer on one 6H deal, either from a record imported into the database or from
 * PBN text passed in the intent. It checks replay steps, resets, the trick jump dialog, rotation
 * and double dummy, the user's own bids and cards, and robot moves. It also covers the analysis
 * screens, PBN export, problem reports and retrying the deal in a solo game. Some tests change the
 * static BridgeApp flags debugMode and viewerDoubleDummy, and restoreSettings puts them back to
 * false and true after each test.
 */
package net.syribex.android.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import bridge.bidding.Contestant;
import bridge.bidding.Deal2;
import java.io.File;
import java.nio.file.Files;
import net.syribex.android.free.bridge.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameViewerTest {
	static final String DEAL = "N:KJ.6.K653.AKQ975 Q82.987432.T.J43 A5.AKQJT5.QJ9.82 T97643..A8742.T6";

	/** 6H by South: two tricks played, the rest claimed for 12 tricks. */
	static final String PBN = "% PBN 1.0\n[Event \"Club\"]\n[Board \"3\"]\n[Dealer \"N\"]\n[Vulnerable \"None\"]\n[Deal \"" + DEAL + "\"]\n"
			+ "[Declarer \"S\"]\n[Contract \"6H\"]\n[Result \"12\"]\n"
			+ "[Auction \"N\"]\n1C Pass 2H Pass\n3C Pass 4NT Pass\n5H Pass 6H AP\n"
			+ "[Play \"W\"]\nS3 SJ SQ SA\nD2 H6 H2 HA\n\n";

	@After
	public void restoreSettings() {
		BridgeApp.debugMode = false;
		BridgeApp.viewerDoubleDummy = true;
	}

	static GameViewerActivity open(String type, String key) {
		// The key is either the PBN text itself or, for "db", the record's set, number and
		// creation time joined by commas.
		Intent i = new Intent().putExtra("game_key_type", type).putExtra("game_key", key);
		return Robolectric.buildActivity(GameViewerActivity.class, i).setup().get();
	}

	/** The record saved in the database, as Game Records opens it. */
	static GameViewerActivity openSaved() {
		RecordBrowserActivity r = Robolectric.buildActivity(RecordBrowserActivity.class).setup().get();
		r.importRecords(PBN);
		// The record just imported is at index 0.
		Contestant c = (Contestant) r.records.get(0);
		return open("db", c.deckSet + "," + c.deckNo + "," + c.createdAt);
	}

	static void click(GameViewerActivity v, int id) {
		v.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the robot's reply, which comes from its worker thread through the viewer's handler. */
	static void awaitRobot(GameViewerActivity v, int historyIndex, int playIndex) throws InterruptedException {
		// Stops when either index moves or after 200 rounds of 50 ms; unlike waitFor it asserts
		// nothing, so the caller checks the result.
		for (int i = 0; i < 200 && v.game.historyIndex == historyIndex && v.game.playIndex == playIndex; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void replaysASavedRecord() {
		GameViewerActivity v = openSaved();
		assertFalse(v.isFinishing());
		assertEquals(Deal2.parseBid("6H"), v.game.contract);
		assertEquals(2, v.game.declarer);
		// No card has been played yet, so playIndex is -1.
		assertEquals(-1, v.game.playIndex);
		// Eight steps play both recorded tricks, one card per step.
		for (int i = 0; i < 8; i++)
			click(v, R.id.viewerNextButton);
		assertEquals(2, v.game.trickCounts[0]);
		// A ninth step applies the claim, bringing South to 12 tricks, after which there is
		// nothing left to step through.
		click(v, R.id.viewerNextButton); // the claim
		assertEquals(12, v.game.tricksTaken((byte) 2));
		assertFalse(v.findViewById(R.id.viewerNextButton).isEnabled());
		// Back first undoes the claim, leaving 2 tricks, then takes back one card, from playIndex
		// 7 to 6.
		click(v, R.id.viewerBackButton);
		assertEquals(2, v.game.tricksTaken((byte) 2));
		click(v, R.id.viewerBackButton);
		assertEquals(6, v.game.playIndex);

		click(v, R.id.viewerResetButton);
		assertEquals(-1, v.game.playIndex);
		// Resetting the bidding also removes the contract.
		click(v, R.id.viewerResetBidButton);
		assertEquals(-1, v.game.historyIndex);
		assertTrue(v.game.hasNoContract());
		click(v, R.id.viewerNextButton);
		click(v, R.id.viewerNextButton);
		// Two steps replay 1C and a pass.
		assertEquals("1CP", v.game.auctionString());

		click(v, R.id.viewerGoTurnButton); // jump to the end of trick 1
		AlertDialog jump = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(jump).getView()).setText("1");
		jump.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, v.game.playIndex);
		assertEquals(1, v.game.trickCounts[0]);

		byte seat = v.boardView.viewSeat;
		click(v, R.id.viewerRotateButton);
		assertEquals(Deal2.nextSeat(seat), v.boardView.viewSeat);

		// East's label zone: one press of the double dummy button leaves it showing the seat name,
		// and the second replaces the name.
		TextView east = v.boardView.topCardZones[v.boardView.seatCardIndex[1]];
		click(v, R.id.viewerDoubleDummyButton);
		assertEquals("East", east.getText().toString());
		click(v, R.id.viewerDoubleDummyButton);
		assertNotEquals("East", east.getText().toString());
	}

	@Test
	public void replaysPbnText() {
		GameViewerActivity v = open("pbn", PBN);
		assertFalse(v.isFinishing());
		// The passes are written as P, 4NT as 4N, and AP expands to three passes.
		assertEquals("1CP2HP3CP4NP5HP6HPPP", v.bidString);
		click(v, R.id.viewerNextButton);
		// West's card in trick 0 is the recorded opening lead.
		assertEquals(app.util.Deck.parseCard("S3"), v.game.playedCardAt((byte) 3, (byte) 0));
		// Text with no game in it makes the viewer finish.
		assertTrue(open("pbn", "no game here").isFinishing());

		BridgeApp.debugMode = true; // a PBN game has no database behind its Debug button
		v = open("pbn", PBN);
		click(v, R.id.viewerDebugButton);
		// The Debug button shows a dialog here instead of opening a database view.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void ownAndRobotMoves() throws Exception {
		GameViewerActivity v = open("pbn", PBN);
		click(v, R.id.viewerResetBidButton);
		// the user's own bid through the bid dialog: North passes
		click(v, R.id.viewerPlayButton);
		app.ui.BidPanel panel = (app.ui.BidPanel) v.bidDialog.spans;
		panel.bidPassButton.performClick();
		assertEquals("P", v.game.auctionString());
		// the robot bids for East (GameTask 1001)
		click(v, R.id.viewerRobotButton);
		// The robot's bid arrives later, so the test waits until historyIndex leaves 0.
		awaitRobot(v, 0, -1);
		assertEquals(1, v.game.historyIndex);

		// play: the user leads for West, then the robot plays for North (GameTask 1002)
		click(v, R.id.viewerResetButton);
		click(v, R.id.viewerPlayButton);
		Button[] cards = (Button[]) v.cardDialog.bidButtons;
		// cardState marks cards that cannot be played with -1, so the loop finds the first
		// playable one.
		byte[] playable = (byte[]) v.cardDialog.cardState;
		int first = 0;
		while (playable[first] == -1)
			first++;
		cards[first].performClick();
		assertEquals(0, v.game.playIndex);
		click(v, R.id.viewerRobotButton);
		// Waits until playIndex leaves 0, which means North's card has been played.
		awaitRobot(v, v.game.historyIndex, 0);
		assertEquals(1, v.game.playIndex);
	}

	@Test
	public void bidAndPlayAnalysesOpenWithTheirReports() {
		// debugMode is on for the analysis buttons in this test and is reset by restoreSettings.
		BridgeApp.debugMode = true;
		GameViewerActivity v = openSaved();
		click(v, R.id.viewerBidAnalysisButton);
		Intent bid = shadowOf(v).getNextStartedActivity();
		BidAnalysisActivity b = Robolectric.buildActivity(BidAnalysisActivity.class, bid).setup().get();
		assertFalse(((TextView) b.findViewById(R.id.seatDesc0)).getText().toString().isEmpty());
		assertTrue(((android.widget.TableLayout) b.findViewById(R.id.bidTable)).getChildCount() > 1);

		click(v, R.id.viewerPlayAnalysisButton);
		Intent play = shadowOf(v).getNextStartedActivity();
		PlayAnalysisActivity p = Robolectric.buildActivity(PlayAnalysisActivity.class, play).setup().get();
		assertTrue(((TextView) p.findViewById(R.id.text)).getText().toString().contains("Declarer Plan"));
	}

	@Test
	public void exportsThePbn() throws Exception {
		ShadowEnvironment.setExternalStorageState("mounted");
		GameViewerActivity v = openSaved();
		v.onOptionsItemSelected(new RoboMenuItem(R.id.gameViewerOptionMenuItemExport));
		String toast = ShadowToast.getTextOfLatestToast();
		// The toast ends with the path after " to ", and the file name must be a fixed prefix, the
		// contract and eight digits.
		File file = new File(toast.substring(toast.indexOf(" to ") + 4));
		assertTrue(toast, file.getName().matches("Acme_6H_\\d{8}\\.pbn"));
		String text = new String(Files.readAllBytes(file.toPath()));
		assertTrue(text, text.contains("[Deal \"" + DEAL + "\"]") && text.contains("[Contract \"6H\"]"));
	}

	@Test
	public void reportProblemSendsAMailWithTheDump() {
		GameViewerActivity v = openSaved();
		v.onOptionsItemSelected(new RoboMenuItem(R.id.gameViewerOptionMenuReportProblem));
		Intent report = shadowOf(v).getNextStartedActivity();
		ReportProblemActivity r = Robolectric.buildActivity(ReportProblemActivity.class, report).setup().get();
		String dump = ((TextView) r.findViewById(R.id.txtGameContents)).getText().toString();
		assertTrue(dump, dump.contains("[Deal \"" + DEAL + "\"]"));
		((EditText) r.findViewById(R.id.txtProblemDescription)).setText("The robot revoked in trick 3.");
		r.findViewById(R.id.btnSend).performClick();
		Intent chooser = shadowOf(r).getNextStartedActivity();
		// The send intent is wrapped in a chooser under EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		// The mail body is the user's description, a blank line and then the game dump.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("The robot revoked in trick 3.\n\n" + dump));
	}

	@Test
	public void retryStartsASoloGameOnTheViewedDeal() {
		GameViewerActivity v = open("pbn", PBN);
		v.onOptionsItemSelected(new RoboMenuItem(R.id.gameViewerOptionMenuReportRetry));
		// Item 3 is South, one ahead of its seat number 2, as with the builder's dealer list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // South
		Intent solo = shadowOf(v).getNextStartedActivity();
		assertEquals(SoloGameActivity.class.getName(), solo.getComponent().getClassName());
		// Player slot 1 holds the solo controller that was given the viewed deal.
		app.ui.SoloController c = (app.ui.SoloController) v.app.seatPlayers[1];
		assertEquals(DEAL, bridge.bidding.Deal.formatHands(c.hand.deal.hands, (byte) 0));
	}
}
