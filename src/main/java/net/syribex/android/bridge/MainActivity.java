/*
 * Shows the main menu: a five-entry list driven by MenuItemAdapter and MenuClickListener, plus a
 * grid of shortcut buttons whose clicks all come back to onClick. onCreate builds the list, then
 * compares the current time with a date parsed from BridgeApp.bridgeDataVersion. Once that date
 * has passed it shows a non-cancelable dialog and returns before any listener is attached.
 * Otherwise it may start a background update check, shows release notes through ChannelManager,
 * fits the shortcut grid to the screen width and wires each shortcut to this activity.
 */
package net.syribex.android.bridge;

import app.util.UiHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.GridLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.ui.ExitClickListener;
import app.ui.MenuClickListener;
import app.ui.BackgroundTask;
import app.ui.SoloController;
import app.ui.ChannelManager;
import app.ui.MenuItemAdapter;

import app.lorvedex.LorveDexSession;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.syribex.android.bridge.lorvedex.LorveDexMainActivity;
import net.syribex.android.free.bridge.R;

public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * Set from getApplication() in onCreate, so it is only usable after onCreate has run.
	 */
	public BridgeApp _bridgeApp;

	@Override
	public void onClick(View component) {
		// Each branch looks the view up again by id and compares by identity, so only the exact
		// button from the current layout matches.
		if (component == (View) findViewById(R.id.shortcutonlineg)) {
			// The online, solot, solop, quiz and info-center shortcuts are gated on this static
			// flag; when it is false the app's network-access dialog is shown and no screen opens.
			if (BridgeApp.networkAccessFlag) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, LoginActivity.class);
				MainActivity.this.startActivity(intent);
			} else {
				BridgeApp.showNetworkAccessDialog(MainActivity.this);
			}
		} else if (component == (View) findViewById(R.id.shortcutsolot)) {
			if (BridgeApp.networkAccessFlag) {
				if (_bridgeApp != null) {
					// A LorveDexSession is created once and kept on the application, so returning
					// to this shortcut reuses the existing session.
					if (_bridgeApp.soloSettings == null) {
						_bridgeApp.soloSettings = new LorveDexSession(_bridgeApp);
					}
				}
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, LorveDexMainActivity.class);
				MainActivity.this.startActivity(intent);
			} else {
				BridgeApp.showNetworkAccessDialog(MainActivity.this);
			}
		} else if (component == (View) findViewById(R.id.shortcutsolop)) {
			if (BridgeApp.networkAccessFlag) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, SolopActivity.class);
				MainActivity.this.startActivity(intent);
			} else {
				BridgeApp.showNetworkAccessDialog(MainActivity.this);
			}
		} else if (component == (View) findViewById(R.id.shortcutsolog)) {
			// Seat 0 always gets a fresh SoloController, replacing any earlier one, before
			// SoloGameActivity opens with extra "id" set to 0.
			_bridgeApp.seatPlayers[0] = new SoloController(_bridgeApp, 0);
			// nextDeal is only called up front when the solo score method is 0.
			if (BridgeApp.soloGameScoreMethod == 0) {
				((SoloController) _bridgeApp.seatPlayers[0]).nextDeal();
			}

			Intent intent = new Intent();
			intent.setClass(MainActivity.this, SoloGameActivity.class);
			intent.putExtra("id", 0);
			MainActivity.this.startActivity(intent);
		} else if (component == (View) findViewById(R.id.shortcutquiz)) {
			if (BridgeApp.networkAccessFlag) {
				Uri uri = Uri
						.parse("https://servlet.quizhost.example/game/bridge/quiz_mobile.jsp?page=quizsummary");
				// The link is handed to whatever app can view it; any exception from
				// startActivity, for example when no app handles the link, is ignored and the menu
				// stays as it is.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					MainActivity.this.startActivity(intent);
				} catch (Exception e) {
				}
			} else {
				BridgeApp.showNetworkAccessDialog(MainActivity.this);
			}
		} else if (component == (View) findViewById(R.id.shortcutinfocenter)) {
			if (BridgeApp.networkAccessFlag) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, InfoCenterActivity.class);
				MainActivity.this.startActivity(intent);
			} else {
				BridgeApp.showNetworkAccessDialog(MainActivity.this);
			}
		} else if (component == (View) findViewById(R.id.shortcutuisettings)) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, UISettingsActivity.class);
			MainActivity.this.startActivity(intent);
		} else if (component == (View) findViewById(R.id.shortcutgamerecords)) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, RecordBrowserActivity.class);
			MainActivity.this.startActivity(intent);
		} else if (component == (View) findViewById(R.id.shortcutscorecalculator)) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, ScoreCalculatorActivity.class);
			MainActivity.this.startActivity(intent);
		} else if (component == (View) findViewById(R.id.shortcutgamebuilder)) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, GameBuilderActivity.class);
			MainActivity.this.startActivity(intent);
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this._bridgeApp = (BridgeApp) this.getApplication();
		this.setContentView(R.layout.mainmenu);
		// Stores this activity in the application's mainActivity field.
		_bridgeApp.mainActivity = this;
		ListView listView = (ListView) findViewById(R.id.mainMenu);
		ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();

		// Each entry is a map whose "icon", "title" and "desc" keys line up by position with the
		// three view ids passed to the adapter below.
		HashMap<String, Object> prepared = new HashMap<String, Object>();
		prepared.put("icon", R.drawable.ic_menu_mobile_game);
		prepared.put("title", this.getString(R.string.local_game));
		prepared.put("desc", this.getString(R.string.local_game_desc));
		listItems.add(prepared);
		prepared = new HashMap<String, Object>();
		prepared.put("icon", R.drawable.ic_menu_allfriends);
		prepared.put("title", this.getString(R.string.online_game));
		prepared.put("desc", this.getString(R.string.online_game_desc));
		listItems.add(prepared);
		prepared = new HashMap<String, Object>();
		prepared.put("icon", R.drawable.books);
		prepared.put("title", this.getString(R.string.references));
		prepared.put("desc", this.getString(R.string.references_desc));
		listItems.add(prepared);
		prepared = new HashMap<String, Object>();
		prepared.put("icon", R.drawable.ic_menu_preferences);
		prepared.put("title", this.getString(R.string.tools));
		prepared.put("desc", this.getString(R.string.tools_desc));
		listItems.add(prepared);
		prepared = new HashMap<String, Object>();
		prepared.put("icon", R.drawable.ic_menu_logout);
		prepared.put("title", this.getString(R.string.exit_app));
		prepared.put("desc", this.getString(R.string.exit_app_desc));
		listItems.add(prepared);

		ListAdapter adapter = new MenuItemAdapter(this, listItems, new String[] { "icon", "title", "desc" },
				new int[] { R.id.mainMenuItemImage, R.id.mainMenuItemTitle, R.id.mainMenuItemDesc }, 5, false);
		listView.setAdapter(adapter);
		Calendar calendar = Calendar.getInstance();
		int year = 0;
		int month = 0;
		int day = 0;

		// The version string is split on commas into year, month and day fields, and 2000 is added
		// to the first field to form the year.
		String[] dateVersion = BridgeApp.bridgeDataVersion.split(",");
		try {
			year = Integer.parseInt(dateVersion[0]) + 2000;
			month = Integer.parseInt(dateVersion[1]);
			day = Integer.parseInt(dateVersion[2]);
			// The calendar is only changed after all three fields parse; if any parse fails it
			// keeps the time it was created at.
			calendar.set(year, month, day);
		} catch (Exception e4) {
		}
		// When the current time is past the parsed date, the dialog's buttons are the only way on;
		// returning skips the item listener, update check, release notes and shortcuts.
		if (Calendar.getInstance().getTimeInMillis() > calendar.getTimeInMillis()) {
			new AlertDialog.Builder(MainActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.prompt_confirm_title).setMessage(R.string.expiry_notice).setCancelable(false)
					.setPositiveButton(R.string.update, new ExitClickListener(MainActivity.this, 1))
					.setNegativeButton(R.string.quit, new ExitClickListener(MainActivity.this, 0)).show();
			return;
		}

		listView.setOnItemClickListener(new MenuClickListener(MainActivity.this, 0));

		// auto-check for update
		if (BridgeApp.updateCheckFlag != 0) {
			long time = System.currentTimeMillis();
			// updateCheckFlag is a number of days; with 7 the interval is 7 × 86,400,000 =
			// 604,800,000 ms. The 1000L literal keeps the multiplication in long so large day
			// counts don't overflow int.
			if (BridgeApp.updateLastCheckTime + BridgeApp.updateCheckFlag * 1000L * 60 * 60 * 24 <= time) {
				BackgroundTask task = new BackgroundTask(this, 3);
				task.start();
			}
		}
		// show release notes
		ChannelManager channelManager = new ChannelManager(this);
		channelManager.channels = getString(R.string.app_name);
		channelManager.eula = UiHelper.readAssetText(this, "release_note.txt");
		channelManager.showEulaDialog(false);
		// load shortcut buttons
		GridLayout grid = (GridLayout) findViewById(R.id.shortcutsview);
		new GridLayout.LayoutParams();
		Display _display = getWindowManager().getDefaultDisplay();
		int deviceWPx = _display.getWidth();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Screen width is converted to dp; a non-positive density would make that division
		// meaningless, so the raw pixel width is used instead.
		float deviceW = deviceWPx / dm.density;
		if (dm.density <= 0) {
			deviceW = deviceWPx;
		}
		float recommendedShortcutWidth = 58.0f;
		// Shortcuts are laid out at 58 dp each. For a 360 dp screen: 360 / 58 gives 6 columns, 360
		// − 348 = 12 dp is left, and 12 / 7 ≈ 1.71 dp becomes each left margin.
		int recommendedColumn = (int) (deviceW / recommendedShortcutWidth);
		float remainingWidthDp = deviceW - recommendedColumn * recommendedShortcutWidth;
		float marginWidth = remainingWidthDp / (recommendedColumn + 1);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View v = null;
			// A margin below 1 dp, such as 0 dp on a 348 dp screen, is reset to zero instead of
			// being applied.
			if (marginWidth >= 1.0f) {
				v = grid.getChildAt(i);
				int pixel = UiHelper.dpToPx(marginWidth, this);
				if (v.getLayoutParams() instanceof MarginLayoutParams) {
					MarginLayoutParams p = (MarginLayoutParams) v.getLayoutParams();
					p.setMargins(pixel, 0, 0, 0);
					v.requestLayout();
				}
			} else {
				v = grid.getChildAt(i);
				if (v.getLayoutParams() instanceof MarginLayoutParams) {
					MarginLayoutParams p = (MarginLayoutParams) v.getLayoutParams();
					p.setMargins(0, 0, 0, 0);
					v.requestLayout();
				}
			}
		}
		// The column count is set after the margins so the grid lays out the resized children in
		// the computed number of columns.
		grid.setColumnCount(recommendedColumn);
		findViewById(R.id.shortcutsview).setVisibility(View.VISIBLE);
		findViewById(R.id.shortcutonlineg).setOnClickListener(this);
		findViewById(R.id.shortcutsolot).setOnClickListener(this);
		findViewById(R.id.shortcutsolop).setOnClickListener(this);
		findViewById(R.id.shortcutsolog).setOnClickListener(this);
		findViewById(R.id.shortcutquiz).setOnClickListener(this);
		findViewById(R.id.shortcutinfocenter).setOnClickListener(this);
		findViewById(R.id.shortcutuisettings).setOnClickListener(this);
		findViewById(R.id.shortcutgamerecords).setOnClickListener(this);
		findViewById(R.id.shortcutscorecalculator).setOnClickListener(this);
		findViewById(R.id.shortcutgamebuilder).setOnClickListener(this);
	}
}
