package net.syribex.android.bridge.localhost;

import app.util.ByteUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.free.bridge.R;

/* 
 * Server controller activity class. The user can do these these things:
 * 
 *  - Turn on Bluetooth and make the device discoverable by clients
 *  - Select an action for a connected user
 *  - Choose the game mode and start a game
 * 
 */
public class ServerControllerActivity extends Activity implements View.OnClickListener {
	BluetoothAdapter bluetoothAdapter = null;

	/**
	 * Action items that are possible when one of the connected users are
	 * clicked on.
	 */
	private String[][] actionItems;

	/**
	 * Table seat views array for updating with the client's name seated around
	 * the table object
	 */
	TextView[][] seatViews = new TextView[2][4];

	/**
	 * Listen to the global server status changes and refect it in the player
	 * list.
	 */
	ServerStatusListener statusListener = new ServerStatusListener(this);

	/**
	 * Listener for Bluetooth adapter state changes
	 */
	private final BroadcastReceiver stateReceiver = new BluetoothStateReceiver(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.servercontroller);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		findViewById(R.id.btnSCBluetooth).setOnClickListener(this);
		findViewById(R.id.btnSCWifi).setOnClickListener(this);

		// Row 0 is the menu for game mode 0, which has one table, and row 1 is used for every
		// other mode. Index 0 is always Cancel. PlayerActionListener receives the chosen row.
		actionItems = new String[][] { new String[] { getString(R.string.cancel), "Table 1 North", "Table 1 South", "Table 1 East", "Table 1 West", "Leave Table", "Disconnect", },
				new String[] { getString(R.string.cancel), "Table 1 North", "Table 1 South", "Table 1 East", "Table 1 West", "Table 2 North", "Table 2 South", "Table 2 East", "Table 2 West", "Leave Table", "Disconnect", }, };

