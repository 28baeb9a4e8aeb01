/*
 * Runs the game-room screen as four tabs: an online tournament status tab, the table list, the
 * player list and the room list. All data is read from app.serverClient.connection: the room cache
 * (members, table slots, tournament state), the connection's own user and its room rows. The lists
 * are ArrayLists of HashMap rows shown through MenuItemAdapter, and the upsert methods keep them
 * sorted. Outside code pushes changes in through the applyUpdateFlags bitmask, which picks which
 * refresh methods run. Taps on buttons, list items and seat cells turn into PacketBuffer payloads
 * sent with connection.sendBytes. Tournament actions are gated on the current stage and on whether
 * the user is the creator.
 */
package net.syribex.android.bridge;

import app.util.Base64Codec;
import app.util.ByteUtils;
import app.util.PacketBuffer;
import app.util.PacketWriter;
import app.util.UiHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import bridge.bidding.Deal2;
import bridge.bidding.RoundDetail;
import bridge.bidding.ScheduleInfo;

import app.ui.BadgeRenderer;
import app.ui.BridgeConnection;
import app.ui.Channel;
import app.ui.ChatUser;
import app.ui.DupPairDialog;
import app.ui.GameCache;
import app.ui.GameRoomClickListener;
import app.ui.GameRoomDialogListener;
import app.ui.GameRoomRunnable;
import app.ui.GameRoomSeatDialogListener;
import app.ui.MenuItemAdapter;
import app.ui.SpinnerSelectionListener;
import app.ui.TournamentState;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import net.syribex.android.free.bridge.R;

/**
 * One instance listens for both click kinds. It is the OnClickListener for the buttons, icons,
 * seat cells and incomplete-game start icons, and the OnItemClickListener for the table, room and
 * schedule list views. Each handler finds the source by comparing the view or parent it gets
 * against the known widgets.
 */
