/*
 * Edits the deal engine settings held in static BridgeApp fields: an on/off flag, seven pair HCP
 * weights and four distribution weights. onCreate inflates one table row per weight into two
 * tables, keeps each row's EditText in an array slot and fills it from BridgeApp. onClick handles
 * every click: toggling the checkbox saves the flag at once and, when switching on, turns
 * luckyHand off; OK parses each field back into BridgeApp and the preferences before closing;
 * Cancel closes without saving the fields. refreshDealEngineState keeps the checkbox, its label
 * and the settings zone in step with the flag.
 */
package net.syribex.android.bridge;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import net.syribex.android.free.bridge.R;

public class DealEngineSettingsActivity extends Activity
             implements View.OnClickListener {

    /**
     * Holds the input for each pair HCP band in the order onCreate adds the rows, index 0 "We
     * Slam" through index 6 "They Slam". Index i is read from and written to
     * BridgeApp.dealEnginePairHcp[i] and saved under the key "dealEnginePairHCP" + i.
     */
    public final EditText     pairHcpInputs[] = new EditText[7];
    // Index 0 is the balanced hand, 1-3 the single, two and three suiters
    public final EditText     myDistInputs[]  = new EditText[4];

    /**
     * Writes the description into the row's first child and "1" into its second child, the
     * EditText that onCreate stores in an array. The "1" is only a placeholder, because onCreate
     * replaces it with the saved value once all rows exist. A null row is ignored.
     */
    public static void setRowLabel(final TableRow row, final String desc) {
        if (row == null) {
            return;
        }
        ((TextView) row.getChildAt(0)).setText(desc);
        ((TextView) row.getChildAt(1)).setText("1");
    }

    /**
     * The settings zone is VISIBLE only while the engine is on; GONE also removes it from the
     * layout, so the rest of the screen moves up.
     */
    public final void refreshDealEngineState() {
        if (BridgeApp.dealEngineOn) {
            ((CheckBox) this.findViewById(R.id.cbxDealEngineOn)).setChecked(true);
            ((TextView) this.findViewById(R.id.dealEngineOnDesc)).setText(this.getString(R.string.enabled));
            this.findViewById(R.id.dealEngineSettingsZone). setVisibility(View.VISIBLE);
        } else {
            ((CheckBox) this.findViewById(R.id.cbxDealEngineOn)).setChecked(false);
            ((TextView) this.findViewById(R.id.dealEngineOnDesc)).setText(this.getString(R.string.disabled));
            this.findViewById(R.id.dealEngineSettingsZone). setVisibility(View.GONE);
        }
    }

    public void onClick(final View v) {
        // Tapping the row area calls performClick on the checkbox, which toggles it and calls this
        // handler again with the checkbox as v. The row and the box therefore share the save logic
        // below.
        if (v == this.findViewById(R.id.dealEngineOnArea)) {
            ((CheckBox) this.findViewById(R.id.cbxDealEngineOn)).performClick();
        } else if (v == this.findViewById(R.id.cbxDealEngineOn)) {
            // By the time its click listener runs, the checkbox has already toggled, so isChecked
            // gives the new state. The flag is saved here and not on OK, so Cancel does not undo
            // it.
            BridgeApp.dealEngineOn = ((CheckBox) this.findViewById(R.id.cbxDealEngineOn)).isChecked();
            ((BridgeApp) this.getApplicationContext()).putBooleanPreference("dealEngineOn", BridgeApp.dealEngineOn);
            // Switching the engine on here also switches luckyHand off and saves that. Switching
            // it off leaves luckyHand as it is.
            if (BridgeApp.dealEngineOn) {
                BridgeApp.luckyHand = false;
                ((BridgeApp) this.getApplicationContext()).putBooleanPreference("luckyHand", BridgeApp.luckyHand);
            }
            this.refreshDealEngineState();
        } else if (v == this.findViewById(R.id.btnDealEngineSettingsOk)) {
            // Each field is parsed as a byte. Text that is empty, not a number or outside
            // -128..127 makes parseByte throw, and the catch leaves that entry's in-memory and
            // stored values unchanged while the other fields are still saved. For example, "200"
            // throws and is skipped, and "15" is stored as 15.
            for (int i=0; i < this.pairHcpInputs.length; i++) {
                try {
                    BridgeApp.dealEnginePairHcp[i] = Byte.parseByte(this.pairHcpInputs[i].getText().toString());
                    ((BridgeApp) this.getApplicationContext()).putIntPreference(BridgeApp.dealEnginePairHcp[i], "dealEnginePairHCP" + i);
                } catch (Exception e) {
                    ;
                }
            }
            for (int i=0; i < this.myDistInputs.length; i++) {
                try {
                    BridgeApp.dealEngineMyDist[i] = Byte.parseByte(this.myDistInputs[i].getText().toString());
                    ((BridgeApp) this.getApplicationContext()).putIntPreference(BridgeApp.dealEngineMyDist[i], "dealEngineMyDist" + i);
                } catch (Exception e) {
                    ;
                }
            }

            // The screen closes only after both loops, so every field that parses is saved first.
            this.finish();
        } else if (v == this.findViewById(R.id.btnDealEngineSettingsCancel)) {
            this.finish();
        }
    }

    public final void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        this.setContentView(R.layout.dealenginesettings);

        this.findViewById(R.id.dealEngineOnArea).setOnClickListener(this);
        this.findViewById(R.id.cbxDealEngineOn).setOnClickListener(this);
        this.findViewById(R.id.btnDealEngineSettingsOk).setOnClickListener(this);
        this.findViewById(R.id.btnDealEngineSettingsCancel).setOnClickListener(this);

        // The on/off widgets are synced before the tables are built, so the zone is already shown
        // or hidden.
        this.refreshDealEngineState();

        final TableLayout table1 = (TableLayout) this.findViewById(R.id.pairHCPTable);
        TableRow          item   = null;

        // The row is inflated without a parent and then attached by addView. getChildAt(1) is the
        // field that setRowLabel filled with the placeholder.
        item = (TableRow) this.getLayoutInflater().inflate(R.layout.dealenginesettingsitem, null);
        DealEngineSettingsActivity.setRowLabel(item, "We Slam (31-40)");
        this.pairHcpInputs[0] = (EditText) item.getChildAt(1);
        table1.addView(item);

        item = (TableRow) this.getLayoutInflater().inflate(R.layout.dealenginesettingsitem, null);
        DealEngineSettingsActivity.setRowLabel(item, "We Game (26-30)");
        this.pairHcpInputs[1] = (EditText) item.getChildAt(1);
        table1.addView(item);

        item = (TableRow) this.getLayoutInflater().inflate(R.layout.dealenginesettingsitem, null);
        DealEngineSettingsActivity.setRowLabel(item, "We Inivitation (23-25)");
        this.pairHcpInputs[2] = (EditText) item.getChildAt(1);
        table1.addView(item);

        item = (TableRow) this.getLayoutInflater().inflate(R.layout.dealenginesettingsitem, null);
        DealEngineSettingsActivity.setRowLabel(item, "We Part Score (18-22)");
        this.pairHcpInputs[3] = (EditText) item.getChildAt(1);
        table1.addView(item);

        item = (TableRow) this.getLayoutInflater().inflate(R.layout.dealenginesettingsitem, null);
        DealEngineSettingsActivity.setRowLabel(item, "They Invitation (15-17)");
        this.pairHcpInputs[4] = (EditText) item.getChildAt(1);
        table1.addView(item);

        item = (TableRow) this.getLayoutInflater().inflate(R.layout.dealenginesettingsitem, null);
        DealEngineSettingsActivity.setRowLabel(item, "They Game (10-14)");
        this.pairHcpInputs[5] = (EditText) item.getChildAt(1);
        table1.addView(item);

        item = (TableRow) this.getLayoutInflater().inflate(R.layout.dealenginesettingsitem, null);
        DealEngineSettingsActivity.setRowLabel(item, "They Slam (0-9)");
        this.pairHcpInputs[6] = (EditText) item.getChildAt(1);
        table1.addView(item);

        final TableLayout table2 = (TableLayout) this.findViewById(R.id.myDistributionTable);

        // Rows are added in the order single, two and three suiters, then balanced, but balanced
        // goes into index 0. The on-screen order therefore differs from the array order.
        item = (TableRow) this.getLayoutInflater().inflate(R.layout.dealenginesettingsitem, null);
        DealEngineSettingsActivity.setRowLabel(item, "Single suiter (5+)");
        this.myDistInputs[1] = (EditText) item.getChildAt(1);
        table2.addView(item);

        item = (TableRow) this.getLayoutInflater().inflate(R.layout.dealenginesettingsitem, null);
        DealEngineSettingsActivity.setRowLabel(item, "Two suiters (5-4+)");
        this.myDistInputs[2] = (EditText) item.getChildAt(1);
        table2.addView(item);

        item = (TableRow) this.getLayoutInflater().inflate(R.layout.dealenginesettingsitem, null);
        DealEngineSettingsActivity.setRowLabel(item, "Three suiters (4-4-4+)");
        this.myDistInputs[3] = (EditText) item.getChildAt(1);
        table2.addView(item);

        item = (TableRow) this.getLayoutInflater().inflate(R.layout.dealenginesettingsitem, null);
        DealEngineSettingsActivity.setRowLabel(item, "Balanced hand");
        this.myDistInputs[0] = (EditText) item.getChildAt(1);
        table2.addView(item);

        // This runs after every slot is assigned above. An unassigned slot would throw a
        // NullPointerException here.
        for (int i=0; i < this.pairHcpInputs.length; i++) {
            this.pairHcpInputs[i].setText(Byte.toString(BridgeApp.dealEnginePairHcp[i]));
        }

        for (int i=0; i < this.myDistInputs.length; i++) {
            this.myDistInputs[i].setText(Byte.toString(BridgeApp.dealEngineMyDist[i]));
        }
    }

}
