/*
 * Shows how many bid rules are stored locally and when they were last updated, lets the user fetch
 * newer rules from a server, and lets them clear the stored rules. The update button starts a
 * background thread that asks the server only for a count of records newer than the newest stored
 * timestamp. Back on the UI thread, it shows either a nothing-to-download alert or a Yes/No prompt
 * with an estimated size. run() streams those records into ruleStore and posts progress and
 * completion messages to progressHandler. ruleStore is opened in onCreate and closed in onDestroy,
 * and lastDownloadCount carries the count from the count thread to run().
 */
package net.syribex.android.bridge;

import app.util.BridgeDbAdapter;
import app.util.ByteUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.ui.BidRuleClickListener;
import app.ui.BridgeMessageHandler;
import app.ui.ButtonClickListener;
import app.ui.DatabaseHelper;

import app.render.LoadingOverlay;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import net.syribex.android.free.bridge.R;

/**
 * Activity for downloading and managing bridge bid rules.
 *
 * Allows users to download bid rules from the server,
 * view the current rule count, and clear existing rules.
 */
public class BidRuleActivity extends Activity implements View.OnClickListener, Runnable {

    /**
     * Database adapter whose db field is set to a writable database in onCreate, so every method
     * that queries it must run after onCreate.
     */
    public BridgeDbAdapter ruleStore;
    /**
     * Record count from the latest count request; the count thread writes it before the UI-thread
     * prompt reads it, and run() sends progress messages only while it is above zero.
     */
    public int lastDownloadCount = 0;
    public LoadingOverlay adBanner;
    /**
     * Receives messages from run(), which runs off the main thread.
     */
    public final BridgeMessageHandler progressHandler = new BridgeMessageHandler(this);

    /**
     * Updates the rule count display and timestamp.
     */
    public final void updateRuleCount() {
        // Any failure inside the block leaves the labels and the clear button as they were.
        try {
            TextView ruleCountView = findViewById(R.id.bidRuleCount);
            long ruleCount = 0;
            try {
                // A failing count query leaves ruleCount at 0, which disables the clear button and
                // shows "N/A" as the update time.
                ruleCount = DatabaseUtils.queryNumEntries((SQLiteDatabase) ruleStore.db, "bridge_bid_rule");
            } catch (Exception ex) {
            }
            ruleCountView.setText("Total Rules: " + Long.toString(ruleCount));
            if (ruleCount == 0)
                findViewById(R.id.bidRuleClearButton).setEnabled(false);
            else
                findViewById(R.id.bidRuleClearButton).setEnabled(true);

            TextView lastUpdateView = findViewById(R.id.bidRuleLastUpdate);
            String tsText = "N/A";
            if (ruleCount > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                // The newest rule timestamp is only read when rules exist, so an empty table never
                // formats a timestamp.
                Timestamp ts = ruleStore.lastBidRuleUpdate();
                tsText = sdf.format(ts);
            }
            lastUpdateView.setText("Last Update: " + tsText);
        } catch (Exception ex) {
        }
    }

