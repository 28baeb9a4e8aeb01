/*
 * Holds the app's process-wide settings as static fields, plus instance references to the open
 * activities and game objects that other code reaches through the application. onCreate measures
 * the display first, then reads every setting from the "PrefFile" preferences with a default; the
 * font and card-size defaults depend on the measured screen size. It then builds the chat
 * controller and card images and calls updateCardSizes, which needs viewLayout to exist. Static
 * helpers build hand text whose suit symbols are colored or replaced by image spans according to
 * suitRendering. Network helpers check a server for a newer client, queue flag image loads through
 * ImageLoaderThread with a local file cache, and install an update through the store app or
 * through a downloaded apk that must match this app's package and signatures.
 */
package net.syribex.android.bridge;

import app.util.Deck;
import app.util.ByteUtils;
import app.util.UiHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bridge.bidding.Deal2;

import app.ui.Player;
import app.ui.BridgeMessageHandler;
import app.ui.ActionClickListener2;
import app.ui.ChatController;

import app.lorvedex.LorveDexSession;
import app.lorvedex.DealLoader;

import app.render.CardImages;
import app.render.ImageLoaderThread;

import net.syribex.android.bridge.localhost.LocalClient;
import net.syribex.android.bridge.localhost.ServerController;

import net.syribex.android.free.bridge.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Global app constants, settings and status
 */
public class BridgeApp extends Application {

	public static final String bridgeDataVersion = "47,6,1";

	/*
	 * Screen size info
	 */
	public static int densityDpi = 160; // eg. DisplayMetrics.DENSITY_DEFAULT is 160, DENSITY_HIGH is 240
	/**
	 * Set by initDisplayMetrics from DisplayMetrics.density; updateCardSizes multiplies card
	 * dimensions by it to get pixels.
	 */
	public static float displayDensity = 1.0f; // actual device density/density dpi
	/**
	 * Holds 4.0 only until onCreate runs initDisplayMetrics; onCreate then compares it against
	 * 6.5, 8.0 and 8.5 to pick default font sizes and card scale.
	 */
	public static float screenSizeInches = 4.0f; // diagonal length of the physical screen in inches

	/*
	 * Internal status
	 */
	public static String devId;

	/*
	 * Setting/stats for solo play
	 */
	public static boolean soloRobotDeclarer = false;
	/**
	 * Stored in preferences as an int and narrowed to a byte when onCreate loads it.
	 */
	public static byte soloGameScoreMethod = 0;
	public static boolean soloAutoSave = false;
	public static boolean soloEndTurnPause = false;
	public static int endTurnDelay = 2000;
	public static int autoPurgeKeep = 0;
	public static final int[] scoreOffsets = {0, 100, 200, 300, 400};

	/*
	 * Duplicate/Deal Viewer settings
	 */
	public static boolean viewerDoubleDummy = true;
	public static int playEngine = 1;
	public static boolean luckyHand = true;
	public static boolean dealEngineOn = false;
	/**
	 * Both arrays are final with fixed lengths of 7 and 4; onCreate fills each element from the
	 * keys "dealEnginePairHCP0" to "dealEnginePairHCP6", with a default of 1 per element, so any
	 * code that writes them must use the same uppercase "HCP" key spelling.
	 */
	public static final byte[] dealEnginePairHcp = new byte[7];
	/**
	 * Filled by onCreate from the keys "dealEngineMyDist0" to "dealEngineMyDist3", each defaulting
	 * to 1.
	 */
	public static final byte[] dealEngineMyDist = new byte[4];

	public static boolean confirmContract = true;
	public static boolean soloGameAutoPlaySingleCard = true;
	public static boolean soloRobotClaim = true;

	/**
	 * Bidding systems
	 */
	public static int myBidSys = 0;
	public static int oppBidSys = 0;

	/*
	 * Online play data
	 */
	public static String loginName = null;
	public static boolean savePasswordFlag = true;
	/**
	 * Holds the value returned by ByteUtils.encodeOrDecode(..., false) on the stored
	 * "savePassword" string, not the raw stored text.
	 */
	public static String savePassword = null;
	public static String lorveDexPlayer = null;
	public static String lorveDexPassword  = null;

	public static boolean forceOnline = false;

	public static boolean chatSystemMsgFlag = false;
	public static boolean networkAccessFlag = false;
	public static boolean screenAlwaysOnFlag = true;
	public static boolean soundOn = true;
	/**
	 * Loaded from the key "playViewBGImgPtr", whose capitalization differs from the field name;
	 * writers must use that exact key.
	 */
	public static int playViewBgImgPtr = 0;

	/**
	 * Entries are picked by position, so reordering or inserting entries changes which drawable a
	 * given index selects.
	 */
	public static final int[] cardBackDrawables = {
			R.drawable.valentine2,
			R.drawable.pattern_blue_spades,
			R.drawable.green3d,
			R.drawable.skyblue,
			R.drawable.fadesuit,
			R.drawable.pattern1,
			R.drawable.paper1,
			R.drawable.wood2,
			R.drawable.lightgreen,
			R.drawable.xmas1
	};

