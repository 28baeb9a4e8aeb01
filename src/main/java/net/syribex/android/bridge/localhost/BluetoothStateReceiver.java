package net.syribex.android.bridge.localhost;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.free.bridge.R;

/**
 * Reacts to Bluetooth being turned on or off: enables the Bluetooth button again, lets the
 * Bluetooth host listen once Bluetooth is on, and refreshes the server controller screen.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {
	private final ServerControllerActivity activity;

	public BluetoothStateReceiver(ServerControllerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
			activity.findViewById(R.id.btnSCBluetooth).setEnabled(true);
			if (state == BluetoothAdapter.STATE_ON && BridgeApp.serverController != null && BridgeApp.serverController.bluetoothHost != null)
				BridgeApp.serverController.bluetoothHost.start();
			activity.refreshStatus();
		}
	}
}
