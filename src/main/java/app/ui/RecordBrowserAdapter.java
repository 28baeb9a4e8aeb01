/*
 * Binds record rows through SimpleAdapter, then passes the game result text through
 * BridgeApp.colorSuitSymbols with the activity's suit icons so its suit symbols are drawn as
 * styled text.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.RecordBrowserActivity;
import net.syribex.android.free.bridge.R;
import app.util.UiHelper;

/**
 * Simple adapter that renders suit symbols in the game result column.
 */
public final class RecordBrowserAdapter extends SimpleAdapter
{
	public final RecordBrowserActivity activity;
	
	public RecordBrowserAdapter(RecordBrowserActivity activity, Context context, ArrayList data, String[] from, int[] to)
	{
		super(context, data, R.layout.recordbrowserlistitem, from, to);
		this.activity = activity;
	}
	
	@Override
	public final View getView(int position, View row, ViewGroup parent) 
	{
		View returnValue = super.getView(position, row, parent);
		
		// Text size is applied only to a newly inflated row; recycled rows keep the size set when
		// they were built.
		if (row == null)
            UiHelper.applyTextSizeRecursive((ViewGroup)returnValue, BridgeApp.defaultTextSize, false);
		
		// game result color
		TextView tv = (TextView)returnValue.findViewById(R.id.recordBrowserListItemGameResult);
		// This is done on each bind because SimpleAdapter sets the plain text again every time.
		tv.setText(BridgeApp.colorSuitSymbols(tv.getText().toString(), activity.suitIcons));
		
		return returnValue;
	}
}
