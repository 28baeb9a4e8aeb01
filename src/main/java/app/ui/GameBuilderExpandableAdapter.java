/*
 * List adapter whose child rows host ready-made views stored in the child data under "Sub Item",
 * instead of views bound from text. Each child cell is a FrameLayout created by newChildView.
 * getChildView empties that frame and attaches the stored view, first detaching it from any
 * earlier parent. Group 0 expects a TableLayout, and groups 1 and 2 expect LinearLayouts.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.Map;

import net.syribex.android.bridge.GameBuilderActivity;
import net.syribex.android.free.bridge.R;

@SuppressWarnings({"unchecked"})
public final class GameBuilderExpandableAdapter extends SimpleExpandableListAdapter {

	public final GameBuilderActivity activity;
	
	public GameBuilderExpandableAdapter(GameBuilderActivity activity,Context context, ArrayList groupData, String[] keys, int[] members, ArrayList childrenData,int[] kutu) {
		// The child layout id is 0 because newChildView supplies the child frame itself. Groups
		// use simplelistitem1 bound through keys and members.
		super(context, groupData, R.layout.simplelistitem1, keys, members, childrenData, 0,
				null, kutu);
		this.activity=activity;
	}


	@Override
	public final View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView,
				parent);
		// to differentiate the rows
		Map child = (Map) getChild(groupPosition, childPosition);
		View ltSubItem = (View) child.get("Sub Item");
		// remove from old parent
		if (ltSubItem.getParent() != null) {
			// Android refuses to add a view that already has a parent. A stored view shown again
			// in another frame must therefore be detached from its old one first.
			ViewGroup vgParent = (ViewGroup) ltSubItem.getParent();
			vgParent.removeView(ltSubItem);
		}
		// set new content
		FrameLayout ii = (FrameLayout) v;
		ii.removeAllViews();
		if (groupPosition == 0) {
			ii.addView((TableLayout) ltSubItem);
		}
		else if (groupPosition == 1) {
			ii.addView((LinearLayout) ltSubItem);
			// The scroll view inside the cell is made non-focusable so it does not take focus away
			// from the list row.
			ltSubItem.findViewById(
					R.id.bidViewCellScrollView).setFocusable(
					false);
		}
		else if (groupPosition == 2) {
			ii.addView((LinearLayout) ltSubItem);
			ltSubItem.findViewById(
					R.id.playLogViewCellScrollView)
					.setFocusable(false);
		}
		
		return v;
	}


	@Override
	public final View newChildView(boolean isLastChild, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with no root and not attached; the list attaches the returned
		// frame itself.
		return inflater.inflate(R.layout.simplelistframelayout, null, false);
	}

}
