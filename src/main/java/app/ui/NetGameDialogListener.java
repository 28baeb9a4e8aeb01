/*
 * Handles dialog choices in a net game by sending packets on the server connection. Mode 0 sends a
 * three-byte packet of -1, 0, 0 with the current channel id, and any exception is swallowed. Other
 * modes treat which as a join entry, except position 0, and send the chosen seat plus the player's
 * label as a sized packet.
 */
package app.ui;

import android.content.DialogInterface;

import app.util.PacketBuffer;
import app.util.PacketWriter;
import bridge.bidding.Deal2;
import net.syribex.android.bridge.NetGameActivity;

public final class NetGameDialogListener implements DialogInterface.OnClickListener
{
	public final int mode;
	public final NetGameActivity activity;
	
	public NetGameDialogListener(NetGameActivity activity, int mode)
	{
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	    NetGameActivity act = this.activity;
	    switch (mode)
	    {
	    case 0:
			try
			{
				BridgeConnection conn = act.app.serverClient.connection;
				conn.sendBytes(PacketWriter.buildTriplePacket((byte)-1, (byte)0, (byte)0, conn.self.channel.id));
			}
			catch (Exception e)
			{
				
			}
			break;
			
	    default:
			if (which != 0)
		    {
				// The second space-separated word must be a direction name. For example, "Table3
				// North" gives "North", which is looked up among the four DIRECTIONS; an entry
				// without a space throws ArrayIndexOutOfBoundsException.
				String[] items = act.joinNames[which].split(" ");
				PacketBuffer pktCs = new PacketBuffer(1, 2, 1);
				pktCs.resetCounts();
				String[] hands = Deal2.DIRECTIONS;
				int playHand = -1;
				for (int i = 0; i < 4; i ++)
					if (hands[i].equals(items[1]))
					{
						playHand = i;
						break;
					}
				// When no direction matches, playHand stays -1 and is written as the byte 0xFF.
				pktCs.writeByte((byte)playHand);
				pktCs.writeByte((byte)2);
				pktCs.writeString(act.app.serverClient.connection.self.label);
				BridgeConnection conn = act.app.serverClient.connection;
				conn.sendBytes(PacketWriter.buildSizedPacket(16, (byte)7, conn.self.seat, pktCs));
		    }
			break;
			
	    }
	}  
}
