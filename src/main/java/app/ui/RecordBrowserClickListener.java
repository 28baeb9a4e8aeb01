/*
 * Handles clicks in the record browser's dialogs, with the mode given at construction choosing the
 * dialog. Mode 0 confirms deleting every loaded record; any other mode is the item menu, where the
 * clicked index picks an entry of activity.menuItems and its text is matched against localized
 * labels for cancel, delete, view and retry. Delete and bulk delete refresh the activity's list;
 * view opens GameViewerActivity; retry replaces the menu with a seat picker.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import bridge.bidding.Contestant;
import net.syribex.android.bridge.GameViewerActivity;
import net.syribex.android.bridge.RecordBrowserActivity;
import net.syribex.android.free.bridge.R;

/**
 * Click listener for the record browser dialogs.
 */
public final class RecordBrowserClickListener implements DialogInterface.OnClickListener
{	
	public final int mode;
	public final RecordBrowserActivity activity;
	
	public RecordBrowserClickListener(RecordBrowserActivity activity, int mode)
	{
		this.mode = mode;
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		switch (mode)
		{
			case 0:
			{
				// Deletes each record in the activity's list by its own deck set and deck number
				// before refreshing once.
				for (int i=0; i<activity.records.size(); i++)
					activity.database.deleteDeck(((Contestant)activity.records.get(i)).deckSet, ((Contestant)activity.records.get(i)).deckNo);
				activity.refreshList();
				dialog.dismiss();
				break;
			}
			
			default:
			{
				// which indexes menuItems, so the menu must have been built from that same array.
				String selectedMenuItem = activity.menuItems[which];
				
				// cancel --------------------------------------------------------------------
				if (selectedMenuItem.equals(activity.getString(R.string.cancel)))
				{
					dialog.dismiss();
				}
				// delete --------------------------------------------------------------------
				else if (selectedMenuItem.equals(activity.getString(R.string.delete)))
				{
					try 
					{
						// Passes the fixed deck set value -1000 rather than the record's own; any
						// exception is dropped and the list is still refreshed.
						activity.database.deleteDeck(-1000, ((Contestant)activity.records.get(activity.selectedPosition)).deckNo);
					}
					catch (Exception exp) {}
					
					activity.refreshList();
					dialog.dismiss();
				}
				// view ----------------------------------------------------------------------
				else if (selectedMenuItem.equals(activity.getString(R.string.view)))
				{
					Intent intent = new Intent();
					intent.setClass(activity, GameViewerActivity.class);
					intent.putExtra("game_key_type", "db");
					// The key joins deck set, deck number and creation time with commas; deck set
					// 3, number 17 and time 1000 give "3,17,1000".
					intent.putExtra("game_key", 
							Integer.toString(((Contestant)activity.records.get(activity.selectedPosition)).deckSet) + "," +
							Integer.toString(((Contestant)activity.records.get(activity.selectedPosition)).deckNo) + "," +
							Long.toString(((Contestant)activity.records.get(activity.selectedPosition)).createdAt));
					// The menu dialog is left open while the viewer starts.
					activity.startActivity(intent);
				}
				// retry  --------------------------------------------------------------------
				else if (selectedMenuItem.equals(activity.getString(R.string.retry)))
				{
					dialog.dismiss();
					AlertDialog.Builder menuBuilder = new AlertDialog.Builder(activity);
					menuBuilder.setTitle("Retry: Select Seat");
					// Item 0 is Cancel and items 1 to 4 are the seats, handled by an
					// ActionClickListener2 built with this listener and mode 3.
					menuBuilder.setItems(new CharSequence[] {"Cancel", "North", "East", "South", "West"}, 
							new ActionClickListener2(this, 3));
					AlertDialog menu = menuBuilder.create();
					menu.show();
				}
				
				break;
			}
		}		
	}
}
