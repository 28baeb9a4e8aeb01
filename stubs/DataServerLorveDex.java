/*
 * Answers a data-server command name and its parameter map with a JSON string built through
 * DataServerStub.obj and json. Each call first runs current(), which creates on demand the daily
 * events of the three latest 8-hour windows and today's quiz. byKey and byId hold the same Event
 * objects, and each new id follows byId's size. The status, count and top-record commands need no
 * login; every other command goes through stub.account first, and an unknown command then gives
 * null. Sent results are scored with DataServerBridge.nsScore and match-pointed against the other
 * entries, and ten times the percentage is added to the user's mp.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import stubs.DataServerBridge.Board;
import stubs.DataServerStub.User;

/**
 * The solo tournament part of the stand-in data server (see DataServerStub): daily events that
 * open every 8 hours in turn for the AP, AE and AM zones and run 24 hours, a DDR quiz each day,
 * SoloC matches that start once two players queue, the boards dealt for them, the results sent
 * (scored and match-pointed against the other players of the event) and the quiz answers.
 */
final class DataServerLorveDex {
    static final long HOUR = 3600000L;
    static final String[] ZONES = {"AP", "AE", "AM"};
    static final int QUIZZES = 5;

    /** A player's part in an event. */
    static final class Entry {
        long joinDate;
        final Map<Integer, Integer> scores = new TreeMap<>();
        int answered, correct;
    }

    /** One DDR question with its double-dummy solution. */
    static final class Quiz {
        int type, vul, declarer, leader, strain, level;
        int[] trick = {-1, -1, -1};
        String deal, play;
        final Set<String> answers = new LinkedHashSet<>();
    }

    static final class Event {
        int id, subType, qty, deckSet;
        String code, des, zone;
        long start, end;
        Board[] boards;
        final List<Quiz> quizzes = new ArrayList<>();
        final Map<String, Entry> entries = new LinkedHashMap<>();

        boolean running(long now) {
            return start <= now && now < end;
        }

        int played(String user) {
            Entry e = entries.get(user);
            return e == null ? 0 : subType == 5 ? e.answered : e.scores.size();
        }
    }

    final DataServerStub stub;
    final Map<String, Event> byKey = new LinkedHashMap<>();
    final Map<Integer, Event> byId = new LinkedHashMap<>();
    final List<String> solocQueue = new ArrayList<>();

    DataServerLorveDex(DataServerStub stub) {
        this.stub = stub;
    }

    Event event(String key, int subType, String code, String des, String zone, int qty, long start, long end) {
        Event e = byKey.get(key);
        if (e == null) {
            e = new Event();
            e.id = byId.size() + 1;
            e.deckSet = 5000 + e.id;
            e.subType = subType;
            e.code = code;
            e.des = des;
            e.zone = zone;
            e.qty = qty;
            e.start = start;
            e.end = end;
            e.boards = new Board[subType == 5 ? 0 : qty];
            for (int i = 0; i < e.boards.length; i++) e.boards[i] = new Board(i + 1);
            byKey.put(key, e);
            byId.put(e.id, e);
        }
        return e;
    }

    /** Opens the events of the last 24 hours; returns the newest daily event. */
    Event current() {
        long now = System.currentTimeMillis();
        long window = now / (8 * HOUR);
        Event daily = null;
        for (long w = window - 2; w <= window; w++) {
            long start = w * 8 * HOUR;
            String zone = ZONES[(int) (w % 3)];
            daily = event("D" + w, 3, "LDX" + DataServerStub.utc("yyMMdd", start) + zone,
                "Daily " + zone + " " + DataServerStub.utc("yyyy-MM-dd HH:mm", start) + " UTC", zone, 8, start, start + 24 * HOUR);
        }
        long day = now / (24 * HOUR) * 24 * HOUR;
        event("Q" + day, 5, "DDR" + DataServerStub.utc("yyMMdd", day), "Double dummy quiz " + DataServerStub.utc("yyyy-MM-dd", day),
            "", QUIZZES, day, day + 24 * HOUR);
        return daily;
    }

