/*
 * Runs the chat screen: it shows the chat log and a recent-player list, and turns each send into a
 * packet on the server connection held by BridgeApp.serverClient. A send is dropped if it contains
 * a listed bad word; otherwise slash commands (join, leave, chatwho, invite, ignore, debug) become
 * their own packets and plain text goes to the pending channel, the pending whisper target, the
 * current table or the general chat, in that order. The pending targets live on the connection and
 * are restored in onCreate. The activity stores itself in BridgeApp.messageActivity and clears
 * that reference on finish or destroy only while it still points here.
 */
package net.syribex.android.bridge;

import app.util.ByteUtils;
import app.util.Entity;
import app.util.PacketBuffer;
import app.util.PacketWriter;
import app.util.UiHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.MessageDialogListener;
import app.ui.MessageAdapter;
import app.ui.BridgeConnection;
import app.ui.GameCache;
import app.ui.ChatController;
import app.ui.ClubEntry;
import app.ui.ChannelManager;
import app.ui.ChatUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import net.syribex.android.free.bridge.R;

public class MessageActivity extends Activity implements View.OnClickListener {
	/**
	 * Holds the items of whichever choice dialog was last opened, in the order shown.
	 */
	public String[] channelNames;
	public BridgeApp _bridgeApp;
	public ArrayList messageList;
	public MessageAdapter adapter;
	// text shortcuts and the emoji shown for them
	public final String[][] emoticons = { { ":D", "\ud83d\ude03", "S" }, { ";)", "\ud83d\ude09", "S" },
			{ ":)", "\ud83d\ude0a", "S" }, { ":(", "\ud83d\ude1e", "S" }, { ":?", "\ud83d\ude1a", "S" },
			{ ":P", "\ud83d\ude1c", "S" }, { ":o", "\ud83d\ude31", "S" }, { ":x", "\ud83d\ude37", "S" } };

	/**
	 * Clears the application's reference only if it still points at this instance, so a newer chat
	 * screen stays registered, then finishes.
	 */
	public final void releaseAndFinish() {
		if (this._bridgeApp.messageActivity == this) {
			this._bridgeApp.messageActivity = null;
		}
		this.finish();
	}

	public final void refreshMessages() {
		BridgeApp _bridgeApp = (BridgeApp) this.getApplicationContext();
		TextView messageBox = (TextView) this.findViewById(R.id.messageIn);
		messageBox.setTextColor(Color.rgb(0, 255, 0));
		// The whole log buffer is rendered as HTML each time, replacing the previous text.
		messageBox.setText(Html.fromHtml(_bridgeApp.serverClient.logBuffer.toString()));
		if (this.adapter != null) {
			this.adapter.notifyDataSetChanged();
		}
	}

	public final void showWhisperDialog() {
		ArrayList receivers = new ArrayList();
		// "Cancel" is always the first item, so room users start at index 1.
		receivers.add("Cancel");
		GameCache roomList = this._bridgeApp.serverClient.connection.room;
		// Without a room there are no users to list and no dialog is shown.
		if (roomList == null) { // return if not in room
			return;
		}
		// Iteration holds the room's lock so its entry map is not walked while other code holding
		// the same lock changes it.
		synchronized (roomList) {
			Iterator localUser = roomList.entries.entrySet().iterator();
			ChatUser user;
			while (localUser.hasNext()) {
				user = (ChatUser) ((Map.Entry) localUser.next()).getValue();
				// The user's own entry is skipped, so only other room members can be whispered to.
				if (user != null && user != this._bridgeApp.serverClient.connection.self) {
					receivers.add(user.label);
				}
			}
		}
		this.channelNames = new String[receivers.size()];
		receivers.toArray(this.channelNames);
		AlertDialog.Builder dialog = new AlertDialog.Builder(MessageActivity.this);
		dialog.setTitle("Whisper To");
		dialog.setItems(this.channelNames, new MessageDialogListener(
				MessageActivity.this, 1));
		dialog.create().show();
	}

