package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A plain stand-in for the online game server (bridge-server.example:7777). That server is not
 * ours and is not rebuilt; this small program only lets the app's online screens run against it.
 * It speaks the client's TCP framing (app/util/PacketWriter, PacketBuffer; read by
 * app/ui/BridgeConnection.run): greeting, login (a new name is let in, a known name only with the
 * same password digest), rooms, tables, chat, chat channels, ignore lists, profiles, table and
 * pair invitations, and the table game: it deals board n of a deck set with the same shuffled cards
 * at every table and echoes every 16/x packet of a table as 30/x to all at the table, the sender
 * included. Robot seats are bid and played by the client seated first at the table (it asks with
 * 16/21 and 16/23). A finished board is scored from its contract and tricks and compared in IMPs
 * with the other tables' results of that board (30/22); a watcher who asks to join (16/7) takes
 * the free seat at the next deal. Online tournaments (1055 -> 101) get their own rooms: enrollment,
 * robots, a schedule offered from the enrolled tables, rounds whose boards every table plays with
 * the same cards (participants in the room are seated there), unfinished games, and the stages up
 * to closing. Nothing is kept on disk.
 *
 * Run beside the app: mvn test-compile, then java -cp target/test-classes stubs.GameServerStub [port]
 * (default port 7777; the scores come from DataServerBridge).
 * Tests: GameServerStub.start(port) ... stop().
 */
public final class GameServerStub {
    static final String SERVER_NAME = "GameServerStub"; // greeting name, the client's password salt
    static final int ROOMS = 3, TABLES = 32, ROOM_MAX = 100, MAX_TABLES = 4;
    static final String ROBOT = "ROBOTTOBOR"; // a robot's seat in a tournament
    static final int[] STAGE_LIMITS = {0, 600, 0, 0, 300, 0, 900, 0, 0}; // seconds; 2, 3 and 7 are computed
    static final int[] VUL = {0, 1, 2, 3, 1, 2, 3, 0, 2, 3, 0, 1, 3, 0, 1, 2}; // boards 1..16: none, NS, EW, both

    public final int port;
    /** Milliseconds from a finished board to the table's next deal; 0 or less deals only on request (type 12). */
    public volatile long nextBoardDelayMs = 10000;
    /** Milliseconds the stand-in takes to prepare a tournament's games (stage 2) and to post its results (stage 7). */
    public volatile long stageDelayMs = 10000;

