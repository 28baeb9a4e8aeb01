/*
 * Handles a button press on a bid rule dialog, choosing the action by the mode given at
 * construction and not by the button pressed. Mode 0 shows a progress banner and starts a download
 * on a new thread; any other mode deletes bid rules and refreshes the rule count.
 */
package app.ui;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import net.syribex.android.bridge.BidRuleActivity;

/**
 * Click listener for the bid rule download and delete dialogs.
 */
public final class BidRuleClickListener implements DialogInterface.OnClickListener
{
	private static final int RULE_ACTION_DOWNLOAD = 0;
	
	public final int mode;
	public final BidRuleActivity activity;
	
	public BidRuleClickListener(BidRuleActivity activity, int mode)
	{
		this.mode = mode;
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Any mode other than 0 falls to the delete branch.
		switch (mode)
		{
			case RULE_ACTION_DOWNLOAD:
			{
				activity.adBanner.spinner.setIndeterminate(false);
				activity.adBanner.messageView.setText("0%\nDownloading...");
				activity.adBanner.container.setVisibility(View.VISIBLE);
				activity.adBanner.spinner.setIndeterminate(false);
				activity.adBanner.spinner.setProgress(0);
				
				// The activity itself is the Runnable, so the download runs in its run method off
				// the UI thread.
				Thread download_thread = new Thread(activity, "BidRuleDownloadThread");
				download_thread.start();
				
				dialog.dismiss();
				break;
			}
			
			default:
			{
				SQLiteDatabase db = (SQLiteDatabase)activity.ruleStore.db;
				// Only rows whose sys_id is 0 are removed; other rows stay.
				db.execSQL("DELETE FROM bridge_bid_rule WHERE sys_id = 0");
				
				activity.updateRuleCount();
				dialog.dismiss();
				break;
			}
		}
	}
}