	@Override
	public void onClick(View component) {
		BridgeConnection game = this._bridgeApp.serverClient.connection;
		ChatController controller = this._bridgeApp.serverClient;
		if (component.equals(this.findViewById(R.id.btnSendMsg))) {
			EditText msgOut = (EditText) this.findViewById(R.id.txtMsgOut);
			String input = msgOut.getText().toString();
			// An empty field sends nothing and leaves the pending targets unchanged.
			if (input.length() <= 0) {
				return;
			}
			for (int i = 0; i < this._bridgeApp.serverClient.badWords.length; i++) {
				// Spaces are removed and the text lowercased before matching, so "B a D" is
				// checked as "bad". On a match the field and lastMessage are cleared and nothing
				// is sent.
				String tempMsg = input.replaceAll(" ", "");
				tempMsg = tempMsg.toLowerCase();
				int foundListIndex = tempMsg
						.indexOf(this._bridgeApp.serverClient.badWords[i]);
				if (foundListIndex > -1) { // Abort sending of message if found bad word
					msgOut.setText("");
					this._bridgeApp.serverClient.lastMessage = null;
					return;
				}
			}
			// Every '<' becomes the HTML entity &lt; before the text is parsed for commands or
			// sent.
			input = input.replaceAll("<", "&lt;");
			String[] arg = null;
			if (input.charAt(0) == '/') {
				if (input != null && input.charAt(0) == '/') {
					int k = ByteUtils.DEFAULT_VALUE;
					StringBuffer strBuilder = new StringBuffer(input);
					int compacted = 0;
					// Runs of spaces are collapsed one character at a time, e.g. "a   b" becomes
					// "a b", so split(" ") never yields empty arguments from doubled spaces.
					while ((compacted = strBuilder.indexOf("  ")) >= 0) {
						strBuilder.delete(compacted, compacted + 1);
					}
					String converted = strBuilder.toString();
					String command = null;
					// The command is the lowercased text between '/' and the first space of the
					// original input, so "/Join club" gives "join".
					if (input.indexOf(' ') != -1) {
						command = input.toLowerCase().substring(1,
								input.indexOf(' '));
					} else {
						command = input.toLowerCase().substring(1,
								input.length());
					}
					if (command.equals("join")) {
						/* Syntax: join [clubName [argument]] */
						arg = converted.split(" ", 3);
						// The limit of 3 keeps everything after the club name as one argument:
						// "/join club some text" gives club "club" and argument "some text".
						if (arg.length >= 3) {
							controller.connection.session.joinChannel(game.self.id, arg[1], arg[2]);
						} else if (arg.length == 2) {
							controller.connection.session.joinChannel(game.self.id, arg[1], "");
						} else if (arg.length == 1) {
							controller.connection.session.joinChannel(game.self.id, "", "");
						}
					} else if (command.equals("leave")) {
						// Syntax: leave clubName
						arg = converted.split(" ", 3);
						if (arg.length >= 2) {
							ChannelManager channelManager = controller.connection.session;
							String channelName = arg[1];
							/* Check if the club name is valid */
							ClubEntry club = channelManager
									.findChannelByName(channelName);
							// The channel name is checked against the local channel list before
							// anything is sent.
							if (club == null) {
								((BridgeConnection) channelManager.context).ui.showHighlight("Invalid chat channel!");
							} else {
								((PacketBuffer) channelManager.eula).resetCounts();
								((PacketBuffer) channelManager.eula).writeInt(((BridgeConnection) channelManager.context).myId);
								((PacketBuffer) channelManager.eula).writeString(channelName);
								((BridgeConnection) channelManager.context).sendBytes(PacketWriter
										.buildSizedPacket(38,
												(byte) 4,
												(byte) -1, (PacketBuffer) channelManager.eula));
							}
						}
					} else if (command.equals("chatwho")) {
						// Syntax: chatwho [clubName]
						arg = converted.split(" ", 3);
						ChannelManager channelManager;
						// Without a club name the request goes to the server, which requires a
						// level above 10; at 10 or below only an error is shown.
						if (arg.length == 1) {
							// no club named: send the request to the server
							channelManager = controller.connection.session;
							BridgeConnection context = (BridgeConnection) channelManager.context;
							if (context.self.level <= 10) {
								context.ui.showError("Insufficient privilege to use this command!");
							} else {
								((PacketBuffer) channelManager.eula).resetCounts();
								((PacketBuffer) channelManager.eula).writeInt(((BridgeConnection) channelManager.context).self.id);
								((BridgeConnection) channelManager.context).sendBytes(PacketWriter.buildSizedPacket(
										38,
										(byte) 11,
										(byte) -1, (PacketBuffer) channelManager.eula));
							}
						} else {
							// list named club
							channelManager = controller.connection.session;
							{
								/* Check if the club name is valid */
								String channelName = arg[1];
								ClubEntry club = channelManager
										.findChannelByName(channelName);
								if (club != null) {
									StringBuffer strBuilder2 = new StringBuffer(
											"Channel [" + channelName + "] member list:");
									ChatUser user = null;
									{
										ListIterator lit = club.members.listIterator(0);
										while (lit.hasNext()) {
											user = (ChatUser) lit
													.next();
											// The header ends with ':' but no space, so ": " only
											// exists once a member is appended; with members A and
											// B, where B's id equals club.rank, the text becomes
											// "Channel [x] member list: A, *B.".
											int compacted2 = strBuilder2.indexOf(": ");
											strBuilder2.append((compacted2 >= 0 ? "," : "") + " " + 
													(user.id == club.rank ? "*" : "")+ user.label);
										}
									}
									((BridgeConnection) channelManager.context).ui.showHighlight(strBuilder2
											.append(".").toString());
								} else {
									((BridgeConnection) channelManager.context).ui.showError("Invalid chat channel!");
								}
							}
						}
					} else if (command.equals("invite")) {
						// Syntax: invite {userName} {clubName}
						arg = converted.split(" ", 4);
						// Player and channel are required; a fourth split part is allowed but
						// ignored.
						if (arg.length >= 3) {
							// Invite a player into the club
							ChannelManager channelManager = controller.connection.session;
							String userName = arg[1];
							String channelName = arg[2];
							if (userName == null || userName.equals("")) {
								((BridgeConnection) channelManager.context).ui.showError("Invalid player!");
							} else {
								/* Check if the user has already been in named club */
								ClubEntry club = channelManager
										.findChannelByName(channelName);
								if (club == null) {
									((BridgeConnection) channelManager.context).ui.showError("Invalid chat channel!");
								} else {
									Entity user = null;
									boolean found = false;
									// The membership scan holds the club's lock, and a player
									// already in the channel is rejected without sending.
									synchronized (club) {
										ListIterator channelUsers = club.members
												.listIterator(0);
										while (channelUsers.hasNext()) {
											user = (ChatUser) channelUsers
													.next();
											if (user.label.equals(userName)) {
												found = true;
												break;
											}
										}
									}
									if (found) {
										((BridgeConnection) channelManager.context).ui.showError("Player is already in chat channel!");
									} else {
										user = ChatUser.findUserByName(userName);
										if (user == null) {
											((BridgeConnection) channelManager.context).ui.showError("Invalid player!");
										} else {
											// Identity comparison with the connection's own user
											// blocks inviting yourself.
											if (user == ((BridgeConnection) channelManager.context).self) {
												((BridgeConnection) channelManager.context).ui.showError("You can't invite yourself!");
											} else {
												((PacketBuffer) channelManager.eula).resetCounts();
												((PacketBuffer) channelManager.eula).writeInt(club.index);
												((PacketBuffer) channelManager.eula).writeInt(user.id);
												((PacketBuffer) channelManager.eula).writeInt(((BridgeConnection) channelManager.context).self.id);
												((BridgeConnection) channelManager.context).sendBytes(PacketWriter
														.buildSizedPacket(
																38,
																(byte) 7,
																(byte) -1,
																(PacketBuffer) channelManager.eula));
											}
										}
									}
								}
							}
						} else {
							controller.showError("Invalid format! Usage: /chatinvite <player> <channel>");
						}
					} else if (command.equals("ignore")) {
						// Syntax: ignore {user1}... | -clear {user1}... | -clearall
						arg = converted.split(" ");
						// The own label is written first, so every ignore packet starts with it
						// and the listed names follow.
						controller.outgoingPacket.resetCounts();
						controller.outgoingPacket.writeString(controller.connection.self.label);
						// Without arguments only the own label is sent; "-clear" with no names
						// sends nothing at all.
						if (arg.length == 1) {
							controller.connection.sendBytes(PacketWriter.buildSizedPacket(
									1053,
									(byte) 1, (byte) 0,
									controller.outgoingPacket));
						} else if (arg[1].equals("-clear")) {
							if (arg.length > 2) {
								for (int i = 2; i < arg.length; i++) {
									controller.outgoingPacket.writeString(arg[i]);
								}
								controller.connection.sendBytes(PacketWriter.buildSizedPacket(
										1053,
										(byte) 4, (byte) 0,
										controller.outgoingPacket));
							}
						} else if (arg[1].equals("-clearall")) {
							controller.connection.sendBytes(PacketWriter.buildSizedPacket(
									1053,
									(byte) 5, (byte) 0,
									controller.outgoingPacket));
						} else {
							// Any other first argument is treated as a name, so every argument
							// from index 1 on is sent as a name to ignore.
							for (int i = 1; i < arg.length; i++) {
								controller.outgoingPacket.writeString(arg[i]);
							}
							controller.connection.sendBytes(PacketWriter.buildSizedPacket(
									1053,
									(byte) 3,
									(byte) 0, controller.outgoingPacket));
						}
					} else if (command.equals("debug")) {
						// Syntax: debug {level}
						arg = converted.split(" ", 3);
						try {
							if (arg.length > 1) {
								// A number after /debug sets the local debug level; a parse
								// failure only shows a usage error.
								UiHelper.debugLevel = Integer
										.parseInt(arg[1]);
							}
						} catch (Exception e) {
							controller.showError("Invalid format! Usage: /debug <leve>");
						}
						// The debug command text is still sent as a chat message whether or not
						// the level parsed.
						game.sendBytes(PacketWriter.buildChatMessage(
								(byte) 0, converted));
					} else {
						// Unknown slash commands are passed to the server unchanged as chat
						// messages.
						game.sendBytes(PacketWriter.buildChatMessage(
								(byte) 0, converted));
					}
				}
			} else if (game.pendingInviteSeat >= 0) {
				ChannelManager channelManager = game.session;
				((PacketBuffer) channelManager.eula).resetCounts();
				((PacketBuffer) channelManager.eula).writeInt(game.pendingInviteSeat);
				((PacketBuffer) channelManager.eula).writeInt(((BridgeConnection) channelManager.context).myId);
				((PacketBuffer) channelManager.eula).writeString(input);
				((BridgeConnection) channelManager.context).sendBytes(PacketWriter.buildSizedPacket(
						38, (byte) 6,
						(byte) (((BridgeConnection) channelManager.context).myId), (PacketBuffer) channelManager.eula));
			} else if (game.pendingInviteId >= 0) {
				ChannelManager channelManager = game.session;
				Entity user = ChatUser.getUserById(game.pendingInviteId);
				// If the whisper target can no longer be found by id, nothing is sent, but the
				// field below is still cleared.
				if (user != null) {
					String label = user.label;
					((PacketBuffer) channelManager.eula).resetCounts();
					((PacketBuffer) channelManager.eula).writeInt(game.myId);
					((PacketBuffer) channelManager.eula).writeString(label);
					((PacketBuffer) channelManager.eula).writeString(input);
					((BridgeConnection) channelManager.context).sendBytes(PacketWriter.buildSizedPacket(
							38,
							(byte) 9,
							(byte) -1, (PacketBuffer) channelManager.eula));
				}
			} else if (game.self.channel != null && game.self.channel.state == 2) {
				game.sendBytes(PacketWriter.buildChatMessage(
						(byte) 1, input));
			} else {
				game.sendBytes(PacketWriter.buildChatMessage(
						(byte) 4, input));
			}
			// Reached after every send path, including slash commands, but not after an empty
			// input or a bad-word match, which return earlier.
			msgOut.setText("");
		} else if (component.equals((Button) this
				.findViewById(R.id.btnSelectChannelOut))) {
			// Both pending targets are reset before the channel list is offered, so the next send
			// goes to the table or general chat until a new choice is made.
			game.pendingInviteSeat = -1;
			game.pendingInviteId = -1;
			controller.sendChat("");
			if (this._bridgeApp.serverClient.chatHistory.size() != 0) {
				// The array is one longer than the history; toArray writes null after the last
				// copied entry, and that slot is then overwritten with "Cancel", so here it is the
				// last item rather than the first.
				this.channelNames = new String[this._bridgeApp.serverClient.chatHistory.size() + 1];
				this._bridgeApp.serverClient.chatHistory.toArray(this.channelNames);
				this.channelNames[this.channelNames.length - 1] = "Cancel";
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						MessageActivity.this);
				dialog.setTitle("Channel Output");
				dialog.setItems(this.channelNames, new MessageDialogListener(this, 0));
				dialog.create().show();
			}
		} else if (component.equals((Button) this
				.findViewById(R.id.btnSelectWhisperTo))) {
			this.showWhisperDialog();
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.message);
		this._bridgeApp = (BridgeApp) this.getApplicationContext();
		this._bridgeApp.messageActivity = this;
		((TextView) this.findViewById(R.id.messageIn)).setMovementMethod(new ScrollingMovementMethod());
		EditText msgOut = (EditText) this.findViewById(R.id.txtMsgOut);
		// A message left unsent when the previous chat screen closed is put back into the input
		// field.
		String previousMessage = this._bridgeApp.serverClient.lastMessage;
		// Restore previous chat message
		if (previousMessage != null) {
			msgOut.setText(previousMessage);
		}

