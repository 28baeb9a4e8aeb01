/*
 * Handles the login button of a username/password dialog. Input is normalised first, and empty
 * fields keep the dialog open with a toast. Action type 0 hands the credentials to
 * InfoCenterActivity.sendLogin. Any other type works on the LorveDexMainActivity's session: when
 * the network is up it sends a form-encoded authentication query on a background thread. When
 * offline it checks the password against a salted SHA-1 digest stored in the local bridge_player
 * table. On a local match it fills the session, saves preferences, notifies the session handler,
 * and loads open and joined events from the local database into the session's lists.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.Locale;

import app.lorvedex.EventRecord;
import app.lorvedex.ServerRequest;
import app.lorvedex.LorveDexSession;
import app.util.Base64Codec;
import app.util.BridgeDbAdapter;
import app.util.ByteUtils;
import app.util.UiHelper;

import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.InfoCenterActivity;
import net.syribex.android.bridge.lorvedex.LorveDexMainActivity;

public final class LoginClickListener implements android.view.View.OnClickListener {

  public final Activity activity;
  public final EditText usernameField;
  public final EditText passwordField;
  public final Dialog dialog;
  /**
   * 0 selects the InfoCenterActivity path; any other value selects the LorveDexMainActivity path.
   */
  public final int actionType;
  
  public LoginClickListener(Activity activity, EditText usernameField, EditText passwordField, Dialog dialog, int actionType){
    this.actionType = actionType;
    this.activity = activity;
    this.usernameField = usernameField;
    this.passwordField = passwordField;
    this.dialog = dialog;
  }
  
  @Override
  public final void onClick(View v){
    switch(actionType){
      case 0:{
        // Locale.ROOT keeps the lowercasing the same whatever the device locale is, so the same
        // typed name always gives the same lookup key.
        String username = usernameField.getText().toString().trim().toLowerCase(Locale.ROOT);
        String password = passwordField.getText().toString();
        
        final InfoCenterActivity myActivity = (InfoCenterActivity) activity;
        
        if(username.length() > 0 && password.length() > 0){
          // Writing the normalised values back makes the fields show exactly what is sent.
          usernameField.setText(username);
          passwordField.setText(password);
      
          myActivity.sendLogin(username, password);
            
          dialog.dismiss(); 
        }
        else{
          // Returning here leaves the dialog open so the user can fill in the missing field.
          Toast.makeText(myActivity, "Please enter Username and Password", Toast.LENGTH_LONG).show();
          return;
        }
        break;
      }
      default:{
        String username = usernameField.getText().toString().trim().toLowerCase(Locale.ROOT);
        String password = passwordField.getText().toString();
        
        // Kept for the local lookup further down.
        int usernameLength = username.length();
        final LorveDexMainActivity myActivity = (LorveDexMainActivity) activity;
        
        if(usernameLength > 0 && password.length() > 0){
          usernameField.setText(username);
          passwordField.setText(password);
          
          // The connectivity check alone decides between the server request and the offline digest
          // check.
          boolean connected = UiHelper.isNetworkConnected(myActivity.app);
          
          if(connected){
            LorveDexSession session = myActivity.app.soloSettings;
            
            BridgeApp app = session.app;
            // The builder starts non-empty, so the separator below is always appended; the query
            // has the form dataclass=user_authentication&username=…&hash=…&digest=….
            StringBuilder builder = new StringBuilder();
            builder.append("dataclass=user_authentication");
            
            // If any step here throws, the remaining credential parameters are skipped without
            // notice and the query is still sent as built.
            try{
              if(builder.length() > 0){
                builder.append("&");
              }
          
              builder.append("username=" + URLEncoder.encode(username, "UTF-8"));
              
              long currentTimestamp = System.currentTimeMillis();
              
              // The hex timestamp is sent along and salts the password digest
              String timestampHex = Long.toHexString(currentTimestamp);
              // For example, a currentTimestamp of 255 gives hash=ff.
              builder.append("&hash=" + timestampHex);
              
              byte[] digest = ByteUtils.sha1(timestampHex, password);
              // Base64 output can contain +, / and =, so it is URL-encoded before it goes into the
              // query.
              builder.append("&digest=" + URLEncoder.encode(Base64Codec.encode(digest)));
            }
            catch(Exception e){
            }
              
            // Client details are added in a separate try, so a failure reading the package version
            // or ANDROID_ID cannot drop the credential parameters above.
            try{
              builder.append("&client=" + URLEncoder.encode("Android Bridge Free", "UTF-8"));
              builder.append("&version=" + URLEncoder.encode(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, "UTF-8"));
              builder.append("&devid=" + URLEncoder.encode(BridgeApp.devId, "UTF-8"));
              builder.append("&devid_h=" + URLEncoder.encode(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), "UTF-8"));
            }
            catch(Exception e){
            }
            
            session.password = password;
  
            String query = builder.toString();
            
            // The request runs on its own thread, so onClick returns at once and the dialog below
            // is dismissed without waiting for any reply.
            ServerRequest request = new ServerRequest(app, query);
            Thread thread = new Thread(request);
            thread.start();
          }
          else{
            // Offline: check the password against the locally stored digest
            LorveDexSession session = myActivity.app.soloSettings;
            
            // The BadgeRenderer's fields hold the stored player row: name is the player,
            // description is the Base64 password digest, timestamp is last_online_datetime, rank
            // is solo_level, rating is solo_title, score is location, and count is master_point.
            BadgeRenderer playerInfo = new BadgeRenderer();
            BridgeDbAdapter localDatabase = session.database;
          
            // ok first records whether the row exists and later whether the digest matched; the
            // CREATE TABLE IF NOT EXISTS that follows lets the query work on a database that has
            // never held a player.
            boolean ok = false;
                
            ((SQLiteDatabase) localDatabase.db).execSQL("CREATE TABLE IF NOT EXISTS bridge_player (player text NOT NULL,pwd_digest text,last_online_datetime long DEFAULT 0,solo_level smallint,solo_title text DEFAULT 'Unrated',location text DEFAULT '--' NOT NULL,master_point integer DEFAULT 0,solo_class_percentage real DEFAULT 0,solo_percentage real DEFAULT 0,CONSTRAINT bridge_player_pk PRIMARY KEY (player))");
                  
            if(usernameLength > 0){
              // player is the primary key, so at most one row comes back and a single moveToNext
              // reads it.
              Cursor row = ((SQLiteDatabase) localDatabase.db).rawQuery("SELECT * FROM bridge_player WHERE player = ?", new String[]{username});
              if(row.moveToNext()){
                ok = true;
                playerInfo.name = row.getString(row.getColumnIndex("player"));

                playerInfo.description = row.getString(row.getColumnIndex("pwd_digest"));
                playerInfo.timestamp = row.getLong(row.getColumnIndex("last_online_datetime"));
                playerInfo.rank = row.getShort(row.getColumnIndex("solo_level"));
                playerInfo.rating = row.getString(row.getColumnIndex("solo_title"));
                playerInfo.score = row.getString(row.getColumnIndex("location"));
                playerInfo.count = row.getInt(row.getColumnIndex("master_point"));
              }
              row.close();
            }
            
            // No row for this name means there is nothing to check offline.
            if(!ok){
              session.sendStatusMessage(0, "Local authentication failed, please enable Internet connection.");
            }
            else{
              // A timestamp of 0 is the column default, so no salted digest can exist for it; an
              // empty name, digest or password is rejected in the same way.
              if(ByteUtils.isEmpty(playerInfo.name) || ByteUtils.isEmpty(playerInfo.description) || playerInfo.timestamp == 0L || ByteUtils.isEmpty(password)){
                ok = false;
              }
              else{
                try{
                  // Long.toString(ts, 16) gives the same hex as the online path for non-negative
                  // values, for example 255 gives "ff", so the digest is rebuilt the way the
                  // online digest is built. MessageDigest.isEqual compares the arrays, and a bad
                  // Base64 string falls into the catch as a failure.
                  ok = MessageDigest.isEqual(Base64Codec.decode(playerInfo.description), ByteUtils.sha1(Long.toString(playerInfo.timestamp, 16), password));
                }
                catch(Exception error){
                  error.printStackTrace();
                  ok = false;
                }
              }
              
              if(!ok){
                session.sendStatusMessage(0, "Local authentication failed.");
              }
              else{
                // On an offline login the session is marked as logged in, while sessionActive
                // stays false.
                session.username = username;
                session.storedPassword = password;
                session.sessionActive = false;
                session.loggedIn = true;
                session.playerInfo = playerInfo;
                
                BridgeApp.lorveDexPlayer = username;
                
                BridgeApp bridgeApp = session.app;
                UiHelper.putStringPref(bridgeApp, "lorveDexPlayer", username);
                
                // Only when saving is enabled is the password kept, encoded through
                // ByteUtils.encodeOrDecode; otherwise null is stored, which overwrites any earlier
                // saved value.
                if(BridgeApp.savePasswordFlag){
                  BridgeApp.lorveDexPassword = ByteUtils.encodeOrDecode(password, true);
                }
                else{
                  BridgeApp.lorveDexPassword = null;
                }
                UiHelper.putStringPref(bridgeApp, "lorveDexPassword", BridgeApp.lorveDexPassword);
                
                session.sendStatusMessage(0, "Local authentication done.");
                
                bridgeApp.showTopPlayerFlag(false);
                
                // Message.obtain takes a message from the shared pool; the session handler gets
                // code 7.
                Message message = Message.obtain();
                {
                  message.what = 7;
                }
                session.handler.sendMessage(message);
                
                String currentPlayer = session.username;
            
                // Rows are appended to the existing availableEvents list, which is not cleared
                // first.
                LinkedList _allTournaments = session.availableEvents;
            
                // Ensures BRIDGE_SOLO_PLAYER_EVENT exists, because the NOT EXISTS subquery below
                // reads it.
                DatabaseHelper.createSoloPlayerEventTable((SQLiteDatabase) localDatabase.db);
                  
                if(_allTournaments != null){
                  Cursor cursor = null;
                  
                  try{
                    // With no player name, every running event is listed; otherwise events this
                    // player has already joined are left out.
                    if(ByteUtils.isEmpty(currentPlayer)){
                      // An event is running when the current time in milliseconds lies between its
                      // start and end dates.
                      cursor = ((SQLiteDatabase) localDatabase.db).rawQuery("SELECT a.id, a.game_sub_type, a.des, a.event_startdate, a.event_enddate, a.deck_set, a.qty FROM BRIDGE_EVENT a WHERE a.game_type = 1 AND a.game_sub_type IN (2, 3) AND ? BETWEEN a.event_startdate AND a.event_enddate", new String[]{Long.toString(System.currentTimeMillis())});
                    }
                    else{
                      cursor = ((SQLiteDatabase) localDatabase.db).rawQuery("SELECT a.id, a.game_sub_type, a.des, a.event_startdate, a.event_enddate, a.deck_set, a.qty FROM BRIDGE_EVENT a WHERE a.game_type = 1 AND a.game_sub_type IN (2, 3) AND ? BETWEEN a.event_startdate AND a.event_enddate AND NOT EXISTS(SELECT player FROM BRIDGE_SOLO_PLAYER_EVENT WHERE player = ? AND event = a.id)", new String[]{Long.toString(System.currentTimeMillis()), currentPlayer});
                    }
                    
                    while(cursor.moveToNext()){
                      EventRecord eventRecord = new EventRecord();
                      {
                        eventRecord.eventKey = cursor.getInt(cursor.getColumnIndex("id"));
                        eventRecord.phase = cursor.getInt(cursor.getColumnIndex("game_sub_type"));
                        eventRecord.subtitle = cursor.getString(cursor.getColumnIndex("des"));
                
                        long datetime = cursor.getLong(cursor.getColumnIndex("event_startdate"));
                        eventRecord.startTime = new Timestamp(datetime);
                      
                        datetime = cursor.getLong(cursor.getColumnIndex("event_enddate"));
                        eventRecord.endTime = new Timestamp(datetime);
                
                        // deck_set is stored as capacity and qty as slot.
                        eventRecord.capacity = cursor.getInt(cursor.getColumnIndex("deck_set"));
                
                        eventRecord.slot = cursor.getInt(cursor.getColumnIndex("qty"));
                      }
              
                      _allTournaments.add(eventRecord);
                    }
                  }
                  catch(Exception error){
                    // An error stops the loop, but rows already added stay in the list.
                    error.printStackTrace();
                  }
                  if(cursor != null){
                    cursor.close();
                  }
                }

                session.notifyTournamentsChanged();
                
                String eventsPlayer = session.username;
            
                LinkedList _myTournaments = session.myEvents;
            
                DatabaseHelper.createSoloPlayerEventTable((SQLiteDatabase) localDatabase.db);
                      
                // With no player name or no list to fill, the joined-events query is skipped.
                if(ByteUtils.isEmpty(eventsPlayer) || _myTournaments == null){}
                else{
                  Cursor cursor = null;
                    
                  try{
                    // Joined events, including sub type 4, come newest end date first, so the
                    // cut-off below keeps the latest ones.
                    cursor = ((SQLiteDatabase) localDatabase.db).rawQuery("SELECT a.id, a.game_sub_type, a.code, a.des, a.event_startdate, a.event_enddate, a.deck_set, a.qty, b.join_datetime, b.board_played, b.board_played_local, b.board_played_unsyn FROM BRIDGE_EVENT a, BRIDGE_SOLO_PLAYER_EVENT b WHERE a.game_type = 1 AND a.game_sub_type IN (2, 3, 4) AND a.id = b.event AND player = ? ORDER BY a.event_enddate DESC", new String[]{eventsPlayer});
                    
                    for(int l = 0 ; cursor.moveToNext() ; l++){
                      EventRecord eventRecord = new EventRecord();
                      {
                        eventRecord.eventKey = cursor.getInt(cursor.getColumnIndex("id"));
                        eventRecord.phase = cursor.getInt(cursor.getColumnIndex("game_sub_type"));
                        eventRecord.title = cursor.getString(cursor.getColumnIndex("code"));
                        eventRecord.subtitle = cursor.getString(cursor.getColumnIndex("des"));
                
                        long datetime = cursor.getLong(cursor.getColumnIndex("event_startdate"));
                        eventRecord.startTime = new Timestamp(datetime);
                      
                        datetime = cursor.getLong(cursor.getColumnIndex("event_enddate"));
                        eventRecord.endTime = new Timestamp(datetime);
                
                        eventRecord.capacity = cursor.getInt(cursor.getColumnIndex("deck_set"));
                
                        eventRecord.slot = cursor.getInt(cursor.getColumnIndex("qty"));
                
                        eventRecord.label = eventsPlayer;
                        eventRecord.updatedAt = cursor.getLong(cursor.getColumnIndex("join_datetime"));
                        // board_played, board_played_local and board_played_unsyn map to wins,
                        // losses and draws.
                        eventRecord.wins = cursor.getInt(cursor.getColumnIndex("board_played"));
                        eventRecord.losses = cursor.getInt(cursor.getColumnIndex("board_played_local"));
                        eventRecord.draws = cursor.getInt(cursor.getColumnIndex("board_played_unsyn"));
                      }
                      
                      _myTournaments.add(eventRecord);
              
                      // At most the 10 latest events are loaded
                      if(l + 1 >= 10){
                        // l counts the rows already added: after the tenth add l is 9, so l + 1
                        // reaches 10 and the loop stops.
                        break;
                      }
                    }
                  }
                  catch(Exception error){
                    error.printStackTrace();
                  }
                
                  if(cursor != null){
                    cursor.close();
                  }
                }
          
                // The result counts are refreshed from the list just filled, before listeners are
                // told the status changed.
                session.updateEventResultCounts(_myTournaments);
                
                session.notifyStatusChanged();
              }
            }
          }
        
          // The dialog closes after the online request is started and after any offline attempt,
          // even a failed one; only empty input keeps it open.
          dialog.dismiss();
        }
        else{
          Toast.makeText(myActivity, "Please enter Username and Password", Toast.LENGTH_LONG).show();
        }
      }
    }
  }
}
