/*
 * Reacts to spinner selections in two screens. Mode 0 stores the chosen bid-button type on
 * BidButtonsConfActivity and rebuilds the BidPanel preview inside its frame. Other modes update
 * the balance caption and amount in GameRoomActivity's new-table dialog. The amount is either the
 * player's own balance or the gold of the club badge whose tag matches the selected text.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.ByteUtils;
import net.syribex.android.bridge.BidButtonsConfActivity;
import net.syribex.android.bridge.GameRoomActivity;
import net.syribex.android.free.bridge.R;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener
{
	public final int mode;
	public final Activity activity;
	
	public SpinnerSelectionListener(Activity activity, int mode)
	{
		this.mode = mode;
		this.activity = activity;
	}
    
	private final void ignoreDeselected(AdapterView parent)
	{
		
	}
	
	private final void ignoreSelected(AdapterView parent)
	{
		
	}

	@Override
	public final void onItemSelected(AdapterView parent, View view, int pos, long id)
	{
		Activity act = this.activity;
	    switch (mode)
	    {
	    case 0:
		    BidButtonsConfActivity bidButtonConfigActivity = ((BidButtonsConfActivity)act);
		    // selectedType is set before the panel is built because the BidPanel constructor reads
		    // it.
		    bidButtonConfigActivity.selectedType = pos;
			FrameLayout bidButtonsView = (FrameLayout)bidButtonConfigActivity.findViewById(R.id.biddingButtonsView);
			if (bidButtonsView != null)
			{
				// The old preview is removed so the frame holds only the new panel, which config
				// now points to.
				if (bidButtonsView.getChildCount() > 0)
					bidButtonsView.removeAllViews();
				BidPanel bidPanel = new BidPanel(bidButtonConfigActivity, bidButtonConfigActivity.selectedType);
				bidButtonConfigActivity.config = bidPanel;
				bidButtonsView.addView(bidPanel.panel);
			}
			break;
			
	    default:
			GameRoomActivity gameRoomActivity = ((GameRoomActivity)act);
			TextView sbBalanceCaption = (TextView) gameRoomActivity.newTableDialog.findViewById(R.id.txtBalanceCaption);
			TextView sbBalance = (TextView) gameRoomActivity.newTableDialog.findViewById(R.id.txtBalance);
			
			// With no selected view, neither the caption nor the amount changes.
			if (view != null)
			{
				String memo = ((TextView)view).getText().toString();
				if (memo.equals("SyriBex"))
				{
					int bal = 0;
					sbBalanceCaption.setText(ByteUtils.replaceArg1(act.getString(R.string.balance), act.getString(R.string.my)));
					try
					{
						bal = gameRoomActivity.app.serverClient.connection.self.balance;
						// Balances are held in hundredths. For example, 12345 is shown as "123.45
						// gold".
						sbBalance.setText((String.format("%.2f", (float)bal / (float)100)) + " gold");
					}
					catch (Exception e)
					{
					}
				}
				else
				{
					// club's
					sbBalanceCaption.setText(ByteUtils.replaceArg1(act.getString(R.string.balance), act.getString(R.string.club)));
					try
					{
						int bal = 0;
						// The first badge whose tag equals the selected text wins; if none
						// matches, bal stays 0 and "0.00 gold" is shown.
						for (int j = 0; j < gameRoomActivity.app.serverClient.connection.self.badges.length; j ++)
							if (memo.equals(gameRoomActivity.app.serverClient.connection.self.badges[j].tag))
							{
								bal = gameRoomActivity.app.serverClient.connection.self.badges[j].gold;
								break;
							}
						sbBalance.setText((String.format("%.2f", (float)bal / (float)100)) + " gold");
					}
					catch (Exception e)
					{						
					}
				}
			}
			break;
	    }
	}

	@Override
	public final void onNothingSelected(AdapterView parent)
	{
		// No mode reacts when the selection is cleared.
		switch (mode)
		{
		default:
			break;			
	    }
	}
  
}
