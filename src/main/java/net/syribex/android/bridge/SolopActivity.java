/*
 * Shows a solo bridge player's saved record and current match, and exchanges match data with a
 * remote servlet. The record is a JSON string kept in BridgeApp.spareString and mirrored to the
 * "soloPRecord" preference: onResume reads it, onPause writes it back through saveRecord, and
 * updateViews renders it. Boards and results come from BridgeDbAdapter under set id -995. A status
 * code drives the flow: "IP" becomes "GC" once every board is finished, and "GC" becomes "GCS"
 * when the result is posted. The Load button (fetchGame) and the Play button (SoloGameActivity)
 * are enabled in opposite states.
 */
package net.syribex.android.bridge;

import app.util.Base64Codec;
import app.util.BridgeDbAdapter;
import app.util.ByteUtils;
import app.util.UiHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.render.CardImages;

import app.ui.ActionClickListener;
import app.ui.ActionClickListener2;
import app.ui.DismissClickListener;
import app.ui.LinkAccountClickListener;
import app.ui.ServerRequestTask;
import app.ui.SoloController;
import app.ui.SoloDeviceClickListener;

import bridge.bidding.Deal2;
import bridge.bidding.Contestant;
import bridge.bidding.Deal;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

import net.syribex.android.free.bridge.R;

import org.json.JSONObject;

public class SolopActivity extends Activity implements View.OnClickListener {
	
	public static final int ZERO = 0;
	
	public BridgeApp app;
	/**
	 * Database adapter opened in onCreate and closed and nulled in onDestroy; every set-scoped
	 * call in this class uses set id -995.
	 */
	public BridgeDbAdapter engine = null;
	
	/**
	 * Filled from Secure.ANDROID_ID in onCreate and sent as the id in every server request.
	 */
	public String userId = "";
	
	public String title = null;
	/**
	 * -1 lies outside 1..20, so setLevelText shows the unknown string until a record supplies a
	 * level.
	 */
	public short level = -1;
	public int rating = 1500;
	public int masterPoints = 0;
	public int matchesPlayed = 0;
	public int matchesWon = 0;
	public int event;
	public String opp;
	public String oppTitle;
	public short oppLevel;
	public int oppRating;
	public int imp;
	/**
	 * The default of 10 makes the result label read "Drew".
	 */
	public int vp = 10;
	
	public int boardQty = 0;
	public int gamesPlayed = 0;
	
	/**
	 * Status code that decides which views are visible and which button is enabled; in "UI" the
	 * profile labels show the unknown string.
	 */
	public String status = "UI";
	
	/**
	 * Milliseconds since the epoch of the last request, used for the 5-second resend and reload
	 * throttles.
	 */
	public long lastSentTime = 0;
	public long lastResetTime = 0;
	
	/**
	 * Suit bitmaps, indexed by strain, used in place of coloured symbols when
	 * BridgeApp.suitRendering is off.
	 */
	public final ImageSpan[] levelSpans = new ImageSpan[4];
	
	/**
	 * Transfer-device dialog, built once and reused on later menu picks until dismissDialog drops
	 * it.
	 */
	public Dialog tsfDialog = null;
	/**
	 * Backing list of the spinner adapter built in the transfer dialog, so filling this list
	 * changes what the spinner offers.
	 */
	public final ArrayList linkDevices = new ArrayList();
	public final ArrayList linkDeviceNames = new ArrayList();
	
	public ArrayAdapter linkDeviceAdapter = null;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        
        
		app = (BridgeApp)getApplication();
		
		engine = new BridgeDbAdapter(app, 3);
        engine.open();
        
        ContentResolver res = app.getContentResolver();
        userId = Secure.getString(res, Secure.ANDROID_ID);
        
        this.setContentView(R.layout.solopmain);
        
