package net.syribex.android.bridge.localhost;

/**
 * Listener in the server controller's list that refreshes the server controller screen on the
 * UI thread whenever the game server's status changes.
 */
public class ServerStatusListener implements Runnable {
	private final ServerControllerActivity activity;

	public ServerStatusListener(ServerControllerActivity activity) {
		this.activity = activity;
	}

	/**
	 * Called by the game server, from any thread
	 */
	public void statusChanged() {
		activity.runOnUiThread(this);
	}

	public void run() {
		activity.refreshStatus();
	}
}
