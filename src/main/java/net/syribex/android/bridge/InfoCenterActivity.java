/*
 * Runs an in-app message board as one Android screen: it lists message groups, lets a user log in,
 * post, reply, like and dislike, and opens or replays bridge games attached to messages. Pages are
 * inflated into mainHolder and tracked by two parallel lists: viewStack holds the page views and
 * navStack holds a meta map (type, subType, sometimes group) for the page at the same index.
 * Requests are built as query strings and run by ServerRequestTask. The static on...Response and
 * on...Added methods take a parsed JSON reply and fill messagesByKey (one shared TimedKey per
 * author and timestamp) and messageCache (lists per group or thread), then update the views. Each
 * message row stores its identity as author text plus hex timestamp text, which every click
 * handler reads back to find the cached message.
 */
package net.syribex.android.bridge;

import app.ui.BadgeRenderer;
import app.ui.BidTableView;
import app.ui.BoardView;
import app.ui.DialogClickHandler;
import app.ui.DismissClickListener;
import app.ui.ForgotPasswordClickListener;
import app.ui.LoginClickListener;
import app.ui.PlayLogView;
import app.ui.ServerRequestTask;
import app.util.Base64Codec;
import app.util.ByteUtils;
import app.util.UiHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import club.TimedKey;

import bridge.bidding.BidSelector;
import bridge.bidding.Deal2;
import bridge.bidding.PbnGame;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.syribex.android.free.bridge.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Serves as the click listener for every clickable view it wires up. onClick picks a branch from
 * the clicked view's identity, tag or id, so a new clickable view in these layouts needs both a
 * branch there and a setOnClickListener(this) call.
 */
public class InfoCenterActivity extends Activity implements View.OnClickListener {

    /**
     * Passed as the second constructor argument to every ServerRequestTask this class starts.
     */
    public static final int NONE_FLAG = 0x00000000;

    public BridgeApp app;
    /**
     * Minimum gap of 1000 ms between accepted clicks, enforced by isRateLimited.
     */
    public final int clickIntervalMs = 1*1000;

    public String password = null;
    /**
     * Holds the password sent by sendLogin until onAuthResponse has checked the server's digest
     * against it; only then is it copied into password.
     */
    public String pendingPassword = null;
    /**
     * Gets name, description and timestamp from a successful login reply. updateMenuHeader and
     * openPage take substring(0, 2) of name, so once those run the name needs at least two
     * characters.
     */
    public BadgeRenderer member = null;
    /**
     * Gates posting, replying and liking; it is saved into messageCache on state save and restored
     * in onCreate.
     */
    public boolean authenticated = false;
    /**
     * Maps "groupId,subGroupId" strings to inflated page views, so reopening a group reuses the
     * same view together with the message rows already in it.
     */
    public final HashMap groupViews = new HashMap();
    /**
     * viewStack and navStack are kept the same length: openPage adds to or clears both, and
     * popView and removeGroupAt change both, because findAllMessageViews and removeGroupAt read
     * navStack using viewStack's indices.
     */
    public final LinkedList viewStack = new LinkedList(); // type=View, pages currently stacked
    public final LinkedList navStack = new LinkedList(); //  type=HashMap, hist of user nav

    /**
     * Changes only when isRateLimited lets a click through; blocked clicks leave it as it is.
     */
    public long lastClickTime = 0;

    /**
     * Shows exactly one page at a time, because openPage and popView remove every child before
     * adding the current page.
     */
    public ViewGroup mainHolder;

    /**
     * Holds cached message lists (LinkedList of TimedKey) under group keys and
     * "reply_<author>_<millis>" thread keys, plus the authenticated, member and messagesByKey
     * entries written by onSaveInstanceState.
     */
    public HashMap messageCache = null;
    /**
     * Maps "<hex msgdate>,<author>" strings to one TimedKey each, so every list and view refers to
     * the same object for a message and an update to its counts reaches all of them.
     */
    public HashMap messagesByKey = null;

    /**
     * Fixed menu entries, each a three-element LinkedList of group id, subgroup id and label
     * string resource id, read through the MENULAYOUT_ARRAYINDEX constants; registerGroup never
     * renames these.
     */
    public final LinkedList menuEntries = new LinkedList();

    /**
     * One JSON string per known group with type, subType, name, canPost and canReply. Each lookup
     * parses the string again, and updates write a new string back with set. removeGroupAt expects
     * menu child position+1 to belong to list position.
     */
    public final LinkedList groupJsonList = new LinkedList();

    /**
     * Dispatches every click registered with this activity; the branches are tried in order and
     * the first match wins.
     */
    @Override
    public void onClick(View view) {
        if (view.equals(findViewById(R.id.infocenterMenuIcon))) {
            findViewById(R.id.infocenterMenuTopArea).setVisibility(View.VISIBLE);
            // The drawer slides in from one parent width to the left (-1.0) to its place (0.0)
            // over 500 ms, speeding up as it goes.
            Animation slideInAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.00f,
                    Animation.RELATIVE_TO_PARENT, 0.00f, Animation.RELATIVE_TO_PARENT, 0.00f,
                    Animation.RELATIVE_TO_PARENT, 0.00f);
            slideInAnim.setDuration(500);
            slideInAnim.setInterpolator(new AccelerateInterpolator());
            findViewById(R.id.infocenterMenuTopArea).startAnimation(slideInAnim);
        } else if (view.equals(findViewById(R.id.infocenterMenuShadowArea))) {
            // Tapping the shade beside the drawer hides the drawer and runs the animation from
            // UiHelper on it.
            findViewById(R.id.infocenterMenuTopArea).setVisibility(View.GONE);
            findViewById(R.id.infocenterMenuTopArea).startAnimation(UiHelper.createSlideInAnimation());
        } else if (view instanceof TextView && view.getTag() != null && view.getTag() instanceof String
                && ((String)view.getTag()).startsWith("menu,")) {
            // Menu tags look like "menu,<groupId>,<subGroupId>" (set in addMenuItem); the limit of
            // 3 keeps extra commas inside the subgroup id, for example "menu,a,b,c" gives ["menu",
            // "a", "b,c"].
            String[] menuItem = ((String)view.getTag()).split(",", 3);
            showGroup(menuItem[1], menuItem[2]);
            // Closes the drawer by running the shade branch above after the group is shown.
            findViewById(R.id.infocenterMenuShadowArea).performClick();
        } else if (view.equals(findViewById(R.id.infocenterlogin))) {

            // Builds a fresh login dialog on each click; the listeners below get its fields and
            // the dialog.
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.login_dialog);
            dialog.setTitle("Player Authentication");

            final Button btnLogin = (Button) dialog.findViewById(R.id.btnLogin);
            final Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
            final EditText txtUsername = (EditText) dialog.findViewById(R.id.txtUsername);
            final EditText txtPassword = (EditText) dialog.findViewById(R.id.txtPassword);
            final TextView forgotPasswordWebLink = (TextView) dialog
                    .findViewById(R.id.forgotPasswordWebLink);

            // *** Prefill the stored credentials
            if (BridgeApp.lorveDexPlayer != null)
                txtUsername.setText(BridgeApp.lorveDexPlayer);
            // The stored password is kept encoded; encodeOrDecode(..., false) reverses the
            // encodeOrDecode(..., true) done in onAuthResponse, and the field is filled only while
            // the save-password flag is set.
            if (BridgeApp.savePasswordFlag && BridgeApp.lorveDexPassword != null) {
                txtPassword.setText(ByteUtils.encodeOrDecode(BridgeApp.lorveDexPassword, false));
            }

            btnLogin.setOnClickListener(new LoginClickListener(this, txtUsername, txtPassword, dialog, 0));
            btnCancel.setOnClickListener(new DismissClickListener(dialog, 0));
            forgotPasswordWebLink.setOnClickListener(new ForgotPasswordClickListener(this, dialog, 0));

