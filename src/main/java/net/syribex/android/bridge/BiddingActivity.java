/*
 * Runs the bidding screen for the human seat, whose player is seatPlayers[0] and is cast to
 * NetBridgePlayer. onCreate leaves at once unless that player exists and has playState 0.
 * Otherwise it registers itself as app.biddingActivity, binds a BidTableView and a BidPanel to
 * that player's hand, lays out the 13 cards, and calls refreshState. Taps on the level, suit,
 * grid, pass, double and redouble buttons in onClick become bid codes for selectBid. In confirm
 * mode, selectBid applies a bid only on the second tap of the same code. The alert button sends a
 * packet naming the partner's latest call, and leaveGame and the back key close related screens
 * before finishing.
 */
package net.syribex.android.bridge;

import app.util.ByteUtils;
import app.util.PacketBuffer;
import app.util.PacketWriter;
import app.util.UiHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import bridge.bidding.Deal;
import bridge.bidding.Deal2;

import app.ui.ActionClickListener2;
import app.ui.BidPanel;
import app.ui.BidTableView;
import app.ui.NetBridgePlayer;
import app.ui.Player;

import app.render.CardImages;

import net.syribex.android.free.bridge.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for the bidding phase of a bridge hand.
 * Shows player's cards, bid buttons, and bid history.
 *
 * Implements UI for:
 * - Displaying the player's 13 cards
 * - Showing current auction with NESW bids
 * - Bid panel with level/suit selection
 * - Alert submission for partner's bids
 * - Bid confirmation mode
 * - Game menu access
 *
 */
public class BiddingActivity extends Activity implements View.OnClickListener {

    /**
     * The application object, set from the application context in onCreate and used to reach the
     * seat players and the other screens.
     */
    public BridgeApp app;
    public Deal2 deal;
    public BidTableView cellTable = null;
    public BidPanel biddingButtons = null;
    public final ImageView cardViews[] = new ImageView[13];
    public AlertDialog quitDialog = null;
    /**
     * -1 means no bid is waiting; otherwise holds the bid tapped once while confirm mode is on.
     */
    public byte pendingBid = -1;

    /**
     * In confirm mode, tapping bid A, then bid B, then B again applies only B, because each
     * differing tap replaces the pending code and shows a toast; without confirm mode every tap
     * applies at once.
     */
    public final void selectBid(byte bidValue) {
        NetBridgePlayer player = (NetBridgePlayer)app.seatPlayers[0];
        if (BridgeApp.confirmBidFlag) {
            if (pendingBid == bidValue) {
                pendingBid = -1;
                player.applyBid(bidValue, null, true);
            } else {
                pendingBid = bidValue;
                Toast.makeText(this, "Click once more to confirm " + Deal2.bidSymbolText(bidValue), Toast.LENGTH_SHORT).show();
            }
        } else {
            player.applyBid(bidValue, null, true);
        }
    }

    /**
     * Closes the message screen and clears app.biddingActivity only if it still points here, so a
     * newer instance keeps its registration; then it dismisses the quit dialog and finishes.
     */
    public final void leaveGame() {
        MessageActivity msgActivity = (MessageActivity)app.messageActivity;
        if (msgActivity != null) {
            msgActivity.releaseAndFinish();
        }
        if (app.biddingActivity == this) app.biddingActivity = null;
        if (quitDialog != null) {
            quitDialog.dismiss();
            quitDialog = null;
        }
        finish();
    }