		findViewById(R.id.btnSCStarGame).setOnClickListener(this);
		refreshPlayerList();
		// setupGameModeSpinner dereferences BridgeApp.serverController without a check, so this
		// activity requires the server controller to be running.
		setupGameModeSpinner();

		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(stateReceiver, filter);
	}

	/**
	 * Add the player to the player list of connected players.
	 * 
	 * @param player
	 *            The player to add
	 */
	private void addPlayerToList(Player player) {
		if (player != null) {
			// First check currently if the player record already exist
			LinearLayout playerList = (LinearLayout) findViewById(R.id.SCPlayerList);
			boolean exists = false;
			// Duplicates are detected by displayed name, so a second player with the same name is
			// not listed.
			for (int i = 0; i < playerList.getChildCount(); i++) {
				RelativeLayout itemView = (RelativeLayout) playerList.getChildAt(i);
				TextView nameView = (TextView) itemView.getChildAt(0);
				if (nameView.getText().equals(player.getName())) {
					exists = true;
					break;
				}
			}

			if (!exists) {
				// The row is inflated unattached, then added only after its click listener is set.
				RelativeLayout playerListItem = (RelativeLayout) getLayoutInflater().inflate(R.layout.scplayerlistitem, playerList, false);
				TextView textView = (TextView) playerListItem.getChildAt(0);
				textView.setText(player.getName());

				playerListItem.setOnClickListener(this);
				playerList.addView(playerListItem);
			}
		}
	}

	/**
	 * Remove all entries from the player list. Called before the list is
	 * rebuilt and on onDestroy().
	 */
	private void clearPlayerList() {
		LinearLayout playerList = (LinearLayout) findViewById(R.id.SCPlayerList);
		// Always takes child 0 because the remaining children shift down after each removal.
		// Clearing the listener drops the row's reference to this activity.
		while (playerList.getChildCount() > 0) {
			RelativeLayout itemView = (RelativeLayout) playerList.getChildAt(0);
			itemView.setOnClickListener(null);
			playerList.removeView(itemView);
		}
	}

	/**
	 * Set up the game mode spinner
	 */
	private void setupGameModeSpinner() {
		Spinner modeChoice = (Spinner) findViewById(R.id.SCPGameMode);
		ArrayAdapter modeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, GameServer.modeNames);
		modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modeChoice.setAdapter(modeAdapter);
		modeChoice.setSelection(BridgeApp.serverController.gameServer.gameMode);
		modeChoice.setOnItemSelectedListener(new GameModeListener(this));
	}

	/**
	 * Request to be discoverable
	 */
	public void requestDiscoverable() {
		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		// The 120 seconds here must match the 120 used in updateBluetoothStatus, which computes
		// the remaining time.
		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
		startActivityForResult(discoverableIntent, 1002);
	}

	@Override
	public void onClick(View view) {
		if (view == findViewById(R.id.btnSCBluetooth)) { // Bluetooth button pressed
			updateBluetoothStatus();
			if (bluetoothAdapter == null) { // No Bluetooth adapter available
				BridgeApp.showResourceMessage(this, R.string.bluetooth_unavailable);
			} else if (!bluetoothAdapter.isEnabled()) { // Bluetooth is turned off
				// true means Bluetooth is starting asynchronously. The button stays disabled until
				// the state receiver reacts to the change.
				if (!bluetoothAdapter.enable()) {
					BridgeApp.showResourceMessage(this, R.string.bluetooth_startup_failed);
				} else {
					findViewById(R.id.btnSCBluetooth).setEnabled(false);
					Toast.makeText(this, this.getString(R.string.bluetooth_starting), Toast.LENGTH_SHORT).show();
				}
			} else if (bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) { // Bluetooth is already ON
				requestDiscoverable();
			}
		} else if (view == findViewById(R.id.btnSCWifi)) { // Wifi button pressed

			BridgeApp.showMessage(this, "Wifi Direct is not yet implemented. It will only be available until we stop the support of Android 2.x devices. Please be patient.");

		} else if (view == findViewById(R.id.btnSCStarGame)) { // Start the game
			BridgeApp.serverController.gameServer.startGame();
		} else if (view.findViewById(R.id.txtSCPLName) != null) { // Check if a player item is clicked
			showPlayerActions(((TextView) view.findViewById(R.id.txtSCPLName)).getText().toString());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For a discoverable request the result code is the granted duration in seconds, and a
		// refusal is 0, so any positive value means it was accepted.
		if (requestCode == 1002 && resultCode > 0) { // Discoverable request response
			BridgeApp.serverController.discoverableStartTime = System.currentTimeMillis();
			updateBluetoothStatus();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		clearPlayerList();
		unregisterReceiver(stateReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Take this listener out of the local server listener list so that if we're popped
		// off the activity stack we will not be called.
		if (BridgeApp.serverController != null)
			BridgeApp.serverController.clients.remove(statusListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Register this onscreen activity in the local server listener list so that
		// the server will call us whenever there's a change in status, then
		// refresh the screen.

		if (BridgeApp.serverController != null)
			BridgeApp.serverController.clients.add(statusListener);

		refreshStatus();
	}

	/**
	 * Refresh the displayed server status: Bluetooth status, player list and
	 * table seats.
	 */
	public void refreshStatus() {
		updateBluetoothStatus();
		refreshPlayerList();
		updateTableViews();
	}

	/**
	 * Update the Bluetooth status whenever there's as status change.
	 */
	private void updateBluetoothStatus() {
		StringBuilder sb = new StringBuilder("Status: ");

		if (bluetoothAdapter == null) {
			sb.append("Not available.");
		} else {
			sb.append(bluetoothAdapter.isEnabled() ? "ON" : "OFF");
			// Remaining time is start minus now in ms, divided by 1000 (truncating toward zero),
			// plus 120. For example, a start 30,500 ms ago gives -30 + 120 = 90 seconds.
			if (BridgeApp.serverController.discoverableStartTime + (120 * 1000) > System.currentTimeMillis())
				sb.append("; Discoverable for " + ((BridgeApp.serverController.discoverableStartTime - System.currentTimeMillis()) / 1000 + 120) + " seconds");
		}

		((TextView) findViewById(R.id.txtSCBTStatus)).setText(sb.toString());
	}

	/**
	 * Refresh the player list from the players connected to the game server.
	 */
	final void refreshPlayerList() {
		if (BridgeApp.serverController != null) {
			clearPlayerList();
			for (int i = 0; i < BridgeApp.serverController.gameServer.players.size(); i++) {
				Player player = (Player) BridgeApp.serverController.gameServer.players.get(i);
				addPlayerToList(player);
			}
		}
	}

	/**
	 * Update the table views so that the current status gets reflected. This is
	 * so far only the seat names.
	 */
	private void updateTableViews() {
		if (BridgeApp.serverController != null && BridgeApp.serverController.gameServer != null) {
			GameServer server = BridgeApp.serverController.gameServer;
			LinearLayout controller = (LinearLayout) findViewById(R.id.SCTableLayout);
			// The seat views are looked up only once. The first call fills the whole array.
			if (seatViews[0][0] == null) {
				for (int row = 0; row < 2; row++) {
					for (int col = 0; col < 4; col++) {
						// Layout child col+1 is a column and its child row+1 is that table's seat,
						// since child 0 of each is a header. Layout columns 0-3 map to seats 0, 2,
						// 1, 3.
						TextView txtView = (TextView) ((ViewGroup) controller.getChildAt(col + 1)).getChildAt(row + 1);
						if (col == 0)
							seatViews[row][0] = txtView;
						if (col == 1)
							seatViews[row][2] = txtView;
						if (col == 2)
							seatViews[row][1] = txtView;
						if (col == 3)
							seatViews[row][3] = txtView;
					}
				}
			}

			// Mode 0 uses one table, so the second table's header in the first column is hidden,
			// along with every row-1 seat below.
			if (server.gameMode == 0)
				((ViewGroup) controller.getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
			else
				((ViewGroup) controller.getChildAt(0)).getChildAt(2).setVisibility(View.VISIBLE);

			for (int row = 0; row < 2; row++) {
				for (int col = 0; col < 4; col++) {
					if (server.gameMode == 0 && row == 1)
						seatViews[row][col].setVisibility(View.GONE);
					else
						seatViews[row][col].setVisibility(View.VISIBLE);
					// An empty seat is shown as "[Robot]".
					if (server.tables[row].seats[col] == null)
						seatViews[row][col].setText("[Robot]");
					else
						seatViews[row][col].setText(server.tables[row].seats[col].getName());
				}
			}

		}
	}

	/**
	 * When a player is selected then this method is called. It displays the
	 * menu of actions possible for that player.
	 * 
	 * @param playerName
	 *            The name of the player as displayed in the player list
	 */

	private void showPlayerActions(String playerName) {
		// The lookup is by displayed name. If the player has left since the list was drawn, it
		// returns null and no dialog opens.
		Player player = BridgeApp.serverController.gameServer.findPlayer(playerName);
		if (player != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(ByteUtils.replaceArg1(getString(R.string.select_action_for), playerName));
			// Picks the same menu row that the game mode selects in actionItems.
			final String[] items = actionItems[BridgeApp.serverController.gameServer.gameMode == 0 ? 0 : 1];
			builder.setItems(items, new PlayerActionListener(this, items, player));
			builder.create().show();
		}

	}

}
