package net.syribex.android.bridge.localhost;

import android.content.DialogInterface;

import net.syribex.android.bridge.BridgeApp;

/**
 * Action chosen for a connected player on the server controller screen. The items are Cancel,
 * then North, South, East, West of table 1 (and of table 2), then "Leave Table" and "Disconnect".
 */
public class PlayerActionListener implements DialogInterface.OnClickListener {
	/**
	 * Seat numbers of the items North, South, East, West
	 */
	private static final int[] SEATS = { 0, 2, 1, 3 };

	private final ServerControllerActivity activity;
	private final String[] items;
	private final Player player;

	public PlayerActionListener(ServerControllerActivity activity, String[] items, Player player) {
		this.activity = activity;
		this.items = items;
		this.player = player;
	}

	public void onClick(DialogInterface dialog, int which) {
		GameServer server = BridgeApp.serverController.gameServer;
		if (which == items.length - 1) // Disconnect
			player.close();
		else if (which == items.length - 2) // Leave Table
			server.seat(player, -1, 0);
		else if (which > 0)
			server.seat(player, (which - 1) / 4, SEATS[(which - 1) % 4]);
		activity.refreshStatus();
	}
}
