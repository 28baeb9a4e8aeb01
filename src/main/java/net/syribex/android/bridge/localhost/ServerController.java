package net.syribex.android.bridge.localhost;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;

import java.util.LinkedList;
import java.util.UUID;

import net.syribex.android.bridge.BluetoothHost;
import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.free.bridge.R;

/*
 * Game server controller service. It runs in the foreground, owns the
 * Bluetooth host and the game server, and keeps a list of listeners that
 * are told about server status changes.
 */
public class ServerController extends Service {
	/**
	 * Fixed Bluetooth service UUID. A client has to use the same value to connect.
	 */
	public static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	BluetoothAdapter bluetoothAdapter = null;

	/**
	 * Application object
	 */
	private BridgeApp app;

	/**
	 * Game server object to start an actual game
	 */
	GameServer gameServer;

	/**
	 * Time at which the device was made discoverable
	 */
	long discoverableStartTime;

	/**
	 * Notifcication manger and notification
	 */
	private NotificationManager notificationManager;
	private Notification notification;

	private void buildNotification() {
		notification = new Notification(R.drawable.ic_menu_bluetooth_home, "SyriBex Server", System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, ServerControllerActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing controller activity to the front instead of
		// stacking a new copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(this, "SyriBex Server", "For the neigbourhood game", pendingIntent);
	}

	/**
	 * List of clients' server status listener that will be called when there is
	 * a change of status
	 */
	LinkedList clients = new LinkedList();

	/**
	 * Bluetooth host object for communicating with Bluetooth clients
	 */
	BluetoothHost bluetoothHost = null;

	@Override
	public IBinder onBind(Intent arg) {
		return null;
	}

	/**
	 * On service create, we must create our Bluetooth Host too.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		BridgeApp.serverController = this;
		app = (BridgeApp) getApplication();

		// The host is started before the game server is created, because GameServer takes the host
		// as its transport.
		bluetoothHost = new BluetoothHost(this);
		bluetoothHost.start();

		// Create the game server and pass the Bluetooth host object
		gameServer = new GameServer(bluetoothHost);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		buildNotification();

		System.out.println("SyriBex Service created");
	}

	/**
	 * On service destroy, we must stop the Bluetooth host too.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		BridgeApp.serverController = null;
		// The host is nulled after stopping, so a repeated destroy cannot stop it twice.
		if (bluetoothHost != null) {
			bluetoothHost.stop();
			bluetoothHost = null;
		}
		// 102 is the same id that startForeground uses in onStartCommand.
		notificationManager.cancel(102);

		System.out.println("SyriBex Service destroyed");
	}

	/**
	 * On service start, we run the service in the foreground with its
	 * notification.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("onStartCommand");
		// The notification is rebuilt on every start command, so its timestamp reflects the latest
		// start.
		buildNotification();
		int id = 102;
		startForeground(id, notification);
		return Service.START_NOT_STICKY;
	}
}
