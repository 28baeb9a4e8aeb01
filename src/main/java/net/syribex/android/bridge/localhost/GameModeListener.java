package net.syribex.android.bridge.localhost;

import android.view.View;
import android.widget.AdapterView;

import net.syribex.android.bridge.BridgeApp;

/**
 * Game mode spinner of the server controller screen: sets the game server's mode and shows its
 * tables.
 */
public class GameModeListener implements AdapterView.OnItemSelectedListener {
	private final ServerControllerActivity activity;

	public GameModeListener(ServerControllerActivity activity) {
		this.activity = activity;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		BridgeApp.serverController.gameServer.gameMode = position;
		activity.refreshStatus();
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
}
