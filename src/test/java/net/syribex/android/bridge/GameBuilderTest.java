/*
 * Drives the game builder screen end to end. The first test builds a two-game set card by card and
 * bid by bid, exports it as a PBN file into Downloads, saves it to the game records and imports it
 * back, comparing hands, auctions and play. Two shorter tests open a PBN file, one by a view
 * intent and one through the file explorer dialog. The helpers move through the builder's nested
 * screens, tapChild to enter a list entry and back to leave it, so each edit must be entered and
 * left in the order the screens nest.
 */
package net.syribex.android.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import app.render.FileExplorerDialog;
import app.ui.ActionClickListener;
import bridge.bidding.Contestant;
import bridge.bidding.Deal;
import bridge.bidding.Deal2;
import bridge.bidding.PbnGame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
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
public class GameBuilderTest {
	/**
	 * A deal in PBN form: the first seat, then four hands clockwise, each written
	 * spades.hearts.diamonds.clubs, with an empty field for a void.
	 */
	static final String DEAL = "N:KJ.6.K653.AKQ975 Q82.987432.T.J43 A5.AKQJT5.QJ9.82 T97643..A8742.T6";

	/**
	 * Two boards on the same deal, used by the import tests; the second board's 3NT contract is
	 * what viewIntentOpensAPbnFile checks.
	 */
	static final String TWO_GAMES = "% PBN 1.0\n"
			+ "[Board \"1\"]\n[Dealer \"N\"]\n[Vulnerable \"None\"]\n[Deal \"" + DEAL + "\"]\n[Declarer \"N\"]\n[Contract \"4S\"]\n[Result \"10\"]\n[Auction \"N\"]\n4S AP\n\n"
			+ "[Board \"2\"]\n[Dealer \"E\"]\n[Vulnerable \"NS\"]\n[Deal \"" + DEAL + "\"]\n[Declarer \"S\"]\n[Contract \"3NT\"]\n[Result \"9\"]\n[Auction \"E\"]\nPass 3NT AP\n\n";

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps child 0 (or the given child) of a group of one of the builder's expandable lists. */
	static void tapChild(GameBuilderActivity b, int listId, int group) {
		tapChild(b, listId, group, 0);
	}

	/**
	 * Collapses every group first, so the flat position of a child is group + 1 + child; for
	 * example, group 1, child 1 sits at 3, after the group 0 header, the group 1 header and child
	 * 0.
	 */
	static void tapChild(GameBuilderActivity b, int listId, int group, int child) {
		ExpandableListView list = (ExpandableListView) b.findViewById(listId);
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
			list.collapseGroup(g);
		list.expandGroup(group);
		list.performItemClick(null, group + 1 + child, 0);
		// Runs the queued main looper work, so the screen the tap opens is in place before the
		// caller looks up its views.
		idle();
	}