    /**
     * Handles button click events.
     *
     * @param v the view that was clicked
     */
    public void onClick(View v) {
        // Views are matched by identity against the view found for each button id.
        if (v == findViewById(R.id.bidRuleUpdateButton)) {
            // The count is asked for off the main thread, where Android allows no network.
            new Thread(() -> {
            int lastRecordCount = 0;
            try {
                // The request asks for records after the newest stored timestamp plus one
                // millisecond, so a stored record is not sent again; with no rules the base is
                // epoch 0 and the value sent is 1.
                Timestamp latestUpdate = ruleStore.lastBidRuleUpdate();
                if (latestUpdate == null)
                    latestUpdate = new Timestamp(0);

                URL u = new URL("https://data.example/servlet/DataExporter?dataclass=bridge_bid_rule"
                                        + "&countflag=Y&lastupdate=" + (latestUpdate.getTime() + 1));
                HttpURLConnection con = (HttpURLConnection) u.openConnection();
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                con.connect();

                InputStream ins;
                try {
                    // If reading the content fails, the connection is closed before the exception
                    // is rethrown to the outer catch, which logs it.
                    ins = (InputStream) con.getContent();
                } catch (Exception ex) {
                    con.disconnect();
                    throw ex;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
                String line;
                try {
                    // Only the leading record-count lines are read
                    while ((line = reader.readLine()) != null && line.startsWith("RECORD-COUNT:")) {
                        // Each RECORD-COUNT line overwrites the previous value, so the last one
                        // wins; a line that fails to parse ends the loop and keeps the earlier
                        // value.
                        lastRecordCount = Integer.parseInt(line.substring("RECORD-COUNT:".length()));
                    }
                } catch (Exception ex) {
                }
                ins.close();
                con.disconnect();
            } catch (Exception ex) {
                Log.e("updateBridgeRule", ex.toString());
            }
            // Any network failure leaves the count at 0, which leads to the nothing-to-download
            // alert.
            lastDownloadCount = lastRecordCount;
            // The dialogs are built on the UI thread because this code runs on the background
            // thread.
            runOnUiThread(() -> {
            if (lastDownloadCount == 0) {
                AlertDialog.Builder artBuilder = new AlertDialog.Builder(this);
                artBuilder.setMessage("No more to download or unable to connect to server.").setTitle(R.string.alert).setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false).setPositiveButton("OK", new ButtonClickListener(0));
                AlertDialog prompt = artBuilder.create();
                prompt.show();
            } else {
                // The size is an estimate of 128 bytes per record. For example, 10000 records give
                // 1280000 bytes, which is 1250 KB, shown as "1.2MB" because the part after the
                // point is the leftover KB in tenths of a megabyte.
                int totalSize = lastDownloadCount * 128;
                String downloadSize;
                if (totalSize >= 1024 * 1024) {
                    int sizeTmp = totalSize / 1024;
                    downloadSize = Integer.toString(sizeTmp / 1024) + "." + Integer.toString(sizeTmp % 1024 * 10 / 1024) + "MB";
                } else {
                    if (totalSize >= 1024) {
                        // Below one megabyte the KB value is truncated, so 100 records give 12800
                        // bytes and show "12KB"; below 8 records the size stays in bytes, so 5
                        // records show "640B".
                        downloadSize = Integer.toString(totalSize / 1024) + "KB";
                    } else {
                        downloadSize = Integer.toString(totalSize) + "B";
                    }
                }

                AlertDialog.Builder artBuilder = new AlertDialog.Builder(this);
                // The string resource gets the size text through replaceArg1; the Yes listener is
                // built with argument 0, while the clear prompt below uses 1.
                artBuilder.setMessage(ByteUtils.replaceArg1(getString(R.string.download_bid_rule), downloadSize)).setCancelable(false).setTitle(R.string.prompt_confirm_title)
                        .setPositiveButton("Yes", new BidRuleClickListener(this, 0)).setNegativeButton("No", new ButtonClickListener(1));
                AlertDialog prompt = artBuilder.create();
                prompt.show();
            }
            }); }).start();
        } else if (v == findViewById(R.id.bidRuleClearButton)) {
            // Clearing only asks for confirmation here; the Yes listener receives this activity
            // and argument 1.
            AlertDialog.Builder artBuilder = new AlertDialog.Builder(this);
            artBuilder.setMessage(getString(R.string.clear_bid_rule)).setCancelable(false).setTitle(R.string.prompt_confirm_title)
                    .setPositiveButton("Yes", new BidRuleClickListener(this, 1)).setNegativeButton("No", new ButtonClickListener(2));
            AlertDialog prompt = artBuilder.create();
            prompt.show();
        } else if (v == findViewById(R.id.bidRuleWebLink)) {
            // The link view's own displayed text is parsed as the URI to open.
            Uri uriUrl = Uri.parse((String)((TextView) v).getText());
            Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(intent);
        }
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState saved instance state bundle
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bidrule);

