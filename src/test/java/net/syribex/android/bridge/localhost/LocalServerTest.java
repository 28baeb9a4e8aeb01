/*
 * Each test starts the ServerController service with Bluetooth enabled and System.out captured,
 * then drives it through Robolectric controllers: a shadow Bluetooth connection fed a LOGIN
 * message, the host activity's views and mode spinner, and the LocalClientActivity, whose connect
 * button starts a LocalClient service. The server and client threads run apart from the main
 * looper, so tests poll with waitFor, which idles the looper between checks. Text printed into the
 * buffer confirms that a message reached the other side. stopAll destroys whatever a test created
 * and restores System.out.
 */
package net.syribex.android.bridge.localhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.util.Messages;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import net.syribex.android.bridge.BluetoothHost;
import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.free.bridge.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The local game server (ServerController service, GameServer, BluetoothHost) with its host
 * screen, and the device's own user joining it through LocalClient's pipes. Robolectric's
 * Bluetooth shadows stand for the device's adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {
	private ServiceController<ServerController> server;
	private ServiceController<LocalClient> client;
	/**
	 * These controllers stay null in tests that never open a screen or a client, which is why
	 * stopAll checks each one before destroying it.
	 */
	private ActivityController<ServerControllerActivity> host;
	private ActivityController<LocalClientActivity> clientScreen;

	/** The server's Player and the client's MessageThread print the messages they receive */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/**
	 * Keeps the real System.out, which startServer replaces with a stream into printed and stopAll
	 * puts back.
	 */
	private PrintStream stdout;

	@Before
	public void startServer() {
		stdout = System.out;
		System.setOut(new PrintStream(printed, true));
		// The own user joins under this name, so the tests expect "Alice" in the host list, seats
		// and printed messages.
		BridgeApp.loginName = "Alice";
		// The default adapter is enabled before the service is created, so the service's
		// BluetoothHost can listen on it.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Started as the host starts a service
		server = Robolectric.buildService(ServerController.class).create().startCommand(0, 0);
	}

	@After
	public void stopAll() {
		// Teardown runs from the screens and the client service down to the server, and the host
		// activity is paused before it is destroyed.
		if (host != null)
			host.pause().destroy();
		if (clientScreen != null)
			clientScreen.destroy();
		if (client != null)
			client.destroy();
		// stoppingServiceEndsServer has already destroyed the service and cleared this field, so
		// the server is not destroyed a second time.
		if (BridgeApp.serverController != null) {
			// Iterates over an array copy, so the loop works whether or not close removes the
			// player from the list.
			for (Object player : BridgeApp.serverController.gameServer.players.toArray())
				((Player) player).close();
			server.destroy();
		}
		// Restored last, so output printed while the threads shut down still goes to the buffer.
		System.setOut(stdout);
	}

	@Test
	public void serviceStartsWithGameServerAndBluetoothHostAndNotification() throws Exception {
		ServerController controller = server.get();
		assertSame(controller, BridgeApp.serverController);
		assertEquals(0, controller.gameServer.players.size());

		// The host listens on the service UUID: a Bluetooth client that connects and logs in
		// joins the game server.
		BluetoothSocket socket = shadowOf(listeningSocket(controller.bluetoothHost))
				.deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		Messages.create(Messages.LOGIN, "Bob").write(new DataOutputStream(shadowOf(socket).getInputStreamFeeder()));
		// The login is read on the server's own thread, hence the wait instead of a direct check.
		waitFor(() -> controller.gameServer.findPlayer("Bob") != null);

		Notification notification = shadowOf(controller).getLastForegroundNotification();
		assertNotNull(notification);
		assertEquals("SyriBex Server", notification.extras.getString(Notification.EXTRA_TITLE));
		// The notification must open the host screen when tapped.
		assertEquals(ServerControllerActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void hostScreenShowsStateGameModesAndRobotSeats() {
		ServerControllerActivity activity = openHostScreen();
		assertEquals("Status: ON", ((TextView) activity.findViewById(R.id.txtSCBTStatus)).getText().toString());
		assertEquals(0, ((LinearLayout) activity.findViewById(R.id.SCPlayerList)).getChildCount());
		// seatViews is indexed by table and then seat; in the initial mode only the first table is
		// shown, and its seats start as robots.
		assertEquals("[Robot]", activity.seatViews[0][0].getText().toString());
		assertEquals(View.GONE, activity.seatViews[1][0].getVisibility());

		Spinner modes = activity.findViewById(R.id.SCPGameMode);
		assertEquals(GameServer.modeNames.length, modes.getAdapter().getCount());
		modes.setSelection(1);
		// The spinner reports a selection through the main looper, so the looper is idled before
		// the game mode is read.
		idle();
		assertEquals(1, BridgeApp.serverController.gameServer.gameMode);
		// Mode 1 brings the second table's seats into view.
		assertEquals(View.VISIBLE, activity.seatViews[1][0].getVisibility());
	}

	@Test
	public void ownUserJoinsThroughPipesAndAppearsInHostList() {
		ServerControllerActivity activity = openHostScreen();
		joinOwnUser();
		LinearLayout players = activity.findViewById(R.id.SCPlayerList);
		assertEquals(1, players.getChildCount());
		assertEquals("Alice", ((TextView) players.getChildAt(0).findViewById(R.id.txtSCPLName)).getText().toString());
	}

	@Test
	public void hostSeatsUserAndStartsGame() {
		ServerControllerActivity activity = openHostScreen();
		joinOwnUser();
		LinearLayout players = activity.findViewById(R.id.SCPlayerList);
		// Clicking the player row opens a seat dialog; the item clicked below is the first table's
		// East seat.
		players.getChildAt(0).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(3); // Table 1 East
		idle();
		// East is seat index 1 of the first table, while North at index 0 keeps its robot.
		assertEquals("Alice", activity.seatViews[0][1].getText().toString());
		assertEquals("[Robot]", activity.seatViews[0][0].getText().toString());

		activity.findViewById(R.id.btnSCStarGame).performClick();
		// The client prints what it receives from the server with the "Server: " prefix, so seeing
		// START in the buffer shows that the start command travelled from the host to the own
		// user.
		waitFor(() -> printed.toString().contains("Server: " + Messages.START + ",0,1"));
	}

	@Test
	public void commandFromClientScreenReachesServerPlayer() {
		openHostScreen();
		LocalClientActivity screen = joinOwnUser();
		((EditText) screen.findViewById(R.id.txtLCOut)).setText("x,hello");
		screen.findViewById(R.id.btnLCSend).performClick();
		// "x" is not a number, so the screen rejects the command itself with a toast and nothing
		// is sent.
		assertEquals("Invalid command number", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.txtLCOut)).setText("7,hello");
		screen.findViewById(R.id.btnLCSend).performClick();
		// The server's Player prints each received message after the sender's name, here Alice.
		waitFor(() -> printed.toString().contains("Alice: 7,hello"));
	}

	@Test
	public void stoppingServiceEndsServer() throws Exception {
		ServerController controller = server.get();
		BluetoothHost bluetoothHost = controller.bluetoothHost;
		// Destroying the service must clear BridgeApp.serverController, close the Bluetooth
		// listening socket and remove the foreground notification.
		server.destroy();
		assertNull(BridgeApp.serverController);
		assertNull(listeningSocket(bluetoothHost));
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).size());
	}

	private ServerControllerActivity openHostScreen() {
		// Kept in host so that stopAll can pause and destroy it and joinOwnUser can watch its
		// player list.
		host = Robolectric.buildActivity(ServerControllerActivity.class).setup();
		return host.get();
	}

	/**
	 * The client screen connects through a local connection; the host starts the client service
	 * with the screen's intent, and the user's login reaches the game server.
	 */
	private LocalClientActivity joinOwnUser() {
		clientScreen = Robolectric.buildActivity(LocalClientActivity.class).setup();
		LocalClientActivity screen = clientScreen.get();
		// The flow depends on the first connection type being the default selection.
		assertEquals(0, ((Spinner) screen.findViewById(R.id.LCConType)).getSelectedItemPosition());
		screen.findViewById(R.id.btnLCConnect).performClick();
		// Robolectric records started services without running them, so the test builds
		// LocalClient itself from the intent the screen started.
		Intent started = shadowOf(screen).getNextStartedService();
		assertEquals(LocalClient.class.getName(), started.getComponent().getClassName());
		client = Robolectric.buildService(LocalClient.class, started).create().startCommand(0, 0);
		// When no host screen is open, the condition holds at once; otherwise it waits until the
		// own user's row appears.
		waitFor(() -> host == null || ((LinearLayout) host.get().findViewById(R.id.SCPlayerList)).getChildCount() == 1);
		return screen;
	}

	/**
	 * Reads BluetoothHost's private serverSocket field through reflection, so tests can feed a
	 * connection to it and check that stopping the service leaves it null.
	 */
	private static BluetoothServerSocket listeningSocket(BluetoothHost bluetoothHost) throws Exception {
		Field field = BluetoothHost.class.getDeclaredField("serverSocket");
		field.setAccessible(true);
		return (BluetoothServerSocket) field.get(bluetoothHost);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the server's and the client's threads, running the UI thread's posts meanwhile */
	private static void waitFor(java.util.function.BooleanSupplier condition) {
		// Allows five seconds of wall-clock time before the test fails with "timed out".
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// Sleeping 20 ms between checks gives the server and client threads time to run
				// before the looper is idled again.
				Thread.sleep(20);
			} catch (InterruptedException ex) {
				throw new AssertionError(ex);
			}
		}
	}
}