public class GameRoomActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    
    /**
     * cancelScheduledRefresh cancels this without interrupting and sets it to null.
     * updateTournamentView calls that whenever room.dealer is 0.
     */
    public  ScheduledFuture refreshFuture;
    /**
     * onCreate sets this from the application context and stores the activity in
     * app.gameRoomActivity. onDestroy clears that link again, but only while it still points to
     * this instance.
     */
    public  BridgeApp app;
    
    /**
     * Rows keyed "player", "status", "level", "flag" and "title", kept in case-sensitive label
     * order by upsertPlayerRow. playerAdapter reads this same list, so every change must be
     * followed by notifyDataSetChanged.
     */
    public  ArrayList playerRows;
    public  MenuItemAdapter playerAdapter;
    /**
     * Rows keyed "id", "status", "ns", "ew" and "watchers", ordered by the "id" label string. An
     * entry is null when it was added for a channel with a negative id.
     */
    public  ArrayList tableRows;
    public  MenuItemAdapter tableAdapter;
    public  Button newTableButton, leaveTableButton, startGameButton, invitePlayerButton;
    /**
     * Rows keyed "id", "name" and "desc". They are ordered by the number parseTableId pulls out of
     * "id", not by the raw string.
     */
    public  ArrayList roomRows;
    public  MenuItemAdapter roomAdapter;
    public  Button refreshRoomButton;
    public  ImageView addTableIcon,removeTableIcon,participantVisibilityIcon;
    /**
     * Labels of the choice dialog built most recently. Each show method and the table click
     * handler replace it, so it matches the last dialog opened.
     */
    public  String[] dialogItems;
    /**
     * The "id" label of the table row tapped last, such as "Table #07". It is also the title of
     * the join/watch dialog and is passed to tableKey.
     */
    public  String selectedTable;
    public  LinearLayout playerLayout = null;
    public  LinearLayout tableLayout = null;
    /**
     * Minimum number of seconds between two room switch requests from the room list.
     */
    public final int roomSwitchDelay = 10;
    /**
     * Set one full delay in the past so the first switch is allowed at once. The elapsed seconds
     * come to 10, which is not below roomSwitchDelay.
     */
    public  long lastRoomSwitchTime = System.currentTimeMillis() - roomSwitchDelay*1000;
    /**
     * Room number parsed from the tapped room row, kept for the confirm dialog's listener. It is
     * -1 when nothing is chosen or the id does not parse.
     */
    public  int pendingRoomId = -1;
    
    public Button nextStageButton = null, helpButton = null;
    /**
     * True while the participant area is shown. The visibility icon flips it together with the
     * area's visibility and the icon image.
     */
    public boolean participantsExpanded = true;
    /**
     * Each show method dismisses the previous dialog before building a new one, so at most one of
     * each is open.
     */
    public Dialog newTableDialog = null, scheduleDialog = null;
    /**
     * Dismissed and released before a new one is made and again in onDestroy. Bit 0x40 of
     * applyUpdateFlags refreshes its adapter.
     */
    public DupPairDialog pairDialog = null;
    
    
    
    
    /**
     * Writes the "status", "ns", "ew" and "watchers" strings for one table into target,
     * overwriting earlier values. Seats 0 to 3 are read as north, east, south and west. For
     * example, members[0]="A" with members[2] null gives "NS:A,<None>". A null channel leaves
     * target as it was.
     */
    public static void fillTableInfo(HashMap target, Channel t) {
        if (t == null) return;
        String status;
        // state 0 maps to Empty, 1 to Waiting, 2 to Playing, and any other value to Unknown.
        if ( t.state == 0 )   status = "Empty";
        else if ( t.state == 1 )   status = "Waiting";
        else if ( t.state == 2 )   status = "Playing";
        else   status = "Unknown";
        target.put("status", status);
        
        StringBuilder watchers = new StringBuilder();
        int watcherCount = 0;
        String north, south, east, west;
        north = t.members[0]!=null ? t.members[0].label : "<None>";
        east = t.members[1]!=null ? t.members[1].label : "<None>";
        south = t.members[2]!=null ? t.members[2].label : "<None>";
        west = t.members[3]!=null ? t.members[3].label : "<None>";
        // Seats 4 and above hold the watchers; at most four are listed.
        for (int i=4; i<12; ++i) {
            if (t.members[i] != null) {
                if (watcherCount>0) watchers.append(",");
                watchers.append(t.members[i].label);
                if (++watcherCount>3) break;
            }
        }
        // With no watcher found the line reads "Watchers:<None>". Otherwise it is a comma list
        // such as "Watchers:x,y".
        if (watcherCount==0) watchers.append("<None>");
        target.put("ns", "NS:" + north+","+south);
        target.put("ew", "EW:" + east+","+west);
        target.put("watchers", "Watchers:"+watchers.toString());
        
    }
    /**
     * Suffix appended to a participant's name in incomplete-game rows. Status 4 gives " !", 3 a
     * check mark, 2 a cross preceded by two spaces, and every other value an empty string.
     */
    public static String statusSuffix(byte status) {
        String result = "";
        if (status==4)   result = " !";
        else if (status==3)   result = " \u2714";
        else if (status==2)   result = "  \u2717";
        return result;
    }
    /**
     * Expects at least three elements and copies indexes 0, 1 and 2 into "id", "name" and "desc".
     * A shorter array throws ArrayIndexOutOfBoundsException.
     */
    public static HashMap makeRoomRow(String[] roomInfo) {
        HashMap target = new HashMap();
        
        target.put("id", roomInfo[0]);
        target.put("name", roomInfo[1]);
        target.put("desc", roomInfo[2]);
        
        return target;
    }
    /**
     * Returns the integer after the first '#', or the whole text when there is no '#'. "Table #07"
     * gives 7 and "12" gives 12. null, "abc" and "A#1#2" give -1, because the split keeps "1#2" as
     * one piece and parseInt fails on it.
     */
    public static int parseTableId(String tn) {
        if (tn==null) return -1;
        if ( tn.contains("#") ) {
            String[] parts = tn.split("#",2);
            tn = parts[1];
        }
        try { return Integer.parseInt(tn); }
        catch (Exception ex) { return -1; }
    }
    /**
     * Only the low 7 bits of the id are shown, padded to two digits below 10. For example, id 133
     * masks to 5 and gives "Table #05", and id 12 gives "Table #12".
     */
    public static String tableLabel(Channel t) {
        if (t==null) return "Null table";
        if ( (t.id & 0x7F) < 0 )   return "Null table";
        return  (t.id & 0x7F)<10 ? "Table #0"+Integer.toString(t.id & 0x7F) : "Table #"+Integer.toString(t.id & 0x7F);
    }
    
    
    /**
     * Asks the server to move the tournament from one stage to another. Every branch sends packet
     * 1055 subtype 8 with the room's tableId, the user's id, a from-stage byte and a to-stage
     * byte. The later branches add the schedule or current round. A branch sends nothing unless
     * tournament.stage matches what it expects, and an unlisted action sends nothing.
     */
    public final void sendTableAction(byte action) {
        TournamentState tournament = app.serverClient.connection.room.owner;
        // Action 1 asks for stage 0 to 1. It has no stage check and no trailing int.
        if (action==1) {
            PacketBuffer buffer = new PacketBuffer(2, 3, 0);
            buffer.resetCounts();
            buffer.writeInt(app.serverClient.connection.room.tableId);
            buffer.writeInt(app.serverClient.connection.self.id);
            buffer.writeByte((byte) 0);
            buffer.writeByte((byte) 1);
            app.serverClient.connection.sendBytes(PacketWriter.buildPacketWithBytes(1055, (byte) 8, buffer));
        }
        else if (action==2) {
            if (tournament.stage!=1)   return;
            if (tournament.settings==null)  return;
            PacketBuffer buffer = new PacketBuffer(2, 3, 0);
            buffer.resetCounts();
            buffer.writeInt(app.serverClient.connection.room.tableId);
            buffer.writeInt(app.serverClient.connection.self.id);
            buffer.writeByte((byte) 1);
            buffer.writeByte((byte) 2);
            buffer.writeInt(tournament.settings.schedule);
            app.serverClient.connection.sendBytes(PacketWriter.buildPacketWithBytes(1055, (byte) 8, buffer));
        }
        else if (action==4) {
            if (tournament.stage!=3)   return;
            PacketBuffer buffer = new PacketBuffer(2, 3, 0);
            buffer.resetCounts();
            buffer.writeInt(app.serverClient.connection.room.tableId);
            buffer.writeInt(app.serverClient.connection.self.id);
            buffer.writeByte((byte) 3);
            buffer.writeByte((byte) 4);
            buffer.writeInt(tournament.round);
            app.serverClient.connection.sendBytes(PacketWriter.buildPacketWithBytes(1055, (byte) 8, buffer));
        }
        else if (action==3) {
            if ( !ByteUtils.containsByte(tournament.stage, (byte) 4, (byte) 5) )   return;
            PacketBuffer buffer = new PacketBuffer(2, 3, 0);
            buffer.resetCounts();
            buffer.writeInt(app.serverClient.connection.room.tableId);
            buffer.writeInt(app.serverClient.connection.self.id);
            buffer.writeByte(tournament.stage);
            buffer.writeByte((byte) 3);
            buffer.writeInt(tournament.round);
            app.serverClient.connection.sendBytes(PacketWriter.buildPacketWithBytes(1055, (byte) 8, buffer));
        }
        else if (action==5) {
            if (tournament.stage!=4)   return;
            PacketBuffer buffer = new PacketBuffer(2, 3, 0);
            buffer.resetCounts();
            buffer.writeInt(app.serverClient.connection.room.tableId);
            buffer.writeInt(app.serverClient.connection.self.id);
            buffer.writeByte((byte) 4);
            buffer.writeByte((byte) 5);
            buffer.writeInt(tournament.round);
            app.serverClient.connection.sendBytes(PacketWriter.buildPacketWithBytes(1055, (byte) 8, buffer));
        }
        else if (action==7) {
            if (tournament.stage!=6)   return;
            PacketBuffer buffer = new PacketBuffer(2, 3, 0);
            buffer.resetCounts();
            buffer.writeInt(app.serverClient.connection.room.tableId);
            buffer.writeInt(app.serverClient.connection.self.id);
            buffer.writeByte((byte) 6);
            buffer.writeByte((byte) 7);
            buffer.writeInt(tournament.round);
            app.serverClient.connection.sendBytes(PacketWriter.buildPacketWithBytes(1055, (byte) 8, buffer));
        }
    }
    /**
     * Fills the "My Room" header from the room cache, showing the member count against a fixed
     * 100. With 37 entries the name line reads "<northName> (37/100)". A missing connection, room
     * or view throws inside the try and leaves the header unchanged.
     */
    public final void updateMyRoomInfo() {
        try {
            GameCache cache = app.serverClient.connection.room;
            TextView txtId = (TextView) findViewById(R.id.myRoomId);
            txtId.setText("My Room:");
            TextView txtName = (TextView) findViewById(R.id.myRoomName);
            txtName.setText(cache.northName + " (" + cache.entries.size() + "/100)");
            TextView txtDesc = (TextView) findViewById(R.id.myRoomDesc);
            txtDesc.setText(cache.southName);
        }
        catch (Exception ex) {
            
        }
    }
    /**
     * Offers "Cancel" and "[Robot]" at positions 0 and 1, then every room member who is at no
     * table and not already a tournament participant. The chosen index and seatIndex go to
     * GameRoomSeatDialogListener. Nothing is shown if the room or its tournament is null.
     */
    public final void showSeatPlayerDialog(int seatIndex) {
        ArrayList target = new ArrayList();
        target.add("Cancel");
        target.add("[Robot]");
        
        GameCache cache = app.serverClient.connection.room;
        if (cache==null)   return;
        TournamentState tnm = cache.owner;
        if (tnm==null) return;
        // Other readers of cache.entries in this class also lock cache, so the iteration here
        // holds the same lock.
        synchronized (cache) {
            Iterator it = cache.entries.entrySet().iterator();
            while (it.hasNext()) {
                ChatUser u = (ChatUser) ((Map.Entry) it.next()).getValue();
                if (u==null)   continue;
                if (u.channel!=null)   continue;
                if ( tnm.containsParticipant(u.label) )   continue;
                target.add(u.label);
            }
        }
        this.dialogItems = new String[target.size()];
        target.toArray(this.dialogItems);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.invite_player);
        builder.setItems(dialogItems, new GameRoomSeatDialogListener(this, seatIndex));
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Lists "Cancel" plus every room member other than the user who is not seated at any table.
     * GameRoomDialogListener mode 10 handles the pick. No dialog appears when the room cache is
     * null.
     */
    public final void showInvitePlayerDialog() {
        ArrayList target = new ArrayList();
        target.add("Cancel");
        
        GameCache cache = app.serverClient.connection.room;
        if (cache==null)   return;
        synchronized (cache) {
            Iterator it = cache.entries.entrySet().iterator();
            while (it.hasNext()) {
                ChatUser u = (ChatUser) ((Map.Entry) it.next()).getValue();
                if (u==null)   continue;
                if (u==app.serverClient.connection.self)   continue;
                if (u.channel!=null)   continue;
                target.add(u.label);
            }
        }
        this.dialogItems = new String[target.size()];
        target.toArray(this.dialogItems);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.invite_player);
        builder.setItems(dialogItems, new GameRoomDialogListener(this, 10));
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Builds the create-tournament dialog with the creator name, three spinners, a fee line and
     * three buttons. The host-club spinner starts with a fixed first entry and then adds the tag
     * of each badge whose memberClass is a substring of "AB", such as "A" or "B". A badge keyed
     * "SYRIBEX" is skipped. When badges is null the loop throws, and the try keeps only the first
     * entry.
     */
    public final void showNewOnlineTDialog() {
        if (newTableDialog != null) newTableDialog.dismiss();
        newTableDialog = new Dialog(this);
        newTableDialog.setTitle(R.string.game_room_option_new_onlinet);
        newTableDialog.setContentView(R.layout.newonlinetdialog);
        
        final TextView txtCreator = (TextView) newTableDialog.findViewById(R.id.txtCreator);
        try {   txtCreator.setText(app.serverClient.connection.self.label);  }
        catch (Exception ex) {}
        
        final Spinner spnHostClub = (Spinner) newTableDialog.findViewById(R.id.spnHostClub);
        LinkedList target = new LinkedList();
        target.add("BridgeHost");
        try {   for (int i=0; i<app.serverClient.connection.self.badges.length; ++i) {
            if ( app.serverClient.connection.self.badges[i].key.equals("SYRIBEX") )   continue;
            if ( "AB".contains(app.serverClient.connection.self.badges[i].memberClass) )   target.add(app.serverClient.connection.self.badges[i].tag);
        } }
        catch (Exception ex) {}
        ArrayAdapter adapter = new ArrayAdapter(newTableDialog.getContext(), R.layout.spinner_item_white, target);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnHostClub.setAdapter(adapter);
        spnHostClub.setSelection(0);
        
        final Spinner spnJoinUnit = (Spinner) newTableDialog.findViewById(R.id.spnJoinUnit);
        target = new LinkedList();
        target.add("Inter Location");
        target.add("Clubs Versus");
        target.add("Member Only");
        adapter = new ArrayAdapter(newTableDialog.getContext(), R.layout.spinner_item_white, target);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnJoinUnit.setAdapter(adapter);
        spnJoinUnit.setSelection(0);
        
        final Spinner spnPartyUnit = (Spinner) newTableDialog.findViewById(R.id.spnPartyUnit);
        target = new LinkedList();
        target.add("Team of four");
        target.add("Pair");
        target.add("Individual");
        adapter = new ArrayAdapter(newTableDialog.getContext(), R.layout.spinner_item_white, target);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnPartyUnit.setAdapter(adapter);
        spnPartyUnit.setSelection(0);
        
        final TextView txtSetupFee = (TextView) newTableDialog.findViewById(R.id.txtSetupFee);
        // The fee is held in hundredths and printed with two decimals: 1000 / 100 shows "10.00
        // gold".
        int setupFee = 1000;
        spnHostClub.setOnItemSelectedListener(new SpinnerSelectionListener(this, 1));
        txtSetupFee.setText( String.format("%.2f", (float)setupFee/100F)+" gold" );
        
        // GameRoomClickListener modes 0, 1 and 2 serve the help, cancel and create buttons.
        newTableDialog.findViewById(R.id.btnHelp).setOnClickListener(new GameRoomClickListener(this, 0));
        newTableDialog.findViewById(R.id.btnCancel).setOnClickListener(new GameRoomClickListener(this, 1));
        newTableDialog.findViewById(R.id.btnCreate).setOnClickListener(new GameRoomClickListener(this, 2));
        
        // Club memberships are not known yet, ask the server for them.
        if (app.serverClient.connection.self.badges==null) {
            // Packet 1054 subtype 1 carries only the user's id. The spinner list above is built
            // from the badges held when this method ran, and the dialog is shown without waiting
            // for a reply.
            PacketBuffer buffer = new PacketBuffer(1, 1, 1);
            buffer.resetCounts();
            buffer.writeInt(app.serverClient.connection.self.id);
            app.serverClient.connection.sendBytes(PacketWriter.buildPacketWithBytes(1054, (byte) 1, buffer));
        }
        
        newTableDialog.show();
    }
    /**
     * Lets the creator pick among the schedules the server offered. It shows nothing unless the
     * stage is 1, the user is the creator and tnm.pending holds at least one entry. Each entry
     * becomes a row with its schedule id and three descriptive lines. Any exception is printed and
     * no dialog appears.
     */
    public final void showScheduleDialog() {
        try {
            
            BridgeConnection connection = app.serverClient.connection;
            TournamentState tnm = connection.room.owner;
            if (tnm.stage!=1)   return;
            if ( !tnm.isCreator(connection.self) )   return;
            if (tnm.pending==null || tnm.pending.size()==0)   return;
            
            if (scheduleDialog != null)   scheduleDialog.dismiss();
            scheduleDialog = new Dialog(this);
            scheduleDialog.setTitle(R.string.select_schedule);
            scheduleDialog.setContentView(R.layout.selectschedule);
            
            ListView listView = (ListView) scheduleDialog.findViewById(R.id.scheduleListView);
            
            HashMap row;
            ArrayList rows = new ArrayList();
            for (int i=0; i<tnm.pending.size(); ++i) {
                row = new HashMap();
                // The schedule id is shown in txtScheduleId, and onItemClick parses it back from
                // there to find the matching ScheduleInfo.
                row.put("id", Integer.valueOf(((ScheduleInfo) tnm.pending.get(i)).schedule));
                row.put("tnm", ""+tnm.tableCount()+" Tables with "+((ScheduleInfo) tnm.pending.get(i)).movement+" movement.");
                // For example, roundQty 7 and boardPerRound 3 read "7 rounds and 3 boards.".
                row.put("rnb", ""+((ScheduleInfo) tnm.pending.get(i)).roundQty+" rounds and "+((ScheduleInfo) tnm.pending.get(i)).boardPerRound+" boards.");
                row.put("et", "Total "+((ScheduleInfo) tnm.pending.get(i)).boardQty+" boards, estimate time is "+ByteUtils.formatDuration(((ScheduleInfo) tnm.pending.get(i)).estimateTime)+".");
                rows.add(row);
            }
            
            String[] columnNames = new String[] {"id","tnm","rnb","et"};
            int[] columnViews = new int[] {R.id.txtScheduleId, R.id.txtScheduleTableQtyAndMovement, R.id.txtScheduleRoundQtyAndBoardQty, R.id.txtScheduleEstimateTime};
            MenuItemAdapter adapter = new MenuItemAdapter(this, rows, columnNames, columnViews, 1);
            listView.setAdapter(adapter);
            
            // Taps are handled by onItemClick's third branch, which matches the parent against
            // this dialog's list view.
            listView.setOnItemClickListener(this);
            scheduleDialog.show();
            
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Syncs the incomplete-game rows with tournament.incompleteGames. Surplus rows are removed
     * from the end, then updateIncompletedRow runs for each index and inflates rows that are
     * missing. It runs only when room.dealer is 1, and exceptions are swallowed.
     */
    public final void refreshIncompletedTables() {
        try {
            GameCache cache = app.serverClient.connection.room;
            if (cache==null)   return;
            if (cache.dealer != 1)   return;
            TournamentState tournament = cache.owner;
            if (tournament==null)   return;
            synchronized (tournament) {
                ViewGroup area = (ViewGroup) findViewById(R.id.onlineTIncompletedArea);
                while (area.getChildCount()>cache.owner.incompleteGames.size()) {
                    area.removeViewAt(area.getChildCount()-1);
                }
                for (int i=0; i<cache.owner.incompleteGames.size(); ++i) {
                    updateIncompletedRow(i);
                }
                
            }
        }
        catch (Exception ex) {
            
        }
    }
    /**
     * Syncs one participant row per table. Rows beyond participants.size()/4 are removed, so 12
     * participants keep 3 rows. Then updateParticipantRow runs for each of tableCount() tables and
     * adds rows as needed. It runs only when room.dealer is 1 and participants is non-null.
     */
    public final void refreshParticipantArea() {
        try {
            GameCache cache = app.serverClient.connection.room;
            if (cache==null)   return;
            if (cache.dealer != 1)   return;
            TournamentState tournament = cache.owner;
            if (tournament==null)   return;
            if (tournament.participants==null)   return;
            synchronized (tournament) {
                ViewGroup area = (ViewGroup) findViewById(R.id.onlineTParticipationArea);
                while (area.getChildCount()>cache.owner.participants.size()/4) {
                    area.removeViewAt(area.getChildCount()-1);
                }
                for (int i=0; i<cache.owner.tableCount(); ++i) {
                    updateParticipantRow(i);
                }
                
            }
        }
        catch (Exception ex) {
            
        }
    }
    /**
     * Adds or updates a row for each non-null member but never removes one. applyUpdateFlags bit 1
     * clears playerRows first, so members who left drop out.
     */
    public final void refreshPlayerList() {
        try {
            GameCache cache = app.serverClient.connection.room;
            if (cache==null)   return;
            synchronized (cache) {
                Iterator it = cache.entries.entrySet().iterator();
                while (it.hasNext()) {
                    ChatUser u = (ChatUser) ((Map.Entry) it.next()).getValue();
                    if (u==null) continue;
                    upsertPlayerRow(u);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }
    /**
     * Upserts a row for each non-null table slot. upsertTableRow itself skips empty and
     * non-matching channels.
     */
    public final void refreshTableList() {
        try {
            GameCache cache = app.serverClient.connection.room;
            if (cache==null)   return;
            synchronized (cache) {
                for (int i=0; i<cache.slots.length; ++i) {
                    if (cache.slots[i] != null) upsertTableRow(cache.slots[i]);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }
    /**
     * Draws one incomplete-game row. The deal comes from incompleteGames[index] and its seating
     * from gamesByTime under the deal's playDateTime. Rows are inflated until index exists, and
     * each new start icon gets this activity as its click listener. The row shows four names with
     * status suffixes, the play time, table and board numbers.
     */
    public final void updateIncompletedRow(int index) {
        TournamentState tnm = app.serverClient.connection.room.owner;
        Deal2 candidate = (Deal2) tnm.incompleteGames.get(index);
        RoundDetail rd = (RoundDetail) tnm.gamesByTime.get(candidate.playDateTime);
        
        ViewGroup area = (ViewGroup) findViewById(R.id.onlineTIncompletedArea);
        if (area==null)   return;
        while ( area.getChildCount()<=index ) {
            View row = getLayoutInflater().inflate(R.layout.incompletedlistitem, area, false);
            area.addView(row);
            row.findViewById(R.id.incompletedStartIcon).setOnClickListener(this);
            UiHelper.applyScaling((ViewGroup) row);
        }
        ViewGroup row = (ViewGroup) area.getChildAt(index);
        boolean ns = false, ew = false, all = false;
        byte playerStatus = tnm.participantStatus(rd.playerN);
        // ns, ew and all form a chain: each is true only if every seat read so far has status 3 or
        // 1. With N=3, S=1 and E=2, ew becomes false, so all is false and the start icon is
        // hidden.
        ns = ((playerStatus==3 || playerStatus==1) ? true : false);
        UiHelper.setTextById(row, R.id.incompletedItemNorth, tnm.participantName(rd.playerN).concat(statusSuffix(playerStatus)));
        playerStatus = tnm.participantStatus(rd.playerS);
        ns = ns && (playerStatus==3 || playerStatus==1);
        UiHelper.setTextById(row, R.id.incompletedItemSouth, tnm.participantName(rd.playerS).concat(statusSuffix(playerStatus)));
        playerStatus = tnm.participantStatus(rd.playerE);
        ew = ns && (playerStatus==3 || playerStatus==1);
        UiHelper.setTextById(row, R.id.incompletedItemEast, tnm.participantName(rd.playerE).concat(statusSuffix(playerStatus)));
        playerStatus = tnm.participantStatus(rd.playerW);
        all = ew && (playerStatus==3 || playerStatus==1);
        UiHelper.setTextById(row, R.id.incompletedItemWest, tnm.participantName(rd.playerW).concat(statusSuffix(playerStatus)));
        // The raw playDateTime is written into the row's text. onClick parses it back from there
        // when the start icon is tapped.
        UiHelper.setTextById(row, R.id.incompletedPlayDateTime, Long.toString(candidate.playDateTime));
        // Table and board numbers are padded to two digits: tableId 4 shows "Tb#04".
        UiHelper.setTextById(row, R.id.incompletedItemTableId, "Tb#"+String.format("%02d", rd.tableId));
        UiHelper.setTextById(row, R.id.incompletedBoardNo, "Bd#"+String.format("%02d", candidate.deckNumber()));
        
        // The table can only be started when all four players are ready and the table is free.
        try {
            // A table with no slot or with state 0 counts as free. If the lookup throws, all keeps
            // the value from the player checks.
            Channel t = app.serverClient.connection.room.getSlot(rd.tableId);
            all = (all && (t==null || t.state==0));
        }
        catch (Exception ex) {}
        if (all)   ((ViewGroup) row).findViewById(R.id.incompletedStartIcon).setVisibility(View.VISIBLE);
        else   ((ViewGroup) row).findViewById(R.id.incompletedStartIcon).setVisibility(View.GONE);
        
    }
    /**
     * Draws the seat row for one table. The layout cells north, south, east and west get
     * memberIndex 0 to 3 and this activity as their click listener. The pair-unit labels depend on
     * partyUnit. Any other partyUnit value leaves the id labels as they were.
     */
    public final void updateParticipantRow(int tableIndex) {
        GameCache cache = app.serverClient.connection.room;
        
        ViewGroup area = (ViewGroup) findViewById(R.id.onlineTParticipationArea);
        if (area==null)   return;
        while ( area.getChildCount()<=tableIndex ) {
            View row = getLayoutInflater().inflate(R.layout.participantlistitem, area, false);
            area.addView(row);
            row.findViewById(R.id.participantItemNorth).setOnClickListener(this);
            row.findViewById(R.id.participantItemSouth).setOnClickListener(this);
            row.findViewById(R.id.participantItemEast).setOnClickListener(this);
            row.findViewById(R.id.participantItemWest).setOnClickListener(this);
            UiHelper.applyScaling((ViewGroup) row);
        }
        ViewGroup row = (ViewGroup) area.getChildAt(tableIndex);
        
        UiHelper.setTextById(row, R.id.participantItemNorth, seatLabel(tableIndex, 0));
        UiHelper.setTextById(row, R.id.participantItemSouth, seatLabel(tableIndex, 1));
        UiHelper.setTextById(row, R.id.participantItemEast, seatLabel(tableIndex, 2));
        UiHelper.setTextById(row, R.id.participantItemWest, seatLabel(tableIndex, 3));
        switch (cache.owner.partyUnit) {
            // For table 3, partyUnit 2 gives P#6 and P#7, partyUnit 1 gives I#12,13 and I#14,15,
            // and partyUnit 4 gives T#3 with an empty EW label.
            case 2:
                UiHelper.setTextById(row, R.id.participantItemNSId, "P#"+(tableIndex*2));
                UiHelper.setTextById(row, R.id.participantItemEWId, "P#"+(tableIndex*2+1));
                break;
            case 1:
                UiHelper.setTextById(row, R.id.participantItemNSId, "I#"+(tableIndex*4)+","+(tableIndex*4+1));
                UiHelper.setTextById(row, R.id.participantItemEWId, "I#"+(tableIndex*4+2)+","+(tableIndex*4+3));
                break;
            case 4:
                UiHelper.setTextById(row, R.id.participantItemNSId, "T#"+tableIndex);
                UiHelper.setTextById(row, R.id.participantItemEWId, "");
                break;
        }
    }
    /**
     * Returns the seat's participant name plus an action hint that matches what onSeatClicked
     * would do on that seat. The seat is tableIndex*4+memberIndex. seatEditable means the stage is
     * 3 to 6 and the user is the creator. For example, an empty seat in stage 0 seen by someone
     * not yet seated reads "<name>\nClick to join".
     */
    public final String seatLabel(int tableIndex, int memberIndex) {
        BridgeConnection connection = app.serverClient.connection;
        TournamentState tournament = connection.room.owner;
        String self = connection.self.label;
        String creator = tournament.creator;
        
        synchronized (tournament) {
            int seatIndex = tableIndex*4 + memberIndex;
            String m = tournament.participantName(seatIndex);
            boolean seatEditable = ByteUtils.containsByte(tournament.stage, (byte) 3, (byte) 4, (byte) 5, (byte) 6)
                    && tournament.creator.equals(self);
            String result = m;
            
            // An empty string marks a vacant seat in participants. The branches check vacant, then
            // the user's own seat, then another person's seat seen by the creator.
            if ( ((String) tournament.participants.get(seatIndex)).equals("") ) {
                if ( tournament.containsParticipant(self) ) {
                    if (seatEditable)   result = m.concat("\nClick to assign");
                }
                else if (tournament.stage==0)   result = m.concat("\nClick to join");
                else if (seatEditable)   result = m.concat("\nClick to assign");
            }
            else if ( ((String) tournament.participants.get(seatIndex)).equals(self) ) {
                if (tournament.stage==0)   result = m.concat("\nClick to leave");
                else if (seatEditable)   result = m.concat("\nClick to remove");
            }
            else if ( creator.equals(self) ) {
                if (tournament.stage==0 || seatEditable)   result = m.concat("\nClick to remove");
            }
            return result;
        }
    }
    /**
     * Turns a table label into the key used for room slots, or -1 when the number does not parse.
     * For example, "Table #07" in a room whose tableId is 3 gives (3<<7)|7 = 391.
     */
    public final int tableKey(String tn) {
        int result = -1;
        try {
            result = Integer.parseInt(tn.substring(tn.indexOf("#")+1));
            // The table number is combined with the room id in the upper bits.
            result = (app.serverClient.connection.room.tableId << 7) | result;
        }
        catch (Exception ex) {}
        return result;
    }
    
    
    
    
    
    
    /**
     * A single-thread scheduler owned by this activity. onDestroy shuts it down with shutdownNow.
     */
    public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    public final GameRoomRunnable refreshListener = new GameRoomRunnable(this, 0);
    /**
     * Runs the refresh steps chosen by the bits of updateFlags, in the fixed order of the checks
     * below. Bit 1 rebuilds player and table lists, 2 the room header, 4 the room list, 8 the
     * tournament view, 0x10 the schedule dialog, 0x20 the stage label and 0x40 the pair dialog
     * list. For example, 0x28 redraws the tournament view and then the stage label. It touches
     * views, so Android requires it to run on the main thread.
     */
    public final void applyUpdateFlags(int updateFlags) {
        // Clearing before the refresh is the only path here that drops departed players and
        // tables, because the refresh methods only add or update rows.
        if ( (updateFlags&1)!=0 )  {
            playerRows.clear();   refreshPlayerList();   if (playerAdapter != null)   playerAdapter.notifyDataSetChanged();
            tableRows.clear();   refreshTableList();   if (tableAdapter != null)   tableAdapter.notifyDataSetChanged();
        }
        if (  (updateFlags&2)!=0  )   updateMyRoomInfo();
        if (  (updateFlags&4)!=0  )   refreshRoomList();
        if (  (updateFlags&8)!=0  )   updateTournamentView();
        if (  (updateFlags&0x10)!=0  )   showScheduleDialog();
        if (  (updateFlags&0x20)!=0  )   updateStageLabel();
        if (  (updateFlags&0x40)!=0  )   {
           try  {
                // When pairDialog is null the dereference throws and the catch makes this bit do
                // nothing.
                if (pairDialog.adapter != null)   pairDialog.adapter.notifyDataSetChanged();
            }
            catch (Exception ex) {
                
            }
        }
        
    }
    /**
     * Shows or hides the status tab from room.dealer and fills the tournament labels. dealer 0
     * hides the tab, moves off it if it was selected and cancels the scheduled refresh. Any value
     * other than 0 or 1 changes nothing. An exception in the main block returns early, skipping
     * the incomplete-game area and next-stage button updates below.
     */
    public final void updateTournamentView() {
        TabHost host = (TabHost) findViewById(R.id.tabhost);
        TournamentState tnm;
        try {
            if (app.serverClient.connection.room.dealer == 0) {
                if (host.getCurrentTab()==0)   host.setCurrentTab(1);
                host.getTabWidget().getChildAt(0).setVisibility(View.GONE);
                cancelScheduledRefresh();
                return;
            }
            else if ( (app.serverClient.connection.room.dealer != 1) )   return;
            // The status tab is selected only when it was hidden before this call, so later
            // refreshes do not change the tab the user picked.
            boolean focus = (host.getTabWidget().getChildAt(0).getVisibility()==View.GONE) ? true : false;
            host.getTabWidget().getChildAt(0).setVisibility(View.VISIBLE);
            if (focus)   host.setCurrentTab(0);
            tnm = app.serverClient.connection.room.owner;
            if (tnm==null)   return;
            TextView txtOnlineTCreator = (TextView) findViewById(R.id.txtOnlineTCreator);
            txtOnlineTCreator.setText(tnm.creator);
            TextView txtOnlineTClub = (TextView) findViewById(R.id.txtOnlineTClub);
            txtOnlineTClub.setText(tnm.club);
            TextView txtOnlineTJoinUnit = (TextView) findViewById(R.id.txtJoinUnit);
            // joinUnit 0, 1 and 2 map to the labels, in the same order as the create dialog's join
            // spinner. partyUnit uses 4, 2 and 1 for team, pair and individual.
            txtOnlineTJoinUnit.setText(
                    tnm.joinUnit==0 ? "Inter Location" : (tnm.joinUnit==1 ? "Club Versus" : (tnm.joinUnit==2 ? "Member Only" : "Unknown")));
            TextView txtOnlineTPartyUnit = (TextView) findViewById(R.id.txtPartyUnit);
            txtOnlineTPartyUnit.setText(
                    tnm.partyUnit==4 ? "Team Of Four" : (tnm.partyUnit==2 ? "Pair" : (tnm.partyUnit==1 ? "Individual" : "Unknown")));
            TextView txtOnlineTSchedule = (TextView) findViewById(R.id.txtSchedule);
            if (tnm.settings==null)   txtOnlineTSchedule.setText(R.string.unknown);
            else   txtOnlineTSchedule.setText(tnm.settings.description+","+tnm.settings.boardQty+"B(~"+ByteUtils.formatDuration(tnm.settings.estimateTime)+")");
            updateStageLabel();
            TextView txtOnlineTParticipantHeader = (TextView) findViewById(R.id.txtParticipantHeader);
            // For example, 3 tables and 9 participants read "3 tables\n9 of 12 participants".
            txtOnlineTParticipantHeader.setText(""+app.serverClient.connection.room.owner.tableCount()+" tables\n"+
                    app.serverClient.connection.room.owner.countParticipants()+" of "+app.serverClient.connection.room.owner.tableCount()*4+" participants");
            refreshParticipantArea();
            try {
                // The add and remove icons are hidden unless the user is the creator and the stage
                // is 0. Nothing in this class shows them again once hidden.
                if (!app.serverClient.connection.self.label.equals(app.serverClient.connection.room.owner.creator)
                        || tnm.stage!=0) {
                    this.addTableIcon.setVisibility(View.GONE);
                    this.removeTableIcon.setVisibility(View.GONE);
                }
            }
            catch (Exception ex) {}
            
            refreshIncompletedTables();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        try {
            // The incomplete-game header and list are shown only to the creator, and only in stage
            // 6.
            if (app.serverClient.connection.self.label.equals(app.serverClient.connection.room.owner.creator) && tnm.stage==6) {
                findViewById(R.id.incompletedHeaderArea).setVisibility(View.VISIBLE);
                findViewById(R.id.onlineTIncompletedArea).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.incompletedHeaderArea).setVisibility(View.GONE);
                findViewById(R.id.onlineTIncompletedArea).setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {}
        try {
            // In stage 8 the button becomes a result button for everyone. Otherwise only the
            // creator sees it, except in stages 2 and 7.
            if (tnm.stage == 8) {
                nextStageButton.setText(R.string.result);
                nextStageButton.setVisibility(View.VISIBLE);
            }
            else if ( tnm.isCreator(app.serverClient.connection.self) ) {
                if (tnm.stage != 2 && tnm.stage != 7) {
                    nextStageButton.setVisibility(View.VISIBLE);
                }
                else {
                    nextStageButton.setVisibility(View.GONE);
                }
            }
            else {
                nextStageButton.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {}
    }
    /**
     * Shows the stage name, the round number in stage 3, and the seconds left when a time limit is
     * set. Seconds left are stageTimeLimit minus whole seconds since stageStartTime: a 600-second
     * limit that started 125 s ago passes 475 to formatDuration. Failures leave the label
     * unchanged.
     */
    public final void updateStageLabel() {
        try {
            TextView txtOnlineTStage = (TextView) findViewById(R.id.txtOnlineTStage);
            TournamentState tnm = app.serverClient.connection.room.owner;
            
            txtOnlineTStage.setText(
                    TournamentState.stageName(tnm.stage)
                    + ((tnm.stage == 3) ? " Round#"+tnm.round : "")
                    + ((tnm.stageTimeLimit > 0) ? " ("+ByteUtils.formatDuration((int)(tnm.stageTimeLimit - ((System.currentTimeMillis()-tnm.stageStartTime)/1000))) +")" : "")
                    );
        }
        catch (Exception ex) {}
    }
    /**
     * Rebuilds roomRows from connection.roomRows and skips null entries. An exception stops the
     * copy early, but the adapter is still notified so the list shows what was copied.
     */
    public final void refreshRoomList() {
        roomRows.clear();
        
        try {
            for (int i=0; i<app.serverClient.connection.roomRows.size(); ++i) {
                String[] roomRow = (String[]) app.serverClient.connection.roomRows.get(i);
                if (roomRow!=null)   upsertRoomRow(roomRow);
            }
        }
        catch (Exception ex) {
            
        }
        if (this.roomAdapter != null)   roomAdapter.notifyDataSetChanged();
    }
    /**
     * Inserts or updates one room row, keeping the list sorted by the parsed room number. A row
     * with the same number gets all three fields replaced. Otherwise the new row goes before the
     * first larger number. With ids 3 and 8, room 5 lands at index 1 and room 9 is appended.
     */
    public final void upsertRoomRow(String[] roomRow) {
        int i;
        for (i=0; i<roomRows.size(); ++i) {
            if ( parseTableId((String) ((HashMap) roomRows.get(i)).get("id")) ==  parseTableId(roomRow[0])) {
                HashMap m = (HashMap) roomRows.get(i);
                m.put("id", roomRow[0]);
                m.put("name", roomRow[1]);
                m.put("desc", roomRow[2]);
                break;
            }
            if ( parseTableId((String) ((HashMap) roomRows.get(i)).get("id")) > parseTableId(roomRow[0]) ) {
                roomRows.add(i, makeRoomRow(roomRow));
                break;
            }
        }
        // i reaches size only when the loop ran out without a break. After an insertion the list
        // grew, so i is below size and no second copy is added.
        if (i>=roomRows.size())   roomRows.add( makeRoomRow(roomRow) );
        if (this.roomAdapter != null)   roomAdapter.notifyDataSetChanged();
    }
    
    /**
     * Removes the first row whose "player" equals the user's label, then invalidates playerLayout.
     * An absent label changes nothing. playerLayout must be set, which onCreate does.
     */
    public final void removePlayerRow(ChatUser u) {
        int rowIndex = -1,i;
        for (i=0; i<playerRows.size(); ++i) {
            if ( ((HashMap) playerRows.get(i)).get("player").equals(u.label) ) {
                rowIndex = i;
                break;
            }
        }
        if (rowIndex<0 || rowIndex>=playerRows.size()) return;
        playerRows.remove(rowIndex);
        if (playerAdapter != null)   playerAdapter.notifyDataSetChanged();
        playerLayout.invalidate();
    }
    /**
     * Inserts or updates the row for one user, sorted by String.compareTo on labels. Ordering is
     * case-sensitive, so "Zed" sorts before "amy". A match gets fresh status, badge and title,
     * while its flag is set only once. Without a match the row goes before the first larger label
     * or at the end.
     */
    public final void upsertPlayerRow(ChatUser u) {
        if (u==null) return;
        int i = -1;
        for (i=0; i<playerRows.size(); ++i) {
            if ( ((String) ((HashMap) playerRows.get(i)).get("player")).compareTo(u.label) == 0 ) {
                HashMap m = (HashMap) playerRows.get(i);
                String status;
                if (u.channel == null)   status = "Free";
                else if (u.channel.state == 1)   status = "Waiting";
                else if (u.channel.state == 2)   status = "Busy";
                else   status = "Unknown";
                m.put("status", status);
                ( (HashMap) playerRows.get(i) ).put("level", BadgeRenderer.createBadgeBitmap(u.rank));
                // The flag is filled only once per row. "--" stores null. When hasFlagBitmap
                // reports the flag missing, the row and playerAdapter go to loadFlagIntoAdapter.
                if (((HashMap) playerRows.get(i)).get("flag")==null) {
                    ((HashMap) playerRows.get(i)).put("flag", "--".equals(u.info) ? null : app.loadFlagBitmap(u.info));
                    if ( !app.hasFlagBitmap(u.info) )   app.loadFlagIntoAdapter((Map) playerRows.get(i), u.info, this.playerAdapter);
                }
                ((HashMap) playerRows.get(i)).put("title", u.rating.toLowerCase(Locale.getDefault()).contains("master") ? "<font color=\"#FF0000\"><b>"+u.rating+"</b></font>" : u.rating+" ("+String.format("%.3f", (float)u.score/1000F)+")");
                break;
            }
            // Reaching a larger label means no row for this user exists, since the list is sorted.
            if ( ((String) ((HashMap) playerRows.get(i)).get("player")).compareTo(u.label) > 0 ) {
                playerRows.add(i, makePlayerRow(u));
                break;
            }
        }
        if (i>=playerRows.size())   playerRows.add( makePlayerRow(u) );
        if (playerAdapter != null)   playerAdapter.notifyDataSetChanged();
    }
    /**
     * Inserts or updates the row for one table channel. Channels with state 0 or type other than 1
     * are ignored. Rows are ordered by label string, and zero padding makes that match numeric
     * order for tables 0 to 99. Rows are never removed here, so a table that empties keeps its row
     * until bit 1 of applyUpdateFlags clears the list.
     */
    public final void upsertTableRow(Channel t) {
        if (t==null) return;
        if (t.state==0)   return;
        if (t.type!=1)   return;
        int i = -1;
        for (i=0; i<tableRows.size(); ++i) {
            if ( ((String) ((HashMap) tableRows.get(i)).get("id")).compareTo(tableLabel(t)) == 0 ) {
                fillTableInfo( ((HashMap) tableRows.get(i)), t );
                break;
            }
            if ( ((String) ((HashMap) tableRows.get(i)).get("id")).compareTo(tableLabel(t)) > 0 ) {
                HashMap row = null;
                // For a negative id a null placeholder is stored, in the sorted slot or at the
                // end.
                if (t.id >= 0) {
                    row = new HashMap();
                    row.put("id", tableLabel(t));
                    fillTableInfo( row, t );
                }
                tableRows.add(i, row);
                break;
            }
        }
        if (i>=tableRows.size()) {
            HashMap row = null;
            if (t.id >= 0) {
                row = new HashMap();
                row.put("id", tableLabel(t));
                fillTableInfo( row, t );
            }
            tableRows.add(row);
        }
        if (tableAdapter != null)   tableAdapter.notifyDataSetChanged();
    }
    /**
     * Builds a new player row with the same status, badge and title rules as upsertPlayerRow's
     * update. The score is divided by 1000 and shown with three decimals: 1234 shows "1.234". A
     * "--" info leaves the flag null. Any other info is loaded and then handed to
     * loadFlagIntoAdapter with no adapter.
     */
    public final HashMap makePlayerRow(ChatUser u) {
        HashMap result = new HashMap();
        result.put("player", u.label);
        String status;
        if (u.channel == null)   status = "Free";
        else if (u.channel.state == 1)   status = "Waiting";
        else if (u.channel.state == 2)   status = "Busy";
        else   status = "Unknown";
        result.put("status", status);
        result.put("level", BadgeRenderer.createBadgeBitmap(u.rank));
        result.put("flag", "--".equals(u.info) ? null : app.loadFlagBitmap(u.info));
        if ( "--".equals(u.info) )   result.put("flag", null);
        else   app.loadFlagIntoAdapter(result, u.info, null);
        result.put("title",u.rating+" ("+String.format("%.3f", (float)u.score/1000F)+")");
        return result;
    }
    /**
     * cancel(false) lets a refresh that is already running finish. Clearing the field makes
     * further calls do nothing.
     */
    public final void cancelScheduledRefresh() {
        if (refreshFuture != null) {
            try {   refreshFuture.cancel(false);   }   catch (Exception ex) {}
            refreshFuture = null;
        }
        
    }
    /**
     * Stops the scheduler and dismisses and releases the pair dialog, each inside its own catch so
     * one failure does not skip the rest. The application link is cleared only if it still names
     * this instance, so a newer instance's registration is kept.
     */
    @Override public final void onDestroy() {
        try {
            scheduler.shutdownNow();
        }
        catch (Exception ex) {}
        try {
            if (pairDialog != null) {
                pairDialog.dismiss();
                pairDialog.release();
                pairDialog = null;
            }
        }
        catch (Exception ex) {}
        
        if (app.gameRoomActivity == this)   app.gameRoomActivity = null;
        super.onDestroy();
    }
    
    
    
    
    /**
     * 显示游戏房间TAB对应的选项菜单。
     */
    @Override public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.gameroom_option_menu, menu);
        return true;
    }
    /**
     * Handles the four menu entries and returns true for every item, including ids not listed.
     */
    @Override public final boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.gameRoomOptionMenuItemNewOnlineT:
                showNewOnlineTDialog();
                break;
            // Builds a login key for the clubs page and opens it in a browser intent. The key is
            // "label,hexTime,signature", deflated and Base64 encoded. It is URL-encoded after a
            // literal "0", next to the URL-encoded device time zone id. Any failure is printed and
            // nothing opens.
            case R.id.gameRoomOptionMenuClubs:
                TimeZone tz = TimeZone.getDefault();
                try {
                    // The signature is ByteUtils.sha1 over name + hexTime with the login password. The
                    // time is lowercase hex millis: 255 gives "ff".
                    String hexTime = Long.toHexString(System.currentTimeMillis());
                    String dataPart = app.serverClient.connection.self.label + "," + hexTime + ",";
                    String secret = app.serverClient.connection.self.label + hexTime;
                    String signature = Base64Codec.encode(ByteUtils.sha1(secret, app.serverClient.connection.loginPassword));
                    String payload = dataPart + signature;
                    String compressedPayload = Base64Codec.encode(ByteUtils.deflate(payload));
                    Uri uri = Uri.parse(
                            "https://servlet.bridgehost.example/game/bridge/myclub_mobile.jsp?tz=" + URLEncoder.encode(tz.getID(), "UTF-8")
                                    + "&dataClass=login&cmd=login-by-key&key=0" + URLEncoder.encode(compressedPayload, "UTF-8"));
                    intent = new Intent("android.intent.action.VIEW", uri);
                    startActivity(intent);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case R.id.gameRoomOptionMenuDupPair:
                if (pairDialog!=null) {
                    try { pairDialog.dismiss();   pairDialog.release(); }
                    catch (Exception ex) {}
                }
                // Any previous pair dialog is dismissed and released first, so only one exists at
                // a time.
                pairDialog = new DupPairDialog(this);
                break;
            // Opens MessageActivity on top of this screen.
            case R.id.gameRoomOptionMenuItemChat:
                intent = new Intent();
                intent.setClass(this, MessageActivity.class);
                startActivity(intent);
                break;
        }
        return true;
    }
    
    
    /**
     * 创建Activity对象。
     */
    @Override public final void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call. app is assigned and registered next
        // because almost every helper below reads app.serverClient.connection.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gameroom);
        app = (BridgeApp) getApplicationContext();
        app.gameRoomActivity = this;
        
        getResources();
        
        TabHost host = (TabHost) findViewById(R.id.tabhost);
        // A TabHost found through findViewById needs setup() before tabs can be added. Each tab's
        // layout is inflated into the tab content view so setContent can find it by id.
        host.setup();
        TabHost.TabSpec spec = host.newTabSpec("status").setIndicator("Status");
        this.getLayoutInflater().inflate(R.layout.onlinetstatus, host.getTabContentView(), true);
        spec.setContent(R.id.onlineTStatusLayout);
        host.addTab(spec);
        spec = host.newTabSpec("table").setIndicator("Tables");
        this.getLayoutInflater().inflate(R.layout.tablelist, host.getTabContentView(), true);
        spec.setContent(R.id.tableListLayout);
        host.addTab(spec);
        spec = host.newTabSpec("player").setIndicator("Players");
        this.getLayoutInflater().inflate(R.layout.playerlist, host.getTabContentView(), true);
        spec.setContent(R.id.playerListLayout);
        host.addTab(spec);
        spec = host.newTabSpec("room").setIndicator("Rooms");
        this.getLayoutInflater().inflate(R.layout.roomlist, host.getTabContentView(), true);
        spec.setContent(R.id.roomListLayout);
        host.addTab(spec);
        // The Tables tab starts selected and the status tab hidden. updateTournamentView reveals
        // the status tab when room.dealer becomes 1.
        host.setCurrentTab(1);
        host.getTabWidget().getChildAt(0).setVisibility(View.GONE);
        
        final LinearLayout statusView = (LinearLayout) findViewById(R.id.onlineTStatusLayout);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout item = (LinearLayout) inflater.inflate(R.layout.onlinetstatusview, null);
        // The status view is inflated and attached before the next-stage, help and participant
        // icons are looked up.
        statusView.addView(item);
        nextStageButton = (Button) findViewById(R.id.btnOnlineTNext);
        nextStageButton.setOnClickListener(this);
        helpButton = (Button) findViewById(R.id.btnOnlineTHelp);
        helpButton.setOnClickListener(this);
        
        addTableIcon = (ImageView) findViewById(R.id.participantAddIcon);
        addTableIcon.setOnClickListener(this);
        removeTableIcon = (ImageView) findViewById(R.id.participantMinusIcon);
        removeTableIcon.setOnClickListener(this);
        participantVisibilityIcon = (ImageView) findViewById(R.id.participantAreaVisibilityIcon);
        participantVisibilityIcon.setOnClickListener(this);
        participantsExpanded = true;
        
        tableLayout = (LinearLayout) host.findViewById(R.id.tableListLayout);
        ListView listView = (ListView) findViewById(R.id.tableListView);
        registerForContextMenu(listView);
        // tableRows is created and filled before the adapter is built, because the adapter is
        // given this same list. MenuItemAdapter mode 4 with five field keys shows each table row.
        tableRows = new ArrayList();   refreshTableList();
        String[] tableInfoFields = new String[] {"id", "status", "ns", "ew", "watchers"};
        int[] capacityViews = new int[] {R.id.tableListViewItemId, R.id.tableListViewItemStatus, R.id.tableListViewItemNS, R.id.tableListViewItemEW, R.id.tableListViewItemWatchers};
        tableAdapter = new MenuItemAdapter(this, tableRows, tableInfoFields, capacityViews, 4);
        listView.setAdapter(tableAdapter);
        listView.setOnItemClickListener(this);
        
        newTableButton = (Button) findViewById(R.id.btnNewTable);
        newTableButton.setOnClickListener(this);
        leaveTableButton = (Button) findViewById(R.id.btnLeaveTable);
        leaveTableButton.setOnClickListener(this);
        startGameButton = (Button) findViewById(R.id.btnStartGame);
        startGameButton.setOnClickListener(this);
        invitePlayerButton = (Button) findViewById(R.id.btnInvitePlayer);
        invitePlayerButton.setOnClickListener(this);
        // All four actions are disabled first, then updateButtonStates enables those that fit the
        // user's table state.
        disableActionButtons();
        updateButtonStates();
        
        playerLayout = (LinearLayout) host.findViewById(R.id.playerListLayout);
        listView = (ListView) findViewById(R.id.playerListView);
        // Same order as the table list: the player rows are filled before the adapter wraps them.
        playerRows = new ArrayList();   refreshPlayerList();
        String[] playerInfoFields = new String[] {"player", "status", "title"};
        int[] playerInfoViews = new int[] {R.id.playerListViewItemPlayer, R.id.playerListViewItemStatus, R.id.txtPlayerTitle};
        playerAdapter = new MenuItemAdapter(this, playerRows, playerInfoFields, playerInfoViews, 2);
        listView.setAdapter(playerAdapter);
        
        LinearLayout roomListLayout = (LinearLayout) host.findViewById(R.id.roomListLayout);
        updateMyRoomInfo();
        listView = (ListView) findViewById(R.id.roomListView);
        roomRows = new ArrayList();
        String[] roomInfoFields = new String[] {"id", "name", "desc"};
        int[] roomInfoViews = new int[] {R.id.roomListViewItemId, R.id.roomListViewItemName, R.id.roomListViewItemDesc};
        roomAdapter = new MenuItemAdapter(this, roomRows, roomInfoFields, roomInfoViews, 3);
        listView.setAdapter(roomAdapter);
        listView.setOnItemClickListener(this);
        refreshRoomButton = (Button) findViewById(R.id.btnRefreshRoom);
        refreshRoomButton.setOnClickListener(this);
        // The room list is refreshed after roomAdapter exists, so the notify call at its end
        // reaches the list view.
        refreshRoomList();
        
        // The refresh calls above survive a null connection because each one catches its own
        // exceptions. Here the screen tells the user and closes.
        if (app.serverClient.connection == null) {
            Toast.makeText(this, "Network session not found!", Toast.LENGTH_SHORT).show();
            leaveRoom();
        }
        
        // Text scaling runs last, after every view has been added.
        UiHelper.scaleActivityText(this);
        
    }
    
    
    
    /**
     * 响应玩家的按键和点击操作事件。
     */
    @Override public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation instead of closing: Yes goes to GameRoomDialogListener mode
        // 9, and No just closes the dialog. Returning true stops the default back handling.
        if (keyCode==KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(app.getString(R.string.prompt_confirm_title))
                    .setMessage(app.getString(R.string.prompt_server_disconnect))
                    .setPositiveButton("Yes", new GameRoomDialogListener(this, 9))
                    .setNegativeButton("No",null)
                    .show();
            
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // The three lists share this handler and are told apart by comparing parent with each list
        // view.
        if (parent == this.findViewById(R.id.tableListView)) {
            try {
                BridgeConnection connection = app.serverClient.connection;
                GameCache cache = connection.room;
                // In a room with dealer 1, a user who is not the creator and has a score below 100
                // gets no table dialog. Any exception in the check also returns.
                if (cache!=null && cache.dealer==1)
                if ( !cache.owner.isCreator(connection.self) )   if (app.serverClient.connection.self.score < 100)   return;
            }
            catch (Exception ex) {  return;  }
            // id is used as the index into tableRows. A null placeholder row would throw here.
            selectedTable = (String) ((HashMap) this.tableRows.get((int) id)).get("id");
            int nTableIndex = tableKey(selectedTable);
            if (nTableIndex == -1)   return;
            // A user already at a table gets no join/watch dialog.
            if ( app.serverClient.connection.self.channel != null )   return;
            ArrayList target = new ArrayList();
            target.add("Cancel");
            GameCache cache = app.serverClient.connection.room;
            if (nTableIndex!=-1 && cache!=null && cache.getSlot(nTableIndex)!=null) {
                String memberIndex = null;
                Channel tableChannel = cache.getSlot(nTableIndex);
                // A waiting table offers "Join" for each empty seat, and a playing table offers
                // "Watch" for each occupied seat with the player's name. Any other state leaves
                // only "Cancel". For example, a waiting table with seat 1 empty lists "Join " plus
                // Deal2.DIRECTIONS[1].
                if (tableChannel.state == 1)   memberIndex = "Join";
                else if (tableChannel.state == 2)   memberIndex = "Watch";
                if ( app.serverClient.connection.self.channel == null )
                for (int i=0; i<4; ++i) {
                    if ( "Join".equals(memberIndex) ) {
                        if (tableChannel.members[i] == null)   target.add(memberIndex + " " + Deal2.DIRECTIONS[i]);
                    }
                    else if ( "Watch".equals(memberIndex) ) {
                        if (tableChannel.members[i] != null)   target.add(memberIndex + " " + Deal2.DIRECTIONS[i] + " (" + tableChannel.members[i].label + ")");
                    }
                }
            }
            this.dialogItems = new String[target.size()];   target.toArray(this.dialogItems);
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle(selectedTable);
            // GameRoomDialogListener mode 11 receives the choice. The labels stay in dialogItems.
            builder1.setItems(dialogItems, new GameRoomDialogListener(this, 11));
            AlertDialog alert = builder1.create();
            alert.show();
        }
        else if (parent == this.findViewById(R.id.roomListView)) {
            // Elapsed whole seconds since the last switch. A switch 4 s ago shows "Operation needs
            // 6 seconds to ready.".
            int interval = (int) ((System.currentTimeMillis() - lastRoomSwitchTime) / 1000L);
            if (interval < roomSwitchDelay) {
                Toast.makeText(this, "Operation needs "+(roomSwitchDelay - interval)+" seconds to ready.", Toast.LENGTH_SHORT).show();
                return;
            }
            // The room number is stored before the confirm dialog opens. Mode 8 of
            // GameRoomDialogListener acts on it when OK is pressed.
            pendingRoomId = parseTableId( (String) ((HashMap) this.roomRows.get((int) id)).get("id") );
            if (pendingRoomId == -1)   return;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(app.getString(R.string.prompt_confirm_title));
            builder.setMessage(ByteUtils.replaceArg1(app.getString(R.string.prompt_switching_room), (String) ((HashMap) this.roomRows.get((int)id)).get("id")));
            builder.setPositiveButton(getString(R.string.ok), new GameRoomDialogListener(this, 8));
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
        else if ( scheduleDialog!=null && parent == scheduleDialog.findViewById(R.id.scheduleListView) ) {
            try {
                System.out.println("id="+ ((TextView) view.findViewById(R.id.txtScheduleId)).getText());
                // The schedule id is parsed from the tapped row's text and matched against
                // tnm.pending. The match becomes tnm.settings locally and the view is redrawn. No
                // packet is sent here, and a parse failure or no match leaves the dialog open.
                int scheduleId = Integer.parseInt( ((TextView) view.findViewById(R.id.txtScheduleId)).getText().toString() );
                final TournamentState tnm = app.serverClient.connection.room.owner;
                for (int i=0; i<tnm.pending.size(); ++i) {
                    if (((ScheduleInfo) tnm.pending.get(i)).schedule == scheduleId) {
                        scheduleDialog.dismiss();
                        tnm.settings = (ScheduleInfo) tnm.pending.get(i);
                        updateTournamentView();
                        return;
                    }
                }
            }
            catch (Exception ex) {  
                
            }
        }
    }
    /**
     * Handles taps on buttons, icons and the dynamically added seat and start-icon views. Fixed
     * widgets are matched first, then the rows of the incomplete-game and participant areas are
     * searched.
     */
    @Override public void onClick(View view) {
        if (view.equals(newTableButton)) {
            if ( !newTableButton.isEnabled() )   return;
            // Every table button is disabled before the request, so a second tap is ignored until
            // updateButtonStates enables them again.
            disableActionButtons();
            app.serverClient.connection.sendBytes(PacketWriter.buildTriplePacket((byte) 2, (byte) 1, (byte) 0, -1));
        }
        else if(view.equals(leaveTableButton)) {
            if ( !leaveTableButton.isEnabled() )   return;
            // Leaving needs a current table. The packet carries that table's id and is sent while
            // holding the channel's lock.
            if (app.serverClient.connection.self.channel==null)   return;
            disableActionButtons();
            synchronized (app.serverClient.connection.self.channel) {
                app.serverClient.connection.sendBytes(PacketWriter.buildTriplePacket((byte) -1, (byte) 0, (byte) 0, app.serverClient.connection.self.channel.id));
            }
        }
        else if (view.equals(startGameButton)) {
            if ( !startGameButton.isEnabled() )   return;
            startGameButton.setEnabled(false);
            // Only the start button is disabled here before asking the connection for the table
            // state.
            app.serverClient.connection.requestTableState();
        }
        else if (view.equals(invitePlayerButton)) {
            if ( !invitePlayerButton.isEnabled() )   return;
            showInvitePlayerDialog();
        }
        else if (view.equals(refreshRoomButton)) {
            // The button is disabled and GameRoomRunnable mode 1 is posted for 10 000 ms later,
            // before the room list request goes out.
            refreshRoomButton.setEnabled(false);
            view.getHandler().postDelayed( new GameRoomRunnable(this, 1), 10000L );
            app.serverClient.connection.sendRoomListRequest();
        }
        else if (view.equals(participantVisibilityIcon)) {
            final View participantsView = findViewById(R.id.onlineTParticipationArea);
            final ImageView visibilityIcon = (ImageView) findViewById(R.id.participantAreaVisibilityIcon);
            if (participantsExpanded) {
                participantsExpanded = false;
                participantsView.setVisibility(View.GONE);
                visibilityIcon.setImageResource(R.drawable.ic_white_expand);
            }
            else {
                participantsExpanded = true;
                participantsView.setVisibility(View.VISIBLE);
                visibilityIcon.setImageResource(R.drawable.ic_white_collapse);
            }
        }
        else if (view.equals(this.addTableIcon)) {
            // A table can be added while tableCount is below the last entry of tnm.scores. The
            // request is packet 1055 subtype 4 with +100. With scores ending in 8 and 8 tables,
            // only the toast appears. Null or empty scores also show the toast.
            try {
                final TournamentState tnm = app.serverClient.connection.room.owner;
                if (tnm.scores!=null && tnm.scores.length!=0 && tnm.tableCount()<tnm.scores[tnm.scores.length-1]) {
                    PacketBuffer buffer = new PacketBuffer(0, 3, 0);
                    buffer.resetCounts();
                    buffer.writeInt(app.serverClient.connection.room.tableId);
                    buffer.writeInt(app.serverClient.connection.self.id);
                    buffer.writeInt(100);
                    app.serverClient.connection.sendBytes(PacketWriter.buildPacketWithBytes(1055, (byte) 4, buffer));
                }
                else
                    Toast.makeText(this, "Maximum number of table reached, cannot add more!", Toast.LENGTH_SHORT).show();
            }
            catch (Exception ex) {}
        }
        else if (view.equals(this.removeTableIcon)) {
            // A table can be removed while tableCount is above scores[0], or above
            // maxParticipants/4 when there are no scores. With maxParticipants 16 that minimum is
            // 4 tables. The request is subtype 4 with -100.
            try {
                final TournamentState tnm = app.serverClient.connection.room.owner;
                if (tnm.tableCount()>(tnm.scores==null || tnm.scores.length==0 ? tnm.maxParticipants/4 : tnm.scores[0])) {
                    PacketBuffer buffer = new PacketBuffer(0, 3, 0);
                    buffer.resetCounts();
                    buffer.writeInt(app.serverClient.connection.room.tableId);
                    buffer.writeInt(app.serverClient.connection.self.id);
                    buffer.writeInt(-100);
                    app.serverClient.connection.sendBytes(PacketWriter.buildPacketWithBytes(1055, (byte) 4, buffer));
                }
                else
                    Toast.makeText(this, "Minimum number of table reached, cannot remove more!", Toast.LENGTH_SHORT).show();
            }
            catch (Exception ex) {}
        }
        else if (view.equals(nextStageButton)) {
            // Each stage gets its own next action. Stages 1, 3, 4, 5 and 6 act only for the
            // creator, and the confirm dialogs pass distinct GameRoomDialogListener modes per
            // button. Stage 8 opens the event result page with tnm.event.value. Stages 2 and 7 do
            // nothing.
            try {
                BridgeConnection connection = app.serverClient.connection;
                final TournamentState tnm = connection.room.owner;
                if (tnm.stage==0) {
                    // Stage 0 may advance when the free seats are no more than boardsLimit. With 3
                    // tables and boardsLimit 2, 10 participants give 12-10-2=0 and show the
                    // confirm dialog. 9 participants show the toast asking for 10.
                    if ( tnm.tableCount() * 4 - tnm.countParticipants() - tnm.boardsLimit <= 0 )   {
                        new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.prompt_confirm_title)
                                .setMessage(R.string.onlinet_move_to_select_schedule_stage)
                                .setPositiveButton(R.string.yes, new GameRoomDialogListener(this, 12))
                                .setNegativeButton(R.string.no, null)
                                .show();
                    }
                    else
                        Toast.makeText(this, "Not enough participants, you need at least "+(tnm.tableCount()*4 - tnm.boardsLimit)+"players!", Toast.LENGTH_SHORT).show();
                }
                else if (tnm.stage==1) {
                    // Stage 1 first asks the server for schedules (subtype 10) when none are
                    // known, then asks the creator to pick one, and only then offers to start play
                    // or reselect.
                    if ( !tnm.isCreator(connection.self) )   return;
                    if (tnm.pending == null) {
                        PacketBuffer buffer = new PacketBuffer(0, 1, 0);
                        buffer.resetCounts();
                        buffer.writeInt(app.serverClient.connection.room.tableId);
                        app.serverClient.connection.sendBytes(PacketWriter.buildPacketWithBytes(1055, (byte) 10, buffer));
                        return;
                    }
                    if (tnm.settings==null) {
                        showScheduleDialog();
                        return;
                    }
                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.prompt_confirm_title)
                            .setMessage(R.string.onlinet_move_to_play_stage)
                            .setPositiveButton(R.string.yes, new GameRoomDialogListener(this, 14))
                            .setNegativeButton(R.string.reselect, new GameRoomDialogListener(this, 13))
                            .show();
                }
                else if (tnm.stage==3) {
                    if ( !tnm.isCreator(connection.self) )   return;
                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.prompt_confirm_title)
                            .setMessage(R.string.onlinet_end_current_round)
                            .setPositiveButton(R.string.yes, new GameRoomDialogListener(this, 0))
                            .setNegativeButton(R.string.cancel, new GameRoomDialogListener(this, 15))
                            .show();
                }
                else if (tnm.stage==4) {
                    if ( !tnm.isCreator(connection.self) )   return;
                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.prompt_confirm_title)
                            .setMessage(R.string.onlinet_end_the_break)
                            .setPositiveButton(R.string.yes, new GameRoomDialogListener(this, 3))
                            .setNeutralButton(R.string.pause, new GameRoomDialogListener(this, 2))
                            .setNegativeButton(R.string.cancel,  new GameRoomDialogListener(this, 1))
                            .show();
                }
                else if (tnm.stage==5) {
                    if ( !tnm.isCreator(connection.self) )   return;
                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.prompt_confirm_title)
                            .setMessage(R.string.onlinet_end_the_pause)
                            .setPositiveButton(R.string.yes, new GameRoomDialogListener(this, 5))
                            .setNegativeButton(R.string.cancel,  new GameRoomDialogListener(this, 4))
                            .show();
                }
                else if (tnm.stage==6) {
                    if ( !tnm.isCreator(connection.self) )   return;
                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.prompt_confirm_title)
                            .setMessage(R.string.onlinet_end_the_completing)
                            .setPositiveButton(R.string.yes, new GameRoomDialogListener(this, 7))
                            .setNegativeButton(R.string.cancel,  new GameRoomDialogListener(this, 6))
                            .show();
                }
                else if (tnm.stage==8) {
                    Uri uri = Uri.parse("https://servlet.bridgehost.example/game/bridge/onlinet_event_result.jsp?event="+tnm.event.value);
                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                    startActivity(intent);
                }
            }
            catch (Exception ex) {
                
            }
        }
        else if (view.equals(helpButton)) {
            Uri uri = Uri.parse("https://www.bridgehost.example/game/webpage/bridge/onlinet_help.html");
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            startActivity(intent);
        }
        else {
            // No fixed widget matched, so the view is either an incomplete-game start icon or a
            // seat cell in the participant area.
            ViewGroup incompletedArea = (ViewGroup) findViewById(R.id.onlineTIncompletedArea);
            for (int i=0; i<incompletedArea.getChildCount(); ++i) {
                if ( incompletedArea.getChildAt(i).findViewById(R.id.incompletedStartIcon).equals(view) ) {
                    TextView txtPlayDateTime = (TextView) incompletedArea.getChildAt(i).findViewById(R.id.incompletedPlayDateTime);
                    try {
                        PacketBuffer buffer = new PacketBuffer(0, 4, 0);
                        buffer.resetCounts();
                        buffer.writeInt(app.serverClient.connection.room.tableId);
                        buffer.writeInt(app.serverClient.connection.self.id);
                        // The 64-bit play time is split into high and low 32-bit ints.
                        // 0x18A12345678 sends 0x18A and then 0x12345678. The icon is hidden after
                        // sending, so the same game cannot be requested twice from this row.
                        long playDateTime = (Long.parseLong(txtPlayDateTime.getText().toString()));
                        buffer.writeInt( (int) ((playDateTime >>>32) & 0xFFFFFFFFL) );
                        buffer.writeInt( (int) (playDateTime & 0xFFFFFFFFL) );
                        app.serverClient.connection.sendBytes(PacketWriter.buildPacketWithBytes(1055, (byte) 17, buffer));
                        view.setVisibility(View.GONE);
                    }
                    catch (Exception ex) {}
                    return;
                }
            }
            ViewGroup participantArea = (ViewGroup) findViewById(R.id.onlineTParticipationArea);
            for (int i=0; i<participantArea.getChildCount(); ++i) {
                if ( participantArea.getChildAt(i).findViewById(R.id.participantItemNorth).equals(view) )   {
                    onSeatClicked(i,0);
                    return;
                }
                else if ( participantArea.getChildAt(i).findViewById(R.id.participantItemSouth).equals(view) )   {
                    onSeatClicked(i,1);
                    return;
                }
                else if ( participantArea.getChildAt(i).findViewById(R.id.participantItemEast).equals(view) )   {
                    onSeatClicked(i,2);
                    return;
                }
                else if ( participantArea.getChildAt(i).findViewById(R.id.participantItemWest).equals(view) )   {
                    onSeatClicked(i,3);
                    return;
                }
            }
        }
        
    }
    /**
     * Sends the seat action that seatLabel's hint describes. In stage 0 it handles leave, join or
     * creator removal with packet 1055 subtype 6. The field order differs by action: leave writes
     * byte 2 before the name, while join and remove write the name before bytes 1 and 3. In stages
     * 3 to 6 the creator fills an empty seat through the picker, or clears a taken one with
     * subtype 19 and an empty name. Other cases send nothing.
     */
    public final void onSeatClicked(int tableIndex, int memberIndex) {
        int seatIndex = tableIndex*4+memberIndex;
        try {
            final TournamentState tournament = app.serverClient.connection.room.owner;
            synchronized (tournament) {
                PacketBuffer buffer = new PacketBuffer(0, 4, 1);
                buffer.resetCounts();
                final boolean owner = ByteUtils.containsByte(tournament.stage, (byte) 3, (byte) 4, (byte) 5, (byte) 6)
                        && tournament.creator.equals(app.serverClient.connection.self.label);
                if (tournament.stage==0) {
                    buffer.writeInt(app.serverClient.connection.room.tableId);
                    buffer.writeInt(tableIndex);
                    buffer.writeInt(memberIndex);
                    if (((String) tournament.participants.get(seatIndex)).equals(app.serverClient.connection.self.label)) {
                        buffer.writeByte((byte) 2);
                        buffer.writeString((String) tournament.participants.get(seatIndex));
                        app.serverClient.connection.sendBytes(PacketWriter.buildPacketWithBytes(1055, (byte) 6, buffer));
                    }
                    else if (((String) tournament.participants.get(seatIndex)).equals("")) {
                        if ( !tournament.containsParticipant(app.serverClient.connection.self.label) ) {
                            buffer.writeString(app.serverClient.connection.self.label);
                            buffer.writeByte((byte) 1);
                            app.serverClient.connection.sendBytes(PacketWriter.buildPacketWithBytes(1055, (byte) 6, buffer));
                        }
                    }
                    else if (tournament.creator.equals(app.serverClient.connection.self.label)) {
                        buffer.writeString((String) tournament.participants.get(seatIndex));
                        buffer.writeByte((byte) 3);
                        app.serverClient.connection.sendBytes(PacketWriter.buildPacketWithBytes(1055, (byte) 6, buffer));
                    }
                }
                else if (owner) {
                    // A seat index outside the participants list is not treated as empty.
                    boolean chosen = (seatIndex<0 || seatIndex>=tournament.participants.size()) ? false : "".equals(tournament.participants.get(seatIndex));
                    if (chosen) {
                        showSeatPlayerDialog(seatIndex);
                    }
                    else {
                        buffer.writeInt(app.serverClient.connection.room.tableId);
                        buffer.writeInt(seatIndex);
                        buffer.writeString((String) tournament.participants.get(seatIndex));
                        buffer.writeString("");
                        app.serverClient.connection.sendBytes(PacketWriter.buildPacketWithBytes(1055, (byte) 19, buffer));
                    }
                }
            }
        }
        catch (Exception ex) {}
    }
    
    
    /**
     * Closes the game and message screens, if they are open, before finishing this activity.
     */
    public final void leaveRoom() {
        if (app.netGameActivity!=null)   app.netGameActivity.closeAll();
        if (app.messageActivity!=null)   app.messageActivity.releaseAndFinish();
        finish();
    }
    public final void disableActionButtons() {
        newTableButton.setEnabled(false);
        leaveTableButton.setEnabled(false);
        startGameButton.setEnabled(false);
        invitePlayerButton.setEnabled(false);
    }
    /**
     * Enables buttons from the user's table state. In a room with dealer 1 all four stay disabled.
     * With no table only new is enabled, with a waiting table leave and invite are enabled, and at
     * a playing table all four are disabled. Exceptions leave the buttons as they were.
     */
    public final void updateButtonStates() {
        try {
            BridgeConnection connection = app.serverClient.connection;
            GameCache room = connection.room;
            if (room!=null && room.dealer == 1) {
                disableActionButtons();
                return;
            }
            Channel myTable = connection.self.channel;
            if (myTable == null) {
                newTableButton.setEnabled(true);
                leaveTableButton.setEnabled(false);
                startGameButton.setEnabled(false);
            }
            else if (myTable.state == 1) {
                newTableButton.setEnabled(false);
                leaveTableButton.setEnabled(true);
                invitePlayerButton.setEnabled(true);
            }
            else if (myTable.state == 2) {
                disableActionButtons();
            }
        }
        catch (Exception ex) {}
    }
}