        if (!BridgeApp.suitRendering) {
        	// Bitmap side is 0.9 of the bidding text size in pixels, e.g. 20 px text gives 18 px
        	// squares.
        	float unitSize = 0.9f * UiHelper.spToPx(BridgeApp.biddingTextSize, this);
			// Spans are only built when suit rendering is off, the same case in which setLevelText
			// reads them.
			for (byte s = 0; s < 4; s++) {
				if (levelSpans[s] == null) {
					levelSpans[s] = new ImageSpan(this, CardImages.createSuitBitmap(s, (int)unitSize, (int)unitSize, CardImages.suitColors[s]), ImageSpan.ALIGN_BASELINE);
				}
			}
        }
        
        UiHelper.applyScalingToActivity(this);
        
        findViewById(R.id.solopLoad).setOnClickListener(this);
        findViewById(R.id.solopPlay).setOnClickListener(this);
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		boolean loadDb = false;
		
		// The cached record is reused only if it parses and has all six profile keys; otherwise it
		// is reloaded from the preference.
		if (!ByteUtils.isEmpty(BridgeApp.spareString)) {
			try {
				JSONObject obj = new JSONObject(BridgeApp.spareString);
				
				if (!obj.has("title") || !obj.has("level") || !obj.has("rating") || !obj.has("masterPoint") || !obj.has("matchPlayed") || !obj.has("matchWon")) {
					loadDb = true;
				}
			}
			catch (Exception ex) {
				loadDb = true;
			}
		}
		else {
			loadDb = true;
		}
		
		if (loadDb) {
			BridgeApp.spareString = app.getApplicationContext().getSharedPreferences("PrefFile", 0).getString("soloPRecord", null);
		}
		
		// Load record
		try {
			// If a key is missing, getString or getInt throws part way, so the fields set before
			// it keep their new values and the rest, status included, keep their old ones.
			JSONObject obj = new JSONObject(BridgeApp.spareString);
			
			title = obj.getString("title");
			level = (short)obj.getInt("level");
			rating = obj.getInt("rating");
			masterPoints = obj.getInt("masterPoint");
			matchesPlayed = obj.getInt("matchPlayed");
			matchesWon = obj.getInt("matchWon");
			
			event = obj.getInt("event");
			opp = obj.getString("opp");
			oppTitle = obj.getString("oppTitle");
			oppLevel = (short)obj.getInt("oppLevel");
			oppRating = obj.getInt("oppRating");
			imp = obj.getInt("imp");
			vp = obj.getInt("vp");
			
			if (obj.has("status")) {
				status = obj.getString("status");
			}
			else {
				status = "RS";
			}
			
			if (obj.has("lastSentDateTime")) {
				// saveRecord stores these times as strings; getLong converts the string form back
				// to a long.
				lastSentTime = obj.getLong("lastSentDateTime");
			}
			else {
				lastSentTime = 0;
			}
			
			if (obj.has("lastResetDateTime")) {
				lastResetTime = obj.getLong("lastResetDateTime");
			}
			else {
				lastResetTime = 0;
			}
		} catch (Exception e) {}
		
		countBoards();
		
		// Once finished results reach the board count, the match moves from "IP" to "GC" and the
		// preference copy is marked too.
		if ("IP".equals(status) && gamesPlayed == boardQty) {
			status = "GC";
			
			markGameCompleted(app);
		}
		
		updateViews();
		
