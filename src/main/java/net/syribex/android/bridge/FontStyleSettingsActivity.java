/*
 * Shows and edits six text-size settings kept in static BridgeApp fields: three absolute sizes in
 * sp (title, bidding, default) and three scale factors (bid buttons, viewer, other). Each refresh
 * method writes the current value into its description TextView and draws that TextView at the
 * size the value stands for, so the label also previews the setting. onClick opens an input dialog
 * for the tapped area; its Ok button hands the EditText and a selector index to
 * FontSizeClickListener, and its Cancel button uses a ButtonClickListener with its own number.
 * onCreate wires the six areas and calls every refresh once.
 */
package net.syribex.android.bridge;

import app.ui.ButtonClickListener;
import app.ui.FontSizeClickListener;
import app.util.UiHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.syribex.android.free.bridge.R;

public class FontStyleSettingsActivity extends Activity
             implements View.OnClickListener {

    /**
     * Base of the selector indexes passed to FontSizeClickListener: title 0, viewer 1, bid buttons
     * 2, bidding 3, default 4, other 5.
     */
    public static final int initialIndex = 0;

    /**
     * A scale is shown as, say, "1.5X" and previewed at the scale times the default text size in
     * sp. For example, 1.5 with a default of 14 gives 21.
     */
    public final void refreshBidButtonsScale() {
        ((TextView) this.findViewById(R.id.bidButtonsDesc)).setText(Float.toString(BridgeApp.bidButtonsTextSizeScale) + "X");
        final float defTextSize = UiHelper.getDefaultTextSizeSp(FontStyleSettingsActivity.this);
        UiHelper.applyTextSizeIfDefault((TextView) this.findViewById(R.id.bidButtonsDesc),
                                        BridgeApp.bidButtonsTextSizeScale * defTextSize, false);
    }

    /**
     * The label truncates the size to an int, so 16.7 shows as "16sp", while the preview uses the
     * full float value.
     */
    public final void refreshBiddingSize() {
        ((TextView) this.findViewById(R.id.biddingDesc)).setText(Integer.toString((int) BridgeApp.biddingTextSize) + "sp");
        UiHelper.applyTextSizeIfDefault((TextView) this.findViewById(R.id.biddingDesc), BridgeApp.biddingTextSize, false);
    }

    public final void refreshDefaultTextSize() {
        ((TextView) this.findViewById(R.id.defaultTextDesc)).setText(Integer.toString((int) BridgeApp.defaultTextSize) + "sp");
        UiHelper.applyTextSizeIfDefault((TextView) this.findViewById(R.id.defaultTextDesc), BridgeApp.defaultTextSize, false);
    }

    public final void refreshOtherTextScale() {
        ((TextView) this.findViewById(R.id.otherTextDesc)).setText(Float.toString(BridgeApp.otherTextSizeScale) + "X");
        final float defTextSize = UiHelper.getDefaultTextSizeSp(FontStyleSettingsActivity.this);
        UiHelper.applyTextSizeIfDefault((TextView) this.findViewById(R.id.otherTextDesc),
                                        BridgeApp.otherTextSizeScale * defTextSize, false);
    }

    public final void refreshTitleSize() {
        ((TextView) this.findViewById(R.id.titleDesc)).setText(Integer.toString((int) BridgeApp.titleTextSize) + "sp");
        UiHelper.applyTextSizeIfDefault((TextView) this.findViewById(R.id.titleDesc), BridgeApp.titleTextSize, false);
    }

    public final void refreshViewerScale() {
        ((TextView) this.findViewById(R.id.viewerDesc)).setText(Float.toString(BridgeApp.viewerTextScale) + "X");
        final float defTextSize = UiHelper.getDefaultTextSizeSp(FontStyleSettingsActivity.this);
        UiHelper.applyTextSizeIfDefault((TextView) this.findViewById(R.id.viewerDesc),
                                        BridgeApp.viewerTextScale * defTextSize, false);
    }

    /**
     * Each tap builds a new EditText and AlertDialog, so no input carries over between dialogs.
     * Views are matched by identity against findViewById lookups.
     */
    public void onClick(final View v) {
        if (v == this.findViewById(R.id.titleArea)) {
            final EditText txt = new EditText(this);
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setTitle("Game Title Text Size");
            alertbox.setMessage("Please input size (8-30)");
            alertbox.setView(txt);
            // The selector index tells FontSizeClickListener which setting the typed value belongs
            // to. The range in the message is only the prompt text shown to the user.
            alertbox.setPositiveButton("Ok",
                new FontSizeClickListener(FontStyleSettingsActivity.this, txt, initialIndex));
            alertbox.setNegativeButton("Cancel",
                new ButtonClickListener(8));
            alertbox.show();
        } else if (v == this.findViewById(R.id.biddingArea)) {
            final EditText txt = new EditText(this);
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setTitle("Bidding View Text Size");
            alertbox.setMessage("Please input size (8-30)");
            alertbox.setView(txt);
            // The bidding size uses index 3 and the others use their own offsets, so changing the
            // order here requires the matching change in the listener.
            alertbox.setPositiveButton("Ok",
                new FontSizeClickListener(FontStyleSettingsActivity.this, txt, initialIndex + 3));
            alertbox.setNegativeButton("Cancel",
                new ButtonClickListener(5));
            alertbox.show();
        } else if (v == this.findViewById(R.id.bidButtonsArea)) {
            final EditText txt = new EditText(this);
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setTitle("Bid Buttons Text Size Scale");
            alertbox.setMessage("Please input size (0.5-2.0)");
            alertbox.setView(txt);
            alertbox.setPositiveButton("Ok",
                new FontSizeClickListener(FontStyleSettingsActivity.this, txt, initialIndex + 2));
            alertbox.setNegativeButton("Cancel",
                new ButtonClickListener(4));
            alertbox.show();
        } else if (v == this.findViewById(R.id.viewerArea)) {
            final EditText txt = new EditText(this);
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setTitle("Game viwer Text Size Scale");
            alertbox.setMessage("Please input size (0.5-2.0)");
            alertbox.setView(txt);
            alertbox.setPositiveButton("Ok",
                new FontSizeClickListener(FontStyleSettingsActivity.this, txt, initialIndex + 1));
            alertbox.setNegativeButton("Cancel",
                new ButtonClickListener(3));
            alertbox.show();
        }else if (v == this.findViewById(R.id.otherTextArea)) {
            final EditText txt = new EditText(this);
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setTitle("Other Text Size Scale");
            alertbox.setMessage("Please input size (0.5-2.0)");
            alertbox.setView(txt);
            alertbox.setPositiveButton("Ok",
                new FontSizeClickListener(FontStyleSettingsActivity.this, txt, initialIndex + 5));
            alertbox.setNegativeButton("Cancel",
                new ButtonClickListener(7));
            alertbox.show();
        } else if (v == this.findViewById(R.id.defaultTextArea)) {
            final EditText txt = new EditText(this);
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setTitle("Default Text Size");
            alertbox.setMessage("Please input size (8-30)");
            alertbox.setView(txt);
            alertbox.setPositiveButton("Ok",
                new FontSizeClickListener(FontStyleSettingsActivity.this, txt, initialIndex + 4));
            alertbox.setNegativeButton("Cancel",
                new ButtonClickListener(6));
            alertbox.show();
        }
    }

    /**
     * Wires all six clickable areas to the single onClick before filling in the labels.
     */
    public final void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        this.setContentView(R.layout.fontstylesettings);

        this.findViewById(R.id.titleArea).setOnClickListener(this);
        this.findViewById(R.id.biddingArea).setOnClickListener(this);
        this.findViewById(R.id.bidButtonsArea).setOnClickListener(this);
        this.findViewById(R.id.viewerArea).setOnClickListener(this);
        this.findViewById(R.id.otherTextArea).setOnClickListener(this);
        this.findViewById(R.id.defaultTextArea).setOnClickListener(this);

        // These calls make the labels show the stored values and their previews as soon as the
        // screen opens.
        this.refreshTitleSize();
        this.refreshBiddingSize();
        this.refreshBidButtonsScale();
        this.refreshViewerScale();
        this.refreshOtherTextScale();
        this.refreshDefaultTextSize();
    }
}
