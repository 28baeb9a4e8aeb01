/*
 * Clicks Check Now in UISettingsActivity twice against the data server of DataServerJobTest. The
 * first check, with nothing released, must end in the "No new update available." toast. After
 * version 9.9.9 is released, the second check must leave that version in BridgeApp and in the
 * PrefFile preferences, with a positive last check time.
 */
package net.syribex.android.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.syribex.android.free.bridge.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J24: "Check Now" in the UI settings asks the stand-in data server for the current client version. */
public class UpdateCheckTest extends DataServerJobTest {
    /**
     * Clears the last toast so that the wait in the test sees only a toast raised by this click,
     * then opens the update area's dialog and picks its first item.
     */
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