		// A pending whisper target is restored before a pending channel, matching the priority
		// used when sending.
		if (this._bridgeApp.serverClient != null
				&& this._bridgeApp.serverClient.connection != null
				&& this._bridgeApp.serverClient.connection.pendingInviteId != -1) {
			this._bridgeApp.serverClient
					.setWhisperTarget(ChatUser
							.getUserById(this._bridgeApp.serverClient.connection.pendingInviteId));
		} else if (this._bridgeApp.serverClient != null
				&& this._bridgeApp.serverClient.connection != null
				&& this._bridgeApp.serverClient.connection.pendingInviteSeat != -1) {
			this._bridgeApp.serverClient
					.setPendingInvite(this._bridgeApp.serverClient.connection.session.findChannelById(this._bridgeApp.serverClient.connection.pendingInviteSeat));
		}
		((Button) this.findViewById(R.id.btnSendMsg)).setOnClickListener(this);
		((Button) this.findViewById(R.id.btnSelectChannelOut)).setOnClickListener(this);
		((Button) this.findViewById(R.id.btnSelectWhisperTo)).setOnClickListener(this);	
		
		ListView listView = (ListView) this.findViewById(R.id.MessageInList);
		// The field takes the same list object as the controller's recentPlayers, so the adapter
		// is given that shared list and refreshMessages can redraw it with notifyDataSetChanged.
		this.messageList = this._bridgeApp.serverClient.recentPlayers;
		this.adapter = new MessageAdapter(this, (ArrayList) this.messageList);
		listView.setAdapter(adapter);
		refreshMessages();
		UiHelper.scaleActivityText(this);
	}

	@Override
	public final void onDestroy() {
		// Save last entered message
		EditText editText = (EditText) this.findViewById(R.id.txtMsgOut);
		// The typed text is kept in lastMessage so the next onCreate can put it back.
		if (editText.toString().length() > 0) {
			this._bridgeApp.serverClient.lastMessage = editText.getText().toString();
		}

		if (this._bridgeApp.messageActivity != null && this._bridgeApp.messageActivity.equals(this)) {
			this._bridgeApp.messageActivity = null;
		}
		super.onDestroy();
	}

	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Only the back key is taken over; it unregisters this screen and finishes it, and
		// returning true stops further handling of the key.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		this.releaseAndFinish();
		return true;
	}
}
