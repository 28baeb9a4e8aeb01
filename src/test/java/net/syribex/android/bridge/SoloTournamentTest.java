package net.syribex.android.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import bridge.bidding.Contestant;

import net.syribex.android.bridge.lorvedex.LorveDexMainActivity;
import net.syribex.android.free.bridge.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** J21: daily status, login, the tournament lists, join, one board played in the solo game, results uploaded, player record. */
public class SoloTournamentTest extends DataServerJobTest {
    @Override
    protected void settings() {
        super.settings();
        inputPasswordEveryTime();
        shortestTrickPause();
    }

    private LorveDexMainActivity main;
    private ViewGroup mine;

    /** Logs in, joins the daily event and opens one of its boards in the solo game. */
    private SoloGameActivity openADailyBoard() throws Exception {
        main = Robolectric.buildActivity(LorveDexMainActivity.class).setup().get();
        View daily = main.findViewById(R.id.contentPane);
        waitFor(() -> texts(daily, " ").contains("Joined: 0"));

        logInToTournament(main, "South", "south");

        mine = join(main, "Daily");

        rowOf(mine, "Daily").findViewById(R.id.eventPlay).performClick();
        waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SoloGameActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SoloGameActivity.class, started).setup().get();
    }

    @Test
    public void joinsTheDailyEventPlaysABoardAndUploadsTheResult() throws Exception {
        SoloGameActivity game = openADailyBoard();
        playOneBoard(game);
        assertTrue(texts(game.findViewById(R.id.scoreTableLayout), " ").contains("1. "));
        // The server accepted the uploaded result: the board counts as played.
        waitFor(() -> texts(rowOf(mine, "Daily"), " ").contains("1/8 played"));

        // Back on the tournament screen, the header shows the player's record.
        LorveDexMainActivity again = Robolectric.buildActivity(LorveDexMainActivity.class).setup().get();
        assertEquals("Won  x0    Completed  x0 ", texts(again.findViewById(R.id.trophyArea), " "));
    }

    @Test
    public void passedOutBoardsShowTheirScoresAndTheEventsLastBoardEndsIt() throws Exception {
        // The debug setting that calls for the robots: everyone passes.
        BridgeApp.debugBidPreset = true;
        BridgeApp.debugBidPresetValue = "P,P,P,P";
        SoloGameActivity game = openADailyBoard();
        for (int board = 1; board <= 8; board++) {
            if (board > 1) {
                game.findViewById(R.id.soloNextDealButton).performClick();
                game.nextDealDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            waitFor(() -> game.controller.hand.nextToPlay() == game.controller.humanSeat);
            game.bidPanel.bidPassButton.performClick();
            String played = board + "/8 played";
            waitFor(() -> texts(rowOf(mine, "Daily"), " ").contains(played));
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // The results are in; the board's scoreboard stays until Next Deal.
            assertEquals(R.layout.solotscoreboard, game.layoutId);
        }
        // The row that sendPlayResults posted: no declarer, contract 99, the auction PPPP.
        Contestant posted = game.app.soloSettings.currentBoards.getFirst();
        assertEquals(-1, posted.getDeclarer());
        assertEquals(99, posted.getLevel());
        assertEquals("PPPP", posted.deal.auctionString());
        // No board is left: no Next Deal, and Quit leaves the last board's row finished and sent.
        assertEquals(View.GONE, game.findViewById(R.id.soloNextDealButton).getVisibility());
        long last = game.controller.hand.playDateTime;
        game.findViewById(R.id.soloQuitButton).performClick();
        game.quitDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(game.getDatabasePath("bridge_game.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor row = db.rawQuery("SELECT b.bid, c.sent_to_server FROM bridge_dup_result b, bridge_solo_result c"
                + " WHERE b.deck_set = c.deck_set AND b.play_datetime = c.play_datetime AND b.play_datetime = ?", new String[] { Long.toString(last) })) {
            assertTrue(row.moveToFirst());
            assertEquals("PPPP", row.getString(0));
            assertEquals("Y", row.getString(1));
        } finally {
            db.close();
        }
    }
}
