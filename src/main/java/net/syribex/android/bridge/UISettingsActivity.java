/*
 * Runs a settings screen in which each option row mirrors a static flag on BridgeApp, and each
 * change is written back through putBooleanPreference so the static field and the stored
 * preference move together. onCreate checks every box and fills every description from the current
 * static values, then registers this activity as the click listener for every row and checkbox.
 * Tapping a row calls performClick on its checkbox, which toggles the box and re-enters onClick
 * with the checkbox as the view, so the real update happens in the checkbox branch. Options that
 * need input or a picker open dialogs or other activities, and the public update methods rebuild a
 * row's text from the static state.
 */
package net.syribex.android.bridge;

import app.render.CardImages;
import app.ui.ActionClickListener2;
import app.ui.ButtonClickListener;
import app.ui.GalleryImageAdapter;
import app.ui.NoOpItemClickListener;
import app.ui.SettingsClickListener2;
import app.ui.SettingsDialogListener;
import app.util.UiHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.syribex.android.free.bridge.R;

/**
 * Implements View.OnClickListener itself so that one onClick can dispatch every tap by comparing
 * view identity.
 */
public class UISettingsActivity extends Activity implements View.OnClickListener {
    public static final int DEFAULT_INDEX = 0;

    /**
     * Holds the application object cast to BridgeApp in onCreate; the cast throws
     * ClassCastException if the application class is anything else. The click handlers cast
     * getApplicationContext again rather than reading this field.
     */
    public BridgeApp bridgeApp;

    /**
     * Holds the background picker dialog, which is built on the first background-row click and
     * reused after that. onDestroy dismisses it and sets it back to null.
     */
    public Dialog playBgDialog = null;

