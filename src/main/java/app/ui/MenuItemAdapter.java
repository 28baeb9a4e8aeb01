/*
 * Binds list rows from maps of values and picks each row's layout from a kind number. getView then
 * adds images, HTML titles or view scaling for some kinds. Scaling runs only when a row view is
 * first inflated, so recycled rows are not scaled twice.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import app.util.UiHelper;
import net.syribex.android.free.bridge.R;

public final class MenuItemAdapter extends SimpleAdapter {

	//特殊列表
	public final int layoutKind;
	
	/**
	 * The layout is always the main menu item, whatever layout or isMenu are passed; only
	 * layoutKind takes the layout number.
	 */
	public MenuItemAdapter(Context context, ArrayList<HashMap<String, Object>> data, String[] from, int[] to, int layout, boolean isMenu) {
		super(context, data, R.layout.mainmenuitem, from, to);
		layoutKind = layout;
	}
	
	/**
	 * Pair rows use kind 0, so getView binds them normally and scales each newly created row.
	 */
	public MenuItemAdapter(Context context, LinkedList<HashMap<String, String>> menu, String[] from, int[] to) {
		super(context, menu, R.layout.duppairitem, from, to);
		layoutKind = 0;
	}
	
	public MenuItemAdapter(Context context, ArrayList<HashMap<String, Object>> data, String[] from, int[] to, int layout) {
		super(context, data, MenuItemAdapter.getLayout(layout), from, to);
		layoutKind = layout;
	}
	
	/**
	 * Kinds 2 to 4 have their own layouts; every other kind, for example 1 or 5, falls back to the
	 * schedule item layout.
	 */
	private static int getLayout (int l) {
		switch (l) {
		case 2/* players */: return R.layout.playerlistitem;
		case 3/* rooms */: return R.layout.roomlistitem;
		case 4/* tables */: return R.layout.tablelistitem;
		default: return R.layout.selectscheduleitem;
		}
	}
	
	//自定义列表
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Kinds 1 and those above 9 reach the default branch and are bound with no scaling.
		switch(layoutKind) {
		case 0: {
			View result = super.getView(position, convertView, parent);
			
			//apply scaling only to newly created views
			if (convertView == null) {
				ViewGroup vg = (ViewGroup)result;
				UiHelper.applyScaling(vg);
			}
			return result;
		}
			
		case 2/* players */: {
			View r = super.getView(position, convertView, parent);
			// Player rows must hold a Bitmap under "level"; a missing "flag" shows the default
			// flag image instead.
			HashMap<String, Object> m = (HashMap<String, Object>)getItem(position);
			ImageView img=(ImageView)r.findViewById(R.id.imgLevel);
			img.setImageBitmap((Bitmap)m.get("level"));
			
			img=(ImageView)r.findViewById(R.id.imgPlayerFlag);
			if(m.get("flag")!=null) {
				img.setImageBitmap((Bitmap)m.get("flag"));
			}
			else img.setImageResource(R.drawable.un_flag);
			
			//title
			TextView t=(TextView)r.findViewById(R.id.txtPlayerTitle);
			String s=(String)m.get("title");
			// The title string is parsed as HTML, so markup in it is rendered rather than shown as
			// text.
			t.setText(Html.fromHtml(s));
			
			//apply scaling only to newly created views
			if (convertView == null) {
				ViewGroup vg = (ViewGroup)r;
				UiHelper.applyScaling(vg);
			}
			
			return r;
		}
		case 3/* rooms */:
		case 4/* tables */:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9: {
			View result = super.getView(position, convertView, parent);
			
			//apply scaling only to newly created views
			if (convertView == null) {
				ViewGroup vg = (ViewGroup)result;
				UiHelper.applyScaling(vg);
			}
			return result;
		}
		default:
			return super.getView(position, convertView, parent);
		} //end of switch
		
	}
	
}
