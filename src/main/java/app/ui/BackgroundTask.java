/*
 * Runs one blocking job off the UI thread. The job is chosen by an integer given at construction.
 * The jobs are installing an update, logging in to the game server, checking for an update, and
 * loading splash-screen data. run casts the target to the class its case expects, so the task type
 * and the target's class must match. Otherwise a ClassCastException ends the thread. Most results
 * reach the UI through the app's sendUiMessage; the splash job posts to the screen's own handler
 * instead.
 */
package app.ui;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import app.util.ByteUtils;
import app.util.PacketWriter;
import app.util.UiHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.LoginActivity;
import net.syribex.android.bridge.MainActivity;
import net.syribex.android.bridge.SplashScreen;
import net.syribex.android.bridge.UISettingsActivity;
import net.syribex.android.free.bridge.R;

public final class BackgroundTask extends Thread {

	/**
	 * Picks the branch in run. 0 to 4 select specific jobs, and any other value falls to the
	 * settings-screen update check.
	 */
	public final int taskType;
	/**
	 * Its class depends on taskType: DialogClickHandler, LoginActivity, ExitClickListener,
	 * MainActivity, SplashScreen, or ActionClickListener2 for the default.
	 */
	public final Object target;

	public BackgroundTask(Object target, int taskType) {
		this.taskType = taskType;
		this.target = target;
	}