    /*
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridgeApp = (BridgeApp) getApplicationContext();
        // The content view must be set before any findViewById below; otherwise each lookup
        // returns null and the first setOnClickListener throws.
        setContentView(R.layout.uisettings);

        // The update-frequency row has no checkbox, and its text comes from
        // updateProgramUpdateDesc near the end of this method.
        View programUpdateView = findViewById(R.id.programUpdateArea);
        programUpdateView.setOnClickListener(this);

        // Each toggle option follows the same pattern: check the box from the static flag, then
        // register this activity on both the row and the box, so a tap anywhere in the row reaches
        // onClick.
        CheckBox cbxScreenOn = (CheckBox) findViewById(R.id.cbxScreenOn);
        cbxScreenOn.setChecked(BridgeApp.screenAlwaysOnFlag);

        View screenOnView = findViewById(R.id.screenAlwaysOnArea);
        screenOnView.setOnClickListener(this);
        // Looks up the same checkbox again; findViewById returns the widget found above, so the
        // listener lands on the box whose state was just set.
        cbxScreenOn = (CheckBox) findViewById(R.id.cbxScreenOn);
        cbxScreenOn.setOnClickListener(this);

        CheckBox cbxSound = (CheckBox) findViewById(R.id.cbxSound);
        cbxSound.setChecked(BridgeApp.soundOn);

        View soundView = findViewById(R.id.soundArea);
        soundView.setOnClickListener(this);
        cbxSound = (CheckBox) findViewById(R.id.cbxSound);
        cbxSound.setOnClickListener(this);


        ImageView imageView = (ImageView) findViewById(R.id.imgPlayBG);
        // playViewBgImgPtr indexes cardBackDrawables directly, so it must be within that array's
        // bounds or onCreate throws ArrayIndexOutOfBoundsException.
        imageView.setImageResource(BridgeApp.cardBackDrawables[BridgeApp.playViewBgImgPtr]);
        View playBGView = findViewById(R.id.playBGArea);
        playBGView.setOnClickListener(this);


        // The bid button row has no flag on this screen; a click on it opens
        // BidButtonsConfActivity.
        View btnBidConfView = findViewById(R.id.bidButtonsConfArea);
        btnBidConfView.setOnClickListener(this);


        // The confirm bid, confirm play and confirm claim rows share one pattern, and their
        // checkbox branches in onClick read the new state with isChecked.
        CheckBox cbxConfirmBid = (CheckBox) findViewById(R.id.cbxConfirmBid);
        cbxConfirmBid.setChecked(BridgeApp.confirmBidFlag);

        View confirmBidView = findViewById(R.id.confirmBidArea);
        confirmBidView.setOnClickListener(this);
        cbxConfirmBid = (CheckBox) findViewById(R.id.cbxConfirmBid);
        cbxConfirmBid.setOnClickListener(this);

        CheckBox cbxConfirmPlay = (CheckBox) findViewById(R.id.cbxConfirmPlay);
        cbxConfirmPlay.setChecked(BridgeApp.confirmPlayFlag);

        View confirmPlayView = findViewById(R.id.confirmPlayArea);
        confirmPlayView.setOnClickListener(this);
        cbxConfirmPlay = (CheckBox) findViewById(R.id.cbxConfirmPlay);
        cbxConfirmPlay.setOnClickListener(this);

        CheckBox cbxConfirmClaim = (CheckBox) findViewById(R.id.cbxConfirmClaim);
        cbxConfirmClaim.setChecked(BridgeApp.confirmClaimFlag);

        View confirmClaimView = findViewById(R.id.confirmClaimArea);
        confirmClaimView.setOnClickListener(this);
        cbxConfirmClaim = (CheckBox) findViewById(R.id.cbxConfirmClaim);
        cbxConfirmClaim.setOnClickListener(this);


        CheckBox cbxFlingPlay = (CheckBox) findViewById(R.id.cbxFlingPlay);
        cbxFlingPlay.setChecked(BridgeApp.flingPlay);

        View flingPlayView = findViewById(R.id.flingPlayArea);
        flingPlayView.setOnClickListener(this);
        cbxFlingPlay = (CheckBox) findViewById(R.id.cbxFlingPlay);
        cbxFlingPlay.setOnClickListener(this);


        View fontView = findViewById(R.id.fontArea);
        fontView.setOnClickListener(this);

        View cardSizeView = findViewById(R.id.cardSizeArea);
        cardSizeView.setOnClickListener(this);

        CheckBox cbxSuitRendering = (CheckBox) findViewById(R.id.cbxSuitRendering);
        cbxSuitRendering.setChecked(BridgeApp.suitRendering);

        // The wording set here must match the wording the cbxSuitRendering branch in onClick sets
        // for the same flag, or the row text changes after the first tap.
        if (BridgeApp.suitRendering) {
            ((TextView) findViewById(R.id.suitRenderingDesc)).setText("Phone's built in font");
        } else {
            ((TextView) findViewById(R.id.suitRenderingDesc)).setText("Application own image");
        }

        View suitRenderingView = findViewById(R.id.suitRenderingArea);
        suitRenderingView.setOnClickListener(this);
        cbxSuitRendering = (CheckBox) findViewById(R.id.cbxSuitRendering);
        cbxSuitRendering.setOnClickListener(this);

        // Sort order has no checkbox; the row itself flips handSortOrder, and updateSortHandViews
        // shows the direction.
        View sortHandView = findViewById(R.id.sortHandArea);
        sortHandView.setOnClickListener(this);

        CheckBox cbxUseMenuButton = (CheckBox) findViewById(R.id.cbxUseMenuButton);
        cbxUseMenuButton.setChecked(BridgeApp.optionMenuButtonFlag);


        View useMenuButtonView = findViewById(R.id.useMenuButtonArea);
        useMenuButtonView.setOnClickListener(this);
        cbxUseMenuButton = (CheckBox) findViewById(R.id.cbxUseMenuButton);
        cbxUseMenuButton.setOnClickListener(this);

        // Description texts are filled after all listeners are set, from the same static flags the
        // checkboxes were checked from, so text and box agree when the screen opens.
        updateProgramUpdateDesc();

        if (BridgeApp.screenAlwaysOnFlag) {
            ((TextView) findViewById(R.id.screenOnDesc)).setText("Prevent screen from sleeping");
        } else {
            ((TextView) findViewById(R.id.screenOnDesc)).setText("Allow screen to sleep");
        }
        if (BridgeApp.soundOn) {
            ((TextView) findViewById(R.id.soundDesc)).setText("On");
        } else {
            ((TextView) findViewById(R.id.soundDesc)).setText("Off");
        }


        if (BridgeApp.confirmBidFlag) {
            ((TextView) findViewById(R.id.confirmBidDesc)).setText("On");
        } else {
            ((TextView) findViewById(R.id.confirmBidDesc)).setText("Off");
        }
        if (BridgeApp.confirmPlayFlag) {
            ((TextView) findViewById(R.id.confirmPlayDesc)).setText("On");
        } else {
            ((TextView) findViewById(R.id.confirmPlayDesc)).setText("Off");
        }
        if (BridgeApp.confirmClaimFlag) {
            ((TextView) findViewById(R.id.confirmClaimDesc)).setText("On");
        } else {
            ((TextView) findViewById(R.id.confirmClaimDesc)).setText("Off");
        }

        if (BridgeApp.flingPlay) {
            ((TextView) findViewById(R.id.flingPlayDesc)).setText("On");
        } else {
            ((TextView) findViewById(R.id.flingPlayDesc)).setText("Off");
        }

        updateCardSizeDesc();
        updateSortHandViews();

        if (BridgeApp.optionMenuButtonFlag) {
           ((TextView) findViewById(R.id.useMenuButtonDesc)).setText("Use app's menu button");
        } else {
           ((TextView) findViewById(R.id.useMenuButtonDesc)).setText("Use title bar");
        }

        CheckBox cbxDebugMode = (CheckBox) findViewById(R.id.cbxDebugMode);
        cbxDebugMode.setChecked(BridgeApp.debugMode);
        // This runs before the debug sub-rows are wired. When debugMode is false it hides those
        // rows and clears and stores debugAutoBid, debugAutoPlay and debugBidPreset as false, so
        // the three checkboxes set below read the cleared values.
        updateDebugModeViews();
        View debugModeArea = findViewById(R.id.debugModeArea);
        debugModeArea.setOnClickListener(this);
        cbxDebugMode = (CheckBox) findViewById(R.id.cbxDebugMode);
        cbxDebugMode.setOnClickListener(this);


        CheckBox cbxDebugAutoBid = (CheckBox) findViewById(R.id.cbxDebugAutoBid);
        cbxDebugAutoBid.setChecked(BridgeApp.debugAutoBid);

        if (BridgeApp.debugAutoBid) {
           ((TextView) findViewById(R.id.debugAutoBidDesc)).setText("Enabled");
        } else {
           ((TextView) findViewById(R.id.debugAutoBidDesc)).setText("Disabled");
        }

        View debugAutoBidArea = findViewById(R.id.debugAutoBidArea);
        debugAutoBidArea.setOnClickListener(this);
        cbxDebugAutoBid = (CheckBox) findViewById(R.id.cbxDebugAutoBid);
        cbxDebugAutoBid.setOnClickListener(this);


        CheckBox cbxDebugAutoPlay = (CheckBox) findViewById(R.id.cbxDebugAutoPlay);
        cbxDebugAutoPlay.setChecked(BridgeApp.debugAutoPlay);

        if (BridgeApp.debugAutoPlay) {
           ((TextView) findViewById(R.id.debugAutoPlayDesc)).setText("Enabled");
        } else {
           ((TextView) findViewById(R.id.debugAutoPlayDesc)).setText("Disabled");
        }

        View debugAutoPlayArea = findViewById(R.id.debugAutoPlayArea);
        debugAutoPlayArea.setOnClickListener(this);
        cbxDebugAutoPlay = (CheckBox) findViewById(R.id.cbxDebugAutoPlay);
        cbxDebugAutoPlay.setOnClickListener(this);



        CheckBox cbxDebugBidPreset = (CheckBox) findViewById(R.id.cbxDebugBidPreset);
        cbxDebugBidPreset.setChecked(BridgeApp.debugBidPreset);

        // updateDebugBidPresetDesc calls length() on debugBidPresetValue when the preset flag is
        // on, so that value must be non-null at this point.
        updateDebugBidPresetDesc();

        View debugBidPresetArea = findViewById(R.id.debugBidPresetArea);
        debugBidPresetArea.setOnClickListener(this);
        cbxDebugBidPreset = (CheckBox) findViewById(R.id.cbxDebugBidPreset);
        cbxDebugBidPreset.setOnClickListener(this);

        // shared post-creation handling for this activity
        UiHelper.applyScalingToActivity(this);
    }

    /**
     * Shows the scale followed by X; for example, a cardSizeScale of 1.5 displays 1.5X.
     */
    public final void updateCardSizeDesc() {
        TextView cardSizeDesc = (TextView) findViewById(R.id.cardSizeDesc);
        cardSizeDesc.setText(BridgeApp.cardSizeScale + "X");
    }

