package net.syribex.android.bridge.localhost;

import app.util.Messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Client side of a connection to the local game server: the thread reads the server's messages
 * and send() writes the user's messages.
 */
public class MessageThread extends Thread {
	private final DataInputStream in;
	private final DataOutputStream out;

	public MessageThread(DataInputStream in, DataOutputStream out) {
		super("MessageThread");
		this.in = in;
		this.out = out;
	}

	@Override
	public void run() {
		try {
			while (true) {
				Messages message = Messages.read(in);
				System.out.println("Server: " + message.cmd + "," + message.payload);
			}
		} catch (IOException ex) {
			// The server closed the connection
			try {
				in.close();
			} catch (IOException ignored) {
			}
			try {
				out.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Send a message to the server
	 */
	public synchronized void send(Messages message) {
		try {
			message.write(out);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
