/*
 * Shows the online-game menu as a list of five rows: login, settings, monthly ranking, annual
 * ladder and pair ranking. Each row is a map holding an icon, a title and a description.
 * MenuItemAdapter binds those three keys to the three views of a row, and MenuClickListener with
 * mode 1 handles taps by list position.
 */
package net.syribex.android.bridge;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import app.ui.MenuItemAdapter;
import app.ui.MenuClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.syribex.android.free.bridge.R;

/**
 *  The menu of the online game: login, settings and rankings.
 */
public class NetGameMenuActivity extends Activity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mainmenu);

		final ListView listView = (ListView) findViewById(R.id.mainMenu);

		// List order sets each row's position, which is what the click listener receives.
		final ArrayList<HashMap<String, Object>> mainMenuItems = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> itemMenuItem = new HashMap<String, Object>();
		itemMenuItem.put("icon", R.drawable.connect_globe_icon);
		itemMenuItem.put("title", this.getString(R.string.online_game_login));
		itemMenuItem.put("desc", this.getString(R.string.online_game_login_desc));
		mainMenuItems.add(itemMenuItem);
		
		itemMenuItem = new HashMap<String, Object>();
		itemMenuItem.put("icon", R.drawable.ic_menu_manage);
		itemMenuItem.put("title", this.getString(R.string.online_game_setting));
		itemMenuItem.put("desc", this.getString(R.string.online_game_setting_desc));
		mainMenuItems.add(itemMenuItem);
		
		itemMenuItem = new HashMap<String, Object>();
		itemMenuItem.put("icon", R.drawable.ic_menu_month);
		itemMenuItem.put("title", this.getString(R.string.monthly_ranking));
		itemMenuItem.put("desc", this.getString(R.string.monthly_ranking_desc));
		mainMenuItems.add(itemMenuItem);

		itemMenuItem = new HashMap<String, Object>();
		itemMenuItem.put("icon", R.drawable.ic_menu_trophy);
		itemMenuItem.put("title", this.getString(R.string.annual_ladder));
		itemMenuItem.put("desc", this.getString(R.string.annual_ladder_desc));
		mainMenuItems.add(itemMenuItem);
		
		itemMenuItem = new HashMap<String, Object>();
		itemMenuItem.put("icon", R.drawable.ic_menu_cc);
		itemMenuItem.put("title", this.getString(R.string.pair_ranking));
		itemMenuItem.put("desc", this.getString(R.string.pair_ranking_desc));
		mainMenuItems.add(itemMenuItem);

		// The key array and the view id array pair up by index: "icon" goes to the image, "title"
		// to the title and "desc" to the description.
		listView.setAdapter(new MenuItemAdapter(this, mainMenuItems, new String[] { "icon", "title", "desc" },
				new int[] { R.id.mainMenuItemImage, R.id.mainMenuItemTitle, R.id.mainMenuItemDesc }, 6, false));

		listView.setOnItemClickListener(new MenuClickListener(this,1));
	}
}