    String dailyNotice() {
        Event e = current();
        return DataServerStub.json(DataServerStub.obj("msg", e.des + " is open until " + DataServerStub.utc("yyyy-MM-dd HH:mm", e.end)
            + " UTC; " + e.entries.size() + " players have joined.", "msg_date", e.start));
    }

    int completed(Event e) {
        int n = 0;
        for (String u : e.entries.keySet()) if (e.played(u) >= e.qty) n++;
        return n;
    }

    /** Players of an event by average match-point percentage, best first. */
    List<String> ranking(Event e) {
        Map<String, Double> avg = new HashMap<>();
        for (Map.Entry<String, Entry> x : e.entries.entrySet()) {
            if (e.subType == 5) {
                avg.put(x.getKey(), (double) x.getValue().correct);
                continue;
            }
            double sum = 0;
            for (int no : x.getValue().scores.keySet()) sum += percentage(e, no, x.getKey());
            if (!x.getValue().scores.isEmpty()) avg.put(x.getKey(), sum / x.getValue().scores.size());
        }
        List<String> list = new ArrayList<>(avg.keySet());
        list.sort((a, b) -> Double.compare(avg.get(b), avg.get(a)));
        return list;
    }

    double percentage(Event e, int no, String user) {
        int mine = e.entries.get(user).scores.get(no);
        double mp = 0;
        int n = 0;
        for (Map.Entry<String, Entry> x : e.entries.entrySet()) {
            Integer other = x.getValue().scores.get(no);
            if (other == null || x.getKey().equals(user)) continue;
            n++;
            mp += mine > other ? 1 : mine == other ? 0.5 : 0;
        }
        return n == 0 ? 50 : Math.round(1000 * mp / n) / 10.0;
    }

    Map<String, Object> eventJson(Event e, String user) {
        Map<String, Object> r = DataServerStub.obj("id", e.id, "subType", e.subType, "code", e.code, "des", e.des, "qty", e.qty,
            "startDate", e.start, "endDate", e.end, "deckSet", e.deckSet, "posted", System.currentTimeMillis() >= e.end ? "Y" : "N");
        if (user != null) {
            r.put("board_played", e.played(user));
            r.put("joinDate", e.entries.get(user).joinDate);
        }
        return r;
    }

