/*
 * Keeps the client side of a signed-in player's online solo tournaments: credentials, the player
 * badge, the joined and open events, the event being played with its boards, and the traffic with
 * the server. Each request is a query string, signed by appendAuthParams where a user is needed,
 * and sent on its own thread through ServerRequest. JSON replies come back into
 * handleServerMessage, which hands each one to a handler chosen by its "cmd" field. Handlers
 * update the in-memory lists, persist through the BridgeDbAdapter opened in the constructor, and
 * tell the UI by posting Messages to the BridgeMessageHandler. The two static caches outlive a
 * session and are mirrored into string preferences.
 */
package app.lorvedex;

import app.util.BridgeDbAdapter;
import app.util.Base64Codec;
import app.util.ByteUtils;
import app.util.UiHelper;
import app.ui.BadgeRenderer;
import app.ui.BridgeMessageHandler;
import app.ui.DatabaseHelper;
import app.ui.SoloController;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;

import bridge.bidding.Contestant;
import bridge.bidding.Deal;
import bridge.bidding.Deal2;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.LinkedList;

import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.lorvedex.LorveDexMainActivity;
import net.syribex.android.free.bridge.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LorveDexSession {

    /**
     * JSON text of the last successful lorvedex_daily_status reply, with counts merged in later by
     * handleDailyStatusCounts; its "hash" field is compared with the current millisecond time to
     * judge its age.
     */
    public static String dailyStatusCache = null;
    /**
     * JSON text of the last successful lorvedex_player_top_record_count reply;
     * requestPlayerTopRecordCount reuses it for 24 hours for the same player.
     */
    public static String playerTopRecordCache = null;
    /**
     * Each prefix plus "Top" names a key that the cached daily status must hold to count as
     * complete; with three prefixes, all three keys are needed.
     */
    public static final String[] tournamentPrefixes = new String[] {"AM", "AE", "AP"};

    /**
     * Set only from a reply that passed validateCredentials, and cleared by logout;
     * appendAuthParams sends it with every signed request.
     */
    public String username = null;
    /**
     * Takes the value of password once authentication succeeds and is the key that
     * appendAuthParams hashes to sign later requests.
     */
    public String storedPassword = null;
    /**
     * The password that reply digests are checked against; it must be set before the
     * authentication reply arrives.
     */
    public String password = null;
    public BadgeRenderer playerInfo = new BadgeRenderer();
    /**
     * Set together with sessionActive on authentication and cleared together with it on logout;
     * sendPlayResults needs either one, while sendDdrAnswer needs sessionActive.
     */
    public boolean loggedIn = false;
    public boolean sessionActive = false;

    /**
     * Raw list of EventRecord objects for events the player has joined; join replies move records
     * here from availableEvents, adding them at the front.
     */
    public final LinkedList myEvents = new LinkedList();
    /**
     * Raw list of EventRecord objects filled by handleTournamentList; join handlers look an event
     * up here and remove it.
     */
    public final LinkedList availableEvents = new LinkedList();
    /**
     * Event being played now; handlePlayResults and handleEventPlayedBoards update this object
     * directly when a reply concerns it.
     */
    public EventRecord currentEvent = null;
    /**
     * Results of the current event; handlePlayResults searches it before the database so that the
     * objects already in memory get updated.
     */
    public LinkedList<Contestant> currentBoards = null;
    /**
     * Unplayed deals of the current event, reloaded by handleEventDeck; handleEventPlayedBoards
     * locks on it while it changes the live lists.
     */
    public final LinkedList<Deal> pendingResults = new LinkedList<Deal>();

    public BridgeDbAdapter database = null;
    public final BridgeMessageHandler handler;
    public LorveDexMainActivity activity;
    public final BridgeApp app;

    /**
     * Opens the database first so that every handler can persist, and then, when the network is
     * up, either keeps the cached daily status or starts a fresh request for it.
     */
    public LorveDexSession(BridgeApp app) {
        this.app = app;
        this.handler = new BridgeMessageHandler(this);

        database = new BridgeDbAdapter(app, 3);
        database.open();

        if (UiHelper.isNetworkConnected(app)) {
            if (dailyStatusCache != null) {
                // The cached daily status is reused while its event runs and its top lists are complete or recent.
                try {
                    JSONObject object = new JSONObject(dailyStatusCache);

                    if ("success".equals(object.getString("result"))) {
                        JSONArray array = object.getJSONArray("event");

                        if (array.length() >= 1) {
                            JSONObject daily = (JSONObject)array.get(0);

                            // endDate is a millisecond time, so a daily event that has already
                            // ended drops through to a fresh request.
                            if (System.currentTimeMillis() <= daily.getLong("endDate")) {
                                int top = 0;

                                for (int i = 0; i < tournamentPrefixes.length; i++) {
                                    if (object.has(tournamentPrefixes[i] + "Top")) {
                                        top++;
                                    }
                                }

                                // A complete cache is kept at any age, and an incomplete one only
                                // while it is at most 300000 ms (5 minutes) old. For example, two
                                // of three Top keys with a cache 10 minutes old fails both tests
                                // and a new status is fetched, while all three keys with a cache 2
                                // hours old pass.
                                if ((top >= tournamentPrefixes.length) || (System.currentTimeMillis() - object.getLong("hash") <= 300000L)) {
                                    // A kept cache older than one hour (3600000 ms) only has its
                                    // join and completion counts refreshed, not the whole status.
                                    if (System.currentTimeMillis() - object.getLong("hash") > 3600000L) {
                                        requestDailyStatusCounts();
                                    }

                                    // Returning here skips the full status request below.
                                    return;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // The daily status is requested again.
                }
            }

            // Reached when there is no cache, when it fails to parse, when its result is not
            // success, when the event has ended, or when it is incomplete and older than 5
            // minutes; the request carries no user parameters, since no user is needed.
            new Thread(new ServerRequest(app, "dataclass=lorvedex_daily_status" + "&hash=" + System.currentTimeMillis())).start();
        }
    }

    /**
     * Returns null when the reply is genuine and otherwise a message. The hash is a hexadecimal
     * millisecond time that may differ from now by at most 15 minutes (900000 ms) either way; for
     * example, a hash worth 1000000 checked at 1900001 is off by 900001 and is rejected. The
     * Base64 digest must then equal SHA-1 of the hash and the password.
     */
    public static String validateCredentials(String password, String digest, String hash)
    {
        try {
            // A hash that is not hexadecimal throws here and is reported the same way as a stale
            // one.
            long hv = Long.parseLong(hash, 16);
            long diff = Math.abs(System.currentTimeMillis() - hv);

            if (diff > 15 * 60 * 1000) {
                return "Invalid hash code";
            }
        } catch (Exception ex) {
            return "Invalid hash code";
        }

        // With no password there is nothing to hash, so the reply is refused before any decoding.
        if (password == null) {
            return "Invalid usename/password.";
        }

        try {
            byte[] pw = Base64Codec.decode(digest);

            // MessageDigest.isEqual compares the two byte arrays in full.
            if (!MessageDigest.isEqual(pw, ByteUtils.sha1(hash, password))) {
                return "Invalid username/password";
            }

            return null;
        } catch (Exception ex) {
            // Decoding or hashing errors come back as their text, which is non-null, so callers
            // treat them as a failed check.
            return ex.toString();
        }
    }

    /**
     * Puts the text and its type (callers pass 0 or 1) in arg1 and obj of a Message with code 3
     * and posts it to the session handler.
     */
    public final void sendStatusMessage(int type, String msg) {
        Message message = Message.obtain();
        message.what = 3;
        message.obj = msg;
        message.arg1 = type;
        handler.sendMessage(message);
    }

    /**
     * Recounts, for each joined event, the finished results that are still unsent and stores the
     * count in draws. Events with draws already 0, expired events and events with no player label
     * are skipped, so a count is only lowered or corrected here and never started from zero.
     */
    public final void updateEventResultCounts(LinkedList eventList) {
        if (eventList == null) {
            return;
        }

        for (int i = 0; i < eventList.size(); i++) {
            // The same record is read again through the list index on every use; the loop relies
            // on the list not changing during the pass.
            if ((((EventRecord)eventList.get(i)).draws != 0) && !(((EventRecord)eventList.get(i)).isExpired()) && !ByteUtils.isEmpty(((EventRecord)eventList.get(i)).label)) {
                String player = ((EventRecord)eventList.get(i)).label;
                int event = ((EventRecord)eventList.get(i)).eventKey;
                BridgeDbAdapter db = database;
                int count = 0;

                ((DatabaseHelper)db.helper).createSoloPlayerEventTable((SQLiteDatabase)db.db);
                ((SQLiteDatabase)db.db).execSQL("CREATE TABLE IF NOT EXISTS bridge_solo_result (deck_set integer NOT NULL DEFAULT -1000," + "deck_no integer NOT NULL," + 
                    "play_datetime timestamp NOT NULL," + "player text NOT NULL," + "seat tinyint NOT NULL DEFAULT 2," + "sent_to_server character(1) NOT NULL DEFAULT 'N'," + 
                    "same_as_server character(1) NOT NULL DEFAULT 'N'," + "percentage real DEFAULT 50," + "CONSTRAINT bridge_solo_result_pk PRIMARY KEY (deck_set, play_datetime)" + ")");
                Cursor c = null;

                try {
                    // Counts rows that are joined across the event, the player-event link, the
                    // solo result and the duplicate result, still marked sent_to_server 'N', and
                    // either bid as 'PPPP' or scored non-zero.
                    c = ((SQLiteDatabase)db.db).rawQuery("SELECT count(*) AS qty FROM BRIDGE_EVENT a, BRIDGE_SOLO_PLAYER_EVENT b, BRIDGE_SOLO_RESULT c, BRIDGE_DUP_RESULT d " +
                        "WHERE a.id = ? AND b.player = ? AND a.id = b.event AND a.deck_set = c.deck_set AND b.player = c.player AND sent_to_server = 'N' " + 
                        "AND d.deck_set = c.deck_set AND d.deck_no = c.deck_no AND c.play_datetime = d.play_datetime AND (d.bid = 'PPPP' OR d.score <> 0)", 
                        new String[] {Integer.toString(event), player});

                    // count(*) yields a single row, so the loop reads it once.
                    while (c.moveToNext()) {
                        count = c.getInt(c.getColumnIndex("qty"));
                    }
                } catch (Exception ex) {
                    // A failed query leaves count at 0; for an event with draws 3, the check below
                    // then stores draws 0.
                    ex.printStackTrace();
                }

                // The cursor is closed outside the try so that it is also closed when the query
                // throws after the cursor has been assigned.
                if (c != null) {
                    c.close();
                }

                if (count != ((EventRecord)eventList.get(i)).draws) {
                    ((EventRecord)eventList.get(i)).draws = count;
                    db.saveEvent((EventRecord)eventList.get(i));
                }
            }
        }
    }

    /**
     * Maps each server event into a new EventRecord, adds it to availableEvents and saves it. An
     * exception aborts the rest of the batch and skips the notification, while entries already
     * handled stay saved.
     */
    public final void handleTournamentList(JSONObject object) {
        BridgeDbAdapter idb = database;

        try {
            JSONArray array = object.getJSONArray("events");

            for (int i = 0; i < array.length(); i++) {
                JSONObject tournament = (JSONObject)array.get(i);
                EventRecord newRecord = new EventRecord();

                newRecord.eventKey = tournament.optInt("id");
                newRecord.phase = tournament.optInt("subType");
                newRecord.title = tournament.getString("code");

                // An event stored under the same id but with a different code is deleted before
                // the new record is saved over it.
                EventRecord existingRecord = idb.loadEvent(newRecord.eventKey);

                if ((existingRecord != null) && (newRecord.title != null)) {
                    if (!newRecord.title.equals(existingRecord.title)) {
                        idb.deleteEvent(newRecord.eventKey);
                    }
                }

                newRecord.subtitle = tournament.getString("des");
                newRecord.slot = tournament.optInt("qty");
                newRecord.startTime = new Timestamp(tournament.optLong("startDate"));
                newRecord.endTime = new Timestamp(tournament.optLong("endDate"));
                newRecord.capacity = tournament.optInt("deckSet");
                // Only the text "Y" makes the event active.
                newRecord.active = "Y".equals(tournament.getString("posted"));

                newRecord.insertInto(availableEvents, 1);
                idb.saveEvent(newRecord);
            }

            notifyTournamentsChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Merges the player's joined events into stored records, loaded by event id and user name, so
     * that fields the server does not send, such as draws, keep their local values. The counts are
     * then recounted and the status view refreshed. Any exception stops the loop silently and
     * skips both of those steps.
     */
    public final void handleMyTournamentList(JSONObject object) {
        BridgeDbAdapter idb = database;
        String username = null;
        JSONArray array = null;

        try {
            username = object.getString("username");
            array = object.getJSONArray("events");

            for (int i = 0; i < array.length(); i++) {
                JSONObject tournament = (JSONObject)array.get(i);
                // A missing stored record gives a fresh one, whose local counters start at their
                // defaults.
                EventRecord record = idb.loadSoloEvent(tournament.optInt("id"), username);

                if  (record == null) {
                    record = new EventRecord();
                }

                record.eventKey = tournament.optInt("id");

                // The code is optional in this reply, so an existing title is kept when the code
                // is absent.
                if (tournament.has("code")) {
                    record.title = tournament.getString("code");
                }

                record.subtitle = tournament.getString("des");
                record.phase = tournament.optInt("subType");
                record.slot = tournament.optInt("qty");
                record.startTime = new Timestamp(tournament.optLong("startDate"));
                record.endTime = new Timestamp(tournament.optLong("endDate"));
                record.capacity = tournament.optInt("deckSet");
                // Labelling the record with the user name is what lets updateEventResultCounts and
                // the queries keyed by player find it.
                record.label = username;
                // The server's count of played boards is stored in wins.
                record.wins = tournament.optInt("board_played");
                record.updatedAt = tournament.optLong("joinDate");
                record.active = "Y".equals(tournament.getString("posted"));

                record.insertInto(myEvents, 0);
                idb.saveEvent(record);
            }

            // Runs after all records are saved, so the recount sees the records just written.
            updateEventResultCounts(myEvents);
            notifyStatusChanged();
        } catch (Exception ex) {
            // Ignored.
        }
    }


    /**
     * Fills the player badge from a solo_my_info reply only after the digest checks out and the
     * user name matches the session, then saves it and posts code 7.
     */
    public final void handleMyInfo(JSONObject object) {
        try {
            if (!"success".equals(object.getString("result"))) {
                return;
            }

            // The value is not kept, but a missing username key throws here and abandons the
            // reply.
            object.getString("username");
            String error = validateCredentials(password, object.getString("digest"), object.getString("hash"));

            if (error != null) {
                System.out.println(error);
                return;
            }

            // Ignores a reply for a different player, or one arriving when no one is signed in.
            if ((this.username == null) || !(this.username.equals(object.getString("username")))) {
                return;
            }

            playerInfo.name = this.username;
            // A level that is not a number throws, and the badge is left partly updated and
            // unsaved.
            playerInfo.rank = Short.parseShort(object.getString("level"));
            playerInfo.rating = object.getString("title");

            // location is optional; without it the score keeps its previous value.
            if (object.has("location")) {
                playerInfo.score = object.getString("location");
            }

            playerInfo.count = object.getInt("mp");
            database.insertPlayer(playerInfo);

            Message message = Message.obtain();
            message.what = 7;
            handler.sendMessage(message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Accepts a successful login reply only when its digest matches password. It then records the
     * session, stores the player and preferences, and fires the follow-up requests. A non-success
     * result is shown to the user, while a bad digest is only printed.
     */
    public final void handleUserAuthentication(JSONObject object) {
        BridgeApp app = this.app;

        try {
            String username = null;

            if (!"success".equals(object.getString("result"))) {
                sendStatusMessage(0, object.getString("result"));
                return;
            }

            // The local copy is used for the badge name, and this.username is set from the same
            // key below.
            username = object.getString("username");

            String error = validateCredentials(password, object.getString("digest"), object.getString("hash"));

            if (error != null) {
                System.out.println(error);
                return;
            }

            this.username = object.getString("username");
            // Must come before the follow-up requests below, because appendAuthParams signs with
            // storedPassword.
            storedPassword = password;
            sessionActive = true;
            loggedIn = true;
            playerInfo.name = username;
            playerInfo.description = object.getString("digest");
            // The hexadecimal hash is stored as the millisecond time of the login.
            playerInfo.timestamp = Long.parseLong(object.getString("hash"), 16);
            database.updatePlayer(playerInfo);

            BridgeApp.lorveDexPlayer = this.username;
            UiHelper.putStringPref(app, "lorveDexPlayer", BridgeApp.lorveDexPlayer);

            // Without the save flag, null is written to the preference, which clears any password
            // saved earlier.
            if (BridgeApp.savePasswordFlag) {
                BridgeApp.lorveDexPassword = ByteUtils.encodeOrDecode(storedPassword, true);
            } else {
                BridgeApp.lorveDexPassword = null;
            }

            UiHelper.putStringPref(app, "lorveDexPassword", BridgeApp.lorveDexPassword);

            // Only "Y" turns forceOnline on; the value is stored both in the static field and in
            // the preferences.
            BridgeApp.forceOnline = "Y".equals(object.getString("forceonline"));
            app.putBooleanPreference("forceOnline", BridgeApp.forceOnline);

            sendStatusMessage(0, "Authentication done.");
            app.showTopPlayerFlag(false);
            // The following requests each run on their own thread, so their replies can arrive in
            // any order.
            requestPlayerTopRecordCount(this.username);

            StringBuilder builder = new StringBuilder();
            builder.append("dataclass=solo_my_info");
            appendAuthParams(builder);
            new Thread(new ServerRequest(app , builder.toString())).start();

            StringBuilder builder2 = new StringBuilder();
            builder2.append("dataclass=solo_tournament_list");
            appendAuthParams(builder2);
            new Thread(new ServerRequest(app , builder2.toString())).start();
            requestMyTournamentList();
            // Sends results played while logged out, now that the requests can be signed.
            sendUnsentResults();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Merges a counts reply into the cached daily status when the ids match, stores it and posts
     * code 8. A non-success result is shown as a status message.
     */
    public final void handleDailyStatusCounts(JSONObject object) {
        try {
            if (!"success".equals(object.getString("result"))) {
                sendStatusMessage(0, object.getString("result"));
                return;
            }

            // Counts can only be merged into an existing cache.
            if (dailyStatusCache == null) {
                return;
            }

            JSONObject cached = new JSONObject(dailyStatusCache);
            int eventId = object.getInt("eventId");
            long hash = object.getLong("hash");
            JSONArray array = cached.getJSONArray("event");

            if (array.length() >= 1) {
                JSONObject daily = (JSONObject)array.get(0);
                int id = daily.getInt("id");

                // Counts for another event are dropped, leaving the cache unchanged.
                if (id != eventId) {
                    return;
                }

                daily.put("joinedQty", object.getInt("joinedQty"));
                daily.put("completedQty", object.getInt("completedQty"));
                // The cache takes the reply's hash, so the constructor's one-hour test for a
                // counts refresh starts again.
                cached.put("hash", hash);
            }

            // When the cached event array is empty, the cache is still saved unchanged and code 8
            // posted.
            dailyStatusCache = cached.toString();
            UiHelper.putStringPref(app, "lorveDexDailyStatusCache", dailyStatusCache);

            Message message = Message.obtain();
            message.what = 8;
            handler.sendMessage(message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Marks the boards that the server reports as already played. For the current event of the
     * signed-in player the live lists are changed; any other event works on lists built from the
     * database. A missing record returns before the status notification, while an exception is
     * swallowed and still notifies.
     */
    public final void handleEventPlayedBoards(JSONObject object) {
        try {
            int eventId = object.getInt("event");
            String player = object.getString("player");
            EventRecord record = database.loadSoloEvent(eventId, player);

            if (record == null) {
                return;
            }

            // The lock keeps the live result and deal lists from being changed by another holder
            // of the same lock during the update.
            synchronized (pendingResults) {
                if ((currentEvent != null) && (currentEvent.eventKey == eventId) && (username != null) && username.equals(player)) {
                    addPlayedBoards(object, currentEvent, currentBoards, pendingResults);
                } else {
                    LinkedList<Contestant> playedBoards = database.loadSoloResults(record.capacity, player);
                    LinkedList<Deal> deals = new LinkedList<Deal>();

                    // Rebuilds the unplayed deals for that event from the stored decks, minus the
                    // boards already played.
                    database.loadUnplayedDecks(deals, record, playedBoards);
                    addPlayedBoards(object, record, playedBoards, deals);
                }
            }
        } catch (Exception ex) {
            // It does not matter.
        }

        notifyStatusChanged();
    }

    /**
     * For each deal whose deck number is in deck_nos, adds a placeholder result marked finished
     * and already sent. Because it counts as sent, sendPlayResults never uploads it. Each match
     * also increments the record's losses and saves the record. An empty list returns before any
     * change.
     */
    public final void addPlayedBoards(JSONObject object, EventRecord record, LinkedList playedBoards, LinkedList deals) throws JSONException {
        JSONArray array = object.getJSONArray("deck_nos");
        LinkedList<Deal> playedDeals = new LinkedList<Deal>();

        if (array.length() == 0) {
            return;
        }

        int[] playedDecks = new int[array.length()];

        // optInt turns an entry that is not a number into 0.
        for (int i = 0; i < array.length(); i++) {
            playedDecks[i] = array.optInt(i);
        }

        for (int i = 0; i < deals.size(); i++) {
            if (ByteUtils.containsInt(((Deal)deals.get(i)).deckNo, playedDecks)) {
                Deal2 deal = new Deal2(((Deal)deals.get(i)));
                Contestant result = new Contestant(deal);

                // Four history entries of 99 are added before the declarer and contract are
                // derived from the history.
                deal.addToHistory((byte)99);
                deal.addToHistory((byte)99);
                deal.addToHistory((byte)99);
                deal.addToHistory((byte)99);
                deal.playDateTime = System.currentTimeMillis();
                deal.setDeclarer(deal.findDeclarer());
                deal.contract = deal.finalContract();
                deal.contractModifier = deal.doubledState();

                // order continues the existing numbering; with 3 boards already played, the
                // placeholder gets 4.
                result.order = playedBoards.size() + 1;
                result.deckSet = deal.deckSetNumber();
                result.deckNo = deal.deckNumber();
                result.vulnerability = deal.vulnerabilityCode();
                result.declarer = -1;
                result.level = 99;
                result.suit = -1;
                result.tricks = 0;
                result.finished = true;
                result.createdAt = deal.playDateTime;
                result.names = new String[4];
                // Seat index 2 holds the player, the same slot that sendPlayResults checks against
                // username.
                result.names[2] = username;
                result.sentToServer = "Y";
                result.sameAsServer = "N";
                result.threshold = 50;

                playedBoards.add(result);
                database.saveSoloResult(result);
                record.losses++;
                database.saveEvent(record);
                playedDeals.add((Deal)deals.get(i));
            }
        }

        // Matched deals are removed only after the loop, because removing during the indexed loop
        // would skip the entry that follows each removal.
        for (int i = 0; i < playedDeals.size(); i++) {
            deals.remove(playedDeals.get(i));
        }
    }

    /**
     * Applies a quiz-state reply to app.gameState. Result "1" or "2" shows err_msg; "2" also posts
     * code 10 and stops, while "1" goes on processing. Otherwise, when completed quizzes are fewer
     * than the quiz total, the next quiz is loaded; if not, rank data is read.
     */
    public final void handleDdrState(JSONObject object) {
        try {
            if (object.getString("result").matches("[12]")) {
                sendStatusMessage(0, object.getString("err_msg"));
            }

            boolean finished = "2".equals(object.getString("result"));

            if (finished) {
                Message message = Message.obtain();
                message.what = 10;
                handler.sendMessage(message);
                return;
            }

            DealLoader state = app.gameState;
            // The event id is kept in the lastBid field, and the quiz total and completed count in
            // leadSuit and direction, as these fields stand.
            state.lastBid = object.getInt("event");
            byte[] cards = state.cardsDealt;
            boolean answered = false;

            state.leadSuit = (short)object.getInt("quiz_qty");
            state.direction = (short)object.getInt("complete_qty");

            EventRecord record = null;

            for (int i = 0; i < myEvents.size(); i++) {
                if (((EventRecord)myEvents.get(i)).eventKey == state.lastBid) {
                    record = (EventRecord)myEvents.get(i);
                    break;
                }
            }

            if (record != null) {
                // The joined record's wins and losses are both set to the completed count, and it
                // is saved only when that count changed.
                if (record.wins != state.direction) {
                    record.wins = state.direction;
                    record.losses = state.direction;
                    database.saveEvent(record);
                    notifyStatusChanged();
                }
            }

            // For example, quiz_qty 10 with complete_qty 7 loads quiz data, while 10 with 10 takes
            // the rank branch.
            if (state.direction < state.leadSuit) {
                state.state = (short)object.getInt("quiz");
                state.seatIndex = (byte)object.getInt("type");
                state.handString = object.getString("deal");
                state.trickCount = (byte)object.getInt("vul");
                state.bidText = object.getString("contract");
                state.lastSeat = (byte)object.getInt("declarer");
                state.rotation = (byte)object.getInt("leader");
                cards[0] = (byte)object.getInt("card0");
                cards[1] = (byte)object.getInt("card1");
                cards[2] = (byte)object.getInt("card2");
                state.cardString = object.getString("play");

                // Quiz types other than 1 to 4 are answered at once.
                if (!ByteUtils.containsInt(state.seatIndex, 1, 2, 3, 4)) {
                    sendDdrAnswer(state.lastBid, username, state.state, "GU");
                    answered = true;
                }

                // Runs for every loaded quiz, whether or not it was answered automatically.
                state.load();
            } else {
                if (!object.isNull("rank")) {
                    state.eventId = object.getInt("rank");
                    state.round = object.getInt("join_qty");
                } else {
                    // Without a rank, eventId -1 and round 1 are stored.
                    state.eventId = -1;
                    state.round = 1;
                }
            }

            // The UI is told only when the game state has an activity and the quiz was not
            // answered automatically.
            if ((state.activity != null) && !answered) {
                Message message = Message.obtain();
                message.what = 9;
                handler.sendMessage(message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves an event from availableEvents to the front of myEvents once the server accepts the
     * join. Result "0" and a user name equal to the session's are required, and each failure is
     * shown as a status message.
     */
    public final void handleDdrJoin(JSONObject object) {
        try {
            if (!"0".equals(object.getString("result"))) {
                sendStatusMessage(0, object.getString("err_msg"));
                return;
            }

            if (object.getString("username") == null || !(object.getString("username").equals(username))) {
                sendStatusMessage(0, "Invalid player information.");
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        try {
            // The event id arrives as a string and is parsed; a value that is not a number is
            // caught below without a message.
            int eventId = Integer.parseInt(object.getString("event"));
            EventRecord record = EventRecord.findById(availableEvents, eventId);

            if (record == null) {
                sendStatusMessage(0, "Invalid event information.");
                return;
            }

            availableEvents.remove(record);
            record.label = object.getString("username");
            record.updatedAt = object.getLong("joinDate");
            myEvents.addFirst(record);
            database.saveEvent(record);
            notifyTournamentsChanged();
            notifyStatusChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Follows the same steps as handleDdrJoin for the lorvedex_join reply: check the result and
     * the player, move the event into myEvents, save it and notify.
     */
    public final void handleLorveDexJoin(JSONObject object) {
        try {
            if (!"0".equals(object.getString("result"))) {
                sendStatusMessage(0, object.getString("err_msg"));
                return;
            }

            if (object.getString("username") == null || !object.getString("username").equals(username)) {
                sendStatusMessage(0, "Invalid player information.");
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        try {
            int eventId = Integer.parseInt(object.getString("event"));
            EventRecord record = EventRecord.findById(availableEvents, eventId);

            if (record == null) {
                sendStatusMessage(0, "Invalid event information.");
                return;
            }

            availableEvents.remove(record);
            record.label = object.getString("username");
            record.updatedAt = object.getLong("joinDate");
            myEvents.addFirst(record);
            database.saveEvent(record);
            notifyTournamentsChanged();
            notifyStatusChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies the server's verdicts on uploaded results. "results" holds ';'-separated records of
     * six ','-separated fields: status, event key, deck set, deck number, creation time and
     * percentage. For example, "0,12,5,3,1000,62.5" accepts board 3 of deck set 5 in event 12 at
     * 62.5. Any malformed record ends the whole batch in the outer catch.
     */
    public final void handlePlayResults(JSONObject object) {
        try {
            String player = object.getString("username");
            String resultString = object.getString("results");

            if (ByteUtils.isEmpty(resultString)) {
                return;
            }

            String[] tokens = resultString.split(";");
            Contestant result = null;
            LinkedList<Integer> results = new LinkedList<Integer>();

            for (int i = 0; i < tokens.length; i++) {
                String[] attributes = tokens[i].split(",");
                String dealer = attributes[0];
                int eventKey = Integer.parseInt(attributes[1]);
                int deckSet = Integer.parseInt(attributes[2]);
                int deckNo = Integer.parseInt(attributes[3]);
                long createdAt = Long.parseLong(attributes[4]);
                float percentage = Float.parseFloat(attributes[5]);

                result = null;

                // The board is looked up by deck set, deck number and creation time, so that a
                // result the UI already holds is the object updated.
                if (currentBoards != null) {
                    for (int j = 0; j < currentBoards.size(); j++) {
                        result = (Contestant)currentBoards.get(j);

                        if ((result.getDeckSet() == deckSet) && (result.getDeckNo() == deckNo) && (result.createdAt == createdAt)) {
                            break;
                        }

                        result = null;
                    }
                }

                // Results found neither in memory nor in the database are skipped without any
                // change.
                if (result == null) {
                    result = database.loadDupResult(deckSet, deckNo, createdAt);

                    if (result == null) {
                        continue;
                    }
                } else {
                    // A result held in memory without its deal is filled from the database; when
                    // that fails, the result is skipped.
                    if (result.deal == null) {
                        Deal2 deal = result.deal = new Deal2();

                        if (!database.fillDupResult(deckSet, deckNo, createdAt, deal)) {
                            continue;
                        }
                    }
                }

                // Status "0" means the server agreed: wins goes up and draws, the count of unsent
                // results, goes down but not below 0.
                boolean newWin = "0".equals(dealer);

                if (newWin) {
                    result.sentToServer = "Y";
                    result.sameAsServer = "Y";
                    result.threshold = percentage;

                    if ((currentEvent != null) && (currentEvent.eventKey == eventKey) && player.equals(currentEvent.label)) {
                        currentEvent.wins++;

                        if (currentEvent.draws > 0) {
                            currentEvent.draws--;
                        }

                        database.saveEvent(currentEvent);
                    } else {
                        EventRecord record = null;

                        if (player.equals(username)) {
                            record = EventRecord.findById(myEvents, eventKey);
                        }

                        if (record == null) {
                            // The fallback lookup uses the session user name, not the reply's
                            // player.
                            record = database.loadSoloEvent(eventKey, username);
                        }

                        if (record != null) {
                            record.wins++;

                            if (record.draws > 0) {
                                record.draws--;
                            }

                            database.saveEvent(record);
                        }
                    }
                } else if ("1".equals(dealer) || "2".equals(dealer)) {
                    result.sentToServer = "Y";
                    result.sameAsServer = "N";
                    result.threshold = percentage;

                    EventRecord record = database.loadSoloEvent(eventKey, username);

                    if (record != null) {
                        if (record.draws > 0) {
                            record.draws--;
                        }

                        database.saveEvent(record);

                        if (player.equals(username)) {
                            record.insertInto(myEvents, 0);
                        }
                    }

                    // Status "1" also queues the event, once per event, for a played-boards
                    // request after the loop.
                    if ("1".equals(dealer) && !results.contains(eventKey)) {
                        results.add(eventKey);
                    }
                }

                // Every record that was found is saved, including one with an unknown status,
                // which is saved with its fields unchanged.
                database.saveSoloResult(result);
            }

            notifyStatusChanged();

            // This call has its own try, so a failure in it does not stop the played-boards
            // requests.
            try {
                app.sendUiMessage(22, 0, 0, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            for (int i = 0; i < results.size(); i++) {
                requestPlayedBoards(results.get(i));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dispatches a server reply by its "cmd" value; unknown commands are ignored, and a reply that
     * is not JSON, or has no cmd, is only printed.
     */
    public final void handleServerMessage(String message) {
        JSONObject object = null;
        String command = null;
        BridgeApp app = this.app;

        try {
            object = new JSONObject(message);
            command = object.getString("cmd");

            if (command == null) {
                return;
            }

            if (command.equals("user_authentication")) {
                handleUserAuthentication(object);
            } else if (command.equals("solo_my_info")) {
                handleMyInfo(object);
            } else if (command.equals("solo_tournament_list")) {
                handleTournamentList(object);
            } else if (command.equals("solo_my_tournament_list")) {
                handleMyTournamentList(object);
            } else if (command.equals("lorvedex_join")) {
                handleLorveDexJoin(object);
            } else if (command.equals("lorvedex_event_deck")) {
                handleEventDeck(object);
            } else if (command.equals("lorvedex_play_results")) {
                handlePlayResults(object);
            } else if (command.equals("lorvedex_daily_status")) {
                if (!"success".equals(object.getString("result"))) {
                    sendStatusMessage(0, object.getString("result"));
                    return;
                }

                // The full reply becomes the new cache, replacing any counts merged earlier, and
                // is written to preferences before the UI is told.
                dailyStatusCache = object.toString();
                UiHelper.putStringPref(app, "lorveDexDailyStatusCache", dailyStatusCache);

                Message message1 = Message.obtain();
                message1.what = 8;
                handler.sendMessage(message1);
                app.showTopPlayerFlag(true);
            } else if (command.equals("lorvedex_daily_status_counts")) {
                handleDailyStatusCounts(object);
            } else if (command.equals("lorvedex_player_top_record_count")) {
                // Only successful top-record replies are cached; failures are dropped without a
                // message.
                if (!"success".equals(object.getString("result"))) {
                    return;
                }

                playerTopRecordCache = object.toString();
                UiHelper.putStringPref(app, "lorveDexPlayerTopRecordCountCache", playerTopRecordCache);
            } else if (command.equals("solo_event_played_boards")) {
                handleEventPlayedBoards(object);
            } else if (command.equals("soloc_join")) {
                // Result "0" reports the queued message; "1" refreshes the joined list and reports
                // the start. Any other result is ignored.
                if ("0".equals(object.getString("result"))) {
                    sendStatusMessage(0, app.getString(R.string.soloc_to_queue));
                    return;
                } else if ("1".equals(object.getString("result"))) {
                    requestMyTournamentList();
                    sendStatusMessage(0, app.getString(R.string.soloc_started));
                }
            } else if (command.equals("ddr_join")) {
                handleDdrJoin(object);
            } else if (command.equals("ddr_state")) {
                handleDdrState(object);
            }            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the player's events of game type 1 and sub-types 2, 3 or 4 that ended more than 30
     * days ago, then clears the credentials, badge, lists and flags, and refreshes the views. The
     * static caches are kept.
     */
    public final void logout() {
        // The trailing L makes the product a long: 30*24*60*60 is 2592000, and times 1000 gives
        // 2592000000, which exceeds the int range.
        long selectedDate = System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L;
        String player = username;
        BridgeDbAdapter db = database;

        // Events of the player that ended more than 30 days ago are removed.
        if (!ByteUtils.isEmpty(player)) {
            ((DatabaseHelper)db.helper).createSoloPlayerEventTable((SQLiteDatabase)db.db);

            // Ids are collected first and deleted after the cursor is closed, so the rows are not
            // changed while the cursor reads them.
            LinkedList<Integer> expiredEvents = new LinkedList<Integer>();
            Cursor cursor = null;

            try {
                cursor = ((SQLiteDatabase)db.db).rawQuery("SELECT a.id FROM BRIDGE_EVENT a, BRIDGE_SOLO_PLAYER_EVENT b WHERE a.game_type = 1 AND a.game_sub_type IN (2, 3, 4) " +
                    "AND a.event_enddate < ? AND  a.id = b.event AND b.player = ?", new String[] {Long.toString(selectedDate), player});

                while (cursor.moveToNext()) {
                    expiredEvents.add(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("id"))));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (cursor != null) {
                cursor.close();
            }

            for (int i = 0; i < expiredEvents.size(); i++) {
                db.deleteEvent(expiredEvents.get(i));
            }
        }

        username = null;
        storedPassword = null;
        password = null;
        playerInfo.name = null;
        playerInfo.description = null;
        playerInfo.timestamp = 0;
        playerInfo.rank = 0;
        // Resets the badge to the values shown when no one is signed in.
        playerInfo.rating = "Unrated";
        playerInfo.score = "--";
        playerInfo.count = 0;
        loggedIn = false;
        sessionActive = false;

        myEvents.clear();
        availableEvents.clear();
        currentEvent = null;
        currentBoards = null;
        pendingResults.clear();

        Message message1 = Message.obtain();
        message1.what = 7;
        handler.sendMessage(message1);
        notifyTournamentsChanged();
        notifyStatusChanged();
    }

    /**
     * Posts code 1, which the join handlers, handleTournamentList and logout send after changing
     * the event lists.
     */
    public final void notifyTournamentsChanged() {
        Message message = Message.obtain();
        message.what = 1;
        handler.sendMessage(message);
    }

    /**
     * Posts code 2, sent after joined-event counts or status change.
     */
    public final void notifyStatusChanged() {
        Message message = Message.obtain();
        message.what = 2;
        handler.sendMessage(message);
    }

    /**
     * Asks only for the daily join and completion counts, without user parameters;
     * handleDailyStatusCounts merges the reply into the cache.
     */
    public final void requestDailyStatusCounts() {
        BridgeApp app = this.app;

        if (UiHelper.isNetworkConnected(app)) {
            new Thread(new ServerRequest(app , new StringBuilder().append("dataclass=lorvedex_daily_status_counts").append("&hash=" + System.currentTimeMillis()).toString())).start();
        }
    }

    /**
     * Requests up to count decks for an event. The refill action comes back in the reply and
     * decides in handleEventDeck which handler is told. No network check is made here.
     */
    public final void requestEventDeck(int eventKey, int action, int count) {
        BridgeApp app = this.app;
        StringBuilder builder = new StringBuilder();
        builder.append("dataclass=lorvedex_event_deck");
        appendAuthParams(builder);
        builder.append("&event=" + eventKey).append("&refill=" + action).append("&max=" + count);

        ServerRequest request = new ServerRequest(app, builder.toString());

        new Thread(request).start();
    }

    public final void requestMyTournamentList() {
        BridgeApp app = this.app;
        StringBuilder builder = new StringBuilder();
        // maxcount=10 caps the number of joined events in the reply.
        builder.append("dataclass=solo_my_tournament_list&maxcount=10");
        appendAuthParams(builder);

        ServerRequest request = new ServerRequest(app, builder.toString());

        new Thread(request).start();
    }

    /**
     * The reply is handled by handleEventPlayedBoards; handlePlayResults calls this for events
     * that had a status "1" result.
     */
    public final void requestPlayedBoards(int eventKey) {
        BridgeApp app = this.app;
        StringBuilder builder = new StringBuilder();
        builder.append("dataclass=solo_event_played_boards");
        appendAuthParams(builder);
        builder.append("&event=" + eventKey);

        ServerRequest request = new ServerRequest(app, builder.toString());

        new Thread(request).start();
    }

    /**
     * Skips the request when the cached reply is successful, for the same player and at most 24
     * hours (86400000 ms) old. A cache that cannot be parsed counts as missing.
     */
    public final void requestPlayerTopRecordCount(String player) {
        BridgeApp app = this.app;

        if (!UiHelper.isNetworkConnected(app)) {
            return;
        }

        if (playerTopRecordCache != null) {
            try {
                JSONObject object = new JSONObject(playerTopRecordCache);

                if ("success".equals(object.getString("result")) &&
                    (player != null) && player.equals(object.getString("player")) &&
                     (System.currentTimeMillis() - object.getLong("hash") <= 24 * 3600000L)) {
                    return;
                }
            } catch (Exception ex) {
                // It does not matter.
            }
        }

        StringBuilder builder = new StringBuilder();

        builder.append("dataclass=lorvedex_player_top_record_count");
        builder.append("&hash=" + System.currentTimeMillis());

        try {
            // If encoding throws, the player parameter is left out and the request is still sent.
            builder.append("&player=" + URLEncoder.encode(player, "UTF-8"));
        } catch (Exception ex) {
            // It does not matter.
        }

        ServerRequest request = new ServerRequest(app, builder.toString());

        new Thread(request).start();
    }

    /**
     * Stores the decks of an event-deck reply. "decks" is Base64 of compressed text holding
     * ';'-separated entries of deck number, dealer, vulnerability and hands. The unplayed deals
     * are then reloaded and, depending on refill, either the session handler or the seat-0
     * controller is told.
     */
    public final void handleEventDeck(JSONObject object) {
        BridgeApp app = this.app;

        try {
            // One Deal object is reused for every entry; insertDeck is given the same object each
            // time with new field values.
            final Deal deal = new Deal();
            Deal2 newDeal = new Deal2(deal);
            // The event and max values are read but not used.
            object.optInt("event");
            int refill = object.optInt("refill");
            int deckSet = object.optInt("deck_set");
            object.optInt("max");
            String[] deckList = ByteUtils.inflate(Base64Codec.decode(object.getString("decks"))).split(";");
            String[] attributes = null;

            for (int i = 0; i < deckList.length; i++) {
                // A malformed entry is skipped, so one bad deck does not stop the others.
                try {
                    attributes = deckList[i].split(",");
                    deal.deckSet = deckSet;
                    deal.deckNo = Integer.parseInt(attributes[0]);
                    deal.dealer = Byte.parseByte(attributes[1]);
                    deal.vulnerability = Byte.parseByte(attributes[2]);

                    String dealString = attributes[3];

                    if (newDeal.deal != null) {
                        newDeal.deal.parseHands(dealString);
                    }

                    deal.createdAt = System.currentTimeMillis();
                    database.insertDeck(deal);
                } catch (Exception ex) {
                    // Nothing to do
                }
            }

            // pendingResults is reloaded from the database for the current event, excluding the
            // boards in currentBoards.
            database.loadUnplayedDecks(pendingResults, currentEvent, currentBoards);

            int size = pendingResults.size();

            if (size > 0) {
                // refill 0 notifies the session handler, refill 1 notifies the seat-0
                // SoloController, and any other value sends no message.
                if (refill == 0) {
                    Message message1 = Message.obtain();
                    message1.what = 4;
                    handler.sendMessage(message1);
                } else if (refill == 1) {
                    SoloController controller = (SoloController)app.seatPlayers[0];
                    Message message1 = Message.obtain();
                    message1.what = 3;
                    controller.callback.sendMessage(message1);

                    Message message2 = Message.obtain();
                    message2.what = 5;
                    controller.callback.sendMessage(message2);
                }
            } else {
                if (refill == 0) {
                    Message message1 = Message.obtain();
                    message1.what = 6;
                    handler.sendMessage(message1);
                    sendStatusMessage(1, "No free board available!");
                } else if (refill == 1) {
                    SoloController controller = (SoloController)app.seatPlayers[0];
                    Message message1 = Message.obtain();
                    message1.what = 3;
                    controller.callback.sendMessage(message1);

                    Message message2 = Message.obtain();
                    message2.what = 1;
                    message2.obj = "No free board available!";
                    message2.arg1 = 1;
                    controller.callback.sendMessage(message2);
                }
            }
        } catch (Exception ex) {
            // A failure in decoding or loading posts code 6 and shows the error text as a type-1
            // status.
            Message message = Message.obtain();
            message.what = 6;
            handler.sendMessage(message);
            sendStatusMessage(1, "Error in downloading board: " + ex.toString());
        }
    }

    /**
     * Sends a quiz answer only when the network is up and a session is active; the one-argument
     * URLEncoder.encode uses the platform default encoding.
     */
    public final void sendDdrAnswer(int event, String username, short quiz, String answer) {
        BridgeApp app = this.app;

        if (!UiHelper.isNetworkConnected(app)) {
            return;
        }

        if (!sessionActive) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("dataclass=send_ddr_answer");
        appendAuthParams(builder);
        builder.append("&event=" + event).append("&player=" + URLEncoder.encode(username)).append("&quiz=" + quiz).append("&ans=" + answer);

        ServerRequest request = new ServerRequest(app, builder.toString());
        new Thread(request).start();
    }

    /**
     * Uploads finished results that are still unsent and belong to the signed-in player. Each
     * becomes a ten-field record (event, deck set, deck number, creation time, declarer, level,
     * suit, tricks, auction and played cards), and the records are joined by ';'. The joined text,
     * with a fixed prefix, is compressed, Base64-encoded and URL-encoded into "results".
     */
    public final void sendPlayResults(LinkedList results) {
        BridgeApp app = this.app;

        if (!UiHelper.isNetworkConnected(app)) {
            return;
        }

        // Either flag being set is enough to send.
        if (!sessionActive && !loggedIn) {
            return;
        }

        if ((results == null) || (results.size() == 0)) {
            return;
        }

        StringBuilder builder = new StringBuilder();

        builder.append("dataclass=lorvedex_play_results");
        appendAuthParams(builder);

        StringBuilder sb2 = new StringBuilder();

        for (int i = 0; i < results.size(); i++) {
            if (("N".equals(((Contestant)results.get(i)).sentToServer)) && (((Contestant)results.get(i)).finished)) {
                if (((Contestant)results.get(i)).deal == null) {
                    Deal2 deal = new Deal2();
                    int deckSet = ((Contestant)results.get(i)).getDeckSet();
                    int deckNo = ((Contestant)results.get(i)).getDeckNo();
                    long createdAt = ((Contestant)results.get(i)).createdAt;

                    // Results without a deal get it from the database; those that cannot be filled
                    // are left out.
                    if (!database.fillDupResult(deckSet, deckNo, createdAt, deal)) {
                        continue;
                    }

                    ((Contestant)results.get(i)).deal = deal;
                }

                // Only results with the session user in seat index 2 are sent.
                if (!(username.equals(((Contestant)results.get(i)).names[2]))) {
                    continue;
                }

                int event = database.findEventId(((Contestant)results.get(i)).getDeckSet());

                // -1 means no event owns the deck set, so the result is left out.
                if (event != -1) {
                    if (sb2.length() > 0) {
                        sb2.append(";");
                    }

                    sb2.append(new StringBuilder().append(event).append(",").append(((Contestant)results.get(i)).getDeckSet()).append(",").append(((Contestant)results.get(i)).getDeckNo()).append(",").append(((Contestant)results.get(i)).createdAt)
                        .append(",").append((int)((Contestant)results.get(i)).getDeclarer()).append(",").append((int)((Contestant)results.get(i)).getLevel()).append(",").append((int)((Contestant)results.get(i)).getSuit())
                        .append(",").append((int)((Contestant)results.get(i)).getTricks()).append(",").append(((Contestant)results.get(i)).deal.auctionString()).append(",").append(((Contestant)results.get(i)).deal.describePlayed()));
                }
            }
        }

        // Nothing is sent when every result was filtered out.
        if (sb2.length() == 0) {
            return;
        }

        builder.append(new StringBuilder().append("&results=").append(URLEncoder.encode(Base64Codec.encode(ByteUtils.deflate("examplevendor:" + sb2.toString())))).append("&cs=").append("checksum").toString());
        new Thread(new ServerRequest(app , builder.toString())).start();
    }

    /**
     * Reads every unsent stored result of the current player and passes it to sendPlayResults.
     * Deals are not loaded here; sendPlayResults fills them on demand.
     */
    public final void sendUnsentResults() {
        String player = username;
        BridgeDbAdapter idb = database;
        ((SQLiteDatabase)idb.db).execSQL("CREATE TABLE IF NOT EXISTS bridge_solo_result (deck_set integer NOT NULL DEFAULT -1000," + "deck_no integer NOT NULL," + 
            "play_datetime timestamp NOT NULL," + "player text NOT NULL," + "seat tinyint NOT NULL DEFAULT 2," + "sent_to_server character(1) NOT NULL DEFAULT 'N'," + 
            "same_as_server character(1) NOT NULL DEFAULT 'N'," + "percentage real DEFAULT 50," + "CONSTRAINT bridge_solo_result_pk PRIMARY KEY (deck_set, play_datetime)" + ")");

        LinkedList<Contestant> results = new LinkedList<Contestant>();
        // Joins decks, duplicate results and solo results on deck set, deck number and play time,
        // filtered by player and sent_to_server 'N', and ordered by deck set and play time. With
        // no user, String.valueOf turns the null player into the text "null".
        Cursor cursor = ((SQLiteDatabase)idb.db).rawQuery("SELECT a.vul, b.*, c.sent_to_server, c.same_as_server, c.percentage" + " FROM " + "bridge_deck" + " a, " + "bridge_dup_result" + " b, " + "bridge_solo_result"
            + " c" + " WHERE a." + "deck_set" + " = " + "b." + "deck_set" + " AND a." + "deck_no" + " = " + "b." + "deck_no" + " AND " + "a." + "deck_set" + " = " + "c." 
            + "deck_set" + " AND " + "b." + "play_datetime" + " = " + "c." + "play_datetime" + " AND " + "c." + "player" + " = ?" + " AND " 
            + "c." + "sent_to_server" + " = " + "'N'" + " ORDER BY " + "c." + "deck_set" + ", " + "c." + "play_datetime", new String[] {String.valueOf(player)});

        int count = 0;

        while (cursor.moveToNext()) {
            // Reading stops after 100000 rows.
            if (count >= 100000) {
                break;
            }

            Contestant result = new Contestant(null);

            BridgeDbAdapter.readDupRow(cursor, result);

            result.vulnerability = (byte)cursor.getInt(cursor.getColumnIndex("vul"));
            result.sentToServer = cursor.getString(cursor.getColumnIndex("sent_to_server"));
            result.sameAsServer = cursor.getString(cursor.getColumnIndex("same_as_server"));
            result.threshold = cursor.getFloat(cursor.getColumnIndex("percentage"));

            count++;
            // order numbers the results from 1 in query order.
            result.order = results.size() + 1;

            results.add(result);
        }

        cursor.close();
        sendPlayResults(results);
    }

    // Appends the user name, a hex time stamp and the digest of both with the password.
    public final void appendAuthParams(StringBuilder builder) {
        try {
            // The '&' is added only after existing text, so the parameters can also start an empty
            // builder.
            if (builder.length() > 0) {
                builder.append("&");
            }

            builder.append("username=" + URLEncoder.encode(username, "UTF-8"));

            // The hash is the current time in hexadecimal, the same form that validateCredentials
            // checks on replies.
            String hash = Long.toHexString(System.currentTimeMillis());

            builder.append("&hash=" + hash);
            // The digest is the Base64 SHA-1 of the hash and storedPassword. If encoding throws,
            // the builder keeps whatever was appended so far and the caller still sends it.
            builder.append("&digest=" + URLEncoder.encode(Base64Codec.encode(ByteUtils.sha1(hash, storedPassword))));
        } catch (Exception e) {
            // It does not matter.
        }
    }
}
