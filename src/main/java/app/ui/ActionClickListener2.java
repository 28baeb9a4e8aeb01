/*
 * Dispatches one dialog button click to an action chosen by actionId, treating target as the
 * object that action needs: a bidding screen, a context, a game viewer, a record browser handler,
 * a device dialog handler, a settings screen, a menu listener or a channel manager. onClick casts
 * target to the type its case expects, so a listener built with a mismatched pair throws when
 * clicked, except in case 0, which catches it. Cases 2 and 3 share one replay flow: load a
 * Contestant, install a fresh SoloController in seat 1, then open SoloGameActivity.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.Spinner;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.Locale;

import app.lorvedex.MenuClickListener;
import app.lorvedex.LorveDexSession;
import app.util.Base64Codec;
import app.util.BridgeDbAdapter;
import app.util.ByteUtils;
import app.util.PacketWriter;
import bridge.bidding.Contestant;
import bridge.bidding.PbnGame;
import net.syribex.android.bridge.BiddingActivity;
import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.GameViewerActivity;
import net.syribex.android.bridge.NetGameSettingsActivity;
import net.syribex.android.bridge.RecordBrowserActivity;
import net.syribex.android.bridge.SoloGameActivity;
import net.syribex.android.bridge.SolopActivity;
import net.syribex.android.bridge.UISettingsActivity;
import net.syribex.android.free.bridge.R;

public final class ActionClickListener2 implements DialogInterface.OnClickListener {
    /**
     * Context object for the action; actionId fixes its required runtime type, for example a
     * BiddingActivity for 0 and a GameViewerActivity for 2.
     */
    public final Object target;

    /**
     * Selects the switch case in onClick; values 0 to 7 have their own case, and any other value
     * finishes the ChannelManager's activity.
     */
    public final int actionId;

    public ActionClickListener2(final Object target, final int id) {
        this.actionId = id;
        this.target = target;
    }

    @Override
    public final void onClick(final DialogInterface arg0,
                              final int buttonIndex) {

        switch (this.actionId) {
            case 0: {
                try {
                    final BiddingActivity activity = (BiddingActivity) target;
                    final BridgeConnection connection = activity.app.serverClient.connection;
                    // Sends a control packet of bytes -1, 0, 0 tagged with this client's own
                    // channel id; any exception here, including a failed cast or an absent
                    // connection, is caught and the click does nothing further.
                    connection.sendBytes(PacketWriter.buildTriplePacket((byte) -1, (byte) 0, (byte) 0,
                                                                  connection.self.channel.id));
                }
                catch (final Exception e) {
                }
            }
                break;

            case 1: {
                final Intent intent = new Intent();
                final Context context = (Context) target;

                // target must be a Context, since it serves both as the intent's context and as
                // the caller of startActivity.
                intent.setClass(context, NetGameSettingsActivity.class);
                context.startActivity(intent);
            }
                break;

            case 2: {
                // Button 0 only closes the dialog; every other button replays the viewed game,
                // with the button index selecting the restore option.
                if (buttonIndex == 0) {
                    arg0.dismiss();
                }
                else {
                    final GameViewerActivity viewer = (GameViewerActivity) target;
                    Contestant selectedDeal = null;

                    // "db" loads the stored game and "pbn" parses gameKey as PBN text; any other
                    // key type leaves selectedDeal null, so the dialog just closes.
                    if (viewer.gameKeyType.equals("db")) {
                        selectedDeal = viewer.loadDbGame();
                    }
                    else if (viewer.gameKeyType.equals("pbn")) {
                        // Only the first game parsed from the text is used, and its finished flag
                        // is set from the deal's own isBoardFinished result.
                        final PbnGame game = (PbnGame) PbnGame.parseString(
                                                                           viewer.gameKey).get(0);
                        selectedDeal = game.board;
                        selectedDeal.finished = selectedDeal.deal
                            .isBoardFinished();
                    }

                    if (selectedDeal != null) {
                        final BridgeApp app = viewer.app;
                        // Seat 1 gets a new SoloController each time, replacing any player there;
                        // restoreEntry receives buttonIndex - 1, so button 1 maps to option 0 and
                        // button 3 to option 2.
                        app.seatPlayers[1] = new SoloController(app, 1, (byte) 99);
                        ((SoloController) viewer.app.seatPlayers[1])
                            .restoreEntry(selectedDeal, (byte) (buttonIndex - 1));

                        final Intent intent = new Intent();
                        intent.setClass(viewer, SoloGameActivity.class);
                        // The "id" extra is 1, the same seatPlayers index the controller was
                        // stored under.
                        intent.putExtra("id", 1);
                        viewer.startActivity(intent);
                    }
                    arg0.dismiss();
                }

            }
                break;

            case 3: {
                if (buttonIndex == 0) {
                    arg0.dismiss();
                }
                else {
                    final RecordBrowserClickListener handler = (RecordBrowserClickListener) target;

                    final RecordBrowserActivity browser = handler.activity;
                    final BridgeDbAdapter database = browser.database;
                    // The selected record supplies both lookup keys, deckNo and createdAt;
                    // selectedPosition must be a valid index into records or get throws.
                    final int deckNo = ((Contestant) browser.records.get(browser.selectedPosition)).deckNo;
                    final RecordBrowserActivity current = handler.activity;
                    final Contestant selectedDeal = database
                        .loadDupResult(
                                       -1000,
                                       deckNo,
                                       ((Contestant) current.records.get(current.selectedPosition)).createdAt);
                    // A null result skips the replay but still closes the dialog.
                    if (selectedDeal != null) {
                        final BridgeApp app = handler.activity.app;
                        app.seatPlayers[1] = new SoloController(app, 1, (byte) 99);
                        ((SoloController) handler.activity.app.seatPlayers[1])
                            .restoreEntry(selectedDeal, (byte) (buttonIndex - 1));

                        final Intent intent = new Intent();
                        intent.setClass(handler.activity,
                                        SoloGameActivity.class);
                        intent.putExtra("id", 1);
                        handler.activity.startActivity(intent);
                    }

                    arg0.dismiss();
                }

            }
                break;

            case 4: {
                SolopActivity.startNewGame((SolopActivity) target);
            }
                break;

            case 5: {
                final SoloDeviceClickListener handler = (SoloDeviceClickListener) target;

                // The username is trimmed and lowercased with the root locale; the password is
                // used exactly as typed.
                final String username = handler.nameField.getText()
                    .toString().trim().toLowerCase(Locale.ROOT);
                final String password = handler.passwordField.getText()
                    .toString();
                final SolopActivity activity = handler.activity;

                // Empty credentials, checked after trimming, show a toast and return without
                // sending any request.
                if ((username.length() == 0) || (password.length() == 0)) {
                    Toast.makeText(activity,
                                   "Username or Password missing!", Toast.LENGTH_LONG).show();
                    return;
                }
                else {
                    final Spinner spinner = (Spinner) activity.tsfDialog
                        .findViewById(R.id.spnLinkDev);
                    // The spinner's selected position indexes linkDeviceNames, so both must list
                    // devices in the same order.
                    final String selectedOid = (String) activity.linkDeviceNames
                        .get(spinner.getSelectedItemPosition());

                    try {
                        final StringBuilder builder = new StringBuilder();
                        final StringBuilder message = new StringBuilder();
                        // The current time in hex is sent as the hash parameter and also feeds
                        // both the password digest and the cs checksum.
                        final String hash = Long.toHexString(System.currentTimeMillis());

                        message.append("&id=")
                            .append(activity.userId);
                        message.append("&hash=")
                            .append(hash);
                        // digest is SHA-1 over the hash value and the password, Base64-encoded and
                        // then URL-encoded, so the password text itself is not put in the request.
                        message.append("&digest=")
                            .append(
                                    URLEncoder.encode(Base64Codec
                                        .encode(ByteUtils.sha1(hash, password))));
                        message.append("&username=")
                            .append(URLEncoder.encode(username));
                        message.append("&devdes=")
                            .append(
                                    URLEncoder.encode(Build.BRAND + " "
                                                          + Build.MODEL));
                        message.append("&oid=").append(
                                                       URLEncoder.encode(selectedOid));
                        // cs is a hex hash computed from the prefixed hash value, userId, username
                        // and the selected device oid.
                        message.append("&cs=")
                            .append(
                                    URLEncoder.encode(ByteUtils.hashHex(
                                                                        "SALT_PLACEHOLDER".concat(hash),
                                                                        activity.userId,
                                                                        username, selectedOid)));

                        // Every parameter already starts with '&', so the body is the dataclass
                        // pair followed directly by the message; the task receives the endpoint
                        // and this body as its two arguments, and any exception while building or
                        // starting it is dropped.
                        builder.append("dataclass=").append("solop_tsf_dev")
                            .append(message.toString());
                        new ServerRequestTask(activity, 2)
                            .execute(new String[] {"https://servlet.cardgames.example/servlet/DataExporter",
                                                   builder.toString()});
                    }
                    catch (final Exception e) {
                    }
                }
            }
                break;

            case 6: {
                final UISettingsActivity activity = (UISettingsActivity) target;

                if (buttonIndex == 0) {
                    // Button 0 starts BackgroundTask 5 instead of changing the flag; buttons 1 to
                    // 6 select the stored values 0, 1, 3, 7, 14 and 30 in order, and any other
                    // index keeps the current value.
                    new BackgroundTask(this, 5)
                        .start();
                }
                else if (buttonIndex == 1) {
                    BridgeApp.updateCheckFlag = 0;
                }
                else if (buttonIndex == 2) {
                    BridgeApp.updateCheckFlag = 1;
                }
                else if (buttonIndex == 3) {
                    BridgeApp.updateCheckFlag = 3;
                }
                else if (buttonIndex == 4) {
                    BridgeApp.updateCheckFlag = 7;
                }
                else if (buttonIndex == 5) {
                    BridgeApp.updateCheckFlag = 14;
                }
                else if (buttonIndex == 6) {
                    BridgeApp.updateCheckFlag = 30;
                }
                ((BridgeApp) activity.getApplicationContext()).putIntPreference(
                                                                                BridgeApp.updateCheckFlag, "updateCheckFlag");

                arg0.dismiss();
                activity.updateProgramUpdateDesc();
            }
                break;

            case 7: {
                // Logs out the current session if there is one; the reference in soloSettings is
                // left in place.
                final LorveDexSession oldSession = ((MenuClickListener) target).activity
                    .app.soloSettings;
                if (oldSession != null) {
                    oldSession.logout();
                }
            }
                break;

            default: {
                // The ChannelManager's context must be an Activity, and that activity is finished.
                final ChannelManager channelManager = (ChannelManager) target;

                final Activity activity = (Activity) channelManager.context;
                activity.finish();
            }
                break;
        }
    }

}