    private final ServerSocket server;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "gs-timer");
        t.setDaemon(true);
        return t;
    });
    private final Random random = new SecureRandom();
    private final List<Session> sessions = new ArrayList<>();
    private final Map<String, byte[]> digests = new HashMap<>();
    private final Map<String, List<String>> ignores = new HashMap<>();
    private final Map<String, Channel> channels = new HashMap<>();
    private final Map<String, Pair> pairs = new HashMap<>();
    private final Set<String> pairIgnores = new HashSet<>();
    private final List<Room> rooms = new ArrayList<>();
    private final Map<String, byte[][]> decks = new HashMap<>(); // "set/no": the board's hands at every table
    private final Map<String, List<Result>> results = new HashMap<>();
    private static final AtomicInteger USER_IDS = new AtomicInteger(1); // ids stay unique across stand-ins in one JVM (tests)
    private int nextGameNo = 1, nextChannelId = 1, nextPairId = 1, nextEventId = 1;
    private long nextPlayTime = System.currentTimeMillis();

    private GameServerStub(int port) throws IOException {
        server = new ServerSocket(port);
        this.port = server.getLocalPort();
        for (int r = 1; r <= ROOMS; r++) rooms.add(new Room(r, "Room " + r, "Bridge"));
    }

    public static GameServerStub start(int port) throws IOException {
        GameServerStub stub = new GameServerStub(port);
        Thread t = new Thread(stub::acceptLoop, "gs-accept");
        t.setDaemon(true);
        t.start();
        return stub;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
        }
        timer.shutdownNow();
        List<Session> all;
        synchronized (this) {
            all = new ArrayList<>(sessions);
        }
        for (Session s : all) s.close();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        GameServerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 7777);
        System.out.println("Game server stand-in listening on port " + stub.port);
        Thread.currentThread().join(); // serve until the process is stopped
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Session s;
                synchronized (this) {
                    s = new Session(socket, USER_IDS.getAndIncrement());
                    sessions.add(s);
                }
                Thread t = new Thread(s, "gs-session-" + s.id);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ------------------------------------------------------------------ model

    final class Room {
        final int id;
        final String name, desc;
        final Table[] tables = new Table[TABLES];
        final List<Session> members = new ArrayList<>();
        Tournament tnm; // set in a tournament room

        Room(int id, String name, String desc) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            for (int i = 0; i < TABLES; i++) tables[i] = new Table(id << 7 | i);
        }

        Table table(int key) {
            return (key >> 7) == id && (key & 127) < TABLES ? tables[key & 127] : null;
        }
    }

    static final class Table {
        final int key;
        byte type = -1;
        final Session[] members = new Session[12]; // 0..3 seats N, E, S, W; 4..11 watchers
        final byte[] watched = new byte[12];
        final Session[] waiting = new Session[4]; // watchers who join at the next deal
        Board board;
        int boards;
        Game game; // a tournament's game in play here

        Table(int key) {
            this.key = key;
        }

        boolean hasPlayer() {
            for (int i = 0; i < 4; i++) if (members[i] != null) return true;
            return false;
        }
    }

    static final class Board {
        int gameNo, deckSet, deckNo;
        byte dealer, vul;
        byte[][] hands;
        final ByteArrayOutputStream bids = new ByteArrayOutputStream(), cards = new ByteArrayOutputStream();
        final Set<Session> dealtTo = new HashSet<>();
        boolean over;
        int claimId, claimer = -1, accepts, claimTricks;
        int declarer = -1, contract = 99, modifier; // from the final call (16/1)
        final int[] tricks = new int[2]; // N-S, E-W
    }

    /** An online tournament: stage, the enrolled seats (4 a table, N, S, E, W; "" empty), schedule and games. */
    static final class Tournament {
        String creator, club, schedule;
        int joinUnit, partyUnit, stage, round, rounds, boards, timeLimit, eventId;
        long stageStart = System.currentTimeMillis();
        final List<String> seats = new ArrayList<>(List.of("", "", "", ""));
        final List<Game> games = new ArrayList<>();

        int robots() {
            return 3 * (seats.size() / 4); // each table keeps a seat for a player
        }
    }

    /** One scheduled board at one table; players are seat indexes N, S, E, W. */
    static final class Game {
        long playTime;
        int id, board, round, table;
        int[] players;
        boolean started, done, listed; // listed: sent as unfinished (101/16)

        String csv() {
            return playTime + "," + board + "," + id + "," + round + "," + table + "," + players[0] + "," + players[1] + ","
                + players[2] + "," + players[3];
        }
    }

    /** One table's score of a board, for N-S. */
    record Result(Table table, Board board, int ns) {
    }

    static final class Channel {
        final int id;
        final String name, password;
        final List<Session> members = new ArrayList<>();

        Channel(int id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
        }
    }

    static final class Pair {
        int id;
        String name, leader, player0, player1 = "";
        long created = System.currentTimeMillis();

        boolean has(String user) {
            return user.equals(player0) || user.equals(player1);
        }
    }

    // ------------------------------------------------------------------ framing

    /** One server to client frame: raw (type + fields) or sized (type, size, header bytes, PacketBuffer body). */
    static final class Frame {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buf);
        final boolean sized;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final List<Integer> ints = new ArrayList<>();
        final List<String> strs = new ArrayList<>();

        private Frame(int type, boolean sized, int... head) {
            this.sized = sized;
            io(() -> {
                out.writeInt(type);
                if (sized) out.writeShort(0);
                for (int h : head) out.writeByte(h);
            });
        }

        static Frame raw(int type) {
            return new Frame(type, false);
        }

        static Frame sized(int type, int... head) {
            return new Frame(type, true, head);
        }

        Frame b(int... v) {
            for (int x : v) if (sized) bytes.write(x); else io(() -> out.writeByte(x));
            return this;
        }

        Frame i(int... v) {
            for (int x : v) if (sized) ints.add(x); else io(() -> out.writeInt(x));
            return this;
        }

        Frame s(String... v) {
            for (String x : v) if (sized) strs.add(x == null ? "" : x); else io(() -> out.writeUTF(x));
            return this;
        }

        Frame bool(boolean v) {
            io(() -> out.writeBoolean(v));
            return this;
        }

        Frame sh(int v) {
            io(() -> out.writeShort(v));
            return this;
        }

        byte[] toBytes() {
            if (!sized) return buf.toByteArray();
            io(() -> {
                out.writeShort(bytes.size());
                bytes.writeTo(out);
                out.writeShort(ints.size());
                for (int x : ints) out.writeInt(x);
                out.writeShort(strs.size());
                for (String x : strs) out.writeUTF(x);
            });
            byte[] data = buf.toByteArray();
            data[4] = (byte) (data.length >> 8);
            data[5] = (byte) data.length;
            return data;
        }

        interface IoAction {
            void run() throws IOException;
        }

        static void io(IoAction a) {
            try {
                a.run();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** One sized client to server frame, parsed; frame keeps the whole frame for echoing. */
    static final class Packet {
        int type, b1, b2 = -1;
        byte[] bytes, frame;
        int[] ints;
        String[] strs;

        static Packet read(int type, DataInputStream in) throws IOException {
            int size = in.readUnsignedShort();
            if (size < 7) throw new IOException("bad frame size " + size);
            Packet p = new Packet();
            p.type = type;
            p.frame = new byte[size];
            in.readFully(p.frame, 6, size - 6);
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(p.frame, 6, size - 6));
            p.b1 = d.readByte();
            if (type != 1054 && type != 1055) p.b2 = d.readByte(); // these two carry one header byte
            p.bytes = new byte[count(d)];
            d.readFully(p.bytes);
            p.ints = new int[count(d)];
            for (int k = 0; k < p.ints.length; k++) p.ints[k] = d.readInt();
            p.strs = new String[count(d)];
            for (int k = 0; k < p.strs.length; k++) p.strs[k] = d.readUTF();
            return p;
        }

        private static int count(DataInputStream d) throws IOException {
            int n = d.readShort();
            if (n < 0 || n >= 1024) throw new IOException("bad count " + n);
            return n;
        }

        /** The same frame under another type, as sent to the clients (16/x becomes 30/x). */
        byte[] as(int newType) {
            byte[] out = frame.clone();
            out[0] = (byte) (newType >> 24);
            out[1] = (byte) (newType >> 16);
            out[2] = (byte) (newType >> 8);
            out[3] = (byte) newType;
            out[4] = (byte) (frame.length >> 8);
            out[5] = (byte) frame.length;
            return out;
        }

        int i(int k) {
            return k < ints.length ? ints[k] : 0;
        }

        String s(int k) {
            return k < strs.length ? strs[k] : "";
        }

        int b(int k) {
            return k < bytes.length ? bytes[k] : 0;
        }
    }

    // ------------------------------------------------------------------ connection

    final class Session implements Runnable {
        final int id;
        final Socket socket;
        DataInputStream in;
        DataOutputStream out;
        String name = "", client = "", version = "";
        boolean loggedIn, closed;
        Room room;
        Table table;
        int seat = -1;

        Session(Socket socket, int id) {
            this.socket = socket;
            this.id = id;
        }

        @Override
        public void run() {
            try {
                in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                send(Frame.raw(0).i(id).s(SERVER_NAME));
                while (true) {
                    int type = in.readInt();
                    if (type == 0) {
                        in.readByte();
                        String user = in.readUTF().trim();
                        int n = in.readInt();
                        if (n < 0 || n > 64) return;
                        byte[] digest = new byte[n];
                        in.readFully(digest);
                        in.readByte();
                        String cl = in.readUTF(), ver = in.readUTF();
                        in.readUTF();
                        synchronized (GameServerStub.this) {
                            client = cl;
                            version = ver;
                            login(this, user, digest);
                        }
                    } else if (type == 1) {
                        byte ch = in.readByte();
                        String text = in.readUTF();
                        synchronized (GameServerStub.this) {
                            if (loggedIn) chat(this, ch, text);
                        }
                    } else if (type == 2) {
                        int key = in.readInt();
                        byte cmd = in.readByte(), gameType = in.readByte(), code = in.readByte();
                        synchronized (GameServerStub.this) {
                            if (loggedIn) seat(this, key, cmd, gameType, code);
                        }
                    } else if (type == 5) {
                        return; // logout
                    } else if (type == 6) {
                        // keep-alive
                    } else if (type == 12) {
                        synchronized (GameServerStub.this) {
                            if (loggedIn) startTable(this);
                        }
                    } else if (type >= 16) {
                        Packet p = Packet.read(type, in);
                        synchronized (GameServerStub.this) {
                            if (loggedIn) handle(this, p);
                        }
                    } else {
                        return; // unknown raw frame: its length is unknown, so the stream is lost
                    }
                }
            } catch (IOException | RuntimeException e) {
                // connection lost or garbage read in
            } finally {
                close();
            }
        }

        void send(Frame f) {
            send(f.toBytes());
        }

        void send(byte[] data) {
            try {
                synchronized (this) {
                    if (out == null || closed) return;
                    out.write(data);
                    out.flush();
                }
            } catch (IOException e) {
                try {
                    socket.close(); // the reader thread then cleans up
                } catch (IOException e2) {
                }
            }
        }

        void close() {
            synchronized (GameServerStub.this) {
                if (closed) return;
                closed = true;
                sessions.remove(this);
                if (loggedIn) logout(this);
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    // ------------------------------------------------------------------ login, rooms, users

    private void login(Session s, String user, byte[] digest) {
        if (s.loggedIn) return;
        if (user.isEmpty()) {
            s.send(Frame.raw(1).b(4)); // "No such player."
            return;
        }
        byte[] known = digests.get(user);
        if (known != null && !Arrays.equals(known, digest)) {
            s.send(Frame.raw(1).b(2)); // "Bad password."
            return;
        }
        digests.put(user, digest);
        for (Session o : new ArrayList<>(sessions)) {
            if (o != s && o.loggedIn && o.name.equals(user)) o.close(); // a new login replaces the old one
        }
        s.name = user;
        s.loggedIn = true;
        s.send(Frame.raw(1).b(0));
        enterRoom(s, rooms.get(0), true);
    }

    private Frame userOnline(Session u) {
        return Frame.raw(2).i(u.id).s(u.name).b(0).s("").i(0).bool(true).sh(0).s(u.client, u.version);
    }

    private Frame userInRoom(Session u, int notice) {
        return Frame.sized(98, 1, 0).b(notice, 0).i(u.room.id, u.id, 0, 0).s(u.name, "--", u.client, u.version);
    }

    /** Puts s into room r: the room, s itself, the room's users and tables go to s; s goes to the others. */
    private void enterRoom(Session s, Room r, boolean login) {
        s.room = r;
        s.send(Frame.sized(98, 2, 0).i(0, r.id, TABLES));
        s.send(userOnline(s));
        s.send(Frame.sized(98, 6, 0).b(0, 0, r.tnm == null ? 0 : 1).i(r.id).s(r.name, r.desc, "1")); // dealer 1: a tournament
        if (r.tnm != null) {
            s.send(tournamentState(r));
            List<String> listed = new ArrayList<>();
            for (Game g : r.tnm.games) if (g.listed) listed.add(g.csv());
            if (!listed.isEmpty()) s.send(games(r, "add", listed));
        }
        for (Session o : r.members) s.send(userInRoom(o, 0));
        for (Table t : r.tables) {
            for (int k = 0; k < 4; k++) {
                if (t.members[k] != null) s.send(Frame.raw(5).i(t.key).b(k, t.type).i(t.members[k].id));
            }
            for (int k = 4; k < 12; k++) {
                if (t.members[k] != null) s.send(Frame.raw(27).i(t.key).b(k, t.watched[k]).i(t.members[k].id));
            }
            if (t.board != null && !t.board.over) s.send(Frame.raw(24).i(t.key));
        }
        for (Session o : r.members) o.send(login ? userOnline(s) : userInRoom(s, 1));
        r.members.add(s);
        s.send(userInRoom(s, 0));
    }

    private void leaveRoom(Session s) {
        Room r = s.room;
        if (r == null) return;
        leaveTable(s);
        r.members.remove(s);
        s.room = null;
        for (Session o : r.members) o.send(Frame.sized(98, 3, 0).i(r.id, s.id));
    }

    private void logout(Session s) {
        leaveRoom(s);
        for (Channel c : new ArrayList<>(channels.values())) {
            if (c.members.contains(s)) leaveChannel(s, c);
        }
        for (Session o : sessions) {
            if (o.loggedIn) o.send(Frame.raw(3).i(s.id, 0)); // reason 0: "disconnected"
        }
        s.loggedIn = false;
    }

    private Session online(int id) {
        for (Session o : sessions) if (o.loggedIn && o.id == id) return o;
        return null;
    }

    private Session online(String name) {
        for (Session o : sessions) if (o.loggedIn && o.name.equals(name)) return o;
        return null;
    }

    private void toRoom(Room r, Frame f) {
        byte[] data = f.toBytes();
        for (Session o : r.members) o.send(data);
    }

    private void toTable(Table t, byte[] data) {
        for (Session m : t.members) if (m != null) m.send(data);
    }

    private void chat(Session s, byte ch, String text) {
        if (ch == 0) {
            s.send(Frame.raw(6).b(0).i(-1).s("Unknown command: /" + text));
        } else if (ch == 1) {
            if (s.table != null) toTable(s.table, Frame.raw(6).b(1).i(s.id).s(text).toBytes());
        } else if (s.room != null) {
            toRoom(s.room, Frame.raw(6).b(ch).i(s.id).s(text));
        }
    }

    // ------------------------------------------------------------------ tables and the game

    /** Type 2: cmd 2 new table, 0 sit at seat code, 1 watch seat code, -1 leave. */
    private void seat(Session s, int key, byte cmd, byte gameType, byte code) {
        Room r = s.room;
        if (r == null) return;
        if (cmd == -1) {
            leaveTable(s);
            return;
        }
        Table t = null;
        if (cmd == 2) {
            for (Table x : r.tables) {
                if (x.type == -1 && t == null) t = x;
            }
            if (t != null) key = t.key;
        } else {
            t = r.table(key);
        }
        boolean ok = t != null && s.table == null && code >= 0 && code < 4 && (r.tnm == null || cmd == 1); // tournaments seat their players
        if (ok && cmd == 1) {
            ok = t.members[code] != null;
            for (int k = 4; ok && k < 12; k++) {
                if (t.members[k] == null) {
                    t.members[k] = s;
                    t.watched[k] = code;
                    s.table = t;
                    s.seat = k;
                    toRoom(r, Frame.raw(27).i(t.key).b(k, code).i(s.id));
                    if (t.board != null && !t.board.over && t.board.dealtTo.add(s)) s.send(state(t.board));
                    return;
                }
            }
            ok = false;
        }
        if (ok && (cmd == 0 || cmd == 2) && t.members[code] == null) {
            if (t.type == -1) t.type = gameType;
            t.members[code] = s;
            s.table = t;
            s.seat = code;
            toRoom(r, Frame.raw(5).i(t.key).b(code, t.type).i(s.id));
            return;
        }
        s.send(Frame.sized(85, 0, 0).i(s.id, key, gameType >= 0 && gameType < 27 ? gameType : 1, s.seat, -1));
    }

    private void leaveTable(Session s) {
        Table t = s.table;
        if (t == null) return;
        int k = s.seat;
        t.members[k] = null;
        s.table = null;
        s.seat = -1;
        if (t.board != null) t.board.dealtTo.remove(s); // back at the table, the player asks for the board again
        for (int w = 0; w < 4; w++) {
            if (t.waiting[w] == s) {
                t.waiting[w] = null;
                toTable(t, joinSlots(t).toBytes());
            }
        }
        toRoom(s.room, Frame.raw(5).i(t.key).b(k, t.type).i(-1));
        if (t.hasPlayer()) return;
        for (int w = 4; w < 12; w++) {
            Session m = t.members[w];
            if (m == null) continue;
            t.members[w] = null;
            m.table = null;
            m.seat = -1;
            toRoom(s.room, Frame.raw(5).i(t.key).b(w, t.type).i(-1));
        }
        t.type = -1;
        t.board = null;
    }

    /** Type 12: a seated player starts the next board; one who has not seen the board in play gets its state. */
    private void startTable(Session s) {
        Table t = s.table;
        if (t == null) return;
        Board b = t.board;
        if (b != null && !b.over) {
            if (b.dealtTo.add(s)) s.send(state(b));
        } else if (s.seat < 4 && s.room.tnm == null) {
            deal(s.room, t);
        }
    }

    private void deal(Room r, Table t) {
        deal(r, t, 1, ++t.boards);
    }

    /** Deals board deckNo of deckSet at t, with the cards that every table gets for it. */
    private void deal(Room r, Table t, int deckSet, int deckNo) {
        seatWaiting(r, t);
        Board b = new Board();
        b.gameNo = nextGameNo++;
        b.deckSet = deckSet;
        b.deckNo = deckNo;
        b.dealer = (byte) ((b.deckNo - 1) % 4);
        b.vul = (byte) VUL[(b.deckNo - 1) % 16];
        b.hands = decks.computeIfAbsent(deckSet + "/" + deckNo, k -> {
            List<Integer> deck = new ArrayList<>();
            for (int c = 0; c < 52; c++) deck.add(c);
            Collections.shuffle(deck, random);
            byte[][] hands = new byte[4][13];
            for (int c = 0; c < 52; c++) hands[c / 13][c % 13] = (byte) (int) deck.get(c);
            return hands;
        });
        t.board = b;
        toRoom(r, Frame.raw(24).i(t.key));
        Frame f = Frame.raw(29).i(b.gameNo).b(b.dealer, b.vul).i(b.deckSet, b.deckNo);
        for (byte[] hand : b.hands) f.b(toInts(hand));
        byte[] data = f.toBytes();
        for (Session m : t.members) {
            if (m != null) {
                m.send(data);
                b.dealtTo.add(m);
            }
        }
    }

    /** Watchers who asked to join (16/7) take their free seats: 85 to the room, the join slots (30/6) to the table. */
    private void seatWaiting(Room r, Table t) {
        boolean moved = false;
        for (int k = 0; k < 4; k++) {
            Session w = t.waiting[k];
            t.waiting[k] = null;
            if (w == null || w.table != t || w.seat < 4 || t.members[k] != null) continue;
            toRoom(r, Frame.sized(85, 0, 0).i(w.id, t.key, t.type, w.seat, k));
            t.members[w.seat] = null;
            t.watched[w.seat] = 0;
            t.members[k] = w;
            w.seat = k;
            moved = true;
        }
        if (moved) toTable(t, joinSlots(t).toBytes());
    }

    private static Frame joinSlots(Table t) {
        Frame f = Frame.sized(30, 6, -1).b(4);
        for (Session w : t.waiting) f.b(w == null ? 0 : 2).s(w == null ? "" : w.name);
        return f;
    }

    private static int[] toInts(byte[] v) {
        int[] out = new int[v.length];
        for (int k = 0; k < v.length; k++) out[k] = v[k];
        return out;
    }

    /** Packet 102: the board with the calls and cards so far, in the JSON that NetBridgePlayer.loadGameState reads. */
    private static Frame state(Board b) {
        StringBuilder hands = new StringBuilder().append("NESW".charAt(b.dealer)).append(':');
        for (int k = 0; k < 4; k++) {
            byte[] hand = b.hands[(b.dealer + k) % 4];
            for (int suit = 0; suit < 4; suit++) { // S.H.D.C; card codes are "SHCD" index * 13 + rank
                int block = "SHCD".indexOf("SHDC".charAt(suit));
                for (byte c : hand) if (c / 13 == block) hands.append("A23456789TJQK".charAt(c % 13));
                if (suit < 3) hands.append('.');
            }
            if (k < 3) hands.append(' ');
        }
        StringBuilder bids = new StringBuilder();
        for (byte c : b.bids.toByteArray()) {
            bids.append(c == 99 ? "P" : c == 97 ? "X" : c == 98 ? "R" : (c / 10) + "CDHSN".substring(c % 10, c % 10 + 1));
        }
        StringBuilder play = new StringBuilder();
        for (byte c : b.cards.toByteArray()) play.append("SHCD".charAt(c / 13)).append("A23456789TJQK".charAt(c % 13));
        String json = "{\"game_no\":" + b.gameNo + ",\"deck_set\":" + b.deckSet + ",\"deck_no\":" + b.deckNo + ",\"vul_info\":" + b.vul
            + ",\"dealer\":" + b.dealer + ",\"hand\":\"" + hands + "\""
            + (bids.length() > 0 ? ",\"bid\":\"" + bids + "\"" : "")
            + (play.length() > 0 ? ",\"play\":\"" + play + "\"" : "") + "}";
        return Frame.sized(102, 0).s(json);
    }

    /** 16/x from a table member: echoed as 30/x to the table; 16/21 and 16/23 are answered to the sender. */
    private void play(Session s, Packet p) {
        Table t = s.table;
        if (t == null) return;
        if (p.b1 == 21) { // robot seat's turn to bid: the client bids for it
            s.send(Frame.sized(30, 21, p.b2).i(p.i(0)).b(1));
            return;
        }
        if (p.b1 == 23) { // before the robots' first card: no hints, the client plays for them
            s.send(Frame.sized(30, 24, p.b2));
            return;
        }
        toTable(t, p.as(30));
        if (p.b1 == 7 && p.b(0) >= 0 && p.b(0) < 4 && s.seat >= 4 && t.members[p.b(0)] == null) {
            t.waiting[p.b(0)] = s; // a watcher's "join next game": B[seat, 2] S[name]
        }
        Board b = t.board;
        if (b == null || b.over) return;
        if (p.b1 == 1) {
            b.bids.write(p.b(0));
            if (p.b(1) == 1) { // the last call: B[call, 1, declarer, contract, modifier]
                b.declarer = p.b(2);
                b.contract = p.b(3);
                b.modifier = p.b(4);
                if (b.contract == 99) endBoard(s.room, t, b); // passed out
            }
        } else if (p.b1 == 2) {
            b.cards.write(p.b(0));
            if (p.b(1) >= 0 && p.b(1) < 4) b.tricks[p.b(1) % 2]++; // the trick's winner
            if (b.cards.size() == 52) endBoard(s.room, t, b);
        } else if (p.b1 == 3) {
            b.claimId = p.i(1);
            b.claimer = p.b2;
            b.claimTricks = p.b(1);
            b.accepts = 0;
        } else if (p.b1 == 4 && b.claimer >= 0 && p.i(1) == b.claimId) {
            if (p.b(2) == 0) {
                b.claimer = -1;
                return;
            }
            if (p.b2 >= 0 && p.b2 < 4 && (p.b2 % 2) != (b.claimer % 2)) b.accepts |= 1 << p.b2;
            int opponents = 1 << ((b.claimer + 1) % 4) | 1 << ((b.claimer + 3) % 4);
            if (b.accepts == opponents) {
                toTable(t, Frame.sized(30, 5, b.claimer).toBytes());
                b.tricks[b.claimer % 2] += b.claimTricks;
                endBoard(s.room, t, b);
            }
        }
    }

    private void endBoard(Room r, Table t, Board b) {
        b.over = true;
        toRoom(r, Frame.raw(25).i(t.key));
        score(t, b);
        if (r.tnm != null) {
            gameOver(r, r.tnm, t);
        } else if (nextBoardDelayMs > 0) {
            later(nextBoardDelayMs, () -> {
                if (t.board == b && t.hasPlayer()) deal(r, t);
            });
        }
    }

    /** Runs action under the stand-in's lock after ms milliseconds. */
    private void later(long ms, Runnable action) {
        try {
            timer.schedule(() -> {
                synchronized (GameServerStub.this) {
                    action.run();
                }
            }, Math.max(ms, 0), TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            // stopped
        }
    }

    /** Scores b for N-S and sends each table that played the board its IMPs against the others (30/22). */
    private void score(Table t, Board b) {
        int tricks = b.declarer < 0 ? 0 : b.tricks[b.declarer % 2];
        boolean vul = b.vul == 3 || b.vul == 1 + b.declarer % 2;
        int ns = b.contract == 99 || b.declarer < 0 ? 0 : DataServerBridge.score(b.contract / 10, b.contract % 10,
            b.modifier == 97 ? 1 : b.modifier == 98 ? 2 : 0, tricks, vul) * (b.declarer % 2 == 0 ? 1 : -1);
        List<Result> all = results.computeIfAbsent(b.deckSet + "/" + b.deckNo, k -> new ArrayList<>());
        all.add(new Result(t, b, ns));
        if (all.size() < 2) return;
        for (Result x : all) {
            int imps = 0;
            for (Result y : all) if (y != x) imps += DataServerBridge.imps(x.ns() - y.ns());
            Board xb = x.board();
            toTable(x.table(), Frame.sized(30, 22, -1).i(xb.gameNo, xb.deckSet, xb.deckNo, imps * 100 / (all.size() - 1))
                .b(xb.declarer, xb.contract, xb.declarer < 0 ? 0 : xb.tricks[xb.declarer % 2]).toBytes());
        }
    }

    // ------------------------------------------------------------------ sized requests

    private void handle(Session s, Packet p) {
        switch (p.type) {
            case 16 -> play(s, p);
            case 38 -> channel(s, p);
            case 43 -> { // table invitation, to the invitee as 88
                Session to = online(p.i(1));
                if (to != null) to.send(p.as(88));
            }
            case 44 -> { // invitation reply, to the inviter as 89; who accepts sits at the inviter's table
                Session to = online(p.i(0));
                if (to == null) return;
                to.send(p.as(89));
                Table t = to.table;
                if (p.b1 != 0 || t == null || s.table != null || to.room != s.room || to.seat > 3) return;
                for (int k = 2; k < 6; k++) { // partner's seat first
                    int free = (to.seat + k) % 4;
                    if (t.members[free] == null) {
                        seat(s, t.key, (byte) 0, t.type, (byte) free);
                        return;
                    }
                }
            }
            case 1046 -> { // profile
                Session u = online(p.i(0));
                if (u != null) {
                    s.send(Frame.sized(92, 2, 0).i(u.id).s(u.name,
                        "{\"location\":\"--\",\"sololevel\":\"0\",\"solotitle\":\"Unrated\",\"masterpoint\":0}"));
                }
            }
            case 1049 -> pair(s, p);
            case 1052 -> room(s, p);
            case 1053 -> ignore(s, p);
            case 1054 -> s.send(Frame.sized(100, 1).i(s.id)); // no club memberships; 100 carries one header byte
            case 1055 -> tournament(s, p);
            default -> {
                // other requests are not served by this stand-in
            }
        }
    }

    private void room(Session s, Packet p) {
        if (p.b1 == 5) {
            Frame f = Frame.sized(98, 5, 0).i(rooms.size());
            for (Room r : rooms) {
                f.i(r.id, r.members.size(), ROOM_MAX);
                f.s(r.name, r.desc);
            }
            s.send(f);
        } else if (p.b1 == 7) {
            int id = p.i(0);
            Room to = id >= 1 && id <= rooms.size() ? rooms.get(id - 1) : null;
            boolean ok = to != null && to != s.room && to.members.size() < ROOM_MAX;
            s.send(Frame.sized(98, 8, 0).i(id).b(ok ? 1 : 0).s(ok ? "" : to == null ? "No such room." : "You are in that room already."));
            if (!ok) return;
            leaveRoom(s);
            enterRoom(s, to, false);
        }
    }

    private void ignore(Session s, Packet p) {
        List<String> list = ignores.computeIfAbsent(s.name, k -> new ArrayList<>());
        Frame f = Frame.sized(99, p.b1, 0).s(s.name);
        if (p.b1 == 1 || p.b1 == 2) {
            for (String n : list) f.s(n);
        } else if (p.b1 == 3 || p.b1 == 4) {
            for (int k = 1; k < p.strs.length; k++) {
                String n = p.strs[k];
                int result = 0;
                if (p.b1 == 4) list.remove(n);
                else if (online(n) == null) result = 1; // offline
                else if (!list.contains(n)) list.add(n);
                f.s(n).b(result);
            }
        } else if (p.b1 == 5) {
            list.clear();
        } else {
            return;
        }
        s.send(f);
    }

    // ------------------------------------------------------------------ online tournaments (1055 -> 101)

    private void tournament(Session s, Packet p) {
        if (p.b1 == 1) { // create I[selfId] S[selfName, clubKey] B[joinUnit, partyUnit]
            Room r = new Room(rooms.size() + 1, "Tournament " + (rooms.size() + 1), s.name + "'s tournament");
            r.tnm = new Tournament();
            r.tnm.creator = s.name;
            r.tnm.club = p.s(1);
            r.tnm.joinUnit = p.b(0);
            r.tnm.partyUnit = p.b(1);
            rooms.add(r);
            s.send(Frame.sized(101, 2).s("success").i(r.id));
            return;
        }
        Room r = s.room; // the other requests come from inside the tournament's room
        Tournament tn = r == null ? null : r.tnm;
        if (tn == null || p.i(0) != r.id) return;
        boolean creator = s.name.equals(tn.creator);
        int tables = tn.seats.size() / 4;
        if (p.b1 == 4 && creator && tn.stage == 0) { // tables +100 / -100: I[room, self, change]
            int change = p.i(2) > 0 ? 1 : -1;
            if (tables + change < 1 || tables + change > MAX_TABLES) return;
            if (change > 0) tn.seats.addAll(List.of("", "", "", ""));
            else tn.seats.subList(tn.seats.size() - 4, tn.seats.size()).clear();
            toRoom(r, Frame.sized(101, 5).s("success").i(r.id, tables + change, change));
            toRoom(r, tournamentState(r)); // the robots allowed follow the tables
        } else if (p.b1 == 6 && tn.stage == 0) { // I[room, table, member] S[name] B[1 join, 2 leave, 3 remove]
            int i = p.i(1) * 4 + p.i(2), cmd = p.b(0);
            if (p.i(2) < 0 || p.i(2) > 3 || i < 0 || i >= tn.seats.size()) return;
            String at = tn.seats.get(i), name = p.s(0);
            boolean ok = cmd == 1 ? at.isEmpty() && name.equals(s.name) && !tn.seats.contains(name)
                : !at.isEmpty() && at.equals(name) && (cmd == 2 ? at.equals(s.name) : cmd == 3 && creator);
            if (!ok) return;
            tn.seats.set(i, cmd == 1 ? name : "");
            toRoom(r, Frame.sized(101, 7).i(r.id, p.i(1), p.i(2)).s(name).b(cmd));
        } else if (p.b1 == 8 && creator && tn.stage == p.b(0)) { // B[from, to] I[room, self, schedule or round]
            nextStage(r, tn, p.b(1), p.i(2));
        } else if (p.b1 == 10 && tn.stage == 1) {
            s.send(Frame.sized(101, 11).i(r.id).s(String.join(":", schedules(tn))));
        } else if (p.b1 == 17 && creator && tn.stage == 6) { // start an unfinished game: I[room, self, playTime hi, lo]
            long playTime = (long) p.i(2) << 32 | p.i(3) & 0xFFFFFFFFL;
            for (Game g : tn.games) {
                if (g.listed && !g.done && g.playTime == playTime && startGame(r, tn, g)) {
                    g.listed = false;
                    toRoom(r, games(r, "remove", List.of(g.csv())));
                }
            }
        } else if (p.b1 == 19 && creator && tn.stage >= 3 && tn.stage <= 6) { // seat change: I[room, seat] S[old, new]
            int i = p.i(1);
            String old = p.s(0), now = p.s(1);
            if (i < 0 || i >= tn.seats.size()) return;
            String verdict = !tn.seats.get(i).equals(old) ? "nok"
                : now.equals(ROBOT) ? (Collections.frequency(tn.seats, ROBOT) < tn.robots() ? "ok" : "No more robots allowed.")
                : now.isEmpty() || !tn.seats.contains(now) ? "ok" : now + " has a seat already.";
            if (verdict.equals("ok")) tn.seats.set(i, now);
            Frame f = Frame.sized(101, 19).i(r.id, i).s(old, now, verdict);
            if (verdict.equals("ok")) toRoom(r, f);
            else s.send(f);
        }
    }

    /** The creator's Next: 0 -> 1 robots fill the empty seats, 1 -> 2 a schedule, 3 -> 4 (or 6/7 after the last round), 4 -> 3/5, 5 -> 3, 6 -> 7. */
    private void nextStage(Room r, Tournament tn, int to, int value) {
        int from = tn.stage;
        if (from == 0 && to == 1 && Collections.frequency(tn.seats, "") <= tn.robots()) {
            Collections.replaceAll(tn.seats, "", ROBOT);
            stage(r, tn, 1);
        } else if (from == 1 && to == 2) {
            for (String entry : schedules(tn)) {
                String[] f = entry.split("%");
                if (!f[0].equals(String.valueOf(value))) continue;
                tn.schedule = entry;
                tn.rounds = Integer.parseInt(f[3]);
                tn.boards = Integer.parseInt(f[4]);
                stage(r, tn, 2);
                later(stageDelayMs, () -> { // the games are prepared: the event, then round 1
                    if (tn.stage != 2) return;
                    tn.eventId = nextEventId++;
                    toRoom(r, Frame.sized(101, 14).i(r.id, tn.eventId, tn.eventId + 1));
                    nextRound(r, tn);
                });
                break;
            }
        } else if (from == 3 && to == 4) {
            endRound(r, tn);
            if (tn.round < tn.rounds) stage(r, tn, 4);
            else finish(r, tn);
        } else if (from == 4 && to == 5) {
            stage(r, tn, 5);
        } else if ((from == 4 || from == 5) && to == 3) {
            nextRound(r, tn);
        } else if (from == 6 && to == 7) {
            post(r, tn);
        }
    }

    /** Moves the tournament to stage to and tells the room (101/9; 5 -> 3 has no such answer in the client, so the state goes). */
    private void stage(Room r, Tournament tn, int to) {
        int from = tn.stage;
        tn.stage = to;
        tn.stageStart = System.currentTimeMillis();
        tn.timeLimit = to == 3 ? tn.boards * 450 : to == 2 || to == 7 ? (int) (stageDelayMs / 1000) : STAGE_LIMITS[to];
        if (from == 5) {
            toRoom(r, tournamentState(r));
            return;
        }
        Frame f = Frame.sized(101, 9).b(from, to).i(r.id, 0, tn.timeLimit).s("ok");
        if (to == 3) f.i(tn.round);
        if (to == 2) f.s(tn.schedule);
        toRoom(r, f);
    }

    /**
     * Schedules for the enrolled tables: 1 round or one round per table, each of 1, 2 or 4 boards that every
     * table plays; E-W move on one table a round. Fields: id, party unit, parties, rounds, boards a round,
     * boards, movement, estimated seconds, description.
     */
    private static List<String> schedules(Tournament tn) {
        int tables = tn.seats.size() / 4;
        List<String> out = new ArrayList<>();
        for (int rounds : tables > 1 ? new int[] {1, tables} : new int[] {1}) {
            for (int b : new int[] {1, 2, 4}) {
                out.add((out.size() + 1) + "%" + tn.partyUnit + "%" + tn.seats.size() / tn.partyUnit + "%" + rounds + "%" + b + "%"
                    + rounds * b + "%Rotation%" + rounds * b * 450 + "%" + rounds + " round(s) of " + b + " board(s)");
            }
        }
        return out;
    }

    /** Starts the next round: every table gets the round's boards; its N-S stay, its E-W come from round - 1 tables on. */
    private void nextRound(Room r, Tournament tn) {
        tn.round++;
        stage(r, tn, 3);
        int tables = tn.seats.size() / 4;
        for (int t = 0; t < tables; t++) {
            int e = (t + tn.round - 1) % tables;
            Game first = null;
            for (int k = 1; k <= tn.boards; k++) {
                Game g = new Game();
                g.playTime = nextPlayTime++;
                g.id = tn.games.size() + 1;
                g.board = (tn.round - 1) * tn.boards + k;
                g.round = tn.round;
                g.table = t;
                g.players = new int[] {t * 4, t * 4 + 1, e * 4 + 2, e * 4 + 3};
                tn.games.add(g);
                if (first == null) first = g;
            }
            startGame(r, tn, first);
        }
        roundOver(r, tn);
    }

    /** Seats the game's participants who are in the room and free at its table and deals its board; false if none sits. */
    private boolean startGame(Room r, Tournament tn, Game g) {
        Table t = r.tables[g.table];
        if (t.hasPlayer() || t.game != null) return false;
        int[] codes = {0, 2, 1, 3}; // N, S, E, W to the table's N, E, S, W
        for (int k = 0; k < 4; k++) {
            for (Session m : r.members) {
                if (m.table != null || !m.name.equals(tn.seats.get(g.players[k]))) continue;
                t.type = 1;
                t.members[codes[k]] = m;
                m.table = t;
                m.seat = codes[k];
                toRoom(r, Frame.raw(5).i(t.key).b(codes[k], t.type).i(m.id));
            }
        }
        if (!t.hasPlayer()) return false;
        g.started = true;
        t.game = g;
        deal(r, t, tn.eventId + 1, g.board);
        return true;
    }

    /** A tournament board ended at t: the table's next board of the round, or the end of the last round. */
    private void gameOver(Room r, Tournament tn, Table t) {
        Game g = t.game;
        if (g == null) return;
        g.done = true;
        t.game = null;
        for (Game next : tn.games) {
            if (next.table == g.table && next.round == g.round && !next.started && !next.listed) {
                next.started = true;
                t.game = next;
                later(nextBoardDelayMs, () -> {
                    if (t.game == next && t.hasPlayer()) deal(r, t, tn.eventId + 1, next.board);
                });
                return;
            }
        }
        roundOver(r, tn);
    }

    /** After the last round, once no table plays, the stand-in moves on to 6 or 7. */
    private void roundOver(Room r, Tournament tn) {
        if (tn.stage != 3 || tn.round < tn.rounds) return;
        for (Table t : r.tables) if (t.game != null) return;
        endRound(r, tn);
        finish(r, tn);
    }

    private void finish(Room r, Tournament tn) {
        for (Game g : tn.games) {
            if (!g.done) {
                stage(r, tn, 6); // completing the unfinished games
                return;
            }
        }
        post(r, tn);
    }

    private void post(Room r, Tournament tn) {
        standUp(r);
        stage(r, tn, 7);
        later(stageDelayMs, () -> {
            if (tn.stage == 7) stage(r, tn, 8);
        });
    }

    /** The round's unfinished games are listed (101/16) and everyone leaves the tables. */
    private void endRound(Room r, Tournament tn) {
        List<String> left = new ArrayList<>();
        for (Game g : tn.games) {
            if (!g.done && !g.listed) {
                g.listed = true;
                left.add(g.csv());
            }
        }
        standUp(r);
        if (!left.isEmpty()) toRoom(r, games(r, "add", left));
    }

    private void standUp(Room r) {
        for (Table t : r.tables) {
            t.game = null;
            for (Session m : t.members) if (m != null && m.table == t) leaveTable(m);
        }
    }

    private static Frame games(Room r, String kind, List<String> csv) {
        return Frame.sized(101, 16).i(r.id, csv.size()).s(kind).s(csv.toArray(new String[0]));
    }

    /** 101/3: the tournament's state as the JSON that BridgeConnection.handleTournamentUpdate reads. */
    private static Frame tournamentState(Room r) {
        Tournament tn = r.tnm;
        StringBuilder json = new StringBuilder("{\"stage\":").append(tn.stage).append(",\"creator\":").append(quote(tn.creator))
            .append(",\"club\":").append(quote(tn.club)).append(",\"joinUnit\":").append(tn.joinUnit)
            .append(",\"partyUnit\":").append(tn.partyUnit).append(",\"stageStartTime\":").append(tn.stageStart)
            .append(",\"stageTimeLimit\":").append(tn.timeLimit).append(",\"initRobotAllowed\":").append(tn.robots())
            .append(",\"round\":").append(tn.round).append(",\"validTableQty\":[1");
        for (int n = 2; n <= MAX_TABLES; n++) json.append(',').append(n);
        json.append("],\"participants\":[");
        for (int i = 0; i < tn.seats.size(); i++) json.append(i > 0 ? "," : "").append(quote(tn.seats.get(i)));
        json.append(']');
        if (tn.eventId > 0) json.append(",\"event\":{\"id\":").append(tn.eventId).append(",\"deckSet\":").append(tn.eventId + 1).append('}');
        if (tn.schedule != null) json.append(",\"schedule\":").append(quote(tn.schedule));
        return Frame.sized(101, 3).s(json.append('}').toString());
    }

    private static String quote(String v) {
        return "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ------------------------------------------------------------------ chat channels (38 -> 81)

    private void channel(Session s, Packet p) {
        if (p.b1 == 1) { // join I[index] S[name, password]
            String name = p.s(0);
            Channel c = channels.get(name);
            if (c == null) {
                c = new Channel(nextChannelId++, name, p.s(1));
                channels.put(name, c);
            } else if (c.members.contains(s)) {
                return;
            } else if (!c.password.equals(p.s(1))) {
                s.send(Frame.sized(81, 2, 0).s("Wrong password for channel [" + name + "]."));
                return;
            }
            c.members.add(s);
            byte[] joined = Frame.sized(81, 3, 0).i(c.id, s.id).s(c.name, s.name).b(0).toBytes();
            for (Session m : c.members) m.send(joined);
            Session boss = c.members.get(0);
            Frame list = Frame.sized(81, 10, 0).i(c.id, boss.id, c.members.size()).s("", boss.name);
            for (Session m : c.members) list.i(m.id).s(m.name);
            s.send(list);
        } else if (p.b1 == 4) { // leave I[myId] S[name]
            Channel c = channels.get(p.s(0));
            if (c != null && c.members.contains(s)) leaveChannel(s, c);
        } else if (p.b1 == 6) { // chat I[channel, myId] S[text]
            Channel c = byId(p.i(0));
            if (c == null || !c.members.contains(s)) return;
            byte[] data = Frame.sized(81, 6, 0).i(c.id, s.id).s(s.name, p.s(0)).toBytes();
            for (Session m : c.members) m.send(data);
        } else if (p.b1 == 7) { // invite I[channel, userId, myId]
            Channel c = byId(p.i(0));
            Session to = online(p.i(1));
            if (c == null || to == null || !c.members.contains(s)) return;
            to.send(Frame.sized(81, 7, 0).i(c.id, s.id).s(c.name, c.password, s.name));
        } else if (p.b1 == 8) { // refuse an invitation I[channel, inviterId] S[name]
            Session to = online(p.i(1));
            if (to != null) to.send(Frame.sized(81, 8, 0).i(s.id, p.i(0)).s(p.s(0)));
        } else if (p.b1 == 9) { // whisper I[myId] S[toName, text]
            Session to = online(p.s(0));
            if (to == null) {
                s.send(Frame.sized(81, 2, 0).s(p.s(0) + " is not online."));
                return;
            }
            byte[] data = Frame.sized(81, 9, 0).i(s.id, to.id).s(s.name, to.name, p.s(1)).toBytes();
            s.send(data);
            if (to != s) to.send(data);
        } else if (p.b1 == 11) { // channel list
            Frame f = Frame.sized(81, 11, 0);
            for (Channel c : channels.values()) f.s(c.name);
            s.send(f);
        }
    }

    private Channel byId(int id) {
        for (Channel c : channels.values()) if (c.id == id) return c;
        return null;
    }

    private void leaveChannel(Session s, Channel c) {
        List<Session> before = new ArrayList<>(c.members);
        c.members.remove(s);
        Session boss = c.members.isEmpty() ? s : c.members.get(0);
        byte[] data = Frame.sized(81, 5, 0).i(c.id, s.id, boss.id).s("", boss.name).toBytes();
        for (Session m : before) m.send(data);
        if (c.members.isEmpty()) channels.remove(c.name);
    }

    // ------------------------------------------------------------------ duplicate pairs (1049 -> 94)

    /** SessionInfo as bridge.bidding.SessionInfo.readFrom reads it: kind = pair id, event = pair name. */
    private static void pairInfo(Frame f, Pair pr) {
        long t = pr.created;
        f.i(pr.id, (int) (t >> 32), (int) t, (int) (t >> 32), (int) t, 0, 0, 0);
        f.s(pr.name, pr.player0, pr.player1, pr.leader, "");
    }

    private void pairError(Session s, String code, String text) {
        s.send(Frame.sized(94, 15, 0).b(3).i(s.id, s.id).s(s.name, code, text));
    }

    private void pair(Session s, Packet p) {
        if (p.b1 == 12) { // create S[name]
            String name = p.s(0).trim();
            if (name.isEmpty() || pairs.containsKey(name)) {
                pairError(s, name, "Bridge Pair " + name + " already exists.");
                return;
            }
            Pair pr = new Pair();
            pr.id = nextPairId++;
            pr.name = name;
            pr.leader = pr.player0 = s.name;
            pairs.put(name, pr);
            Frame f = Frame.sized(94, 12, 0).b(0);
            pairInfo(f, pr);
            s.send(f);
        } else if (p.b1 == 13) { // list B[1] S[myName]
            List<Pair> mine = new ArrayList<>();
            for (Pair pr : pairs.values()) if (pr.has(s.name)) mine.add(pr);
            Frame f = Frame.sized(94, 13, 0).i(mine.size());
            for (Pair pr : mine) pairInfo(f, pr);
            s.send(f);
        } else if (p.b1 == 14) { // invite I[myId, toId] S[toName, pairName]
            Pair pr = pairs.get(p.s(1));
            Session to = online(p.i(1));
            if (pr == null || !pr.has(s.name) || !pr.player1.isEmpty()) {
                pairError(s, p.s(1), "Bridge Pair " + p.s(1) + " has no free place.");
            } else if (to == null || to == s || pairIgnores.contains(s.name + ">" + to.name)) {
                pairError(s, p.s(1), "Unable to invite " + p.s(0) + ".");
            } else {
                to.send(Frame.sized(94, 14, 0).i(s.id, to.id).s(to.name, pr.name));
            }
        } else if (p.b1 == 15) { // answer I[inviterId, myId] S[myName, pairName] B[op]
            Session from = online(p.i(0));
            Pair pr = pairs.get(p.s(1));
            int op = p.b(0);
            if (op == 0 && (pr == null || !pr.player1.isEmpty())) {
                pairError(s, p.s(1), "Bridge Pair " + p.s(1) + " has no free place.");
                return;
            }
            if (op == 0) pr.player1 = s.name;
            if (op == 2 && from != null) pairIgnores.add(from.name + ">" + s.name);
            Frame f = Frame.sized(94, 15, 0).b(op).i(p.i(0), s.id).s(s.name, p.s(1));
            if (op == 0) pairInfo(f, pr);
            byte[] data = f.toBytes();
            s.send(data);
            if (from != null && from != s) from.send(data);
        } else if (p.b1 == 25) { // delete I[myId, pairId] S[myName, pairName]
            Pair pr = pairs.get(p.s(1));
            if (pr == null || !pr.has(s.name)) {
                s.send(Frame.sized(94, 25, 0).b(1).s(s.name, p.s(1), "No such Bridge Pair.").i(s.id));
                return;
            }
            pairs.remove(pr.name);
            byte[] data = Frame.sized(94, 25, 0).b(0).s(s.name, pr.name).i(s.id).toBytes();
            for (String member : List.of(pr.player0, pr.player1)) {
                Session m = online(member);
                if (m != null) m.send(data);
            }
        }
    }
}
