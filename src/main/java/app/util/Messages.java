package app.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One message of the local game server's protocol: a command number and a text payload. The
 * client (localhost MessageThread) and the server side of a user (localhost Player) write and
 * read messages in this one form.
 */
public final class Messages {
	/**
	 * Client to server: the payload is the user's name.
	 */
	public static final int LOGIN = 1;

	/**
	 * Server to client: the game starts, the payload is "table,seat" of the user.
	 */
	public static final int START = 2;

	public final int cmd;
	public final String payload;

	private Messages(int cmd, String payload) {
		this.cmd = cmd;
		this.payload = payload;
	}

	public static Messages create(int cmd, String payload) {
		return new Messages(cmd, payload);
	}

	/**
	 * Reads the next message, blocking until it has arrived.
	 */
	public static Messages read(DataInputStream in) throws IOException {
		int cmd = in.readInt();
		return new Messages(cmd, in.readUTF());
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(cmd);
		out.writeUTF(payload);
		out.flush();
	}
}