            dialog.show();
        } else if (view.getId() == R.id.infocentermore) {
            // The more and less buttons sit two levels below the message row, so
            // getParent().getParent() is the row. "more" hides itself and shows less, view, retry
            // and the game content; "less" undoes exactly that.
            view.setVisibility(View.GONE);
            ViewGroup msgView = (ViewGroup)view.getParent().getParent();
            msgView.findViewById(R.id.infocenterless).setVisibility(View.VISIBLE);
            msgView.findViewById(R.id.infocenterview).setVisibility(View.VISIBLE);
            msgView.findViewById(R.id.infocenterretry).setVisibility(View.VISIBLE);
            msgView.findViewById(R.id.msg_game_content).setVisibility(View.VISIBLE);
        } else if (view.getId() == R.id.infocenterless) {
            view.setVisibility(View.GONE);
            ViewGroup msgView = (ViewGroup)view.getParent().getParent();
            msgView.findViewById(R.id.infocentermore).setVisibility(View.VISIBLE);
            msgView.findViewById(R.id.infocenterview).setVisibility(View.GONE);
            msgView.findViewById(R.id.infocenterretry).setVisibility(View.GONE);
            msgView.findViewById(R.id.msg_game_content).setVisibility(View.GONE);
        } else if (view.getId() == R.id.infocenterview) {
            // *** Open the attached game in the game viewer
            try {
                // The author and hex timestamp text views identify the message; getGame returns
                // null when the message is not cached or has no game that parses, and the click
                // then does nothing.
                View root = (ViewGroup) view.getParent().getParent();
                TextView authorTv = (TextView)root
                        .findViewById(R.id.msg_author);
                TextView msgdateTv = (TextView)root
                        .findViewById(R.id.msg_datatime);
                String author = authorTv.getText().toString();
                // A date text that is not hex makes parseLong throw, and the catch below only
                // prints it.
                long msgdate = Long.parseLong(msgdateTv.getText().toString(), 16);
                PbnGame pbnGame = getGame(author, msgdate);
                if (pbnGame == null) return;

                Intent nextScreen = new Intent();
                nextScreen.setClass(InfoCenterActivity.this, GameViewerActivity.class);
                nextScreen.putExtra("game_key_type", "");
                // The viewer gets the game as PBN text through the intent extras.
                nextScreen.putExtra("game_key", ""+pbnGame.toPbnText(true));
                startActivity(nextScreen);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        } else if (view.getId() == R.id.infocenterretry) {
            // *** Ask user for seat (North, East, South, West) or Cancel
            View root = (ViewGroup)view.getParent().getParent();
            // This branch has no try block, so a date text that is not hex throws out of onClick.
            TextView msgAuthorTv = (TextView)root.findViewById(R.id.msg_author);
            TextView msgMsgdate1Tv = (TextView)root.findViewById(R.id.msg_datatime);
            String author = msgAuthorTv.getText().toString();
            long msgdate1 = Long.parseLong(msgMsgdate1Tv.getText().toString(), 16);
            PbnGame pbnGame = getGame(author, msgdate1);
            if (pbnGame == null) return;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Retry: Select Seat");
            // Index 0 is Cancel and 1 to 4 are the seats; DialogClickHandler gets the game and the
            // value 3 to act on the choice.
            String[] items = new String[]{ "Cancel", "North", "East", "South", "West" };
            builder.setItems(items, new DialogClickHandler(this, pbnGame, 3));
            AlertDialog alert = builder.create();
            alert.show();
        } else if (view.getId() == R.id.infocentereplyarea) {
            // *** Scan immediate parent until msg_area, reply on the select msg.

            boolean allowReply = false;
            // Searches navStack from the top down for the nearest entry whose type passes the
            // check and asks canActOnGroup about its subtype. If no entry matches, allowReply
            // stays false and the user gets a toast.
            for (int ii = navStack.size() - 1; ii >= 0; ii--) {
                if ("".equals(((Map)navStack.get(ii)).get(MSG_TYPE))) {
                    allowReply = canActOnGroup(((Map)navStack.get(ii)).get(MSG_SUBTYPE).toString(), "");
                    break;
                }
            }
            if (!allowReply) {
                // Tells a logged-in user without rights apart from a user who has not logged in.
                if (authenticated) {
                    Toast.makeText(InfoCenterActivity.this,
                            R.string.no_right_for_operation, Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(InfoCenterActivity.this,
                            R.string.login_required, Toast.LENGTH_SHORT).show();
                return;
            }
            // The reply area sits somewhere inside a message row, so the loop climbs parents until
            // it reaches the row's id or runs out of View parents.
            while (view != null && view.getId() != R.id.infocentermsgview0)
                view = (view.getParent() instanceof View) ? ((View) view.getParent()) : null;
            if (view == null) return;
            TimedKey timekey = messageFromView(view);
            if (timekey == null) return;

            // openPage pushes the reply page first; the message row embedded in that page is then
            // bound to the message being answered.
            openPage("", "");

            View msgview = findViewById(R.id.infocentermsgreplyholder).findViewById(R.id.infocentermsgview0);
            if (msgview != null)
                bindMessageView(msgview, timekey);
        } else if (view.getId() == R.id.infocenterlikearea) {

            // Like and dislike share the same one-second debounce as the other send actions.
            if (isRateLimited()) {
                return;
            }

            ViewGroup msgView = (ViewGroup)view.getParent().getParent();
            TextView msgAuthorTv = (TextView)msgView.findViewById(R.id.msg_author);
            TextView msgDatatimeTv = (TextView)msgView.findViewById(R.id.msg_datatime);
            String msgAuthor = msgAuthorTv.getText().toString();
            long msgDate = Long.parseLong(msgDatatimeTv.getText().toString(), 16);
            // Looks up existing messages only; a row whose message is not cached does nothing.
            // sendLikeFlag checks login itself.
            TimedKey timekey = getOrCreateMessage(msgAuthor, msgDate, false);
            if (timekey == null)
                return;

            sendLikeFlag(timekey, "");

        } else if (view.getId() == R.id.infocenterdislikearea) {

            if (isRateLimited()) {
                return;
            }

            ViewGroup msgView = (ViewGroup)view.getParent().getParent();
            TextView msgAuthorTv = (TextView)msgView.findViewById(R.id.msg_author);
            TextView msgDatatimeTv = (TextView)msgView.findViewById(R.id.msg_datatime);
            String msgAuthor = msgAuthorTv.getText().toString();
            long msgDate = Long.parseLong(msgDatatimeTv.getText().toString(), 16);
            TimedKey timekey = getOrCreateMessage(msgAuthor, msgDate, false);
            if (timekey == null)
                return;

            sendLikeFlag(timekey, "");

        } else if (view.getId() == R.id.infocentermsgreplyback) {
            // Back from the reply page; popView keeps at least the bottom page.
            popView();
        } else if (view.getId() == R.id.infocenterreplybutton) {
            if (isRateLimited()) return;

            // The reply page must be on screen. Because openPage left only that page in
            // mainHolder, the window-wide search below finds the row bound to the message being
            // answered.
            View holder = findViewById(R.id.infocentermsgreplyholder);
            if (holder == null)
                return;
            View msgview = findViewById(R.id.infocentermsgview0);
            if (msgview == null)
                return;
            TimedKey timekey = messageFromView(msgview);
            if (timekey == null)
                return;

            String contentDescription = ((TextView)findViewById(R.id.infoCenterMsgReplyMsg))
                    .getText().toString();
            // Login and non-empty text are checked before any request is built, each with its own
            // toast.
            if (!authenticated) {
                Toast.makeText(InfoCenterActivity.this,
                        R.string.login_required, Toast.LENGTH_SHORT).show();
                return;
            }
            if (ByteUtils.isEmpty(contentDescription)) {
                Toast.makeText(InfoCenterActivity.this,
                        R.string.input_too_short, Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                // The target message is named by author and hex timestamp, the same form the row
                // stores in its date text view.
                StringBuilder sbQuery = new StringBuilder();
                // 02 -- append key command
                sbQuery.append("dataclass=" + "info_msg_json");
                sbQuery.append("&cmd=" + "reply_msg");

                sbQuery.append("&reply_to_author=" + timekey.key);
                sbQuery.append("&reply_to_msgdate="
                        + Long.toString(timekey.timestamp.getTime(), 16));

                // The message text is encoded as UTF-8; the username uses the one-argument encode,
                // which takes the platform default charset.
                sbQuery.append("&msg=" + URLEncoder.encode(contentDescription, "UTF-8"));

                // 07 -- append user identity
                sbQuery.append("&username=" + URLEncoder.encode(member.name));

                // 08 -- append best-effort device identifier
                try {
                    // The device id parameter is optional: if the id is null, URLEncoder.encode
                    // throws and the catch just leaves devid_h out.
                    String hashCode = Settings.Secure.getString(app.getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID);
                    sbQuery.append("&devid_h=" + URLEncoder.encode(hashCode, "UTF-8"));
                } catch (Exception xEncode) {
                }

                // The current time in hex goes out as hash and is also folded into the key string
                // given to hashHex with the message text; hashHex's result is appended with no
                // separator added here.
                String hash = Long.toString(System.currentTimeMillis(), 16);
                sbQuery.append("&hash=" + hash);
                String secret = "SALT_PLACEHOLDER" + hash;
                sbQuery.append("".concat(ByteUtils.hashHex(secret, contentDescription)));

                (new ServerRequestTask(this, NONE_FLAG)).execute(new String[] {
                        "https://servlet.example/servlet/DataExporter", sbQuery.toString() });
            } catch (Exception exc) {
                // Any failure while building the query, such as a null member.name, shows a
                // generic toast and sends nothing.
                Toast.makeText(InfoCenterActivity.this,
                        R.string.something_was_wrong, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (view.getId() == R.id.infocentermsgandreplymsgsback) {
            // With no pages stacked there is nothing to go back to.
            if (viewStack.size() == 0) return;
            ViewGroup replyholderVg = (ViewGroup) findViewById(
                    R.id.infocentermsgandreplymsgslistholder);
            if (replyholderVg != null) {
                // The first child of the list holder is the thread's parent row; a messageCache
                // entry keyed from that message's author and millis is removed before the page is
                // popped.
                TimedKey key = messageFromView(replyholderVg.getChildAt(0));
                final String parentKey = ""+key.key + "_" + key.timestamp.getTime();
                messageCache.remove(parentKey);
            }
            popView(); // *** parent view
        } else if (view.getId() == R.id.infocenterPostMsgIcon) {
            // Opening the new-post page is also debounced.
            if (isRateLimited()) {
                return;
            }
            openPage("", "");
        } else if (view.getId() == R.id.infocenternewpostback) {
            popView();
        } else if (view.getId() == R.id.infocenterpostbutton) {
            // Posting reuses the shared debounce; each check below returns without sending.
            if (isRateLimited()) return;

            TextView contentMessageView = (TextView) findViewById(R.id.infoCenterNewPostMsg);
            if (contentMessageView == null)
                return;
            // The group id comes from the top page's meta map under "group", which openPage fills
            // only for pages opened from within a group; without it the post is ignored.
            String groupId = (String)((Map)navStack.getLast()).get(MSG_GROUP);
            if (groupId == null)
                return;
            String contentDescription = contentMessageView.getText().toString();
            if (!authenticated) {
                Toast.makeText(InfoCenterActivity.this,
                        R.string.login_required, Toast.LENGTH_SHORT).show();
                return;
            }
            if (ByteUtils.isEmpty(contentDescription)) {
                Toast.makeText(InfoCenterActivity.this,
                        R.string.input_too_short, Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                StringBuilder sbQuery = new StringBuilder();
                // 02 -- append key command
                sbQuery.append("dataclass=" + "info_msg_json");
                sbQuery.append("&cmd=" + "post_msg");

                // 04 -- append user identity
                sbQuery.append("&username=" + URLEncoder.encode(member.name));

                // 05 -- append meta data
                String data = null;
                try {
                    // The metadata is the JSON object {type: 0, content, group}. The same string
                    // is sent URL-encoded as data and passed to hashHex, so if building it fails,
                    // data stays null and hashHex receives null.
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("type", 0);
                    jsonObj.put("content", contentDescription);
                    jsonObj.put("group", groupId);
                    data = jsonObj.toString();
                    try {
                        sbQuery.append("&data=" + URLEncoder.encode(data,
                                "UTF-8"));
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }
                // 06 -- append best-effort device identifier
                String deviceId = null;
                // deviceId is declared outside the try so the same value, or null if the lookup
                // failed, goes into the hash below.
                try {
                    deviceId = Settings.Secure.getString(app.getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID);
                    sbQuery.append("&devid_h=" + URLEncoder.encode(deviceId,
                            "UTF-8"));
                } catch (Exception e) {
                }

                String hash = Long.toString(System.currentTimeMillis(), 16);
                sbQuery.append("&hash=" + hash);
                String secret = "SALT_PLACEHOLDER" + hash;
                // The hash covers the member name, the JSON data and the device id, keyed by the
                // time-based string.
                sbQuery.append("".concat(ByteUtils.hashHex(secret, member.name, data, deviceId)));

                (new ServerRequestTask(this, NONE_FLAG)).execute(new String[] {
                        "https://servlet.example/servlet/DataExporter", sbQuery.toString() });
            } catch (Exception e) {
                Toast.makeText(InfoCenterActivity.this,
                        R.string.something_was_wrong, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (view.getId() == R.id.infocentermsgview0) {
            // Tapping a row opens its thread page; version holds the reply count (from replyQty),
            // and a message with 0 replies only shows a toast.
            TimedKey timekey = messageFromView(view);
            if (timekey == null)
                return;
            if (timekey.version == 0) {
                Toast.makeText(InfoCenterActivity.this,
                        R.string.no_reply_msg, Toast.LENGTH_SHORT).show();
                return;
            }
            // Checks every stacked thread page; if one already has this message as its first row
            // the click is dropped, so a thread is never stacked twice.
            for (int ii = 0; ii < viewStack.size(); ii++) {
                if (((View)viewStack.get(ii)).getId() != R.id.infocentermsgandreplymsgsholder)
                    continue;
                ViewGroup replyholderVg = (ViewGroup) ((View)viewStack.get(ii))
                        .findViewById(R.id.infocentermsgandreplymsgslistholder);
                TimedKey key = messageFromView(replyholderVg.getChildAt(0));
                if (timekey.sameKeyAs(key))
                    return; // *** page is already rendered.  Return so will not
                // create another copy
            }

            // Also checks the thread page now on screen, found through the window.
            ViewGroup replyholderVg = (ViewGroup) findViewById(
                    R.id.infocentermsgandreplymsgslistholder);
            if (replyholderVg != null) {
                TimedKey key = messageFromView(replyholderVg.getChildAt(0));
                if (timekey.sameKeyAs(key))
                    return; // *** already in top
            }

            // Pushes a new thread page, binds its parent row, then asks the server for replies;
            // onReplyListResponse adds the reply rows through insertReplies.
            openPage("", "");

            view = findViewById(R.id.infocentermsgandreplymsgslistholder)
                    .findViewById(R.id.infocentermsgview0);
            if (view != null)
                bindMessageView(view, timekey);

            long msgDate = timekey.timestamp.getTime();

            StringBuilder sbQuery = new StringBuilder();
            // 02 -- append key command
            sbQuery.append("dataclass=" + "info_msg_json");
            sbQuery.append("&cmd=" + "get_reply_msg");
            sbQuery.append("&reply_to_author=" + timekey.key);
            // Here the date goes out as decimal milliseconds, and onReplyListResponse reads the
            // echoed reply_to_msgdate with getLong.
            sbQuery.append("&reply_to_msgdate=" + msgDate);
            sbQuery.append("&offset=" + "0");

            try {
                // Adds the device language; if that fails the parameter is left out.
                sbQuery.append("&lang=" + Locale.getDefault().getLanguage());
            } catch (Exception e) {
            }

            (new ServerRequestTask(this, NONE_FLAG)).execute(new String[] {
                    "https://servlet.example/servlet/DataExporter",
                    sbQuery.toString() });

        }
    }

    /**
     * Restores in-memory state, builds the fixed menu, opens the first page, starts the group
     * fetch and runs any login commands passed in the intent.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // State parked by onSaveInstanceState is taken from the application's flagViews and
        // removed there, so it is used only once.
        app = (BridgeApp) getApplication();
        if (app.flagViews.get("infocenteractivity") != null) {
            messageCache = (HashMap) app.flagViews.get("infocenteractivity");
            app.flagViews.remove("infocenteractivity");
        } else
            messageCache = new HashMap();

        // Builds the two fixed menu entries; the label is stored as an autoboxed Integer resource
        // id and read back with intValue below.
        LinkedList  rootGroup = new LinkedList();
        rootGroup.add(""); // *** group id
        rootGroup.add(""); // *** subgroup id
        rootGroup.add(R.string.system_notice); // *** label
        menuEntries.add(rootGroup);
        rootGroup = new LinkedList();
        rootGroup.add("");
        rootGroup.add("");
        rootGroup.add(R.string.problem_reported);
        menuEntries.add(rootGroup);

        // messageCache is non-null in both branches above, so this block always runs: it restores
        // messagesByKey, authenticated and member, and makes a new BadgeRenderer when none was
        // saved.
        if (messageCache != null) {
            if (messageCache.containsKey("")) {
                messagesByKey = (HashMap) messageCache.get("");
            } else {
                messagesByKey = new HashMap();
            }

            if (messageCache.containsKey("authenticated")) {
                authenticated = (Boolean) messageCache.get("authenticated");
            }
            if (messageCache.containsKey("member")) {
                member = (BadgeRenderer) messageCache.get("member");
            }
            if (member == null)
                member = new BadgeRenderer();
        }

        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.infocenter);

        mainHolder = (ViewGroup)findViewById(R.id.infocenterMainHolder);

        // Register listeners
        findViewById(R.id.infocenterMenuIcon).setOnClickListener(this);
        findViewById(R.id.infocenterMenuShadowArea).setOnClickListener(this);
        findViewById(R.id.infocenterlogin).setOnClickListener(this);

        // Changes the header only when authenticated, for example after restored state.
        updateMenuHeader();

        // registerGroup adds each fixed entry to groupJsonList without post or reply rights and
        // calls addMenuItem; the second addMenuItem call finds the tagged item and just sets its
        // text again.
        for (int ii = 0; ii < menuEntries.size(); ii++)
        {
            String groupId = (String) ((LinkedList)menuEntries.get(ii)).get(MENULAYOUT_ARRAYINDEX_GROUPID);
            String subGroupId = (String)((LinkedList)menuEntries.get(ii)).get(MENULAYOUT_ARRAYINDEX_SUBGROUPID);
            int labelId = ((Integer)((LinkedList)menuEntries.get(ii)).get(MENULAYOUT_ARRAYINDEX_LABELID)).intValue();

            registerGroup(groupId, subGroupId, getString(labelId), false, false);
            addMenuItem(groupId, subGroupId, getString(labelId));
        }

        // The first fixed entry is the start page.
        openPage((String) ((LinkedList)menuEntries.getFirst()).get(MENULAYOUT_ARRAYINDEX_GROUPID),
                (String)((LinkedList)menuEntries.getFirst()).get(MENULAYOUT_ARRAYINDEX_SUBGROUPID));

        // Right after the fixed entries are registered the list usually has as many entries as
        // menuEntries (2 and 2), so the server's group list is requested.
        if (groupJsonList.size() <= menuEntries.size()) {
            fetchGroups();
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                // The optional "json" extra is a script object holding an array of commands; each
                // entry whose cmd is "login" calls sendLogin. Malformed JSON or a missing field
                // drops the rest of the script silently.
                String batchScript = extras.getString("json");
                if (batchScript != null) {
                    JSONArray entryList =
                            (new JSONObject(extras.getString("json")))
                                    .getJSONArray("");
                    if (entryList != null) {
                        for (int jj = 0; jj < entryList.length(); jj++) {
                            JSONObject entry = entryList.getJSONObject(jj);
                            if ("login".equals(entry.getString("cmd")))
                                sendLogin(entry.getString("username"),
                                        entry.getString("password"));
                        }
                    }
                }
            } catch (Exception exc) { // *** passthrough if script is not wellformed
            }
        }
    }

    /**
     * Stores messagesByKey, authenticated and member in messageCache and parks it in app.flagViews
     * rather than in the Bundle, so it lasts only while the application object does.
     */
    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        if (messagesByKey != null)
            messageCache.put("", messagesByKey);
        messageCache.put("authenticated", new Boolean(authenticated));
        messageCache.put("member", member);
        app.flagViews.put("infocenteractivity", messageCache);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Returns true when fewer than 1000 ms have passed since the last accepted click, and
     * otherwise records now. With lastClickTime 10000, a click at 10600 is blocked (600 < 1000);
     * one at 11200 passes and sets lastClickTime to 11200. The first click always passes because
     * lastClickTime starts at 0.
     */
    public final boolean isRateLimited() {
        if (System.currentTimeMillis() - lastClickTime < clickIntervalMs)
            return true;

        lastClickTime = System.currentTimeMillis();

        return false;
    }

    // *** dataclass=user_authentication
    // 	&username=
    // 	&hash=
    // 	&digest=
    // 	&client=
    // 	&version=
    // 	&devid=
    // 	&devid_h=
    public final void sendLogin(String username, String password) {
        // The password is not sent: the query carries a hex time value as hash and
        // Base64(sha1(hash, password)) as digest, and onAuthResponse later checks the server's
        // answer against the same password.
        StringBuilder query = new StringBuilder();
        query.append("dataclass=user_authentication");
        try {
            // Always true here because dataclass was just appended.
            if (query.length() > 0) {
                query.append("&");
            }
            query.append("username=" + URLEncoder.encode(username, "UTF-8"));
            String hash = Long.toHexString(System.currentTimeMillis());
            query.append("&hash=" + hash);
            query.append("&digest="
                    + URLEncoder.encode(Base64Codec.encode(ByteUtils.sha1(hash,
                    password))));
            // Set only when the digest was built; if anything above threw, pendingPassword keeps
            // its old value.
            pendingPassword = password;
        } catch (Exception e) {
        }

        // Client parameters share one try, so the first failure (a null devId or device id makes
        // encode throw) skips the rest, yet the request is still sent.
        try {
            query.append("&client=" + URLEncoder.encode("Android Bridge Free", "UTF-8"));
            query.append("&version=" + URLEncoder.encode(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), 0).versionName, "UTF-8"));
            query.append("&devid=" + URLEncoder.encode(BridgeApp.devId, "UTF-8"));

            String hashCode = Settings.Secure.getString(app.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            query.append("&devid_h=" + URLEncoder.encode(hashCode, "UTF-8"));
        } catch (Exception e) {
        }

        (new ServerRequestTask(this, NONE_FLAG)).execute(new String[] {
                "https://servlet.example/servlet/DataExporter", query.toString() });
    }

    /**
     * Accepts a login only after checking the reply, then stores the credentials, updates the
     * header and fetches groups again.
     */
    public static void onAuthResponse(InfoCenterActivity activity, JSONObject jsonObj) {
        try {
            // A result other than success is shown as a toast exactly as received.
            if (!"success".equals(jsonObj.getString("result"))) {
                Toast.makeText(activity,
                        jsonObj.getString("result"), Toast.LENGTH_SHORT).show();
                return;
            }

            jsonObj.getString("username");
            String password = activity.pendingPassword;
            String digest = jsonObj.getString("digest"); // *** full digest
            String hash = jsonObj.getString("hash");

            // Each break leaves the labelled block with errmsg still set, and errmsg becomes null
            // only when every check passes: the hex hash must be within 15 minutes (900000 ms) of
            // now either way, a password must be pending, and the server digest must equal
            // sha1(hash, password), compared with MessageDigest.isEqual. A nonce of 1000000
            // checked at 1900001 differs by 900001 and is refused.
            String errmsg = "Invalid hash code";
            check: {
                try {
                    long nonce = Long.parseLong(hash, 16);
                    if (Math.abs(System.currentTimeMillis() - nonce) > 15*60000)
                        break check;
                    if (password == null) {
                        errmsg = "Invalid usename/password.";
                        break check;
                    }
                } catch (Exception xParseRead) {
                    break check;
                }
                try {
                    if (!MessageDigest.isEqual(Base64Codec.decode(digest),
                            ByteUtils.sha1(hash, password)))
                        errmsg = "Invalid username/password";
                    else
                        errmsg = null;
                } catch (Exception xDigest) {
                    errmsg = xDigest.toString();
                }
            }

            // A refused login is only printed to standard output; no toast is shown and
            // authenticated is not changed.
            if (errmsg != null) {
                System.out.println(errmsg);
                return;
            }

            // The verified pending password is adopted, and the member takes its name, digest and
            // hex time from the reply.
            activity.authenticated = true;
            activity.password = activity.pendingPassword;
            activity.member.name = jsonObj.getString("username");
            activity.member.description = jsonObj.getString("digest");
            activity.member.timestamp = Long.parseLong(jsonObj.getString("hash"), 16);

            activity.updateMenuHeader();

            // The username is always saved; the password is saved encoded only with the save flag
            // set, otherwise null is written, clearing any stored one.
            BridgeApp.lorveDexPlayer = activity.member.name;
            UiHelper.putStringPref(activity.app, "lorveDexPlayer", BridgeApp.lorveDexPlayer);
            if (BridgeApp.savePasswordFlag) {
                BridgeApp.lorveDexPassword = ByteUtils.encodeOrDecode(activity.password, true);
            } else {
                BridgeApp.lorveDexPassword = null;
            }
            UiHelper.putStringPref(activity.app, "lorveDexPassword", BridgeApp.lorveDexPassword);

            // The force-online setting comes from the reply and is saved as a boolean preference.
            BridgeApp.forceOnline = "".equals(jsonObj.getString("forceonline"));
            activity.app.putBooleanPreference("forceOnline", BridgeApp.forceOnline);

            // Groups are fetched again because fetchGroups adds the username only when
            // authenticated, so the reply can now carry this user's rights.
            activity.fetchGroups();

            Toast.makeText(activity, "Authentication done.", Toast.LENGTH_SHORT).show();
        } catch (Exception xParse) {
            xParse.printStackTrace();
        }
    }

    /**
     * Brings groupJsonList and the menu in line with the server's list, first removing groups it
     * no longer has, then adding or updating the rest.
     */
    public static void onGroupsResponse(InfoCenterActivity activity, JSONObject jsonObj) {
        try {
            if (!"success".equals(jsonObj.getString("result"))) {
                Toast.makeText(activity,
                        jsonObj.getString("result"), Toast.LENGTH_SHORT).show();
                return;
            }

            JSONArray jsonArray = jsonObj.getJSONArray("groups");

            // *** A group could have been obsolete
            for (int jj = 0; jj < activity.groupJsonList.size(); jj++) {
                // Only entries passing the type check can be removed; an entry stays when its
                // subType equals some server group's "group". removeGroupAt shifts later entries
                // down, so jj-- checks the same index again: with [A, B, C] and B gone, C moves to
                // index 1 and is checked next.
                jsonObj = new JSONObject((String) activity.groupJsonList.get(jj));
                if (!"".equals(jsonObj.getString("type")))
                    continue;
                boolean alive = false;
                for (int jj2 = 0; jj2 < jsonArray.length(); jj2++) {
                    if (jsonObj.getString("subType").equals(
                            jsonArray.getJSONObject(jj2).getString("group")))
                        alive = true;
                }
                if (!alive) {
                    activity.removeGroupAt(jj);
                    jj--;
                }
            }

            String groupId;
            String name;
            boolean post_flag;
            boolean reply_flag;

            // Every server group is passed to registerGroup, which updates a matching entry in
            // place or appends a new one; the two flags come from string comparisons on the reply.
            for (int jj = 0; jj < jsonArray.length(); jj++) {
                groupId = jsonArray.getJSONObject(jj).getString("group");
                name = jsonArray.getJSONObject(jj).getString("name");
                post_flag = "".equals(jsonArray.getJSONObject(jj)
                        .getString("post_flag"));
                reply_flag = "".equals(jsonArray
                        .getJSONObject(jj).getString("reply_flag"));

                activity.registerGroup("", groupId, name, post_flag, reply_flag);

                // When the page on top is this group, the post icon is shown or hidden right away
                // to match the new rights.
                if ("".equals(((Map)activity.navStack.getLast()).get(MSG_TYPE))
                        && groupId.equals(((Map)activity.navStack.getLast()).get(MSG_SUBTYPE))) {
                    View postmessageIcon = activity.findViewById(R.id.infocenterPostMsgIcon);
                    if (postmessageIcon != null) {
                        if (post_flag) {
                            postmessageIcon.setVisibility(View.VISIBLE);
                            postmessageIcon.setOnClickListener(activity);
                        } else {
                            postmessageIcon.setVisibility(View.GONE);
                            postmessageIcon.setOnClickListener(null);
                        }
                    }
                }
            }
        } catch (Exception xParse) {
            xParse.printStackTrace();
        }
    }

    /**
     * Merges one page of a group's messages into the cache, then shows the group.
     */
    public static void onMessagesResponse(InfoCenterActivity activity, JSONObject jsonObj) {
        try {
            if (!"success".equals(jsonObj.getString("result"))) {
                Toast.makeText(activity,
                        jsonObj.getString("result"), Toast.LENGTH_SHORT).show();
                return;
            }

            // The list is created empty the first time, so a reply with count 0 still leaves a
            // cached list and showGroup stops fetching.
            String group = jsonObj.getString("group");
            String groupKey = "" + group;
            LinkedList cachedGroupList = (LinkedList)activity.messageCache.get(groupKey);
            if (cachedGroupList == null) {
                cachedGroupList = new LinkedList();
                activity.messageCache.put(groupKey, cachedGroupList);
            }
            if (jsonObj.getInt("count") != 0) {
                JSONArray jsonArray = jsonObj.getJSONArray("msg");
                if (jsonArray != null) {
                    for (int jj = 0; jj < jsonArray.length(); jj++) {
                        JSONObject item = jsonArray.getJSONObject(jj);
                        String author = item.getString("author");
                        long msgdate = item.getLong("msgDate");
                        // getOrCreateMessage(..., true) keeps one shared TimedKey per author and
                        // date; each reply overwrites its fields.
                        TimedKey timekey = activity.getOrCreateMessage(author, msgdate, true);

                        // Field mapping used here and in onReplyListResponse: type to rank,
                        // locked, visibility to marker, replyQty to version, likeQty to revision,
                        // dislikeQty to attempts, content to label.
                        timekey.rank = (short) item.getInt("type");
                        timekey.locked = item.getBoolean("locked");
                        timekey.marker = item.getString("visibility");

                        // The value is not used, but getBoolean still needs the key; if it is
                        // missing, the exception drops the rest of the reply.
                        item.getBoolean("replyToObject");
                        // A parent message is taken from the cache when present; otherwise a
                        // separate TimedKey is made that is not put into messagesByKey.
                        if (!item.has("replyToAuthor")
                                || item.getString("replyToAuthor") == null) {
                            timekey.parent = null;
                        } else {
                            String replyToKey = item.getString("replyToAuthor");
                            long replyToMsgdate = item.getLong("replyToMsgDate");
                            timekey.parent = activity.getOrCreateMessage(replyToKey, replyToMsgdate,
                                    false);
                            if (timekey.parent == null) {
                                timekey.parent = new TimedKey(item
                                        .getString("replyToAuthor"), new Timestamp(item
                                        .getLong("replyToMsgDate")));
                            }
                        }

                        timekey.deleted = item.getBoolean("");
                        timekey.label = item.getString("content");
                        timekey.version = item.getInt("replyQty");
                        timekey.revision = item.getInt("likeQty");
                        timekey.attempts = item.getInt("dislikeQty");
                        // Replaces a cached entry with the same key at its position, or appends
                        // it.
                        addOrReplaceMessage(cachedGroupList, timekey);

                        // Rank 3 messages carry XML with an attached game; when parsing fails, the
                        // previous attributes are kept.
                        if (timekey.rank == 3) {
                            HashMap attributes = parseMessageXml(timekey.label);
                            if (attributes != null)
                                timekey.attributes = attributes;
                        }
                    }
                }
            }
            activity.showGroup("", group);
        } catch (Exception xParse) {
            xParse.printStackTrace();
        }
    }

    /**
     * Caches the replies of one message and inserts them under its row on the thread page. The
     * parent must already be cached, and a count of 0 returns before any list is made.
     */
    public static void onReplyListResponse(InfoCenterActivity activity, JSONObject jsonObj) {
        try {
            String replyToAuthor = jsonObj.getString("reply_to_author");
            long replyToMsgdate = jsonObj.getLong("reply_to_msgdate");
            TimedKey parent = activity.getOrCreateMessage(replyToAuthor, replyToMsgdate, false);
            if (parent == null) return;

            if (jsonObj.getInt("count") == 0) return;

            // Thread lists are keyed "reply_<author>_<decimal millis>".
            String mergedKey = "reply_" + parent.key + "_"
                    + parent.timestamp.getTime();
            LinkedList cachedGroupList = (LinkedList)activity.messageCache.get(mergedKey);
            if (cachedGroupList == null) {
                cachedGroupList = new LinkedList();
                activity.messageCache.put(mergedKey, cachedGroupList);
            }

            JSONArray jsonArray = jsonObj.getJSONArray("infoMsg");
            if (jsonArray == null) return;

            for (int jj = 0; jj < jsonArray.length(); jj++) {
                JSONObject item = jsonArray.getJSONObject(jj);
                String author = item.getString("author");
                long msgdate = item.getLong("msgDate");
                TimedKey timekey = activity.getOrCreateMessage(author, msgdate, true);

                timekey.rank = (short) item.getInt("type");
                timekey.locked = item.getBoolean("locked");
                timekey.marker = item.getString("visibility");

                // Every reply gets the resolved parent object, whatever reply-to fields the item
                // holds.
                timekey.parent = parent;

                timekey.deleted = item.getBoolean("");
                timekey.label = item.getString("content");
                timekey.version = item.getInt("replyQty");
                timekey.revision = item.getInt("likeQty");
                timekey.attempts = item.getInt("dislikeQty");
                if (timekey.rank == 3) {
                    HashMap attributes = parseMessageXml(timekey.label);
                    if (attributes != null)
                        timekey.attributes = attributes;
                }
                addOrReplaceMessage(cachedGroupList, timekey);
            }
            // The thread page is found through the window; if it is no longer shown the lookup
            // gives null and insertReplies returns.
            View replyParentVg = activity.findViewById(R.id.infocentermsgandreplymsgslistholder);
            activity.insertReplies((ViewGroup)replyParentVg, cachedGroupList);
        } catch (Exception xParse) {
            xParse.printStackTrace();
        }
    }

    /**
     * Applies new like and dislike counts to the cached message and to every row that shows it.
     */
    public static void onLikeResponse(InfoCenterActivity activity, JSONObject jsonObj) {
        try {
            String author = jsonObj.getString("author");
            long msgdate = jsonObj.getLong("msgdate");
            jsonObj.getString("username");
            String flag = jsonObj.getString("flag");
            int likeqty = jsonObj.getInt("likeqty");
            int dislikeqty = jsonObj.getInt("dislikeqty");
            // Only cached messages are updated; for an unknown one the reply is ignored.
            TimedKey timekey = activity.getOrCreateMessage(author, msgdate, false);
            if (timekey == null)
                return;
            timekey.revision = likeqty;
            timekey.attempts = dislikeqty;

            LinkedList msgviews = activity.findAllMessageViews(author, msgdate);
            for (int ii = 0; ii < msgviews.size(); ii++) {
                // Each like or dislike area holds an icon as child 0 and the count text as child
                // 1.
                ViewGroup like = (ViewGroup) ((View)msgviews.get(ii)).findViewById(
                        R.id.infocenterlikearea);
                if (like != null) {
                    if ("".equals(flag))
                        ((ImageView) like.getChildAt(0))
                                .setImageResource(R.drawable.ic_heart_red_32);
                    else
                        ((ImageView) like.getChildAt(0))
                                .setImageResource(R.drawable.ic_heart_gray_32);
                    ((TextView) like.getChildAt(1))
                            .setText(String.valueOf(likeqty));
                }
                ViewGroup dislike = (ViewGroup) ((View)msgviews.get(ii)).findViewById(
                        R.id.infocenterdislikearea);
                if (dislike != null) {
                    if ("".equals(flag))
                        ((ImageView) dislike.getChildAt(0))
                                .setImageResource(R.drawable.ic_thumb_down_blue_32);
                    else
                        ((ImageView) dislike.getChildAt(0))
                                .setImageResource(R.drawable.ic_thumb_down_gray_32);
                    ((TextView) dislike.getChildAt(1))
                            .setText(String.valueOf(likeqty));
                    ((TextView) dislike.getChildAt(1))
                            .setText(String.valueOf(dislikeqty));
                }
            }
        } catch (Exception xParse) {
            xParse.printStackTrace();
        }
    }

    /**
     * Adds a confirmed reply: bumps the parent's reply count, rebinds every row for the parent and
     * inserts the reply row after each one, then closes the reply page.
     */
    public static void onReplyAdded(InfoCenterActivity activity, JSONObject jsonObj) {
        try {
            TimedKey timekey = activity.parseMessage(jsonObj);
            if (timekey == null)
                return;
            // The parent from parseMessage may be a separate object, so it is looked up in the
            // cache again; this return is inside the try, so the back click at the end is skipped
            // too.
            TimedKey parent = timekey.parent;
            parent = activity.getOrCreateMessage(parent.key, parent.timestamp.getTime(), false);
            if (parent == null)
                return;
            timekey.parent = parent;
            // The reply count changes only here, locally, until the next fetch.
            parent.version++;

            View msgAreaVg = (View) activity.groupViews.get("");
            if (msgAreaVg != null) {
                TextView tvAuthor = (TextView) msgAreaVg
                        .findViewById(R.id.msg_author);
                TextView tvMsgdate = (TextView) msgAreaVg
                        .findViewById(R.id.msg_datatime);
                tvAuthor.setText("");
                tvMsgdate.setText("");
            }

            // For each parent row: rebind it for the new count, then insert a new row right after
            // it, indented 10 dp beyond the parent's left padding with the reply marker shown.
            // Parent padding 0 at density 2 gives 20 px.
            LinkedList parentViews = activity.findAllMessageViews(parent.key, parent.timestamp
                            .getTime());
            for (int xx = 0; xx< parentViews.size(); xx++) {
                activity.bindMessageView((View)parentViews.get(xx), parent);

                // A row with no index in its parent (-1) gets no inserted reply.
                int ii = UiHelper.indexInParent((View)parentViews.get(xx));
                if (ii == -1)
                    continue;
                ViewGroup parentVg = (ViewGroup) ((View)parentViews.get(xx)).getParent();

                View msgView = activity.getLayoutInflater().inflate(R.layout.msglayout_0, null);
                activity.bindMessageView(msgView, timekey);
                float padding1 = 10.0F;
                int padding2 = UiHelper.dpToPx(padding1, activity);
                View replyParent = (View)parentViews.get(xx);
                int replyParentPadding = replyParent == null ? 0 : replyParent.getPaddingLeft();
                padding2 = replyParentPadding + padding2;
                UiHelper.setViewPaddingLeft(msgView, padding2);
                msgView.findViewById(R.id.msg_reply_indicator).setVisibility(View.VISIBLE);
                parentVg.addView(msgView, ii+1);
            }
        } catch (Exception xParse) {
            xParse.printStackTrace();
        }

        // The page may be gone when the answer comes late; then nothing is left to close.
        View back = activity.findViewById(R.id.infocentermsgreplyback);
        // performClick runs the reply-page back branch, which calls popView.
        if (back != null)
            back.performClick();
    }

    /**
     * Adds a confirmed new post at the top of its group's cached list and page, then closes the
     * new-post page.
     */
    public static void onPostAdded(InfoCenterActivity activity, JSONObject jsonObj) {
        try {
            TimedKey timekey = activity.parseMessage(jsonObj);
            if (timekey == null)
                return;

            // The group id is read from the top page's meta map, the same entry the post button
            // used.
            String groupId = (String)((Map)activity.navStack.getLast()).get(MSG_GROUP);
            if (!ByteUtils.isEmpty(groupId)) {
                String mergedKey = "" + groupId;
                LinkedList cachedGroupList = (LinkedList)activity.messageCache.get(mergedKey);
                if (cachedGroupList != null) {
                    // A group whose list was never fetched gets no list here; showGroup will fetch
                    // it later.
                    cachedGroupList.addFirst(timekey);
                }

                activity.messagesByKey.put(mergedKey, timekey);

                View groupVg = (ViewGroup) activity.groupViews.get(mergedKey);
                if (groupVg != null) {
                    ViewGroup holderVg = (ViewGroup) groupVg.findViewById(R.id.infocentermainmsgsholder);
                    // Index 0 puts the post first; addMessageView rebinds an existing row for the
                    // same message instead of adding a second one.
                    if (holderVg != null)
                        activity.addMessageView(holderVg, timekey, 0);
                }
            }
        } catch (Exception xParse) {
            xParse.printStackTrace();
        }

        // The page may be gone when the answer comes late; then nothing is left to close.
        View back = activity.findViewById(R.id.infocenternewpostback);
        if (back != null)
            back.performClick();
    }

    // *** Returns null if not parse-able.
    public static HashMap parseMessageXml(String pbnText) {
        // Reads the message text as UTF-8 XML with a pull parser and collects the text of selected
        // tags into a map by tag name, plus attributes taken from a matching bridge start tag.
        // Returns null for null input or on any parser error, so callers keep their previous
        // attributes.
        HashMap result = null;
        if (pbnText == null)
            return null;
        HashMap attributes = new HashMap();
        try {
            XmlPullParser xParser = XmlPullParserFactory.newInstance().newPullParser();

            ByteArrayInputStream instream = new ByteArrayInputStream(pbnText
                    .getBytes("UTF-8"));
            xParser.setInput(instream, null);

            StringBuilder text = new StringBuilder();
            String tag = null;
            String txt;
            // Steps through events until END_DOCUMENT; tag names the element whose text is being
            // collected, or null.
            for (int eventType = xParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xParser
                    .next()) {
                txt = xParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tag = xParser.getName();
                        // For a bridge element with the matching type attribute, the bookmark
                        // attribute is copied as "pbn-bookmark" and tag is reassigned, so text
                        // inside is stored under that key instead of "bridge".
                        if ("bridge".equals(txt)
                                && "".equals(xParser.getAttributeValue(
                                        null, "type"))) {
                            if (xParser.getAttributeValue(null, "bookmark") != null)
                                attributes.put("pbn-bookmark",
                                        xParser.getAttributeValue(null, "bookmark"));
                            if (xParser.getAttributeValue(null, "") != null)
                                attributes.put("", xParser
                                        .getAttributeValue(null, ""));
                            tag = "";
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // At the end tag of a collected element, the buffered text is stored under
                        // the tag name and the buffer reset; text from several TEXT events in
                        // between is joined.
                        if (ByteUtils.containsString(tag, "msg", "")) {

                            if ("".equals(tag)) {
                                // Leading line breaks are trimmed for one key, for example
                                // "\r\nabc" becomes "abc".
                                while (text.toString().startsWith("\n")
                                        || text.toString().startsWith("\r")) {
                                    text.deleteCharAt(0);
                                }
                            }
                            attributes.put(tag, text.toString());
                            text.setLength(0);
                            tag = null;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // TEXT events that are exactly "\n" are dropped; other text is kept only
                        // inside a collected element.
                        if (!"\n".equals(xParser.getText()))
                            if (ByteUtils.containsString(tag, "msg", ""))
                                text.append(xParser.getText());
                        break;
                }
            }
            result = attributes;
        } catch (Exception xMv) {
            xMv.printStackTrace();
        }
        return result;
    }

    /**
     * Searches with sameKeyAs; a match is replaced at the same index so list order is kept,
     * otherwise the entry is appended at the end.
     */
    public static void addOrReplaceMessage(LinkedList viewArray, TimedKey timekey) {
        for (int ii = 0; ii < viewArray.size(); ii++) {
            if (!((TimedKey) viewArray.get(ii)).sameKeyAs(timekey))
                continue;
            TimedKey oldp = (TimedKey) viewArray.set(ii, timekey);
            return;
        }
        viewArray.add(timekey);
    }

    /**
     * Without login only a toast is shown; otherwise a set_like_flag request names the message by
     * its date in decimal milliseconds and the user by the default-charset encoded name.
     */
    public final void sendLikeFlag(TimedKey timekey, String flag) {
        if (!authenticated) {
            Toast.makeText(InfoCenterActivity.this,
                    R.string.login_required, Toast.LENGTH_SHORT).show();

            return;
        }
        StringBuilder sbQuery = new StringBuilder();
        // 01 -- append mutation
        String dataclass = "info_msg_json";
        String cmd = "set_like_flag";
        String msg_author = "" + timekey.key;
        long msg_date = timekey.timestamp.getTime();
        String username = member.name;

        sbQuery.append("dataclass=" + dataclass);
        sbQuery.append("&cmd=" + cmd);
        sbQuery.append(msg_author);
        sbQuery.append("&msg_date=" + msg_date);
        sbQuery.append("&username=" + URLEncoder.encode(username));
        sbQuery.append("&flag=".concat(flag));

        (new ServerRequestTask(this, NONE_FLAG)).execute(new String[] {
                "https://servlet.example/servlet/DataExporter",
                sbQuery.toString() });
    }

    /**
     * Picks the page layout from the combined "group,subgroup" string, empties mainHolder and
     * hides the post icon, then takes one of three branches: the first always inflates a new page
     * and pushes it; the second reuses or caches the page in groupViews and clears both stacks so
     * it becomes the only page; the third reuses or caches it and pushes it. addView is true only
     * for newly inflated views, so listeners and loading are set up once per view.
     */
    public final void openPage(String groupId, String subGroupId) {
        String lineBreak = groupId + "," + subGroupId;
        int mainLayoutId = -1;
        if (lineBreak.startsWith(""))
            mainLayoutId = R.layout.infocentermainmsgs;
        else if ("".equals(lineBreak))
            mainLayoutId = R.layout.infocenternewpost;
        else if ("".equals(lineBreak))
            mainLayoutId = R.layout.infocentermsgreply;
        else if ("".equals(lineBreak))
            mainLayoutId = R.layout.infocentermsgandreplymsgs;

        mainHolder.removeAllViews();
        View pageView = null;
        View v = findViewById(R.id.infocenterPostMsgIcon);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        boolean addView = false;
        if ("".equals(groupId)) {
            addView = true;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            pageView = inflater.inflate(mainLayoutId, null);
            viewStack.add(pageView);

            HashMap meta = new HashMap();
            meta.put(MSG_TYPE, groupId);
            meta.put(MSG_SUBTYPE, subGroupId);
            navStack.add(meta);
        } else if ("".equals(groupId)) {
            pageView = (View) groupViews.get(groupId + "," + subGroupId);
            if (pageView == null) {
                addView = true;
                LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                pageView = inflater.inflate(mainLayoutId, null);
                groupViews.put(groupId + "," + subGroupId, pageView);
            }
            // Clearing makes this group page the bottom of the stack; older pages not held in
            // groupViews are dropped.
            viewStack.clear();
            navStack.clear();
            HashMap meta = new HashMap();
            meta.put(MSG_TYPE, groupId);
            meta.put(MSG_SUBTYPE, subGroupId);
            viewStack.add(pageView);
            navStack.add(meta);
            View postmessageIcon = findViewById(R.id.infocenterPostMsgIcon);
            if (postmessageIcon != null) {
                // The post icon follows the group's canPost right from groupJsonList.
                if (canActOnGroup(subGroupId, "")) {
                    postmessageIcon.setVisibility(View.VISIBLE);
                    postmessageIcon.setOnClickListener(this);
                } else {
                    postmessageIcon.setVisibility(View.GONE);
                    postmessageIcon.setOnClickListener(null);
                }
            }
        } else if ("".equals(groupId)) {
            pageView = (View) groupViews.get(groupId + "," + subGroupId);
            if (pageView == null) {
                addView = true;
                LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                pageView = inflater.inflate(mainLayoutId, null);
                groupViews.put(groupId + "," + subGroupId, pageView);
            }
            viewStack.add(pageView);
            HashMap meta = new HashMap();
            meta.put(MSG_TYPE, groupId);
            meta.put(MSG_SUBTYPE, subGroupId);
            // *** Parent first (nearest on the top of stack)
            if ("".equals(subGroupId)) {
                // A pushed page records, under "group", the subgroup of the nearest group page
                // below it; the post button and onPostAdded read it from there.
                String baseSubGroupId = null;
                for (int ii = navStack.size() - 1; ii >= 0; ii--) {
                    if ("".equals(((Map)navStack.get(ii)).get(MSG_TYPE))) {
                        baseSubGroupId = (String)((Map)navStack.get(ii)).get(MSG_SUBTYPE);
                        break;
                    }
                }
                meta.put("group", baseSubGroupId);
            }
            navStack.add(meta);
        }

        if (pageView != null) {
            mainHolder.addView(pageView);
        }

        // Listener wiring runs only for newly inflated pages, because reused pages keep their
        // listeners.
        if (addView) {
            if ("".equals(groupId)) {
                showGroup(groupId, subGroupId);
            } else if (mainLayoutId == R.layout.infocentermsgreply) {
                mainHolder.findViewById(R.id.infocentermsgreplyback)
                        .setOnClickListener(this);
                mainHolder.findViewById(R.id.infocenterreplybutton)
                        .setOnClickListener(this);

                TextView msgIconTv = (TextView) mainHolder
                        .findViewById(R.id.infoCenterMsgReplyMyIcon);
                // The avatar shows the first two letters in upper case, for example "alice" gives
                // "AL"; a name shorter than two characters throws here.
                String tmp = member.name.toUpperCase(Locale.getDefault());
                msgIconTv.setText(tmp.substring(0, 2));
            } else if (mainLayoutId == R.layout.infocentermsgandreplymsgs) {
                // Child 0 of mainHolder is the page just added above.
                mainHolder.getChildAt(0)
                        .findViewById(R.id.infocentermsgandreplymsgsback)
                        .setOnClickListener(this);
            } else if (mainLayoutId == R.layout.infocenternewpost) {
                mainHolder.findViewById(R.id.infocenternewpostback)
                        .setOnClickListener(this);

                mainHolder.findViewById(R.id.infocenterpostbutton)
                        .setOnClickListener(this);

                TextView msgIconTv = (TextView) mainHolder
                        .findViewById(R.id.infoCenterNewPostMyIcon);
                String tmp = member.name.toUpperCase(Locale.getDefault());
                msgIconTv.setText(tmp.substring(0, 2));
            }
        }
    }

    /**
     * When logged in, hides header children 0 and 2, shows the initials in child 1 and the full
     * name in child 3; when not logged in it changes nothing, so it never goes back to the
     * logged-out look.
     */
    public final void updateMenuHeader() {
        ViewGroup menuHeader = (ViewGroup)findViewById(R.id.infocenterMenuHeader);
        if (authenticated) {
            menuHeader.getChildAt(0).setVisibility(View.GONE);
            ((TextView)menuHeader.getChildAt(1)).setText(
                    member.name.toUpperCase(Locale.getDefault()).substring(0,2));
            menuHeader.getChildAt(1).setVisibility(View.VISIBLE);
            menuHeader.getChildAt(2).setVisibility(View.GONE);
            ((TextView)menuHeader.getChildAt(3)).setText(
                    member.name);
            menuHeader.getChildAt(3).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inserts or updates the group entry matching (type, subType), then makes sure a menu item
     * exists. Fixed menu entries keep their name and other groups take the new one; canPost and
     * canReply are always replaced. A JSON error while scanning returns before the menu is
     * touched.
     */
    public final void registerGroup(String groupId, String subGroupId, String name,
                               boolean createMessageFlag, boolean replyMsgFlag) {
        try {
            boolean found = false;
            for (int ii = 0; ii < groupJsonList.size(); ii++) {
                JSONObject jsonObj = new JSONObject(
                        (String) groupJsonList.get(ii));
                if (!groupId.equals(jsonObj.getString("type"))
                        || !subGroupId.equals(jsonObj.getString("subType")))
                    continue;
                // *** Update name value unless the group is a fixed menu entry
                int jj;
                // jj reaching menuEntries.size() means the group is not a fixed entry.
                for (jj = 0; jj < menuEntries.size(); jj++) {
                    if (groupId.equals(((LinkedList)menuEntries.get(jj)).get(MENULAYOUT_ARRAYINDEX_GROUPID))
                            && subGroupId.equals(((LinkedList)menuEntries.get(jj)).get(MENULAYOUT_ARRAYINDEX_SUBGROUPID)))
                        break;
                }
                if (jj >= menuEntries.size())
                    jsonObj.put("name", name);

                jsonObj.put("canPost", createMessageFlag);
                jsonObj.put("canReply", replyMsgFlag);
                groupJsonList.set(ii, jsonObj.toString());
                found = true;
                break;
            }

            if (!found) {
                // *** Insert new entry
                String json = null;
                try {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("type", groupId);
                    jsonObj.put("subType", subGroupId);

                    jsonObj.put("name", name);

                    jsonObj.put("canPost", createMessageFlag);
                    jsonObj.put("canReply", replyMsgFlag);
                    json = jsonObj.toString();
                } catch (Exception e) {
                }

                groupJsonList.add(json);
            }
        } catch (Exception e) {
            return;
        }
        try {
            addMenuItem(groupId, subGroupId, name);
        } catch (Exception e) {
        }
    }

    /**
     * The first entry matching type and subGroup decides the answer; an unknown group, an action
     * matching no check, or a JSON error gives false.
     */
    public final boolean canActOnGroup(String subGroup, String action) {
        try {
            for (int ii = 0; ii < groupJsonList.size(); ii++) {
                JSONObject jsonObj = new JSONObject(
                        (String) groupJsonList.get(ii));
                if (!"".equals(jsonObj.getString("type"))
                        || !subGroup.equals(jsonObj.getString("subType")))
                    continue;

                if ("".equals(action))
                    return jsonObj.getBoolean("canPost");
                if ("".equals(action))
                    return jsonObj.getBoolean("canReply");
                if ("".equals(action))
                    return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Finds the menu item by its "menu,<group>,<subgroup>" tag; a new item gets the tag that
     * onClick splits and is added at the end, because 9999 is past the last index unless the menu
     * already has over 10000 children. An existing item only gets its text updated.
     */
    public final void addMenuItem(String groupId, String subGroupId, String name) {
        ViewGroup menuArea = (ViewGroup) findViewById(R.id.infocenterMenuArea);
        View menuItem = menuArea.findViewWithTag("menu," + groupId + ","
                + subGroupId);
        if (menuItem == null) {
            final TextView tv = (TextView) View.inflate(this,
                    R.layout.infocentermenuitem, null);
            tv.setText(name);
            tv.setTag("menu," + groupId + "," + subGroupId);
            int index = 9999;
            if (index > menuArea.getChildCount() - 1) {
                menuArea.addView(tv);
            } else {
                menuArea.addView(tv, index);
            }
            tv.setOnClickListener(this);
        } else {
            ((TextView) menuItem).setText(name);
            if (menuItem.getTag() == null) {
                menuItem.setTag("menu," + groupId + "," + subGroupId);
            }
        }
    }

    /**
     * Asks for the group list and rights; the username goes along only when logged in, and
     * onGroupsResponse handles the answer.
     */
    public final void fetchGroups() {
        StringBuilder sbQuery = new StringBuilder();
        // 02 -- append key command
        sbQuery.append("dataclass=" + "info_msg_json");
        sbQuery.append("&cmd=" + "get_groups_right");
        if (authenticated && member != null) {
            sbQuery.append("&username=" + URLEncoder.encode(member.name));
        }
        try {
            sbQuery.append("&lang=" + Locale.getDefault().getLanguage());
        } catch (Exception e) {
        }
        (new ServerRequestTask(this, NONE_FLAG)).execute(new String[] {
                "https://servlet.example/servlet/DataExporter",
                sbQuery.toString() });
    }

    // *** Looks up the cached message shown by a message view
    public final TimedKey messageFromView(View view) {
        // Reads the row's author and hex date text and returns the cached message, or null when
        // the view or its text views are missing; parseLong throws on text that is not hex, and
        // nothing here catches it.
        if (view == null)
            return null;
        TextView tvAuthor = (TextView) view.findViewById(R.id.msg_author);
        TextView tvMsgdate = (TextView) view.findViewById(R.id.msg_datatime);
        String authorName = null;
        long msgdate;
        if (tvAuthor != null && tvMsgdate != null) {
            authorName = tvAuthor.getText().toString();
            msgdate = Long.parseLong(tvMsgdate.getText().toString(), 16);
            return getOrCreateMessage(authorName, msgdate, false);
        }
        return null;
    }

    /**
     * The cache key is hex date, comma, author: date 255 for "bob" gives "ff,bob". A missing entry
     * is created only when createIfNotExist is true, otherwise null comes back.
     */
    public final TimedKey getOrCreateMessage(String key, long msgdate, boolean createIfNotExist) {
        String mergedKey = Long.toHexString(msgdate) + "," + key;
        TimedKey msgarray = (TimedKey) messagesByKey.get(mergedKey);
        if (msgarray != null)
            return msgarray;
        if (createIfNotExist) {
            msgarray = new TimedKey(key, new Timestamp(msgdate));
            messagesByKey.put(mergedKey, msgarray);
        }
        return msgarray;
    }

    /**
     * Builds or updates the cached TimedKey from one message object, as onMessagesResponse does,
     * and also maps onTop to closed. Any missing field returns null, but the entry may by then be
     * created and partly updated in messagesByKey.
     */
    public final TimedKey parseMessage(JSONObject jsonObj) {
        try {
            String author = jsonObj.getString("author");
            long msgdate = jsonObj.getLong("msgDate");
            TimedKey timekey = getOrCreateMessage(author, msgdate, true);

            timekey.rank = (short)jsonObj.getInt("type");
            timekey.locked = jsonObj.getBoolean("locked");
            timekey.closed = jsonObj.getBoolean("onTop");
            timekey.marker = jsonObj.getString("visibility");

            jsonObj.getBoolean("replyToObject");
            if (!jsonObj.has("replyToAuthor") || jsonObj.getString("replyToAuthor") == null) {
                timekey.parent = null;
            } else {
                String replyToKey = jsonObj.getString("replyToAuthor");
                long replyToMsgdate = jsonObj.getLong("replyToMsgDate");
                timekey.parent = getOrCreateMessage(replyToKey, replyToMsgdate, false);
                if (timekey.parent == null) {
                    timekey.parent = new TimedKey(jsonObj
                            .getString("replyToAuthor"), new Timestamp(jsonObj
                            .getLong("replyToMsgDate")));
                }
            }

            timekey.deleted = jsonObj.getBoolean("");
            timekey.label = jsonObj.getString("content");
            timekey.version = jsonObj.getInt("replyQty");
            timekey.revision = jsonObj.getInt("likeQty");
            timekey.attempts = jsonObj.getInt("dislikeQty");

            return timekey;
        } catch (Exception xParse) {
            xParse.printStackTrace();
            return null;
        }
    }

    /**
     * Collects rows for one message from every cached group page and from stacked pages from index
     * 1 up whose combined nav key passes the check; index 0 is skipped. Rows come back in page
     * order, then layout order.
     */
    public final LinkedList findAllMessageViews(String author, long msgdate) {
        LinkedList descendantList = new LinkedList();
        ViewGroup root;

        for (Map.Entry entry : (Set<Map.Entry>)groupViews.entrySet())
        {
            root = (ViewGroup)entry.getValue();
            descendantList.addAll(findMessageViews(root, author, msgdate));
        }

        for (int ii = 1; ii < viewStack.size(); ii++) {
            String contentKey = ((Map)navStack.get(ii)).get(MSG_TYPE) + ","
                    + ((Map)navStack.get(ii)).get(MSG_SUBTYPE);
            if (!"".equals(contentKey))
                continue;

            root = (ViewGroup)viewStack.get(ii);
            descendantList.addAll(findMessageViews(root, author, msgdate));
        }
        return descendantList;
    }

    /**
     * Searches depth first in layout order; it does not look inside a matched message row, only
     * into other ViewGroups.
     */
    public static LinkedList findMessageViews(ViewGroup root, String author, long msgdate) {
        LinkedList viewArray = new LinkedList();
        int childCount = root.getChildCount();
        for (int ii = 0; ii < childCount; ii++) {
            View view = root.getChildAt(ii);
            if (view.getId() == R.id.infocentermsgview0) {
                TextView tvAuthor = (TextView) view.findViewById(R.id.msg_author);
                TextView tvMsgdate = (TextView) view.findViewById(R.id.msg_datatime);
                if (author.equals(tvAuthor.getText().toString())
                        && msgdate == Long.parseLong(tvMsgdate.getText().toString(), 16)) {
                    viewArray.add(view);
                }
            } else if (view instanceof ViewGroup) {
                viewArray.addAll(findMessageViews((ViewGroup) view, author, msgdate));
            }
        }
        return viewArray;
    }

    /**
     * True only for a message row whose author text and hex date text both match the key; any null
     * view, key or text view gives false.
     */
    public static boolean viewMatchesMessage(View view, TimedKey timeKey) {
        if (view == null || timeKey == null)
            return false;
        if (view.getId() != R.id.infocentermsgview0)
            return false;
        TextView tvAuthor = (TextView) view.findViewById(R.id.msg_author);
        TextView tvMsgdate = (TextView) view.findViewById(R.id.msg_datatime);
        if (tvAuthor == null || tvMsgdate == null)
            return false;

        String authName = tvAuthor.getText().toString();
        if (timeKey.key.equals(authName)
                && timeKey.timestamp.getTime() == Long.parseLong(tvMsgdate.getText().toString(), 16))
            return true;

        return false;
    }

    /**
     * Returns the first PBN game parsed from the cached message's attributes, or null when the
     * message is not cached, has no attributes or yields no records.
     */
    public final PbnGame getGame(String author, long msgdate) {
        PbnGame pbnGame = null;
        TimedKey msgarray = getOrCreateMessage(author, msgdate, false);
        if (msgarray == null)
            return null;
        HashMap parsed = msgarray.attributes;
        if (parsed != null) {
            LinkedList records = PbnGame.parseString(parsed.get("").toString());
            if (records != null && records.size() >= 1) {
                pbnGame = (PbnGame) records.get(0);
            }
        }
        return pbnGame;
    }

    /**
     * Shows a group from the cache. With no cached list it sends get_msg_by_group and returns;
     * onMessagesResponse caches the reply and calls back here. If the top page is this group, its
     * rows are added or refreshed; otherwise openPage is called, which calls back here for a new
     * view. The title comes from groupJsonList, or the "unknown" string.
     */
    public final void showGroup(String groupId, String subGroupId) {
        LinkedList msgarray = (LinkedList) messageCache.get(groupId + "," + subGroupId);

        if (msgarray == null) {
            StringBuilder sbQuery = new StringBuilder();
            // 02 -- append key command
            sbQuery.append("dataclass=" + "info_msg_json");
            sbQuery.append("&cmd=" + "get_msg_by_group");
            sbQuery.append("&group=" + subGroupId);
            sbQuery.append("&offset=" + "0");

            try {
                sbQuery.append("&lang=" + Locale.getDefault().getLanguage());
            } catch (Exception e) {
            }

            (new ServerRequestTask(this, NONE_FLAG)).execute(new String[] {
                    "https://servlet.example/servlet/DataExporter",
                    sbQuery.toString() });
            return;
        }

        View mainView = null;
        if (navStack.size() > 0 && groupId.equals(((Map)navStack.getLast()).get(MSG_TYPE))
                && subGroupId.equals(((Map)navStack.getLast()).get(MSG_SUBTYPE))) {
            mainView = ((View)viewStack.getLast())
                    .findViewById(R.id.infocentermainmsgsholder);
        }
        if (mainView == null) {
            openPage(groupId, subGroupId);
        } else if (mainView instanceof ViewGroup) {
            for (int ii = 0; ii < msgarray.size(); ii++) {
                // 99999 is clamped to the end by addMessageView; rows already present are rebound
                // where they are, not moved.
                addMessageView((ViewGroup)mainView, (TimedKey)msgarray.get(ii), 99999);
            }
        }
        TextView titleTv = (TextView) findViewById(R.id.infoCenterTitleBarText);
        String title = null;
        try {
            for (int ii = 0; ii < groupJsonList.size(); ii++) {
                JSONObject jsonObj = new JSONObject(
                        (String) groupJsonList.get(ii));
                if (groupId.equals(jsonObj.getString("type"))
                        && subGroupId.equals(jsonObj.getString("subType"))) {
                    title = jsonObj.getString("name");
                    break;
                }
            }
        } catch (Exception e) {
        }
        if (title == null)
            title = getString(R.string.unknown);
        titleTv.setText(title);
    }

    /**
     * Rebinds an existing row for the message, or inflates one and inserts it at index clamped to
     * 0..childCount: with 5 children, 99999 becomes 5 and -3 becomes 0.
     */
    public final void addMessageView(ViewGroup parentView, TimedKey message, int index) {
        View msgView = null;
        for (int ii = 0; ii < parentView.getChildCount(); ii++) {
            if (viewMatchesMessage(parentView.getChildAt(ii), message))
            {
                msgView = parentView.getChildAt(ii);
                break;
            }
        }
        if (msgView == null) {
            msgView = ((LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.msglayout_0, null);
            if (index < 0)
                index = 0;
            else if (index > parentView.getChildCount())
                index = parentView.getChildCount();
            parentView.addView(msgView, index);
        }
        bindMessageView(msgView, message);
    }

    /**
     * Sets the identity fields first, author and hex milliseconds, because clicks and lookups read
     * them back. It then fills the relative time, counts and rank-specific content, and sets this
     * activity as click listener on the row and its action areas.
     */
    public final void bindMessageView(View msgView, TimedKey message) {
        if (msgView == null || message == null) return;
        if (msgView.getId() != R.id.infocentermsgview0) return;
        TextView tvAuthor = (TextView) msgView.findViewById(R.id.msg_author);
        tvAuthor.setText(message.key);
        TextView tvMsgdate = (TextView) msgView.findViewById(R.id.msg_datatime);
        tvMsgdate.setText(Long.toHexString(message.timestamp.getTime()));
        TextView tvDisplayDate = (TextView) msgView
                .findViewById(R.id.msg_displayed_datatime);
        long msgTime = message.timestamp.getTime();
        int defaultValue = ByteUtils.DEFAULT_VALUE;
        long now = System.currentTimeMillis();
        long timeDiff = now - msgTime;
        String tmp;
        // Shows a bare number: seconds under one minute, minutes under one hour, hours under one
        // day; for example 90000 ms shows 1 and 7200000 ms shows 2. Older messages show "MMM d",
        // plus ", yyyy" when the year differs from now. A future timestamp gives a negative
        // difference and falls into the seconds branch.
        if (timeDiff < 60000) {
            tmp = timeDiff / 1000 + "";
        } else if (timeDiff < 60*60000) {
            tmp = timeDiff / 60000 + "";
        } else if (timeDiff < 24*60*60000) {
            tmp = timeDiff / 3600000 + "";
        } else {
            tmp = "";
            try {
                // SimpleDateFormat without a Locale uses the device default for month names.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
                String text = sdf.format(new Timestamp(msgTime));
                sdf = new SimpleDateFormat("yyyy");
                String yearTxt = sdf.format(new Timestamp(msgTime));
                String currentYearTxt = sdf.format(new Timestamp(now));
                if (!yearTxt.equals(currentYearTxt))
                    text += ", " + yearTxt;
                tmp = text;
            } catch (Exception xss) {
                tmp = "";
            }
        }
        tvDisplayDate.setText(tmp);
        // Child 1 of each action area is its count: version for replies, revision for likes,
        // attempts for dislikes.
        ViewGroup sp = (ViewGroup) msgView.findViewById(R.id.infocentereplyarea);
        ((TextView) sp.getChildAt(1)).setText(Integer
                .toString(message.version));
        msgView.findViewById(R.id.infocentereplyarea)
                .setOnClickListener(this);

        sp = (ViewGroup) msgView.findViewById(R.id.infocenterlikearea);
        ((TextView) sp.getChildAt(1)).setText(Integer
                .toString(message.revision));
        msgView.findViewById(R.id.infocenterlikearea).setOnClickListener(
                this);

        sp = (ViewGroup) msgView.findViewById(R.id.infocenterdislikearea);
        ((TextView) sp.getChildAt(1)).setText(Integer
                .toString(message.attempts));
        msgView.findViewById(R.id.infocenterdislikearea)
                .setOnClickListener(this);

        // Ranks 0 and 1 show plain text, rank 3 shows the text plus a game board, and other ranks
        // leave the content view as it was.
        switch (message.rank) {
            case 0:
            case 1:
                TextView tvContent = (TextView) msgView
                        .findViewById(R.id.msg_content);
                tvContent.setText(message.label);
                break;
            case 3:
                HashMap parsed = message.attributes;
                if (parsed == null)
                    break;
                ((TextView) msgView.findViewById(R.id.msg_content)).setText(message.attributes.get("msg")
                        .toString());

                // The first game record is the board shown. The bookmark's first character picks a
                // mode and the rest is an index: one mode undoes all plays, trims bidding history
                // back to the index and recomputes contract, doubling and declarer; the other
                // undoes plays down to the index. Any failure sets the bookmark to null and the
                // board is shown without bookmark view settings.
                LinkedList gameRecords = PbnGame.parseString(parsed.get("").toString());
                if (gameRecords == null || gameRecords.size() <= 0)
                    break;
                Deal2 record = ((PbnGame) gameRecords.get(0)).board.deal;
                String bidDescription = (String)message.attributes.get("");
                String pbnBookmark = (String)message.attributes.get("pbn-bookmark");
                if (pbnBookmark != null) {
                    try {
                        int pbnTokenIndex = Integer.parseInt(pbnBookmark.substring(1));
                        if (pbnBookmark.startsWith(""))
                        {
                            while (record.playIndex >= 0)
                            {
                                record.undoPlay();
                            }
                            while (record.historyIndex >= pbnTokenIndex)
                            {
                                record.removeLastHistory();
                            }
                            record.contract = record.finalContract();
                            record.contractModifier = record.doubledState();
                            record.setDeclarer(record.findDeclarer());
                        }
                        else if (pbnBookmark.startsWith(""))
                        {
                            while (record.playIndex >= pbnTokenIndex)
                            {
                                record.undoPlay();
                            }
                        }
                    } catch (Exception x) {
                        pbnBookmark = null;
                    }
                }

                // The container is emptied first, so binding the same row again does not stack a
                // second board.
                sp = (LinearLayout) msgView.findViewById(R.id.msg_game_content);
                sp.removeAllViews();

                if (bidDescription != null)
                {
                    // The bidding description holds two system numbers split by "/"; a bad or
                    // missing part just skips the label.
                    String[] tokens = bidDescription.split("/");
                    try {
                        int systemNs = Integer.parseInt(tokens[0]);
                        int systemEw = Integer.parseInt(tokens[1]);
                        TextView tv = new TextView(InfoCenterActivity.this);
                        tv.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        tmp = "Bidding System: " + BidSelector.systemName(systemNs) + ""
                                + BidSelector.systemName(systemEw);
                        tv.setText(tmp);
                        tv.setTextColor(Color.BLACK);
                        sp.addView(tv);
                    } catch (Exception bidException) {
                    }
                }
                // With a bookmark, an unfinished auction is shown from the seat to act next with
                // the partner's hand hidden, and a contract in play uses display mode 1 from the
                // seat before the current player; both then turn off showAllHands.
                BoardView boardView = new BoardView(this);
                boardView.game = record;
                boardView.showDeckNumber = false;
                boardView.render();

                if (pbnBookmark != null) {
                    if (record.hasNoContract())
                    {
                        boardView.viewSeat = record.nextToPlay();
                        boardView.computeSeatIndices();
                        boardView.render();
                        byte partner = Deal2.partnerSeat(record.nextToPlay());
                        // Only seats 0 to 3 index visibleSeats, so other partner values are
                        // skipped.
                        if (partner >= 0 && partner <= 3)
                        {
                            boardView.visibleSeats[partner] = false;
                            boardView.render();
                        }
                    }
                    else
                    {
                        boardView.setDisplayMode((byte) 1);
                        boardView.viewSeat = Deal2.previousSeat(record.currentPlayer());
                        boardView.computeSeatIndices();
                        boardView.render();
                    }
                    boardView.showAllHands = false;
                    boardView.render();
                }

                sp.addView(boardView.boardLayout);
                // A bid table is always added; a play log is added only once play has started.
                BidTableView bidTable = new BidTableView(this,
                        false);
                bidTable.bidding = record;
                bidTable.updateNames();
                bidTable.clearRows();
                bidTable.updateBids();
                sp.addView(bidTable.layout);
                if (record.isInPlay())
                {
                    PlayLogView playTable = new PlayLogView(
                            InfoCenterActivity.this, false);
                    playTable.auction = record;
                    playTable.refresh();
                    playTable.refresh();
                    sp.addView(playTable.rootLayout);
                }
                // Game messages get the more, less, view and retry buttons; the game stays
                // collapsed until "more" is tapped.
                View more = msgView.findViewById(R.id.infocentermore);
                more.setOnClickListener(this);
                msgView.findViewById(R.id.infocenterless).setOnClickListener(this);
                msgView.findViewById(R.id.infocenterview).setOnClickListener(this);
                msgView.findViewById(R.id.infocenterretry).setOnClickListener(this);
                more.setVisibility(View.VISIBLE);
                msgView.findViewById(R.id.infomorecmdholder).setVisibility(View.VISIBLE);
                break;
            default:
        }

        // The whole row opens its thread through the message row branch of onClick.
        msgView.setOnClickListener(InfoCenterActivity.this);
    }

    /**
     * Puts reply rows under their parent row, which is taken from the first reply's parent. It
     * counts the reply rows already right after the parent (offset), then reuses a matching row
     * after the parent or inserts a new one at parentIndex+offset+1 and increases offset, so new
     * replies follow in list order. With the parent at 4 and replies at 5 and 6, offset is 2 and
     * new rows go to 7, then 8.
     */
    public final void insertReplies(ViewGroup parentView, LinkedList msgarray) {
        if (parentView == null) return;
        if (msgarray.size() == 0) return;
        TimedKey parent = ((TimedKey)msgarray.get(0)).parent;
        if (parent == null)
            return;
        long msgdate = parent.timestamp.getTime();
        LinkedList markedForDeletion = new LinkedList();
        LinkedList parentViews = findMessageViews(parentView, parent.key,
                msgdate);
        View parentMessageVg = null;
        if (parentViews.size() > 0) {
            parentMessageVg = (View)parentViews.get(0);
        }
        if (parentMessageVg == null)
            return;
        if (!(parentMessageVg.getParent() instanceof ViewGroup))
            return;
        parentView = (ViewGroup) parentMessageVg.getParent();
        int parentIndex = UiHelper.indexInParent(parentMessageVg);
        int startIndex = parentIndex+1;
        int offset = 0;
        {
        View datasetEnd;
        for (int ii = startIndex; ii < parentView.getChildCount(); ii++) {
            datasetEnd = parentView.getChildAt(ii);
            if (datasetEnd.getId() != R.id.infocentermsgview0)
                break;
            TimedKey timekey = messageFromView(datasetEnd);
            if (timekey == null)
                break;
            // The count stops at the first row that is not a reply to this parent.
            if (!parent.sameKeyAs(timekey.parent))
                break;
            offset++;
        }
        }

        View msgView;

        for (int ii = 0; ii < msgarray.size(); ii++) {
            TimedKey timekey = (TimedKey)msgarray.get(ii);
            msgView = null;
            for (int jj = startIndex; jj < parentView.getChildCount(); jj++) {
                if (viewMatchesMessage(parentView.getChildAt(jj), timekey))
                {
                    msgView = parentView.getChildAt(jj);
                    break;
                }
            }
            if (msgView == null) {
                msgView = ((LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.msglayout_0, null);
                int padding1 = parentMessageVg == null ? 0 : parentMessageVg.getPaddingLeft();
                // Reply rows are indented 5 dp beyond the parent row's left padding.
                padding1 = padding1 + UiHelper.dpToPx(5.0F, this);
                UiHelper.setViewPaddingLeft(msgView, padding1);
                msgView.findViewById(R.id.msg_reply_indicator).setVisibility(View.VISIBLE);

                parentView.addView(msgView, parentIndex+offset+1);
                offset++;
            }
            bindMessageView(msgView, timekey);
        }
    }

    /**
     * The bottom page is never popped; otherwise both stacks drop their top and the page below is
     * shown.
     */
    public final void popView() {
        if (viewStack.size() < 2)
            return;
        viewStack.removeLast();
        navStack.removeLast();
        mainHolder.removeAllViews();
        mainHolder.addView((View)viewStack.getLast());
    }

    /**
     * Removes a group from groupViews, groupJsonList and the menu. If the group is anywhere on the
     * stack, the screen is reset to an empty holder with the default title and both stacks are
     * cleared. Errors are swallowed.
     */
    public final void removeGroupAt(int position) {
        String groupId, subGroupId;
        try {
            int ii;
            JSONObject jsonObj = new JSONObject(
                (String) groupJsonList.get(position));
            groupId = jsonObj.getString("type");
            subGroupId = jsonObj.getString("subType");
            groupViews.remove(groupId + "," + subGroupId);
            groupJsonList.remove(position);
            for (ii = 0; ii < viewStack.size(); ii++) {
                if (!groupId.equals(((Map)navStack.get(ii)).get(MSG_TYPE))
                    || !subGroupId.equals(((Map)navStack.get(ii)).get(MSG_SUBTYPE)))
                    continue;
                break;
            }
            if (ii < viewStack.size()) {
                ((TextView)findViewById(R.id.infoCenterTitleBarText)).setText(R.string.info_center);
                View postmessageIcon = findViewById(R.id.infocenterPostMsgIcon);
                postmessageIcon.setVisibility(View.GONE);
                postmessageIcon.setOnClickListener(null);

                // *** RESET screen to avoid UI inconsistency
                mainHolder.removeAllViews();
                viewStack.clear();
                navStack.clear();
            }
            ViewGroup menuArea = (ViewGroup)findViewById(R.id.infocenterMenuArea);
            if (menuArea != null) {
                // The menu child for a group is at position+1, one ahead of its groupJsonList
                // index.
                menuArea.getChildAt(position+1).setOnClickListener(null);
                menuArea.removeViewAt(position+1);
            }
        }
        catch (Exception xRemoveGroupAt)
        {
        }
    }

    /**
     * Keys of the navStack meta maps, and type and subType also name fields in groupJsonList
     * entries.
     */
    private static final String MSG_TYPE = "type";
    private static final String MSG_SUBTYPE = "subType";
    private static final String MSG_GROUP = "group";

    /**
     * Indices into each three-element menuEntries list.
     */
    private static final int MENULAYOUT_ARRAYINDEX_GROUPID = 0;
    private static final int MENULAYOUT_ARRAYINDEX_SUBGROUPID = 1;
    private static final int MENULAYOUT_ARRAYINDEX_LABELID = 2;
}
