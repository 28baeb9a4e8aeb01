/*
 * Shows the player's duplicate pairs in a list and lets them add a pair, delete one, or invite
 * another player into one. Every request goes to the server as a sized packet of type 1049, and a
 * sub-code selects the action: 13 fetches the list, 12 adds, 14 invites and 25 deletes. Replies
 * come back through setPairRow, which fills the row maps that MenuItemAdapter renders. The add,
 * invite and delete-confirm panels replace the list by switching view visibility. selectedPosition
 * decides which row the delete and invite buttons act on. release() detaches every listener and
 * clears the references.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import bridge.bidding.SessionInfo;
import net.syribex.android.bridge.GameRoomActivity;
import net.syribex.android.free.bridge.R;
import app.util.ByteUtils;
import app.util.Entity;
import app.util.PacketBuffer;
import app.util.PacketWriter;

public final class DupPairDialog extends Dialog 
							  implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	public GameRoomActivity activity = null;
	/**
	 * One HashMap per pair, shared with the list adapter, with keys id, rank, name, imp, leader,
	 * player0, player1 and members. Only rank, name, imp and members are bound to views.
	 */
	public final LinkedList rows = new LinkedList();
	public ListView listView = null;
	public MenuItemAdapter adapter = null;
	/**
	 * Stays at -1 while no row is selected. Any value other than -1 is a position in the adapter.
	 */
	public int selectedPosition = -1;
	
	public Spinner playerSpinner = null;
	/**
	 * Labels of the other players in the room, kept sorted with no duplicates. This list backs the
	 * invite spinner.
	 */
	public final LinkedList playerNames = new LinkedList();
	
	public DupPairDialog(final Context context) {
		super(context);
		
		// The context must be a GameRoomActivity, or this cast throws a ClassCastException.
		activity = (GameRoomActivity)context;
		setTitle(R.string.dup_pair);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.duppairmaindialog);
        listView = (ListView)findViewById(R.id.dupPairListView);
        adapter = new MenuItemAdapter(activity, rows, 
            new String[] { "rank", "name", "imp", "members" }, 
            new int[] { R.id.dupPairRank, R.id.dupPairName, R.id.dupPairIMP, 
                R.id.dupPairMembers });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        
        ((ImageButton)findViewById(R.id.btnDupPairDsmiss)).setOnClickListener(new ActionClickListener(this, 2));
        findViewById(R.id.btnDupPairRank).setOnClickListener(this);
        findViewById(R.id.btnDupPairHelp).setOnClickListener(this);
        findViewById(R.id.btnDupPairAdd).setOnClickListener(this);
        findViewById(R.id.btnDupPairDelete).setOnClickListener(this);
        findViewById(R.id.btnDupPairInvite).setOnClickListener(this);
        findViewById(R.id.btnDupPairAddOk).setOnClickListener(this);
        findViewById(R.id.btnDupPairAddCancel).setOnClickListener(this);
        findViewById(R.id.btnDupPairInviteOk).setOnClickListener(this);
        findViewById(R.id.btnDupPairInviteCancel).setOnClickListener(this);
        findViewById(R.id.btnDupPairDeleteOk).setOnClickListener(this);
        findViewById(R.id.btnDupPairDeleteCancel).setOnClickListener(this);
        setOnCancelListener(new GameCancelListener(this, 0));
		// Delete and invite stay hidden until a row is selected, because both act on the selected
		// pair.
		findViewById(R.id.btnDupPairDelete).setVisibility(View.GONE);
		findViewById(R.id.btnDupPairInvite).setVisibility(View.GONE);
		playerSpinner = (Spinner)findViewById(R.id.spnDupPairPlayerList);
		
		// Initialize the inviting player selection spinner contents with the other known players, sorted by name.
		try {
			// If no room is cached, playerNames stays empty and the spinner has nothing to offer.
			GameCache gc = activity.app.serverClient.connection.room;
			if (gc != null) {
				// The room cache stays locked while its entries map is iterated.
				synchronized(gc) {
					Set entries = gc.entries.entrySet();
					Map.Entry cur = null;
					java.util.Iterator it = entries.iterator();
					ChatUser pinfo = null;
					String name = null;
					while (it.hasNext()) {
						cur = (Map.Entry)it.next();
						// Null values are skipped, and so is the user's own entry, which is
						// matched by reference.
						if ((pinfo = (ChatUser)cur.getValue()) != null && 
								pinfo != activity.app.serverClient.connection.self) {
							name = pinfo.label;
							// Each label goes in by insertion sort. With [Ann, Cal], adding Bob
							// passes Ann, stops at Cal because Cal > Bob, and inserts at index 1.
							// Adding Ann again hits the equal case and breaks, so no duplicate is
							// stored.
							for (int i = 0; true; i++) {
								if (i >= playerNames.size()) {
									playerNames.add(name);
									break;
								}
								if (((String)playerNames.get(i)).compareTo(name) == 0)
									break;
								else if (((String)playerNames.get(i)).compareTo(name) > 0) {
									playerNames.add(i, name);
									break;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Leave the list as it is when the player data is unavailable.
		}
		// This local adapter shadows the field of the same name. The field still refers to the
		// MenuItemAdapter for the pair list.
		ArrayAdapter adapter = new ArrayAdapter<String>(activity,
                R.layout.spinner_item_white, playerNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        playerSpinner.setAdapter(adapter);
        playerSpinner.setSelection(0);
        
		// The dialog is shown before the list request is sent. If the send fails, only a toast
		// appears and the dialog stays open.
		show();
		
		try {
			// Request the pair list of this player.
			PacketBuffer dat = new PacketBuffer(1, 1, 1);
			dat.resetCounts();
			// The list request carries a leading byte 1 and then the user's own label.
			dat.writeByte((byte)1);
			dat.writeString(activity.app.serverClient.connection.self.label);
	    	activity.app.serverClient.connection.sendBytes(PacketWriter.buildSizedPacket(1049, (byte)13, (byte)0, dat));
		}
		catch (Exception e) {
			Toast.makeText(activity, "Unable to get Pairs information.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Maps a SessionInfo into a row: kind becomes id, minScore becomes the rank text, eventName
	 * becomes name, maxScore becomes the IMP text, southName becomes leader, and siteName and
	 * northName become player0 and player1. With replace set, the row with the same name is
	 * overwritten; otherwise, or when no row matches, the row is appended. Only the rows list
	 * changes here.
	 */
	public final void setPairRow(final SessionInfo info, final boolean replace) {
		
		int index = replace ? indexOfName(info.eventName) : -1;
        HashMap item = new HashMap();
        item.put("id", Integer.toString(info.kind));
        item.put("rank", "Rank#" + info.minScore);
        item.put("name", info.eventName);
        item.put("imp", "IMP: " + info.maxScore);
        item.put("leader", info.southName);
        item.put("player0", info.siteName);
        item.put("player1", info.northName);
        // The marker character is put before whichever member equals the leader. For leader Ann,
        // siteName Ann and northName Bob, members reads as marker, Ann, then ",Bob".
        item.put("members", (info.southName.equals(info.siteName) ? "\u272A" : "") + info.siteName 
       	 + "," + (info.southName.equals(info.northName) ? "\u272A" : "") + info.northName);
		if (index == -1)
			rows.add(item);
		else
			rows.set(index, item);
	}
	
	/**
	 * Call this last. Afterwards listView, adapter and activity are null, so the methods that use
	 * them would fail.
	 */
	public final void release() {
		listView.setAdapter(null);
		listView.setOnItemClickListener(null);
		findViewById(R.id.btnDupPairDsmiss).setOnClickListener(null);
		findViewById(R.id.btnDupPairHelp).setOnClickListener(null);
		findViewById(R.id.btnDupPairRank).setOnClickListener(null);
		findViewById(R.id.btnDupPairAdd).setOnClickListener(null);
		findViewById(R.id.btnDupPairDelete).setOnClickListener(null);
		findViewById(R.id.btnDupPairInvite).setOnClickListener(null);
		findViewById(R.id.btnDupPairAddOk).setOnClickListener(null);
		findViewById(R.id.btnDupPairAddCancel).setOnClickListener(null);
		findViewById(R.id.btnDupPairInviteOk).setOnClickListener(null);
		findViewById(R.id.btnDupPairInviteCancel).setOnClickListener(null);
		findViewById(R.id.btnDupPairDeleteOk).setOnClickListener(null);
		findViewById(R.id.btnDupPairDeleteCancel).setOnClickListener(null);
		setOnCancelListener(null);
		listView = null;
		adapter = null;
		activity = null;
	}
	
	/**
	 * Searches linearly and returns the first row whose name matches, or null. Each row needs a
	 * non-null name, or equals throws.
	 */
	public final HashMap findRowByName(final String name) {
		for (int i=0; i < rows.size(); i++) {
			if (((String)((HashMap)rows.get(i)).get("name")).equals(name))
				return (HashMap)rows.get(i);
		}
		return null;
	}
	
	/**
	 * Uses the same search as findRowByName but returns the index, or -1. setPairRow relies on
	 * this to decide between replace and append.
	 */
	public final int indexOfName(final String name) {
		for (int i = 0; i < rows.size(); i++) {
			if (((String)((HashMap)rows.get(i)).get("name")).equals(name))
				return i;
		}
		return -1;
	}
	
	/**
	 * Brings the list back after the delete confirmation and refreshes the action buttons for the
	 * current selection.
	 */
	public final void showPairList() {
        findViewById(R.id.viewConfirmDelete).setVisibility(View.GONE);
		findViewById(R.id.dupPairListView).setVisibility(View.VISIBLE);
		findViewById(R.id.btnDupPairAdd).setVisibility(View.VISIBLE);
		updateButtons();
	}
	
	public final void hideInviteView() {
		findViewById(R.id.btnDupPairAdd).setVisibility(View.VISIBLE);
		findViewById(R.id.dupPairListView).setVisibility(View.VISIBLE);
		findViewById(R.id.viewDupPairAdd).setVisibility(View.GONE);
		findViewById(R.id.viewDupPairInvite).setVisibility(View.GONE);
		updateButtons();
	}
	
	/**
	 * Shows delete for any selected row. Invite is shown only when the user is the row's leader
	 * and at least one member slot is empty. Errors such as a missing connection are swallowed and
	 * leave the buttons as they were.
	 */
	public final void updateButtons() {
		if (selectedPosition == -1)
			return;
		HashMap row = (HashMap)adapter.getItem(selectedPosition);
		if (row == null)
			return;
		try {
			findViewById(R.id.btnDupPairDelete).setVisibility(View.VISIBLE);
			if (activity.app.serverClient.connection.self.label.equals(row.get("leader"))) {
				if (ByteUtils.isEmpty((String)row.get("player0")) || ByteUtils.isEmpty((String)row.get("player1")))
					findViewById(R.id.btnDupPairInvite).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.btnDupPairInvite).setVisibility(View.GONE);
			}
			else
				findViewById(R.id.btnDupPairInvite).setVisibility(View.GONE);
		}
		catch (Exception except) {}
	}
	
    @Override
    public final void onClick(final View source) {
    	String name = null;
    	PacketBuffer dat = null;
    	HashMap item = null;
    	
    	// The rank button is tested in its own if. The else-if chain that follows, starting with
    	// help, handles the other buttons.
    	if (source.equals(findViewById(R.id.btnDupPairRank))) {
    		Uri url = Uri.parse("https://servlet.cardgame.example/bridge-pair-rank-overall.jsp");
			Intent i = new Intent(Intent.ACTION_VIEW, url);
			activity.startActivity(i);
    	}
    	
    	if (source.equals(findViewById(R.id.btnDupPairHelp))) {
    		Uri url = Uri.parse("https://www.cardgame.example/game/webpage/bridge/duppair_help.html");
			Intent i = new Intent(Intent.ACTION_VIEW, url);
			activity.startActivity(i);
    	}
    	else if (source.equals(findViewById(R.id.btnDupPairAdd))) {
    		findViewById(R.id.btnDupPairAdd).setVisibility(View.GONE);
    		findViewById(R.id.dupPairListView).setVisibility(View.GONE);
    		findViewById(R.id.viewDupPairAdd).setVisibility(View.VISIBLE);
    	}
    	else if (source.equals(findViewById(R.id.btnDupPairAddOk))) {
    		// The name is normalized with SessionInfo.normalizeKey and written back into the
    		// field, so the user sees the form that will be sent.
    		name = SessionInfo.normalizeKey(((EditText)findViewById(R.id.txtDupPairAddName)).getText().toString());
    		((EditText)findViewById(R.id.txtDupPairAddName)).setText(SessionInfo.normalizeKey(name));
    		
    		// An empty name after normalization only shows a toast, and the add panel stays open.
    		if (name.length() == 0) {
    			Toast.makeText(activity, R.string.dup_pair_name_empty, Toast.LENGTH_SHORT).show();
    		}
    		else {
    			try {
    				// Ask the server to add a new pair by this name.
    				dat = new PacketBuffer(1, 1, 1);
    				dat.resetCounts();
    				dat.writeString(name);
    		    	// A send failure shows a toast and keeps the panel open. The list only
    		    	// changes through setPairRow.
    		    	activity.app.serverClient.connection.sendBytes(PacketWriter.buildSizedPacket(1049, (byte)12, (byte)0, dat));
    			}
    			catch (Exception e) {
    				Toast.makeText(activity, "Unable to add Pair.", Toast.LENGTH_SHORT).show();
    				return;
    			}
    			// The add panel closes only after the send succeeded, because a failure returns
    			// early above.
    			findViewById(R.id.viewDupPairAdd).setVisibility(View.GONE);
    			findViewById(R.id.dupPairListView).setVisibility(View.VISIBLE);
    			findViewById(R.id.btnDupPairAdd).setVisibility(View.VISIBLE);
    		}
    	}
    	else if (source.equals(findViewById(R.id.btnDupPairAddCancel))) {
    		findViewById(R.id.viewDupPairAdd).setVisibility(View.GONE);
    		findViewById(R.id.dupPairListView).setVisibility(View.VISIBLE);
    		findViewById(R.id.btnDupPairAdd).setVisibility(View.VISIBLE);
    	}
    	else if (source.equals(findViewById(R.id.btnDupPairInvite))) {
    		// Invite does nothing without a selection. It fills the prompt with the pair name and
    		// swaps the list for the invite panel.
    		if (selectedPosition == -1)
    			return;
    		item = (HashMap)adapter.getItem(selectedPosition);
    		name = (String)item.get("name");
    		((TextView)findViewById(R.id.txtDupPairInviteAsk)).setText(
    				ByteUtils.replaceArg1(activity.app.getString(R.string.dup_pair_invite_ask), name));
    		findViewById(R.id.btnDupPairAdd).setVisibility(View.GONE);
    		findViewById(R.id.btnDupPairDelete).setVisibility(View.GONE);
    		findViewById(R.id.btnDupPairInvite).setVisibility(View.GONE);
    		findViewById(R.id.dupPairListView).setVisibility(View.GONE);
    		findViewById(R.id.viewDupPairAdd).setVisibility(View.GONE);
    		findViewById(R.id.viewDupPairInvite).setVisibility(View.VISIBLE);
    	}
    	else if (source.equals(findViewById(R.id.btnDupPairInviteOk))) {
    		// Uses the selection made when the invite panel was opened.
    		item = (HashMap)adapter.getItem(selectedPosition);
    		name = (String)item.get("name");
    		String toname = null;
    		try {
        		toname = ((Spinner)findViewById(R.id.spnDupPairPlayerList)).getSelectedItem().toString();
    		}
    		catch (Exception e) {} // Throws when no player is selected.
    		if (toname != null) {
            	try {
            		GameCache gc = activity.app.serverClient.connection.room;
            		Entity toent = null;
            		
            		// The invitee is found by label in the room cache. If no entity matches,
            		// nothing is sent, but the panel still closes below.
            		if ((toent = gc.findByName(toname)) != null) {
        				dat = new PacketBuffer(1, 1, 1);
        				dat.resetCounts();
        				// Field order is own id, target id, target label, pair name.
        				dat.writeInt(activity.app.serverClient.connection.self.id);
        				item = findRowByName(name);
        				dat.writeInt(toent.id);
        				dat.writeString(toent.label);
        				dat.writeString(name);
        				activity.app.serverClient.connection.sendBytes(PacketWriter.buildSizedPacket(1049, (byte)14, (byte)0, dat));
            		}
            	}
            	catch (Exception e) {}
        		// The invite panel closes even when the send threw, because that exception is
        		// swallowed.
        		hideInviteView();
    		}
    		else
    			activity.app.serverClient.showHighlight("No player selected.");
    	}
    	else if (source.equals(findViewById(R.id.btnDupPairInviteCancel)))
    		hideInviteView();
    	else if (source.equals(findViewById(R.id.btnDupPairDelete))) {
    		if (selectedPosition == -1)
    			return;
    		// Delete puts the pair name into the confirmation text and hides the list and the
    		// action buttons until the user confirms or cancels.
    		item = (HashMap)adapter.getItem(selectedPosition);
    		name = (String)item.get("name");
    		((TextView)findViewById(R.id.txtDupPairDelete)).setText(
    				ByteUtils.replaceArg1(activity.app.getString(R.string.dup_pair_delete_confirm), name));
    		findViewById(R.id.btnDupPairDelete).setVisibility(View.GONE);
    		findViewById(R.id.btnDupPairInvite).setVisibility(View.GONE);
    		findViewById(R.id.btnDupPairAdd).setVisibility(View.GONE);
    		findViewById(R.id.dupPairListView).setVisibility(View.GONE);
    		findViewById(R.id.viewConfirmDelete).setVisibility(View.VISIBLE);
    	}
    	else if (source.equals(findViewById(R.id.btnDupPairDeleteOk))) {
    		// The row is fetched again by name, and its "id" string (from SessionInfo.kind) is
    		// parsed back to an int. Field order is own id, own label, id, name.
    		item = (HashMap)adapter.getItem(selectedPosition);
    		name = (String)item.get("name");
    		try {
    			item = findRowByName(name);
    			if (item != null) {
    				dat = new PacketBuffer(1, 1, 1);
    				dat.resetCounts();
    				dat.writeInt(activity.app.serverClient.connection.self.id);
    				dat.writeString(activity.app.serverClient.connection.self.label);
    				// The id string was built from SessionInfo.kind in setPairRow. A non-numeric
    				// value throws here and the request is not sent.
    				dat.writeInt(Integer.parseInt((String)item.get("id")));
    				dat.writeString(name);
    		    	activity.app.serverClient.connection.sendBytes(PacketWriter.buildSizedPacket(1049, (byte)25, (byte)0, dat));
    			}
    		}
    		catch (Exception e) {}
    		// The list is restored whether or not the request went out. Rows change only when
    		// setPairRow is called later.
    		showPairList();
    	}
    	else if (source.equals(findViewById(R.id.btnDupPairDeleteCancel)))
    		showPairList();
    }
    
    @Override
    public final void onItemClick(final AdapterView parent, final View clickedView, 
    		final int position, final long id) {
    	
    	// Tapping the selected row again clears the selection and hides the buttons that need one.
    	if (selectedPosition == position) {
			listView.setItemChecked(position, false);
			selectedPosition = -1;
			findViewById(R.id.btnDupPairDelete).setVisibility(View.GONE);
			findViewById(R.id.btnDupPairInvite).setVisibility(View.GONE);
    	}
    	else {
    		selectedPosition = position;
    		// The row is looked up by the name shown in the tapped view, not by position. If no
    		// row has that name, the buttons stay unchanged.
    		String name = ((TextView)clickedView.findViewById(R.id.dupPairName)).getText().toString();
    		HashMap item = findRowByName(name);
    		if (item == null)
    			return;
    		try {
    			findViewById(R.id.btnDupPairDelete).setVisibility(View.VISIBLE);
    			// Applies the same leader and empty-slot rule as updateButtons, checked against
    			// the row that was tapped.
    			if (activity.app.serverClient.connection.self.label.equals(item.get("leader"))) {
    				if (ByteUtils.isEmpty((String)item.get("player0")) || ByteUtils.isEmpty((String)item.get("player1")))
    					findViewById(R.id.btnDupPairInvite).setVisibility(View.VISIBLE);
    				else
    					findViewById(R.id.btnDupPairInvite).setVisibility(View.GONE);
    			}
    			else
    				findViewById(R.id.btnDupPairInvite).setVisibility(View.GONE);
    		}
    		catch (Exception except) {}
    	}
    }
}
