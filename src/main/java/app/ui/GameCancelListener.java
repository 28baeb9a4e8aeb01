package app.ui;

import android.content.DialogInterface;

import net.syribex.android.bridge.SoloGameActivity;

public final class GameCancelListener implements DialogInterface.OnCancelListener {

	public final int kind;
	public final Object owner;

	public GameCancelListener(Object o, int k) {
    	kind = k;
		owner=o;
    }
	
	@Override
	public final void onCancel(DialogInterface arg0) {
		// Kind 0 expects a DupPairDialog owner; every other kind casts owner to SoloGameActivity.
		switch(kind) {
	        case 0: {
	        	DupPairDialog dlg=(DupPairDialog)owner;
	        	dlg.dismiss();
				dlg.release();
	        	break;
	        }
		default:
			SoloGameActivity root = (SoloGameActivity)owner;
			// Busy and the dialog are cleared before the mode is restored and event 1002 is sent.
			root.game.busy=false;
			root.dialog.dismiss();
			root.dialog=null;
			root.game.deal.mode = root.game.options.getMode();
	        root.game.deal.sendEvent(1002, root.game.eventData);
	        break;
		}
	}

}