	static void back(GameBuilderActivity b) {
		// The BACK key goes straight to onKeyDown, which leaves the current editing screen for the
		// one it was opened from.
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static File write(File dir, String name, String text) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	static String hands(Deal2 game) {
		// Formats from seat 0, so the result starts with N: and can be compared with DEAL
		// directly.
		return Deal.formatHands(game.deal.hands, (byte) 0);
	}

	@Test
	public void buildExportSaveAndImportASetOfTwoGames() throws Exception {
		// Export writes to the public Downloads folder, so external storage is marked mounted
		// first.
		ShadowEnvironment.setExternalStorageState("mounted");
		GameBuilderActivity b = Robolectric.buildActivity(GameBuilderActivity.class).setup().get();
		ListView welcome = (ListView) b.findViewById(R.id.lstGameBuilderWelcmeSelection);
		welcome.performItemClick(welcome.getAdapter().getView(0, null, welcome), 0, 0);

		// set attributes: the set's name and event
		tapChild(b, R.id.lstGameBuilderSet, 0);
		((EditText) b.findViewById(R.id.txtSetName)).setText("Club night");
		((EditText) b.findViewById(R.id.txtEvent)).setText("Winter Pairs");
		back(b);
		assertEquals("Club night", b.state.setName);

		// game 1: its board number, then the board, card by card: seat zone, suit, rank
		tapChild(b, R.id.lstGameBuilderSet, 1);
		tapChild(b, R.id.lstGameBuilderGameAttributes, 0);
		((EditText) b.findViewById(R.id.txtBoardNo)).setText("11");
		back(b);
		tapChild(b, R.id.lstGameBuilderGameLayouts, 0);
		// Drops the leading seat and colon, leaving one field per hand, North first.
		String[] seats = DEAL.substring(2).split(" ");
		for (int seat = 0; seat < 4; seat++) {
			b.zoneViews[seat].performClick();
			// The -1 limit keeps an empty last field, so a hand with no clubs still gives four
			// suits.
			String[] suits = seats[seat].split("\\.", -1);
			for (int k = 0; k < 4; k++) {
				// PBN lists spades first, so the suit buttons are taken from index 3 down to 0;
				// each rank is then found by its place in "23456789TJQKA", where T is 8.
				b.suitButtons[3 - k].performClick();
				for (char rank : suits[k].toCharArray())
					b.rankButtons["23456789TJQKA".indexOf(rank)].performClick();
			}
		}
		b.findViewById(R.id.btnBoardEditDealer).performClick();
		// Item 2 is East, yet the deal stores East as 1, so the dealer list's index is one ahead
		// of the seat number.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // East deals
		Deal2 game = b.state.currentGame.board.deal;
		assertEquals(DEAL, hands(game));
		assertEquals(1, game.deal.dealer);
		back(b);

		// the auction: East passes, South 4S, all pass
		tapChild(b, R.id.lstGameBuilderGameLayouts, 1);
		b.findViewById(R.id.btnBidPass).performClick();
		// A bid is a level button followed by a strain button, and auctionString writes each pass
		// as P.
		b.findViewById(R.id.btnBidL4).performClick();
		b.findViewById(R.id.btnBidS).performClick();
		for (int i = 0; i < 3; i++)
			b.findViewById(R.id.btnBidPass).performClick();
		assertEquals("P4SPPP", game.auctionString());
		back(b);

		// the play: West leads the first card offered, then South claims 10 tricks
		tapChild(b, R.id.lstGameBuilderGameLayouts, 2);
		Gallery gallery = (Gallery) b.findViewById(R.id.playEditCardsGallery);
		// One card played gives playIndex 0, and its seat is 3, West, on South's left.
		gallery.performItemClick(null, 0, 0);
		assertEquals(0, game.playIndex);
		assertEquals(3, game.seatOfPlay((byte) 0));
		b.findViewById(R.id.btnPlayClaim).performClick();
		// The claim button's index is the number of tricks, so button 10 gives South 10 tricks and
		// ends the board.
		b.claimButtons[10].performClick();
		assertTrue(game.isBoardFinished());
		assertEquals(10, game.tricksTaken((byte) 2));
		back(b);
		// The first back leaves the play screen and the second leaves the game screen for the set
		// list.
		back(b);

		// game 2: its own board number (the editor starts empty, not with game 1's), board, auction and play; the play panel shows dealer, vulnerability and contract
		b.onOptionsItemSelected(new RoboMenuItem(R.id.gameBuilderOptionItemAdd));
		// The added game is child 1 of the set list's games group.
		tapChild(b, R.id.lstGameBuilderSet, 1, 1);
		Deal2 game2 = b.state.currentGame.board.deal;
		tapChild(b, R.id.lstGameBuilderGameAttributes, 0);
		EditText boardNo = (EditText) b.findViewById(R.id.txtBoardNo);
		// A fresh game's board number starts empty and numeric, so game 1's 11 is not carried
		// over.
		assertEquals("", boardNo.getText().toString());
		assertEquals(InputType.TYPE_CLASS_NUMBER, boardNo.getInputType());
		boardNo.setText("12");
		back(b);
		tapChild(b, R.id.lstGameBuilderGameLayouts, 0);
		// Auto fills the whole board without entering cards.
		b.findViewById(R.id.btnBoardEditAuto).performClick();
		back(b);
		tapChild(b, R.id.lstGameBuilderGameLayouts, 1);
		assertTrue(b.findViewById(R.id.btnBidPass).isEnabled());
		b.findViewById(R.id.btnBidL1).performClick();
		b.findViewById(R.id.btnBidNT).performClick();
		for (int i = 0; i < 3; i++)
			b.findViewById(R.id.btnBidPass).performClick();
		assertEquals("1NPPP", game2.auctionString());
		// The bid table's first cell shows the bid as 1NT, while auctionString writes it as 1N.
		TableRow firstRow = (TableRow) b.bidEditPanel.rows.get(0);
		assertEquals("1NT", ((TextView) firstRow.getChildAt(0)).getText().toString());
		back(b);
		tapChild(b, R.id.lstGameBuilderGameLayouts, 2);
		// The play panel works on game 2's own deal object, so claims made there show up in game2.
		assertSame(game2, b.playEditPanel.game);
		String corner = ((TextView) b.playEditPanel.boardLayout.findViewById(R.id.boardViewTopLeftZone)).getText().toString();
		assertTrue(corner, corner.contains("D/V: ") && corner.contains("Play: 1NT"));
		gallery.performItemClick(null, 0, 0);
		b.findViewById(R.id.btnPlayClaim).performClick();
		b.claimButtons[7].performClick();
		// Seven tricks are claimed and counted for seat 0.
		assertEquals(7, game2.tricksTaken((byte) 0));
		back(b);
		back(b);

		// the set lists a finished game with its result; the game screen shows the chosen game's own rows
		assertEquals("Game#0 Result: S 4\u2660+0", ((HashMap) b.gameItems.get(0)).get("Sub Item"));
		for (int i = 0; i < 2; i++) {
			tapChild(b, R.id.lstGameBuilderSet, 1, i);
			// Item 5 of the game attributes is the board number, so game 0 must show 11 and game 1
			// must show 12.
			assertEquals("Board#: " + (11 + i), ((HashMap) b.gameAttributeItems.get(5)).get("Sub Item"));
			back(b);
		}

		b.onOptionsItemSelected(new RoboMenuItem(R.id.gameBuilderOptionItemExport));
		// The file takes the set name, and the toast text becomes the failure message if the file
		// is missing.
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Club night.pbn");
		assertTrue(ShadowToast.getTextOfLatestToast(), file.exists());
		// Splitting on the Event tag gives one piece before the first game and one per game, so 3
		// pieces means each game carries its own tag.
		String[] pbn = new String(Files.readAllBytes(file.toPath())).split("\\[Event ");
		assertEquals(3, pbn.length);
		assertTrue(pbn[1], pbn[1].contains("[Board \"11\"]") && pbn[1].contains("[Contract \"4S\"]"));
		// The second game repeats the set's event name.
		assertTrue(pbn[2], pbn[2].startsWith("\"Winter Pairs\"]") && pbn[2].contains("[Board \"12\"]") && pbn[2].contains("[Contract \"1NT\"]"));

		b.onOptionsItemSelected(new RoboMenuItem(R.id.gameBuilderOptionItemSave));
		RecordBrowserActivity records = Robolectric.buildActivity(RecordBrowserActivity.class).setup().get();
		assertEquals(2, records.records.size());
		// The records come back newest first, so game 2's 1NT is at index 0.
		Contestant saved = (Contestant) records.records.get(0); // the newest first
		assertEquals(Deal2.parseBid("1NT"), saved.level);
		assertEquals(7, saved.tricks);
		saved = (Contestant) records.records.get(1);
		assertEquals(Deal2.parseBid("4S"), saved.level);
		assertEquals(10, saved.tricks);

		b.onOptionsItemSelected(new RoboMenuItem(R.id.gameBuilderOptionItemCreateSet));
		// After CreateSet empties the set, import asks for a file by activity result, and the test
		// answers with the exported file's URI.
		b.onOptionsItemSelected(new RoboMenuItem(R.id.gameBuilderOptionItemImport));
		Intent pick = shadowOf(b).getNextStartedActivityForResult().intent;
		shadowOf(b).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals("Club night", b.state.setName);
		assertEquals(2, b.state.games.size());
		Deal2 back = ((PbnGame) b.state.games.getFirst()).board.deal;
		assertEquals(hands(game), hands(back));
		assertEquals("P4SPPP", back.auctionString());
		assertEquals(game.describePlayed(), back.describePlayed());
		back = ((PbnGame) b.state.games.get(1)).board.deal;
		assertEquals(hands(game2), hands(back));
		assertEquals("1NPPP", back.auctionString());
		assertEquals(game2.describePlayed(), back.describePlayed());
	}

	@Test
	public void viewIntentOpensAPbnFile() throws Exception {
		// The file sits in the app's cache directory and is passed as a file URI.
		File file = write(new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "in"), "Pairs.pbn", TWO_GAMES);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
		GameBuilderActivity b = Robolectric.buildActivity(GameBuilderActivity.class, view).setup().get();
		assertFalse(b.isFinishing());
		assertEquals("Pairs.pbn", b.state.setName);
		// The set screen is shown straight away, with the file name taken as the set name.
		assertEquals(R.layout.gamebuilderset, b.state.layoutId);
		assertEquals(2, b.gameItems.size());
		assertEquals(Deal2.parseBid("3NT"), ((PbnGame) b.state.games.get(1)).board.deal.contract);
	}