    /**
     * When the preset is on, the text is Enabled followed by the value in double quotes. A value
     * of P,1N gives Enabled "P,1N", and an empty value gives Enabled "". When it is off, the text
     * is just Disabled.
     */
    public final void updateDebugBidPresetDesc() {
        if (BridgeApp.debugBidPreset) {
            ((TextView) findViewById(R.id.debugBidPresetDesc)).setText("Enabled" + (BridgeApp.debugBidPresetValue.length() > 0 ? " \"" + BridgeApp.debugBidPresetValue + "\"" : " \"\""));
        } else {
            ((TextView) findViewById(R.id.debugBidPresetDesc)).setText("Disabled");
        }
    }

    /**
     * Ties the three debug sub-rows to debugMode. When debug mode is on, the rows are made visible
     * and their flags are left unchanged. When it is off, each row is set INVISIBLE, which hides
     * it but keeps its layout space, and each flag is forced to false and stored. Their checkboxes
     * are not touched here; onCreate later sets them from the cleared flags.
     */
    public final void updateDebugModeViews() {
        if (BridgeApp.debugMode) {
           ((TextView) findViewById(R.id.debugModeDesc)).setText("On");
           ((LinearLayout) findViewById(R.id.debugAutoBidArea)).setVisibility(View.VISIBLE);
           ((LinearLayout) findViewById(R.id.debugAutoPlayArea)).setVisibility(View.VISIBLE);
           ((LinearLayout) findViewById(R.id.debugBidPresetArea)).setVisibility(View.VISIBLE);
        } else {
           ((TextView) findViewById(R.id.debugModeDesc)).setText("Off");
           ((LinearLayout) findViewById(R.id.debugAutoBidArea)).setVisibility(View.INVISIBLE);
           // The flag is cleared before the put on the next line so that the stored preference is
           // false.
           BridgeApp.debugAutoBid = false;
           ((BridgeApp) this.getApplicationContext()).putBooleanPreference("debugAutoBid", BridgeApp.debugAutoBid);
           ((LinearLayout) findViewById(R.id.debugAutoPlayArea)).setVisibility(View.INVISIBLE);
           BridgeApp.debugAutoPlay = false;
           ((BridgeApp) this.getApplicationContext()).putBooleanPreference("debugAutoPlay", BridgeApp.debugAutoPlay);
           ((LinearLayout) findViewById(R.id.debugBidPresetArea)).setVisibility(View.INVISIBLE);
           BridgeApp.debugBidPreset = false;
           ((BridgeApp) this.getApplicationContext()).putBooleanPreference("debugBidPreset", BridgeApp.debugBidPreset);
        }
    }

