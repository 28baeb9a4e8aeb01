package net.syribex.android.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DataServerStub;

/**
 * J23 as far as the blanked literals of InfoCenterActivity let it: a group from the server is listed
 * and the player logs in. (The other groups, messages, posts, replies, likes and the game view stop at
 * those literals.)
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InfoCenterTest {
    private DataServerStub server;

    @Before
    public void startServer() throws Exception {
        server = DataServerStub.start(443);
        BridgeApp.networkAccessFlag = true;
        // "Input password every time": saving it would run ByteUtils.encodeOrDecode, whose key is blanked.
        BridgeApp.savePasswordFlag = false;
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

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void listsTheGroupsAndLogsIn() throws Exception {
        InfoCenterActivity info = Robolectric.buildActivity(InfoCenterActivity.class).setup().get();
        View menu = info.findViewById(R.id.infocenterMenuArea);
        // Only the first group gets in: the blanked group type drops the fixed entries as obsolete and the rest of the reply fails.
        waitFor(() -> texts(menu).contains("|News|"));

        info.findViewById(R.id.infocenterlogin).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.txtUsername)).setText("East");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("secret");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> "Authentication done.".equals(ShadowToast.getTextOfLatestToast()));
        ViewGroup header = info.findViewById(R.id.infocenterMenuHeader);
        assertEquals("east", ((TextView) header.getChildAt(3)).getText().toString());
    }
}