	@Test
	public void fileExplorerListsAFolderAndPicksAFile() throws Exception {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		write(downloads, "notes.doc", "not a game");
		write(new File(downloads, "sets"), "Pairs.pbn", TWO_GAMES);
		GameBuilderActivity b = Robolectric.buildActivity(GameBuilderActivity.class).setup().get();
		// the explorer that showImportDialog opens before API 19
		FileExplorerDialog dialog = b.fileExplorer = new FileExplorerDialog(b);
		// The file name field is locked and the filter applied before navigating, so the list
		// shown is already filtered.
		dialog.lockFileField();
		dialog.applyFilter();
		dialog.navigateTo(downloads.getAbsolutePath());
		((Button) dialog.findViewById(R.id.btnFileExplorerDialogOk)).setOnClickListener(new ActionClickListener(b, 3));
		dialog.show();

		ListView files = (ListView) dialog.findViewById(R.id.lstFileExplorerDialogFiles);
		// Only the parent entry and the sets folder are listed; notes.doc is filtered out.
		assertEquals("[.., sets]", names(dialog).toString());
		files.performItemClick(files.getAdapter().getView(1, null, files), 1, 1);
		assertEquals("[.., Pairs.pbn]", names(dialog).toString());
		// The second tap on row 1 picks Pairs.pbn into the name field rather than opening it.
		files.performItemClick(files.getAdapter().getView(1, null, files), 1, 1);
		assertEquals("Pairs.pbn", ((EditText) dialog.findViewById(R.id.txtFileExplorerDialogFile)).getText().toString());
		// OK imports the picked file into the builder and closes the dialog.
		dialog.findViewById(R.id.btnFileExplorerDialogOk).performClick();
		assertEquals(2, b.state.games.size());
		assertEquals("Pairs.pbn", b.state.setName);
		assertFalse(dialog.isShowing());
	}

	static List<String> names(FileExplorerDialog dialog) {
		// Reads the name of each item map in list order.
		List<String> out = new ArrayList<>();
		for (Object item : dialog.items)
			out.add((String) ((HashMap) item).get("name"));
		return out;
	}
}
