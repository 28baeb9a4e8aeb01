package net.syribex.android.bridge;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import net.syribex.android.free.bridge.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.DataServerStub;

/** J14: the bid rules are counted, downloaded into bridge_bid_rule.db and cleared against the stand-in data server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BidRuleTest {
    private DataServerStub server;

    @Before
    public void startServer() throws Exception {
        server = DataServerStub.start(443);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, done.getAsBoolean());
    }

    private static AlertDialog dialogAfter(android.app.Dialog previous) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void countsDownloadsAndClearsTheRules() throws Exception {
        BidRuleActivity activity = Robolectric.buildActivity(BidRuleActivity.class).setup().get();
        TextView count = activity.findViewById(R.id.bidRuleCount);
        assertEquals("Total Rules: 0", count.getText().toString());

        activity.findViewById(R.id.bidRuleUpdateButton).performClick();
        AlertDialog confirm = dialogAfter(null);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> count.getText().toString().equals("Total Rules: 11"));
        assertEquals(11, activity.lastDownloadCount);

        activity.findViewById(R.id.bidRuleUpdateButton).performClick();
        AlertDialog nothingNew = dialogAfter(confirm);
        assertEquals("No more to download or unable to connect to server.",
            org.robolectric.Shadows.shadowOf(nothingNew).getMessage().toString());
        nothingNew.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        activity.findViewById(R.id.bidRuleClearButton).performClick();
        AlertDialog clear = dialogAfter(nothingNew);
        clear.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> count.getText().toString().equals("Total Rules: 0"));
    }
}
