/*
 * Builds the tools menu: four rows, each a map with an icon resource, title and description, shown
 * in a ListView through MenuItemAdapter. Taps are handled by a MenuClickListener built with this
 * activity and the value 4. The rows are added in a fixed order: interface settings, game records,
 * score calculator, game builder.
 */
package net.syribex.android.bridge;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import app.ui.MenuItemAdapter;
import app.ui.MenuClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.syribex.android.free.bridge.R;

public class ToolMenuActivity extends Activity {
	
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainmenu);
		ListView lv = (ListView) findViewById(R.id.mainMenu);
		
		// Each row uses the same three keys, "icon", "title" and "desc", which the adapter below
		// looks up.
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> table;
		
		table = new HashMap<String, Object>();
		table.put("icon", R.drawable.ic_menu_manage);
		table.put("title", getString(R.string.user_interface_settings));
		table.put("desc", getString(R.string.user_interface_settings_desc));
		list.add(table);
		
		table = new HashMap<String, Object>();
		table.put("icon", R.drawable.ic_menu_archive);
		table.put("title", getString(R.string.game_records));
		table.put("desc", getString(R.string.game_records_desc));
		list.add(table);
		
		table = new HashMap<String, Object>();
		table.put("icon", R.drawable.ic_menu_calculator);
		table.put("title", getString(R.string.score_calculator));
		table.put("desc", getString(R.string.score_calculator_desc));
		list.add(table);
		
		table = new HashMap<String, Object>();
		table.put("icon", R.drawable.ic_menu_gears);
		table.put("title", getString(R.string.game_builder));
		table.put("desc", getString(R.string.game_builder_desc));
		list.add(table);

		
		// Create a custom ListAdapter
        MenuItemAdapter adapter = new MenuItemAdapter(
        		this,
				list,
				new String[] { "icon", "title", "desc" },
				new int[] {
					R.id.mainMenuItemImage,
		            R.id.mainMenuItemTitle,
		            R.id.mainMenuItemDesc},
		        9,
		        false);
		
		// Set the adapter for the list view
		lv.setAdapter(adapter);
		
		// Set the list's click listener
		lv.setOnItemClickListener(new MenuClickListener(this, 4));
    }

    
}
