/*
 * Answers a claim prompt in a net game: mode 0 sends an accepting reply for the human seat, and
 * any other mode sends a rejecting one. Both then set playState to 1, dismiss the info dialog and
 * clear the activity's reference to it.
 */
package app.ui;

import android.view.View;

import net.syribex.android.bridge.NetGameActivity;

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
	    	act.player.sendClaimReply(act.player.humanSeat, true);
			act.player.playState = 1;
			act.infoDialog.dismiss();
			act.infoDialog = null;
			break;
			
	    default:
	    	act.player.sendClaimReply(act.player.humanSeat, false);
			act.player.playState = 1;
			act.infoDialog.dismiss();
			act.infoDialog = null;
			break;
			
	    }
	}  
}
