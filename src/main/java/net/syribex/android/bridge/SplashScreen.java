/*
 * Runs the splash screen, which shows the app version and an expiry date built from
 * BridgeApp.bridgeDataVersion, and starts a BackgroundTask and a repeating SplashTimerTask. It
 * also provides static helpers that fetch the monthly duplicate champion and the daily notice,
 * keep them in the "PrefFile" preferences and BridgeApp statics, and send UI updates as Message
 * objects to the activity's handler. The waiting and backPressed fields are shared state: the back
 * key clears waiting and sets backPressed, and an orientation change clears waiting.
 * loadChampionFlag reads the preference keys that updateMonthlyDuplicateTop writes.
 */
package net.syribex.android.bridge;

import app.util.UiHelper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.ActionClickListener;
import app.ui.BridgeMessageHandler;
import app.ui.BackgroundTask;
import app.ui.ChatController;
import app.ui.SplashTimerTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;

import net.syribex.android.free.bridge.R;

import org.json.JSONObject;

public class SplashScreen extends Activity {

	/**
	 * Starts true; onKeyDown and onConfigurationChanged are the only code here that sets it to
	 * false.
	 */
	public boolean waiting = true;
	public boolean backPressed = false;
	public Timer timer;
	public long startTime;
	/**
	 * The timer task and the message handler are created with a reference to this activity and
	 * live as long as it does.
	 */
	public final SplashTimerTask task = new SplashTimerTask(this);
	public final BridgeMessageHandler handler = new BridgeMessageHandler(this);
	
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        switch (newConfig.orientation) {
        // Both orientations clear waiting in the same way, so any rotation to landscape or
        // portrait has the same effect as pressing back, except that backPressed stays false.
        case Configuration.ORIENTATION_LANDSCAPE:
            waiting = false;
            break;
        case Configuration.ORIENTATION_PORTRAIT:
        	waiting = false;
            break;
        }
	}
	
	@Override
	public final void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.splashscreen);
		
		// Version
		((TextView)findViewById(R.id.txtSplashScreenVersion)).setText(getString(R.string.version) + ": " + ChatController.appVersion);
		// bridgeDataVersion needs at least three comma-separated parts: a two-digit year, a month
		// stored one lower than shown, and a day. For example, "24,0,15" is shown as "2024-1-15".
		// If the month part does not parse, month 1 is shown.
		String[] tmp = BridgeApp.bridgeDataVersion.split(",");
		int month;
		try {
			month = Integer.parseInt(tmp[1]) + 1;
		}
		catch(Exception e) {
			month = 1;
		}
		((TextView)findViewById(R.id.txtSplashScreenExpiry)).setText(getString(R.string.expiry_date) + ": 20" + tmp[0] + "-" + (month) + "-" + tmp[2]);
		
		((LinearLayout) findViewById(R.id.llSplashScreenMain)).setOnClickListener(new ActionClickListener(this, 8));
        
		(new BackgroundTask(this, 4)).start();
		
		// Scale text sizes
		UiHelper.scaleActivityText(this);
        
        // The Timer is a daemon, so it does not keep the process alive. startTime is recorded just
        // before the task is scheduled to run at once and then every 100 ms.
        timer = new Timer(true); 
		startTime = System.currentTimeMillis();
		timer.schedule(task, 0, 100);
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    		// Back exit.
    		backPressed = true;
    		// The back key is consumed and does not fall through to the default finish. Clearing
    		// waiting and setting backPressed is the only effect here.
    		waiting = false;
    		return true;
    	}
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Always sends the champion's user name first ("????" if none is stored), then tries to send
	 * the flag bitmap. The location "--" means no champion is known, and in that case no flag is
	 * sent.
	 */
	public static void loadChampionFlag(SplashScreen activity) {
		SharedPreferences settings = activity.getSharedPreferences("PrefFile", 0);
		String championLoc = settings.getString("bridgeMonthlyDupTopLoc", "--");
		Message msg = new Message();
		msg.what = 3;
		msg.obj = settings.getString("bridgeMonthlyDupTopUser", "????");
		activity.handler.sendMessage(msg);
		if(!championLoc.equals("--")) {
			String path = "/Android/data/" + activity.getPackageName() + "/files/";
			// The cached PNG is used when external storage is unmounted or read-only, when the
			// file already exists, or when network access is off. Otherwise the flag is
			// downloaded.
			if(!UiHelper.isExternalStorageMounted() || 
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState()) ||
					UiHelper.externalFileExists(path, championLoc + ".png") || !net.syribex.android.bridge.BridgeApp.networkAccessFlag)
			{
				try {
					// If the read or decode fails, the exception is swallowed, so no flag message
					// is sent.
					byte[] buffer = UiHelper.readExternalFile(path, championLoc + ".png");
					Bitmap flagBitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
					msg = new Message();
					msg.what = 2;
					msg.obj = flagBitmap;
					activity.handler.sendMessage(msg);
				}
				catch(Exception e) {					
				}
			}
			else {
		      // The remote flag is a GIF named by the lower-cased location. It is saved locally as
		      // PNG, so the next call takes the cached branch.
		      final String flagUrl = "https://www.cardgame.example/game/graphics/flag/" + championLoc.toLowerCase(Locale.getDefault()) + ".gif";
		      URL url = null;
		      Bitmap flagBitmap = null;
		      try {
		    	  url = new URL(flagUrl);
		      } catch (MalformedURLException e) {
		      }
		      if(url != null)
		    	  flagBitmap = UiHelper.downloadBitmap(url);
		      if(flagBitmap != null) {
		    	  // The bitmap is sent only when the download succeeds; a malformed URL or a
		    	  // failed download leaves the screen without a flag.
		    	  UiHelper.saveBitmapAsPng(flagBitmap, path, championLoc + ".png");
		    	  msg = new Message();
		    	  msg.what = 2;
		    	  msg.obj = flagBitmap;
		    	  activity.handler.sendMessage(msg);
		      }
			}
		}
	}
	
	/**
	 * Returns early when network access is off or there is no connection. Otherwise it refreshes
	 * the champion at most once per 24 hours (86400000 ms).
	 */
	public static void updateMonthlyDuplicateTop(SplashScreen activity) {	
		if(!net.syribex.android.bridge.BridgeApp.networkAccessFlag || !UiHelper.isNetworkConnected(activity))
			return;
		try {
			SharedPreferences settings = activity.getSharedPreferences("PrefFile", 0);
			long lastUpdate = settings.getLong("bridgeMonthlyDupTopLastUpdate", 0l);
			long currentTime = System.currentTimeMillis();
			// lastUpdate defaults to 0, so the first run always fetches.
			if(currentTime - lastUpdate >= 86400000L) {
				URL url = new URL("https://servlet.cardgame.example/servlet/DataExporter?dataclass=bridge_monthly_duplicate_top");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				conn.connect();
				InputStream is;
				try {
					is = (InputStream) conn.getContent();
				} catch (Exception e) {
					// Disconnects before rethrowing, so a failed getContent does not leave the
					// connection open; the outer catch then logs the error.
					conn.disconnect();
					throw e;
				}
				BufferedReader in = new BufferedReader(new InputStreamReader(is));
				String inputLine;
				try {
					while ((inputLine = in.readLine()) != null) {
						// Only the first line containing "@_@" that splits into exactly two parts
						// is used, as user then location. The timestamp is saved only in that
						// case, so a response without such a line is fetched again on the next
						// call.
						if(inputLine.contains("@_@")) {
							String [] tmp = inputLine.split("@_@");
							if(tmp.length == 2) {
								UiHelper.putStringPref(activity, "bridgeMonthlyDupTopUser", tmp[0]);
								UiHelper.putStringPref(activity, "bridgeMonthlyDupTopLoc", tmp[1]);
								UiHelper.putLongPref(activity, "bridgeMonthlyDupTopLastUpdate", System.currentTimeMillis());
								break;
							}
						}
					}
				} catch (Exception e) {
				}
				is.close();
				conn.disconnect();
			}
		}
		catch(Exception e) {
			Log.e("updateChampionFlag()", e.toString());
		}
	}
	
	/**
	 * Fetches the daily notice as JSON with "msg" and "msg_date". It stores the notice in
	 * BridgeApp statics and preferences, and queries at most once every 4 hours (14400000 ms).
	 */
	public static void loadDailyMessage(SplashScreen activity) {
		if(!net.syribex.android.bridge.BridgeApp.networkAccessFlag || !UiHelper.isNetworkConnected(activity))
			return;
		
		String param = "dataclass=get_android_daily_msg&lang=" + Locale.getDefault().getLanguage();
		HttpURLConnection conn = null;
		try {
			long currentTime = System.currentTimeMillis();
			// 4 hours
			if(currentTime - net.syribex.android.bridge.BridgeApp.noticeQueryDateTime < 14400000l)
				return;
		
			// Long parameter strings (256 characters or more) are sent in a POST body; shorter
			// ones are appended to a GET URL.
			if(param.length() >= 256)
			{
				URL url = new URL("https://servlet.cardgame.example/servlet/DataExporter");
		        conn = (HttpURLConnection) url.openConnection();
		        conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", "" + Integer.toString(param.getBytes().length));
                conn.setRequestProperty("Content-Language", "en-US");  
                conn.setUseCaches (false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
	            conn.setReadTimeout(60000); 
	            conn.connect();
	            
	            //Send request
                DataOutputStream wr = new DataOutputStream (
                            conn.getOutputStream ());
                wr.writeBytes (param);
                wr.flush ();
                wr.close ();
		    }
		    else {
			    URL url = new URL("https://servlet.cardgame.example/servlet/DataExporter?" + param);
			    conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
		    }
					    
			int responseCode = conn.getResponseCode();
            if(responseCode != HttpURLConnection.HTTP_OK) {
                InputStream is = null;
                is = conn.getErrorStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer(); 
                while((line = rd.readLine()) != null) {
                      response.append(line);
                }
                rd.close();
                System.err.println("Server response error (" + responseCode + ")");
            }
            
            // Read response data.
            InputStream is = conn.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuffer response = new StringBuffer(); 
            while((line = rd.readLine()) != null) {
                  response.append(line);
            }
            rd.close();
            
			JSONObject dailyMsg = new JSONObject(response.toString());
			net.syribex.android.bridge.BridgeApp.noticeMsg = dailyMsg.getString("msg");
			if(dailyMsg.getLong("msg_date") > 0) {
				// A notice dated later than noticeViewDateTime clears spareFlag; a date of zero or
				// below leaves it unchanged.
				if(dailyMsg.getLong("msg_date") > net.syribex.android.bridge.BridgeApp.noticeViewDateTime) {
					net.syribex.android.bridge.BridgeApp.spareFlag = false;
				}
			}
			net.syribex.android.bridge.BridgeApp.noticeMsgDateTime = dailyMsg.getLong("msg_date");

			// The query time is saved only after a successful parse, so a failed request is
			// retried on the next call instead of waiting 4 hours.
			net.syribex.android.bridge.BridgeApp.noticeQueryDateTime = System.currentTimeMillis();
			
			UiHelper.putStringPref(activity, "noticeMsg", net.syribex.android.bridge.BridgeApp.noticeMsg);
			UiHelper.putLongPref(activity, "noticeMsgDateTime", net.syribex.android.bridge.BridgeApp.noticeMsgDateTime);
			UiHelper.putLongPref(activity, "noticeQueryDateTime", net.syribex.android.bridge.BridgeApp.noticeQueryDateTime);	
		
		}
		catch(Exception e) {
			e.printStackTrace();
			e.getMessage();
		}
		// Disconnects on both success and failure, since conn is created outside the try block's
		// fixed path.
		if(conn != null)
			conn.disconnect();
	}	

}
