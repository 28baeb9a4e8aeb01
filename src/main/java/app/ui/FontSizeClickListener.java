/*
 * Applies the value typed into a font setting dialog once one of its buttons is pressed. item
 * chooses the setting: 4, 0 and 3 take whole point sizes from 8 to 30 for default, title and
 * bidding text. 1, 2 and every other value take a scale from 0.5 to 2.0 for the viewer, the bid
 * buttons and other text. An accepted value updates the static field on BridgeApp, is saved as a
 * float preference, and triggers the matching refresh on the activity. Unparsable or out-of-range
 * input is ignored.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;

import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.FontStyleSettingsActivity;

public final class FontSizeClickListener implements DialogInterface.OnClickListener {
	/**
	 * Selects which setting the entered value goes to. It is fixed when the listener is built.
	 */
	public final int item;
	public final EditText input;
	public final FontStyleSettingsActivity activity;
	
	public FontSizeClickListener(final FontStyleSettingsActivity activity, final EditText input, final int item) {
		this.item = item;
		this.activity = activity;
		this.input = input;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		int value;
		
	  	switch (item) {
	  		case 4:
	  			try {
	  				Editable ed = input.getText();
	  				value = Integer.parseInt(ed.toString());
	  				// With "12" the default size becomes 12. "40" fails the range check and
	  				// nothing changes. "abc" throws NumberFormatException, which is caught.
	  				if (value >= 8 && value <= 30) {
	  					BridgeApp.defaultTextSize = value;
	  					((BridgeApp)activity.getApplicationContext()).putFloatPreference("defaultTextSize", BridgeApp.defaultTextSize);
	  					activity.refreshDefaultTextSize();
	  				}
	  			}
	  			catch (Exception e) {}
	  			break;
	  		case 0:
	  			try {
	  				Editable ed = input.getText();
	  				value = Integer.parseInt(ed.toString());
	  				if (value >= 8 && value <= 30) {
	  					BridgeApp.titleTextSize = value;
	  					((BridgeApp)activity.getApplicationContext()).putFloatPreference("titleTextSize", BridgeApp.titleTextSize);
	  					activity.refreshTitleSize();
	  				}
	  			}
	  			catch (Exception e) {}
	  			break;
	  		case 3:
	  			try {
	  				Editable ed = input.getText();
	  				value = Integer.parseInt(ed.toString());
	  				if (value >= 8 && value <= 30) {
	  					BridgeApp.biddingTextSize = value;
	  					((BridgeApp)activity.getApplicationContext()).putFloatPreference("biddingTextSize", BridgeApp.biddingTextSize);
	  					activity.refreshBiddingSize();
	  				}
	  			}
	  			catch (Exception e) {}
	  			break;
	  		case 1:
				try {
					// This is the lower bound of the scale range. "1.5" is accepted, while "0.4"
					// and "2.5" are rejected.
					final float scrollVal = 0.5f;
					float scale;
					Editable ed = input.getText();
					scale = Float.parseFloat(ed.toString());
					if (scale >= scrollVal && scale <= 2.0f) {
						BridgeApp.viewerTextScale = scale;
						((BridgeApp)activity.getApplicationContext()).putFloatPreference("viewerTextScale", BridgeApp.viewerTextScale);
						activity.refreshViewerScale();
			        }
				}
				catch(Exception ex) {}
	  			break;
	  		case 2:
				try {
					final float scrollVal = 0.5f;
					float scale;
					Editable ed = input.getText();
					scale = Float.parseFloat(ed.toString());
					if (scale >= scrollVal && scale <= 2.0f) {
						BridgeApp.bidButtonsTextSizeScale = scale;
						((BridgeApp)activity.getApplicationContext()).putFloatPreference("bidButtonsTextSizeScale", BridgeApp.bidButtonsTextSizeScale);
						activity.refreshBidButtonsScale();
			        }
				}
				catch(Exception ex) {}
	  			break;
	  		// Any item value not listed above goes to the other-text scale.
	  		default:
	  			try {
					final float scrollVal = 0.5f;
					float scale;
					Editable ed = input.getText();
					scale = Float.parseFloat(ed.toString());
					if (scale >= scrollVal && scale <= 2.0f) {
						BridgeApp.otherTextSizeScale = scale;
						((BridgeApp)activity.getApplicationContext()).putFloatPreference("otherTextSizeScale", BridgeApp.otherTextSizeScale);
						activity.refreshOtherTextScale();
			        }
	  			}
	  			catch (Exception e) {}
	  			break;
	  	}
		// The dialog is dismissed in every case, including rejected input, without telling the
		// user.
		dialog.dismiss();
	}
}