		// Send the result when the game is completed. Allow 5 seconds between resend requests
		try {
			// "GC" posts straight away; "GCS" re-posts only when more than 5000 ms have passed
			// since lastSentTime.
			if ("GC".equals(status) || ("GCS".equals(status) && (System.currentTimeMillis() - lastSentTime) > 5000)) {
				StringBuilder urlStr = new StringBuilder();
				
				urlStr.append("dataclass=solop_send_result");
				urlStr.append("&id=" + userId);
				
				long systemTime = System.currentTimeMillis();
				urlStr.append("&stamp=" + systemTime);
				
				// Results are read in pairs, one pair per board; the entry whose third name is
				// "[You]" goes to slot 0 and the other goes to slot 1.
				LinkedList bidArray = engine.loadDupResults(-995);
				Contestant[] ctArray = new Contestant[2];
				StringBuilder resultStrBuf = new StringBuilder();
				
				JSONObject data = new JSONObject();
				data.put("event", String.valueOf(event));
				data.put("opp_level", String.valueOf(oppLevel));
				data.put("opp", opp);
				data.put("opp_level", String.valueOf(oppLevel));
				data.put("opp_rating", String.valueOf(oppRating));
				
				for (int s = 0; s < bidArray.size() / 2; s++) {
					for (int i = 0; i < ctArray.length; i++) {
						Contestant ct = (Contestant)bidArray.get(s * 2 + i);
						
		    			if ("[You]".equals(ct.names[2])) {
		    				ctArray[0] = ct;
		    			}
		    			else {
		    				ctArray[1] = ct;
		    			}
					}
					
					// Report only when both results belong to the same board
					if (ctArray[0].getDeckNo() == ctArray[1].getDeckNo()) {
						// Each board becomes ten comma-separated numbers: deck number,
						// vulnerability, then level, declarer, suit and tricks for the player's
						// entry, then level, declarer, suit and tricks for the other entry, ended
						// by ';'.
						resultStrBuf.append(ctArray[0].getDeckNo());
						resultStrBuf.append("," + (int) ctArray[0].getVulnerability());
						resultStrBuf.append("," + (int) ctArray[0].getLevel());
						resultStrBuf.append("," + (int) ctArray[0].getDeclarer());
						resultStrBuf.append("," + (int) ctArray[0].getSuit());
						resultStrBuf.append("," + (int) ctArray[0].getTricks());
						
						resultStrBuf.append("," + (int) ctArray[1].getLevel());
						resultStrBuf.append("," + (int) ctArray[1].getDeclarer());
						resultStrBuf.append("," + (int) ctArray[1].getSuit());
						resultStrBuf.append("," + (int) ctArray[1].getTricks());
						
						// To indicate the end of board
						resultStrBuf.append(";");
					}
				}
				
				data.put("data", resultStrBuf.toString());
				
				urlStr.append("&data=" + URLEncoder.encode(data.toString(), "UTF-8"));
				
				try {
					// The hash is a ByteUtils.sha1 digest of a fixed prefix plus the timestamp and
					// of the id plus the JSON payload, Base64- and URL-encoded; if hashing throws,
					// the request goes out without a hash.
					String hash = URLEncoder.encode(Base64Codec.encode(ByteUtils.sha1("SECRET_PLACEHOLDER" + systemTime, userId + data.toString())), "UTF-8");
					urlStr.append("&hash=" + hash);
				} catch (NoSuchAlgorithmException nsae) {} 
				catch (UnsupportedEncodingException uee) {}
				
				// Update status
				if ("GC".equals(status)) {
					status = "GCS";
				}
				
				// The throttle time is set before the task runs, so a failed request still waits 5
				// seconds before a "GCS" resend.
				lastSentTime = System.currentTimeMillis();
				
				new ServerRequestTask(this, 2).execute(new String[] {"https://servlet.cardgame.example/servlet/DataExporter", urlStr.toString()});
			}
		}
		catch (Exception ex) {}
	}

	@Override
	public final void onPause() {
		// The record is saved before the activity pauses so that onResume can reload it from
		// spareString or the preference.
		saveRecord();
		
		super.onPause();
    }
	
	@Override
    public final void onDestroy() {
        if (engine != null) {
        	// The adapter is nulled after closing so it is closed only once.
        	engine.close();
        	engine = null;
        }
        
        dismissDialog();
        
        super.onDestroy();
    }
	
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.solop_option_menu, menu);
        
        return true;
    }
    
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) 
	{
		TimeZone tz = TimeZone.getDefault();
		
		switch (item.getItemId()) {
		case R.id.solop_ranking:
			try {
				// The user id is passed through ByteUtils.encodeOrDecode before URL encoding; the
				// history page also gets the device's default time zone id.
				Uri uri = Uri.parse("https://servlet.cardgame.example/game/bridge/solop_ranking.jsp?id=" + URLEncoder.encode(ByteUtils.encodeOrDecode(userId, true)));
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (Exception e) {}
			break;
			case R.id.solop_history:
				try {
					Uri uri = Uri.parse("https://servlet.cardgame.example/game/bridge/solop_history.jsp?id=" + URLEncoder.encode(ByteUtils.encodeOrDecode(userId, true)) + "&tz=" + URLEncoder.encode(tz.getID(), "UTF-8"));
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} catch (Exception e) {}
				break;
			case R.id.solop_reset:
				// Reset is allowed once per 15 minutes (900000 ms); otherwise a toast shows the
				// time, formatted "H:mma", at which it becomes available again.
				if ((System.currentTimeMillis() - lastResetTime) < (15 * 60 * 1000)) {
					Toast.makeText(this, ByteUtils.replaceArg1(this.getString(R.string.function_disabled_msg), ByteUtils.formatDate(new Date(lastResetTime + (15 * 60 * 1000)), "H:mma")), Toast.LENGTH_SHORT).show();
				}
				else {
					new AlertDialog.Builder(this)
			            .setIcon(android.R.drawable.ic_dialog_alert)
			            .setTitle(R.string.prompt_confirm_title)
			            .setMessage(R.string.prompt_reset)
			            .setPositiveButton("Yes", new ActionClickListener2(this, 4))
			            .setNegativeButton("No", null)
			            .show();
				}
				break;
			case R.id.solop_link_account: {
				// A new link dialog is built each time, prefilled with brand and model and, when
				// available, the stored player name.
				final Dialog linkDialog = new Dialog(this);
				linkDialog.setContentView(R.layout.soloplinkaccount);
				linkDialog.setTitle("Link Account");
				
				Button linkBtn = (Button)linkDialog.findViewById(R.id.btnLogin);
				Button cancelBtn = (Button)linkDialog.findViewById(R.id.btnCancel);
				EditText playerET = (EditText)linkDialog.findViewById(R.id.txtUsername);
				EditText pwET = (EditText)linkDialog.findViewById(R.id.txtPassword);
				EditText deviceET = (EditText)linkDialog.findViewById(R.id.txtDevDes);
				
				// Set device description
				deviceET.setText(Build.BRAND + " " + Build.MODEL);
				
				if(BridgeApp.lorveDexPlayer != null) {
					playerET.setText(BridgeApp.lorveDexPlayer);
				}
				// The stored password is decoded and filled in only when the save-password flag is
				// set.
				if(BridgeApp.savePasswordFlag && BridgeApp.lorveDexPassword != null) {
					pwET.setText(ByteUtils.encodeOrDecode(BridgeApp.lorveDexPassword, false));
				}
				
				linkBtn.setOnClickListener(new LinkAccountClickListener(this, playerET, pwET, deviceET, linkDialog));
				cancelBtn.setOnClickListener(new DismissClickListener(linkDialog, 1));
				
				linkDialog.show();
				break;
			}
			case R.id.solop_tsf_dev: {
				// The cached dialog keeps its fields and device list, so reopening shows it as it
				// was left.
				if (tsfDialog != null) {
					tsfDialog.show();
				}
				else {
					tsfDialog = new Dialog(this);
					tsfDialog.setContentView(R.layout.soloptsfdev);
					
					tsfDialog.setTitle(R.string.tsf_device);
					
					final EditText playerET = (EditText)tsfDialog.findViewById(R.id.txtUsername);
					final EditText pwET = (EditText)tsfDialog.findViewById(R.id.txtPassword);
					
					if(BridgeApp.lorveDexPlayer != null) {
						playerET.setText(BridgeApp.lorveDexPlayer);
					}
					if(BridgeApp.savePasswordFlag && BridgeApp.lorveDexPassword != null) {
						pwET.setText(ByteUtils.encodeOrDecode(BridgeApp.lorveDexPassword, false));
					}
					
					Spinner spn = (Spinner)tsfDialog.findViewById(R.id.spnLinkDev);
					linkDeviceAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, linkDevices);
					linkDeviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spn.setAdapter(linkDeviceAdapter);
					
					Button cancelBtn = (Button)tsfDialog.findViewById(R.id.btnCancel);
					cancelBtn.setOnClickListener(new ActionClickListener(this, 7));
					
					Button reqBtn = (Button)tsfDialog.findViewById(R.id.btnGetLinkDev);
					// Both buttons use SoloDeviceClickListener on the same credential fields; mode
					// 0 requests the device list and mode 1 transfers.
					reqBtn.setOnClickListener(new SoloDeviceClickListener(this, playerET, pwET, 0));
					
					Button tsfBtn = (Button)tsfDialog.findViewById(R.id.btnTsfDev);
					tsfBtn.setOnClickListener(new SoloDeviceClickListener(this, playerET, pwET, 1));
					
					tsfDialog.show();
				}
				break;
			}
		case R.id.solop_help:
			try {
				Uri uri = Uri.parse("https://www.cardgame.example/game/webpage/bridge/solop_help.html");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (Exception e) {}
			break;
		case R.id.solop_debug:
			try {
				// The debug report holds the raw record, the board count, each deck from 1 to that
				// count, and the test results; on any exception the stack trace is sent instead.
				StringBuilder contentStr = new StringBuilder();
				contentStr.append(BridgeApp.spareString + "\n");
				
				int boardQty = engine.countDecks(-995);
				contentStr.append("Board Qty: " + boardQty + "\n");
				
				Deal deal = null;
				
				for (int boardId = 1; boardId <= boardQty; boardId++) {
					deal = new Deal();
					engine.loadDeck(-995, boardId, deal);
					
					contentStr.append(deal.toString() + "\n");
				}
				
				contentStr.append(engine.dumpTestResults());
		        
		        Intent intent = new Intent();
		    	intent.setClass(this, ReportProblemActivity.class);
		    	intent.putExtra("game_content", contentStr.toString());
		    	
		        startActivity(intent);
			}
			catch (Exception e) {
				Intent intent = new Intent();
		    	intent.setClass(this, ReportProblemActivity.class);
		    	StringWriter writer = new StringWriter();
		    	e.printStackTrace(new PrintWriter(writer));
		    	intent.putExtra("game_content", writer.toString());
		    	
		        startActivity(intent);
			}
			break;
		}
		
		return true;
	}
	
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) 
	{
		// The debug item is shown only when BridgeApp.debugMode is on, and this is re-checked each
		// time the menu is prepared.
		menu.findItem(R.id.solop_debug).setVisible(BridgeApp.debugMode);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onClick(View v) {
		if (v == findViewById(R.id.solopLoad)) {
			// In the states where Load is enabled, taps within 5000 ms of the last request are
			// ignored, since fetchGame resets lastSentTime.
			if (ByteUtils.containsString(status, "UI", "GSS", "RS") && (System.currentTimeMillis() - lastSentTime) < 5000) {
				return;
			}
			
			fetchGame();
		}
		else if (v == findViewById(R.id.solopPlay)) {
			// Seat 0 gets a SoloController before SoloGameActivity starts with id 0.
			app.seatPlayers[0] = new SoloController(app, 0, (byte) 101);
			
			Intent intent = new Intent();
	    	intent.setClass(this, SoloGameActivity.class);
	    	intent.putExtra("id", ZERO);
	    	startActivity(intent);
		}
	}

	public final void updateViews() {
		TextView label = (TextView)findViewById(R.id.solopTitle);
		setTitleText(label, title);
		
		label = (TextView)findViewById(R.id.solopLevel);
		setLevelText(label, level);
		
		label = (TextView)findViewById(R.id.solopRating);
		setTextOrUnknown(label, Integer.toString(rating));
		
		label = (TextView)findViewById(R.id.solopMP);
		// Master points are kept in thousandths, so 1234 is shown as "1.234".
		setTextOrUnknown(label, String.format("%.3f", (float)masterPoints / 1000));
		
		label = (TextView)findViewById(R.id.solopTotal);
		setTextOrUnknown(label, Integer.toString(matchesPlayed));
		
		label = (TextView)findViewById(R.id.solopWon);
		setTextOrUnknown(label, Integer.toString(matchesWon));
		
		label = (TextView)findViewById(R.id.solopOppTitle);
		setTitleText(label, oppTitle);
		
		label = (TextView)findViewById(R.id.solopOppLevel);
		setLevelText(label, oppLevel);
		
		label = (TextView)findViewById(R.id.solopOppRating);
		label.setText(Integer.toString(oppRating));
		
		label = (TextView)findViewById(R.id.solopGamePlayed);
		label.setText(gamesPlayed + "/" + boardQty);
		
		label = (TextView)findViewById(R.id.solopIMP);
		label.setText(String.valueOf(imp));
		
		label = (TextView)findViewById(R.id.solopVP);
		label.setText(String.valueOf(vp) + "/20");
		
		label = (TextView)findViewById(R.id.solopResult);
		// VP is out of 20: above 10 shows "Won", below 10 "Defeated", exactly 10 "Drew".
		label.setText(vp > 10 ? "Won" : vp < 10 ? "Defeated" : "Drew");
		
		// In "UI" and "RS" the current-match panel is hidden; only "GSS" shows the result panel.
		if (ByteUtils.containsString(status, "UI", "RS")) {
			findViewById(R.id.solop_current_view).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.solop_current_view).setVisibility(View.VISIBLE);
		}
		
		if ("GSS".equals(status)) {
			findViewById(R.id.solop_result_view).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.solop_result_view).setVisibility(View.GONE);
		}

		// Load and Play are never enabled together: Load only in "UI", "GSS" or "RS", Play in
		// every other state.
		if (ByteUtils.containsString(status, "UI", "GSS", "RS")) {
			((Button)findViewById(R.id.solopLoad)).setEnabled(true);
			((Button)findViewById(R.id.solopPlay)).setEnabled(false);
		}
		else {
			((Button)findViewById(R.id.solopLoad)).setEnabled(false);
			((Button)findViewById(R.id.solopPlay)).setEnabled(true);
		}
	}
	
	public final void setTextOrUnknown(TextView label, String text) {
		// In "UI" the value passed in is ignored and the unknown string is shown.
		if ("UI".equals(status)) {
			label.setText(getString(R.string.unknown));
		}
		else {
			label.setText(text);
		}
	}
	
	public final void setLevelText(TextView label, short level) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		
		// Levels 1 to 20 map to a strain from (level-1)%5 and a bid of ((level-1)/5+1)*10+strain;
		// e.g. level 7 gives strain 1 and bid 21, which Deal2 turns into the level text and suit
		// symbol.
		if (ByteUtils.inRange(level, 1, 20) && !"UI".equals(status)) {
			byte strain = (byte)((level - 1) % 5);
			byte bid = (byte)((((level - 1) / 5) + 1) * 10 + strain);
			
			text.append(Byte.toString(Deal2.levelOf(bid)));
			text.append(Deal2.SUIT_SYMBOLS[Deal2.strainOf(bid)]);
			
			if (Deal2.isSuitBid(bid)) {
				strain = Deal2.strainOf(bid);
				
				if (BridgeApp.suitRendering) {
					// The span covers index 1 to 2, which is the symbol only when the level text
					// is one character long.
					text.setSpan(new ForegroundColorSpan(CardImages.suitColors[strain]), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else {
					text.setSpan(levelSpans[strain], 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		else {
			text.append(getString(R.string.unknown));
		}

		label.setText(text);
	}
	
	public final void setTitleText(TextView label, String title) {
		if (ByteUtils.isEmpty(title) || "UI".equals(status)) {
			label.setText(getString(R.string.unknown));
		}
		else {
			// Titles containing "master" in any case are shown in bold red.
			if (title.toLowerCase(Locale.getDefault()).contains("master")) {
				label.setText(Html.fromHtml("<font color=#FF0000><b>" + title + "</b></font>"));
			}
			else {
				label.setText(title);
			}
		}
	}
	
	public final void dismissDialog() {
		try
	    {
	        // Clearing the device lists with the dialog means a rebuilt dialog starts with an
	        // empty spinner.
	        if(tsfDialog != null)
	        {
	        	tsfDialog.dismiss();
	        	tsfDialog = null;
	        	
	        	// Clear link devices
	        	linkDevices.clear();
	        	linkDeviceNames.clear();
	        }
	    }
	    catch (Exception ex) {}
	}
	
	public final void countBoards() {
		// Counts boards in set -995 and the finished entries among its results, showing progress
		// as gamesPlayed out of boardQty.
		boardQty = engine.countDecks(-995);
		LinkedList dupResults = engine.loadDupResults(-995);
		
		// Determine games played
		gamesPlayed = 0 - boardQty;
		
		for (int i = 0; i < dupResults.size(); i++) {
			Contestant ct = (Contestant)dupResults.get(i);
			
			if (ct.finished) {
				gamesPlayed++;
			}
		}
	}
	
	public final void fetchGame() {
		StringBuilder urlStr = new StringBuilder();
		
		urlStr.append("dataclass=solop_get");
		urlStr.append("&id=" + userId);
		
		long systemTime = System.currentTimeMillis();
		urlStr.append("&stamp=" + systemTime);
		
		// Mode "2" is sent from "RS", the state left by startNewGame, and mode "1" from every
		// other state.
		String mode = "RS".equals(status) ? "2" : "1";
		urlStr.append("&mode=" + mode);
		
		try {
			// Signed like the result post, but over the id joined with the mode instead of the
			// payload.
			String hash = URLEncoder.encode(Base64Codec.encode(ByteUtils.sha1("SECRET_PLACEHOLDER" + systemTime, userId + mode)), "UTF-8");
			urlStr.append("&hash=" + hash);
		} catch (NoSuchAlgorithmException nsae) {} 
		catch (UnsupportedEncodingException uee) {}
		
		lastSentTime = System.currentTimeMillis();
		new ServerRequestTask(this, 2).execute(new String[] {"https://servlet.cardgame.example/servlet/DataExporter", urlStr.toString()});
	}
	
	public static void startNewGame(SolopActivity activity) {
		// Clears the cached record, the preference, the board set and the test set, then sets "RS"
		// and starts the 15-minute reset cooldown.
		BridgeApp.spareString = null;
		
		activity.app.removePreference("soloPRecord");
		activity.engine.deleteSet(-995);
		activity.engine.deleteTestSet();
		
		activity.status = "RS";
		activity.lastResetTime = System.currentTimeMillis();
		
		activity.updateViews();
	}
	
	public final void saveRecord() {
		JSONObject obj = new JSONObject();
		
		try {
			obj.put("title", title);
			obj.put("level", level);
			obj.put("rating", rating);
			obj.put("masterPoint", masterPoints);
			obj.put("matchPlayed", matchesPlayed);
			obj.put("matchWon", matchesWon);
			
			obj.put("event", event);
			obj.put("opp", opp);
			obj.put("oppTitle", oppTitle);
			obj.put("oppLevel", oppLevel);
			obj.put("oppRating", oppRating);
			obj.put("imp", imp);
			obj.put("vp", vp);
			
			if (!ByteUtils.isEmpty(status)) {
				obj.put("status", status);
			}
			
			// Times are written as strings; onResume reads them back with getLong.
			if (lastSentTime >= 0) {
				obj.put("lastSentDateTime", String.valueOf(lastSentTime));
			}
			
			if (lastResetTime >= 0) {
				obj.put("lastResetDateTime", String.valueOf(lastResetTime));
			}
			
			String str = obj.toString();
			
			BridgeApp.spareString = str;
			// Both the in-memory copy and the preference are updated, so onResume finds the record
			// in either place.
			UiHelper.putStringPref(app, "soloPRecord", str);
		}
		catch (Exception ex) {}
	}
	
	public static void markGameCompleted(BridgeApp app) {
		try {
			// Only the preference copy gets "GC"; spareString is left unchanged, and the next
			// saveRecord overwrites the preference with the activity's own status.
			JSONObject obj = new JSONObject(BridgeApp.spareString);
			obj.put("status", "GC");
			
			String str = obj.toString();
			
			UiHelper.putStringPref(app, "soloPRecord", str);
		}
		catch (Exception ex) {}
	}
}
