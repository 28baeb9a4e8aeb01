package net.syribex.android.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DataServerStub;

/** J24: "Check Now" in the UI settings asks the stand-in data server for the current client version. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateCheckTest {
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

    private static void checkNow(UISettingsActivity activity) {
        ShadowToast.reset();
        activity.findViewById(R.id.programUpdateArea).performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    @Test
    public void checkNowFindsNoNewerVersionThenStoresTheReleasedOne() throws Exception {
        UISettingsActivity activity = Robolectric.buildActivity(UISettingsActivity.class).setup().get();
        checkNow(activity);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No new update available.", ShadowToast.getTextOfLatestToast());

        server.release("9.9.9", new byte[] {1, 2, 3});
        checkNow(activity);
        waitFor(() -> "9.9.9".equals(BridgeApp.updateVersion));
        assertEquals("9.9.9", activity.getSharedPreferences("PrefFile", 0).getString("updateVersion", null));
        assertTrue(BridgeApp.updateLastCheckTime > 0);
    }
}
