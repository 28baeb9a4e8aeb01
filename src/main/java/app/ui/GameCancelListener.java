/*
 * Reacts to a dialog being cancelled, with the constructor's kind choosing the path. Kind 0 closes
 * and releases a pair dialog. Any other kind treats the owner as the solo game activity and
 * resumes play from the hand's current player.
 */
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
		switch(kind) {
	        case 0: {
	        	// The owner must be a DupPairDialog when kind is 0, or this cast throws.
	        	DupPairDialog dlg=(DupPairDialog)owner;
	        	dlg.dismiss();
				dlg.release();
	        	break;
	        }
		default:
			SoloGameActivity root = (SoloGameActivity)owner;
			// A cancelled claim is rejected: the claim is cleared with its dialog and play goes on (1002).
			root.controller.claimPending=false;
			root.dialog.dismiss();
			root.dialog=null;
			root.controller.tableState.position = root.controller.hand.currentPlayer();
	        root.controller.tableState.postRequest(1002, root.controller.callback);
	        break;
		}
	}

}
