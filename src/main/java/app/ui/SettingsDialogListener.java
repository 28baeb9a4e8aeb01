/*
 * Applies the text typed into a settings dialog, and mode chooses what it sets. Mode 0 stores the
 * text as the debug bid preset and turns the preset on. Mode 1 turns debug mode on only when the
 * text matches a fixed code. Any other mode reads a card size scale. Each applied change updates
 * the static field in BridgeApp and the matching checkbox or description on the activity, and
 * saves the preference.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.CheckBox;
import android.widget.EditText;

import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.UISettingsActivity;
import net.syribex.android.free.bridge.R;

public final class SettingsDialogListener implements DialogInterface.OnClickListener
{
    public final int mode;
    public final EditText textField;
    public final UISettingsActivity activity;

    public SettingsDialogListener(final UISettingsActivity activity, final EditText text, final int mode)
    {
        this.mode = mode;
        this.activity = activity;
        this.textField = text;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        final EditText et = textField;
        
        final UISettingsActivity a = activity;
        
        switch (mode)
        {
        case 0:
        {
            final Editable value = et.getText();
            
            // Accepting this dialog always enables the preset, even for empty text, and ticks the
            // checkbox to match.
            BridgeApp.debugBidPreset = true;
            ((CheckBox) a.findViewById(R.id.cbxDebugBidPreset)).setChecked(BridgeApp.debugBidPreset);
            
            ((BridgeApp) a.getApplicationContext()).putBooleanPreference("debugBidPreset", BridgeApp.debugBidPreset);
            
            BridgeApp.debugBidPresetValue = value.toString();
            
            ((BridgeApp) a.getApplicationContext()).putStringPreference("debugBidPresetValue", BridgeApp.debugBidPresetValue);
            
            a.updateDebugBidPresetDesc();
            break;
        }
        case 1:
            // Any other text leaves debug mode unchanged and saves nothing.
            if (et.getText().toString().equals("AKQJT9"))
            {
                BridgeApp.debugMode = true;
                ((CheckBox) a.findViewById(R.id.cbxDebugMode)).setChecked(BridgeApp.debugMode);
                
                ((BridgeApp) a.getApplicationContext()).putBooleanPreference("debugMode", BridgeApp.debugMode);
                
                a.updateDebugModeViews();
            }
            break;
        default:
        {
            final Editable value = et.getText();
            
            try
            {
            final float temp = Float.parseFloat(value.toString());
        
            // Only values from 1.0 to 2.0 that differ from the current scale are applied. For
            // example, 1.5 resizes the cards and is saved, while 2.5 or text that fails to parse
            // is ignored.
            if (temp >= 1.0f && temp <= 2.0f && temp != BridgeApp.cardSizeScale)
            {
                BridgeApp.cardSizeScale = temp;
                
                ((BridgeApp) a.getApplicationContext()).updateCardSizes();
                
                ((BridgeApp) a.getApplicationContext()).putFloatPreference(
                        "cardSizeScale", BridgeApp.cardSizeScale);
                
                a.updateCardSizeDesc();
            }
            }
            catch (final Exception ignored)
            {
            }
            
            // Of the three branches, only this one dismisses the dialog explicitly.
            dialog.dismiss();
            break;
        }
        }
    }
}
