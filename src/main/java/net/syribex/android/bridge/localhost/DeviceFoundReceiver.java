package net.syribex.android.bridge.localhost;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds each Bluetooth device that the scan finds to the device list of the local client screen,
 * in the same form as the paired devices.
 */
public class DeviceFoundReceiver extends BroadcastReceiver {
	private final LocalClientActivity activity;

	public DeviceFoundReceiver(LocalClientActivity activity) {
		this.activity = activity;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onReceive(Context context, Intent intent) {
		if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			for (int i = 0; i < activity.devices.size(); i++)
				if (device.equals(((Map) activity.devices.get(i)).get("device")))
					return; // Already listed, e.g. as a paired device
			HashMap deviceMap = new HashMap();
			deviceMap.put("item", device.getName() + "\n" + device.getAddress());
			deviceMap.put("device", device);
			activity.devices.add(deviceMap);
			activity.deviceAdapter.notifyDataSetChanged();
		}
	}
}
