package net.syribex.android.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.syribex.android.bridge.localhost.Player;
import net.syribex.android.bridge.localhost.ServerController;

/**
 * Bluetooth side of the local game server: listens on the server controller's RFCOMM service
 * UUID and hands each client that connects to a new Player of the game server.
 */
public class BluetoothHost implements Runnable {
	private final ServerController controller;

	private BluetoothServerSocket serverSocket = null;

	public BluetoothHost(ServerController controller) {
		this.controller = controller;
	}

	/**
	 * Start listening, unless already listening. Without Bluetooth, or with Bluetooth off, it
	 * does nothing.
	 */
	public synchronized void start() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || serverSocket != null)
			return;
		try {
			serverSocket = adapter.listenUsingRfcommWithServiceRecord("SyriBex Server", ServerController.SERVICE_UUID);
			new Thread(this, "BluetoothHost").start();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public synchronized void stop() {
		if (serverSocket != null) {
			try {
				serverSocket.close(); // ends the accept() of the thread
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			serverSocket = null;
		}
	}

	public void run() {
		BluetoothServerSocket listening = serverSocket;
		try {
			while (listening != null) {
				BluetoothSocket socket = listening.accept();
				new Player((BridgeApp) controller.getApplication(), new DataInputStream(socket.getInputStream()),
						new DataOutputStream(socket.getOutputStream())).start();
			}
		} catch (IOException ex) {
			// Stopped, or Bluetooth was turned off
		}
		synchronized (this) {
			if (serverSocket == listening) {
				if (listening != null) {
					try {
						listening.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				serverSocket = null;
			}
		}
	}
}
