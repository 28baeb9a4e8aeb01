/*
 * Maintains one client session with a bridge game server. run() reads an int packet type from
 * input and dispatches to a handler that consumes the rest of that packet, updates shared state
 * (self, room, ignoredNames, the room's TournamentState, table channels) and posts results through
 * ui.app.sendUiMessage. Outgoing packets come from PacketWriter or from the shared buffer via
 * PacketWriter.buildSizedPacket, and all leave through sendBytes. Each handler must consume
 * exactly its own packet, because the next loop pass reads a packet type from the same stream. A
 * successful login (packet 1, status 0) creates self and ignoredNames, which later handlers use
 * without null checks.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import app.util.BridgeConstants;
import app.util.ByteUtils;
import app.util.Entity;
import app.util.PacketBuffer;
import app.util.PacketWriter;
import bridge.bidding.Board;
import bridge.bidding.Deal;
import bridge.bidding.Deal2;
import bridge.bidding.ScheduleInfo;
import bridge.bidding.SessionInfo;
import club.MemberInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.GameRoomActivity;
import net.syribex.android.free.bridge.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable whose run() is the packet reader loop; its public fields are shared between that loop
 * and callers on other threads such as disconnect and the send methods.
 */
public final class BridgeConnection implements Runnable {
    /**
     * Receives every packet of type 81 through handlePacket; disconnect clears its context and
     * drops the reference, so a type 81 packet after that would hit a null session.
     */
    public ChannelManager session;
    /**
     * Index into ui.app.seatPlayers for this connection; disconnect, handleSeatUpdate and
     * updateSeatState all look up the seat player through it.
     */
    public int slotIndex = 0;
    /**
     * Assigned from packet type 0 before login; handleLoginResult copies it into the new self, and
     * join and profile packets are compared against it to spot the local user.
     */
    public int myId;

    public Socket socket = null;
    public DataInputStream input = null;
    public DataOutputStream output = null;
    /**
     * run() keeps looping only while this holds the thread running it, so setting it to null or to
     * another thread ends the loop after the current packet.
     */
    public Thread readerThread = null;
    /**
     * Started on successful login; disconnect stops it by clearing its connection, clearing
     * running and interrupting it, in that order.
     */
    public ReaderThread keepAlive;

    public final ChatController ui;

    /**
     * Stays null until a successful login, and most handlers dereference it directly, so packets
     * that touch it must arrive after login.
     */
    public ChatUser self = null;
    /**
     * Replaced as a whole by createRoom; handlers read tableId, dealer and owner from it to decide
     * whether a packet concerns the current room.
     */
    public GameCache room = null;
    /**
     * Holds one String[3] per other room (id, leader with occupancy, ruleset); rebuilt by room
     * update 5 and emptied by createRoom.
     */
    public final LinkedList roomRows = new LinkedList();

    /**
     * run() synchronizes on this with an empty block before each read, so any thread holding the
     * lock holds back the reader until it lets go.
     */
    public final Object lock = new Object();
    public String serverName = null;
    public String loginPassword;

    public boolean loggedIn;
    public boolean ready;

    /**
     * Together with pendingInviteId, reset to -1 when the user with that id leaves the server.
     */
    public int pendingInviteSeat = -1;
    public int pendingInviteId = -1;

    /**
     * Labels of ignored users; chat, private pair messages and seat invitations from these labels
     * are dropped. Created or cleared on successful login.
     */
    public LinkedList ignoredNames = null;
    /**
     * One buffer serves both incoming packet bodies and outgoing requests; each outgoing use
     * resets its counts first, so a send must come only after the current packet has been fully
     * read from it.
     */
    public final PacketBuffer buffer = new PacketBuffer(80, 80, 80);

    /**
     * Starts in the logged-out, not-ready state on slot 0; the socket and streams are filled in
     * elsewhere before run() is started.
     */
    public BridgeConnection(ChatController controller) {
        ui = controller;
        slotIndex = 0;
        loggedIn = false;
        ready = false;
    }