	@Override
	public final void run() {
		Object target = this.target;
		switch (taskType) {
		case 0: {
			DialogClickHandler handler = (DialogClickHandler) target;
			// The handler's context is the app and its payload is the Context used for the
			// install. A non-null return is an error text, which is shown through UI message 20.
			String message = ((BridgeApp) handler.context).downloadAndInstallUpdate((Context) handler.payload);
			if (message != null) {
				((BridgeApp) handler.context).sendUiMessage(20, 1, 0, "Unable to perform update: " + message);
			}

		}
			break;
		case 1: {
			LoginActivity activity = (LoginActivity) target;
			ChatController client = activity.app.serverClient;
			String username = ((EditText) activity.findViewById(R.id.txtUsername)).getText().toString();
			String password = ((EditText) activity.findViewById(R.id.txtPassword)).getText().toString();
			// The controller keeps the activity, so the login steps below read the credential
			// fields through client.loginActivity.
			client.loginActivity = activity;
			// One connection object is reused across attempts. A fresh socket is opened only while
			// ready is false, so a retry after a failed login skips reconnecting.
			if (client.connection == null) {
				client.connection = new BridgeConnection(client);
			}
			BridgeConnection game = client.connection;
			if (!game.loggedIn) {
				BridgeApp app = client.app;
				if (!game.ready) {
					try {
						game.socket = new Socket();
						// Binding to null takes an ephemeral local port. connect then waits at
						// most 10000 ms before throwing, and a timeout is handled like any other
						// connect failure.
						game.socket.bind(null);
						game.socket.connect(new InetSocketAddress("bridge-server.example", 7777), 10000);
					} catch (Exception exception) {
						// Clearing client.connection makes the next attempt build a new
						// BridgeConnection from scratch.
						BridgeConnection game2 = client.connection;
						if (game2 != null) {
							game2.disconnect();
						}
						client.connection = null;
						if (app != null) {
							app.sendUiMessage(0, 0, 0, "Unable to connect to server. The server may be down for maintenance.");
						}
						return;
					}
					try {
						game.input = new DataInputStream(game.socket.getInputStream());
						game.output = new DataOutputStream(game.socket.getOutputStream());
					} catch (IOException exception2) {
						if(UiHelper.debugLevel>=5){
							System.out.println(exception2);
						}
						// The socket is closed before disconnect so it is not left open when the
						// streams cannot be created.
						try {
							game.socket.close();
						} catch (Exception exception4) {

						}
						if(UiHelper.debugLevel>=5){
							System.out.println(exception2);
						}

						BridgeConnection game2 = client.connection;
						if (game2 != null) {
							game2.disconnect();
						}
						client.connection = null;
						if (app != null) {
							app.sendUiMessage(0, 0, 0, "Unable to connect to server. The server may be down for maintenance.");
						}
						return;
					}
					// ready is set only after the streams, session and reader thread all exist. A
					// failure above therefore leaves ready false, and the next attempt connects
					// again.
					game.session = new ChannelManager(game);
					game.session.notifyEnabled = BridgeApp.debugMode;
					game.readerThread = new Thread(game);
					game.readerThread.start();
					game.ready = true;
				}
				// wait for the server name, giving up early once the input stream is gone
				for (int i = 0; i < 100; i++) {
					// Polls at most 100 times at 500 ms, about 50 seconds. If client.connection
					// has become null meanwhile, the attempt is reported as rejected.
					BridgeConnection game3 = client.connection;
					if (game3 == null) {
						if (app != null) {
							app.sendUiMessage(0, 0, 0, "Connection request is rejected. The server may be very busy or has problem. Please try later.");
						}
						return;
					}
					if (game3.serverName != null || game3.input == null) {
						break;
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException exception5) {

					}
				}
				try {
					client.connection.loginPassword = ((EditText) client.loginActivity.findViewById(R.id.txtPassword)).getText().toString().trim();
					BridgeConnection game4 = client.connection;
					String trimmed = ((EditText) client.loginActivity.findViewById(R.id.txtUsername)).getText().toString().trim();
					// The digest comes from ByteUtils.sha1 over the server name and the trimmed
					// password, so it depends on the server name received above. The trimmed
					// password itself is also kept on the connection.
					byte[] digest = ByteUtils.sha1(client.connection.serverName, ((EditText) client.loginActivity.findViewById(R.id.txtPassword)).getText().toString().trim());
					String version = ChatController.appVersion;
					String tag = "[1]" + BridgeApp.devId;
					
					byte[] packet = null;
					try {
						// Layout: int 0, byte 1, username, digest length, digest bytes, byte 7,
						// client name, app version, then "[1]" followed by the device id.
						PacketWriter gameWriter = PacketWriter.create(20);
						gameWriter.writeInt(0);
						gameWriter.writeByte(1);
						gameWriter.writeUTF(trimmed);
						gameWriter.writeInt(digest.length);
						gameWriter.write(digest);
						gameWriter.writeByte(7);
						gameWriter.writeUTF("Android Bridge Free");
						gameWriter.writeUTF(version);
						gameWriter.writeUTF(tag);
						packet = gameWriter.buffer.toByteArray();
					} catch (IOException exception6) {

					}
					game4.sendBytes(packet);
				} catch (Exception exception7) {
					client.connection.disconnect();
					client.connection = null;
					app.sendUiMessage(0, 0, 0, "Server is busy.");
					return;
				}
			}

		}
			break;
		case 2: {
			ExitClickListener listener = (ExitClickListener) target;
			try {
				MainActivity parent = listener.activity;
				// The exit path tries an update first. It then finishes the activity, waits three
				// seconds and ends the process, whether or not the update worked.
				String message = parent._bridgeApp.downloadAndInstallUpdate(parent);
				if (message != null) {
					parent._bridgeApp.sendUiMessage(20, 1, 0, "Unable to perform update: " + message);
				}
			} catch (Exception globalException) {
				globalException.printStackTrace();
			}
			listener.activity.finish();
			try {
				Thread.sleep(3000L);
				System.exit(0);
			} catch (Exception exception) {

			}

		}
			break;

		case 3: {
			MainActivity activity = (MainActivity) target;

			try {
				// When an update exists, message 23 carries the activity itself as its object.
				if (activity._bridgeApp.checkForUpdate()) {
					activity._bridgeApp.sendUiMessage(23, 0, 0, activity);
				}
			} catch (Exception globalException) {
				globalException.printStackTrace();
			}
		}
			break;
		case 4: {
			SplashScreen screen = (SplashScreen) target;

			try {
				// The notice is posted as message 4 right after the daily message loads, before
				// the monthly top and champion flag are fetched. An exception in any step skips
				// the steps after it.
				SplashScreen.loadDailyMessage(screen);
				screen.handler.obtainMessage(4, BridgeApp.noticeMsg).sendToTarget();
				SplashScreen.updateMonthlyDuplicateTop(screen);
				SplashScreen.loadChampionFlag(screen);
			} catch (Exception globalException) {
				globalException.printStackTrace();
			}
		}
			break;
		default: {
			ActionClickListener2 listener = (ActionClickListener2) target;

			boolean isUpdateAvailabel = false;
			// A failed check returns without telling the user. Otherwise the user gets either the
			// update prompt or the no-update text.
			try {
				isUpdateAvailabel = ((UISettingsActivity) listener.target).bridgeApp.checkForUpdate();
			} catch (Exception globalException) {
				globalException.printStackTrace();
				return;
			}

			UISettingsActivity activity = (UISettingsActivity) listener.target;

			try {
				if (isUpdateAvailabel) {
					activity.bridgeApp.sendUiMessage(23, 0, 0, activity);
				} else {
					activity.bridgeApp.sendUiMessage(20, 1, 0, "No new update available.");
				}
			} catch (Exception globalException) {
				globalException.printStackTrace();

			}
		}
			break;

		}
	}
}
