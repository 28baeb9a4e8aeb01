/*
 * Drives the solo practice screen against the data server of DataServerJobTest in one long test
 * whose steps build on each other, so none can be moved or dropped alone. The activity controller
 * from setup is kept so the screen can later be paused and resumed, while the game activity is
 * built by hand from the Intent the screen started. Between steps the test reads back the screen's
 * status codes, its event number, its transfer dialog field and the texts on screen. The get
 * helper sends requests with the device id "tablet", so the server already holds a second device
 * on the same account before the link and transfer steps run.
 */
package net.syribex.android.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import net.syribex.android.free.bridge.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J20: solo practice loads a match, plays it in the solo game, sends the results, links an account, transfers a device and resets. */
public class SolopTest extends DataServerJobTest {
    @Override
    protected void settings() {
        super.settings();
        shortestTrickPause();
    }

    /**
     * Reads the current text of the view with this id, which must be a TextView or the cast
     * throws.
     */
    private static String text(SolopActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void playsAMatchSendsTheResultsLinksTransfersAndResets() throws Exception {
        ActivityController<SolopActivity> controller = Robolectric.buildActivity(SolopActivity.class).setup();
        SolopActivity solop = controller.get();
        solop.findViewById(R.id.solopLoad).performClick();
        // Loading is asynchronous, so the test waits until Play is enabled before reading the
        // played count of the four-board match.
        waitFor(() -> solop.findViewById(R.id.solopPlay).isEnabled());
        assertEquals("0/4", text(solop, R.id.solopGamePlayed));

        solop.findViewById(R.id.solopPlay).performClick();
        // Robolectric only records the Intent rather than launching the activity, so the game is
        // built from that Intent by hand.
        Intent started = Shadows.shadowOf(solop).getNextStartedActivity();
        SoloGameActivity game = Robolectric.buildActivity(SoloGameActivity.class, started).setup().get();
        for (int board = 1; board <= 4; board++) {
            // The trailing space keeps, for example, "Board 1 " from matching "Board 10".
            assertTrue(((TextView) game.findViewById(R.id.playingBoardInfo)).getText().toString().startsWith("Board " + board + " "));
            playOneBoard(game);
            // The user's result is the last row of the duplicate scoreboard, numbered with this board.
            android.widget.TableLayout rows = game.findViewById(R.id.scoreTableLayout);
            TextView own = (TextView) ((android.widget.TableRow) rows.getChildAt(rows.getChildCount() - 1)).getChildAt(0);
            assertTrue(own.getText().toString(), own.getText().toString().startsWith(board + ". "));
            // After the fourth board the match is over, so Next Deal is not clicked.
            if (board < 4) {
                game.findViewById(R.id.soloNextDealButton).performClick();
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Idling runs the work posted by the confirmed dialog so the next board is laid
                // out before the loop asserts its header.
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Back on the solo practice screen the finished match is sent and its result shown.
        controller.pause().resume();
        waitFor(() -> solop.findViewById(R.id.solop_result_view).getVisibility() == View.VISIBLE);
        assertTrue(text(solop, R.id.solopResult).matches("Won|Drew|Defeated"));
        assertEquals("1", text(solop, R.id.solopTotal));

        // Reset, then load a new match.
        Shadows.shadowOf(solop).clickMenuItem(R.id.solop_reset);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("RS", solop.status);
        solop.lastSentTime = 0;
        solop.findViewById(R.id.solopLoad).performClick();
        waitFor(() -> "IP".equals(solop.status));
        assertEquals("0/4", text(solop, R.id.solopGamePlayed));

        // Link this device to an account that another device (a tablet) is linked to as well.
        get("dataclass=solop_link_ac&id=tablet&hash=1a&digest=x&username=west&devdes=Tablet");
        get("dataclass=solop_get&id=tablet&stamp=1&mode=1&hash=x");
        // Clearing toasts makes the wait below see only the toast raised by this link attempt.
        ShadowToast.reset();
        Shadows.shadowOf(solop).clickMenuItem(R.id.solop_link_account);
        logIn(ShadowDialog.getLatestDialog(), "West", "secret");
        waitFor(() -> "Link account succeed.".equals(ShadowToast.getTextOfLatestToast()));

        // List the account's other devices and take over the tablet's record.
        Shadows.shadowOf(solop).clickMenuItem(R.id.solop_tsf_dev);
        // The screen holds the open transfer dialog in this field; the final wait relies on it
        // being set back to null.
        Dialog transfer = solop.tsfDialog;
        ((EditText) transfer.findViewById(R.id.txtUsername)).setText("west");
        ((EditText) transfer.findViewById(R.id.txtPassword)).setText("secret");
        transfer.findViewById(R.id.btnGetLinkDev).performClick();
        Spinner devices = transfer.findViewById(R.id.spnLinkDev);
        // Only the tablet is expected in the list, so the count settles at 1.
        waitFor(() -> devices.getCount() == 1);
        assertEquals("Tablet", devices.getItemAtPosition(0));
        // The current event is saved so the final wait can tell that the taken-over record has
        // loaded.
        int event = solop.event;
        transfer.findViewById(R.id.btnTsfDev).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> solop.tsfDialog == null && "IP".equals(solop.status) && solop.event != event);
        // The total now reads 0 rather than the earlier 1, so the screen shows the tablet's record
        // and not this device's.
        assertEquals("0", text(solop, R.id.solopTotal));
    }

    /** A request of another device. */
    private static void get(String query) throws Exception {
        // The query is appended as given, so callers must pass parameters that are already
        // URL-encoded.
        request("https://servlet.cardgames.example/servlet/DataExporter?" + query);
    }
}
