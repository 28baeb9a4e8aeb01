/*
 * Drives the tournament screen from the session object in app.soloSettings. onCreate creates that
 * session if it is missing, registers itself as the session's activity and wires the fixed buttons
 * to onClick. It then calls refreshPlayerInfo, refreshAvailableEvents and refreshMyEvents, which
 * clear and rebuild their views from the session's flags and event lists. Clicks on buttons and
 * rows go through onClick, which tells them apart by view identity, view id, button label or row
 * type, then opens a web page or a dialog, or calls playEvent. playEvent loads the event's boards
 * while holding the lock on the session's pending list, then starts the game screen, asks the
 * server for boards, or reports that every board is played and sends a JSON snapshot built by
 * prepareDebugState.
 */
package net.syribex.android.bridge.lorvedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.lorvedex.DailyStatusPanel;
import app.lorvedex.DealLoader;
import app.lorvedex.EventRecord;
import app.lorvedex.JoinClickListener;
import app.lorvedex.MenuClickListener;
import app.lorvedex.ServerRequest;
import app.lorvedex.LorveDexSession;

import app.ui.ActionClickListener;
import app.ui.BadgeRenderer;
import app.ui.DismissClickListener;
import app.ui.ForgotPasswordClickListener;
import app.ui.LoginClickListener;
import app.ui.SoloController;

import app.util.Base64Codec;
import app.util.ByteUtils;
import app.util.UiHelper;

import bridge.bidding.Contestant;
import bridge.bidding.Deal;
import bridge.bidding.Deal2;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.SoloGameActivity;
import net.syribex.android.free.bridge.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main LorveDex screen: the player header, the open events that can be joined, and the events the
 * player has joined. Views are rebuilt from app.soloSettings.
 */