    /**
     * Posts UI message 21 with argument 8 only when the room's dealer field is 1 and the header
     * view is visible (0 is View.VISIBLE). Any exception, for example a null room,
     * gameRoomActivity or view, is swallowed so callers need not check.
     */
    public final void refreshHeader() {
        ChatController ui2 = ui;
        try {
            if (room.dealer == 1 && ui2.app.gameRoomActivity.findViewById(R.id.incompletedHeaderArea).getVisibility() == 0) {
                ui2.app.sendUiMessage(21, 8, 0, null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends a four-byte packet holding the int 12, but only when self exists, is at a channel and
     * has a seat other than -1. The check runs while holding self's monitor and reads self again
     * inside it.
     */
    public final void requestTableState() {
        ChatUser user = self;
        if (user == null) {
            return;
        }
        synchronized (user) {
            ChatUser user2 = self;
            if (user2.channel != null) {
                if (user2.seat == -1) {
                    return;
                }
                byte[] packet;
                try {
                    // If building the packet throws, packet stays null and is still handed to
                    // sendBytes.
                    PacketWriter request = PacketWriter.create(4);
                    request.writeInt(12);
                    packet = request.buffer.toByteArray();
                } catch (IOException e) {
                    packet = null;
                }
                sendBytes(packet);
                return;
            }
        }
    }

    /**
     * Sends request 1052 with header bytes 5 and -1 and an empty body; counts are reset so nothing
     * left over from a previous packet is included.
     */
    public final void sendRoomListRequest() {
        buffer.resetCounts();
        byte[] packet = PacketWriter.buildSizedPacket(1052, (byte) 5, (byte) -1, buffer);
        sendBytes(packet);
    }

    /**
     * Sends request 1046 carrying the user's id and label. Called for each joined or updated user,
     * so the shared buffer is overwritten each time.
     */
    public final void sendPlayerInfo(ChatUser user) {
        buffer.resetCounts();
        buffer.writeInt(user.id);
        buffer.writeString(user.label);
        byte[] packet = PacketWriter.buildSizedPacket(1046, (byte) 2, (byte) 0, buffer);
        sendBytes(packet);
    }

    /**
     * Tears the session down in a fixed order: detach the session and keep-alive thread first so
     * they stop using this object, send a goodbye packet holding the int 5 while output is still
     * open, then close input, output and socket, ignoring close errors, and finally free this
     * connection's seat player.
     */
    public final void disconnect() {
        ChannelManager channelManager = session;
        if (channelManager != null) {
            channelManager.context = null;
        }
        session = null;
        LinkedList linkedList = ignoredNames;
        if (linkedList != null) {
            linkedList.clear();
        }
        ReaderThread monitor = keepAlive;
        if (monitor != null) {
            monitor.connection = null;
            monitor.running = false;
            monitor.interrupt();
        }
        keepAlive = null;
        // The goodbye packet is only attempted while output exists; after the fields are nulled
        // below, a second call skips it.
        if (output != null) {
            byte[] bytesToSend = null;
            try {
                PacketWriter request = PacketWriter.create(4);
                request.writeInt(5);
                bytesToSend = request.buffer.toByteArray();
            } catch (IOException e) {
            }
            sendBytes(bytesToSend);
        }
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e2) {
        }
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e3) {
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e4) {
        }
        input = null;
        output = null;
        socket = null;
        ChatController chatController = ui;
        if (chatController != null) {
            BridgeApp bridgeApp = chatController.app;
            if ((bridgeApp != null) & (bridgeApp.seatPlayers[slotIndex] != null)) {
                bridgeApp.seatPlayers[slotIndex] = null;
            }
        }
    }

    /**
     * Handles packet 94: a command byte, one skipped byte, then a PacketBuffer body read from
     * position zero. Commands 13 and 12 post SessionInfo entries as UI message 27 (13 clears the
     * dialog list first), 14 delivers a private message, 15 reports an invitation outcome, and 25
     * posts or reports an error. Every branch except command 14 and command 25 with op 0 ends by
     * posting UI message 21 with argument 64.
     */
    public final void handlePairMessage() throws IOException, CloneNotSupportedException {
        byte cmd = input.readByte();
        input.readByte();
        buffer.readFrom(input);
        buffer.resetReadPositions();
        ChatController ui2 = ui;
        if (cmd == 13) {
            try {
                // The dialog may not exist yet; the exception is swallowed so the new entries are
                // still posted.
                ui2.app.gameRoomActivity.pairDialog.rows.clear();
            } catch (Exception e) {
            }
            // The body starts with the entry count; each SessionInfo reads its own fields from the
            // buffer in turn, so entries must be parsed in order.
            int n = buffer.readInt();
            for (int i = 0; i < n; i++) {
                SessionInfo task2 = new SessionInfo();
                task2.readFrom(buffer);
                ui2.app.sendUiMessage(27, -1, 0, task2);
            }
        } else if (cmd == 12) {
            buffer.readByte();
            SessionInfo task = new SessionInfo();
            task.readFrom(buffer);
            ui2.app.sendUiMessage(27, -1, 0, task);
        } else if (cmd == 14) {
            // All four fields are read before the checks so the buffer position stays consistent
            // whichever check returns.
            int id = buffer.readInt();
            Entity fromUser = room.get(id);
            int to = buffer.readInt();
            String name = buffer.readString();
            String msg = buffer.readString();
            if (fromUser == null) {
                return;
            }
            // Messages are shown only when the sender is known, not ignored, addressed to self by
            // id, and the name in the packet equals self's label.
            if (ignoredNames.contains(fromUser.label)) {
                return;
            }
            if (to != self.id) {
                return;
            }
            if (!self.label.equals(name)) {
                return;
            }
            ui2.app.sendUiMessage(25, id, -1, msg);
            return;
        } else if (cmd == 15) {
            int op = buffer.readByte();
            int fromId = buffer.readInt();
            Entity fromUser2 = room.get(fromId);
            int toId = buffer.readInt();
            room.get(toId);
            String name2 = buffer.readString();
            String msg2 = buffer.readString();
            // Op 0 carries a SessionInfo after the two strings; the other ops carry none, and op 3
            // carries one more string used as the error text.
            if (op == 0) {
                ui2.showHighlight(">> " + name2 + " is added to Bridge Pair: " + msg2);
                SessionInfo task3 = new SessionInfo();
                task3.readFrom(buffer);
                ui2.app.sendUiMessage(27, 0, 0, task3);
            } else if (op == 1) {
                ui2.showHighlight(">> " + name2 + " rejected the request.");
            } else if (op == 2) {
                // The same op 2 packet reaches both sides; comparing the sender id with self
                // decides which wording is shown.
                if (self.id == fromId) {
                    ui2.showHighlight("Invitation ignored, you cannot invite him anymore!");
                } else {
                    ui2.showHighlight("Invitation ignored, " + fromUser2.label + " cannot invite you anymore!");
                }
            } else if (op == 3) {
                ui2.showErrorFrom(buffer.readString(), "Bridge Pair");
            }
        } else if (cmd == 25) {
            // name3 and toId2 are read only to advance the buffer to msg3; op 0 posts msg3 as UI
            // message 26, any other op reads one more string and shows it as an error.
            int op2 = buffer.readByte();
            String name3 = buffer.readString();
            int toId2 = buffer.readInt();
            String msg3 = buffer.readString();
            if (op2 == 0) {
                ui2.app.sendUiMessage(26, 0, 0, msg3);
                return;
            }
            ui2.showError(buffer.readString());
        }
        ui2.app.sendUiMessage(21, 64, 0, null);
    }

    /**
     * Creates a fresh GameCache and fills every slot with a Channel whose id packs the table id
     * above the slot index: tableId 3, slot 5 gives 3 << 7 | 5 = 389. The low seven bits hold the
     * slot, so ids stay unique for up to 128 slots per table.
     */
    public final void createRoom(int roomId, int capacity) {
        room = new GameCache(roomId, capacity);
        for (int i = 0; i < room.slots.length; i++) {
            Channel slot = new Channel(room.tableId << 7 | i);
            GameCache game = room;
            synchronized (game) {
                // The slot is stored under the GameCache's monitor, and only when the masked index
                // fits inside slots.
                if (game.slots != null && i >= 0) {
                    int i2 = i & 127;
                    if (i2 >= 0 && i2 < game.slots.length) {
                        game.slots[i & 127] = slot;
                    }
                }
            }
        }
        // Room rows belong to the old room list, so they are emptied before UI message 21 with
        // argument 13 is posted.
        roomRows.clear();
        ui.app.sendUiMessage(21, 13, 0, null);
    }

    /**
     * Handles packet 100. Only variant 1 whose first int is myId is used; other variants and other
     * users' profiles are read and dropped, which still keeps the stream aligned.
     */
    public final void handlePlayerProfiles() throws IOException {
        byte variant = input.readByte();
        buffer.readFrom(input);
        buffer.resetReadPositions();
        if (variant == 1 && myId == buffer.ints[0]) {
            // The badge array is reused when its length matches the number of strings, otherwise
            // reallocated; each entry is replaced by a new MemberInfo either way.
            if (self.badges == null || self.badges.length != buffer.stringCount) {
                self.badges = new MemberInfo[buffer.stringCount];
            }
            for (int i = 0; i < buffer.stringCount; i++) {
                // Splits on commas not preceded by a backslash, so an escaped comma stays in its
                // field: "m,c,5,k,t,A\,B,d,9" gives eight parts and name becomes "A,B" after the
                // replace below.
                String[] parts = buffer.strings[i].split("(?<!\\\\),");
                MemberInfo info = new MemberInfo();
                self.badges[i] = info;
                // Fields are filled in order; a short record or a non-numeric number stops filling
                // at that field and leaves the rest at their defaults without dropping the entry.
                try {
                    info.member = parts[0];
                    info.memberClass = parts[1];
                    info.clubPoints = Integer.parseInt(parts[2]);
                    info.key = parts[3];
                    info.tag = parts[4];
                    info.name = parts[5].replace("\\,", ",");
                    info.des = parts[6].replace("\\,", ",");
                    info.gold = Integer.parseInt(parts[7]);
                } catch (Exception e) {
                }
            }
            ui.app.sendUiMessage(24, 0, 0, null);
        }
    }

    /**
     * Handles packet 31 by reading a fixed binary layout straight from input and rebuilding it as
     * JSON for UI message 13. Each section is preceded by a pointer byte holding the last index,
     * so count is pointer + 1 and a negative pointer means the section is absent. If reading or
     * JSON building fails, the record built so far is still posted.
     */
    public final void handleGameRecord() {
        JSONObject record = new JSONObject();
        try {
            record.put("game_no", String.valueOf(input.readInt()));
            record.put("seat_pos", String.valueOf(input.readByte()));
            record.put("play_status", String.valueOf(input.readByte()));
            byte bidPtr = input.readByte();
            record.put("bid_ptr", String.valueOf(bidPtr));
            // Example: bidPtr 3 means four bid bytes followed by four alert booleans.
            if (bidPtr >= 0) {
                byte[] bids = new byte[bidPtr + 1];
                input.readFully(bids);
                record.put("bidding", new JSONArray(ByteUtils.toByteList(bids)));
                boolean[] alerts = new boolean[bidPtr + 1];
                for (int i = 0; i <= bidPtr; i++) {
                    alerts[i] = input.readBoolean();
                }
                ArrayList<Boolean> alertList = new ArrayList<>();
                for (int i2 = 0; i2 < bidPtr + 1; i2++) {
                    alertList.add(alerts[i2]);
                }
                record.put("alert", new JSONArray(alertList));
            }
            byte playPtr = input.readByte();
            record.put("play_ptr", String.valueOf(playPtr));
            // A present play section is always 4 rows of 13 card bytes followed by 13 trick winner
            // bytes, regardless of playPtr's value beyond being non-negative.
            if (playPtr >= 0) {
                byte[][] cards = (byte[][]) Array.newInstance(Byte.TYPE, 4, 13);
                ArrayList<JSONArray> tricks = new ArrayList<>();
                for (int i3 = 0; i3 < 4; i3++) {
                    input.readFully(cards[i3], 0, 13);
                    tricks.add(new JSONArray(ByteUtils.toByteList(cards[i3])));
                }
                record.put("card_play", new JSONArray(tricks));
                byte[] winners = new byte[13];
                input.readFully(winners);
                record.put("turn_winner", new JSONArray(ByteUtils.toByteList(winners)));
            }
            byte resultPtr = input.readByte();
            record.put("rec_ptr", String.valueOf(resultPtr));
            if (resultPtr >= 0) {
                ArrayList<JSONObject> resultRecords = new ArrayList<>();
                // Each result entry is three ints, five bytes and one int, 21 bytes in all;
                // resultPtr 1 reads two entries.
                for (int i4 = 0; i4 <= resultPtr; i4++) {
                    JSONObject entry = new JSONObject();
                    entry.put("gn", String.valueOf(input.readInt()));
                    entry.put("ds", String.valueOf(input.readInt()));
                    entry.put("dn", String.valueOf(input.readInt()));
                    entry.put("vi", String.valueOf(input.readByte()));
                    entry.put("dc", String.valueOf(input.readByte()));
                    entry.put("cn", String.valueOf(input.readByte()));
                    entry.put("cx", String.valueOf(input.readByte()));
                    entry.put("tk", String.valueOf(input.readByte()));
                    entry.put("imp", String.valueOf(input.readInt()));
                    resultRecords.add(entry);
                }
                record.put("game_rec", new JSONArray(resultRecords));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ui.app.sendUiMessage(13, 0, 0, record.toString());
    }

    /**
     * Handles packet 99. The first string names the list's owner and the packet is dropped unless
     * it equals self's label; the remaining strings are user names, so a string count of 1 or less
     * means no names. Ops: 1 and 2 replace the local list (1 also shows it), 3 reports add
     * results, 4 removes, 5 clears.
     */
    public final void handleIgnoreList() throws IOException {
        byte op = input.readByte();
        input.readByte();
        buffer.readFrom(input);
        buffer.resetReadPositions();
        String fromUser = buffer.readString();
        if (!self.label.equals(fromUser)) {
            return;
        }
        ChatController ui2 = ui;
        if (op == 1 || op == 2) {
            ignoredNames.clear();
            StringBuilder list = new StringBuilder("Ignore list: ");
            if (buffer.stringCount <= 1) {
                list.append("***Nil***");
            } else {
                // Example: with three strings, names at indices 1 and 2 give "Ignore list: a, b."
                // because the last name gets a period and the others a comma.
                for (int i = 1; i < buffer.stringCount; i++) {
                    String name = buffer.readString();
                    ignoredNames.add(name);
                    list.append(name);
                    if (i == buffer.stringCount - 1) {
                        list.append(".");
                    } else {
                        list.append(", ");
                    }
                }
            }
            if (op == 1) {
                ui2.showHighlight(list.toString());
            }
        } else if (op == 3) {
            if (buffer.stringCount <= 1) {
                return;
            }
            for (int i2 = 1; i2 < buffer.stringCount; i2++) {
                String name2 = buffer.readString();
                // Each name in op 3 is followed by a result byte; 0 adds the name if not already
                // present, 1 to 3 pick the reason text, and any other value keeps "Inconsistent".
                int result = buffer.readByte();
                if (result == 0) {
                    if (!ignoredNames.contains(name2)) {
                        ignoredNames.add(name2);
                    }
                    ui2.showHighlight(name2 + " ignored.");
                } else {
                    String reason = "Inconsistent";
                    if (result == 1) {
                        reason = "Offline";
                    } else if (result == 2) {
                        reason = "Privileged";
                    } else if (result == 3) {
                        reason = "Capped";
                    }
                    ui2.showHighlight("Unable to ignore " + name2 + " (" + reason + ").");
                }
            }
        } else if (op == 4) {
            if (buffer.stringCount <= 1) {
                return;
            }
            for (int i3 = 1; i3 < buffer.stringCount; i3++) {
                String name3 = buffer.readString();
                // Op 4 pairs each name with a byte that is skipped; the name is removed regardless
                // of it.
                buffer.readByte();
                if (ignoredNames.contains(name3)) {
                    ignoredNames.remove(name3);
                }
            }
        } else if (op == 5) {
            ignoredNames.clear();
        }
    }

    /**
     * Handles packet 88, an invitation check, reading the body by raw array index rather than read
     * positions: bytes[0] is the game type, ints[0] the inviting user and ints[1] the target id.
     * It accepts by posting UI message 15 only when the target is self, self is not at a table,
     * and the inviter sits at a channel with state 1 and matching type; otherwise it replies with
     * packet 44 and an error string.
     */
    public final void handleSeatCheck() throws IOException {
        input.readByte();
        input.readByte();
        buffer.readFrom(input);
        byte reason = buffer.bytes[0];
        int userIdParam = buffer.ints[0];
        int flag = buffer.ints[1];
        ChatUser invitedUser = ChatUser.getUserById(userIdParam);
        ChatController ui2 = ui;
        if (invitedUser != null) {
            // A known inviter with a type other than 1 gets the not-supported reply and nothing
            // else is checked; an ignored inviter gets no reply at all.
            if (reason != 1) {
                short index = 0;
                // Only the string count is reset before writing the reply, so bytes and ints read
                // from this packet are still in the buffer when the reply is built.
                if (index >= 0 && index < buffer.strings.length) {
                    buffer.stringCount = index;
                }
                buffer.writeString(ui2.app.getString(R.string.invitee_client_no_support));
                byte[] packet = PacketWriter.buildSizedPacket(44, (byte) 10, (byte) 0, buffer);
                sendBytes(packet);
                return;
            }
            if (ignoredNames.contains(invitedUser.label)) {
                return;
            }
        }
        if (invitedUser != null && flag == self.id && self.channel == null) {
            Channel invitedChannel = invitedUser.channel;
            if (invitedChannel != null && invitedChannel.state == 1 && invitedChannel.type == reason) {
                ui2.app.sendUiMessage(15, userIdParam, reason, null);
                return;
            }
        }
        short index = 0;
        if (index >= 0 && index < buffer.strings.length) {
            buffer.stringCount = index;
        }
        buffer.writeString(ui2.app.getString(R.string.invalid_player_info));
        byte[] packet = PacketWriter.buildSizedPacket(44, (byte) 10, (byte) 0, buffer);
        sendBytes(packet);
    }

    /**
     * Handles packet 89: the status byte picks accept, reject, ignore or error text, and ints[1]
     * names the invited user. An unknown user makes the label lookup throw, and the exception
     * hides the message.
     */
    public final void handleInviteReply() throws IOException {
        byte status = input.readByte();
        input.readByte();
        buffer.readFrom(input);
        Entity invitedUser = ChatUser.getUserById(buffer.ints[1]);
        ChatController ui2 = ui;
        try {
            if (status == 0) {
                ui2.showHighlight(">> " + ByteUtils.replaceArg1(ui2.app.getString(R.string.invite_accept), invitedUser.label));
            } else if (status == 1) {
                ui2.showHighlight(">> " + ByteUtils.replaceArg1(ui2.app.getString(R.string.invite_reject), invitedUser.label));
            } else if (status == 2) {
                ui2.showHighlight(">> " + ByteUtils.replaceArg1(ui2.app.getString(R.string.invite_ignore), invitedUser.label));
            } else if (status == 10) {
                ui2.showError(ByteUtils.replaceArgs(ui2.app.getString(R.string.invite_error), invitedUser.label, buffer.strings[0]));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles packet 2 by reading the join record straight from input, including two fields it
     * skips. For myId the existing self object is reused so references to self stay valid; other
     * ids get a new ChatUser. Every join posts UI message 1 and sends that user's info back, and a
     * self join also sends request 1053 with self's label.
     */
    public final void handleUserJoined() throws IOException {
        int id = input.readInt();
        String name = input.readUTF();
        input.readByte();
        input.readUTF();
        int flags = input.readInt();
        boolean isMember = input.readBoolean();
        short level = input.readShort();
        String client = input.readUTF();
        String version = input.readUTF();
        ChatController ui2 = ui;
        ChatUser user;
        if (id == myId) {
            user = self;
        } else {
            user = new ChatUser();
            user.id = id;
        }
        user.label = name;
        room.put(user);
        user.level = level;
        user.flags = flags;
        // The join notice appears only for members, not for self, and only while
        // BridgeApp.chatSystemMsgFlag is set.
        if (isMember && id != myId && BridgeApp.chatSystemMsgFlag) {
            ui2.showHighlight(">> " + user.label + " joined the server. (" + client + " v" + version + ")");
        }
        ui2.app.sendUiMessage(1, 0, 0, user);
        sendPlayerInfo(user);
        if (id == myId) {
            buffer.resetCounts();
            buffer.writeString(self.label);
            byte[] packet = PacketWriter.buildSizedPacket(1053, (byte) 2, (byte) 0, buffer);
            sendBytes(packet);
        }
    }

    /**
     * Handles packet 3. reasonIndex is used directly as an index into
     * PacketWriter.DISCONNECT_REASONS for the notice. A pending invitation to the leaving user is
     * cancelled and an empty chat is sent, and the user is removed from the room's entries under
     * its lock whether or not the lookup found them.
     */
    public final void handleUserLeft() throws IOException {
        int userId = input.readInt();
        int reasonIndex = input.readInt();
        Entity removed = room.get(userId);
        ChatController ui2 = ui;
        if (removed != null) {
            ui2.app.sendUiMessage(2, 0, 0, removed);
            if (BridgeApp.chatSystemMsgFlag) {
                ui2.showHighlight(">> " + removed.label + " left the server (" + PacketWriter.DISCONNECT_REASONS[reasonIndex] + ").");
            }
        }
        if (pendingInviteId == userId) {
            pendingInviteSeat = -1;
            pendingInviteId = -1;
            ui2.sendChat("");
        }
        GameCache game = room;
        synchronized (game) {
            if (userId >= 0) {
                game.entries.remove(Integer.valueOf(userId));
            }
        }
        refreshHeader();
    }

    /**
     * Handles packet 82 by reading its two header bytes and body into a separate small
     * PacketBuffer, which keeps the stream aligned and leaves the shared buffer untouched.
     */
    public final void handleReservedPacket() throws IOException {
        input.readByte();
        input.readByte();
        PacketBuffer reader = new PacketBuffer(2, 2, 7);
        reader.readFrom(input);
        byte first = reader.bytes[0];
        String[] names = BridgeConstants.names;
        byte second = reader.bytes[1];
        String label = reader.strings[0];
    }

    /**
     * Handles packet 1. Status 0 marks the session logged in, builds self from myId, starts the
     * keep-alive thread, opens GameRoomActivity and requests the room list; if opening fails the
     * app's serverClient is reset. Any other status only posts UI message 0 with a fixed text, and
     * only while the login activity is still open; unlisted codes show the number.
     */
    public final void handleLoginResult() throws IOException {
        byte status = input.readByte();
        ChatController ui2 = ui;
        if (status == 0) {
            Activity activity = ui2.loginActivity;
            if (activity != null) {
                activity.finish();
                ui2.loginActivity = null;
            }
            loggedIn = true;
            // self must exist before the keep-alive thread and the room list reply, since both
            // lead to code that reads it.
            self = new ChatUser();
            self.id = myId;
            keepAlive = new ReaderThread(this);
            keepAlive.start();
            try {
                BridgeApp app = ui2.app;
                Intent launchIntent = new Intent();
                launchIntent.setClass(app.mainActivity, GameRoomActivity.class);
                app.mainActivity.startActivity(launchIntent);
                ui2.connection.sendRoomListRequest();
            } catch (Exception e) {
                try {
                    ChatController clientController = ui2.app.serverClient;
                    if (clientController != null) {
                        clientController.reset();
                    }
                } catch (Exception e2) {
                }
            }
            // The ignore list is created here on first login and emptied on later ones, so no
            // names carry over between sessions.
            LinkedList linkedList = ignoredNames;
            if (linkedList == null) {
                ignoredNames = new LinkedList();
            } else {
                linkedList.clear();
            }
        } else if (status == 1) {
            if (ui2.loginActivity != null) {
                ui2.app.sendUiMessage(0, 0, 0, "You are already logged in.");
            }
        } else if (status == 2) {
            if (ui2.loginActivity != null) {
                ui2.app.sendUiMessage(0, 0, 0, "Bad password.");
            }
        } else if (status == 3) {
            if (ui2.loginActivity != null) {
                ui2.app.sendUiMessage(0, 0, 0, "That player already exists.");
            }
        } else if (status == 4) {
            if (ui2.loginActivity != null) {
                ui2.app.sendUiMessage(0, 0, 0, "No such player.");
            }
        } else if (status == 5) {
            if (ui2.loginActivity != null) {
                ui2.app.sendUiMessage(0, 0, 0, "Invalid email address, please update it first.");
            }
        } else if (status == 6) {
            if (ui2.loginActivity != null) {
                ui2.app.sendUiMessage(0, 0, 0, "Please activate your email first.");
            }
        } else if (status == 7) {
            if (ui2.loginActivity != null) {
                ui2.app.sendUiMessage(0, 0, 0, "Same IP address already login.");
            }
        } else if (status == 8) {
            if (ui2.loginActivity != null) {
                ui2.app.sendUiMessage(0, 0, 0, "Too many guests login.");
            }
        } else if (status == 9) {
            if (ui2.loginActivity != null) {
                ui2.app.sendUiMessage(0, 0, 0, "Account suspended.");
            }
        } else if (status == 10) {
            if (ui2.loginActivity != null) {
                ui2.app.sendUiMessage(0, 0, 0, "Invalid client.");
            }
        } else if (status == 11) {
            if (ui2.loginActivity != null) {
                ui2.app.sendUiMessage(0, 0, 0, "Client version too old.");
            }
        } else if (ui2.loginActivity != null) {
            ui2.app.sendUiMessage(0, 0, 0, "Unknown error (" + ((int) status) + ").");
        }
    }

    /**
     * Handles packet 6: a channel byte, a sender id (-1 for a system message) and the text.
     * Messages from ignored labels are dropped. Channels 2, 4 and 1 go to the HTML chat view, with
     * sender and text HTML-encoded only when there is a sender; channel 3 goes to showNotice
     * unencoded; any other channel is shown as a highlight.
     */
    public final void handleChatMessage() throws IOException {
        byte channel = input.readByte();
        int userId = input.readInt();
        String message = input.readUTF();
        ChatUser talker = null;
        if (userId != -1) {
            talker = ChatUser.getUserById(userId);
        }
        if (talker != null && ignoredNames.contains(talker.label)) {
            return;
        }
        ChatController ui2 = ui;
        if (channel == 2) {
            if (talker == null) {
                ui2.appendHtml("[World]: " + message);
                return;
            }
            ui2.appendHtml("[World] [" + TextUtils.htmlEncode(talker.label) + "]: " + TextUtils.htmlEncode(message));
        } else if (channel == 4) {
            if (talker == null) {
                ui2.appendHtml("[Lobby]: " + message);
                return;
            }
            ui2.appendHtml("[Lobby] [" + TextUtils.htmlEncode(talker.label) + "]: " + TextUtils.htmlEncode(message));
        } else if (channel == 1) {
            if (talker == null) {
                ui2.appendHtml("[Table]: " + message);
                return;
            }
            ui2.appendHtml("[Table] [" + TextUtils.htmlEncode(talker.label) + "]: " + TextUtils.htmlEncode(message));
        } else if (channel == 3) {
            if (talker == null) {
                ui2.showNotice("[Whisper]: " + message);
                return;
            }
            ui2.showNotice("[Whisper] [" + talker.label + "]: " + message);
        } else {
            ui2.showHighlight(">> " + message);
        }
    }

    /**
     * Called from run() when reading fails: marks the session logged out, posts UI message 19 with
     * the disconnect text, clears readerThread so run() stops, and resets the controller.
     */
    public final void handleDisconnected() {
        ChatController ui2 = ui;
        loggedIn = false;
        try {
            BridgeApp app = ui2.app;
            app.sendUiMessage(19, 0, 0, app.getString(R.string.server_disconnected));
        } catch (Exception e) {
            e.printStackTrace();
        }
        readerThread = null;
        if (ui2 != null) {
            ui2.reset();
        }
    }

    /**
     * Turns a packet into a JSON string for UI message 10. Type 29 is read from input as a binary
     * deal (game number, dealer, vulnerability, deck set and number, then one byte per card
     * filling hands row by row) and converted; type 102 carries the JSON text as the single string
     * of a buffer body. Any other type posts an empty string.
     */
    public final void handleJsonPacket(int packetType) throws IOException {
        PacketBuffer jsonBuffer = new PacketBuffer(0, 0, 1);
        String payload = "";
        if (packetType == 29) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("game_no", String.valueOf(input.readInt()));
            Deal dealInfo = new Deal();
            dealInfo.dealer = input.readByte();
            dealInfo.vulnerability = input.readByte();
            dealInfo.deckSet = input.readInt();
            dealInfo.deckNo = input.readInt();
            for (int i = 0; i < dealInfo.hands.length; i++) {
                for (int j = 0; j < dealInfo.hands[i].length; j++) {
                    dealInfo.hands[i][j] = input.readByte();
                }
            }
            data.put("deck_set", String.valueOf(dealInfo.deckSet));
            data.put("deck_no", String.valueOf(dealInfo.deckNo));
            data.put("dealer", String.valueOf((int) dealInfo.dealer));
            data.put("vul_info", String.valueOf((int) dealInfo.vulnerability));
            data.put("hand", Deal.formatHands(dealInfo.hands, dealInfo.dealer));
            payload = new JSONObject(data).toString();
        } else if (packetType == 102) {
            input.readByte();
            jsonBuffer.readFrom(input);
            jsonBuffer.resetReadPositions();
            payload = jsonBuffer.readString();
        }
        ui.app.sendUiMessage(10, 0, 0, payload);
    }

    /**
     * Handles packet 101, tournament messages, with a message id byte and a buffer body. Almost
     * every branch first checks that the packet is for the current room, that the room's dealer
     * field is 1 and that a TournamentState exists, then updates that state and posts UI message
     * 21 with argument 8 so the header redraws.
     */
    public final void handleTournamentUpdate() throws IOException {
        int messageId = input.readByte();
        buffer.readFrom(input);
        buffer.resetReadPositions();
        // Message 3 is the full tournament state as JSON; optional keys are read only when present
        // and non-null, and a parse error keeps the fields set before it.
        if (messageId == 3) {
            int i;
            if (room.dealer != 1 || room.owner == null) {
                return;
            }
            try {
                JSONObject json = new JSONObject(buffer.readString());
                room.owner.stage = (byte) json.getInt("stage");
                room.owner.creator = json.getString("creator");
                room.owner.club = json.getString("club");
                room.owner.joinUnit = (byte) json.getInt("joinUnit");
                room.owner.partyUnit = (byte) json.getInt("partyUnit");
                room.owner.stageStartTime = json.getLong("stageStartTime");
                room.owner.stageTimeLimit = json.getInt("stageTimeLimit");
                room.owner.boardsLimit = json.getInt("initRobotAllowed");
                room.owner.round = json.getInt("round");
                if (!json.isNull("event")) {
                    if (room.owner.event == null) {
                        room.owner.event = new Board();
                    }
                    room.owner.event.value = json.getJSONObject("event").getInt("id");
                    room.owner.event.boardNo = json.getJSONObject("event").getInt("deckSet");
                }
                if (!json.isNull("validTableQty")) {
                    JSONArray scores = json.getJSONArray("validTableQty");
                    room.owner.scores = new int[scores.length()];
                    i = 0;
                    while (i < room.owner.scores.length) {
                        room.owner.scores[i] = scores.getInt(i);
                        i++;
                    }
                }
                if (!json.isNull("participants")) {
                    JSONArray participants = json.getJSONArray("participants");
                    room.owner.participants.clear();
                    for (i = 0; i < participants.length(); i++) {
                        room.owner.participants.add(participants.getString(i));
                    }
                }
                if (!json.isNull("schedule")) {
                    room.owner.settings = TournamentState.parseEntry(json.getString("schedule"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // After a full update, a per-second refresh is scheduled while the stage has a time
            // limit and cancelled otherwise; a new schedule is created only if refreshFuture is
            // null after cancelling.
            ui.app.sendUiMessage(21, 8, 0, null);
            try {
                GameRoomActivity home = ui.app.gameRoomActivity;
                if (home != null) {
                    if (room.owner.stageTimeLimit > 0) {
                        home.cancelScheduledRefresh();
                        if (home.refreshFuture == null) {
                            home.refreshFuture = home.scheduler.scheduleAtFixedRate(home.refreshListener, 1, 1, TimeUnit.SECONDS);
                        }
                    } else {
                        home.cancelScheduledRefresh();
                    }
                }
            } catch (Exception e2) {
            }
        } else if (messageId == 2) {
            // Message 2 confirms a newly created room; the room list is requested again so the new
            // room shows up.
            if ("success".equals(buffer.readString())) {
                sendRoomListRequest();
                ui.showHighlight(">> Bridge Tournament Room #" + buffer.readInt() + " created. Please switch room to continue the setup.");
            }
        } else if (messageId == 5) {
            if ("success".equals(buffer.readString())) {
                if (room.tableId != buffer.readInt()) {
                    return;
                }
                if (room.dealer != 1 || room.owner == null) {
                    return;
                }
                buffer.readInt();
                // Message 5 changes the table count by x, each table being four participant
                // entries: x = 2 appends eight blanks, x = -3 removes up to twelve entries but
                // stops once tableCount reaches maxParticipants / 4, e.g. 4 tables when
                // maxParticipants is 16.
                int x = buffer.readInt();
                if (x > 0) {
                    TournamentState state = room.owner;
                    for (int i = 0; i < x; i++) {
                        LinkedList participants = state.participants;
                        participants.add("");
                        participants.add("");
                        participants.add("");
                        participants.add("");
                    }
                } else {
                    TournamentState state = room.owner;
                    int tablesToRemove = -x;
                    int minTables = state.maxParticipants / 4;
                    for (int i = 0; i < tablesToRemove && state.tableCount() > minTables; i++) {
                        LinkedList participants = state.participants;
                        participants.removeLast();
                        participants.removeLast();
                        participants.removeLast();
                        participants.removeLast();
                    }
                }
                ui.app.sendUiMessage(21, 8, 0, null);
            }
        } else if (messageId == 7) {
            int x2 = buffer.readInt();
            String selected = buffer.readString();
            // Message 7 sets one participant entry; the index is table * 4 + seat, so table 2,
            // seat 3 is entry 11. Cmd 1 assigns the name, 2 blanks the entry, 3 blanks it and
            // announces the removal.
            int y = (buffer.readInt() * 4) + buffer.readInt();
            int cmd = buffer.readByte();
            synchronized (room.owner) {
                if (room.tableId != x2) {
                    return;
                }
                if (cmd == 1) {
                    room.owner.participants.set(y, selected);
                } else if (cmd == 2) {
                    room.owner.participants.set(y, "");
                } else if (cmd == 3) {
                    room.owner.participants.set(y, "");
                    if (self.label.equals(selected)) {
                        ui.showHighlight(">> Your seat is removed by the tournament creator " + room.owner.creator + ".");
                    } else {
                        ui.showHighlight(">> " + selected + "'s seat is removed by the tournament creator " + room.owner.creator + ".");
                    }
                }
                ui.app.sendUiMessage(21, 8, 0, null);
            }
        } else if (messageId == 9) {
            if (room.tableId != buffer.readInt()) {
                return;
            }
            buffer.readInt();
            if (room.dealer != 1) {
                return;
            }
            if (room.owner == null) {
                return;
            }
            int prevStage = buffer.readByte();
            int nextStage = buffer.readByte();
            // Message 9 applies a stage change only when the local stage equals prevStage, so a
            // duplicate or out-of-order packet is ignored. Accepted moves are 0→1, 1→2, 2→3, 3→4,
            // 3→6, 3→7, 4→3, 4→5, 6→7 and 7→8; all but 0→1 also need the string "ok". Each sets
            // the new stage, stamps stageStartTime with the local clock and reads the new time
            // limit.
            if (room.owner.stage != prevStage) {
                return;
            }
            if (prevStage == 0) {
                if (nextStage == 1) {
                    // Empty seats are filled with robots when registration closes
                    for (int i2 = 0; i2 < room.owner.participants.size(); i2++) {
                        if (ByteUtils.isEmpty((String) room.owner.participants.get(i2))) {
                            room.owner.participants.set(i2, "ROBOTTOBOR");
                        }
                    }
                    room.owner.stage = 1;
                    room.owner.stageStartTime = System.currentTimeMillis();
                    room.owner.stageTimeLimit = buffer.readInt();
                    ui.showHighlight(">> Changed to " + TournamentState.stageName(nextStage) + " Stage.");
                    ui.app.sendUiMessage(21, 8, 0, null);
                }
            } else if (prevStage == 1) {
                if (nextStage == 2) {
                    if (!"ok".equals(buffer.readString())) {
                        return;
                    }
                    room.owner.stage = 2;
                    room.owner.stageStartTime = System.currentTimeMillis();
                    room.owner.stageTimeLimit = buffer.readInt();
                    // The 1→2 move carries the schedule string, while the moves into stage 3 carry
                    // the round number instead.
                    room.owner.settings = TournamentState.parseEntry(buffer.readString());
                    ui.showHighlight(">> Changed to " + TournamentState.stageName(nextStage) + " Stage.");
                    ui.app.sendUiMessage(21, 8, 0, null);
                }
            } else if (prevStage == 2) {
                if (nextStage == 3) {
                    if (!"ok".equals(buffer.readString())) {
                        return;
                    }
                    room.owner.stage = 3;
                    room.owner.stageStartTime = System.currentTimeMillis();
                    room.owner.stageTimeLimit = buffer.readInt();
                    room.owner.round = buffer.readInt();
                    ui.showHighlight(">> Changed to " + TournamentState.stageName(nextStage) + " Stage.");
                    ui.app.sendUiMessage(21, 8, 0, null);
                }
            } else if (prevStage == 3) {
                if (nextStage == 4) {
                    if (!"ok".equals(buffer.readString())) {
                        return;
                    }
                    room.owner.stage = 4;
                    room.owner.stageStartTime = System.currentTimeMillis();
                    room.owner.stageTimeLimit = buffer.readInt();
                    ui.showHighlight(">> Changed to " + TournamentState.stageName(nextStage) + " Stage.");
                    ui.app.sendUiMessage(21, 8, 0, null);
                } else if (nextStage == 6) {
                    if (!"ok".equals(buffer.readString())) {
                        return;
                    }
                    room.owner.stage = 6;
                    room.owner.stageStartTime = System.currentTimeMillis();
                    room.owner.stageTimeLimit = buffer.readInt();
                    ui.showHighlight(">> Changed to " + TournamentState.stageName(nextStage) + " Stage.");
                    ui.app.sendUiMessage(21, 8, 0, null);
                } else if (nextStage == 7) {
                    if (!"ok".equals(buffer.readString())) {
                        return;
                    }
                    room.owner.stage = 7;
                    room.owner.stageStartTime = System.currentTimeMillis();
                    room.owner.stageTimeLimit = buffer.readInt();
                    ui.showHighlight(">> Changed to " + TournamentState.stageName(nextStage) + " Stage.");
                    ui.app.sendUiMessage(21, 8, 0, null);
                }
            } else if (prevStage == 4) {
                if (nextStage == 3) {
                    if (!"ok".equals(buffer.readString())) {
                        return;
                    }
                    room.owner.stage = 3;
                    room.owner.stageStartTime = System.currentTimeMillis();
                    room.owner.stageTimeLimit = buffer.readInt();
                    room.owner.round = buffer.readInt();
                    ui.showHighlight(">> Changed to " + TournamentState.stageName(nextStage) + " Stage.");
                    ui.app.sendUiMessage(21, 8, 0, null);
                } else if (nextStage == 5) {
                    if (!"ok".equals(buffer.readString())) {
                        return;
                    }
                    room.owner.stage = 5;
                    room.owner.stageStartTime = System.currentTimeMillis();
                    room.owner.stageTimeLimit = buffer.readInt();
                    ui.showHighlight(">> Changed to " + TournamentState.stageName(nextStage) + " Stage.");
                    ui.app.sendUiMessage(21, 8, 0, null);
                }
            } else if (prevStage == 6) {
                if (nextStage == 7) {
                    if (!"ok".equals(buffer.readString())) {
                        return;
                    }
                    room.owner.stage = 7;
                    room.owner.stageStartTime = System.currentTimeMillis();
                    room.owner.stageTimeLimit = buffer.readInt();
                    ui.showHighlight(">> Changed to " + TournamentState.stageName(nextStage) + " Stage.");
                    ui.app.sendUiMessage(21, 8, 0, null);
                }
            } else if (prevStage == 7 && nextStage == 8) {
                if (!"ok".equals(buffer.readString())) {
                    return;
                }
                room.owner.stage = 8;
                room.owner.stageStartTime = System.currentTimeMillis();
                room.owner.stageTimeLimit = buffer.readInt();
                ui.showHighlight(">> Changed to " + TournamentState.stageName(nextStage) + " Stage.");
                ui.app.sendUiMessage(21, 8, 0, null);
            }
            // The refresh schedule is reconsidered after every message 9, including ignored
            // transitions, using whatever stageTimeLimit the state now holds.
            try {
                GameRoomActivity home2 = ui.app.gameRoomActivity;
                if (home2 != null) {
                    if (room.owner.stageTimeLimit > 0) {
                        home2.cancelScheduledRefresh();
                        if (home2.refreshFuture == null) {
                            home2.refreshFuture = home2.scheduler.scheduleAtFixedRate(home2.refreshListener, 1, 1, TimeUnit.SECONDS);
                        }
                    } else {
                        home2.cancelScheduledRefresh();
                    }
                }
            } catch (Exception e22) {
            }
        } else if (messageId == 11) {
            if (room.tableId != buffer.readInt()) {
                return;
            }
            if (room.dealer != 1) {
                return;
            }
            TournamentState state = room.owner;
            if (state == null) {
                return;
            }
            // Message 11 appends schedule entries separated by colons; the -1 limit keeps empty
            // trailing pieces, and any piece that parseEntry returns null for is skipped. The
            // creator in stage 1 is told through UI message 21 with argument 16.
            String[] rows = buffer.readString().split(":", -1);
            for (int i = 0; i < rows.length; i++) {
                ScheduleInfo entry = TournamentState.parseEntry(rows[i]);
                if (entry != null) {
                    if (state.pending == null) {
                        state.pending = new LinkedList();
                    }
                    state.pending.add(entry);
                }
            }
            if (state.stage == 1 && state.isCreator(self)) {
                ui.app.sendUiMessage(21, 16, 0, null);
            }
        } else if (messageId == 14) {
            if (room.tableId != buffer.readInt()) {
                return;
            }
            if (room.dealer != 1) {
                return;
            }
            TournamentState state = room.owner;
            if (state == null) {
                return;
            }
            if (state.event == null) {
                state.event = new Board();
            }
            // Message 14 sets the event id and deck set, creating the Board first if needed; it
            // posts no UI message.
            state.event.value = buffer.readInt();
            state.event.boardNo = buffer.readInt();
        } else if (messageId == 16) {
            int x = buffer.readInt();
            if (room.tableId != x) {
                return;
            }
            if (room.dealer != 1) {
                return;
            }
            TournamentState state = room.owner;
            if (state == null) {
                return;
            }
            String typ = buffer.readString();
            // Message 16 carries qty comma-separated records: type "add" passes each record to
            // addGame, any other type removes the incomplete game whose id is the first field.
            int qty = buffer.readInt();
            for (int i = 0; i < qty; i++) {
                String[] csv = buffer.readString().split(",", -1);
                if ("add".equals(typ)) {
                    state.addGame(csv);
                } else if (csv != null && csv.length != 0) {
                    Deal2 matched = state.findGame(Long.parseLong(csv[0]));
                    if (matched != null) {
                        state.incompleteGames.remove(matched);
                    }
                }
            }
            ui.app.sendUiMessage(21, 8, 0, null);
        } else if (messageId == 19) {
            int x = buffer.readInt();
            if (room.tableId != x) {
                return;
            }
            if (room.dealer != 1) {
                return;
            }
            TournamentState state = room.owner;
            if (state == null) {
                return;
            }
            // Message 19 reports a seat request at entry y: "ok" assigns the player under the
            // state's lock, "nok" changes nothing, and any other verdict is shown as an error
            // text. The UI is refreshed in every case.
            int y = buffer.readInt();
            buffer.readString();
            String player = buffer.readString();
            String verdict = buffer.readString();
            if ("ok".equals(verdict)) {
                synchronized (state) {
                    state.participants.set(y, player);
                }
            } else if (!"nok".equals(verdict)) {
                ui.showError(verdict);
            }
            ui.app.sendUiMessage(21, 8, 0, null);
        }
    }

    /**
     * Handles packet 30, a generic parameter block: play mode, player, then three count-prefixed
     * lists of bytes, ints and UTF strings, read in that order from input and posted as JSON for
     * UI message 11. Counts are shorts, so zero or negative counts give no list. Unlike
     * handleGameRecord, a read failure posts nothing.
     */
    public final void handleGenericParams() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("play_mode", String.valueOf(input.readByte()));
            payload.put("the_player", String.valueOf(input.readByte()));
            short byteCount = input.readShort();
            payload.put("byte_para_qty", String.valueOf(byteCount));
            if (byteCount > 0) {
                byte[] bytes = new byte[byteCount];
                for (int i = 0; i < byteCount; i++) {
                    bytes[i] = input.readByte();
                }
                JSONArray byteArray = new JSONArray();
                for (int i2 = 0; i2 < byteCount; i2++) {
                    byteArray.put(bytes[i2]);
                }
                payload.put("byte_para", byteArray);
            }
            short intCount = input.readShort();
            payload.put("int_para_qty", String.valueOf(intCount));
            if (intCount > 0) {
                int[] values = new int[intCount];
                for (int i3 = 0; i3 < intCount; i3++) {
                    values[i3] = input.readInt();
                }
                int missing = ByteUtils.DEFAULT_VALUE;
                ArrayList<Integer> js = new ArrayList<>();
                for (int i4 = 0; i4 < intCount; i4++) {
                    js.add(values[i4]);
                }
                payload.put("int_para", new JSONArray(js));
            }
            short stringCount = input.readShort();
            payload.put("string_para_qty", String.valueOf(stringCount));
            if (stringCount > 0) {
                String[] texts = new String[stringCount];
                for (int i5 = 0; i5 < stringCount; i5++) {
                    texts[i5] = input.readUTF();
                }
                int missing2 = ByteUtils.DEFAULT_VALUE;
                ArrayList<String> ss = new ArrayList<>();
                for (int i6 = 0; i6 < stringCount; i6++) {
                    ss.add(texts[i6]);
                }
                payload.put("string_para", new JSONArray(ss));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        ui.app.sendUiMessage(11, 0, 0, payload.toString());
    }

    /**
     * Posts UI message 12 only when this slot has a seat player and self sits at a channel of type
     * 1; also called directly by seat changes.
     */
    public final void handleSeatUpdate() {
        ChatUser user;
        if (ui.app.seatPlayers[slotIndex] == null || (user = self) == null || user.channel == null || user.channel.type != 1) {
            return;
        }
        ui.app.sendUiMessage(12, 0, 0, null);
    }

    /**
     * Handles packet 5: table id, seat index, game type and user id, where user id -1 means the
     * seat was vacated and any other id means a user took it. The first use of the game type on an
     * empty table also sets the table's size and limit from fixed tables. Both paths update
     * channel.members, notify the UI with messages 4, 5 and 6, and refresh the header.
     */
    public final void handleSeatChange() throws IOException {
        int channelId = input.readInt();
        byte seatIndex = input.readByte();
        byte seatType = input.readByte();
        int userId = input.readInt();
        Channel channel = room.getSlot(channelId);
        ChatController ui2 = ui;
        if (channel == null) {
            StringBuilder msg = new StringBuilder();
            msg.append("Table ");
            msg.append(channelId);
            msg.append(", no such table.");
            ui2.showHighlight(msg.toString());
            return;
        }
        ChatUser[] members = channel.members;
        if (userId == -1) {
            ChatUser leavingUser = members[seatIndex];
            if (leavingUser == null) {
                ui2.showHighlight("Table " + channelId + ", seat " + seatIndex + ": no such player.");
                return;
            }
            // The leave notice shows only at self's own table, for someone else's seat, while at
            // least one member is counted.
            if (self.channel != null && channel.id == self.channel.id && self.seat != seatIndex && channel.countMembers() >= 1) {
                ui2.showHighlight(">> " + members[seatIndex].label + " left the table.");
            }
            // At self's own table, self leaving clears the slot by label; another player leaving a
            // playing seat (below limit) either refreshes seats or, for tables whose flags entry
            // is 1 with others still present, updates the local game through updateSeatState.
            // Seats at or past limit only matter for flag 1 tables.
            if (self.channel != null && channel.id == self.channel.id) {
                if (self.id == leavingUser.id) {
                    channel.clearSlotByName(self.label);
                    handleSeatUpdate();
                } else if (seatIndex < channel.limit) {
                    if (room.dealer != 1) {
                        if (BridgeConstants.flags[channel.type] != 0 && channel.countMembers() != 1) {
                            if (BridgeConstants.flags[channel.type] == 1) {
                                updateSeatState(seatIndex);
                            }
                        } else {
                            handleSeatUpdate();
                        }
                    } else {
                        handleSeatUpdate();
                    }
                } else if (((seatIndex < channel.limit ? 1 : 0) ^ 1) != 0 && BridgeConstants.flags[channel.type] == 1) {
                    updateSeatState(seatIndex);
                }
            }
            // A playing seat vacated at a table whose flags entry is 0, or where one member was
            // counted, returns the table to state 1; if self is there and the count still reaches
            // size, a seat update with true is sent.
            if (seatIndex < channel.limit && (BridgeConstants.flags[channel.type] == 0 || channel.countMembers() == 1)) {
                channel.setState((byte) 1);
                if (self.channel != null && self.channel == channel && channel.countMembers() >= channel.size) {
                    ui2.sendSeatUpdate(true);
                }
            }
            // The seat is cleared only after the checks above, so updateSeatState still sees the
            // leaving user in members.
            leavingUser.channel = null;
            leavingUser.seat = -1;
            members[seatIndex] = null;
            channel.slotTimes[seatIndex] = -1;
            if (channel.type != -1) {
                // If no seat below limit is occupied after the removal, the table is reset to type
                // -1 and state 0 so the next occupant sets it up again.
                int i = 0;
                while (true) {
                    if (i >= channel.limit) {
                        channel.type = (byte) -1;
                        channel.setState((byte) 0);
                        break;
                    } else if (members[i] != null) {
                        break;
                    } else {
                        i++;
                    }
                }
            }
            ui2.app.sendUiMessage(6, 0, 0, null);
            ui2.app.sendUiMessage(4, 0, 0, leavingUser);
            ui2.app.sendUiMessage(5, 0, 0, channel);
            if (leavingUser == self) {
                ui2.app.sendUiMessage(6, 1, 0, null);
                ui2.sendSeatUpdate(false);
            }
            refreshHeader();
        } else {
            if (channel.type == -1) {
                channel.type = seatType;
                channel.setState((byte) 1);
                String[] names = BridgeConstants.names;
                byte seatSize;
                // Minimum seats needed for each game type: most types need 1, types 21 and 23 need
                // 2, unknown types give 0.
                switch (seatType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 22:
                    case 24:
                    case 25:
                    case 26:
                        seatSize = 1;
                        break;
                    case 21:
                    case 23:
                        seatSize = 2;
                        break;
                    default:
                        seatSize = 0;
                        break;
                }
                channel.size = seatSize;
                byte capacity;
                // Playing seats per type, stored as limit: for example type 21 gets size 2 and
                // limit 6, type 25 limit 8, unknown types 0.
                switch (seatType) {
                    case 0:
                    case 1:
                    case 3:
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 14:
                    case 18:
                        capacity = 4;
                        break;
                    case 2:
                    case 4:
                    case 6:
                    case 13:
                    case 15:
                    case 16:
                    case 17:
                    case 19:
                    case 20:
                    case 24:
                        capacity = 2;
                        break;
                    case 5:
                    case 8:
                    case 21:
                    case 22:
                    case 23:
                        capacity = 6;
                        break;
                    case 25:
                        capacity = 8;
                        break;
                    case 26:
                        capacity = 5;
                        break;
                    default:
                        capacity = 0;
                        break;
                }
                channel.limit = capacity;
            }
            ChatUser user = room.get(userId);
            user.channel = channel;
            user.seat = seatIndex;
            members[seatIndex] = user;
            // At self's table, a full table (count at least limit) sends a seat update with false
            // and asks for the table state; otherwise reaching size sends a seat update with true.
            if (channel == self.channel) {
                if (channel.countMembers() >= channel.limit) {
                    ui2.sendSeatUpdate(false);
                    requestTableState();
                } else if (user.channel.countMembers() >= user.channel.size) {
                    ui2.sendSeatUpdate(true);
                }
            }
            ui2.app.sendUiMessage(6, 1, 0, null);
            ui2.app.sendUiMessage(4, 0, 0, user);
            byte tableType = channel.type;
            String devId = BridgeApp.devId;
            if (tableType == 1) {
                ui2.app.sendUiMessage(5, 0, 0, channel);
            }
            refreshHeader();
        }
    }

    /**
     * Handles packet 27: a user at seatIndex watches watchedSeat. The watched seat is stored in
     * slotTimes for the watcher's seat, and the notice is shown only at self's own table; it reads
     * the watched seat's label, so both seats must be occupied by then.
     */
    public final void handleWatchNotice() throws IOException {
        int channelId = input.readInt();
        byte seatIndex = input.readByte();
        byte watchedSeat = input.readByte();
        int userId = input.readInt();
        Channel channel = room.getSlot(channelId);
        ChatController ui2 = ui;
        if (channel == null) {
            ui2.showHighlight(">> Table " + channelId + ", no such table!!!");
            return;
        }
        ChatUser user = ChatUser.getUserById(userId);
        if (user == null) {
            ui2.showHighlight(">> Player " + userId + ", mo such player!!!");
            return;
        }
        user.channel = channel;
        user.seat = seatIndex;
        ChatUser[] members = channel.members;
        members[seatIndex] = user;
        channel.slotTimes[seatIndex] = watchedSeat;
        ui2.app.sendUiMessage(4, 0, 0, user);
        ui2.app.sendUiMessage(5, 0, 0, channel);
        if (self.channel != null && channel.id == self.channel.id) {
            ui2.showHighlight(">> " + members[seatIndex].label + " is watching " + members[watchedSeat].label + "'s game.");
        }
    }

    /**
     * Handles packet 85, a seat move with ints (player, table, game family, old seat, new seat). A
     * new seat of -1 means the move failed; only self sees UI message 14 and an error titled with
     * the family's name. Otherwise the mover is moved from oldSeat to newSeat, the table is
     * redrawn, and self's table also gets UI message 14 with both seats.
     */
    public final void handleSeatMove() throws IOException {
        input.readByte();
        input.readByte();
        buffer.readFrom(input);
        int[] ints = buffer.ints;
        int playerId = ints[0];
        int tableId = ints[1];
        byte family = (byte) ints[2];
        byte oldSeat = (byte) ints[3];
        byte newSeat = (byte) ints[4];
        ChatController ui2 = ui;
        if (newSeat == -1) {
            if (playerId == self.id) {
                ui2.app.sendUiMessage(14, oldSeat, newSeat, null);
                String label = BridgeConstants.names[family];
                ui2.showErrorFrom("Unable to join game!", label);
            }
            return;
        }
        Channel channel = room.getSlot(tableId);
        ChatUser mover = room.get(playerId);
        if (mover != null) {
            ChatUser[] members = channel.members;
            members[newSeat] = mover;
            members[oldSeat] = null;
            channel.slotTimes[oldSeat] = -1;
            mover.seat = newSeat;
        }
        Channel slot = room.getSlot(tableId);
        ui2.app.sendUiMessage(5, 0, 0, slot);
        int selfSeat = self.seat;
        if (self.channel != null && self.channel.id == tableId) {
            ui2.app.sendUiMessage(14, oldSeat, newSeat, null);
        }
    }

    /**
     * Reader loop: each pass reads an int packet type and calls its handler; types 85, 92, 94, 81,
     * 82, 88, 89, 30, 98 to 102 are preceded by a short that is read and dropped before the
     * handler. An unknown type disconnects and leaves the loop.
     */
    @Override
    public final void run() {
        Thread current = Thread.currentThread();
        // Leaves once readerThread is changed, by handleDisconnected or elsewhere, then resets the
        // controller below.
        while (this.readerThread == current) {
            // Waits until no other thread holds the lock before reading the next packet
            synchronized (lock) {
            }
            try {
                int packetType = input.readInt();
                // Type 0 is the server greeting that sets myId, which later login and join
                // handling compares against.
                if (packetType == 0) {
                    myId = input.readInt();
                    serverName = input.readUTF();
                } else if (packetType == 1) {
                    handleLoginResult();
                } else if (packetType == 2) {
                    handleUserJoined();
                } else if (packetType == 3) {
                    handleUserLeft();
                } else if (packetType == 5) {
                    handleSeatChange();
                } else if (packetType == 6) {
                    handleChatMessage();
                } else if (packetType == 27) {
                    handleWatchNotice();
                } else if (packetType == 85) {
                    input.readShort();
                    handleSeatMove();
                } else if (packetType == 92) {
                    input.readShort();
                    handlePlayerInfoUpdate();
                } else if (packetType == 94) {
                    input.readShort();
                    handlePairMessage();
                } else if (packetType == 81) {
                    input.readShort();
                    session.handlePacket();
                } else if (packetType == 82) {
                    input.readShort();
                    handleReservedPacket();
                } else if (packetType == 88) {
                    input.readShort();
                    handleSeatCheck();
                } else if (packetType == 89) {
                    input.readShort();
                    handleInviteReply();
                } else if (packetType == 23) {
                    handleSeatUpdate();
                } else if (packetType == 24) {
                    handleTableUpdate(24);
                } else if (packetType == 25) {
                    handleTableUpdate(25);
                } else if (packetType == 29) {
                    handleJsonPacket(packetType);
                } else if (packetType == 30) {
                    input.readShort();
                    handleGenericParams();
                } else if (packetType == 31) {
                    handleGameRecord();
                } else if (packetType == 98) {
                    input.readShort();
                    handleRoomUpdate();
                } else if (packetType == 99) {
                    input.readShort();
                    handleIgnoreList();
                } else if (packetType == 100) {
                    input.readShort();
                    handlePlayerProfiles();
                } else if (packetType == 101) {
                    input.readShort();
                    handleTournamentUpdate();
                } else if (packetType == 102) {
                    input.readShort();
                    handleJsonPacket(packetType);
                } else {
                    disconnect();
                    break;
                }
            } catch (IOException e3) {
                handleDisconnected();
                return;
            } catch (Exception e4) {
                // Other errors count as a lost connection only while input is still set; once
                // disconnect has cleared it the thread just exits quietly.
                if (input != null) {
                    e4.printStackTrace();
                    handleDisconnected();
                    return;
                }
                return;
            }
        }
        readerThread = null;
        if (ui != null) {
            ui.reset();
        }
    }

    /**
     * Handles packets 24 and 25 for one table: 24 sets state 2 and posts UI message 6, 25 sets
     * state 1. Both post UI message 3 under the channel's lock and message 5 after it; unknown
     * rooms or tables are ignored once the table id has been read.
     */
    public final void handleTableUpdate(int updateType) throws IOException {
        int tableId = input.readInt();
        if (room == null) {
            return;
        }
        Channel channel = room.getSlot(tableId);
        if (channel == null) {
            return;
        }
        synchronized (channel) {
            if (updateType == 24) {
                channel.setState((byte) 2);
                ui.app.sendUiMessage(6, 0, 0, null);
            } else if (updateType == 25) {
                channel.setState((byte) 1);
            }
            ui.app.sendUiMessage(3, 0, 0, channel);
        }
        ui.app.sendUiMessage(5, 0, 0, channel);
    }

    /**
     * Adjusts the local game after another player leaves seatIndex at self's table. It runs before
     * handleSeatChange clears members[seatIndex], so the seat still looks occupied and the code
     * treats seatIndex itself as vacant. A leaver past limit is only removed by label. Otherwise
     * names are cleared, seat control is recomputed, and if the turn belongs to an empty or
     * vacated seat a bidding (1001) or play (1002) request is posted for that position.
     */
    public final void updateSeatState(byte seatIndex) {
        Player player = ui.app.seatPlayers[slotIndex];
        if (player == null) {
            return;
        }
        NetBridgePlayer bridgePlayer = (NetBridgePlayer) player;
        if (bridgePlayer.seats != null) {
            ChatUser seatedUser = bridgePlayer.seats.members[seatIndex];
            if (seatedUser != null) {
                if (((seatedUser.seat < bridgePlayer.seats.limit ? 1 : 0) ^ 1) != 0) {
                    bridgePlayer.seats.clearSlotByName(seatedUser.label);
                    bridgePlayer.refreshSeats();
                    return;
                }
                if (bridgePlayer.active) {
                    bridgePlayer.seats.slotStates[seatIndex] = 0;
                    bridgePlayer.seats.slotNames[seatIndex] = null;
                }
                // Player names are kept per side, so seats 1 and 3 share index 1 and seats 0 and 2
                // index 0.
                bridgePlayer.playerNames[seatIndex % 2] = null;
                byte firstSeat = -1;
                int found = 0;
                while (true) {
                    if (found >= bridgePlayer.seats.limit) {
                        break;
                    } else if (bridgePlayer.seats.members[found] != null && found != -1) {
                        firstSeat = (byte) found;
                        break;
                    } else {
                        found = (byte) (found + 1);
                    }
                }
                // Only when the vacated seat was the first occupied one is control recomputed:
                // with seats 0 and 2 occupied and seat 0 leaving, the partner search finds 2, and
                // isSeated becomes true only if humanSeat is 2 and the player is not active.
                if (firstSeat == seatIndex) {
                    byte expectedPartner = bridgePlayer.humanSeat;
                    byte partnerSeat = -1;
                    int partnerCheck = 0;
                    while (true) {
                        if (partnerCheck < bridgePlayer.seats.limit) {
                            if (bridgePlayer.seats.members[partnerCheck] != null && partnerCheck != seatIndex) {
                                partnerSeat = (byte) partnerCheck;
                                break;
                            } else {
                                partnerCheck = (byte) (partnerCheck + 1);
                            }
                        } else {
                            break;
                        }
                    }
                    bridgePlayer.isSeated = expectedPartner == partnerSeat && !bridgePlayer.active;
                    bridgePlayer.canAct = bridgePlayer.isSeated;
                }
                byte nextActor = bridgePlayer.turnSeat;
                byte stage = bridgePlayer.playState;
                BridgeMessageHandler dispatchTarget = bridgePlayer.listener;
                if (stage == 0) {
                    if (nextActor >= 0 && bridgePlayer.canAct && (bridgePlayer.seats.members[nextActor] == null || nextActor == seatIndex)) {
                        bridgePlayer.tableState.position = nextActor;
                        bridgePlayer.tableState.postRequest(1001, dispatchTarget);
                    }
                } else if (stage == 1) {
                    // During play, a partner's turn is driven from the declarer's seat and the
                    // request is for declarerPartner's position; any other turn uses turnSeat
                    // directly.
                    if (bridgePlayer.hand.isPartnerTurn(nextActor)) {
                        if (bridgePlayer.hand.declarer >= 0 && bridgePlayer.canAct && (bridgePlayer.seats.members[bridgePlayer.hand.declarer] == null || bridgePlayer.hand.declarer == seatIndex)) {
                            bridgePlayer.tableState.position = bridgePlayer.hand.declarerPartner();
                            bridgePlayer.tableState.postRequest(1002, dispatchTarget);
                        }
                    } else if (bridgePlayer.turnSeat >= 0 && bridgePlayer.canAct && (bridgePlayer.seats.members[bridgePlayer.turnSeat] == null || bridgePlayer.turnSeat == seatIndex)) {
                        bridgePlayer.tableState.position = bridgePlayer.turnSeat;
                        bridgePlayer.tableState.postRequest(1002, dispatchTarget);
                    }
                }
            }
        }
    }

    /**
     * Handles packet 92, a profile update for a user who must be known and whose label matches the
     * packet. Type 0 reads flags and info and resends that user's info, which reuses the shared
     * buffer only after reading is finished; type 2 parses JSON for location, rank, title and
     * points and posts UI message 1, ignoring parse errors.
     */
    public final void handlePlayerInfoUpdate() throws IOException {
        byte infoType = input.readByte();
        input.readByte();
        buffer.readFrom(input);
        buffer.resetReadPositions();
        int userId = buffer.readInt();
        String name = buffer.readString();
        ChatUser user = ChatUser.getUserById(userId);
        if (user == null || !user.label.equals(name)) {
            return;
        }
        if (infoType == 0) {
            buffer.readByte();
            buffer.readLong();
            user.flags = buffer.readInt();
            user.info = buffer.readString();
            buffer.readString();
            sendPlayerInfo(user);
        } else if (infoType == 2) {
            try {
                JSONObject json = new JSONObject(buffer.readString());
                user.info = json.getString("location");
                user.rank = Short.parseShort(json.getString("sololevel"));
                user.rating = json.getString("solotitle");
                user.score = json.optInt("masterpoint");
                ui.app.sendUiMessage(1, 0, 0, user);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Handles packet 98, room updates: 1 a user enters, 3 a user leaves, 5 the list of other
     * rooms, 2 a new room layout, 6 the current room's settings, 8 a switch refusal. Each type
     * reads its fields in a fixed order before checking them, keeping the buffer position right.
     */
    public final void handleRoomUpdate() throws IOException {
        byte updateType = input.readByte();
        input.readByte();
        buffer.readFrom(input);
        buffer.resetReadPositions();
        if (updateType == 1) {
            int flag = buffer.readByte() == 0 ? 0 : 1;
            int tableId = buffer.readInt();
            int userId = buffer.readInt();
            String playerName = buffer.readString();
            buffer.readByte();
            buffer.readString();
            int flags = buffer.readInt();
            short level = (short) buffer.readInt();
            buffer.readString();
            buffer.readString();
            ChatUser user = ChatUser.getUserById(userId);
            if (user == null) {
                user = new ChatUser();
            }
            user.id = userId;
            user.label = playerName;
            user.flags = flags;
            user.level = level;
            // A user entering a different room is only recorded in the global user registry; one
            // entering the current room is also added to the room and announced.
            if (room == null || room.tableId != tableId) {
                ChatUser.putUser(user);
            } else {
                room.put(user);
                ui.app.sendUiMessage(1, 0, 0, user);
                if (flag != 0 && user.id != self.id) {
                    ui.showHighlight(">> " + user.label + " entered the room.");
                } else if (user.id == self.id) {
                    ui.showHighlight(">> You have entered the " + room.northName);
                }
            }
            sendPlayerInfo(user);
            // Self entering a room posts UI message 21 with argument 2 and asks for the room list
            // again.
            if (user.id == self.id) {
                ui.app.sendUiMessage(21, 2, 0, null);
                sendRoomListRequest();
            }
            try {
                if (room.dealer == 0) {
                    ui.app.gameRoomActivity.cancelScheduledRefresh();
                }
            } catch (Exception e) {
            }
            refreshHeader();
        } else if (updateType == 3) {
            int tableId2 = buffer.readInt();
            if (room == null || room.tableId != tableId2) {
                return;
            }
            int userId2 = buffer.readInt();
            Entity leaver = ChatUser.getUserById(userId2);
            if (leaver == null) {
                return;
            }
            ui.app.sendUiMessage(2, 0, 0, leaver);
            GameCache game = room;
            synchronized (game) {
                game.entries.remove(Integer.valueOf(leaver.id));
            }
            refreshHeader();
            if (self.id != leaver.id) {
                ui.showHighlight(">> " + leaver.label + " left the room.");
            }
        } else if (updateType == 5) {
            // The list is rebuilt from scratch, leaving out the current room: "Room #7", "lead
            // (3/4)", ruleset.
            roomRows.clear();
            int count = buffer.readInt();
            for (int i = 0; i < count; i++) {
                int tableId3 = buffer.readInt();
                int playerCount = buffer.readInt();
                int maxPlayers = buffer.readInt();
                String leader = buffer.readString();
                String ruleset = buffer.readString();
                if (room.tableId != tableId3) {
                    try {
                        roomRows.add(new String[]{"Room #" + tableId3, leader + " (" + playerCount + "/" + maxPlayers + ")", ruleset});
                    } catch (Exception e) {
                    }
                }
            }
            ui.app.sendUiMessage(21, 6, 0, null);
        } else if (updateType == 2) {
            // The first int is skipped; the next two are the room id and slot count for
            // createRoom.
            buffer.readInt();
            createRoom(buffer.readInt(), buffer.readInt());
        } else if (updateType == 6) {
            int tableId4 = buffer.readInt();
            String northName = buffer.readString();
            String southName = buffer.readString();
            buffer.readByte();
            String occupants = buffer.readString();
            buffer.readByte();
            byte dealer = buffer.readByte();
            if (room == null || room.tableId != tableId4) {
                return;
            }
            room.northName = northName;
            room.southName = southName;
            // Occupants arrive comma-separated and are kept as distinct non-negative bytes in
            // room.log: "3,1,3,-1,x" gives [3, 1], with bad entries skipped one by one.
            LinkedList<Byte> banned = room.log;
            banned.clear();
            try {
                String[] names = occupants.split(",");
                for (int i2 = 0; i2 < names.length; i2++) {
                    try {
                        byte value = Byte.parseByte(names[i2]);
                        if (value >= 0 && !banned.contains(value)) {
                            banned.add(value);
                        }
                    } catch (Exception e2) {
                    }
                }
            } catch (Exception e3) {
            }
            room.dealer = dealer;
            // Entering a tournament room creates its TournamentState at stage -1; no stage
            // transition starts at -1, so message 9 changes are ignored until a full state
            // (message 3) sets the real stage.
            if (room.dealer == 1 && room.owner == null) {
                room.owner = new TournamentState();
                room.owner.stage = -1;
                room.owner.registry = room;
                ui.app.sendUiMessage(6, 0, 0, null);
            }
        } else if (updateType == 8) {
            buffer.readInt();
            boolean accepted = buffer.readByte() != 0;
            String message = buffer.readString();
            if (!accepted) {
                ui.showError("Reject switching room: " + message);
            }
        }
    }

    /**
     * Synchronized so concurrent senders hand their packets over one at a time; each packet gets
     * its own ServerRequestTask created with mode 1 and is passed as its only argument.
     */
    public final synchronized void sendBytes(byte[] packet) {
        ServerRequestTask requestTask = new ServerRequestTask(this, 1);
        requestTask.execute(new byte[][]{packet});
    }

}
