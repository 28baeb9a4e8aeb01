package net.syribex.android.bridge.localhost;

import app.util.Messages;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import net.syribex.android.free.bridge.R;

/**
 * A device row of the local client screen: connects to the game server of that device by
 * Bluetooth, on the server controller's service UUID, and logs in with the user name entered.
 */
public class DeviceClickListener implements AdapterView.OnItemClickListener, Runnable {
	private final LocalClientActivity activity;
	private BluetoothDevice device;
	private String userName;

	public DeviceClickListener(LocalClientActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		device = (BluetoothDevice) ((Map) activity.devices.get(position)).get("device");
		userName = ((EditText) activity.findViewById(R.id.txtLCUserName)).getText().toString();
		// A running scan slows the connection down
		activity.cancelScan();
		new Thread(this).start();
	}

	/**
	 * Connect off the UI thread
	 */
	public void run() {
		BluetoothSocket socket = null;
		try {
			socket = device.createRfcommSocketToServiceRecord(ServerController.SERVICE_UUID);
			socket.connect();
			MessageThread messageThread = new MessageThread(new DataInputStream(socket.getInputStream()),
					new DataOutputStream(socket.getOutputStream()));
			messageThread.start();
			messageThread.send(Messages.create(Messages.LOGIN, userName));
		} catch (IOException ex) {
			ex.printStackTrace();
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException closeEx) {
					closeEx.printStackTrace();
				}
			}
		}
	}
}