	public static int bidButtonsConf = 0;
	public static boolean confirmBidFlag = false;
	/**
	 * The initializer is false, but onCreate loads this field with a preference default of true,
	 * so it ends up true when no value has been stored.
	 */
	public static boolean confirmPlayFlag = false;
	public static boolean confirmClaimFlag = true;
	public static boolean flingPlay = true;
	/**
	 * Five layouts at positions 0 to 4; positions matter in the same way as in cardBackDrawables.
	 */
	public static final int[] bidButtonLayouts = {
			R.layout.bidbuttonsconf_0,
			R.layout.bidbuttonsconf_1,
			R.layout.bidbuttonsconf_2,
			R.layout.bidbuttonsconf_3,
			R.layout.bidbuttonsconf_4
	};
	/**
	 * These 14s and 1.0s apply only before onCreate; after that, any value not stored in
	 * preferences comes from the screen-size defaults computed there.
	 */
	public static float titleTextSize = 14;
	public static float biddingTextSize = 14;
	public static float bidButtonsTextSizeScale = 1.0f;
	public static float viewerTextScale = 1.0f;
	public static float otherTextSizeScale = 1.0f;
	public static float defaultTextSize = 14;
	/**
	 * onCreate replaces this with 1.0, 1.5 or 2.0 by screen size unless a value is stored;
	 * updateCardSizes treats 1.05 or less as small cards.
	 */
	public static float cardSizeScale = 1.0f;

	/**
	 * When true, colorSuitSymbolsInPlace and applySuitSpan color the suit characters; when false,
	 * they attach the caller's ImageSpan objects instead.
	 */
	public static boolean suitRendering = true;
	public static boolean handSortOrder = true;

	public static boolean optionMenuButtonFlag = false;

	/**
	 * The highest version checkForUpdate has seen, persisted under "updateVersion"; onCreate loads
	 * it with an empty-string default, which makes the first accepted server version get stored.
	 */
	public static String updateVersion = null;
	public static long updateLastCheckTime = 0;
	public static int updateCheckFlag = 0;
	
	public static String spareString = null;
	public static boolean spareFlag = true;

	public static String noticeMsg = null;
	public static long noticeMsgDateTime = 0;
	public static long noticeQueryDateTime = 0;
	public static long noticeViewDateTime = 0;

	public static boolean debugMode = false;
	public static boolean debugAutoBid = false;
	public static boolean debugAutoPlay = false;
	public static boolean debugBidPreset = false;
	public static String debugBidPresetValue = "";

	/*
	 * Running local game server controller and local client services, null when not running
	 */
	public static ServerController serverController = null;
	public static LocalClient localClient = null;

	/*
	 * Internal states
	 */
	public final Player[] seatPlayers = new Player[2];
	/**
	 * Created in onCreate; updateCardSizes and showTopPlayerFlag call methods on it, so calling
	 * them before onCreate hits a null reference.
	 */
	public CardImages viewLayout;

	/*
	 * UI activities (also used to get a context for toasts).
	 */
	public BiddingActivity biddingActivity;
	/**
	 * showToast uses the first non-null of biddingActivity, netGameActivity and gameRoomActivity
	 * as the toast context.
	 */
	public MainActivity mainActivity;
	public GameRoomActivity gameRoomActivity;
	public MessageActivity messageActivity;
	public NetGameActivity netGameActivity;
	public ScoreBoardActivity scoreBoardActivity;
	public WebPageActivity webPageActivity;

	/*
	 * Game objects
	 */
	public app.ui.Deck gameEngine;
	public ChatController serverClient;
	public LorveDexSession soloSettings = null;
	public DealLoader gameState = null;

	public final HashMap flagViews = new HashMap();

	/**
	 * ui message handler
	 */
	public final BridgeMessageHandler uiHandler = new BridgeMessageHandler(this);

	/**
	 * Calls Deal2.sortCards on the hand, then writes each suit from index 3 down to 0 as its
	 * symbol followed by its rank characters and a space. For example, a hand holding only an ace
	 * and a ten in suit 3 gives suit 3's symbol + "A10 ", then each other suit's symbol + "- ".
	 */
	public static SpannableStringBuilder buildScoreText(byte[] hand, ImageSpan[] suitSpans) {
            Deal2.sortCards(hand, false);

            StringBuilder buf = new StringBuilder();
            // A byte counter, so the loop ends when suit is decremented from 0 to -1.
            byte suit;
            // list each suit from the highest down with its ranks
            for (suit = 3; suit >= 0; suit --) {
                if (Deal2.isSuitIndex((byte) -1) && (suit != -1)) continue;

                buf.append(Deal2.SUIT_SYMBOLS[suit]);
                int len = 0;
                // Each suit pass scans the whole hand; -1 slots and cards of other suits are
                // skipped.
                for (int i = 0; i < hand.length; i ++) {
                    if ((hand[i] == -1)
                            || (Deal2.suitOf(hand[i]) != suit)) continue;
                    len ++;
                    // A rank character of 'T' is written as "10"; any other rank is written as its
                    // single character.
                    if (Deck.rankChar(hand[i]) == 'T') buf.append("10");
                    else buf.append(Character.toString(
                            Deck.rankChar(hand[i])));
                }
                // A suit with no cards shows "-" in place of ranks.
                if (len == 0) buf.append("- ");
                else buf.append(" ");
            }

            return colorSuitSymbols(buf.toString(), suitSpans);
    }

