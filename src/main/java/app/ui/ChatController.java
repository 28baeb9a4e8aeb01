/*
 * Keeps the chat log as HTML, the recent whisper targets and chat history, and the current server
 * connection, and reports each change to BridgeApp through sendUiMessage with a message code. The
 * message helpers wrap escaped text in a coloured font tag and pass it to appendHtml, which
 * prepends it to logBuffer and forwards it. Invite and whisper targets are stored on the
 * connection, so those calls, like sendChat with empty text, need connection to be set. reset
 * disconnects and clears every buffer.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;

import app.util.BridgeConstants;
import app.util.PacketBuffer;
import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.LoginActivity;

// Chat controller: owns the server connection, log buffer and channel/player lists;
// forwards updates to BridgeApp.
public final class ChatController {

	public static String appVersion = "0.0.0";

	public final String[] badWords = new String[] { "damn", "diu", "fuck", "shit", "asshole" };

	public final BridgeApp app;

	public BridgeConnection connection = null;

	public final StringBuilder logBuffer;

	public final ArrayList recentPlayers;

	public final LinkedList recentWhispers;

	public final LinkedList chatHistory;

	public String lastMessage;

	public final PacketBuffer outgoingPacket;

	public int tableNumber;

	public int seatIndex;

	public String playerName;

	public String tableLabel;

	public LoginActivity loginActivity;

	public static final String COLOR_YELLOW = "#FFFF00";

	public static final String COLOR_CYAN = "#99FFFF";

	public static final String COLOR_BLUE = "#00BFF3";

	public static final String COLOR_RED = "#FF0000";

	static {
		Color.rgb(0, 0, 0);
		Color.rgb(0, 255, 0);
	}

	public ChatController(Context context) {
		lastMessage = null;
		logBuffer = new StringBuilder();
		recentPlayers = new ArrayList();
		recentWhispers = new LinkedList();
		chatHistory = new LinkedList();
		outgoingPacket = new PacketBuffer(80, 80, 80);
		// The context must be the BridgeApp instance, or the cast throws.
		app = (BridgeApp) context;
		try {
			PackageInfo pkgInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			// appVersion is static, so each new controller overwrites it; a missing package falls
			// back to the default.
			appVersion = pkgInfo.versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			appVersion = "0.0.0";
		}
	}

	public final void setPendingInvite(ClubEntry entry) {
		// After either setter, exactly one of pendingInviteId and pendingInviteSeat is -1, which
		// marks which kind of target is active.
		connection.pendingInviteId = -1;
		connection.pendingInviteSeat = entry.index;
		sendChat("[" + entry.name + "]: ");
	}

	public final void setWhisperTarget(ChatUser user) {
		connection.pendingInviteId = user.id;
		connection.pendingInviteSeat = -1;
		sendChat("To: " + user.label);
	}

	public final void addRecentPlayer(ChatUser user) {
		try {
			synchronized (recentWhispers) {
				if (!recentWhispers.contains(user.label)) {
					// Evicting before adding caps recentWhispers at five labels. The evicted label
					// is also removed from chatHistory, which keeps the two lists in step.
					if (recentWhispers.size() > 4) {
						String oldest = (String) recentWhispers.getLast();
						chatHistory.remove(oldest);
						recentWhispers.removeLast();
					}
					recentWhispers.addFirst(user.label);
					// Labels starting with a bracket go to the end of chatHistory; all others go
					// to the front.
					if (user.label.startsWith("[")) {
						chatHistory.add(user.label);
					} else {
						chatHistory.add(0, user.label);
					}
				}
			}
		} catch (Exception e) {
			// ignore
		}
	}

	public final void reset() {
		if (connection != null) {
			connection.disconnect();
		}
		connection = null;
		logBuffer.setLength(0);
		recentPlayers.clear();
		recentWhispers.clear();
		chatHistory.clear();
		// Code 16 tells the app's UI handler that the chat state was cleared.
		app.sendUiMessage(16, 0, 0, null);
	}

	public final void sendChat(String text) {
		if (text == null) {
			text = "";
		}
		// A null or empty text becomes a table or lobby prefix, which requires connection to be
		// non-null.
		if (text.equals("")) {
			// Channel state 2 means the player is at a table
			if (connection.self != null && connection.self.channel != null
					&& connection.self.channel.state == 2) {
				text = "[Table]";
			} else {
				text = "[Lobby]";
			}
		}
		// Code 8 hands the text to the app's UI handler.
		app.sendUiMessage(8, 0, 0, text);
	}

	public final void sendSeatUpdate(boolean partnerPresent) {
		try {
			app.sendUiMessage(9, partnerPresent ? 1 : 0, 0, app.gameRoomActivity.startGameButton);
		} catch (Exception e) {
			// ignore
		}
	}

	public final void showError(String text) {
		appendHtml("<font color=" + COLOR_RED + ">[Error]: " + htmlText(text) + "</font>");
	}

	public final void showErrorFrom(String text, String sender) {
		if (sender == null || sender.length() == 0) {
			showError(text);
		} else {
			appendHtml("<font color=" + COLOR_RED + ">[Error] [" + htmlText(sender) + "]: " + htmlText(text) + "</font>");
		}
	}

	public final void logPlayerMessage(String text) {
		try {
			// A null connection, player or channel, or an out-of-range type, throws inside the
			// try, so the message is silently dropped.
			showHighlight("[" + BridgeConstants.channelTypeNames[connection.self.channel.type] + "]: " + text);
		} catch (Exception e) {
			// ignore
		}
	}

	public final void appendHtml(String html) {
		synchronized (logBuffer) {
			// Entries are prepended, so the oldest text sits at the end. Once the buffer passes
			// 2048 chars it is cut to 1536 before the new entry goes in; for example, 2100 chars
			// lose their last 564.
			if (logBuffer.length() > 2048) {
				logBuffer.setLength(1536);
			}
			logBuffer.insert(0, html + "<br/>");
			// Only the new fragment, without the break tag, goes to the UI; logBuffer keeps the
			// accumulated history.
			app.sendUiMessage(7, 0, 0, html);
		}
	}

	public final void showNotice(String text) {
		appendHtml("<font color=" + COLOR_BLUE + ">" + htmlText(text) + "</font>");
	}

	public final void showHighlight(String text) {
		appendHtml("<font color=" + COLOR_YELLOW + ">" + htmlText(text) + "</font>");
	}

	private static String htmlText(String text) {
		// Escapes markup characters so user text shows literally inside the font tag; null shows
		// as the word null.
		return text == null ? "null" : TextUtils.htmlEncode(text);
	}
}