public class LorveDexMainActivity extends Activity
implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * Application object cast in onCreate; its soloSettings field is the shared session that every
	 * refresh and click handler reads.
	 */
	public BridgeApp app;
	/**
	 * Container for open-event rows; refreshAvailableEvents empties it before re-adding one row
	 * per session entry, so rows never pile up across refreshes.
	 */
	public LinearLayout availableEventsLayout;
	/**
	 * Container for joined-event rows; its parent is also used to find the section title, which
	 * must be the sibling placed just before it.
	 */
	public LinearLayout myEventsLayout;
	/**
	 * Replaced by each showProgressDialog call, so it points only at the most recently created
	 * spinner.
	 */
	public ProgressDialog progressDialog;
	/**
	 * Panel built in onCreate and added to the contentPane view, which refreshPlayerInfo shows
	 * only to players who are neither logged in nor in an active session.
	 */
	public DailyStatusPanel contentPanel;
	/**
	 * At most one join dialog is kept; showJoinDialog dismisses the previous one before creating a
	 * new one.
	 */
	public Dialog tournamentDialog = null;
	
	/**
	 * add an event row to the ui
	 * @param eventRecord
	 */
	public final void addAvailableEvent(EventRecord eventRecord) {
		// Null entries in the session list are skipped, so a list with gaps still renders its
		// other rows.
		if (eventRecord == null) {
			return;
		}
		
		RelativeLayout rl = null;
		// Phase 5 rows use the DDR layout, whose help and rank views route back into onClick by
		// view id, because every DDR row carries its own copy of these views.
		if (eventRecord.phase == 5) {	// DDR event
			rl = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.ddravailableeventitem, null);
			rl.findViewById(R.id.ddrHelp).setOnClickListener(this);
			rl.findViewById(R.id.ddrRank).setOnClickListener(this);
			
		} else {
			// Every other phase uses the plain row layout; the eventId text written next is what
			// onClick later parses back to find the event.
			rl = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.solotavailableeventitem, null);
		}
		((TextView)rl.findViewById(R.id.eventId)).setText("" + eventRecord.eventKey);
		((TextView)rl.findViewById(R.id.eventDesc)).setText(eventRecord.subtitle + " (" + eventRecord.slot + " Boards)");
		((TextView)rl.findViewById(R.id.eventRequirements)).setText("Due on " + ByteUtils.formatDate(
				new Date(eventRecord.endTime.getTime()), "yyyy-MM-dd k:mm") + ";");
		// The whole row is clickable, and onClick treats a RelativeLayout that holds an eventId
		// view as a request to join that event.
		rl.setOnClickListener(this);
		
		this.availableEventsLayout.addView(rl);
		// Scaling runs after the row is attached, so the inflated row gets the same size
		// adjustment as the rest of the screen.
		UiHelper.applyScaling(rl);
	}
	
	/**
	 * add an event row to ui
	 * @param eventRecord
	 */
	public final void addMyEvent(EventRecord eventRecord) {
		// Same null guard as for open events; joined rows use the plain layout and add a
		// play/result button.
		if (eventRecord == null) {
			return;
		}
		
		RelativeLayout rl = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.solotavailableeventitem, null);
		((TextView)rl.findViewById(R.id.eventId)).setText("" + eventRecord.eventKey);
		((TextView)rl.findViewById(R.id.eventDesc)).setText(eventRecord.subtitle);
		
		// The requirements text reads "played" followed by "/slot". Played is the wins, plus as
		// many draws as still fit under the slot count.
		TextView eventReqView = (TextView)rl.findViewById(R.id.eventRequirements);
		String requirements = null;
		// When wins already equal the slot count, draws are left out. For example wins 8 and slot
		// 8 give "8".
		if (eventRecord.wins == eventRecord.slot) {
			requirements = String.valueOf(eventRecord.wins);
		} else {
			// Draws are capped so the total never passes the slot count. For example wins 3, draws
			// 2 and slot 4 give 5 > 4, so the text is "3+" plus (4 - 3), which makes "3+1".
			if (eventRecord.draws + eventRecord.wins > eventRecord.slot) {
				requirements = String.valueOf(eventRecord.wins) + "+" +
						String.valueOf(eventRecord.slot - eventRecord.wins);
			} else if (eventRecord.draws > 0) {
				// When the total fits, wins and draws are shown as they are. For example wins 3,
				// draws 1 and slot 8 give "3+1".
				requirements = String.valueOf(eventRecord.wins) + "+" +
						String.valueOf(eventRecord.draws);
			} else {
				// Without draws only the win count is shown.
				requirements = String.valueOf(eventRecord.wins);
			}
		}
		
		// The formatted due date is not used by this row; the text below shows time remaining
		// instead.
		ByteUtils.formatDate(new Date(eventRecord.endTime.getTime()), "yyyy-MM-dd k:mm");
		String descr = "";
		// Open events get a countdown in the largest whole unit; expired events replace the whole
		// text with " closed;".
		if (!eventRecord.isExpired()) {
			descr += " ";
			long diff = eventRecord.endTime.getTime() - System.currentTimeMillis();
			// One day is 86,400,000 ms. For example 90,000,000 ms left gives 90,000,000 /
			// 86,400,000 = 1, so the text is "1 day".
			if (diff >= 24 * 3600 * 1000) {
				long days = diff / (24 * 3600 * 1000);
				descr += String.valueOf(days) + " day" + (days >= 2 ? "s" : "");
			} else if (diff >= 3600 * 1000) {
				// Between one hour and one day, whole hours are shown. For example 7,200,000 ms
				// gives "2 hours", and the plural "s" is added from 2 upward.
				long hours = diff / (3600 * 1000);
				descr += String.valueOf(hours) + " hour" + (hours >= 2 ? "s" : "");
			} else if (diff >= 60 * 1000) {
				// Between one minute and one hour, whole minutes are shown. For example 59,999 ms
				// is below 60,000, so it falls to the seconds branch and gives "59 seconds".
				long minutes = diff / (60 * 1000);
				descr += String.valueOf(minutes) + " minute" + (minutes >= 2 ? "s" : "");
			} else if (diff > 0) {
				// Integer division truncates, so any value from 1 to 999 ms still gives "0
				// second".
				long seconds = diff / 1000;
				descr += String.valueOf(seconds) + " second" + (seconds >= 2 ? "s" : "");
			} else {
				// Zero or negative time left on an event that isExpired still calls open is shown
				// as "no time".
				descr += "no time";
			}
			descr += " left;";
		} else {
			descr = " closed;";
		}
		
		// For example wins 3, draws 1, slot 8 and 2 days left give "3+1/8 played; 2 days left;".
		eventReqView.setText(requirements + "/" + eventRecord.slot +
				" played;" + descr);
		
		// The button label is also the dispatch key in onClick. "result" opens the web results and
		// "play" calls playEvent. The "done" button is disabled and matches neither label.
		Button playButton = (Button)rl.findViewById(R.id.eventPlay);
		playButton.setVisibility(View.VISIBLE);
		// Results take priority: events flagged active or already expired show the result label
		// even if boards remain.
		if (eventRecord.active || eventRecord.isExpired()) {
			playButton.setText(R.string.result);
		} else if (eventRecord.draws + eventRecord.wins >= eventRecord.slot) {
			playButton.setEnabled(false);
			playButton.setText(R.string.done);
		}
		// The listener is set even on a disabled button; its label decides what onClick does.
		playButton.setOnClickListener(this);
		
		// Only the play button gets a listener; the row itself is not clickable, so onClick's row
		// branch only reaches open-event rows.
		this.myEventsLayout.addView(rl);
		UiHelper.applyScaling(rl);
	}
	
	/**
	 * Refresh the event rows in the ui
	 *
	 */
	public final void refreshAvailableEvents() {
		// Any failure, for example a null session, is printed and leaves the section as it was,
		// with no partial rebuild.
		try {
			LorveDexSession soloSettings = this.app.soloSettings;
			
			View availableEventsTitle = findViewById(R.id.soloCAvailEventTitle);
			View soloCButtonArea = findViewById(R.id.soloCButtonArea);
			
			// The button area depends on the session flag. With no session it is hidden; with a
			// session it is shown unless a phase 4 event still has boards to play.
			if (soloSettings.sessionActive) {
				// the button area is only shown when no open SoloC event is still to be played
				boolean pendingSoloC = false;
				// An event counts as pending when it is phase 4, not expired, not active and has
				// fewer wins than slots. The first match is enough, so the loop stops there.
				for (int i = 0; i < soloSettings.myEvents.size(); i++) {
					EventRecord eventRecord = (EventRecord)soloSettings.myEvents.get(i);
					if (eventRecord.phase == 4 &&
						!eventRecord.isExpired()) {
						if (!eventRecord.active) {
							if (eventRecord.wins < eventRecord.slot) {
								// This hides the title, but the loggedIn check below sets the
								// title's visibility afterwards in every case.
								availableEventsTitle.setVisibility(View.GONE);
								pendingSoloC = true;
								break;
							}
						}
					}
				}
				// Nothing here hides the area when a pending event exists; refreshMyEvents does
				// that while it adds rows.
				if (!pendingSoloC) {
					soloCButtonArea.setVisibility(View.VISIBLE);
				}
			} else {
				soloCButtonArea.setVisibility(View.GONE);
			}
			
			// This check runs last, so login state alone decides whether the open-events title is
			// shown.
			if (soloSettings.loggedIn) {
				availableEventsTitle.setVisibility(View.VISIBLE);
			} else {
				availableEventsTitle.setVisibility(View.GONE);
			}
			
			// The container is cleared before the session list is replayed, so removed or
			// reordered events show up correctly.
			this.availableEventsLayout.removeAllViews();
			for (int i = 0; i < soloSettings.availableEvents.size(); i++) {
				EventRecord eventRecord = (EventRecord)soloSettings.availableEvents.get(i);
				this.addAvailableEvent(eventRecord);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** 
	 * Get the player info and populate the form accordingly.
	 */
	public final void refreshPlayerInfo() {
		// Without a session there is nothing to show, so the header keeps whatever the layout or
		// an earlier refresh left in it.
		LorveDexSession soloSettings = this.app.soloSettings;
		if (soloSettings == null) {
			return;
		}
		
		// A player who is neither logged in nor in an active session sees the login prompt and the
		// status panel. Otherwise the header shows the player's name, rating, flag and badge.
		if (!soloSettings.loggedIn && !soloSettings.sessionActive) {
			((TextView)findViewById(R.id.txtPlayerName)).
				setText("No user information.");
			((TextView)findViewById(R.id.txtPlayerTitle)).
				setText("Please authenticate online.");
			
			((View)findViewById(R.id.imgPlayerFlag).getParent()).
				setVisibility(View.GONE);
			((View)findViewById(R.id.btnSoloTournamentPlayer).getParent()).
				setVisibility(View.VISIBLE);
			// The contentPane (status panel) and trophyArea visibilities are always opposite, so
			// only one of them is on screen at a time.
			findViewById(R.id.contentPane).setVisibility(View.VISIBLE);
			findViewById(R.id.trophyArea).setVisibility(View.GONE);
		} else {
			((TextView)findViewById(R.id.txtPlayerName)).
			setText(soloSettings.playerInfo.name);
			// Ratings that contain "master" in any letter case are shown in bold red through HTML
			// markup. For example count 1234 is shown as "1.234", because it is divided by 1000
			// and printed with three decimals in the default locale.
			if (soloSettings.playerInfo.rating.toLowerCase().contains("master")) {
				((TextView)findViewById(R.id.txtPlayerTitle)).
				setText(
							Html.fromHtml("<font color=#FF0000><b>" +
							soloSettings.playerInfo.rating + "</b></font> (" +
							String.format("%.3f", soloSettings.playerInfo.count / 1000.f) + ")"));
			} else {
				((TextView)findViewById(R.id.txtPlayerTitle)).
				setText(soloSettings.playerInfo.rating +
				" (" +
				String.format("%.3f", soloSettings.playerInfo.count / 1000.f) + ")");
			}
			
			// A real flag value is loaded through the app's flag loader. The "--" value gets the
			// bitmap that loadFlagBitmap returns for it, and the image keeps its old picture when
			// that bitmap is null.
			if (!"--".equals(soloSettings.playerInfo.score)) {
				this.app.loadFlagIntoImageView(this, (ImageView)findViewById(R.id.imgPlayerFlag), soloSettings.playerInfo.score);
			} else {
				Bitmap bitmap = this.app.loadFlagBitmap("--");
				if (bitmap != null) {
					((ImageView)findViewById(R.id.imgPlayerFlag)).setImageBitmap(bitmap);
				}
			}
			// The badge image is drawn from the player's rank value each time the header
			// refreshes.
			Bitmap badgeBitmap = BadgeRenderer.createBadgeBitmap(soloSettings.playerInfo.rank);
			((ImageView)findViewById(R.id.imgLevel)).setImageBitmap(badgeBitmap);
			((View)findViewById(R.id.imgPlayerFlag).getParent()).
				setVisibility(View.VISIBLE);
			((View)findViewById(R.id.btnSoloTournamentPlayer).getParent()).
				setVisibility(View.GONE);
			
			// Logged-in players get the trophy strip instead of the status panel.
			findViewById(R.id.contentPane).setVisibility(View.GONE);
			findViewById(R.id.trophyArea).setVisibility(View.VISIBLE);
			
			// trophy counts from the cached player record
			LorveDexSession soloSettings2 = this.app.soloSettings;
			// The session is read again before the trophy counts are filled in; a null here stops
			// the refresh after the header is drawn.
			if (soloSettings2 == null) {
				return;
			}
			
			LinearLayout trophyArea = (LinearLayout)findViewById(R.id.trophyArea);
			try {
				// Counts come from the cached JSON text. They are written only if its result is
				// "success" and its player equals the current username, so a cache left by another
				// account is ignored.
				JSONObject jb = new JSONObject(LorveDexSession.playerTopRecordCache);
				if ("success".equals(jb.getString("result"))) {
					String player = jb.getString("player");
					if (!ByteUtils.isEmpty(player) &&
						player.equals(soloSettings2.username)) {
						// Child 1 shows the count stored under lorvedex_w and child 3 the count
						// under lorvedex_d, each prefixed with "x". Missing keys leave that label
						// unchanged.
						if (jb.has("lorvedex_w")) {
							((TextView)trophyArea.getChildAt(1)).setText("x" + jb.getInt("lorvedex_w"));
						}
						
						if (jb.has("lorvedex_d")) {
							((TextView)trophyArea.getChildAt(3)).setText("x" + jb.getInt("lorvedex_d"));
						}
					}
				}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * fill the my events 
	 */
	public final void refreshMyEvents() {
		// As with the open events, any exception is printed and the method stops where it failed.
		try {
			LorveDexSession soloSettings = this.app.soloSettings;
			
			// The section title is taken as the sibling just before myEventsLayout in its parent,
			// so the layout must keep that order.
			ViewGroup vg = (ViewGroup)this.myEventsLayout.getParent();
			int myEventsIndex = vg.indexOfChild(this.myEventsLayout);
			View myEventsTitle = vg.getChildAt(myEventsIndex - 1);
			if (soloSettings.loggedIn) {
				myEventsTitle.setVisibility(View.VISIBLE);
			} else {
				myEventsTitle.setVisibility(View.GONE);
			}
			
			// Rows are rebuilt from scratch from the session's joined events.
			this.myEventsLayout.removeAllViews();
			for (int i = 0; i < soloSettings.myEvents.size(); i++) {
				EventRecord eventRecord = (EventRecord)soloSettings.myEvents.get(i);
				// The row is added first, then the same pending test as in refreshAvailableEvents
				// decides whether to hide the button area.
				this.addMyEvent(eventRecord);
				// an open SoloC event still to be played hides the button area
				if (eventRecord.phase == 4 &&
					!eventRecord.isExpired()) {
					if (!eventRecord.active) {
						if (eventRecord.wins < eventRecord.slot) {
							// A missing button area is ignored, so a failure here does not stop
							// the remaining rows.
							try {
								findViewById(R.id.soloCButtonArea).setVisibility(View.GONE);
							} catch (Exception e) {}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * show join event dialog for specified event
	 * @param eventId
	 */
	public final void showJoinDialog(int eventId) {
		// Returns with no dialog when there is no session or the id is not among the open events.
		LorveDexSession soloSettings = this.app.soloSettings;
		if (soloSettings == null) {
			return;
		}
		
		// The event is looked up in availableEvents, because this dialog is opened only from
		// open-event rows.
		EventRecord evt = EventRecord.findById(soloSettings.availableEvents, eventId);
		if (evt == null) {
			return;
		}
		
		// Any earlier join dialog is dismissed first, so at most one stays on screen and the field
		// always holds the newest.
		if (this.tournamentDialog != null) {
			this.tournamentDialog.dismiss();
		}
		
		this.tournamentDialog = new Dialog(this);
		this.tournamentDialog.setTitle("Tournament");
		this.tournamentDialog.setContentView(R.layout.jointournamentdialog);
		
		//set text contents
		((TextView)this.tournamentDialog.findViewById(R.id.eventDesc)).setText(evt.subtitle);
	       
		// add button listeners
		Button btnJoin = (Button) this.tournamentDialog.findViewById(R.id.btnJoin);
		// Joining is handed to the listener together with the event and session; this method only
		// builds and shows the dialog.
		btnJoin.setOnClickListener(new JoinClickListener(this, evt, soloSettings));
		
		Button btnCancel = (Button) this.tournamentDialog.findViewById(R.id.btnCancel);
		// Cancel is handled by a shared listener given this activity and the code 10.
		btnCancel.setOnClickListener(new ActionClickListener(this, 10));
		
		this.tournamentDialog.show();
	}
	
	public final void showProgressDialog() {
        // A new spinner is created on each call; whoever dismisses it must use this field, which
        // holds only the newest one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(this.getString(R.string.downloading) + "...");
        // The user can cancel the spinner with the back key without waiting for the download.
        progressDialog.setCancelable(true);
        progressDialog.show();
    }
	
	/**
	 * Plays the given event: DDR events open the DDR screen, other events
	 * start the solo game or request new boards from the server.
	 * 
	 * @param eventId
	 */
	public final void playEvent(int eventId) {
		// Playing needs a session and the event stored in the local database; without either, the
		// tap does nothing.
		LorveDexSession soloSettings = this.app.soloSettings;
		
		if (soloSettings == null) {
			return;
		}
		
		// The event is read from the database here, while the board setup below reads the copy in
		// myEvents.
		EventRecord eventRecord = soloSettings.database.loadEvent(eventId);
		if (eventRecord == null) {
			return;
		}
		
		// Phase 5 events skip local boards: the DDR screen is opened, and when a session is active
		// the current DDR state is requested in the background.
		if (eventRecord.phase == 5) {	// DDR event
			if (UiHelper.isNetworkConnected(this.app)) {
				// A loader is created only when none exists, so an earlier game state is kept.
				if (this.app.gameState == null) {
					this.app.gameState = new DealLoader();
				}
				LorveDexSession customSession = this.app.soloSettings;
				
				//must use explicit start up activity...
				Intent intent = new Intent();
				// The DDR screen is started before the state request is sent, so the reply can
				// arrive after that screen has opened.
				intent.setClass(LorveDexMainActivity.this, DDRActivity.class);
				this.startActivity(intent);
				
				// request the current online DDR state
				int eventKey = eventRecord.eventKey;
				String player = eventRecord.label;
				BridgeApp sessionApp = customSession.app;
				// The request is sent only if the device is online and the session is active;
				// otherwise the DDR screen opens without it.
				if (UiHelper.isNetworkConnected(sessionApp) && customSession.sessionActive) {
					StringBuilder sb = new StringBuilder();
					sb.append("dataclass=get_ddr_state");
					customSession.appendAuthParams(sb);
					// The request carries the event key and the record's label as the player
					// value, after the auth parameters.
					sb.append("&event=" + eventKey).append("&player=" + player);
					(new Thread(new ServerRequest(sessionApp, sb.toString()))).start();
				}
			} else {
				// Offline devices get only this message; the DDR screen is not opened.
				Toast.makeText(this, "Device is offine.", Toast.LENGTH_SHORT).show();
			}
			// DDR handling ends here, so none of the board logic below applies to phase 5.
			return;
		}
		
		// These flags record which branch was taken so that one outcome is chosen at the end:
		// boards done, download started, game started, or offline.
		boolean activity_to_start = false;
		int id = 0;
		boolean sync_ok = false;
		boolean all_boards_played = false;
		
		// The current event, its boards and its unplayed decks are set together while holding the
		// lock on pendingResults, so other code that holds that lock sees a consistent set.
		synchronized(soloSettings.pendingResults) {
			soloSettings.currentEvent = EventRecord.findById(soloSettings.myEvents, eventId);
			// Boards are loaded by the event's capacity value together with the username.
			soloSettings.currentBoards = soloSettings.database.loadSoloResults(
				soloSettings.currentEvent.capacity,	//deck_set...
				soloSettings.username
			);
			
			// Decks not yet played are collected into pendingResults for the current event and its
			// loaded boards.
			soloSettings.database.loadUnplayedDecks(
				soloSettings.pendingResults, soloSettings.currentEvent, soloSettings.currentBoards
			);
		}
		
		//if 1st game isn't done yet, fall through directly
		Contestant firstUnfinished = Contestant.firstUnfinished(soloSettings.currentBoards);
		// Finished results are sent before a branch is chosen, whichever path follows.
		soloSettings.sendPlayResults(soloSettings.currentBoards);
		// Order matters. An unfinished board resumes first; next comes a downloaded unplayed deck;
		// then a full board count means the event is done; otherwise new boards are requested if
		// online.
		if (firstUnfinished != null) {
			//first game still not played....
			SoloController sc = new SoloController(soloSettings.app, 0, (byte) 100);
			// Seat 0 gets a solo controller before the game screen starts, which receives the
			// value 0 as its "id" extra.
			soloSettings.app.seatPlayers[0] = sc;
			activity_to_start = true;
			id = 0;
		} else if (soloSettings.pendingResults.size() > 0) {
			SoloController sc = new SoloController(soloSettings.app, 0, (byte) 100);
			soloSettings.app.seatPlayers[0] = sc;
			activity_to_start = true;
			id = 0;
		} else if (soloSettings.currentBoards.size() == soloSettings.currentEvent.slot) {
			all_boards_played = true;
			
			String dbgState = prepareDebugState();
			// The snapshot is logged even when it is null, so the log always records this step.
			Log.d("DebugTrace", dbgState != null ? dbgState : "Trace is null");
			if (UiHelper.isNetworkConnected(soloSettings.app)
					&& (soloSettings.sessionActive || soloSettings.loggedIn)) {
				// A null snapshot (see prepareDebugState) is not sent.
				if (dbgState != null) {
					try {
						StringBuilder sb = new StringBuilder();
						sb.append("dataclass=send_debug_state");
						soloSettings.appendAuthParams(sb);
						// The trace is prefixed, compressed, Base64-encoded and then URL-encoded
						// so it can travel as a query value; any failure is logged and playing
						// goes on.
						sb.append("&trace=" +
								URLEncoder.encode(Base64Codec.encode(ByteUtils.deflate("bridgehub:" + dbgState)))
						).append("&cs=checksum");
						
						// The request runs on its own thread, so the UI does not wait for the
						// network.
						ServerRequest svrReq = new ServerRequest(soloSettings.app, sb.toString());
						(new Thread(svrReq)).start();
					} catch (Exception ex) {
						Log.e("sendDebugState", "Failed to send debug trace", ex);
					}
				}
			}
		} else if (UiHelper.isNetworkConnected(soloSettings.app)) {
			// Message code 5 goes to the session handler before the board request is sent.
			Message msg = Message.obtain();
			msg.what = 5;
			soloSettings.handler.sendMessage(msg);
			
			// Phase 2 events with at least 32 wins pass -1 as the third argument; all others pass
			// 0.
			if (soloSettings.currentEvent != null &&
				soloSettings.currentEvent.phase == 2 &&
				soloSettings.currentEvent.wins >= 32) {
				soloSettings.requestEventDeck(eventId, 0, -1);
			} else {
				soloSettings.requestEventDeck(eventId, 0, 0);
			}
			// Marks that a download started, so no activity or offline message follows.
			sync_ok = true;
		}
		
		// Exactly one outcome is shown. If no branch matched, the device is offline with no local
		// boards.
		if (all_boards_played) {
			Toast.makeText(this, "All boards played!", Toast.LENGTH_SHORT).show();
		} else if (sync_ok) {
			// new boards are being requested from the server
		} else if (activity_to_start) {
			// The game screen reads seat 0, which was set above, and the "id" extra.
			Intent intent = new Intent();
			intent.setClass(this, SoloGameActivity.class);
			intent.putExtra("id", id);
			this.startActivity(intent);
		} else {
			Toast.makeText(this, "Device is offline, unable to download new boards!", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Builds a JSON snapshot of the current event's client state for the
	 * send_debug_state request.
	 *
	 * Includes:
	 * - event state
	 * - finished & unfinished board summaries
	 * - bidding / play sequences
	 * - unsynced boards
	 * - free/pending boards
	 * - network connectivity
	 *
	 * @return serialized JSON state, or null if it could not be built
	 */
	private String prepareDebugState() {
	    // The snapshot ties together the current event, its loaded boards and the pending decks
	    // that playEvent set up. Key names are what the receiving request reads, and several
	    // differ from the field names.
	    JSONObject traceData;

	    try {
	        final LorveDexSession soloSettings = this.app.soloSettings;
	        // Without loaded boards there is no snapshot, and playEvent then skips sending.
	        if (soloSettings.currentBoards == null) {
	            return null;
	        }

	        traceData = new JSONObject();
	        traceData.put("dataclass", "lorvedex_trace_client_state");
	        traceData.put("bug_des", "7/8 Unsynchronized bug.");
	        // currentEvent is read without a null check, so a missing event ends in the catch
	        // below and returns null.
	        traceData.put("event_id", soloSettings.currentEvent.eventKey);
	        traceData.put("player", soloSettings.username);
	        // deck_set comes from the event's capacity field, the same value that playEvent passed
	        // when it loaded the boards.
	        traceData.put("deck_set", soloSettings.currentEvent.capacity);
	        traceData.put("board_total", soloSettings.currentEvent.slot);
	        traceData.put("record_count", soloSettings.currentBoards.size());

	        // ---- Board Completion Metrics ----
	        int finishedCount = 0;
	        if (soloSettings.currentBoards != null) {
	            for (Contestant cont : soloSettings.currentBoards) {
	                if (cont.finished) finishedCount++;
	            }
	        }
	        // A board counts as finished only when its finished flag is true.
	        traceData.put("finished_count", finishedCount);

	        int sentCount = 0;
	        if (soloSettings.currentBoards != null) {
	            for (Contestant cont : soloSettings.currentBoards) {
	                // sentToServer is the sent flag here: "Y" is counted as sent and "N" is
	                // listed as unsynced below. A board with any other value falls into neither
	                // group.
	                if ("Y".equals(cont.sentToServer)) sentCount++;
	            }
	        }
	        // Only boards whose sentToServer value is "Y" count as sent.
	        traceData.put("sent_count", sentCount);

	        // Connectivity is checked again at build time, so the value reflects the moment the
	        // snapshot was taken.
	        traceData.put("network_status",
	                UiHelper.isNetworkConnected(soloSettings.app) ? "CONNECTED" : "OFFLINE");

	        traceData.put("sync_triggered", true);

	        // ---- Event Metadata ----
	        traceData.put("event_code", soloSettings.currentEvent.title);
	        // Metadata is copied as stored; start and end times are written with their own
	        // toString form, or null when unset.
	        traceData.put("event_description", soloSettings.currentEvent.subtitle);

	        traceData.put("event_start",
	                soloSettings.currentEvent.startTime != null
	                    ? soloSettings.currentEvent.startTime.toString() : null);

	        traceData.put("event_end",
	                soloSettings.currentEvent.endTime != null
	                    ? soloSettings.currentEvent.endTime.toString() : null);

	        // In org.json, putting null removes the key, so event_remarks never appears in the
	        // output.
	        traceData.put("event_remarks", null);
	        traceData.put("event_posted", soloSettings.currentEvent.active);
	        traceData.put("event_join_date", soloSettings.currentEvent.updatedAt);
	        // The event counters go under different key names: wins under event_played_total,
	        // losses under event_played_local and draws under event_played_unsyn.
	        traceData.put("event_played_total", soloSettings.currentEvent.wins);
	        traceData.put("event_played_local", soloSettings.currentEvent.losses);
	        traceData.put("event_played_unsyn", soloSettings.currentEvent.draws);
	        traceData.put("event_level", soloSettings.currentEvent.pending);
	        traceData.put("event_max_mp", soloSettings.currentEvent.retries);
	        traceData.put("event_mp_percent", soloSettings.currentEvent.progress);
	        traceData.put("event_rank", soloSettings.currentEvent.position);
	        traceData.put("event_rank_percent", soloSettings.currentEvent.weight);

	        // ---- Finished Boards ----
	        JSONArray finishedBoards = new JSONArray();
	        // Finished boards list only their contract, declarer, tricks and sync flag, without
	        // bidding or play.
	        for (Contestant finishedBoard : soloSettings.currentBoards) {
	            if (!finishedBoard.finished) continue;

	            JSONObject board = new JSONObject();
	            board.put("deck_no", finishedBoard.deckNo);
	            board.put("contract", finishedBoard.level);
	            board.put("declarer", finishedBoard.declarer);
	            board.put("tricks", finishedBoard.tricks);
	            board.put("sent_to_server", finishedBoard.sentToServer);
	            board.put("game_ended", finishedBoard.finished);

	            finishedBoards.put(board);
	        }
	        traceData.put("played_games", finishedBoards);

	        // ---- Unfinished Boards (with bid/play extraction) ----
	        JSONArray unfinishedBoards = new JSONArray();
	        // Unfinished boards also carry a timestamp and, when one is available, the bidding and
	        // the cards played so far.
	        for (Contestant unfinishedBoard : soloSettings.currentBoards) {
	            if (unfinishedBoard.finished) continue;

	            JSONObject board = new JSONObject();
	            board.put("deck_no", unfinishedBoard.deckNo);
	            // The creation time is formatted with the US locale so the digits and pattern do
	            // not depend on the device language.
	            board.put("rec_date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
	                    Locale.US).format(unfinishedBoard.createdAt));
	            board.put("deck_set", unfinishedBoard.getDeckSet());
	            board.put("contract", unfinishedBoard.level);
	            board.put("declarer", unfinishedBoard.declarer);

	            // The board's in-memory deal is used first. Without one, the database fills a
	            // fresh Deal2, and the bg block is left out when that lookup returns false.
	            Deal2 deal = unfinishedBoard.deal;
	            if (deal == null) {
	                deal = new Deal2();
	                if (!soloSettings.database.fillDupResult(unfinishedBoard.getDeckSet(),
	                        unfinishedBoard.deckNo, unfinishedBoard.createdAt, deal)) {

	                    deal = null;
	                }
	            }

	            if (null != deal) {
	                JSONObject bg = new JSONObject();
	                // bg holds the auction text and the played-cards text taken from the deal.
	                bg.put("bid_sequence", deal.auctionString());
	                bg.put("play_sequence", deal.describePlayed());
	                board.put("bg", bg);
	            }

	            board.put("sent_to_server", unfinishedBoard.sentToServer);
	            board.put("game_ended", unfinishedBoard.finished);
	            unfinishedBoards.put(board);
	        }
	        traceData.put("unplayed_games", unfinishedBoards);

	        // ---- Unsynced Boards ----
	        JSONArray unsynced = new JSONArray();
	        // Boards whose flag is exactly "N" are listed by deck number as unsynced.
	        for (Contestant cont : soloSettings.currentBoards) {
	            if ("N".equals(cont.sentToServer)) {
	                unsynced.put(cont.deckNo);
	            }
	        }
	        traceData.put("unsynced_deck_nos", unsynced);

	        // ---- Pending / Free Boards ----
	        JSONArray freeBoards = new JSONArray();
	        // Each pending deck is listed with the current event's key, even though the deck
	        // object has no event of its own.
	        for (Deal deal : soloSettings.pendingResults) {
	            JSONObject fb = new JSONObject();
	            fb.put("deck_no", deal.deckNo);
	            fb.put("deck_set", deal.deckSet);
	            fb.put("event_id", soloSettings.currentEvent.eventKey);
	            freeBoards.put(fb);
	        }
	        traceData.put("free_boards", freeBoards);

	        // ---- Final Serialized Output ----
	        return traceData.toString();

	    } catch (Exception ex) {
	        // Any failure is logged and turned into null, so playEvent never fails because of the
	        // snapshot.
	        Log.e("prepareDebugState", "Error building debug trace", ex);
	        return null;
	    }
	}

	/**
	 * Fixed buttons are matched by comparing against findViewById. Per-row views, which repeat,
	 * are matched by id, by button label, or by being a RelativeLayout row that holds an eventId.
	 */
	@Override
	public void onClick(View v) {
		// The login dialog is filled with the stored player name and, when saving is enabled, the
		// stored password after it is passed back through encodeOrDecode.
		if (v.equals(this.findViewById(R.id.btnSoloTournamentPlayer))) {
			Dialog loginDialog = new Dialog(this);
			loginDialog.setContentView(R.layout.login_dialog);
			loginDialog.setTitle("Player Authentication");
			
			Button loginB = (Button) loginDialog.findViewById(R.id.btnLogin);
	        Button cancelB = (Button) loginDialog.findViewById(R.id.btnCancel);
	        EditText username = (EditText) loginDialog.findViewById(R.id.txtUsername);
	        EditText pwd = (EditText) loginDialog.findViewById(R.id.txtPassword);
	        TextView forgotPwdLink = (TextView) loginDialog.findViewById(R.id.forgotPasswordWebLink);
	        
	        if (BridgeApp.lorveDexPlayer != null) {
	        	username.setText(BridgeApp.lorveDexPlayer);
	        }
	        if (BridgeApp.savePasswordFlag && BridgeApp.lorveDexPassword != null) {
	        	pwd.setText(ByteUtils.encodeOrDecode(BridgeApp.lorveDexPassword, false));
	        }
	        // Login, cancel and forgot-password actions are handled by listeners; the dialog is
	        // passed along so they can close it.
	        loginB.setOnClickListener(new LoginClickListener(this, username, pwd, loginDialog, 1) );
	        cancelB.setOnClickListener(new DismissClickListener(loginDialog, 2) );
	        forgotPwdLink.setOnClickListener(
	        		new ForgotPasswordClickListener(this, loginDialog, 1));
			
			loginDialog.show();
		} else if (v == this.findViewById(R.id.btnLorveDexNew)) {
        	Uri uri = Uri.parse("https://servlet.bridgehub.example/member-reg.jsp");
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} else if (v == this.findViewById(R.id.soloCRank)) {
			String url = "https://servlet.bridgehub.example/get-ranking.jsp?game_type=10004&query_mode=top";
			Uri uri = Uri.parse(url);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} else if (v == this.findViewById(R.id.btnLorveDexHelp)) {
			Uri uri = Uri.parse("https://www.bridgehub.example/game/webpage/bridge/lorvedex_help.html");
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} else if (v == this.findViewById(R.id.myIcon)) {
			// The player-options menu is offered only to logged-in players; otherwise the tap is
			// ignored.
			LorveDexSession soloSettings = this.app.soloSettings;
			if (soloSettings == null) {
				return;
			}
			
			if (!soloSettings.loggedIn) {
				return;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.player_options));

            String[] items = new String[] { 
            		getString(R.string.cancel),
            		getString(R.string.my_bridge_profile), 
            		getString(R.string.my_tour_records),
            		getString(R.string.logout)
            };
            // The listener gets code 2 and handles the four items by position, with cancel first.
            builder.setItems(items, new MenuClickListener(this, 2));
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
		} else if (v == this.findViewById(R.id.soloCButtonArea)) {
			
			// The confirm dialog's OK button goes to a listener with code 1; cancel just closes
			// the dialog.
			LorveDexSession soloSettings = this.app.soloSettings;
			if (soloSettings == null) {
				return;
			}
			
			AlertDialog alertDialog = new AlertDialog.Builder(this)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setTitle(R.string.soloc)
		    .setMessage(R.string.soloc_j_prompt)
		    .setPositiveButton(R.string.ok, new MenuClickListener(this, 1))
		    .setNegativeButton(R.string.cancel, null)
		    .show();
		} else if (v == this.findViewById(R.id.soloCHelp)) {
			Uri uri = Uri.parse("https://www.bridgehub.example/game/webpage/bridge/soloc_help.html");
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} else if (v.getId() == R.id.ddrHelp) {
			Uri uri = Uri.parse("https://www.bridgehub.example/game/webpage/bridge/ddr_help.html");
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} else if (v.getId() == R.id.ddrRank) {
			// The ranking page gets the device's time zone ID, URL-encoded as UTF-8; encoding
			// errors are ignored and nothing opens.
			TimeZone timezone = TimeZone.getDefault();
			try {
				String url = "https://servlet.bridgehub.example/game/bridge/ddr_ranking.jsp?tz=" +
					URLEncoder.encode(timezone.getID(), "UTF-8");
				Uri uri = Uri.parse(url);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (Exception ex) {
				
			}
		} else if (v instanceof Button && getString(R.string.play).equals(((Button)v).getText().toString())) {
			//get the event id by searching back
			TextView eventIdView = (TextView)((View)v.getParent()).findViewById(R.id.eventId);
			int eventId = 0;
			try {
				eventId = Integer.parseInt(eventIdView.getText().toString());
				this.playEvent(eventId);
			} catch (Exception ex) {
				Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
			}
		} else if (v instanceof Button && getString(R.string.result).equals(((Button)v).getText().toString())) {
			//get the event id by searching back
			TextView eventIdView = (TextView)((View)v.getParent()).findViewById(R.id.eventId);

			// The result page depends on the event's phase and needs the event in myEvents; the
			// username and time zone are URL-encoded.
			TimeZone timezone = TimeZone.getDefault();
			int eventId = 0;
			try {
				eventId = Integer.parseInt(eventIdView.getText().toString());
				EventRecord eventRecord = EventRecord.findById(this.app.soloSettings.myEvents, eventId);
				if (eventRecord == null) {
					return;
				}
				
				// DDR events (phase 5) open the DDR player page, and other events open the LorveDex
				// result page. The event must be in myEvents, otherwise nothing happens.
				String url = "https://servlet.bridgehub.example/game/bridge/" +
					(eventRecord.phase == 5 ? "ddr_event_player" : "lorvedex_player_result") + 
					".jsp?event=" + eventId + 
					"&player=" + URLEncoder.encode(this.app.soloSettings.username, "UTF-8") +
					"&tz=" + URLEncoder.encode(timezone.getID(), "UTF-8");
				Uri uri = Uri.parse(url);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (Exception ex) {
				
			}
		} else if (v instanceof RelativeLayout && v.findViewById(R.id.eventId) != null) {
			// Joining needs a connection, so offline taps get a toast and no dialog.
			if (UiHelper.isNetworkConnected(this.app)) {
				TextView eventIdView = (TextView)v.findViewById(R.id.eventId);
				int eventId = 0;
				try {
					eventId = Integer.parseInt(eventIdView.getText().toString());
					// Only open-event rows have a click listener on the row, so the id here always
					// comes from the open-events list.
					this.showJoinDialog(eventId);
				} catch (Exception ex) {
					Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, "Device must be online to join a tournament", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object holds the session that survives this activity. A new session is
		// created only when none exists.
		this.app = (BridgeApp)getApplicationContext();
		LorveDexSession soloSettings = this.app.soloSettings;
		if (soloSettings == null) {
			this.app.soloSettings = new LorveDexSession(this.app);
		}
		
		soloSettings = this.app.soloSettings;
		if (soloSettings != null) {
			// The session keeps a reference to this activity, which other code can use to refresh
			// the screen.
			soloSettings.activity = this;
		}
		
		setContentView(R.layout.solotmain);
		this.setTitle(this.getString(R.string.solo_tournament));
		
		// These seven fixed views share onClick; per-row views are wired when their rows are
		// added.
		this.findViewById(R.id.btnSoloTournamentPlayer).setOnClickListener(this);
		this.findViewById(R.id.btnLorveDexNew).setOnClickListener(this);
		this.findViewById(R.id.btnLorveDexHelp).setOnClickListener(this);
		this.findViewById(R.id.myIcon).setOnClickListener(this);
		this.findViewById(R.id.soloCButtonArea).setOnClickListener(this);
		this.findViewById(R.id.soloCRank).setOnClickListener(this);
		this.findViewById(R.id.soloCHelp).setOnClickListener(this);
		
		// The status panel is added to contentPane before the first refresh, which decides whether
		// that pane is visible.
		contentPanel = new DailyStatusPanel(this);
		((ViewGroup)this.findViewById(R.id.contentPane)).addView(contentPanel.rootView);
		
		// Both containers must be found before the refresh calls below, which add rows to them.
		this.availableEventsLayout = (LinearLayout)findViewById(R.id.availableEvents);
		this.myEventsLayout = (LinearLayout)findViewById(R.id.myEvents);
		
		// Scaling is applied to the inflated layout before the refreshes; rows added later are
		// scaled one by one.
		UiHelper.applyScalingToActivity(this);
		this.refreshPlayerInfo();
		this.refreshAvailableEvents();
		this.refreshMyEvents();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
	    // The menu items are inflated once here; onPrepareOptionsMenu decides which are shown each
	    // time.
	    MenuInflater inflater = this.getMenuInflater();
	    inflater.inflate(R.menu.lorvedex_option_menu, menu);
	    return true;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int pos, long id) {
	}
	
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// On back, unsent results are pushed when a session is active. Failures are ignored, and
		// the key is still passed on for normal back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	LorveDexSession soloSettings = this.app.soloSettings;
			
			try {
				if (soloSettings.sessionActive) {
					soloSettings.sendUnsentResults();
				}
			} catch (Exception ex) {
				
			}
		}
		return super.onKeyDown(keyCode, event);
    }

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// The profile and records pages take the username encoded with Uri.encode; with no session
		// the call fails before any page opens.
		switch (item.getItemId()) {
		case R.id.lorvedex_bridge_profile:
			{
				Uri uri = Uri.parse("https://servlet.bridgehub.example/game/bridge/bridge-profile.jsp?player=" + Uri.encode(this.app.soloSettings.username));
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
			break;
		case R.id.lorvedex_my_tour_records:
			{
				Uri uri = Uri.parse("https://servlet.bridgehub.example/game/bridge/lorvedex_player.jsp?player=" + Uri.encode(this.app.soloSettings.username));
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
			break;
		case R.id.lorvedex_logout:
			// Logout asks for confirmation first, and a yes goes to a listener with code 0.
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.prompt_confirm_title)
			.setMessage(R.string.prompt_logout_session)
			.setPositiveButton("Yes", new MenuClickListener(this, 0))
			.setNegativeButton("No", null)
			.show();
			
			break;
		case R.id.lorvedex_help:
        	Uri uri = Uri.parse("https://www.bridgehub.example/game/webpage/bridge/lorvedex_help.html");
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			break;
		default:
			break;
		}
	    // Every item is also passed to the superclass, whose result is returned.
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem bridgeProfile = menu.findItem(R.id.lorvedex_bridge_profile);
		MenuItem myTourRecords = menu.findItem(R.id.lorvedex_my_tour_records);
		MenuItem logout = menu.findItem(R.id.lorvedex_logout);
		
		// All three account items start hidden and are shown again only when a session exists and
		// the player is logged in.
		bridgeProfile.setVisible(false);
		myTourRecords.setVisible(false);
		logout.setVisible(false);

		LorveDexSession soloSettings = this.app.soloSettings;
		if (soloSettings != null &&
			soloSettings.loggedIn) {
			bridgeProfile.setVisible(true);
			myTourRecords.setVisible(true);
			logout.setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	

}