        adBanner = new LoadingOverlay(this);

        // The database is opened before updateRuleCount, because that method queries ruleStore.db.
        ruleStore = new BridgeDbAdapter(this, 2);
        ruleStore.db = ((DatabaseHelper) ruleStore.helper).getWritableDatabase();
        updateRuleCount();
        findViewById(R.id.bidRuleUpdateButton).setOnClickListener(this);
        findViewById(R.id.bidRuleClearButton).setOnClickListener(this);
        findViewById(R.id.bidRuleWebLink).setOnClickListener(this);
    }

    /**
     * Called when the activity is destroyed. Cleans up resources.
     */
    @Override
    public final void onDestroy() {
        // Closes the helper that opened the database in onCreate.
        if (ruleStore != null) {
            ((DatabaseHelper) ruleStore.helper).close();
        }
        if (adBanner != null) {
            adBanner.container.setVisibility(View.GONE);
        }
        super.onDestroy();
    }

    /**
     * Downloads bid rules from the server.
     */
    @Override
    @SuppressWarnings("UnusedAssignment")
    public final void run() {
        // Counts every line that holds the separator, including lines later skipped for a wrong
        // field count or a failed insert.
        int lineCount = 0;
        BridgeMessageHandler handler = progressHandler;
        int recordCount = 0;

        try {
            // Uses the same newest-timestamp-plus-one rule as the count request in onClick.
            Timestamp maxTs = this.ruleStore.lastBidRuleUpdate();
            if (maxTs == null)
                maxTs = new Timestamp(0);

            URL url = new URL("https://data.example/servlet/DataExporter?dataclass=bridge_bid_rule&lastupdate=" + (maxTs.getTime() + 1));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.connect();
            InputStream ins;
            try {
                ins = (InputStream) con.getContent();
            } catch (Exception ex) {
                con.disconnect();
                throw ex;
            }
            InputStreamReader insReader = new InputStreamReader(ins);
            BufferedReader reader = new BufferedReader(insReader);
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    if (line.contains("@_@")) {
                        lineCount++;
                        // A valid line splits into eight fields: field 0 is read as an int, field
                        // 4 as a short, field 7 as epoch milliseconds, and the rest are passed as
                        // strings.
                        String fields[] = line.split("@_@");
                        if (fields.length != 8)
                            continue;

                        try {
                            ruleStore.insertBidRule(Integer.parseInt(fields[0]), fields[1], fields[2], fields[3],
                                                    Short.parseShort(fields[4]), fields[5], fields[6], new Timestamp(Long.parseLong(fields[7])));
                        } catch (Exception ex) {
                            // A line whose numbers fail to parse or whose insert throws is
                            // skipped, and the rest of the stream is still read.
                            continue;
                        }

                        // Progress update every 50 records
                        if (lineCount % 50 == 0 && lastDownloadCount > 0) {
                            recordCount = lineCount;
                            // Message code 2 carries the line count in arg1; it is sent only when
                            // the 50th, 100th and so on separator line was inserted, because a
                            // skipped line continues before this check.
                            Message msg = Message.obtain();
                            msg.what = 2;
                            msg.arg1 = recordCount;
                            handler.sendMessage(msg);
                        }
                    }
                }
            } catch (Exception ex) {
            }
            // A read error ends the loop above, but the rows already inserted stay and the stream
            // is still closed here.
            ins.close();
            con.disconnect();
        } catch (Exception ex) {
            Log.e("updateBridgeRule", ex.toString());
        }

        // Code 1 is posted on every path, after success or failure, so the handler always learns
        // that the download ended.
        Message msg = Message.obtain();
        msg.what = 1;
        handler.sendMessage(msg);
    }
}
