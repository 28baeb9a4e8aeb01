package net.syribex.android.bridge.localhost;

import app.util.Messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.syribex.android.bridge.BridgeApp;

/**
 * Server side of one user connected to the local game server, through the pipes of the local
 * client or a Bluetooth connection. The thread reads the user's messages; its name is the user's
 * name, taken from the login message, which also joins the user to the game server.
 */
public class Player extends Thread {
	/**
	 * Application object
	 */
	private BridgeApp app;

	private final DataInputStream in;
	private final DataOutputStream out;

	public Player(BridgeApp app, DataInputStream in, DataOutputStream out) {
		this.app = app;
		this.in = in;
		this.out = out;
	}

	@Override
	public void run() {
		GameServer server = BridgeApp.serverController.gameServer;
		try {
			while (true) {
				Messages message = Messages.read(in);
				if (message.cmd == Messages.LOGIN) {
					setName(message.payload);
					server.addPlayer(this);
				} else {
					System.out.println(getName() + ": " + message.cmd + "," + message.payload);
				}
			}
		} catch (IOException ex) {
			// The user closed the connection or was disconnected
		} finally {
			server.removePlayer(this);
			close();
		}
	}

	/**
	 * Send a message to the user
	 */
	public synchronized void send(Messages message) {
		try {
			message.write(out);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Disconnect the user. Closing the output ends the client's reading; the interrupt ends a
	 * read of this thread that waits on a pipe.
	 */
	public void close() {
		try {
			out.close();
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		interrupt();
	}
}
