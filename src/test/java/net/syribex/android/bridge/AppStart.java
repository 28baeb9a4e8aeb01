/*
 * Drives the app's real start-up path under Robolectric. Stub data and game servers on ports 443
 * and 7777 run for the whole test. The screen the splash opens is found by polling, not named in
 * the test. That screen is laid out at the display size before its texts are read and its picture
 * drawn. The finally block stops whichever stubs were started.
 */
package net.syribex.android.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import net.syribex.android.free.bridge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import stubs.DataServerStub;
import stubs.GameServerStub;

/**
 * The start: Robolectric is the app's host. It starts the stand-in servers of stubs/, launches the
 * manifest's launcher activity (the splash, under BridgeApp), taps the splash so that the app's own
 * code opens MainActivity, starts that, prints the texts on the screen and saves a picture of it to
 * target/start.png. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp") // a common phone screen
public class AppStart {

	@Test
	public void start() throws Exception {
		DataServerStub data = DataServerStub.start(443);
		// The game stub starts inside try, so the data stub is still stopped if that start fails;
		// the null check covers that case.
		GameServerStub game = null;
		try {
			game = GameServerStub.start(7777);
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// The launcher class is taken from the launch intent's component, not from a fixed
			// class name.
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
			System.out.println("Launcher: " + launcher.getSimpleName() + " under " + context.getClass().getSimpleName());
			System.out.println(((TextView) splash.findViewById(R.id.txtSplashScreenVersion)).getText());
			System.out.println(((TextView) splash.findViewById(R.id.txtSplashScreenExpiry)).getText());

			// a tap on the splash; its timer task and handler then open the main menu
			splash.findViewById(R.id.llSplashScreenMain).performClick();
			Intent next = null;
			// Polls for up to 20 seconds in 50 ms steps. Each pass idles the main looper so posted
			// messages run, and the loop stops once a started activity shows up.
			for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(splash).getNextStartedActivity();
			}
			if (next == null) throw new AssertionError("the splash opened no screen");
			// The next screen is built from the class named in the intent the splash started, and
			// is given that same intent.
			Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			shadowOf(Looper.getMainLooper()).idle();

			View decor = main.getWindow().getDecorView();
			int w = context.getResources().getDisplayMetrics().widthPixels;
			int h = context.getResources().getDisplayMetrics().heightPixels;
			// A ListView creates its rows only during layout, so the decor view is measured and
			// laid out at the exact display size before rows are read or drawn.
			decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, w, h);

			System.out.println("Screen: " + main.getClass().getSimpleName() + " - " + main.getTitle());
			ListView menu = (ListView) main.findViewById(R.id.mainMenu);
			// getChildCount counts only the rows the ListView has created, so only the part of the
			// menu that fits on screen is printed.
			for (int i = 0; i < menu.getChildCount(); i++) {
				View row = menu.getChildAt(i);
				System.out.println("  " + ((TextView) row.findViewById(R.id.mainMenuItemTitle)).getText()
						+ " - " + ((TextView) row.findViewById(R.id.mainMenuItemDesc)).getText());
			}
			StringBuilder shortcuts = new StringBuilder("Shortcuts:");
			ViewGroup grid = (ViewGroup) main.findViewById(R.id.shortcutsview);
			for (int i = 0; i < grid.getChildCount(); i++) {
				// Only the grid's Button children are listed; any other views in it are skipped.
				if (grid.getChildAt(i) instanceof Button) shortcuts.append(" [").append(((Button) grid.getChildAt(i)).getText()).append(']');
			}
			System.out.println(shortcuts);

			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bmp));
			// FileOutputStream throws if target/ does not exist, and try-with-resources closes the
			// file even when compress fails.
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture of the screen: target/start.png (" + w + "x" + h + ")");
		} finally {
			if (game != null) game.stop();
			data.stop();
		}
	}
}