    String answer(String dc, Map<String, String> p) throws Exception {
        long now = System.currentTimeMillis();
        Event daily = current();
        Map<String, Object> r = DataServerStub.obj("cmd", dc, "result", "success");
        switch (dc) {
            case "lorvedex_daily_status": {
                Map<String, Object> ev = DataServerStub.obj("id", daily.id, "code", daily.code, "endDate", daily.end,
                    "joinedQty", daily.entries.size(), "completedQty", completed(daily));
                r.put("hash", now);
                r.put("event", List.of(ev));
                for (String zone : ZONES) {
                    Map<String, Integer> wins = new LinkedHashMap<>();
                    String top = null;
                    for (Event e : byId.values()) {
                        if (!zone.equals(e.zone) || e.end > now || ranking(e).isEmpty()) continue;
                        top = stub.user(ranking(e).get(0)).location;
                        wins.merge(top, 1, Integer::sum);
                    }
                    if (top != null) r.put(zone + "Top", top);
                    List<Object> rank = new ArrayList<>();
                    wins.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(w -> rank.add(DataServerStub.obj(w.getKey(), w.getValue())));
                    r.put(zone + "Rank", rank);
                }
                return DataServerStub.json(r);
            }
            case "lorvedex_daily_status_counts":
                r.put("eventId", daily.id);
                r.put("hash", now);
                r.put("joinedQty", daily.entries.size());
                r.put("completedQty", completed(daily));
                return DataServerStub.json(r);
            case "lorvedex_player_top_record_count": {
                String player = p.getOrDefault("player", "");
                int won = 0, done = 0;
                for (Event e : byId.values()) {
                    if (e.subType != 3 || e.end > now || !e.entries.containsKey(player)) continue;
                    if (ranking(e).indexOf(player) == 0) won++;
                    if (e.played(player) >= e.qty) done++;
                }
                r.put("player", player);
                r.put("hash", now);
                r.put("lorvedex_w", won);
                r.put("lorvedex_d", done);
                return DataServerStub.json(r);
            }
            default:
                break;
        }
        User u = stub.account(p);
        if (u == null) {
            r.put("result", "Invalid username/password.");
            r.put("err_msg", "Please login again.");
            return DataServerStub.json(r);
        }
        Event e = byId.get(Integer.parseInt(p.getOrDefault("event", "0").trim()));
        switch (dc) {
            case "solo_my_info":
                r.put("username", u.name);
                r.put("hash", p.get("hash"));
                r.put("digest", p.get("digest"));
                r.put("level", Integer.toString(Math.min(7, 1 + u.mp / 5000)));
                r.put("title", u.mp < 1000 ? "Beginner" : u.mp < 5000 ? "Club Player" : u.mp < 20000 ? "Regional Master" : "National Master");
                r.put("location", u.location);
                r.put("mp", u.mp);
                return DataServerStub.json(r);
            case "solo_tournament_list": {
                List<Object> list = new ArrayList<>();
                for (Event x : byId.values()) {
                    if (x.running(now) && x.subType != 4 && !x.entries.containsKey(u.name)) list.add(0, eventJson(x, null));
                }
                r.put("events", list);
                return DataServerStub.json(r);
            }
            case "solo_my_tournament_list": {
                List<Event> mine = new ArrayList<>();
                for (Event x : byId.values()) if (x.entries.containsKey(u.name)) mine.add(x);
                mine.sort((a, b) -> Long.compare(b.entries.get(u.name).joinDate, a.entries.get(u.name).joinDate));
                List<Object> list = new ArrayList<>();
                int max = Integer.parseInt(p.getOrDefault("maxcount", "10"));
                for (Event x : mine) if (list.size() < max) list.add(eventJson(x, u.name));
                r.put("username", u.name);
                r.put("events", list);
                return DataServerStub.json(r);
            }
            case "lorvedex_join":
            case "ddr_join": {
                String error = e == null || !e.running(now) || e.subType == 4 ? "This event is not open."
                    : (e.subType == 5) != dc.equals("ddr_join") ? "This is another kind of event."
                    : e.entries.containsKey(u.name) ? "You have joined this event already." : null;
                if (error != null) {
                    r.put("result", "1");
                    r.put("err_msg", error);
                    return DataServerStub.json(r);
                }
                join(e, u.name, now);
                r.put("result", "0");
                r.put("username", u.name);
                r.put("event", Integer.toString(e.id));
                r.put("joinDate", e.entries.get(u.name).joinDate);
                return DataServerStub.json(r);
            }
            case "soloc_join": {
                if (solocQueue.contains(u.name)) {
                    r.put("result", "0");
                } else if (solocQueue.isEmpty()) {
                    solocQueue.add(u.name);
                    r.put("result", "0");
                } else {
                    Event m = event("C" + (byId.size() + 1), 4, "SOLOC" + (byId.size() + 1), "SoloC match", "", 4, now, now + 2 * HOUR);
                    join(m, solocQueue.remove(0), now);
                    join(m, u.name, now);
                    r.put("result", "1");
                }
                return DataServerStub.json(r);
            }
            case "lorvedex_event_deck": {
                StringBuilder decks = new StringBuilder();
                if (e != null && e.entries.containsKey(u.name) && e.running(now)) {
                    for (Board b : e.boards) {
                        if (e.entries.get(u.name).scores.containsKey(b.no)) continue;
                        if (decks.length() > 0) decks.append(';');
                        decks.append(b.no).append(',').append(b.dealer).append(',').append(b.vul).append(',').append(b.dealString());
                    }
                }
                r.put("event", e == null ? 0 : e.id);
                r.put("refill", Integer.parseInt(p.getOrDefault("refill", "0")));
                r.put("deck_set", e == null ? 0 : e.deckSet);
                r.put("max", Integer.parseInt(p.getOrDefault("max", "0")));
                r.put("decks", Base64.getEncoder().encodeToString(deflate(decks.toString())));
                return DataServerStub.json(r);
            }
            case "lorvedex_play_results": {
                String text = inflate(Base64.getMimeDecoder().decode(p.getOrDefault("results", "")));
                StringBuilder out = new StringBuilder();
                for (String row : text.substring(text.indexOf(':') + 1).split(";")) {
                    String[] f = row.split(",");
                    if (f.length < 8) continue;
                    Event x = byId.get(Integer.parseInt(f[0]));
                    int no = Integer.parseInt(f[2]);
                    String status;
                    double pct = 0;
                    if (x == null || !x.entries.containsKey(u.name) || x.deckSet != Integer.parseInt(f[1]) || no < 1 || no > x.boards.length || !x.running(now)) {
                        status = "2";
                    } else if (x.entries.get(u.name).scores.containsKey(no)) {
                        status = "1";
                    } else {
                        x.entries.get(u.name).scores.put(no, DataServerBridge.nsScore(x.boards[no - 1], Integer.parseInt(f[4]),
                            Integer.parseInt(f[5]), Integer.parseInt(f[6]), Integer.parseInt(f[7])));
                        pct = percentage(x, no, u.name);
                        u.mp += (int) (pct * 10);
                        status = "0";
                    }
                    if (out.length() > 0) out.append(';');
                    out.append(status).append(',').append(f[0]).append(',').append(f[1]).append(',').append(no).append(',').append(f[3]).append(',').append(pct);
                }
                r.put("username", u.name);
                r.put("results", out.toString());
                return DataServerStub.json(r);
            }
            case "solo_event_played_boards":
                r.put("event", e == null ? 0 : e.id);
                r.put("player", u.name);
                r.put("deck_nos", e == null || !e.entries.containsKey(u.name) ? List.of() : new ArrayList<>(e.entries.get(u.name).scores.keySet()));
                return DataServerStub.json(r);
            case "send_debug_state":
                return DataServerStub.json(r);
            case "get_ddr_state":
            case "send_ddr_answer":
                return ddrState(e, u.name, p, now);
            default:
                return null;
        }
    }

