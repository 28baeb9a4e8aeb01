package net.syribex.android.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URL;
import java.util.function.BooleanSupplier;

import net.syribex.android.bridge.lorvedex.LorveDexMainActivity;
import net.syribex.android.free.bridge.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.DataServerStub;

/**
 * A job run against the stand-in data server: the server is up on 443 for each test, the job's settings
 * are made after it starts, and the helpers the jobs share are here. (@RunWith is inherited; Robolectric
 * reads @ConscryptMode from the superclasses of a test class too.)
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class DataServerJobTest {
    protected DataServerStub server;

    @Before
    public void startServer() throws Exception {
        server = DataServerStub.start(443);
        settings();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The settings the job runs under, made once the server is up: by default the app may use the network. */
    protected void settings() {
        BridgeApp.networkAccessFlag = true;
    }

    /** "Input password every time": saving it would run ByteUtils.encodeOrDecode, whose key is blanked. */
    protected static void inputPasswordEveryTime() {
        BridgeApp.savePasswordFlag = false;
    }

    /** The shortest pause after a trick that the solo game settings offer. */
    protected static void shortestTrickPause() {
        BridgeApp.endTurnDelay = 1000;
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A request made to the data server the way another client makes it; the reply is read and dropped. */
    protected static void request(String url) throws Exception {
        new URL(url).openStream().readAllBytes();
    }

    /** The texts of the view and the views in it, each followed by {@code after}. */
    protected static String texts(View v, String after) {
        if (v instanceof TextView) return ((TextView) v).getText() + after;
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i), after));
        return sb.toString();
    }

    /** Fills in a login dialog and presses its login button. */
    protected static void logIn(Dialog login, String username, String password) {
        ((EditText) login.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** Logs in on the tournament screen and waits until its header shows the player's name. */
    protected static void logInToTournament(LorveDexMainActivity main, String username, String shownName) throws InterruptedException {
        main.findViewById(R.id.btnSoloTournamentPlayer).performClick();
        logIn(ShadowDialog.getLatestDialog(), username, "secret");
        TextView name = main.findViewById(R.id.txtPlayerName);
        waitFor(() -> name.getText().toString().equals(shownName));
    }

    /** The row of an event list whose description contains the text, or null. */
    protected static View rowOf(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView desc = list.getChildAt(i).findViewById(R.id.eventDesc);
            if (desc.getText().toString().contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** Joins the event once it is among the available ones and waits for it among the player's; returns the player's list. */
    protected static ViewGroup join(LorveDexMainActivity main, String event) throws InterruptedException {
        ViewGroup available = main.findViewById(R.id.availableEvents);
        waitFor(() -> rowOf(available, event) != null);
        rowOf(available, event).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnJoin).performClick();
        ViewGroup mine = main.findViewById(R.id.myEvents);
        waitFor(() -> rowOf(mine, event) != null);
        return mine;
    }

    /** Plays the user's seat through the screen: passes in the auction, plays the first legal card, accepts claims. */
    protected static void playOneBoard(SoloGameActivity game) throws InterruptedException {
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
