/*
 * Drives the record browser screen under Robolectric, mostly after importing a five-game PBN text,
 * and checks several behaviours: listing an auto-saved solo game, narrowing by the search dialog
 * or filter string, opening a record in the viewer, retrying its deal as a solo game, deleting
 * records, and an export-then-import round trip. The contracts helper turns the browser's records
 * into "levelStrain:tricks" strings in list order, so each assertion compares a whole list at
 * once. The imported games are listed newest first, so FIVE shows as 4H, 3NT, 2NT, 6NT, 4S.
 */
package net.syribex.android.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import app.ui.SoloController;
import bridge.bidding.Contestant;
import bridge.bidding.Deal;
import bridge.bidding.PbnGame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import net.syribex.android.free.bridge.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
	/**
	 * Every game shares this deal, which lets the retry test compare hands against any game and
	 * lets the export test count the Deal tags.
	 */
	static final String DEAL = "N:KJ.6.K653.AKQ975 Q82.987432.T.J43 A5.AKQJT5.QJ9.82 T97643..A8742.T6";

	/** One PBN game dealt by North, with no play, so its result counts as claimed. */
	static String game(String declarer, String contract, String auction, int result) {
		// The auction text goes on its own line after the Auction tag, and the trailing blank line
		// separates games when several are concatenated.
		return "[Event \"Club\"]\n[Board \"1\"]\n[Dealer \"N\"]\n[Vulnerable \"None\"]\n[Deal \"" + DEAL + "\"]\n"
				+ "[Declarer \"" + declarer + "\"]\n[Contract \"" + contract + "\"]\n[Result \"" + result + "\"]\n"
				+ "[Auction \"N\"]\n" + auction + "\n\n";
	}

	/** Game 4S=, slam 6NT=, missed game 2NT+1, 3NT two down, 4H one down: newest (listed first) last. */
	static final String FIVE = "% PBN 1.0\n" + game("N", "4S", "4S Pass Pass Pass", 10) + game("S", "6NT", "Pass Pass 6NT AP", 12)
			+ game("S", "2NT", "Pass Pass 2NT AP", 9) + game("N", "3NT", "3NT AP", 7) + game("S", "4H", "Pass Pass 4H AP", 9);

	@org.junit.After
	public void restoreSettings() {
		// soloAutoSave is static and outlives the test, so it is reset here to keep one test's
		// setting out of the next.
		BridgeApp.soloAutoSave = false;
	}

	static RecordBrowserActivity browser() {
		return Robolectric.buildActivity(RecordBrowserActivity.class).setup().get();
	}

	static List<String> contracts(RecordBrowserActivity r) {
		List<String> out = new ArrayList<>();
		for (Object o : r.records) {
			// Each record is a Contestant whose level byte packs both level and strain, and
			// SUIT_LETTERS is indexed by that strain; the 4S game with 10 tricks gives "4S:10".
			Contestant c = (Contestant) o;
			out.add(bridge.bidding.Deal2.levelOf(c.level) + bridge.bidding.Deal2.SUIT_LETTERS[bridge.bidding.Deal2.strainOf(c.level)] + ":" + c.tricks);
		}
		return out;
	}

	static AlertDialog openRecordMenu(RecordBrowserActivity r, int position) {
		ListView list = (ListView) r.findViewById(R.id.gameRecordListView);
		// Building the row's view from the adapter gives performItemClick a real child, and the
		// click's record menu is then the latest alert dialog.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void listsSavedSoloGames() {
		BridgeApp app = (BridgeApp) org.robolectric.RuntimeEnvironment.getApplication();
		BridgeApp.soloAutoSave = true;
		SoloController solo = new SoloController(app, 0);
		// The 4S game is parsed, and its deal is copied into the controller so that recordResult
		// saves it with 10 tricks while auto-save is on.
		Contestant played = ((PbnGame) PbnGame.parseString(game("N", "4S", "4S Pass Pass Pass", 10)).getFirst()).board;
		played.deal.copyInto(solo.hand);
		solo.recordResult((byte) 10);
		// Releasing frees the seat, as quitting the solo game would.
		solo.release();

		RecordBrowserActivity r = browser();
		assertEquals(1, r.records.size());
		assertEquals(1, ((ListView) r.findViewById(R.id.gameRecordListView)).getAdapter().getCount());
		assertEquals("[4S:10]", contracts(r).toString());
	}

	@Test
	public void searchDialogNarrowsTheList() {
		RecordBrowserActivity r = browser();
		r.importRecords(FIVE);
		assertEquals(5, r.records.size());
		r.findViewById(R.id.btnSearchGameRecord).performClick();
		android.app.Dialog d = r.searchDialog;
		assertTrue(((CheckBox) d.findViewById(R.id.searchAllCheckbox)).isChecked());
		// With "all" checked, OK keeps all five records.
		d.findViewById(R.id.searchButtonOk).performClick();
		assertEquals(5, r.records.size());
		r.findViewById(R.id.btnSearchGameRecord).performClick();
		// Unchecking "all" enables the single-category boxes, as the next line asserts.
		d.findViewById(R.id.searchAllCheckbox).performClick();
		assertTrue(d.findViewById(R.id.searchSlamCheckbox).isEnabled());
		d.findViewById(R.id.searchSlamCheckbox).performClick();
		d.findViewById(R.id.searchButtonOk).performClick();
		assertEquals("[6NT:12]", contracts(r).toString());
		assertEquals(1, ((ListView) r.findViewById(R.id.gameRecordListView)).getAdapter().getCount());
	}

	@Test
	public void filterRulesPickGamesSlamsMissedGamesAndDownContracts() {
		RecordBrowserActivity r = browser();
		r.importRecords(FIVE);
		// Each case pairs a filter string with the expected list, in list order. 2NT making 9
		// tricks counts as a missed game, 4H with 9 tricks as one down, and 3NT with 7 as two or
		// more down; "game" picks every game-level contract whatever its result. "all=N;" with no
		// category matches nothing, and an empty filter matches everything.
		String[][] cases = {
				{ "all=N;game=Y;", "[4H:9, 3NT:7, 4S:10]" },
				{ "all=N;slam=Y;", "[6NT:12]" },
				{ "all=N;game_miss=Y;", "[2NT:9]" },
				{ "all=N;one_set=Y;", "[4H:9]" },
				{ "all=N;more_set=Y;", "[3NT:7]" },
				{ "all=N;", "[]" },
				{ "", "[4H:9, 3NT:7, 2NT:9, 6NT:12, 4S:10]" } };
		for (String[] c : cases) {
			r.searchFilter = c[0];
			// Setting the field and refreshing bypasses the dialog, so only the filter rules are
			// tested.
			r.refreshList();
			assertEquals(c[0], c[1], contracts(r).toString());
		}
	}

	@Test
	public void viewOpensTheRecordInTheViewer() {
		RecordBrowserActivity r = browser();
		r.importRecords(FIVE);
		// Row 3 is the 6NT game, and menu item 1 opens it in the viewer.
		shadowOf(openRecordMenu(r, 3)).clickOnItem(1);
		Intent i = shadowOf(r).getNextStartedActivity();
		assertEquals(GameViewerActivity.class.getName(), i.getComponent().getClassName());
		GameViewerActivity v = Robolectric.buildActivity(GameViewerActivity.class, i).setup().get();
		assertTrue(!v.isFinishing());
		// The "AP" in the PBN auction is expanded to three passes, giving "PP6NPPP".
		assertEquals("Pass Pass 6NT", "PP6NPPP", v.bidString);
		assertEquals(2, v.game.declarer);
	}

	@Test
	public void retryStartsASoloGameOnThatDeal() {
		RecordBrowserActivity r = browser();
		r.importRecords(FIVE);
		// Row 0 is the 4H game; item 2 retries it and then asks for a seat.
		shadowOf(openRecordMenu(r, 0)).clickOnItem(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // South
		Intent i = shadowOf(r).getNextStartedActivity();
		assertEquals(SoloGameActivity.class.getName(), i.getComponent().getClassName());
		SoloController solo = (SoloController) r.app.seatPlayers[1];
		// All five games share DEAL, so the first parsed game's hands must equal those of the
		// retried deal.
		Deal dealt = ((PbnGame) PbnGame.parseString(FIVE).getFirst()).board.deal.deal;
		assertEquals(Deal.formatHands(dealt.hands, (byte) 0), Deal.formatHands(solo.hand.deal.hands, (byte) 0));
		// A history index of -1 means the auction starts again from its first call.
		assertEquals(-1, solo.hand.historyIndex);
		SoloGameActivity g = Robolectric.buildActivity(SoloGameActivity.class, i).setup().get();
		assertTrue(!g.isFinishing());
	}

	@Test
	public void deleteOneThenDeleteAll() {
		RecordBrowserActivity r = browser();
		r.importRecords(FIVE);
		// Menu item 3 deletes row 0, the 4H game.
		shadowOf(openRecordMenu(r, 0)).clickOnItem(3);
		assertEquals("[3NT:7, 2NT:9, 6NT:12, 4S:10]", contracts(r).toString());
		r.findViewById(R.id.btnDeleteAllGameRecord).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the confirmed delete-all finish before the list is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, r.records.size());
		// A freshly built browser reloads from storage, showing that the deletion persisted.
		assertEquals(0, browser().records.size());
	}

	@Test
	public void exportAllThenImportRestoresTheRecords() throws Exception {
		// The export needs external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState("mounted");
		RecordBrowserActivity r = browser();
		r.importRecords(FIVE);
		List<String> before = contracts(r);
		java.util.Collections.sort(before);
		r.onOptionsItemSelected(new RoboMenuItem(R.id.recordBrowserOptionMenuItemExportAll));
		String toast = ShadowToast.getTextOfLatestToast();
		// The toast ends with the written path, and +4 skips the " to " that precedes it.
		File file = new File(toast.substring(toast.indexOf(" to ") + 4));
		assertTrue(toast, file.getName().matches("Bridge_\\d{8}\\.pbn"));
		assertEquals("Download", file.getParentFile().getName());
		String text = new String(Files.readAllBytes(file.toPath()));
		// Splitting on the quoted Deal tag gives one more piece than there are matches, so 6
		// pieces means 5 exported games.
		assertEquals(5, text.split("\\[Deal \"" + java.util.regex.Pattern.quote(DEAL)).length - 1);

		// Clicking the listener with argument 0 empties the list, as the next assertion confirms,
		// leaving the import to refill it.
		new app.ui.RecordBrowserClickListener(r, 0).onClick(new AlertDialog.Builder(r).create(), 0);
		assertEquals(0, r.records.size());
		r.onOptionsItemSelected(new RoboMenuItem(R.id.recordBrowserOptionMenuItemImpport));
		Intent pick = shadowOf(r).getNextStartedActivityForResult().intent;
		assertNotNull(pick);
		// The import asks for a file through an activity result, and the exported file's Uri is
		// fed back as the pick.
		shadowOf(r).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		List<String> after = contracts(r);
		java.util.Collections.sort(after);
		// Both lists are sorted, so only the set of games is compared, not their order.
		assertEquals(before, after);
	}
}