    void join(Event e, String user, long now) {
        Entry x = new Entry();
        x.joinDate = now;
        e.entries.put(user, x);
    }

    /** The quiz state of a player; an answer to the current question is marked first. */
    String ddrState(Event e, String user, Map<String, String> p, long now) {
        Map<String, Object> r = DataServerStub.obj("cmd", "ddr_state");
        if (e == null || e.subType != 5 || !e.entries.containsKey(user)) {
            r.put("result", "1");
            r.put("err_msg", "You have not joined this quiz.");
            return DataServerStub.json(r);
        }
        if (!e.running(now)) {
            r.put("result", "2");
            r.put("err_msg", "This quiz has closed.");
            return DataServerStub.json(r);
        }
        while (e.quizzes.size() < e.qty) e.quizzes.add(quiz());
        Entry x = e.entries.get(user);
        if (p.get("ans") != null && Integer.toString(x.answered + 1).equals(p.get("quiz")) && x.answered < e.qty) {
            if (e.quizzes.get(x.answered).answers.contains(p.get("ans"))) x.correct++;
            x.answered++;
        }
        r.put("result", "0");
        r.put("event", e.id);
        r.put("quiz_qty", e.qty);
        r.put("complete_qty", x.answered);
        if (x.answered < e.qty) {
            Quiz q = e.quizzes.get(x.answered);
            r.put("quiz", x.answered + 1);
            r.put("type", q.type);
            r.put("deal", q.deal);
            r.put("vul", q.vul);
            r.put("contract", q.level + "" + "CDHSN".charAt(q.strain));
            r.put("declarer", q.declarer);
            r.put("leader", q.leader);
            for (int i = 0; i < 3; i++) r.put("card" + i, q.trick[i] < 0 ? -1 : clientCard(q.trick[i]));
            r.put("play", q.play);
        } else {
            List<String> ranking = ranking(e);
            int rank = 1;
            for (String o : ranking) if (e.entries.get(o).correct > x.correct) rank++;
            r.put("rank", rank);
            r.put("join_qty", e.entries.size());
        }
        return DataServerStub.json(r);
    }

