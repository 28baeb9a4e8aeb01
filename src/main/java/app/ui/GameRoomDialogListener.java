/*
 * Click handler for game room dialogs, with kind picking the dialog. Most kinds either send a
 * table action byte through sendTableAction or open the schedule dialog. Kind 8 sends
 * pendingRoomId in a 1052 packet and stamps lastRoomSwitchTime. Kind 9 leaves the room and resets
 * the chat client. Kind 10 sends a packet naming the user in the chosen item. Kind 11 turns a Join
 * or Watch item into a seat packet for the selected table.
 */
package app.ui;

import android.content.DialogInterface;

import app.util.Entity;
import app.util.PacketBuffer;
import app.util.PacketWriter;
import bridge.bidding.Deal2;
import net.syribex.android.bridge.GameRoomActivity;

public final class GameRoomDialogListener implements DialogInterface.OnClickListener{
	
	public final int kind;
	public final GameRoomActivity activity;
	
	public GameRoomDialogListener(GameRoomActivity activity,int kind) {
		this.kind=kind;
		this.activity=activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) { 	
		switch (kind) {
		case 0:
			activity.sendTableAction((byte) 4);
			break;	
		case 1:
			activity.showScheduleDialog();
			break;
		case 2:
			activity.sendTableAction((byte) 5);
			break;
		case 3:
			activity.sendTableAction((byte) 3);
			break;
		case 4:
			activity.showScheduleDialog();
			break;
		case 5:
			activity.sendTableAction((byte) 3);
			break;
		case 6:
			activity.showScheduleDialog();
			break;
		case 7:
			activity.sendTableAction((byte) 7);
			break;
		case 8:{
			BridgeConnection connection = activity.app.serverClient.connection;
			int tableId = activity.pendingRoomId;
			// -1 marks no pending room; in that case nothing is sent, but the switch time is still
			// stamped and the dialog closed.
			if(tableId!=-1){
			 final PacketBuffer buffer=connection.buffer;
		    	buffer.resetCounts();
		    	buffer.writeInt(tableId);
		    	connection.sendBytes(PacketWriter.buildSizedPacket(1052,(byte) 7,(byte) -1,buffer));
			}
		
			activity.lastRoomSwitchTime= System.currentTimeMillis();
			dialog.dismiss();
			break;
		}
		case 9:{
			activity.leaveRoom();
			ChatController client = activity.app.serverClient;
			if (client != null)
				client.reset();
			dialog.dismiss();    		
			break;
		}
		case 10:
			final String value = activity.dialogItems[which];
			// Item 0 sends nothing. Other items are user names looked up through ChatUser, and a
			// name that is not found also sends nothing.
			if (which != 0) {
				Entity h = ChatUser.findUserByName(value);
				if (h != null) {
					final PacketBuffer buffer=new PacketBuffer(1,2,1);
					buffer.resetCounts();
					buffer.writeByte(activity.app.serverClient.connection.self.channel.type);
					buffer.writeInt(activity.app.serverClient.connection.self.id);
					// Payload order: own channel type, own id, target user id.
					buffer.writeInt(h.id);
					activity.app.serverClient.connection.sendBytes(PacketWriter.buildSizedPacket(43,(byte)0,(byte)0,buffer));
				}
			}
			break;
		case 11:{
			// Labeled block: every break seat skips the sending and goes straight to the shared
			// dismiss below.
			seat: {
				// canceled
				if (which == 0) {
					break seat;
				}
				final int tableIndex = activity.tableKey(activity.selectedTable);
				if (tableIndex == -1)
					break seat;// table is not here any more
				final String action = activity.dialogItems[which];
				// send seat packet 
				BridgeConnection client = activity.app.serverClient.connection;
				if (client.self.channel != null) {// skip if we are in a seat
					break seat;
				}
				Channel h = client.room.getSlot(tableIndex);
				if (h != null) {
					synchronized (h) {
						byte actionByte = 0;
						if (action.startsWith("Join"))
							actionByte = 0;
						else if (action.startsWith("Watch"))
							actionByte = 1;
						else
							break seat;
						// Scans the four directions in order and sends the first whose name
						// follows a space in the label. For example, a label containing " " +
						// DIRECTIONS[2] sends seat 2. At most one packet is sent, and the action
						// buttons are disabled after it.
						for (byte i = 0; i < 4; i++) {
							if (action.contains(" " + Deal2.DIRECTIONS[i])) {
								activity.app.serverClient.connection.
										sendBytes(PacketWriter.buildTriplePacket(actionByte, (byte) 1, i, tableIndex));
								activity.disableActionButtons();
								break;
							}
						}
					}
				}
			}
			dialog.dismiss();
			break;
		}
		case 12:
			activity.sendTableAction((byte) 1);
			break;
		case 13:
			activity.showScheduleDialog();
			break;
		case 14:
			activity.sendTableAction((byte) 2);
			break;
		default:
			activity.showScheduleDialog();
			
		}
	}
}
