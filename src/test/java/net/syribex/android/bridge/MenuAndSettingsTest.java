/*
 * Drives the app's screens under Robolectric by clicking menu rows, shortcuts and settings areas,
 * then checks which screen each click started by reading the next intent recorded on the
 * application's shadow. Tests share the BridgeApp statics and the "PrefFile" preferences. The
 * settings tests write values through the dialogs, and restartApp then spoils the statics and
 * builds a new BridgeApp, whose onCreate must read the values back. The main looper is idled after
 * each click so that posted work and started screens are in place before an assertion runs. The
 * Exit tests seed a BridgeDbAdapter database, tap Exit with a security manager that turns
 * System.exit into an exception, and count the records left.
 */
package net.syribex.android.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.security.Permission;

import app.lorvedex.LorveDexSession;
import app.ui.SoloController;
import app.util.BridgeDbAdapter;
import bridge.bidding.Deal;
import net.syribex.android.bridge.lorvedex.LorveDexMainActivity;
import net.syribex.android.free.bridge.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.DataServerStub;

/** Jobs J1-J7: the splash, the menus and their rows, Exit's purge and the settings screens. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MenuAndSettingsTest {
	/**
	 * The application Robolectric created for this test, cast to BridgeApp to reach seatPlayers
	 * and soloSettings; its shadow records every screen the clicks start.
	 */
	private BridgeApp app;

	@Before
	public void setUp() {
		app = (BridgeApp) RuntimeEnvironment.getApplication();
	}

	// J1
	@Test
	public void splashShowsVersionAndExpiryLoadsTheNoticeAndATapOpensTheMainMenu() throws Exception {
		// Network access on and a data server on port 443, so the splash screen's notice fetch
		// reaches a server.
		BridgeApp.networkAccessFlag = true;
		DataServerStub data = DataServerStub.start(443);
		try {
			// setup() drives create, start and resume, so the version and expiry texts are already
			// filled when they are read.
			SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
			assertEquals("Version: 1.0.0", text(splash, R.id.txtSplashScreenVersion));
			assertEquals("Expiry date: 2047-7-1", text(splash, R.id.txtSplashScreenExpiry));
			splash.findViewById(R.id.llSplashScreenMain).performClick();
			// waitForNext polls for up to 20 s, because the switch to the main menu may come after
			// a delay rather than straight from the click.
			assertEquals(MainActivity.class.getName(), waitForNext().getComponent().getClassName());
			assertTrue(splash.isFinishing());
			// The notice arrives on another thread, so this polls the static every 50 ms for up to
			// 10 s without idling the looper.
			for (long end = System.currentTimeMillis() + 10000; BridgeApp.noticeMsg == null && System.currentTimeMillis() < end; ) Thread.sleep(50);
			assertNotNull("the daily notice from the data server", BridgeApp.noticeMsg);
			// The notice must also be stored in PrefFile under "noticeMsg", not only held in the
			// static.
			assertEquals(BridgeApp.noticeMsg, prefs().getString("noticeMsg", null));
		} finally {
			// Stopped in finally so that port 443 is freed even when an assertion fails.
			data.stop();
		}
	}

	@Test
	public void backOnTheSplashLeavesWithoutTheMainMenu() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Idles the looper every 20 ms for up to 5 s until the back key's handling finishes the
		// splash.
		for (long end = System.currentTimeMillis() + 5000; !splash.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
		assertTrue(splash.isFinishing());
		// No recorded start: leaving by back must not open the main menu.
		assertNull(next());
	}

	// J2
	@Test
	public void mainMenuRowsAndLocalShortcutsOpenTheirScreens() {
		MainActivity main = open(MainActivity.class);
		// Five rows, but the loop covers only the first four; row 4 is Exit, which clickExit taps.
		assertEquals(5, ((ListView) main.findViewById(R.id.mainMenu)).getAdapter().getCount());
		Class<?>[] rows = {SoloGameMenuActivity.class, NetGameMenuActivity.class, ReferenceMenuActivity.class, ToolMenuActivity.class};
		for (int i = 0; i < rows.length; i++) {
			clickRow(main, i);
			assertOpens(rows[i]);
		}
		// ids[i] must open screens[i]; the two arrays are parallel.
		int[] ids = {R.id.shortcutuisettings, R.id.shortcutgamerecords, R.id.shortcutscorecalculator, R.id.shortcutgamebuilder};
		Class<?>[] screens = {UISettingsActivity.class, RecordBrowserActivity.class, ScoreCalculatorActivity.class, GameBuilderActivity.class};
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			assertOpens(screens[i]);
		}
		main.findViewById(R.id.shortcutsolog).performClick();
		// The solo shortcut starts SoloGameActivity with extra "id" 0 and puts a SoloController in
		// seat 0.
		assertEquals(0, assertOpens(SoloGameActivity.class).getIntExtra("id", -1));
		assertTrue(app.seatPlayers[0] instanceof SoloController);
	}

	@Test
	public void networkShortcutsAskForNetworkAccessUntilItIsTurnedOn() {
		MainActivity main = open(MainActivity.class);
		int[] ids = {R.id.shortcutonlineg, R.id.shortcutsolot, R.id.shortcutsolop, R.id.shortcutquiz, R.id.shortcutinfocenter};
		// With access off, each shortcut must start nothing and show the prompt;
		// assertAsksForNetwork dismisses the prompt after each check.
		for (int id : ids) {
			main.findViewById(id).performClick();
			assertAsksForNetwork();
		}
		// the dialog's OK opens the network settings, where the switch is turned on
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// build turns the recorded intent into a running activity so that its settings area can be
		// tapped.
		NetGameSettingsActivity settings = (NetGameSettingsActivity) build(assertOpens(NetGameSettingsActivity.class));
		settings.findViewById(R.id.networkAccessFlagArea).performClick();
		// One tap sets the static and also persists it under "networkAccessFlag".
		assertTrue(BridgeApp.networkAccessFlag);
		assertTrue(prefs().getBoolean("networkAccessFlag", false));

		main.findViewById(R.id.shortcutonlineg).performClick();
		assertOpens(LoginActivity.class);
		main.findViewById(R.id.shortcutsolot).performClick();
		assertOpens(LorveDexMainActivity.class);
		LorveDexSession session = app.soloSettings;
		assertNotNull(session);
		main.findViewById(R.id.shortcutsolot).performClick();
		assertOpens(LorveDexMainActivity.class);
		// A second tap on the tournament shortcut must reuse the LorveDexSession made by the
		// first.
		assertSame("the tournament session is made once", session, app.soloSettings);
		main.findViewById(R.id.shortcutsolop).performClick();
		assertOpens(SolopActivity.class);
		main.findViewById(R.id.shortcutquiz).performClick();
		// The quiz shortcut opens a browser intent rather than a screen of the app.
		assertBrowser("https://servlet.quizhost.example/game/bridge/quiz_mobile.jsp?page=quizsummary");
		main.findViewById(R.id.shortcutinfocenter).performClick();
		assertOpens(InfoCenterActivity.class);
	}

	@Test
	public void mainMenuShowsTheReleaseNotesOnceAVersion() {
		// The first open shows the release notes. OK accepts them, and ShadowAlertDialog.reset
		// clears the shadow's record, so a null latest dialog after the second open means no
		// dialog was shown.
		open(MainActivity.class);
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(eula).getMessage().toString().contains("Release notes"));
		eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ShadowAlertDialog.reset();
		open(MainActivity.class);
		assertNull("accepted notes are not shown again", ShadowAlertDialog.getLatestAlertDialog());
	}

	// J3
	@Test
	public void soloMenuRowsOpenTheirScreens() {
		SoloGameMenuActivity menu = open(SoloGameMenuActivity.class);
		clickRow(menu, 0);
		assertEquals(0, assertOpens(SoloGameActivity.class).getIntExtra("id", -1));
		assertTrue(app.seatPlayers[0] instanceof SoloController);
		clickRow(menu, 1);
		assertOpens(SoloGameSettingsActivity.class);
		clickRow(menu, 2);
		// Rows 2 and 3 need the network. The flag is then turned on directly through the static
		// rather than through the settings screen.
		assertAsksForNetwork();
		clickRow(menu, 3);
		assertAsksForNetwork();
		BridgeApp.networkAccessFlag = true;
		clickRow(menu, 2);
		assertOpens(LorveDexMainActivity.class);
		assertNotNull(app.soloSettings);
		clickRow(menu, 3);
		assertOpens(SolopActivity.class);
	}

	// J4
	@Test
	public void referenceMenuOpensPagesAndShowsTheReleaseNotes() {
		ReferenceMenuActivity menu = open(ReferenceMenuActivity.class);
		clickRow(menu, 0);
		// Row 0 is a web page too, so it prompts while access is off.
		assertAsksForNetwork();
		BridgeApp.networkAccessFlag = true;
		String base = "https://www.bridgeclub.example/game/webpage/";
		String[] pages = {"bridge/BridgeFreeManual/", "bridge/robot_bid_sys_sayc.html", "bridge/robot_bid_sys_acol.html",
				"bridge/robot_bid_sys_english_modern_acol.html", "bridge/robot_bid_sys_precision.html", "bridge/robot_bid_sys_2over1.html"};
		// Rows 0 to 5 map in order to pages[0..5] under the same base URL; row 8 is the
		// acknowledgement page.
		for (int i = 0; i < pages.length; i++) {
			clickRow(menu, i);
			assertBrowser(base + pages[i]);
		}
		clickRow(menu, 8);
		assertBrowser(base + "acknowledgement.html");

		BridgeApp.networkAccessFlag = false; // the notes come from the assets, with no network
		clickRow(menu, 6);
		// The dialog text must contain the whole trimmed asset text.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(asset("release_note.txt")));
		clickRow(menu, 7);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(asset("old_release_note.txt")));
		// The notes rows open dialogs only and start no screen.
		assertNull(next());
	}

	// J5
	@Test
	public void toolsMenuRowsOpenTheirScreens() {
		ToolMenuActivity menu = open(ToolMenuActivity.class);
		// The same four screens that the main menu's shortcuts open, in list order.
		Class<?>[] rows = {UISettingsActivity.class, RecordBrowserActivity.class, ScoreCalculatorActivity.class, GameBuilderActivity.class};
		for (int i = 0; i < rows.length; i++) {
			clickRow(menu, i);
			assertOpens(rows[i]);
		}
	}

	// J6
	@Test
	public void exitPurgesTheOldestRecordsBeyondTheKeepCount() {
		BridgeDbAdapter db = new BridgeDbAdapter(app, 3);
		// The database is opened to seed it and closed again before Exit, so the app's own path
		// opens it afresh.
		db.open();
		// deck numbers run against the dates, so only the dates can pick the newest
		for (int i = 0; i < 104; i++) db.insertDeck(deal(-1000, i + 1, 2000000000000L - i * 60000L));
		// A single deck in set -995 with a date older than every deck of set -1000, so a purge
		// counted over all sets would drop it first; the test expects it kept.
		db.insertDeck(deal(-995, 1, 1000000000000L));
		db.close();
		// Keep 100 of 104. Deck no is i + 1 and was created 60 s earlier for each step of i, so
		// deck 1 is the newest and decks 101 to 104 are the four oldest, the only ones to go.
		BridgeApp.autoPurgeKeep = 100;

		MainActivity main = open(MainActivity.class);
		// The status passed to System.exit, caught by clickExit; it must be 0.
		assertEquals(Integer.valueOf(0), clickExit(main));
		assertTrue(main.isFinishing());

		db = new BridgeDbAdapter(app, 3);
		db.open();
		assertEquals(100, db.countDecks(-1000));
		// loadDeck must succeed exactly for numbers 1 to 100.
		for (int no = 1; no <= 104; no++) assertEquals("deck " + no, no <= 100, db.loadDeck(-1000, no, new Deal()));
		assertEquals("other sets stay", 1, db.countDecks(-995));
		db.close();
	}

	@Test
	public void exitWithPurgeOffKeepsEveryRecord() {
		BridgeDbAdapter db = new BridgeDbAdapter(app, 3);
		db.open();
		for (int i = 0; i < 3; i++) db.insertDeck(deal(-1000, i + 1, 1000000000000L + i));
		db.close();
		// A keep count of 0 turns the purge off, so all three decks stay.
		BridgeApp.autoPurgeKeep = 0;
		assertEquals(Integer.valueOf(0), clickExit(open(MainActivity.class)));
		db = new BridgeDbAdapter(app, 3);
		db.open();
		assertEquals(3, db.countDecks(-1000));
		db.close();
	}

	// J7
	@Test
	public void settingsScreensStoreTheirValuesAndANewStartReadsThemBack() {
		UISettingsActivity ui = open(UISettingsActivity.class);
		// Toggled values are captured before their tap so that the value read after the restart
		// can be compared with the opposite.
		boolean sound = BridgeApp.soundOn;
		ui.findViewById(R.id.soundArea).performClick();
		boolean order = BridgeApp.handSortOrder;
		ui.findViewById(R.id.sortHandArea).performClick();
		ui.findViewById(R.id.programUpdateArea).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4); // every 7 days
		ui.findViewById(R.id.cardSizeArea).performClick();
		// 1.5 is accepted, while 2.5 is refused in the range test below.
		enterAndOk("1.5");
		ui.findViewById(R.id.playBGArea).performClick();
		((Gallery) ShadowDialog.getLatestDialog().findViewById(R.id.playBGGallery)).setSelection(3);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		ui.findViewById(R.id.debugModeArea).performClick();
		// The debug code that turns debug mode on; a wrong code such as 123456 leaves it off.
		enterAndOk("AKQJT9");

		FontStyleSettingsActivity fonts = open(FontStyleSettingsActivity.class);
		fonts.findViewById(R.id.titleArea).performClick();
		enterAndOk("24");
		fonts.findViewById(R.id.viewerArea).performClick();
		enterAndOk("1.2");

		BidButtonsConfActivity bidButtons = open(BidButtonsConfActivity.class);
		((Spinner) bidButtons.findViewById(R.id.bidButtonsConfTypeSpinner)).setSelection(2);
		// Idled so the spinner's selection listener runs before OK stores the value.
		idle();
		bidButtons.findViewById(R.id.btnOK).performClick();

		SoloGameSettingsActivity solo = open(SoloGameSettingsActivity.class);
		solo.findViewById(R.id.scoringMethodArea).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // rubber
		solo.findViewById(R.id.autoPurgeArea).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // keep 200
		solo.findViewById(R.id.myBidSysArea).performClick();
		// List item 3 becomes myBidSys 3.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		boolean autoSave = BridgeApp.soloAutoSave;
		solo.findViewById(R.id.autoSaveArea).performClick();

		DealEngineSettingsActivity engine = open(DealEngineSettingsActivity.class);
		engine.findViewById(R.id.dealEngineOnArea).performClick();
		// The fields of the input arrays are read when OK is tapped: pair HCP input 0 becomes 5
		// and distribution input 2 becomes 7.
		engine.pairHcpInputs[0].setText("5");
		engine.myDistInputs[2].setText("7");
		engine.findViewById(R.id.btnDealEngineSettingsOk).performClick();

		NetGameSettingsActivity net = open(NetGameSettingsActivity.class);
		net.findViewById(R.id.chatSystemMsgFlagArea).performClick();

		// Every value asserted below must come back from PrefFile through a new BridgeApp.
		restartApp();

		assertEquals(!sound, BridgeApp.soundOn);
		assertEquals(!order, BridgeApp.handSortOrder);
		assertEquals(7, BridgeApp.updateCheckFlag);
		assertEquals(1.5f, BridgeApp.cardSizeScale, 0);
		assertEquals(3, BridgeApp.playViewBgImgPtr);
		assertTrue(BridgeApp.debugMode);
		assertEquals(24f, BridgeApp.titleTextSize, 0);
		assertEquals(1.2f, BridgeApp.viewerTextScale, 0);
		assertEquals(2, BridgeApp.bidButtonsConf);
		assertEquals(1, BridgeApp.soloGameScoreMethod);
		assertEquals(200, BridgeApp.autoPurgeKeep);
		assertEquals(3, BridgeApp.myBidSys);
		assertEquals(!autoSave, BridgeApp.soloAutoSave);
		assertTrue(BridgeApp.dealEngineOn);
		assertFalse("the deal engine turns the lucky hand off", BridgeApp.luckyHand);
		assertEquals(5, BridgeApp.dealEnginePairHcp[0]);
		assertEquals(7, BridgeApp.dealEngineMyDist[2]);
		assertTrue(BridgeApp.chatSystemMsgFlag);
	}

	@Test
	public void settingDialogsRejectValuesOutOfRangeAndAWrongDebugCode() {
		UISettingsActivity ui = open(UISettingsActivity.class);
		float scale = BridgeApp.cardSizeScale;
		ui.findViewById(R.id.cardSizeArea).performClick();
		enterAndOk("2.5");
		ui.findViewById(R.id.debugModeArea).performClick();
		enterAndOk("123456");
		FontStyleSettingsActivity fonts = open(FontStyleSettingsActivity.class);
		float title = BridgeApp.titleTextSize;
		fonts.findViewById(R.id.titleArea).performClick();
		enterAndOk("31");
		restartApp();
		assertEquals(scale, BridgeApp.cardSizeScale, 0);
		assertFalse(BridgeApp.debugMode);
		assertEquals(title, BridgeApp.titleTextSize, 0);
	}

	@Test
	public void duplicateScoringNeedsSixteenSavedGames() {
		SoloGameSettingsActivity solo = open(SoloGameSettingsActivity.class);
		solo.findViewById(R.id.scoringMethodArea).performClick();
		// Item 3 is refused in this fresh state, so both the static and the stored preference stay
		// at 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(0, BridgeApp.soloGameScoreMethod);
		assertEquals(0, prefs().getInt("soloGameScoreMethod", 0));
	}

	@Test
	public void luckyHandAndDealEngineTurnEachOtherOff() {
		// The starting state is lucky hand on and the engine off, so each tap must switch the
		// other option off.
		BridgeApp.luckyHand = true;
		BridgeApp.dealEngineOn = false;
		open(DealEngineSettingsActivity.class).findViewById(R.id.dealEngineOnArea).performClick();
		assertTrue(BridgeApp.dealEngineOn);
		assertFalse(BridgeApp.luckyHand);
		open(SoloGameSettingsActivity.class).findViewById(R.id.luckyHandArea).performClick();
		assertTrue(BridgeApp.luckyHand);
		assertFalse(BridgeApp.dealEngineOn);
		// The switch also persists "dealEngineOn" as false; the default of true makes a missing
		// key fail.
		assertFalse(prefs().getBoolean("dealEngineOn", true));
	}

	// ---- helpers of this class ----

	private static void idle() {
		// Runs every task posted to the main looper up to now, including dialogs and started
		// screens.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences prefs() {
		// The same file that BridgeApp reads in onCreate, so assertions on it see what a restart
		// would load.
		return app.getSharedPreferences("PrefFile", Context.MODE_PRIVATE);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private <T extends Activity> T open(Class<T> cls) {
		// setup() drives the activity to resumed, and the idle that follows runs startup work it
		// posted, such as the release-notes dialog.
		T a = Robolectric.buildActivity(cls).setup().get();
		idle();
		return a;
	}

	private Activity build(Intent intent) {
		try {
			// The class named in the intent is loaded, and the intent is passed in so its extras
			// reach the activity; an unknown class fails the test.
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Pops one recorded start. Each call consumes it, so a start left over from one click would be
	 * seen by the next assertion.
	 */
	private Intent next() {
		idle();
		return shadowOf(app).getNextStartedActivity();
	}

	private Intent waitForNext() throws InterruptedException {
		// Polls every 50 ms for up to 20 s, for starts that come after a delay.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			Intent i = next();
			if (i != null) return i;
		}
		throw new AssertionError("no screen was opened");
	}

	private static void clickRow(Activity a, int pos) {
		// Every menu screen lists its rows in R.id.mainMenu. The row's view is built through the
		// adapter so the listener gets a real view, with the position used as the id.
		ListView list = (ListView) a.findViewById(R.id.mainMenu);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		idle();
	}

	private Intent assertOpens(Class<?> screen) {
		Intent i = next();
		assertNotNull("no screen opened, expected " + screen.getSimpleName(), i);
		assertEquals(screen.getName(), i.getComponent().getClassName());
		// resolveActivity returns null for a screen the manifest does not declare, so an
		// undeclared screen fails here even though the start was recorded.
		assertNotNull(screen.getSimpleName() + " is declared in the manifest", app.getPackageManager().resolveActivity(i, 0));
		return i;
	}

	private void assertBrowser(String url) {
		Intent i = next();
		assertNotNull("no page opened, expected " + url, i);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(url, i.getDataString());
	}

	private void assertAsksForNetwork() {
		// No screen may start, and the latest alert must be showing with the exact prompt text.
		assertNull(next());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.network_acess_disabled_dialog_prompt), shadowOf(dialog).getMessage().toString());
		// Dismissed, so a later click that shows no new dialog fails the isShowing check on the
		// next call.
		dialog.dismiss();
	}

	private static void enterAndOk(String value) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(value);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private String asset(String name) {
		try (java.io.InputStream in = app.getAssets().open(name)) {
			// Read as UTF-8 and trimmed, so a trailing newline in the asset does not break the
			// contains checks.
			return new String(in.readAllBytes(), "UTF-8").trim();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The next start: the statics are spoilt, and a new BridgeApp on the same files reads them from PrefFile. */
	private void restartApp() {
		BridgeApp.soundOn = !BridgeApp.soundOn; // each boolean flipped, so only a read from PrefFile puts it back
		BridgeApp.handSortOrder = !BridgeApp.handSortOrder;
		BridgeApp.soloAutoSave = !BridgeApp.soloAutoSave;
		BridgeApp.debugMode = !BridgeApp.debugMode;
		BridgeApp.dealEngineOn = !BridgeApp.dealEngineOn;
		BridgeApp.luckyHand = !BridgeApp.luckyHand;
		BridgeApp.chatSystemMsgFlag = !BridgeApp.chatSystemMsgFlag;
		// Every int setting is set to -1, which no assertion expects, so a value that onCreate
		// does not reread fails.
		BridgeApp.updateCheckFlag = BridgeApp.playViewBgImgPtr = BridgeApp.bidButtonsConf = BridgeApp.autoPurgeKeep = BridgeApp.myBidSys = -1;
		BridgeApp.cardSizeScale = BridgeApp.titleTextSize = BridgeApp.viewerTextScale = -1f;
		BridgeApp.soloGameScoreMethod = -1;
		// Only the two array slots the settings test changed are spoilt.
		BridgeApp.dealEnginePairHcp[0] = BridgeApp.dealEngineMyDist[2] = -1;
		BridgeApp fresh = new BridgeApp();
		// Application.attach is called by reflection with the running app's base context, so the
		// new instance reads the same preference files and database.
		ReflectionHelpers.callInstanceMethod(android.app.Application.class, fresh, "attach",
				ClassParameter.from(Context.class, ((ContextWrapper) app).getBaseContext()));
		// onCreate is where the preferences are read back into the statics.
		fresh.onCreate();
	}

	private static Deal deal(int set, int no, long created) {
		Deal d = new Deal();
		// Deals card c to hand c % 4 at slot c / 4; for example, card 5 goes to hand 1 at slot 1,
		// giving each hand 13 cards.
		for (int c = 0; c < 52; c++) d.hands[c % 4][c / 4] = (byte) c;
		d.deckSet = set;
		d.deckNo = no;
		d.createdAt = created;
		return d;
	}

	/** Taps Exit; its System.exit is caught by a security manager so the purge runs through the app's own path. Returns the exit status, null if it did not exit. */
	private static Integer clickExit(MainActivity main) {
		Integer status = null;
		SecurityManager sm = new SecurityManager() {
			// Every permission check is allowed, so installing and removing the manager themselves
			// are not refused.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				// The exit is turned into an exception carrying "exit " and the code, which the
				// click's call chain carries back to clickExit.
				throw new SecurityException("exit " + code);
			}
		};
		System.setSecurityManager(sm);
		try {
			// Row 4 of the main menu is Exit.
			clickRow(main, 4);
		} catch (SecurityException e) {
			// substring(5) skips the five characters of "exit ", so "exit 0" gives 0.
			status = Integer.valueOf(e.getMessage().substring(5));
		} finally {
			// Removed in finally so that later tests can exit normally.
			System.setSecurityManager(null);
		}
		return status;
	}
}