    /** The client's card number: 13 * suit (S, H, C, D) + rank (A, 2 .. K). */
    static int clientCard(int c) {
        String name = DataServerBridge.cardName(c);
        return 13 * "SHCD".indexOf(name.charAt(0)) + "A23456789TJQK".indexOf(name.charAt(1));
    }

    /** A random board played at random for nine tricks; the question is asked on the last four. */
    static Quiz quiz() {
        while (true) {
            Board b = new Board(1 + DataServerBridge.RND.nextInt(16));
            int[] est = DataServerBridge.estimate(b);
            if (est[1] == 0) continue;
            Quiz q = new Quiz();
            q.declarer = est[0];
            q.level = est[1];
            q.strain = est[2];
            q.vul = b.vul;
            int trump = DataServerBridge.trumpOf(q.strain);
            long[] h = {b.hand(0), b.hand(1), b.hand(2), b.hand(3)};
            StringBuilder play = new StringBuilder();
            int leader = (q.declarer + 1) % 4, won = 0;
            for (int t = 0; t < 9; t++) {
                int[] trick = new int[4];
                for (int i = 0; i < 4; i++) {
                    trick[i] = DataServerBridge.randomCard(h, (leader + i) % 4, trick, i);
                    play.append(DataServerBridge.cardName(trick[i]));
                }
                leader = DataServerBridge.trickWinner(trick, leader, trump);
                if (leader % 2 == q.declarer % 2) won++;
            }
            int count = DataServerBridge.RND.nextInt(4), turn = (leader + count) % 4;
            int[] trick = new int[4];
            for (int i = 0; i < count; i++) q.trick[i] = trick[i] = DataServerBridge.randomCard(h, (leader + i) % 4, trick, i);
            q.leader = leader;
            q.play = play.toString();
            q.deal = DataServerBridge.handsString(h, q.declarer);
            Map<Integer, Integer> values = new HashMap<>();
            for (long l = DataServerBridge.legal(h[turn], trick, count); l != 0; l &= l - 1) {
                int c = Long.numberOfTrailingZeros(l);
                h[turn] &= ~(1L << c);
                trick[count] = c;
                values.put(c, DataServerBridge.solve(h, trump, leader, trick, count + 1, q.declarer));
                h[turn] |= 1L << c;
            }
            boolean ours = turn % 2 == q.declarer % 2;
            int best = ours ? java.util.Collections.max(values.values()) : java.util.Collections.min(values.values());
            Set<String> bestCards = new LinkedHashSet<>();
            for (Map.Entry<Integer, Integer> v : values.entrySet()) if (v.getValue() == best) bestCards.add(DataServerBridge.cardName(v.getKey()));
            q.type = 1 + DataServerBridge.RND.nextInt(4);
            if (q.type == 1) q.answers.add(Integer.toString(won + best));
            else if (q.type == 2) q.answers.add(Integer.toString(9 - won + 4 - best));
            else {
                q.type = bestCards.size() == 1 ? 3 : 4;
                q.answers.addAll(bestCards);
            }
            return q;
        }
    }

    static byte[] deflate(String text) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    static String inflate(byte[] data) throws java.io.IOException {
        try (InputStream in = new InflaterInputStream(new java.io.ByteArrayInputStream(data))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
