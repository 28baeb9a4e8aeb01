/*
 * Closes its dialog when clicked; the action code picks a case, but the cases for 0, 1 and any
 * other value all make the same dismiss call.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

public final class DismissClickListener implements android.view.View.OnClickListener {

  public final Dialog dialog;
  public final int action;
  
  public DismissClickListener(Dialog dialog, int action){
    this.action = action;
    this.dialog = dialog;
  }
  
  @Override
  public final void onClick(View v){
    final Dialog DIALOG = this.dialog;

    // Changing one case leaves the other action codes as they are.
    switch(action){
      case 0:{
        DIALOG.dismiss();

        break;
      }
      case 1:{
        DIALOG.dismiss();

        break;
      }
      default:{
        DIALOG.dismiss();
        
        break;
      }
    }
  }
}
