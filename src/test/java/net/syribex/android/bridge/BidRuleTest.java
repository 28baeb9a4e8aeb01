/*
 * Drives the bid rule screen through one full cycle against the data server that the base class
 * starts on port 443. The rule count starts at zero, and a confirmed update downloads eleven
 * rules. A second update finds nothing new and says so, and a confirmed clear brings the count
 * back to zero. Each step waits through dialogAfter for the dialog that its click opens, so the
 * steps must run in this order.
 */
package net.syribex.android.bridge;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import net.syribex.android.free.bridge.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J14: the bid rules are counted, downloaded into bridge_bid_rule.db and cleared against the stand-in data server. */
public class BidRuleTest extends DataServerJobTest {
    /** The bid rule download does not ask BridgeApp.networkAccessFlag; this job leaves the settings as the app loaded them. */
    @Override
    protected void settings() {
    }

    /**
     * Polls until the latest dialog exists and differs from previous, so a dialog left over from
     * the last step is never taken for the new one; passing null accepts any first dialog.
     */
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
        // The download finishes off the click, so waitFor sleeps and idles the main looper until
        // the label reads 11, failing after 200 rounds of 50 ms.
        waitFor(() -> count.getText().toString().equals("Total Rules: 11"));
        assertEquals(11, activity.lastDownloadCount);

        activity.findViewById(R.id.bidRuleUpdateButton).performClick();
        // With every rule already downloaded, the same button shows a message instead of the
        // confirmation.
        AlertDialog nothingNew = dialogAfter(confirm);
        assertEquals("No more to download or unable to connect to server.",
            org.robolectric.Shadows.shadowOf(nothingNew).getMessage().toString());
        nothingNew.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        activity.findViewById(R.id.bidRuleClearButton).performClick();
        // Clearing also asks for confirmation, and the count only returns to 0 after the positive
        // button is pressed.
        AlertDialog clear = dialogAfter(nothingNew);
        clear.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> count.getText().toString().equals("Total Rules: 0"));
    }
}
