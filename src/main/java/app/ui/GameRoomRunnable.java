/*
 * Runnable for the game room in two variants. Kind 0 sends UI message (21, 32) through the app.
 * Any other kind re-enables the refresh room button, and any exception from that call is ignored.
 */
package app.ui;

import net.syribex.android.bridge.GameRoomActivity;

public final class GameRoomRunnable implements Runnable {
	public final int kind;
	public final GameRoomActivity activity;
	
	public GameRoomRunnable(GameRoomActivity activity, int kind) {
		this.kind=kind;
		this.activity=activity;
	}
    @Override
    public final void run() {
    switch (kind) {
		case 0:
	    	activity.app.sendUiMessage(21, 32, 0, null);
	    	break;
		default:
	        try {
	        	    activity.refreshRoomButton.setEnabled(true);           
	        }catch(Exception ex){}
    	break;
    	}
    }

}
