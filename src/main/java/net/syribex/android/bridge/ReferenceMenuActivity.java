/*
 * Shows a fixed reference menu of nine entries, each a map with icon, title and description, in
 * the order they are added here. For each entry but the last, the map goes through
 * ListHelper.putAndNewMap along with its description and the list, and whatever map it returns
 * receives the next entry's fields; the last entry is added directly. MenuItemAdapter binds the
 * three keys to the item views, and MenuClickListener, built with code 2, handles taps.
 */
package net.syribex.android.bridge;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import app.ui.MenuClickListener;
import app.ui.MenuItemAdapter;
import bridge.bidding.ListHelper;

import java.util.ArrayList;
import java.util.HashMap;

import net.syribex.android.free.bridge.R;

public class ReferenceMenuActivity extends Activity 
{
	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mainmenu);
		
		ListView listView = (ListView) this.findViewById(R.id.mainMenu);
		
		ArrayList menuItems = new ArrayList();
		HashMap map = new HashMap();
		map.put("icon", R.drawable.ic_menu_book_question);
		map.put("title", getString(R.string.user_manual));
		map = ListHelper.putAndNewMap(map, "desc", getString(R.string.user_manual_desc), menuItems, map);

		
		// Five entries share this icon and title and differ only in their description strings.
		map.put("icon", R.drawable.ic_robot_gray_48);
		map.put("title", getString(R.string.robot_bidding_sys));
		map = ListHelper.putAndNewMap(map, "desc", getString(R.string.robot_bidding_sys_desc), menuItems, map);

		map.put("icon", R.drawable.ic_robot_gray_48);
		map.put("title", getString(R.string.robot_bidding_sys));
		map = ListHelper.putAndNewMap(map, "desc", getString(R.string.robot_bidding_sys_acol_desc), menuItems, map);

		map.put("icon", R.drawable.ic_robot_gray_48);
		map.put("title", getString(R.string.robot_bidding_sys));
		map = ListHelper.putAndNewMap(map, "desc", getString(R.string.robot_bidding_sys_acol_eng_mod_desc), menuItems, map);

		map.put("icon", R.drawable.ic_robot_gray_48);
		map.put("title", getString(R.string.robot_bidding_sys));
		map = ListHelper.putAndNewMap(map, "desc", getString(R.string.robot_bidding_sys_precision_desc), menuItems, map);

		map.put("icon", R.drawable.ic_robot_gray_48);
		map.put("title", getString(R.string.robot_bidding_sys));
		map = ListHelper.putAndNewMap(map, "desc", getString(R.string.robot_bidding_sys_2over1_desc), menuItems, map);

		map.put("icon", R.drawable.pgp_keys_icon);
		map.put("title", getString(R.string.license_release_notes));
		map = ListHelper.putAndNewMap(map, "desc", getString(R.string.license_release_notes_desc), menuItems, map);

		map.put("icon", R.drawable.ic_hourglass);
		map.put("title", getString(R.string.old_release_notes));
		map = ListHelper.putAndNewMap(map, "desc", getString(R.string.old_release_notes_desc), menuItems, map);

		map.put("icon", R.drawable.ic_thumb_up);
		map.put("title", getString(R.string.acknowledgement));
        map.put("desc", getString(R.string.acknowledgement_desc));
        
		menuItems.add(map);
		
  		// The keys icon, title and desc map, in order, to the image, title and description views
  		// of each menu row.
  		MenuItemAdapter adapter = new MenuItemAdapter(this, menuItems, new String[]{"icon", "title", "desc"},
		                                              new int[]{R.id.mainMenuItemImage, R.id.mainMenuItemTitle, R.id.mainMenuItemDesc}, 7, false);
  		listView.setAdapter(adapter);
  		listView.setOnItemClickListener(new MenuClickListener(this, 2));
	}
}
