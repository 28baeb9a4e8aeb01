package net.syribex.android.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import net.syribex.android.bridge.lorvedex.DDRActivity;
import net.syribex.android.bridge.lorvedex.LorveDexMainActivity;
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

import stubs.DataServerStub;

/** J22: a logged-in player joins today's DDR quiz, sees its state and answers a question. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DdrTest {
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

    private static View rowOf(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView desc = list.getChildAt(i).findViewById(R.id.eventDesc);
            if (desc.getText().toString().contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void joinsTheQuizAndAnswersAQuestion() throws Exception {
        LorveDexMainActivity main = Robolectric.buildActivity(LorveDexMainActivity.class).setup().get();
        main.findViewById(R.id.btnSoloTournamentPlayer).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.txtUsername)).setText("North");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("secret");
        login.findViewById(R.id.btnLogin).performClick();
        TextView name = main.findViewById(R.id.txtPlayerName);
        waitFor(() -> name.getText().toString().equals("north"));

        ViewGroup available = main.findViewById(R.id.availableEvents);
        waitFor(() -> rowOf(available, "Double dummy quiz") != null);
        rowOf(available, "Double dummy quiz").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnJoin).performClick();
        ViewGroup mine = main.findViewById(R.id.myEvents);
        waitFor(() -> rowOf(mine, "Double dummy quiz") != null);

        rowOf(mine, "Double dummy quiz").findViewById(R.id.eventPlay).performClick();
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(DDRActivity.class.getName(), started.getComponent().getClassName());
        DDRActivity quiz = Robolectric.buildActivity(DDRActivity.class, started).setup().get();
        TextView quizId = quiz.findViewById(R.id.ddrQuizIdBox);
        waitFor(() -> quizId.getText().toString().contains("1"));
        TableLayout answers = quiz.findViewById(R.id.ddrAnswer);
        assertTrue(answers.getChildCount() > 0);
        Button first = (Button) ((TableRow) answers.getChildAt(0)).getChildAt(0);
        first.performClick();
        first.performClick();
        waitFor(() -> quizId.getText().toString().contains("2"));
    }
}
