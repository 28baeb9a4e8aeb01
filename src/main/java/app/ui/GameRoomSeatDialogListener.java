/*
 * Handles a pick in the seat dialog for seat index of the current table. Item 0 does nothing. Item
 * 1 requests a robot: it is replaced by a fixed marker name and refused once the count of
 * participants with that name reaches boardsLimit. Any other item's text is sent as the name. The
 * packet carries the table id, the seat index, the seat's current participant and the new name.
 */
package app.ui;

import android.content.DialogInterface;

import app.util.PacketBuffer;
import app.util.PacketWriter;
import net.syribex.android.bridge.GameRoomActivity;

public final class GameRoomSeatDialogListener implements DialogInterface.OnClickListener {

	public final GameRoomActivity activity;
	public final int index;
	public GameRoomSeatDialogListener(final GameRoomActivity activity,final int index) {
		
		this.activity=activity;
		this.index=index;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// do nothing if canceled
		String value=activity.dialogItems[which];
		int active = which;
		if (active == 0)
			return;
		// robot request?

		if (active == 1) {
			final TournamentState tournamentState=activity.app.serverClient.connection.room.owner;
			if(tournamentState==null)
				return;
			// Counts participants equal to the marker; for example, with boardsLimit 2 and two
			// marker entries already present, a further robot request returns without sending.
			int playerRobotCount=0;
			for(int i=0;i<tournamentState.participants.size();i++){
				if("ROBOTTOBOR".equals(tournamentState.participants.get(i)))
					playerRobotCount++;
			}
			if(playerRobotCount>=tournamentState.boardsLimit)
				return;
			else
				value = "ROBOTTOBOR";
		} 

		// owner is checked again here because the non-robot path reaches this point without the
		// earlier check.
		if(activity.app.serverClient.connection.room.owner==null)
			return;
		final PacketBuffer buffer=new PacketBuffer(1,2,1);
    	buffer.resetCounts();
    	buffer.writeInt(activity.app.serverClient.connection.room.tableId);
    	buffer.writeInt(index);
    	// participants is read by seat index, so index must lie inside that list.
    	buffer.writeString((String) activity.app.serverClient.connection.room.owner.participants.get(index));	
    	buffer.writeString(value);
    	activity.app.serverClient.connection.sendBytes(PacketWriter.buildPacketWithBytes(1055,(byte)19,buffer));
	}

}
