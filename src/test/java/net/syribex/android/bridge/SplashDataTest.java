package net.syribex.android.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URL;
import java.util.function.BooleanSupplier;

import net.syribex.android.free.bridge.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;

import stubs.DataServerStub;

/** J1: the splash screen's background task shows the daily notice and the monthly champion with its flag. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SplashDataTest {
    private DataServerStub server;

    @Before
    public void startServer() throws Exception {
        server = DataServerStub.start(443);
        BridgeApp.networkAccessFlag = true;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void showsTheDailyNoticeAndTheMonthlyChampion() throws Exception {
        // Another player has logged in to the data server, so it has a champion to name.
        new URL("https://bridge-server.example/servlet/DataExporter?dataclass=user_authentication&username=Vera&hash=1a&digest=x")
            .openStream().readAllBytes();

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        TextView notice = splash.findViewById(R.id.txtSplashScreemDailyMsg);
        TextView champion = splash.findViewById(R.id.txtTopPlayer);
        ImageView flag = splash.findViewById(R.id.imgChampionFlag);
        waitFor(() -> notice.getVisibility() == View.VISIBLE && notice.getText().toString().contains("is open until"));
        waitFor(() -> champion.getText().toString().equals("vera"));
        waitFor(() -> flag.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) flag.getDrawable()).getBitmap().getWidth() == 30);
    }
}
