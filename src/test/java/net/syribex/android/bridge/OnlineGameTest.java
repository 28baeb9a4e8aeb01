/*
 * Drives online play from the app's own screens against GameServerStub on port 7777. setUp starts
 * the server and the main menu; netMenu turns network access on; enterRoom logs in and opens the
 * game room; newTable, auction and playOut then start a table with robots, bid from the bid
 * buttons and play by swipes until the score board. Extra players are raw sockets made by peer
 * that write protocol fields and packets built with PacketBuffer and PacketWriter. Each screen is
 * reached through open, which takes the next intent started by the previous screen, so opens must
 * follow the order of starts. waitFor idles the main looper between polls because the connection's
 * threads post their results to it.
 */
package net.syribex.android.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import app.ui.BidPanel;
import app.ui.NetBridgePlayer;
import app.util.PacketBuffer;
import app.util.PacketWriter;
import bridge.bidding.Deal2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.syribex.android.free.bridge.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GameServerStub;

/**
 * Online play (J15-J19) from the app's own screens against the stand-in game server of stubs/:
 * login, room, tables, invitation, pairs, chat, a board bid and played with robots, a claim, the
 * score board, logout, and the web pages. The connection runs on real threads; the tests wait for
 * them while running the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest {
    private GameServerStub server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The server must be listening before any screen tries to connect.
        server = GameServerStub.start(7777);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws InterruptedException {
        server.stop();
        // The reader thread posts its disconnect notice: let it land here, not in the next test.
        app.ui.BridgeConnection connection = ((BridgeApp) main.getApplication()).serverClient.connection;
        // Polls for up to 250 × 20 ms = 5 s until the reader thread is gone.
        for (int i = 0; i < 250 && connection != null && connection.readerThread != null; i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 500 polls of 20 ms, about 10 s, with the looper idled before each check so that
        // results posted by the connection threads are visible.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static <T extends Activity> T open(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the intent, so each start can be opened only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The intent is passed in so that its extras reach the new activity.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Set by netMenu; loginScreen clicks in it, so netMenu must run first.
     */
    private NetGameMenuActivity menu;

    /** Main menu "online game", then its settings row: network access on, save password off. */
    private void netMenu() {
        // Main menu row 1 opens the online menu, where row 1 is the settings.
        shadowOf((ListView) main.findViewById(R.id.mainMenu)).performItemClick(1);
        menu = open(main, NetGameMenuActivity.class);
        shadowOf((ListView) menu.findViewById(R.id.mainMenu)).performItemClick(1);
        NetGameSettingsActivity settings = open(menu, NetGameSettingsActivity.class);
        settings.findViewById(R.id.networkAccessFlagArea).performClick();
        settings.findViewById(R.id.savePasswordFlagArea).performClick();
        // Each tap toggles its flag, and these checks fix the state the later logins rely on.
        assertTrue(BridgeApp.networkAccessFlag);
        assertTrue(!BridgeApp.savePasswordFlag);
    }

    /** The online menu's login row. */
    private LoginActivity loginScreen() {
        shadowOf((ListView) menu.findViewById(R.id.mainMenu)).performItemClick(0);
        return open(menu, LoginActivity.class);
    }

    private void logIn(LoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.txtUsername)).setText(name);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /**
     * Set by enterRoom; newTable(null, ...) and the other helpers work in the room already
     * entered.
     */
    private GameRoomActivity room;

    /** Logs in from the login screen and opens the game room that the login starts. */
    private GameRoomActivity enterRoom(String name) throws Exception {
        netMenu();
        LoginActivity login = loginScreen();
        logIn(login, name, "secret");
        // peek leaves the intent in place so that open can take it.
        waitFor("game room", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(login.isFinishing());
        room = open(main, GameRoomActivity.class);
        // The room is ready once the other rooms are listed and the user's own name is among the
        // players.
        waitFor("room lists", () -> room.roomRows.size() > 0 && room.playerRows.toString().contains("player=" + name));
        return room;
    }

    @Test
    public void roomShowsListsChangesRoomAndCreatesTable() throws Exception {
        enterRoom("alice");
        assertEquals("Unrated (0.000)", ((Map) room.playerRows.get(0)).get("title")); // the profile reply
        // Only the rooms other than the current one are listed, so moving to another room is a row
        // click.
        assertEquals(2, room.roomRows.size()); // the other rooms
        assertEquals("Room #2", ((Map) room.roomRows.get(0)).get("id"));
        shadowOf((ListView) room.findViewById(R.id.roomListView)).performItemClick(0);
        // Moving to another room asks first; OK confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView roomName = room.findViewById(R.id.myRoomName);
        waitFor("room 2", () -> roomName.getText().toString().startsWith("Room 2"));
        room.findViewById(R.id.btnNewTable).performClick();
        waitFor("table", () -> room.tableRows.size() == 1);
        Map row = (Map) room.tableRows.get(0);
        assertEquals("Waiting", row.get("status"));
        // The table shows the creator as North with South empty.
        assertEquals("NS:alice,<None>", row.get("ns"));
        assertTrue(room.findViewById(R.id.btnStartGame).isEnabled());
    }

    /** A second player on a plain socket, logged in; what the server sends it is read and dropped. */
    private static DataOutputStream peer(String name, int[] id) throws IOException {
        // Reads two ints and a string from the server, keeping the second int as the player id in
        // id[0], then writes the login fields with the name.
        Socket socket = new Socket("bridge-server.example", 7777);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        in.readInt();
        id[0] = in.readInt();
        in.readUTF();
        out.writeInt(0);
        out.writeByte(1);
        out.writeUTF(name);
        out.writeInt(1);
        out.writeByte(0); // a one-byte password digest
        out.writeByte(7);
        out.writeUTF("peer");
        out.writeUTF("1");
        out.writeUTF("");
        // The drain thread reads and drops everything the server sends, so the server's writes to
        // this socket do not stall; as a daemon it does not keep the JVM alive.
        Thread drain = new Thread(() -> {
            try {
                while (in.read() >= 0) {
                }
            } catch (IOException e) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        return out;
    }

    @Test
    public void invitationToTableIsAccepted() throws Exception {
        enterRoom("alice");
        int[] zoe = new int[1];
        DataOutputStream out = peer("zoe", zoe);
        waitFor("zoe", () -> room.playerRows.toString().contains("player=zoe"));
        out.writeInt(2); // zoe opens a table: int key -1, byte new table, byte game type 1, byte seat North
        out.writeInt(-1);
        out.write(new byte[] {2, 1, 0});
        waitFor("zoe's table", () -> room.tableRows.size() == 1);
        // Carries zoe's id and then the user's own connection id, which is why peer hands the id
        // back to the test.
        PacketBuffer invite = new PacketBuffer(4, 4, 4);
        invite.writeByte((byte) 1);
        invite.writeInt(zoe[0]);
        invite.writeInt(room.app.serverClient.connection.myId);
        out.write(PacketWriter.buildSizedPacket(43, (byte) 0, (byte) 0, invite));
        // The invitation shows as an alert naming zoe.
        waitFor("invitation", () -> ShadowAlertDialog.getLatestAlertDialog() != null
            && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("zoe"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After accepting, zoe is North and alice sits South.
        waitFor("seat at zoe's table", () -> "NS:zoe,alice".equals(((Map) room.tableRows.get(0)).get("ns")));
        assertTrue(room.findViewById(R.id.btnLeaveTable).isEnabled());
    }

    /** Bids from the bid buttons: strain (4 notrump) at the user's first call (the lowest, or at least level), then passes. */
    private void bid(NetBridgePlayer player, BiddingActivity bidding, int atLeast, int strain) throws Exception {
        Deal2 hand = player.hand;
        boolean opened = false;
        while (true) {
            // Returns once the auction is over (playState no longer 0); otherwise it waits until
            // the player is ready and the hand's next seat is the user's.
            waitFor("user's call", () -> player.playState != 0 || (player.ready && hand.nextToPlay() == player.humanSeat));
            if (player.playState != 0) return;
            // The call is the higher of atLeast and the hand's minimum next level; for example,
            // atLeast 7 with minimum 1 gives level 7.
            int calls = hand.historyIndex, level = Math.max(atLeast, hand.minimumNextLevel());
            BidPanel panel = bidding.biddingButtons;
            if (!opened && level >= 1) {
                // With a full grid of bid buttons the index is (level − 1) × 5 + strain, so 7NT is
                // button 6 × 5 + 4 = 34; without one, a level button and then a suit button are
                // tapped.
                if (panel.bidButtons[0] != null) {
                    panel.bidButtons[(level - 1) * 5 + strain].performClick();
                } else {
                    panel.levelButtons[level - 1].performClick();
                    panel.suitButtons[strain].performClick();
                }
            } else {
                // After its first call the user passes every later turn, and passes when the level
                // is below 1.
                panel.bidPassButton.performClick();
            }
            opened = true;
            // The history has to grow before the next loop, or the same turn would be seen again.
            waitFor("call made", () -> hand.historyIndex > calls);
        }
    }

    /** Swipes left over the table view, which plays a card of the seat on turn. */
    private static void swipe(android.view.View view) {
        long t = android.os.SystemClock.uptimeMillis();
        // A drag from x 400 to x 100 at a fixed y within 20 ms, which reads as a left swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    /** The next board's auction, from the bidding screen that the deal opens. */
    private void auction(NetGameActivity game, int atLeast) throws Exception {
        waitFor("bidding screen", () -> shadowOf(game).peekNextStartedActivity() != null);
        BiddingActivity bidding = open(game, BiddingActivity.class);
        bid(game.player, bidding, atLeast, 4);
        // The bidding screen finishes once the auction is over.
        assertTrue(bidding.isFinishing());
    }

    /** Plays the board to its end, the user's cards (and dummy's when declarer) by swipes, then its score board. */
    private ScoreBoardActivity playOut(NetGameActivity game) throws Exception {
        Deal2 hand = game.player.hand;
        // The board is played while playState stays 1; the loop ends when it changes.
        while (game.player.playState == 1) {
            int before = hand.playIndex; // robots' cards come a second apart: wait card by card
            waitFor("user's card", () -> game.player.playState != 1 || game.playingView.canPlay() || hand.playIndex != before);
            if (game.player.playState != 1) break;
            // A robot played instead, so the loop takes a new playIndex snapshot before waiting
            // again.
            if (!game.playingView.canPlay()) continue;
            int cards = hand.playIndex;
            swipe(game.playingView);
            // Waits until the swiped card has counted before checking the next turn.
            waitFor("card played", () -> hand.playIndex != cards);
        }
        waitFor("score board", () -> shadowOf(game).peekNextStartedActivity() != null);
        return open(game, ScoreBoardActivity.class);
    }

    /** From the room: a new table with the user at North and robots in the other seats, started and dealt. */
    private NetGameActivity newTable(String name, long nextBoardDelayMs) throws Exception {
        // With a null name the room entered earlier is reused.
        if (name != null) enterRoom(name);
        // The server waits this long before dealing each next board.
        server.nextBoardDelayMs = nextBoardDelayMs;
        room.findViewById(R.id.btnNewTable).performClick();
        waitFor("start button", () -> room.findViewById(R.id.btnStartGame).isEnabled());
        room.findViewById(R.id.btnStartGame).performClick();
        waitFor("net game", () -> shadowOf(room).peekNextStartedActivity() != null);
        NetGameActivity game = open(room, NetGameActivity.class);
        // The user sits in seat 0 and holds a full 13 cards.
        assertEquals(0, game.player.humanSeat);
        assertEquals(13, Deal2.countCards(game.player.hand.hands[0]));
        return game;
    }

    @Test
    public void dupPairDialogListsCreatedPair() throws Exception {
        enterRoom("dave");
        shadowOf(room).clickMenuItem(R.id.gameRoomOptionMenuDupPair);
        app.ui.DupPairDialog pairs = room.pairDialog;
        // The pair dialog opens from the options menu and is empty for a new user.
        waitFor("pair list", () -> pairs.isShowing());
        assertEquals(0, pairs.rows.size());
        pairs.findViewById(R.id.btnDupPairAdd).performClick();
        ((EditText) pairs.findViewById(R.id.txtDupPairAddName)).setText("Aces");
        pairs.findViewById(R.id.btnDupPairAddOk).performClick();
        waitFor("new pair", () -> pairs.rows.size() == 1);
        // The typed pair name is stored in upper case.
        assertEquals("ACES", ((Map) pairs.rows.get(0)).get("name"));
        pairs.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(room).clickMenuItem(R.id.gameRoomOptionMenuDupPair); // the list comes from the server
        // Reopening makes a new dialog object, so waiting for a different instance shows that its
        // row came from the server's list.
        waitFor("listed pair", () -> room.pairDialog != pairs && room.pairDialog.rows.size() == 1);
        assertTrue(((Map) room.pairDialog.rows.get(0)).get("members").toString().contains("dave"));
    }

    /** Sends a line from the chat screen and waits for the server's answer in its log. */
    private static void say(MessageActivity chat, String text, String answer) throws Exception {
        ((EditText) chat.findViewById(R.id.txtMsgOut)).setText(text);
        chat.findViewById(R.id.btnSendMsg).performClick();
        TextView log = chat.findViewById(R.id.messageIn);
        waitFor(answer, () -> log.getText().toString().contains(answer));
    }

    @Test
    public void chatReachesLobbyAndTable() throws Exception {
        enterRoom("erin");
        shadowOf(room).clickMenuItem(R.id.gameRoomOptionMenuItemChat);
        // Lobby lines carry the "[Lobby]" prefix and table lines carry "[Table]".
        say(open(room, MessageActivity.class), "hello lobby", "[Lobby] [erin]: hello lobby");
        NetGameActivity game = newTable(null, 0);
        shadowOf(game).clickMenuItem(R.id.netGameOptionMenuItemMessage);
        say(open(game, MessageActivity.class), "hello table", "[Table] [erin]: hello table");
    }

    @Test
    public void chatChannelWhisperAndIgnoreList() throws Exception {
        enterRoom("fay");
        shadowOf(room).clickMenuItem(R.id.gameRoomOptionMenuItemChat);
        MessageActivity chat = open(room, MessageActivity.class);
        // /join adds the channel, which then heads the channel chooser as "[club]".
        say(chat, "/join club", "You joined channel club.");
        chat.findViewById(R.id.btnSelectChannelOut).performClick();
        assertEquals("[club]", chat.channelNames[0]);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        say(chat, "hi club", "[club] [fay]: hi club");
        // Ignoring an offline player is refused and leaves the list empty.
        say(chat, "/ignore zed", "Unable to ignore zed (Offline).");
        say(chat, "/ignore", "Ignore list: ***Nil***");
        // gus logs in on a raw socket so that there is an online player to whisper to and ignore.
        peer("gus", new int[1]);
        waitFor("gus", () -> room.playerRows.toString().contains("player=gus"));
        chat.findViewById(R.id.btnSelectWhisperTo).performClick();
        // The whisper chooser lists gus at index 1, and that item is picked.
        assertEquals("gus", chat.channelNames[1]);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        say(chat, "psst", "[Whisper] to [gus]: psst");
        say(chat, "/ignore gus", "gus ignored.");
        say(chat, "/ignore", "Ignore list: gus.");
    }

    /** The score of the last board's row on the score board (above the totals), with the user's side's sign. */
    private static int boardScore(ScoreBoardActivity scores) {
        android.view.ViewGroup table = scores.findViewById(R.id.scoreTableLayout);
        // Rows run heading, boards, totals, so child count − 2 is the last board; column 1 holds
        // the score.
        return Integer.parseInt(((TextView) ((TableRow) table.getChildAt(table.getChildCount() - 2)).getChildAt(1)).getText().toString());
    }

    @Test
    public void boardIsPlayedWithRobotsAndScored() throws Exception {
        NetGameActivity game = newTable("bob", 0);
        auction(game, 0);
        Deal2 hand = game.player.hand;
        ScoreBoardActivity scores = playOut(game);
        assertEquals(3, ((android.view.ViewGroup) scores.findViewById(R.id.scoreTableLayout)).getChildCount()); // heading, the board, totals
        int score = boardScore(scores);
        // With contract 99 the expected score is 0. Otherwise all 52 cards were played (playIndex
        // ends at 51) and the score's sign follows whether declarer took level + 6 tricks, for
        // example 9 tricks for 3NT; it is positive when made by seat 0 or 2, the user's side.
        if (hand.contract == 99) {
            assertEquals(0, score);
        } else {
            assertEquals(52, hand.playIndex + 1);
            boolean made = hand.tricksTaken(hand.declarer) >= Deal2.levelOf(hand.contract) + 6;
            assertEquals(made == (hand.declarer % 2 == 0), score > 0);
        }
    }

    @Test
    public void claimIsAcceptedByTheRobots() throws Exception {
        // A 100 ms delay before each next board, so each board's score board can be opened before
        // the next deal.
        NetGameActivity game = newTable("carol", 100);
        NetBridgePlayer player = game.player;
        auction(game, 0);
        // Plays boards until an auction ends with the user as declarer in the play state, failing
        // after 11 boards.
        for (int boards = 1; player.playState != 1 || player.hand.declarer != 0; boards++) { // until the user declares
            assertTrue(boards < 12);
            playOut(game);
            auction(game, 0);
        }
        server.nextBoardDelayMs = 0;
        ScoreBoardActivity scores = claimNothing(game);
        // The claim comes at the first turn, so fewer than 4 cards have been played, and claiming
        // no tricks gives a negative score.
        assertTrue(player.hand.playIndex < 4);
        assertTrue(boardScore(scores) < 0);
    }

    @Test
    public void scoreBoardShowsSuitImages() throws Exception {
        NetGameActivity game = newTable("sid", 0);
        waitFor("bidding screen", () -> shadowOf(game).peekNextStartedActivity() != null);
        bid(game.player, open(game, BiddingActivity.class), 7, 3); // 7 spades by the user
        // With this flag off, the score board shows suits as image spans; the deal cell must hold
        // exactly one.
        BridgeApp.suitRendering = false;
        android.view.ViewGroup table = claimNothing(game).findViewById(R.id.scoreTableLayout);
        CharSequence deal = ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(0)).getText();
        assertEquals(1, ((android.text.Spanned) deal).getSpans(0, deal.length(), android.text.style.ImageSpan.class).length);
    }

    /** The declaring user claims no more tricks at the first turn; the robots accept. */
    private static ScoreBoardActivity claimNothing(NetGameActivity game) throws Exception {
        // The claim is offered only on the user's turn.
        waitFor("user's turn", () -> game.player.ready);
        shadowOf(game).clickMenuItem(R.id.netGameOptionMenuItemClaim);
        android.widget.Button zero = game.claimButtons[0];
        zero.performClick();
        zero.performClick(); // the second click confirms: no more tricks for the user's side
        waitFor("score board", () -> shadowOf(game).peekNextStartedActivity() != null);
        return open(game, ScoreBoardActivity.class);
    }

    /** A call from the peer for seat at its table: a pass, and with last the end of a passed-out auction. */
    private static void peerPass(DataOutputStream out, int seat, boolean last) throws IOException {
        // A pass is the byte 99; the four trailing bytes are zeros unless last is set.
        PacketBuffer call = new PacketBuffer(5, 1, 0);
        call.writeInt(0);
        call.writeByte((byte) 99);
        for (byte x : new byte[] {1, -1, 99, -1}) call.writeByte(last ? x : 0);
        // Sent with the seat in the packet header, so one peer can pass for every seat.
        out.write(PacketWriter.buildSizedPacket(16, (byte) 1, (byte) seat, call));
    }

    @Test
    public void watcherJoinsNextGameAndBoardIsComparedWithOtherTable() throws Exception {
        DataOutputStream zoe = peer("zoe", new int[1]);
        zoe.writeInt(2); // zoe opens table 0 at North and starts board 1
        zoe.writeInt(-1);
        zoe.write(new byte[] {2, 1, 0});
        zoe.writeInt(12);
        enterRoom("bob");
        waitFor("zoe's board", () -> room.tableRows.size() == 1 && "Playing".equals(((Map) room.tableRows.get(0)).get("status")));
        shadowOf((ListView) room.findViewById(R.id.tableListView)).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Watch North (zoe)
        waitFor("watching", () -> shadowOf(room).peekNextStartedActivity() != null);
        NetGameActivity watched = open(room, NetGameActivity.class);
        // Watching leaves the player active; once seated it must turn inactive.
        assertTrue(watched.player.active);
        // North's cards are kept to compare with board 1 at the next table.
        byte[] north = watched.player.hand.hands[0].clone();
        shadowOf(watched).clickMenuItem(R.id.netGameOptionMenuItemJoin);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Join East (next game)
        // Joining East takes effect at the next game, so East's slot state changes first.
        waitFor("waiting to join", () -> watched.player.seats.slotStates[1] == 2);
        for (int seat = 0; seat < 4; seat++) peerPass(zoe, seat, seat == 3); // board 1 is passed out
        zoe.writeInt(12); // the next game
        waitFor("seated East", () -> !watched.player.active && watched.player.humanSeat == 1
            && "EW:bob,<None>".equals(((Map) room.tableRows.get(0)).get("ew")));
        // Seated at the next game, East's slot state goes back to 0.
        assertEquals(0, watched.player.seats.slotStates[1]);
        watched.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        // Leaving the table asks for confirmation.
        watched.quitDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("left table 0", () -> room.newTableButton.isEnabled());
        // Consumes table 0's leftover starts so that newTable's peek sees only the new game.
        while (shadowOf(room).getNextStartedActivity() != null) { // table 0's score board and bidding screens
        }
        NetGameActivity game = newTable(null, 0); // table 1, board 1 again
        byte[] again = game.player.hand.hands[0].clone();
        // Sorted because only the set of cards must match: the same board is dealt at both tables.
        java.util.Arrays.sort(north);
        java.util.Arrays.sort(again);
        assertTrue(java.util.Arrays.equals(north, again));
        auction(game, 7); // 7NT by the user, claimed with no trick: far below the pass-out at table 0
        android.view.ViewGroup table = claimNothing(game).findViewById(R.id.scoreTableLayout);
        TextView imps = (TextView) ((TableRow) table.getChildAt(1)).getChildAt(2);
        // The IMPs arrive once the other table's result is compared, so the cell first reads 0.
        waitFor("IMPs", () -> !"0".equals(imps.getText().toString()));
        assertTrue(Float.parseFloat(imps.getText().toString()) < 0);
        // With a single board, the IMPs total equals the board's IMPs.
        assertEquals(imps.getText().toString(), ((TextView) ((TableRow) table.getChildAt(2)).getChildAt(2)).getText().toString());
    }

    /** A tournament seat cell on the status tab: table row, R.id.participantItemNorth and so on. */
    private android.view.View seatCell(int table, int cell) {
        // Each child of the participation area is one table's row of seat cells.
        return ((android.view.ViewGroup) room.findViewById(R.id.onlineTParticipationArea)).getChildAt(table).findViewById(cell);
    }

    /** The creator's Next on the status tab, confirmed with Yes. */
    private void next() {
        room.nextStageButton.performClick();
        // Each stage change asks the creator for a Yes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The peer joins a seat of tournament room 4 (1055/6): member 0 N, 1 S, 2 E, 3 W. */
    private static void enroll(DataOutputStream peer, int table, int member) throws IOException {
        PacketBuffer join = new PacketBuffer(1, 3, 1);
        // The fields are room 4, the table, the member seat and the name, sent as packet 1055 with
        // 6.
        join.writeInt(4);
        join.writeInt(table);
        join.writeInt(member);
        join.writeString("uma");
        join.writeByte((byte) 1);
        peer.write(PacketWriter.buildPacketWithBytes(1055, (byte) 6, join));
    }

    @Test
    public void onlineTournamentRunsFromCreationToClosing() throws Exception {
        // The server waits 200 ms between tournament stages.
        server.stageDelayMs = 200;
        enterRoom("tina");
        shadowOf(room).clickMenuItem(R.id.gameRoomOptionMenuItemNewOnlineT);
        // Creation needs the user's club memberships from the server.
        waitFor("club memberships", () -> room.app.serverClient.connection.self.badges != null);
        room.newTableDialog.findViewById(R.id.btnCreate).performClick();
        waitFor("tournament room", () -> room.roomRows.size() == 3);
        shadowOf((ListView) room.findViewById(R.id.roomListView)).performItemClick(2); // Room #4
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The status tab belongs to the room's owner state, which exists once the creator is
        // known.
        waitFor("status tab", () -> room.app.serverClient.connection.room.owner != null
            && "tina".equals(room.app.serverClient.connection.room.owner.creator));
        app.ui.TournamentState tnm = room.app.serverClient.connection.room.owner;
        room.addTableIcon.performClick();
        waitFor("two tables", () -> ((android.view.ViewGroup) room.findViewById(R.id.onlineTParticipationArea)).getChildCount() == 2);
        // The creator takes North at table 0.
        seatCell(0, R.id.participantItemNorth).performClick();
        DataOutputStream uma = peer("uma", new int[1]);
        PacketBuffer toRoom = new PacketBuffer(0, 1, 0);
        toRoom.writeInt(4);
        // uma first moves to room 4 before joining a seat.
        uma.write(PacketWriter.buildSizedPacket(1052, (byte) 7, (byte) -1, toRoom));
        enroll(uma, 0, 1);
        // Participants are stored flat at table × 4 + member: table 0 member 1 is index 1, and
        // table 1 member 0 is index 4.
        waitFor("uma at table 0", () -> "uma".equals(tnm.participants.get(1)) && "tina".equals(tnm.participants.get(0)));
        seatCell(0, R.id.participantItemSouth).performClick(); // the creator removes her
        waitFor("uma removed", () -> "".equals(tnm.participants.get(1)));
        enroll(uma, 1, 0);
        waitFor("uma at table 1", () -> "uma".equals(tnm.participants.get(4)));
        next();
        waitFor("robots", () -> tnm.stage == 1);
        // Eight seats less tina and uma leaves six robots.
        assertEquals(6, java.util.Collections.frequency(tnm.participants, "ROBOTTOBOR"));
        room.nextStageButton.performClick();
        waitFor("schedules", () -> room.scheduleDialog != null && room.scheduleDialog.isShowing());
        shadowOf((ListView) room.scheduleDialog.findViewById(R.id.scheduleListView)).performItemClick(0);
        // Schedule row 0 gives one round of one board.
        assertEquals(1, tnm.settings.roundQty);
        assertEquals(1, tnm.settings.boardPerRound);
        next();
        waitFor("round 1", () -> shadowOf(room).peekNextStartedActivity() != null);
        // Round 1 has started and its game screen opened.
        assertEquals(3, tnm.stage);
        NetGameActivity game = open(room, NetGameActivity.class);
        auction(game, 7);
        claimNothing(game);
        next(); // the creator ends the round; table 1's board is unfinished
        waitFor("completing stage", () -> tnm.stage == 6 && tnm.incompleteGames.size() == 1);
        seatCell(1, R.id.participantItemSouth).performClick(); // a robot's seat emptied, then a robot again
        // Table 1 member 1 is index 5.
        waitFor("seat emptied", () -> "".equals(tnm.participants.get(5)));
        seatCell(1, R.id.participantItemSouth).performClick();
        // Item 1 puts a robot back in the emptied seat.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        android.view.ViewGroup unfinished = room.findViewById(R.id.onlineTIncompletedArea);
        waitFor("start icon", () -> unfinished.getChildCount() == 1
            && unfinished.getChildAt(0).findViewById(R.id.incompletedStartIcon).getVisibility() == android.view.View.VISIBLE);
        unfinished.getChildAt(0).findViewById(R.id.incompletedStartIcon).performClick();
        // Restarting the unfinished game clears the list, and uma is listed as North at table 1.
        waitFor("game restarted", () -> tnm.incompleteGames.isEmpty() && room.tableRows.toString().contains("NS:uma,<None>"));
        next();
        waitFor("closing", () -> tnm.stage == 8);
        room.nextStageButton.performClick(); // Result
        // Result opens a page whose URL ends with the tournament's event value.
        assertTrue(shadowOf(room).getNextStartedActivity().getData().toString().endsWith("?event=" + tnm.event.value));
    }

    @Test
    public void loginLogoutAndRefusedLogin() throws Exception {
        enterRoom("alice");
        app.ui.BridgeConnection connection = room.app.serverClient.connection;
        assertTrue(connection.loggedIn);
        room.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        // Back in the room asks to log out; the Yes drops the connection.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(room.isFinishing());
        assertEquals(null, room.app.serverClient.connection);
        // The old connection's socket is cleared as well.
        assertEquals(null, connection.socket);
        LoginActivity login = loginScreen();
        java.util.Locale.setDefault(new java.util.Locale("tr")); // on a Turkish phone the name keeps its dotted i
        logIn(login, "ALICE", "other");
        // The name is lower-cased without using the default locale, so "ALICE" still becomes
        // "alice" with the Turkish locale set.
        assertEquals("alice", ((EditText) login.findViewById(R.id.txtUsername)).getText().toString());
        waitFor("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
            && "Bad password.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // A refused login keeps the login screen open with its button enabled for another try.
        assertTrue(!login.isFinishing());
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        server.stop(); // a server that is down
        // The stopped server closes the connection, which is then cleared.
        waitFor("connection lost", () -> login.app.serverClient.connection == null);
        logIn(login, "alice", "secret");
        // With no server the new login fails with a connect error.
        waitFor("connect error", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Unable to connect"));
    }

    /** The next started activity is a browser on a page of the given host. */
    private static void browsed(Activity from, String host) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The intent must be a view action on the given host.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(host, intent.getData().getHost());
    }

    @Test
    public void rankingAndHelpPagesOpenInBrowser() throws Exception {
        netMenu();
        ListView rows = menu.findViewById(R.id.mainMenu);
        // Online menu rows 2 to 4 are web pages on the same host.
        for (int row = 2; row <= 4; row++) {
            shadowOf(rows).performItemClick(row);
            browsed(menu, "servlet.bridgeclub.example");
        }
        LoginActivity login = loginScreen();
        login.findViewById(R.id.btnLoginHelp).performClick();
        browsed(login, "www.bridgegame.example");
        login.findViewById(R.id.registerWebLink).performClick();
        browsed(login, "members.cardgame.example");
        login.findViewById(R.id.forgotPasswordWebLink).performClick();
        browsed(login, "members.cardgame.example");
    }
}
