/*
 * Handles a button press for several dialogs. kind chooses the action, and the types of context
 * and payload depend on that kind. The actions are: start a background update, ignore a chat user,
 * jump a game viewer forward, resume a saved solo board, or store the current version code under
 * the preference key eula_.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.widget.EditText;

import app.util.PacketWriter;
import bridge.bidding.Contestant;
import bridge.bidding.PbnGame;

import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.GameViewerActivity;
import net.syribex.android.bridge.InfoCenterActivity;
import net.syribex.android.bridge.SoloGameActivity;

public final class DialogClickHandler implements DialogInterface.OnClickListener {

	public final int kind;
	public final Object context;
	public final Object payload;

	public DialogClickHandler(Object context, Object payload, int index) {
		this.kind = index;
		this.context = context;
		this.payload = payload;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		Object context = this.context;
		Object payload = this.payload;
		switch (kind) {
		case 0: {
			
			// Passes this handler to BackgroundTask type 0, which reads context as the app and
			// payload as the Context for the install.
			BackgroundTask task = new BackgroundTask(this,0);
			task.start();
			dialog.dismiss();
		}
			break;
		case 1: {
			
			ChatController client = (ChatController) context;
			// Writes byte 2 into the outgoing buffer and sends it as a sized packet. The user's
			// label is then added locally only if it is not already listed, so the ignore list
			// holds no duplicates.
			client.outgoingPacket.writeByte((byte) 2);
			client.connection.sendBytes(PacketWriter.buildSizedPacket(1049, (byte) 15, (byte) 0, client.outgoingPacket));
			ChatUser user = (ChatUser) payload;
			if ((user != null) && (user.label != null) && (!client.connection.ignoredNames.contains(user.label))) {
				client.connection.ignoredNames.add(user.label);
				client.showHighlight(">> Player added to ignore list.");
			}

		}
			break;

		case 2: {
			GameViewerActivity viewer = (GameViewerActivity) context;
			Editable content = ((EditText) payload).getText();
			try {
				// Only 0 to 13 is accepted. The viewer is reset and then advanced totalRounds*4
				// times; for example, 3 gives 12 goNext calls. Non-numeric or out-of-range input
				// leaves the viewer as it was.
				int totalRounds = Integer.parseInt(content.toString());
				if ((totalRounds >= 0) && (totalRounds <= 13)) {
					viewer.resetGame();

					int i = 0;
					for (int j = totalRounds * 4; i < j; i++)
						viewer.goNext(false);
					viewer.refreshControls();
				}
			} catch (Exception exception) {
			}
			dialog.cancel();

		}
			break;

		case 3: {
			// Button 0 only closes the dialog. Any other index installs a new SoloController in
			// seat 1 and passes which minus 1 to restoreEntry.
			if (which == 0) {
				dialog.dismiss();
			} else {
				PbnGame entry = (PbnGame) payload;
				Contestant sg = entry.board;
				boolean completed = sg.deal.isBoardFinished();
				sg.finished = completed;

				InfoCenterActivity activity = (InfoCenterActivity) context;
				BridgeApp app = activity.app;
				app.seatPlayers[1] = new SoloController(app, 1, (byte) 99);
				((SoloController) activity.app.seatPlayers[1]).restoreEntry(sg, (byte) (which - 1));
				Intent i = new Intent();
				i.setClass(activity, SoloGameActivity.class);
				i.putExtra("id", 1);
				activity.startActivity(i);
				dialog.dismiss();
			}
		}
			break;

		default: {
			
			SharedPreferences.Editor editor = ((SharedPreferences) payload).edit();
			editor.putInt("eula_", ((ChannelManager) context).getPackageInfo2().versionCode);
			editor.commit();
			dialog.dismiss();
		}
			break;
		}
	}
}