	/**
	 * Copies text into a new builder so the caller's string is not touched, then adds the suit
	 * spans in place.
	 */
	public static SpannableStringBuilder colorSuitSymbols(String text, ImageSpan[] suitSpans) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(text);
        colorSuitSymbolsInPlace(ssb, suitSpans);

        return ssb;
    }

	/**
	 * For each suit 0 to 3, only the first occurrence of its symbol gets a span, because indexOf
	 * finds one position; later repeats of the same symbol stay plain.
	 */
	public static void colorSuitSymbolsInPlace(SpannableStringBuilder ssb, ImageSpan[] suitSpans) {
        byte suit;
        for (suit = 0; suit <= 3; suit ++) {
            int pos = ssb.toString().indexOf(Deal2.SUIT_SYMBOLS[suit]);
            if (pos > -1) {
                // Falls back to a color span whenever the image spans are unavailable, even if
                // suitRendering is false; the color comes from CardImages.suitColors.
                if (suitRendering || (suitSpans == null) || (suitSpans[suit] == null)) {
                    ssb.setSpan(new ForegroundColorSpan(CardImages.suitColors[suit]),
                            pos, pos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else ssb.setSpan(suitSpans[suit], pos, pos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

	/**
	 * Covers start to end and returns silently for a non-suit index. With suitRendering false it
	 * reads suitSpans[suit] without a null check, so callers must then pass an array that holds
	 * that entry.
	 */
	public static void applySuitSpan(SpannableStringBuilder ssb, byte suit, int start, int end,
                                      ImageSpan suitSpans[]) {
        if (!Deal2.isSuitIndex(suit)) return;

        if (suitRendering)
            ssb.setSpan(new ForegroundColorSpan(CardImages.suitColors[suit]),
                    start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        else ssb.setSpan(suitSpans[suit],
                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

	/**
	 * Shows a message in a dialog with an OK button.
	 */
	public static void showMessage(Context context, String msg) {
		// Passing a null listener to the OK button means a tap only dismisses the dialog; context
		// must be able to host a dialog.
		new AlertDialog.Builder(context)
			.setMessage(msg)
			.setPositiveButton(R.string.ok, null)
			.show();
	}

	public static void showResourceMessage(Context context, int msgId) {
		showMessage(context, context.getString(msgId));
	}

	public static void showNetworkAccessDialog(Context hostActivity) {
		// Not cancelable, so the user must tap OK or Cancel. OK hands hostActivity and action 1 to
		// ActionClickListener2; Cancel only dismisses.
		new AlertDialog.Builder(hostActivity)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.prompt_confirm_title)
			.setMessage(R.string.network_acess_disabled_dialog_prompt)
			.setCancelable(false)
			.setPositiveButton(R.string.ok,  new ActionClickListener2(hostActivity, 1))
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	/*******************************************************
	 * 
	 * Public methods
	 * 
	 ******************************************************/

	public final boolean checkForUpdate() {
		// Returns false without touching the network unless network access is enabled in settings
		// and a connection is up; otherwise it does blocking I/O, which Android forbids on the
		// main thread.
		if (!networkAccessFlag) return false;
		if (!UiHelper.isNetworkConnected(this)) return false;

		boolean updateFound = false;
		HttpURLConnection conn = null;
		try {			
			// query the server for the current client version
			URL url = new URL("https://servlet.cardserver.example/servlet/DataExporter?dataclass=get_client_info&client="
					.concat(URLEncoder.encode("Android Bridge Free", "UTF-8")));
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			// Only an HTTP 200 response is read; any other status returns false.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// read the response
				InputStream in = conn.getInputStream();			
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuffer contents = new StringBuffer();
				String line;
				while((line = reader.readLine()) != null) contents.append(line);
				reader.close();

				// get the current version
				JSONObject resp = new JSONObject(contents.toString());
				// A missing "status" or "cur_ver" key makes JSONObject throw, and the catch below
				// turns that into a false result.
				if ("success".equals(resp.getString("status"))) {
					String newVersion = resp.getString("cur_ver");
					// Empty versions and versions starting with "999." are ignored, and in that
					// case the last-check time is not updated either.
					if (!ByteUtils.isEmpty(newVersion) && !newVersion.startsWith("999.")) {
						// save last check time
						updateLastCheckTime = System.currentTimeMillis();
						UiHelper.putLongPref(this, "updateLastCheckTime", updateLastCheckTime);

						// save the highest update version
						if (ByteUtils.isEmpty(updateVersion)) {
							// The first accepted version is stored as is; after that, the stored
							// version is replaced only when ByteUtils.parseVersion ranks the new
							// one higher.
							updateVersion = newVersion;
							UiHelper.putStringPref(this, "updateVersion", newVersion);
						}
						else if (ByteUtils.parseVersion(newVersion) > ByteUtils.parseVersion(updateVersion)) {
							updateVersion = newVersion;
							UiHelper.putStringPref(this, "updateVersion", newVersion);
						}

						// check if we are already on the update version
						PackageInfo pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
						// Compares the stored highest version, not this response's version, with
						// the installed versionName; a higher version stored by an earlier check
						// can therefore still report an update.
						if (ByteUtils.parseVersion(updateVersion) > ByteUtils.parseVersion(pi.versionName)) updateFound = true;
					}
				}
			}
		} catch (Exception e) {
			// Any exception leaves updateFound false, because it is set only as the last step of
			// the try block.
			e.printStackTrace();
		}
		// Runs after both a normal finish and a caught exception, so the connection is always
		// released.
		if (conn != null) conn.disconnect();

		return updateFound;
	}

	/**
	 * Reads "<flagCode>.png" from the app's external files folder. Any exception, such as a
	 * missing file, yields the bundled un_flag drawable instead; bytes that do not decode make
	 * decodeByteArray return null rather than throw.
	 */
	public final Bitmap loadFlagBitmap(String flagCode) {
		String flagFolder = "/Android/data/" + getPackageName() + "/files/";
		Bitmap flagBitmap;
		try {
			byte[] data = UiHelper.readExternalFile(flagFolder, flagCode + ".png");
			flagBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			flagBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.un_flag);
		}

		return flagBitmap;
	}

	public final boolean hasFlagBitmap(String flagCode) {
		// A null code and "--" count as present, so callers take no download path for them.
		if (flagCode == null) return true;
		if ("--".equals(flagCode)) return true;

		String flagFolder = "/Android/data/" + getPackageName() + "/files/";
		return UiHelper.externalFileExists(flagFolder, flagCode + ".png");
	}

	/**
	 * Uses countryName as the flag code. The download URL uses the lowercased code, while the
	 * cache file keeps the code's original case. The thread is set to place a scaled flag into
	 * countryView's text.
	 */
	public final void loadFlagIntoTextView(int flagWidth, int flagHeight,
			Activity ui, TextView countryView, String countryName) {
		String flagCode = countryName;
		String flagUrl = "https://www.cardserver.example/game/graphics/flag/"
				+ flagCode.toLowerCase(Locale.getDefault()) + ".gif";
		String flagFolder = "/Android/data/" + getPackageName() + "/files/";
		String flagFile = flagCode + ".png";

		ImageLoaderThread imageThread = new ImageLoaderThread();
		imageThread.setUrl(flagUrl);
		imageThread.context = ui;
		imageThread.textView = countryView;
		imageThread.spanAlignment = 1;
		imageThread.spanStart = 0;
		imageThread.spanEnd = 2;
		imageThread.displayMode = 3;
		imageThread.scaleWidth = flagWidth;
		imageThread.scaleHeight = flagHeight;
		imageThread.scale = true;
		imageThread.cacheFolder = flagFolder;
		imageThread.cacheFile = flagFile;
		imageThread.useCache = true;
		// The shared pending list is only added to when contains finds no equal entry, but the
		// thread is started in either case.
		if (!ImageLoaderThread.pending.contains(imageThread))
			ImageLoaderThread.pending.add(imageThread);
		imageThread.start();
	}

	/**
	 * Same download and cache scheme as loadFlagIntoTextView, but targets an ImageView with
	 * displayMode 1, without scaling and with no adapter.
	 */
	public final void loadFlagIntoImageView(Activity ui, ImageView nationFlagView, String flagCode) {
		String flagUrl = "https://www.cardserver.example/game/graphics/flag/"
				+ flagCode.toLowerCase(Locale.getDefault()) + ".gif";
		String flagFolder = "/Android/data/" + getPackageName() + "/files/";
		String flagFile = flagCode + ".png";

		ImageLoaderThread imageThread = new ImageLoaderThread();
		imageThread.setUrl(flagUrl);
		imageThread.context = ui;
		imageThread.imageView = nationFlagView;
		imageThread.adapter = null;
		imageThread.displayMode = 1;
		imageThread.cacheFolder = flagFolder;
		imageThread.cacheFile = flagFile;
		imageThread.useCache = true;
		if (!ImageLoaderThread.pending.contains(imageThread))
			ImageLoaderThread.pending.add(imageThread);
		imageThread.start();
	}

	/**
	 * Delivers into the caller's flagCache map under the key "flag" and refreshes adapter, with
	 * displayMode 2; no context is set on the thread.
	 */
	public final void loadFlagIntoAdapter(Map flagCache, String flagCode, BaseAdapter adapter) {
		String flagUrl = "https://www.cardserver.example/game/graphics/flag/"
				+ flagCode.toLowerCase(Locale.getDefault()) + ".gif";
		String flagFolder = "/Android/data/" + getPackageName() + "/files/";
		String flagFile = flagCode + ".png";

		ImageLoaderThread imageThread = new ImageLoaderThread();
		imageThread.setUrl(flagUrl);
		imageThread.cache = flagCache;
		imageThread.cacheKey = "flag";
		imageThread.adapter = adapter;
		imageThread.displayMode = 2;
		imageThread.cacheFolder = flagFolder;
		imageThread.cacheFile = flagFile;
		imageThread.useCache = true;
		if (!ImageLoaderThread.pending.contains(imageThread))
			ImageLoaderThread.pending.add(imageThread);
		imageThread.start();
	}

	public final void initDisplayMetrics() {
		// Calls Application.onCreate here, because the onCreate override below never calls super
		// itself and reaches it only through this method.
		super.onCreate();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		densityDpi = dm.densityDpi;
		displayDensity = dm.density;
		int dpx = dm.widthPixels;
		int dpy = dm.heightPixels;
		// The square root is truncated to an int before dividing. For example, 1080x1920 at 480
		// dpi gives sqrt(4852800) = 2202.9, truncated to 2202, and 2202 / 480 ≈ 4.59 inches.
		screenSizeInches = (int) Math.sqrt(dpy * dpy + dpx * dpx) / (float) densityDpi;
	}

	/**
	 * Writes to the same "PrefFile" that onCreate reads; commit writes synchronously and its
	 * boolean result is ignored. The put helpers below follow the same pattern.
	 */
	public final void removePreference(String keyName) {
		Context ctx = getApplicationContext();
		SharedPreferences prefs = ctx.getSharedPreferences("PrefFile", MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.remove(keyName);
		editor.commit();
	}

	/**
	 * Takes the value first and the key second, unlike the float, string and boolean helpers,
	 * which take the key first.
	 */
	public final void putIntPreference(int val, String keyName) {
    	Context ctx = getApplicationContext();
    	SharedPreferences prefs = ctx.getSharedPreferences("PrefFile", MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putInt(keyName, val);
        editor.commit();
    }

	public final void putFloatPreference(String keyName, float val) {
    	Context ctx = getApplicationContext();
    	SharedPreferences prefs = ctx.getSharedPreferences("PrefFile", MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putFloat(keyName, val);
        editor.commit();
    }

	public final void putStringPreference(String keyName, String val) {
    	// Delegates to UiHelper instead of writing to "PrefFile" directly like the other helpers.
    	UiHelper.putStringPref(this, keyName, val);
    }

	public final void putBooleanPreference(String keyName, boolean val) {
    	Context ctx = getApplicationContext();
    	SharedPreferences prefs = ctx.getSharedPreferences("PrefFile", MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putBoolean(keyName, val);
        editor.commit();
    }

	/**
	 * Requires viewLayout to be set. Scales of 1.0 count as small cards, while 1.5 and 2.0 do not.
	 */
	public final void updateCardSizes() {
        // determine whether we use small cards
        CardImages.useSmallCards = (cardSizeScale <= 1.05f);

        // set card scale and the scaled pixel card sizes used for rendering
        viewLayout.setScale(cardSizeScale);
        // Pixel sizes are computed after setScale, from whatever CardImages.cardScale then holds.
        // For example, with cardScale 1.0, cardOffsets[0] of 60 and density 2.0, cardOffsetPx is
        // 120.
        CardImages.cardWidth = (int) (CardImages.cardScale * CardImages.cardWidths[0] * displayDensity);
        CardImages.cardHeight = (int) (CardImages.cardScale * CardImages.cardHeights[0] * displayDensity);
        CardImages.cardOffsetPx = (int) (CardImages.cardScale * CardImages.cardOffsets[0] * displayDensity);
    }

	public final void sendUiMessage(int what, int arg1, int arg2, Object o) {
		// Takes a Message from Android's pool and hands it to uiHandler, which dispatches on what.
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = o;
		uiHandler.sendMessage(msg);
	}

	/*********************************************************
	 * 
	 * Overrides
	 * 
	 ********************************************************/

	@Override
    public final void onCreate() {
		// Must run first, because the font and card-scale defaults below read screenSizeInches.
		initDisplayMetrics();

		SharedPreferences settings = getSharedPreferences("PrefFile", MODE_PRIVATE);

		// always have a dev id
		devId = settings.getString("devId", null);
		// Generated only once, as the hex form of the current millisecond time (for example, 4096
		// ms gives "1000"), and persisted so later starts reuse it.
		if (devId == null) {
			devId = Long.toHexString(System.currentTimeMillis());
			UiHelper.putStringPref(this, "devId", devId);
		}

		soloRobotDeclarer = settings.getBoolean("soloRobotDeclarer", false);
		soloGameScoreMethod = (byte) settings.getInt("soloGameScoreMethod", 0);
		soloAutoSave = settings.getBoolean("soloAutoSave", false);
		soloEndTurnPause = settings.getBoolean("soloEndTurnPause", false);
		endTurnDelay = settings.getInt("endTurnDelay", 2000);
		autoPurgeKeep = settings.getInt("autoPurgeKeep", 0);
		viewerDoubleDummy = settings.getBoolean("viewerDoubleDummy", true);
		playEngine = settings.getInt("playEngine", 1);
		luckyHand = settings.getBoolean("luckyHand", true);
		dealEngineOn = settings.getBoolean("dealEngineOn", false);
		// Fills the fixed-length arrays element by element from numbered keys.
		for (int i = 0; i < 7; i ++) dealEnginePairHcp[i] = (byte) settings.getInt("dealEnginePairHCP" + i, 1);
		for (int i = 0; i < 4; i ++) dealEngineMyDist[i] = (byte) settings.getInt("dealEngineMyDist" + i, 1);
		confirmContract = settings.getBoolean("confirmContract", true);
		soloGameAutoPlaySingleCard = settings.getBoolean("soloGameAutoPlaySingleCard", true);
		soloRobotClaim = settings.getBoolean("soloRobotClaim", true);
		myBidSys =  settings.getInt("myBidSys", 0);
		oppBidSys =  settings.getInt("oppBidSys", 0);

		loginName = settings.getString("loginName", null);
		savePasswordFlag = settings.getBoolean("savePasswordFlag", true);
		// The stored string passes through ByteUtils.encodeOrDecode with false before being held
		// in savePassword.
		savePassword = ByteUtils.encodeOrDecode(settings.getString("savePassword", null), false);

		chatSystemMsgFlag = settings.getBoolean("chatSystemMsgFlag", false);
		networkAccessFlag = settings.getBoolean("networkAccessFlag", false);
		lorveDexPlayer = settings.getString("lorveDexPlayer", null);
		lorveDexPassword = settings.getString("lorveDexPassword", null);
		forceOnline = settings.getBoolean("forceOnline", false);
		screenAlwaysOnFlag = settings.getBoolean("screenAlwaysOnFlag", true);
		soundOn = settings.getBoolean("soundOn", true);
		playViewBgImgPtr = settings.getInt("playViewBGImgPtr", 0);
		bidButtonsConf = settings.getInt("bidButtonsConf", 0);
		confirmBidFlag = settings.getBoolean("confirmBidFlag", false);
		confirmPlayFlag = settings.getBoolean("confirmPlayFlag", true);
		confirmClaimFlag = settings.getBoolean("confirmClaimFlag", true);
		flingPlay = settings.getBoolean("flingPlay", true);

		// Below 6.5 inches the system default size and a factor of 1.0 are used; from 6.5 inches
		// it is 20sp with 1.3; from 8.5 inches it is 18sp with 1.5. A 7-inch screen, for example,
		// gets 20 and 1.3.
		float defaultFontSize = UiHelper.getDefaultTextSizeSp(this);
		float fontSizeFactor = 1.0f;
		if (BridgeApp.screenSizeInches >= 8.5f) {
			defaultFontSize = 18.0f;
			fontSizeFactor = 1.5f;
		} else if (BridgeApp.screenSizeInches >= 6.5f) {
			defaultFontSize = 20.0f;
			fontSizeFactor = 1.3f;
		}

		// Stored values always win; the computed defaults apply only when a key is absent.
		titleTextSize = settings.getFloat("titleTextSize", defaultFontSize);
		biddingTextSize = settings.getFloat("biddingTextSize", defaultFontSize);
		bidButtonsTextSizeScale = settings.getFloat("bidButtonsTextSizeScale", fontSizeFactor);
		viewerTextScale = settings.getFloat("viewerTextScale", fontSizeFactor);
		otherTextSizeScale = settings.getFloat("otherTextSizeScale", fontSizeFactor);
		defaultTextSize = settings.getFloat("defaultTextSize", defaultFontSize);

		float displaySize = BridgeApp.screenSizeInches;
		// Card-scale steps are 6.5 and 8.0 inches, while the font steps are 6.5 and 8.5; an
		// 8.2-inch screen therefore gets card scale 2.0 but fonts of 20 and 1.3.
		if (displaySize < 6.5f) cardSizeScale = 1.0f;
		else if (displaySize < 8.0f) cardSizeScale = 1.5f;
		else cardSizeScale = 2.0f;
		cardSizeScale = settings.getFloat("cardSizeScale", cardSizeScale);

		suitRendering = settings.getBoolean("suitRendering", true);
		handSortOrder = settings.getBoolean("handSortOrder", true);
		
		optionMenuButtonFlag = settings.getBoolean("optionMenuButtonFlag", false);

		// The empty default lets checkForUpdate's isEmpty branch store the first version it
		// accepts.
		updateVersion = settings.getString("updateVersion", "");
		updateLastCheckTime = settings.getLong("updateLastCheckTime", 0);
		updateCheckFlag = settings.getInt("updateCheckFlag", 0);

		// debug options
		debugMode = settings.getBoolean("debugMode", false);
		debugAutoBid = settings.getBoolean("debugAutoBid", false);
		debugAutoPlay = settings.getBoolean("debugAutoPlay", false);
		debugBidPreset = settings.getBoolean("debugBidPreset", false);	
		debugBidPresetValue = settings.getString("debugBidPresetValue", "");

		// Restores LorveDexSession's static caches; showTopPlayerFlag later parses
		// dailyStatusCache.
		LorveDexSession.dailyStatusCache = settings.getString("lorveDexDailyStatusCache", null);
		LorveDexSession.playerTopRecordCache = settings.getString("lorveDexPlayerTopRecordCountCache", null);
		// drop a last-update time that lies more than a week in the future
		if (settings.getLong("bridgeMonthlyDupTopLastUpdate", 0) > System.currentTimeMillis() + 604800000) {
			// Removing the key makes later reads fall back to their default.
			removePreference("bridgeMonthlyDupTopLastUpdate");
		}

		noticeMsg = settings.getString("noticeMsg", null);
		noticeMsgDateTime = settings.getLong("noticeMsgDateTime", 0);
		noticeQueryDateTime = settings.getLong("noticeQueryDateTime", 0);
		noticeViewDateTime = settings.getLong("noticeViewDateTime", 0);

		// Removed on every start, so this key never carries over between launches.
		removePreference("getMsgOfDay");

		/* GLOBAL OBJECT */

		serverClient = new ChatController(this);

		// card images and the default card offset
		viewLayout = new CardImages(this);

		// Must be set before updateCardSizes, which reads cardOffsets[0] to compute cardOffsetPx.
		CardImages.cardOffsets[0] = 60;
		updateCardSizes(); // make sure sizes are ok

		// enable cookies
		CookieManager cookieManager = new CookieManager();
		// Installs one process-wide CookieManager, so HttpURLConnection requests made afterwards
		// share its cookies.
		CookieHandler.setDefault(cookieManager);
    }

	public final void showToast(String msg) {
		// A null message is ignored; if none of the three activity fields is set, no toast is
		// shown.
		if (msg == null) return;

		if (biddingActivity != null)
			Toast.makeText(biddingActivity, Html.fromHtml(msg), Toast.LENGTH_SHORT).show();
		else if (netGameActivity != null)
			Toast.makeText(netGameActivity, Html.fromHtml(msg), Toast.LENGTH_SHORT).show();
		else if (gameRoomActivity != null)
			Toast.makeText(gameRoomActivity, Html.fromHtml(msg), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Counts how often each player name appears as "Top" across the first three tournament
	 * prefixes in the cached daily status. With three entries, at most one name can reach 2: for
	 * tops A, B, A, player A's flag becomes the card back.
	 */
	public final void showTopPlayerFlag(boolean resetToDefault) {
		if (LorveDexSession.dailyStatusCache == null) return;

		HashMap playerTopCache = new HashMap();

		try {
			JSONObject jsonObj = new JSONObject(LorveDexSession.dailyStatusCache);
			// A missing key throws a JSONException, which the catch at the end swallows, leaving
			// the card back unchanged.
			String result = jsonObj.getString("result");
			if ("success".equals(result)) {
				// count how many times each player tops.
				for (int i = 0; i < 3; i ++) {
					String topTxt = jsonObj.getString(LorveDexSession.tournamentPrefixes[i] + "Top");
					if (playerTopCache.containsKey(topTxt)) {
						playerTopCache.put(topTxt, ((Integer) playerTopCache.get(topTxt)) + 1);
					}
					else {
						playerTopCache.put(topTxt, 1);
					}
				}

				// check whether any player tops 2 or more times
				Iterator itr = playerTopCache.entrySet().iterator();
				// Entries with a count below 2 are removed while iterating; this removal does not
				// change the outcome.
				while (itr.hasNext()) {
				    Map.Entry entry = (Map.Entry) itr.next();
				    int value = (Integer) entry.getValue();
				    if (value >= 2) {					    	
				    	// The player key is used as the flag code; a missing flag file gives the
				    	// un_flag drawable through loadFlagBitmap.
				    	Bitmap flagBitmap = loadFlagBitmap((String) entry.getKey());
						Matrix matrix = new Matrix();
						// Rotates by -90 degrees, which turns the bitmap a quarter turn
						// counter-clockwise and swaps its width and height.
						matrix.postRotate(-90);

						viewLayout.setCardBack(Bitmap.createBitmap(flagBitmap, 0, 0,
								flagBitmap.getWidth(), flagBitmap.getHeight(), matrix, true));

						// Returns as soon as a flag is applied, so the reset below runs only when
						// no player reached 2.
						return;
				    }
				    else itr.remove();		        
				}
				
				// The default back is restored only on request; a non-"success" result leaves the
				// card back as it was.
				if (resetToDefault) {
					viewLayout.setCardBack(BitmapFactory.decodeResource(getResources(), R.drawable.card_0_back1));
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null on success and otherwise the last error message, which may itself be null. It
	 * first tries opening the store page in the store app; if that fails, it downloads the apk
	 * from the address the server gives and launches the installer.
	 */
	public final String downloadAndInstallUpdate(Context ctx) {
		HttpURLConnection conn = null;

		String downloadUrl = null;
		boolean marketOn = false;
		boolean downloaded = false;
		String errmsg = null;
		boolean success = false;

		try {
			// check if we can use market protocol
			URL url = new URL("https://play.google.com/store/apps/details?id=net.syribex.android.free.bridge");
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.connect();
			// The status code is used only as a reachability test, and the connection is dropped
			// right away.
			int res = conn.getResponseCode();
			conn.disconnect();
			conn = null;
			if (res != HttpURLConnection.HTTP_OK) {
				throw new Exception("Unable to connect to Android Play.");
			}

			PackageManager pkgMgr = getPackageManager();
			// Looks for either store package among installed packages; finding one is enough to
			// use the market URI.
			List<PackageInfo> packs = pkgMgr.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
			for (PackageInfo p : packs) {
				if (p.packageName.equals("com.google.market") ||
					p.packageName.equals("com.android.vending")) {
					marketOn = true;
					break;
				}
			}

			if (marketOn) {
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
						"market://details?id=net.syribex.android.free.bridge"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				((Activity)ctx).startActivity(intent);
				downloaded = true;
			}
		} catch (Exception e) {
			errmsg = e.getMessage();
			// Resetting marketOn makes any failure in the store path fall through to the direct
			// download below.
			marketOn = false;
		}

		File apkFile = null;

		try {
			if (!marketOn) {
				String extStatus = Environment.getExternalStorageState();
				// Direct download needs mounted external storage; otherwise the outer catch
				// records the error and success stays false.
				if (!Environment.MEDIA_MOUNTED.equals(extStatus)) {
					throw new Exception("External storage is not ready");
				}

				// find sdcard internal filesystem
				String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
				String downloadPath = storage + "/download/";
				apkFile = new File(downloadPath, "BridgeFree-release.apk");
				// Any older apk is deleted first, so the exists check later reflects only this
				// download.
				apkFile.delete();

				try {
					// get download url
					conn = (HttpURLConnection) new URL("https://servlet.cardserver.example/servlet/DataExporter?dataclass=client_download_path&client=Android%20Bridge%20Free")
							.openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.connect();

					InputStream in = (InputStream) conn.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					String line = null;
					while ((line = reader.readLine()) != null) {
						// Takes the text after the "@_@" separator; a matching line must split
						// into exactly two fields, and if several lines match, the last one wins.
						if (line.contains("client_download_path@_@")) {
							String[] fields = line.split("@_@");
							if (fields.length != 2) throw new Exception("Download information corrupted.");
							downloadUrl = fields[1];
						}
					}
					in.close();
					conn.disconnect();
					conn = null;

					// No matching line means no download address, which ends the attempt.
					if (downloadUrl == null) throw new Exception("Download information not found.");

					// download apk file in chunks
					conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setRequestMethod("GET");
					conn.setDoOutput(false);
					// connect
					conn.connect();

					// this will be used to write the downloaded data into the file we created
					FileOutputStream fileOutput = new FileOutputStream(apkFile);
					// Copies the response into the file in 1 KB chunks; the finally block closes
					// the file even if reading fails.
					try {
						InputStream inputStream = conn.getInputStream();

						// download the file
						byte[] buffer = new byte[1024];
						int bufferLength = 0;
						// Stops when read returns 0 or -1.
						while ((bufferLength = inputStream.read(buffer)) > 0) {
							fileOutput.write(buffer, 0, bufferLength);
						}
					} finally {
						fileOutput.close();
					}
					conn.disconnect();
					conn = null;

					downloaded = true;
				} catch (Exception e) {
					// downloaded stays false here, so no install is attempted, and this message
					// becomes the return value.
					errmsg = e.getMessage();
					if (conn != null) {
						conn.disconnect();
						conn = null;
					}
				}
			}

			// The installer is launched only after the file exists and passes the signature check.
			if (!marketOn && downloaded) {
				// exception if file is not there
				if (!apkFile.exists()) throw new Exception("apk not found.");

				// the apk must be this app, signed with the same certificates
				if (!hasSameSignatures(apkFile)) {
					// A non-matching apk is deleted before the error is raised.
					apkFile.delete();
					throw new Exception("apk signature does not match.");
				}

				// install the apk
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				((Activity)ctx).startActivity(intent);       
			}

			// Also true after a successful store launch, because that path sets downloaded too.
			success = downloaded;
		} catch(Exception e) {
			e.printStackTrace();
			errmsg = e.getMessage();		
		}

		return success ? null : errmsg;
	}

	/**
	 * Returns false on any exception, on an archive without signatures, or on a different package
	 * name. Otherwise Arrays.equals compares the archive's and the installed app's signature
	 * arrays element by element, in order.
	 */
	private boolean hasSameSignatures(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0) return false;
			if (!getPackageName().equals(archive.packageName)) return false;
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			return false;
		}
	}
}
