/*
 * Handles the buttons of the play background dialog on the settings screen: mode 0 only closes the
 * dialog, and any other mode applies the image selected in the gallery. Applying stores the chosen
 * position in a shared static field and saves it as an integer preference. It then shows the
 * matching drawable in the preview image and closes the dialog.
 */
package app.ui;

import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.UISettingsActivity;
import net.syribex.android.free.bridge.R;

public final class SettingsClickListener2 implements View.OnClickListener
{
    public final int mode;
    public final UISettingsActivity activity;

    public SettingsClickListener2(final UISettingsActivity activity, final int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view)
    {
        switch (mode)
        {
        case 0:
            activity.playBgDialog.dismiss();
            break;
        default:
            final UISettingsActivity a = activity;
            final Gallery gallery = (Gallery) a.playBgDialog.findViewById(R.id.playBGGallery);
            
            // This position indexes cardBackDrawables below, so the gallery order must match that
            // array.
            BridgeApp.playViewBgImgPtr = gallery.getSelectedItemPosition();
            
            ((BridgeApp) a.getApplicationContext()).putIntPreference(
                    BridgeApp.playViewBgImgPtr, "playViewBGImgPtr");
            
            ((ImageView) a.findViewById(R.id.imgPlayBG)).setImageResource(
                    BridgeApp.cardBackDrawables[BridgeApp.playViewBgImgPtr]);
            
            a.playBgDialog.dismiss();
            break;
        }
    }
}