    /**
     * Maps updateCheckFlag, a count of days, to text. Only 1, 3, 7, 14 and 30 have their own text;
     * any other value, such as 0 or 5, shows Never check.
     */
    public final void updateProgramUpdateDesc() {
        String desc;
        if (BridgeApp.updateCheckFlag == 1)
            desc = "Check every 1 day";
        else if (BridgeApp.updateCheckFlag == 3)
            desc = "Check every 3 days";
        else if (BridgeApp.updateCheckFlag == 7)
            desc = "Check every 7 days";
        else if (BridgeApp.updateCheckFlag == 14)
            desc = "Check every 14 days";
        else if (BridgeApp.updateCheckFlag == 30)
            desc = "Check every 30 days";
        else
            desc = "Never check";

      ((TextView) findViewById(R.id.programUpdateDesc)).setText(desc);
    }

    @Override
    public void onClick(View v) {
        // Compares the clicked view by identity with each widget looked up by id, testing branches
        // in order until one matches; a view that matches no branch is ignored.
        if (v == findViewById(R.id.programUpdateArea)) {
            // The item order matters because the dialog hands the chosen position to its listener:
            // index 0 is Check Now, and indexes 1 to 6 run from Never check up to every 30 days.
            final String[] typeDesc = new String[]{
                    "Check Now",
                    "Never check",
                    "Check every 1 day",
                    "Check every 3 days",
                    "Check every 7 days",
                    "Check every 14 days",
                    "Check every 30 days"
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(UISettingsActivity.this);
            builder.setTitle("Program Update");
            // The choice is handled by ActionClickListener2, which receives this activity and the
            // constant 6; this branch does not change updateCheckFlag itself.
            builder.setItems(typeDesc, new ActionClickListener2(this, 6));
            AlertDialog alert = builder.create();
            alert.show();

        } else if (v == findViewById(R.id.screenAlwaysOnArea)) {
            CheckBox cbxScreenOn = (CheckBox) findViewById(R.id.cbxScreenOn);
            // performClick toggles the box and calls onClick again with the box as v, so the flag
            // update in the checkbox branch below also runs for taps on the row.
            cbxScreenOn.performClick();
        } else if (v == findViewById(R.id.cbxScreenOn)) {
            // The box has already toggled when this runs, so isChecked gives the new value. The
            // static flag, the stored preference and the description are then updated in that
            // order.
            BridgeApp.screenAlwaysOnFlag = ((CheckBox) findViewById(R.id.cbxScreenOn)).isChecked();
            ((BridgeApp) this.getApplicationContext()).putBooleanPreference("screenAlwaysOnFlag", BridgeApp.screenAlwaysOnFlag);
            if (BridgeApp.screenAlwaysOnFlag) {
                ((TextView) findViewById(R.id.screenOnDesc)).setText("Prevent screen from sleeping");
            } else {
                ((TextView) findViewById(R.id.screenOnDesc)).setText("Allow screen to sleep");
            }
        } else if (v == findViewById(R.id.soundArea)) {
            CheckBox cbxSound = (CheckBox) findViewById(R.id.cbxSound);
            cbxSound.performClick();
        } else if (v == findViewById(R.id.cbxSound)) {
            // This follows the same order as the screen-on branch: read the toggled box, store the
            // flag, then refresh the text.
            BridgeApp.soundOn = ((CheckBox) findViewById(R.id.cbxSound)).isChecked();
            ((BridgeApp) this.getApplicationContext()).putBooleanPreference("soundOn", BridgeApp.soundOn);
            if (BridgeApp.soundOn) {
                ((TextView) findViewById(R.id.soundDesc)).setText("On");
            } else {
                ((TextView) findViewById(R.id.soundDesc)).setText("Off");
            }
        } else if (v == findViewById(R.id.playBGArea)) {
            // The dialog is built only once per activity instance. Its layout, title, gallery
            // adapter and two buttons are set up here and kept for later clicks.
            if (playBgDialog == null) {
                playBgDialog = new Dialog(this);
                playBgDialog.setContentView(R.layout.playbgdialog);
                playBgDialog.setTitle("Play View Background");
                playBgDialog.setCancelable(true);


                //set up image view
                Gallery gallery = (Gallery) playBgDialog.findViewById(R.id.playBGGallery);
                // The adapter receives this activity and the constant 1; gallery item clicks go to
                // NoOpItemClickListener.
                gallery.setAdapter(new GalleryImageAdapter(this, 1));
                gallery.setOnItemClickListener(new NoOpItemClickListener());

                //set up button
                Button btnOK = (Button) playBgDialog.findViewById(R.id.btnOK);
                // OK and Cancel share the SettingsClickListener2 type and differ only in the
                // constant passed, 1 for OK and 0 for Cancel.
                btnOK.setOnClickListener(new SettingsClickListener2(this, 1));

                Button btnCancel = (Button) playBgDialog.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new SettingsClickListener2(this, 0));
            }

            ((Gallery) playBgDialog.findViewById(R.id.playBGGallery)).setSelection(BridgeApp.playViewBgImgPtr);
            // The gallery selection is reset to playViewBgImgPtr just before showing. Each opening
            // therefore starts at the saved background rather than wherever earlier, possibly
            // cancelled, browsing left it.
            playBgDialog.show();
        } else if (v == findViewById(R.id.bidButtonsConfArea)) {
            // Opens the bid button configuration screen on top of this one; this activity stays
            // below it in the back stack.
            Intent intent = new Intent();
            intent.setClass(UISettingsActivity.this, BidButtonsConfActivity.class);
            this.startActivity(intent);
        } else if (v == findViewById(R.id.confirmBidArea)) {
            CheckBox cbxConfirmBid = (CheckBox) findViewById(R.id.cbxConfirmBid);
            cbxConfirmBid.performClick();
        } else if (v == findViewById(R.id.cbxConfirmBid)) {
            BridgeApp.confirmBidFlag = ((CheckBox) findViewById(R.id.cbxConfirmBid)).isChecked();
            ((BridgeApp) this.getApplicationContext()).putBooleanPreference("confirmBidFlag", BridgeApp.confirmBidFlag);
            if (BridgeApp.confirmBidFlag) {
                ((TextView) findViewById(R.id.confirmBidDesc)).setText("On");
            } else {
                ((TextView) findViewById(R.id.confirmBidDesc)).setText("Off");
            }
        } else if (v == findViewById(R.id.confirmPlayArea)) {
            ((CheckBox) findViewById(R.id.cbxConfirmPlay)).performClick();
        } else if (v == findViewById(R.id.confirmClaimArea)) {
            ((CheckBox) findViewById(R.id.cbxConfirmClaim)).performClick();
        } else if (v == findViewById(R.id.flingPlayArea)) {
            ((CheckBox) findViewById(R.id.cbxFlingPlay)).performClick();
        } else if (v == findViewById(R.id.cbxConfirmPlay)) {
            // The confirmPlayArea branch above only calls performClick, and the new state is read
            // back from the box here, as for confirm bid.
            BridgeApp.confirmPlayFlag = ((CheckBox) findViewById(R.id.cbxConfirmPlay)).isChecked();
            ((BridgeApp) this.getApplicationContext()).putBooleanPreference("confirmPlayFlag", BridgeApp.confirmPlayFlag);
            if (BridgeApp.confirmPlayFlag) {
                ((TextView) findViewById(R.id.confirmPlayDesc)).setText("On");
            } else {
                ((TextView) findViewById(R.id.confirmPlayDesc)).setText("Off");
            }
        } else if (v == findViewById(R.id.cbxConfirmClaim)) {
            // The confirm claim branch has the same shape as confirm play, with its own flag,
            // preference key and description view.
            BridgeApp.confirmClaimFlag = ((CheckBox) findViewById(R.id.cbxConfirmClaim)).isChecked();
            ((BridgeApp) this.getApplicationContext()).putBooleanPreference("confirmClaimFlag", BridgeApp.confirmClaimFlag);
            if (BridgeApp.confirmClaimFlag) {
                ((TextView) findViewById(R.id.confirmClaimDesc)).setText("On");
            } else {
                ((TextView) findViewById(R.id.confirmClaimDesc)).setText("Off");
            }
        } else if (v == findViewById(R.id.cbxFlingPlay)) {
            // The fling play flag takes the box's toggled state and stores it under the flingPlay
            // key.
            BridgeApp.flingPlay = ((CheckBox) findViewById(R.id.cbxFlingPlay)).isChecked();
            ((BridgeApp) this.getApplicationContext()).putBooleanPreference("flingPlay", BridgeApp.flingPlay);
            if (BridgeApp.flingPlay) {
                ((TextView) findViewById(R.id.flingPlayDesc)).setText("On");
            } else {
                ((TextView) findViewById(R.id.flingPlayDesc)).setText("Off");
            }
        } else if (v == findViewById(R.id.fontArea)) {
            // Opens the font style settings screen; no flag on this screen changes here.
            Intent intent = new Intent();
            intent.setClass(UISettingsActivity.this, FontStyleSettingsActivity.class);
            this.startActivity(intent);
        } else if (v == findViewById(R.id.debugModeArea)) {
            CheckBox cbxDebugMode = (CheckBox) findViewById(R.id.cbxDebugMode);
            cbxDebugMode.performClick();
        } else if (v == findViewById(R.id.cardSizeArea)) {
            // The text field starts empty. The 1.0 to 2.0 range appears only in the message and is
            // not checked in this branch. The entered text goes with the field to
            // SettingsDialogListener with constant 2, while Cancel uses ButtonClickListener with
            // 13.
            final EditText input = new EditText(this);

            new AlertDialog.Builder(this)
                    .setTitle("Card Size Scale")
                    .setMessage("Please input scale (1.0-2.0)")
                    .setView(input)
                    .setPositiveButton("Ok",
                                       new SettingsDialogListener(this, input,
                                                                  2))
                    .setNegativeButton("Cancel",
                                       new ButtonClickListener(13)).show();
        } else if (v == findViewById(R.id.sortHandArea)) {
            // Because the row has no checkbox, the static flag is inverted directly, then stored,
            // and the arrow icons are redrawn.
            BridgeApp.handSortOrder = !BridgeApp.handSortOrder;
            ((BridgeApp) this.getApplicationContext()).putBooleanPreference("handSortOrder", BridgeApp.handSortOrder);
            updateSortHandViews();
        } else if (v == findViewById(R.id.suitRenderingArea)) {
            CheckBox cbxSuitRendering = (CheckBox) findViewById(R.id.cbxSuitRendering);
            cbxSuitRendering.performClick();
        } else if (v == findViewById(R.id.cbxSuitRendering)) {
            // Unlike the isChecked branches, this one inverts the static flag. It stays equal to
            // the box because onCreate checked the box from the same flag and each click flips
            // both exactly once.
            BridgeApp.suitRendering = !BridgeApp.suitRendering;
            ((BridgeApp) this.getApplicationContext()).putBooleanPreference("suitRendering", BridgeApp.suitRendering);
            if (BridgeApp.suitRendering) {
                ((TextView) findViewById(R.id.suitRenderingDesc)).setText("Phone's built in font");
            } else {
                ((TextView) findViewById(R.id.suitRenderingDesc)).setText("Application own image");
            }
        } else if (v == findViewById(R.id.useMenuButtonArea)) {
            CheckBox cbxUseMenuButton = (CheckBox) findViewById(R.id.cbxUseMenuButton);
            cbxUseMenuButton.performClick();
        } else if (v == findViewById(R.id.cbxUseMenuButton)) {
            // This branch inverts the flag the same way as suit rendering, relying on the box and
            // the flag starting equal in onCreate.
            BridgeApp.optionMenuButtonFlag = !BridgeApp.optionMenuButtonFlag;
            ((BridgeApp) this.getApplicationContext()).putBooleanPreference("optionMenuButtonFlag", BridgeApp.optionMenuButtonFlag);
            if (BridgeApp.optionMenuButtonFlag) {
                ((TextView) findViewById(R.id.useMenuButtonDesc)).setText("Use app's menu button");
            } else {
                ((TextView) findViewById(R.id.useMenuButtonDesc)).setText("Use title bar");
            }
        } else if (v == findViewById(R.id.cbxDebugMode)) {
            // performClick has already toggled the box when this runs. Turning debug mode off
            // clears the flag, stores it and hides the debug rows at once. Turning it on leaves
            // debugMode false and unchecks the box again, then opens a dialog whose OK goes to
            // SettingsDialogListener with constant 1, so any activation happens in that listener.
            if (BridgeApp.debugMode) {
              BridgeApp.debugMode = false;
              ((CheckBox) findViewById(R.id.cbxDebugMode)).setChecked(BridgeApp.debugMode);
              ((BridgeApp) this.getApplicationContext()).putBooleanPreference("debugMode", BridgeApp.debugMode);
              updateDebugModeViews();
            } else {
              ((CheckBox) findViewById(R.id.cbxDebugMode)).setChecked(BridgeApp.debugMode);
              // A new text field is created for each dialog, so no earlier entry carries over.
              final EditText input = new EditText(this);
              new AlertDialog.Builder(this)
                      .setTitle("Activate Debug Mode")
                      .setMessage("Used by developer only!")
                      .setView(input)
                      .setPositiveButton("Ok",
                                         new SettingsDialogListener(this, input,
                                                                    1))
                      .setNegativeButton("Cancel",
                                         new ButtonClickListener(12)).show();
            }
        } else if (v == findViewById(R.id.debugAutoBidArea)) {
            CheckBox cbxDebugAutoBid = (CheckBox) findViewById(R.id.cbxDebugAutoBid);
            cbxDebugAutoBid.performClick();
        } else if (v == findViewById(R.id.cbxDebugAutoBid)) {
            // This reads the toggled box like the other isChecked branches; the row is reachable
            // only while debug mode keeps it visible.
            BridgeApp.debugAutoBid = ((CheckBox) findViewById(R.id.cbxDebugAutoBid)).isChecked();
            ((BridgeApp) this.getApplicationContext()).putBooleanPreference("debugAutoBid", BridgeApp.debugAutoBid);
            if (BridgeApp.debugAutoBid) {
                ((TextView) findViewById(R.id.debugAutoBidDesc)).setText("Enabled");
            } else {
                ((TextView) findViewById(R.id.debugAutoBidDesc)).setText("Disabled");
            }
        } else if (v == findViewById(R.id.debugAutoPlayArea)) {
            CheckBox cbxDebugAutoPlay = (CheckBox) findViewById(R.id.cbxDebugAutoPlay);
            cbxDebugAutoPlay.performClick();
        } else if (v == findViewById(R.id.cbxDebugAutoPlay)) {
            // Debug auto play mirrors debug auto bid, with its own flag, key and Enabled or
            // Disabled text.
            BridgeApp.debugAutoPlay = ((CheckBox) findViewById(R.id.cbxDebugAutoPlay)).isChecked();
            ((BridgeApp) this.getApplicationContext()).putBooleanPreference("debugAutoPlay", BridgeApp.debugAutoPlay);
            if (BridgeApp.debugAutoPlay) {
                ((TextView) findViewById(R.id.debugAutoPlayDesc)).setText("Enabled");
            } else {
                ((TextView) findViewById(R.id.debugAutoPlayDesc)).setText("Disabled");
            }
        } else if (v == findViewById(R.id.debugBidPresetArea)) {
            CheckBox cbxDebugBidPreset = (CheckBox) findViewById(R.id.cbxDebugBidPreset);
            cbxDebugBidPreset.performClick();
        } else if (v == findViewById(R.id.cbxDebugBidPreset)) {
            // This mirrors debug mode. Switching the preset off clears it, stores it and refreshes
            // the text at once. Switching it on unchecks the box again and opens an input dialog,
            // leaving the outcome to SettingsDialogListener with constant 0.
            if (BridgeApp.debugBidPreset) {
               BridgeApp.debugBidPreset = false;
               ((CheckBox) findViewById(R.id.cbxDebugBidPreset)).setChecked(BridgeApp.debugBidPreset);
               ((BridgeApp) this.getApplicationContext()).putBooleanPreference("debugBidPreset", BridgeApp.debugBidPreset);
               updateDebugBidPresetDesc();
            } else {
               ((CheckBox) findViewById(R.id.cbxDebugBidPreset)).setChecked(BridgeApp.debugBidPreset);
               final EditText input = new EditText(this);
               // The field is prefilled with the current preset value so that it can be edited
               // rather than retyped; the message shows the expected comma-separated form.
               input.setText(BridgeApp.debugBidPresetValue);
               new AlertDialog.Builder(this)
                       .setTitle("Bid Preset")
                       .setMessage("Use the format \"P,1N,?,2H\"")
                       .setView(input)
                       .setPositiveButton("Ok",
                                          new SettingsDialogListener(this, input,
                                                                     0))
                       .setNegativeButton("Cancel",
                                          new ButtonClickListener(11)).show();
            }
          }
    }

