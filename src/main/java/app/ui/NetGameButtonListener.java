package app.ui;

import android.view.View;

import net.syribex.android.bridge.NetGameActivity;

/**
 * Mode 0 accepts the pending claim and other modes reject it. Both then set claimStage to 1 and
 * close the dialog, clearing the reference.
 */
public final class NetGameButtonListener implements View.OnClickListener
{
	public final int mode;
	public final NetGameActivity activity;
	
	public NetGameButtonListener(NetGameActivity activity, int mode)
	{
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
	    NetGameActivity act = this.activity;
	    switch (mode)
	    {
	    case 0:
	    	act.player.sendClaimReply(act.player.pendingSeat, true);
			act.player.claimStage = 1;
			act.dialog.dismiss();
			act.dialog = null;
			break;
			
	    default:
	    	act.player.sendClaimReply(act.player.pendingSeat, false);
			act.player.claimStage = 1;
			act.dialog.dismiss();
			act.dialog = null;
			break;
			
	    }
	}  
}
