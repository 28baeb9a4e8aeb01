package net.syribex.android.bridge.localhost;

import app.util.ByteUtils;
import app.util.Messages;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.free.bridge.R;

/* 
 * Client controller activity class. The user can do these these things:
 *  
 *   - Make a local connection to an already started game server
 *   - Scan for nearby devices via Bluetooth
 *   - Send a command string to the server
 * 
 */
public class LocalClientActivity extends Activity implements View.OnClickListener {
	BluetoothAdapter				bluetoothAdapter				= null;

	SimpleAdapter					deviceAdapter;

	/**
	 * List of Bluetooth devices that could be connected to
	 */
	List							devices;

	/**
	 * Listener for when available Bluetooth devices are detected
	 */
	private final BroadcastReceiver	deviceFoundReceiver	= new DeviceFoundReceiver(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.localclient);

		devices = new ArrayList();
		// Each list entry is a map. Its "item" value is shown as the row text, and its "device"
		// value is kept for the click listener.
		deviceAdapter = new SimpleAdapter(this, devices, R.layout.simplelistitem2, new String[] {
				"item"
		}, new int[] {
				R.id.txtSimpleListItem
		});

		ListView deviceList = (ListView) findViewById(R.id.lstLCBTAvailableDevices);
		deviceList.setAdapter(deviceAdapter);
		deviceList.setOnItemClickListener(new DeviceClickListener(this));

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			if (bluetoothAdapter.isEnabled()) {
				refreshBondedDevices();
				findViewById(R.id.btnLCBTScan).setEnabled(true);
			} else {
				// The list of paired devices and the scan button wait for request 1001 to come
				// back with RESULT_OK in onActivityResult.
				bluetoothAdapter.enable();
				Intent turnOnBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(turnOnBT, 1001);
			}
		}

		findViewById(R.id.btnLCBTScan).setOnClickListener(this);

		Spinner conType = (Spinner) findViewById(R.id.LCConType);
		ArrayAdapter conTypeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, new String[] {
				"Local Connection", "Bluetooth Connection"
		});
		conTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Defaults to Bluetooth Connection (position 1) when no local server controller is running
		// in this process.
		conType.setAdapter(conTypeAdapter);
		conType.setSelection(BridgeApp.serverController == null ? 1 : 0);

		EditText txtLCUserName = (EditText) findViewById(R.id.txtLCUserName);
		txtLCUserName.setText(BridgeApp.loginName);

		findViewById(R.id.btnLCConnect).setOnClickListener(this);
		findViewById(R.id.txtLCOut).setOnClickListener(this);
		findViewById(R.id.btnLCSend).setOnClickListener(this);

		// Register the BroadcastReceiver for Bluetooth discoveries
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The receiver is registered here and unregistered in onDestroy, so the two calls must
		// stay paired.
		registerReceiver(deviceFoundReceiver, filter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001 && resultCode == RESULT_OK) { // Turn On Bluetooth Response
			refreshBondedDevices();
			findViewById(R.id.btnLCBTScan).setEnabled(true);
		}
	}

	/**
	 * Refresh the list of paired Bluetooth devices
	 */
	@SuppressWarnings("unchecked")
	public void refreshBondedDevices() {
		// Get a set of currently paired devices and handle each one
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		devices.clear();
		// An empty set leaves the list empty, and the adapter is still notified, so stale rows
		// disappear.
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				HashMap deviceMap = new HashMap();
				deviceMap.put("item", device.getName() + "\n" + device.getAddress()); // Get the device's name and the address
				deviceMap.put("device", device);
				devices.add(deviceMap);
			}
		}
		// This method is public and may run before the adapter exists, hence the null check.
		if (deviceAdapter != null)
			deviceAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v == findViewById(R.id.btnLCBTScan)) { // start or cancel the scan
			// The button label doubles as the scan state. "Scan" means idle, any other text means
			// discovery is running, and cancelScan restores "Scan".
			if (((Button) findViewById(R.id.btnLCBTScan)).getText().equals("Scan")) {
				((Button) findViewById(R.id.btnLCBTScan)).setText("Finding...");
				refreshBondedDevices();
				bluetoothAdapter.startDiscovery();
			} else {
				cancelScan();
			}
		} else if (v == findViewById(R.id.btnLCConnect)) { // Connect to the server
			Spinner conType = (Spinner) findViewById(R.id.LCConType);
			// If the item seleted is a Local Connection then start the local connection service
			if (conType.getSelectedItemPosition() == 0) {
				// A local connection needs the server controller in this same process. Pressing
				// again while the client is already running does nothing.
				if (BridgeApp.serverController == null) { // Server application is not running, cannot use local connection
					Toast.makeText(this, "Local server not found", Toast.LENGTH_SHORT).show();
				} else if (BridgeApp.localClient == null) { // Local connection is not started
					startLocalClientService();
				}
			}
		} else if (v != findViewById(R.id.txtLCOut) && v == findViewById(R.id.btnLCSend)) { // Send the command string that is entered in the text box
			String command = ((EditText) findViewById(R.id.txtLCOut)).getText().toString();
			if (!ByteUtils.isEmpty(command)) {
				// The expected format is "number,payload", split at the first comma only, so
				// "5,a,b" gives command 5 and payload "a,b". Input with no comma is ignored.
				String[] data = command.split(",", 2);
				if (data.length == 2 && BridgeApp.localClient != null) {
					try {
						int cmd = Integer.parseInt(data[0]);
						BridgeApp.localClient.messageThread.send(Messages.create(cmd, data[1]));
					} catch (NumberFormatException e) {
						Toast.makeText(this, "Invalid command number", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(deviceFoundReceiver);
		super.onDestroy();
	}

	public void startLocalClientService() {
		Intent intent = new Intent(this, LocalClient.class);
		// 21 is the only command LocalClient.onStartCommand acts on.
		intent.putExtra("cmd", 21);
		startService(intent);
	}

	/**
	 * Cancel the Bluetooth device scan
	 */
	public void cancelScan() {
		bluetoothAdapter.cancelDiscovery();
		((Button) findViewById(R.id.btnLCBTScan)).setText("Scan");
	}
}
