/*
 * Runs one fixed server action when a dialog button is pressed, chosen by the action id given at
 * construction, not by which button was clicked. Actions 0 and 1 read seat, table and player name
 * from the controller and go through the current session. The remaining actions send the
 * controller's shared outgoingPacket as the caller left it, with actions 2 and 3 first appending a
 * flag byte.
 */
package app.ui;

import android.content.DialogInterface;

import app.util.PacketBuffer;
import app.util.PacketWriter;

// Dialog button actions for ChatController, selected by action id.
public final class DialogClickHandler2 implements DialogInterface.OnClickListener {

	public final ChatController controller;

	public final int action;

	public DialogClickHandler2(ChatController chatController, int actionId) {
		this.action = actionId;
		this.controller = chatController;
	}

	@Override
	public final void onClick(DialogInterface dlg, int btnNo) {
		switch (action) {
		case 0:
			ChannelManager session0 = controller.app.serverClient.connection.session;
			PacketBuffer pkt0 = (PacketBuffer) session0.eula;
			// The session's reusable buffer is cleared first so that earlier writes do not carry
			// into this packet.
			pkt0.resetCounts();
			pkt0.writeInt(controller.seatIndex);
			pkt0.writeInt(controller.tableNumber);
			pkt0.writeString(controller.playerName);
			((BridgeConnection) session0.context).sendBytes(PacketWriter.buildSizedPacket(38,
					(byte) 8, (byte) -1, pkt0));
			dlg.dismiss();
			break;
		case 1:
			ChannelManager session1 = controller.app.serverClient.connection.session;
			session1.joinChannel(controller.seatIndex, controller.playerName, controller.tableLabel);
			dlg.dismiss();
			break;
		case 2:
			// Actions 2 and 3 differ only in this byte, 1 or 0.
			controller.outgoingPacket.writeByte((byte) 1);
			controller.connection.sendBytes(PacketWriter.buildSizedPacket(1049, (byte) 15,
					(byte) 0, controller.outgoingPacket));
			break;
		case 3:
			controller.outgoingPacket.writeByte((byte) 0);
			controller.connection.sendBytes(PacketWriter.buildSizedPacket(1049, (byte) 15,
					(byte) 0, controller.outgoingPacket));
			break;
		case 4:
			controller.connection.sendBytes(PacketWriter.buildSizedPacket(44, (byte) 2,
					(byte) 0, controller.outgoingPacket));
			// The user id is the first int already held in outgoingPacket. The label is added to
			// the ignore list only once, so a repeat sends the packet but shows no message.
			if (ChatUser.getUserById(controller.outgoingPacket.ints[0]) != null
					&& ChatUser.getUserById(controller.outgoingPacket.ints[0]).label != null
					&& !controller.connection.ignoredNames.contains(ChatUser.getUserById(controller.outgoingPacket.ints[0]).label)) {
				controller.connection.ignoredNames.add(ChatUser.getUserById(controller.outgoingPacket.ints[0]).label);
				controller.showHighlight(">> Player added to ignore list.");
			}
			break;
		case 5:
			controller.connection.sendBytes(PacketWriter.buildSizedPacket(44,
					(byte) 1, (byte) 0, controller.outgoingPacket));
			break;
		// Any other id, negative ones included, sends the same request code as actions 4 and 5,
		// with 0 in place of their 2 or 1.
		default:
			controller.connection.sendBytes(PacketWriter.buildSizedPacket(44,
					(byte) 0, (byte) 0, controller.outgoingPacket));
			break;
		}
	}
}