    @Override
    public final void onDestroy() {
        // Dismisses a quit dialog that is still showing so it does not outlive the activity's
        // window.
        if (quitDialog != null) {
            quitDialog.dismiss();
            quitDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Redraws the panel and auction table, sets the lowest allowed level from the deal, and
     * refreshes the panel's bid state only when the human player is ready and has playState 0.
     */
    public final void refreshState() {
        biddingButtons.refresh();
        this.cellTable.updateBids();

        Deal2 dealObj = deal;
        biddingButtons.setMinLevel(dealObj.minimumNextLevel());
        Player player = app.seatPlayers[0];
        NetBridgePlayer netPlayer = (NetBridgePlayer)player;
        if (netPlayer.ready && netPlayer.playState == 0) {
            biddingButtons.updateBidState();
        }
    }

    public final void updateBoardInfo() {
        TextView boardInfoView = (TextView)findViewById(R.id.biddingBoardInfo);
        if (boardInfoView != null) {
            // The dealer and vulnerability fields are indexes into the direction and vulnerability
            // name arrays.
            String boardInfoText = getString(R.string.dealer) + ": " + Deal2.DIRECTIONS[deal.deal.dealer] + "    " +
                                   getString(R.string.vul) + ": " + Deal.VULNERABILITY_NAMES[deal.deal.vulnerability];
            boardInfoView.setText(boardInfoText);
            UiHelper.applyTextSizeIfDefault(boardInfoView, BridgeApp.titleTextSize, false);
        }
    }

    public void onClick(View v) {
        try {
            NetBridgePlayer player = (NetBridgePlayer)this.app.seatPlayers[0];
            // The pass, double and redouble buttons send codes 99, 97 and 98 through the same
            // selectBid path as any bid, so they are also confirmed twice in confirm mode.
            if (biddingButtons != null && v.equals(biddingButtons.bidPassButton)) {
                selectBid((byte) 99);
            } else if (biddingButtons != null && v.equals(biddingButtons.bidDoubleButton)) {
                selectBid((byte) 97);
            } else if (biddingButtons != null && v.equals(biddingButtons.bidRedoubleButton)) {
                selectBid((byte) 98);
            } else if (biddingButtons != null && v.equals(biddingButtons.bidAlertButton)) {
                // An alert is sent only when the player is not active and the bidding has not
                // ended.
                if (player.active) {
                    return;
                }
                if (player.hand.isBiddingEnded()) {
                    return;
                }
                Deal2 hand = deal;
                int myPos = player.humanSeat;
                // Find the partner's most recent call in the auction
                byte lastIndex = -1;
                // Walks the history backward from historyIndex and stops at the first call made
                // from the partner's seat, so it finds the partner's most recent call.
                for (byte cur = (byte)hand.historyIndex; cur >= 0; cur --) {
                    if (hand.seatOfIndex(cur) == Deal2.partnerSeat((byte)myPos)) {
                        lastIndex = cur;
                        break;
                    }
                }

                if (lastIndex == -1) {
                    return;
                }
                // Only a bid call that has no mark in historyMarks yet can be alerted; otherwise
                // nothing is sent.
                if (!Deal2.isBidCard(hand.cardAt(lastIndex))) {
                    return;
                }
                if (hand.historyMarks[lastIndex]) {
                    return;
                }

                PacketBuffer msgBuf = player.msgBuffer;
                // The counts are reset first so the payload holds only the call index and an empty
                // string.
                msgBuf.resetCounts();
                msgBuf.writeByte(lastIndex);
                msgBuf.writeString("");
                player.connection.sendBytes(PacketWriter.buildSizedPacket(16, (byte) 8, (byte) myPos, msgBuf));
            } else if (v == findViewById(R.id.imgBiddingMore)) {
                // Hides the notice, sets spareFlag, and opens InfoCenterActivity with a JSON
                // bundle holding one login command built from the stored name and password; if
                // building the JSON throws, the activity still starts.
                if (BridgeApp.networkAccessFlag) {
                    findViewById(R.id.biddingNoticeView).setVisibility(View.GONE);
                    BridgeApp.spareFlag = true;
                    Intent sparesIntent = new Intent();
                    sparesIntent.setClass(this, InfoCenterActivity.class);
                    Bundle b = new Bundle();
                    try {
                        JSONObject cmds = new JSONObject();
                        JSONArray messages = new JSONArray();
                        JSONObject msg = new JSONObject();
                        msg.put("cmd", "login");
                        msg.put("username", BridgeApp.loginName);
                        msg.put("password", BridgeApp.savePassword);
                        messages.put(msg);
                        cmds.put("cmds", messages);
                        b.putString("json", cmds.toString());
                        sparesIntent.putExtras(b);
                    } catch (Exception exCmds) {}
                    startActivity(sparesIntent);
                } else {
                    BridgeApp.showNetworkAccessDialog(this);
                }
            } else if (v == findViewById(R.id.biddingNoticeView)) {
                // Tapping the notice slides it away and sets spareFlag, so onCreate does not show
                // it again.
                v.setAnimation(UiHelper.createSlideInAnimation());
                v.setVisibility(View.GONE);
                BridgeApp.spareFlag = true;
            } else if (v.equals(findViewById(R.id.biddingcardslayout))) {
                // Tapping the card row shows the seat's point count from pointsOf.
                Toast.makeText(this, "HCP=" + deal.pointsOf(player.humanSeat), Toast.LENGTH_SHORT).show();
            } else if (v == findViewById(R.id.playingMenuIconArea)) {
                this.openOptionsMenu();
            } else {
                // The five suit buttons combine their index with the panel's currently selected
                // level.
                for (int i = 0; i < 5; i++) {
                    if (biddingButtons != null && v.equals(biddingButtons.suitButtons[i])) {
                        int suit = i;
                        int level = biddingButtons.selectedLevel;
                        byte bidValue = Deal2.bidCodeOf((byte) suit, level);
                        selectBid(bidValue);
                        return;
                    }
                }
                for (int i = 0; i < 7; i++) {
                    if (biddingButtons != null && v.equals(biddingButtons.levelButtons[i])) {
                        // Level button i selects level i + 1, so indexes 0 to 6 give levels 1 to
                        // 7.
                        biddingButtons.selectLevel((byte)(i + 1));
                        return;
                    }
                }
                for (int i = 0; i < 35; i++) {
                    if (biddingButtons != null && v.equals(biddingButtons.bidButtons[i])) {
                        // The 35-button grid has five suits per level, so index 12 gives suit 2 at
                        // level 3.
                        int suit = i % 5;
                        int level = i / 5 + 1;
                        byte bidValue = Deal2.bidCodeOf((byte)suit, level);
                        selectBid(bidValue);
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure in a click, including a failed cast or send, is reported as a long toast
            // instead of being thrown.
            Toast.makeText(this, "Action failed: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = (BridgeApp)getApplicationContext();
        NetGameActivity netGameActivity = (NetGameActivity)this.app.netGameActivity;
        Player humanPlayer = this.app.seatPlayers[0];
        // Both checks run before setContentView, so a missing player or a non-bidding state
        // finishes without drawing the screen.
        if (humanPlayer == null) {
            leaveGame();
            return;
        }

        if (humanPlayer.playState != 0) {
            leaveGame();
            return;
        }

        deal = humanPlayer.hand;
        // The title bar is removed only when the on-screen menu icon area stands in for it.
        if (BridgeApp.optionMenuButtonFlag) requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bidding);

        this.app.biddingActivity = this;
        UiHelper.applyFullscreen(this);

        LinearLayout optionMenuButton = (LinearLayout)findViewById(R.id.playingMenuIconArea);
        if (optionMenuButton != null) {
            if (BridgeApp.optionMenuButtonFlag) {
                optionMenuButton.setVisibility(View.VISIBLE);
                optionMenuButton.setOnClickListener(this);
            } else {
                optionMenuButton.setVisibility(View.GONE);
            }
        }

        MessageActivity msgActivity = (MessageActivity)app.messageActivity;
        // A message screen or score board left open from earlier is closed when bidding starts.
        if (msgActivity != null) msgActivity.releaseAndFinish();
        ScoreBoardActivity scoreBoard = (ScoreBoardActivity)app.scoreBoardActivity;
        if (scoreBoard != null) scoreBoard.closeBoard();

        // Existing table and panel objects are reused and only rebound to the current player's
        // hand.
        if (this.cellTable == null) {
            TableRow row = (TableRow)findViewById(R.id.biddingCellsHeader);
            ScrollView scroll = (ScrollView)findViewById(R.id.biddingCellScrollView);
            this.cellTable = new BidTableView(this, row, scroll);
        }
        this.cellTable.player = app.seatPlayers[0];
        this.cellTable.bidding = this.cellTable.player.hand;
        this.cellTable.refresh();

        if (this.biddingButtons == null) {
            this.biddingButtons = new BidPanel(this);
        }
        this.biddingButtons.game = app.seatPlayers[0];
        this.biddingButtons.state = this.biddingButtons.game.hand;
        FrameLayout biddingButtonsFrame = (FrameLayout)findViewById(R.id.biddingButtonsView);
        if (biddingButtonsFrame != null) {
            biddingButtonsFrame.addView(this.biddingButtons.panel);
        }

        RelativeLayout row = (RelativeLayout)findViewById(R.id.biddingcardslayout);
        row.setOnClickListener(this);
        updateBoardInfo();

        // Spread the 13 cards evenly across the screen width
        Display display = getWindowManager().getDefaultDisplay();
        // The gap spreads the card left edges so the 13th card ends at the screen edge: a
        // 1080-pixel width with 120-pixel cards gives a gap of 80, placing the last card at 960 to
        // 1080.
        int cardGap = (display.getWidth() - CardImages.cardWidth)/12;
        for (int i = 0; i < 13; i++) {
            ImageView imgView = new ImageView(this);
            cardViews[i] = imgView;
            byte cardValue = deal.hands[app.seatPlayers[0].humanSeat][i];
            // An empty slot marked -1 gets no image.
            if (cardValue != -1) {
                Bitmap image = CardImages.bitmaps[cardValue];
                imgView.setImageBitmap(image);
            } else {
                imgView.setImageBitmap(null);
            }
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            imgView.setLayoutParams(layoutParams);
            // Each card is shifted by left padding inside the RelativeLayout, so later cards
            // overlap earlier ones.
            imgView.setPadding(i*cardGap, 0, 0, 0);
            RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            row.addView(imgView, rLayoutParams);
        }
        // The notice is shown only while spareFlag is unset, and the time it was shown is kept in
        // memory and saved as a preference.
        if (!BridgeApp.spareFlag) {
            findViewById(R.id.biddingNoticeView).setVisibility(View.VISIBLE);
            if (!ByteUtils.isEmpty(BridgeApp.noticeMsg)) {
                TextView tvNotice = (TextView)findViewById(R.id.txtNotice);
                tvNotice.setText(Html.fromHtml(BridgeApp.noticeMsg));
            }
            findViewById(R.id.biddingNoticeView).setOnClickListener(this);
            findViewById(R.id.imgBiddingMore).setOnClickListener(this);
            BridgeApp.noticeViewDateTime = System.currentTimeMillis();
            UiHelper.putLongPref(this, "noticeViewDateTime", BridgeApp.noticeViewDateTime);
        }

        refreshState();

        // Keeps the screen on during bidding when the setting is enabled.
        if (BridgeApp.screenAlwaysOnFlag) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bidding_option_menu, menu);
        return true;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // If there is no player or bidding is not in progress, back leaves at once without
            // asking.
            if (app == null || app.seatPlayers[0] == null || ((NetBridgePlayer)app.seatPlayers[0]).playState != 0) {
                leaveGame();
                return true;
            }

            // The quit dialog is built once and shown again on later presses; its Yes listener
            // receives this activity and argument 0.
            if (quitDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                quitDialog = builder.setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.prompt_confirm_title).setMessage(R.string.prompt_quit_game)
                        .setPositiveButton("Yes", new ActionClickListener2(this, 0))
                        .setNegativeButton("No", null)
                        .show();
            } else {
                quitDialog.show();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.biddingOptionMenuItemMessage) {
            Intent intentMsg = new Intent();
            intentMsg.setClass(this, MessageActivity.class);
            // Brings an existing message screen to the front instead of stacking a new one.
            intentMsg.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intentMsg);
        }
        return true;
    }

    @Override
    public final void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        // On API level 33 and above, the menu is invalidated after it closes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            invalidateOptionsMenu();
        }
    }

    @Override
    public final void onResume() {
        // Fullscreen is applied again each time the activity returns to the foreground.
        UiHelper.applyFullscreen(this);
        super.onResume();
    }
}
