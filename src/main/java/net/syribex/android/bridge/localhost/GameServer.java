package net.syribex.android.bridge.localhost;

import app.util.Messages;

import java.util.List;
import java.util.Vector;

import net.syribex.android.bridge.BluetoothHost;
import net.syribex.android.bridge.BridgeApp;

/**
 * Stand-in for the local game server: a plain version that keeps the connected players, the
 * game mode and two tables of four seats (an empty seat is played by a robot). Starting a game
 * tells each seated player its table and seat; the game itself is not run here.
 */
public class GameServer {
	/**
	 * Game mode 0 uses one table, mode 1 both tables
	 */
	public static final String[] modeNames = { "One table", "Two tables" };

	int gameMode = 0;

	/**
	 * Connected players
	 */
	final List players = new Vector();

	/**
	 * Seats 0 North, 1 East, 2 South, 3 West; null is a robot
	 */
	static class Table {
		final Player[] seats = new Player[4];
	}

	final Table[] tables = { new Table(), new Table() };

	/**
	 * Transport of the players who connect by Bluetooth
	 */
	private final BluetoothHost bluetoothHost;

	public GameServer(BluetoothHost bluetoothHost) {
		this.bluetoothHost = bluetoothHost;
	}

	Player findPlayer(String name) {
		for (int i = 0; i < players.size(); i++) {
			Player player = (Player) players.get(i);
			if (player.getName().equals(name))
				return player;
		}
		return null;
	}

	void addPlayer(Player player) {
		if (!players.contains(player))
			players.add(player);
		statusChanged();
	}

	void removePlayer(Player player) {
		players.remove(player);
		seat(player, -1, 0);
	}

	/**
	 * Seat the player at a table, leaving any seat it had; table -1 only leaves.
	 */
	synchronized void seat(Player player, int table, int seat) {
		for (int t = 0; t < tables.length; t++)
			for (int s = 0; s < 4; s++)
				if (tables[t].seats[s] == player)
					tables[t].seats[s] = null;
		if (table >= 0)
			tables[table].seats[seat] = player;
		statusChanged();
	}

	synchronized void startGame() {
		for (int t = 0; t < (gameMode == 0 ? 1 : 2); t++)
			for (int s = 0; s < 4; s++)
				if (tables[t].seats[s] != null)
					tables[t].seats[s].send(Messages.create(Messages.START, t + "," + s));
	}

	/**
	 * Tell the server status listeners about a change
	 */
	private void statusChanged() {
		if (BridgeApp.serverController != null) {
			Object[] listeners = BridgeApp.serverController.clients.toArray();
			for (int i = 0; i < listeners.length; i++)
				((ServerStatusListener) listeners[i]).statusChanged();
		}
	}
}
