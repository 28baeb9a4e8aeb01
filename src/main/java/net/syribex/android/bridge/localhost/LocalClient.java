package net.syribex.android.bridge.localhost;

import app.util.ByteUtils;
import app.util.Messages;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.free.bridge.R;

/**
 * Local client that connects to the local game server on the device through
 * a pair of pipes.
 */
public class LocalClient extends Service {

	/**
	 * Message thread to send and receive messages from the server
	 */
	MessageThread			messageThread;

	/**
	 * Local reference to the Application class
	 */
	private BridgeApp		app		= null;

	/**
	 * Keep track of the state
	 */
	private int				state	= 0;

	/**
	 * The name of the user
	 */
	String	userName	= "User" + ByteUtils.randomInt(10000);

	/**
	 * Start the message handler thread
	 */
	public void startConnection() {
		state = 1; // Starting the connection

		// The message processing thread will be attached to the
		// the pipeInput of the message connection.

		PipedInputStream pipeInput = new PipedInputStream();
		// The two pipes cross over. The message thread reads pipeInput and writes pipeOutput, and
		// the player reads what the thread writes and writes what the thread reads.
		PipedOutputStream pipeOutput = new PipedOutputStream();

		messageThread = new MessageThread(
				new DataInputStream(pipeInput),
				new DataOutputStream(pipeOutput));

		try {
			// The output of the message processing thread will be piped
			// back to the input of the message connection.

			DataInputStream in = new DataInputStream(new PipedInputStream(pipeOutput));
			// Each constructor connects to the matching end created above, and throws IOException
			// if that end is already connected.
			DataOutputStream out = new DataOutputStream(new PipedOutputStream(pipeInput));

			Player player = new Player(app, in, out);
			player.start();
			// Started once its pipe is connected, then the user logs in with its name
			messageThread.start();
			messageThread.send(Messages.create(Messages.LOGIN, userName));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		app = (BridgeApp) getApplication();
		// This static reference lets LocalClientActivity tell whether the client is running and
		// reach its message thread. It is cleared in onDestroy.
		BridgeApp.localClient = this;

		// The random "User" name is kept unless the application holds a non-empty user name.
		if (!ByteUtils.isEmpty(BridgeApp.loginName))
			userName = BridgeApp.loginName;
	}

	@Override
	public void onDestroy() {
		BridgeApp.localClient = null;
		app = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Id 101 differs from the server controller's 102, so both foreground notifications can be
		// shown at the same time.
		int id = 101;

		Notification notification = new Notification(R.drawable.ic_menu_bluetooth_plug, "SyriBex Client", System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, LocalClientActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(this, "SyriBex Client", "For the neigbourhood game", pendingIntent);
		startForeground(id, notification);

		int cmd = intent.getIntExtra("cmd", 0);
		// Only command 21, sent by LocalClientActivity, opens the connection. Any other value,
		// including a missing extra read as 0, only keeps the service in the foreground.
		if (cmd == 21)
			startConnection();

		// With START_NOT_STICKY the system does not restart the service with a null intent, which
		// the getIntExtra call above relies on.
		return Service.START_NOT_STICKY;
	}
}
