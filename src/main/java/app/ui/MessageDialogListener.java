/*
 * Handles a choice from a list dialog built from MessageActivity.channelNames, with which used as
 * the index. In mode 0, a bracketed entry names a channel, which becomes the pending invite; any
 * other entry except "Cancel" sets the whisper target. In other modes, every entry except position
 * 0 sets the whisper target and adds that user to recent players.
 */
package app.ui;

import android.content.DialogInterface;

import net.syribex.android.bridge.MessageActivity;

public final class MessageDialogListener implements DialogInterface.OnClickListener
{
	public final int mode;
	public final MessageActivity activity;
	
	public MessageDialogListener(MessageActivity activity, int mode)
	{
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	    MessageActivity act = this.activity;
	    switch (mode)
	    {
	    case 0:
			String para = act.channelNames[which];
			if (! "Cancel".equals(para))
			{
				if (para.startsWith("["))
				{
					// The first and last characters are dropped. For example, "[Lobby]" becomes
					// "Lobby".
					String chanName = para.substring(1, para.length() - 1);
					ClubEntry chan = act._bridgeApp.serverClient.connection.session.findChannelByName(chanName);
					act._bridgeApp.serverClient.setPendingInvite(chan);
				}
				else
				{
					ChatUser user = ChatUser.findUserByName(para);
					act._bridgeApp.serverClient.setWhisperTarget(user);
				}
			}
			break;
			
	    default:
			para = act.channelNames[which];
			if (which != 0)
			{
				ChatUser user = ChatUser.findUserByName(para);
				act._bridgeApp.serverClient.setWhisperTarget(user);
				act._bridgeApp.serverClient.addRecentPlayer(ChatUser.findUserByName(para));
			}
			break;
	    }
	}  
}