    /**
     * Ascending puts arrowBitmaps[1] then [0] on the two card icons, and descending swaps them.
     * arrowBitmaps must therefore hold at least two images and be loaded before onCreate calls
     * this.
     */
    public final void updateSortHandViews() {
        if (BridgeApp.handSortOrder) {
            ((TextView) findViewById(R.id.sortHandDesc)).setText("Ascending");
            ((ImageView) findViewById(R.id.card1Icon)).setImageBitmap(CardImages.arrowBitmaps[1]);
            ((ImageView) findViewById(R.id.card2Icon)).setImageBitmap(CardImages.arrowBitmaps[0]);
        } else {
            ((TextView) findViewById(R.id.sortHandDesc)).setText("Descending");
            ((ImageView) findViewById(R.id.card1Icon)).setImageBitmap(CardImages.arrowBitmaps[0]);
            ((ImageView) findViewById(R.id.card2Icon)).setImageBitmap(CardImages.arrowBitmaps[1]);
        }
    }


    /*
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public final void onDestroy() {
        // close the background dialog if it was created
        if (playBgDialog != null) {
            // Dismissing the dialog here keeps it from outliving this activity's window, and
            // clearing the field drops the reference to it.
            playBgDialog.dismiss();
            playBgDialog = null;
        }

        // super.onDestroy runs last, after the dialog has been closed.
        super.onDestroy();
    }

}
