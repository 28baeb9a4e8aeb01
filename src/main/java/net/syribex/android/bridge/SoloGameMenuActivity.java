/*
 * Shows the solo-play menu as a list of four entries: play, settings, tournament and practice.
 * Each entry is a map of icon resource, title and description, which MenuItemAdapter binds to the
 * item's image and two text views. Item clicks go to a MenuClickListener built with 3, so the
 * order entries are added here sets the positions that listener receives.
 */
package net.syribex.android.bridge;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.ui.MenuClickListener;
import app.ui.MenuItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.syribex.android.free.bridge.R;

public class SoloGameMenuActivity extends Activity {
	
	public BridgeApp app;

	//========================= Activity methods ===========================
	@SuppressWarnings("unchecked")
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object must be a BridgeApp, or this cast throws.
		app = (BridgeApp)getApplication();
		setContentView(R.layout.mainmenu);
		final ListView mainMenu = (ListView) findViewById(R.id.mainMenu);

		// Positions 0 to 3 follow the order of the add calls below; reordering them changes which
		// action each position triggers.
		final ArrayList<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> m1 = new HashMap<String, Object>();
		m1.put("icon", R.drawable.ic_menu_contact);
		m1.put("title", getString(R.string.solo_game));
		m1.put("desc", getString(R.string.solo_game_play));
		menuItems.add(m1);
		
		m1 = new HashMap<String, Object>();
		m1.put("icon", R.drawable.ic_menu_manage);
		m1.put("title", getString(R.string.solo_game_setting));
		m1.put("desc", getString(R.string.solo_game_setting_desc));
		menuItems.add(m1);
		
		m1 = new HashMap<String, Object>();
		m1.put("icon", R.drawable.ic_menu_solo_tournament);
		m1.put("title", getString(R.string.solo_tournament));
		m1.put("desc", getString(R.string.solo_tournament_desc));
		menuItems.add(m1);
		
		m1 = new HashMap<String, Object>();
		m1.put("icon", R.drawable.weight);
		m1.put("title", getString(R.string.solo_practice));
		m1.put("desc", getString(R.string.solo_practice_desc));
		menuItems.add(m1);

		String devId = BridgeApp.devId;
		
		// The key array and the view id array pair up by index: icon to image, title and desc to
		// the two text views.
		final ListAdapter adapter = new MenuItemAdapter(this, menuItems,
				new String[] { "icon", "title", "desc" }, new int[] {
						R.id.mainMenuItemImage, R.id.mainMenuItemTitle,
						R.id.mainMenuItemDesc }, 8, false);
		mainMenu.setAdapter(adapter);
		mainMenu.setOnItemClickListener(new MenuClickListener(this, 3));
	}
}
