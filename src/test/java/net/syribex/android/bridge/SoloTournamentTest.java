package net.syribex.android.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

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

/** J21: daily status, login, the tournament lists, join, one board played in the solo game, results uploaded, player record. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SoloTournamentTest {
    private DataServerStub server;

    @Before
    public void startServer() throws Exception {
        server = DataServerStub.start(443);
        BridgeApp.networkAccessFlag = true;
        // "Input password every time": saving it would run ByteUtils.encodeOrDecode, whose key is blanked.
        BridgeApp.savePasswordFlag = false;
        // The shortest pause after a trick that the solo game settings offer.
        BridgeApp.endTurnDelay = 1000;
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

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void joinsTheDailyEventPlaysABoardAndUploadsTheResult() throws Exception {
        LorveDexMainActivity main = Robolectric.buildActivity(LorveDexMainActivity.class).setup().get();
        View daily = main.findViewById(R.id.contentPane);
        waitFor(() -> texts(daily).contains("Joined: 0"));

        main.findViewById(R.id.btnSoloTournamentPlayer).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.txtUsername)).setText("South");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("secret");
        login.findViewById(R.id.btnLogin).performClick();
        TextView name = main.findViewById(R.id.txtPlayerName);
        waitFor(() -> name.getText().toString().equals("south"));

        ViewGroup available = main.findViewById(R.id.availableEvents);
        waitFor(() -> rowOf(available, "Daily") != null);
        rowOf(available, "Daily").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnJoin).performClick();
        ViewGroup mine = main.findViewById(R.id.myEvents);
        waitFor(() -> rowOf(mine, "Daily") != null);

        rowOf(mine, "Daily").findViewById(R.id.eventPlay).performClick();
        waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SoloGameActivity.class.getName(), started.getComponent().getClassName());
        SoloGameActivity game = Robolectric.buildActivity(SoloGameActivity.class, started).setup().get();
        playOneBoard(game);
        assertTrue(texts(game.findViewById(R.id.scoreTableLayout)).contains("1. "));
        // The server accepted the uploaded result: the board counts as played.
        waitFor(() -> texts(rowOf(mine, "Daily")).contains("1/8 played"));

        // Back on the tournament screen, the header shows the player's record.
        LorveDexMainActivity again = Robolectric.buildActivity(LorveDexMainActivity.class).setup().get();
        assertEquals("Won  x0    Completed  x0 ", texts(again.findViewById(R.id.trophyArea)));
    }

    /** Plays the user's seat through the screen: passes in the auction, plays the first legal card, accepts claims. */
    static void playOneBoard(SoloGameActivity game) throws InterruptedException {
        app.ui.SoloController c = game.controller;
        for (int i = 0; i < 4800; i++) {
            Thread.sleep(25);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            bridge.bidding.Deal2 g = c.hand;
            if (c.playState == 2) return;
            if (game.dialog != null && game.dialog.isShowing()) {
                clickText(game.dialog.getWindow().getDecorView(), "Accept");
                continue;
            }
            if (!g.isBiddingEnded()) {
                if (g.nextToPlay() == c.humanSeat) game.bidPanel.bidPassButton.performClick();
                continue;
            }
            byte seat = g.currentPlayer();
            boolean mine = g.declarer % 2 == c.humanSeat % 2 ? seat % 2 == c.humanSeat % 2 : seat == c.humanSeat;
            if (g.isInPlay() && mine) {
                for (byte card : g.hands[seat]) {
                    if (card != -1 && g.isWinningCard(card, seat)) {
                        game.playingView.playCard(seat, card);
                        break;
                    }
                }
            }
        }
        assertEquals(2, c.playState);
    }

    static boolean clickText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v.performClick();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
