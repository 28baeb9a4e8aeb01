/*
 * Opens the members site's forgot-password page in a browser and then closes the dialog. The mode
 * picks which activity type the stored activity is cast to before it starts the view intent: 0
 * means InfoCenterActivity, any other value means LorveDexMainActivity.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import net.syribex.android.bridge.InfoCenterActivity;
import net.syribex.android.bridge.lorvedex.LorveDexMainActivity;

public final class ForgotPasswordClickListener implements android.view.View.OnClickListener {

  public final Activity activity;
  public final Dialog dialog;
  public final int mode;
  
  public ForgotPasswordClickListener(Activity activity, Dialog dialog, int mode){
    this.mode = mode;
    this.activity = activity;
    this.dialog = dialog;
  }
  
  @Override
  public final void onClick(View v){
    final Dialog DIALOG = this.dialog;
    final Activity ACTIVITY = this.activity;
  
    // Both branches build the same URL; they differ only in the cast, which throws
    // ClassCastException if the activity doesn't match the mode.
    switch(mode){
      case 0:{
        final String WEB_SERVER = "https://members.cardgame.example";
        String url = WEB_SERVER + "/member-forgot-password.jsp";
        Uri myUri = Uri.parse(url);
      
        // A failure to start the intent, for example when no app handles ACTION_VIEW, is
        // swallowed, so the dialog below still closes.
        try{
          ((InfoCenterActivity) ACTIVITY).startActivity(new Intent(Intent.ACTION_VIEW, myUri));
        }
        catch(Exception e){}
      
        DIALOG.dismiss();
        break;
      }
      // Every mode other than 0 lands here.
      default:{
        final String WEB_SERVER = "https://members.cardgame.example";
        String url = WEB_SERVER + "/member-forgot-password.jsp";
        Uri myUri = Uri.parse(url);
      
        try{
          ((LorveDexMainActivity) ACTIVITY).startActivity(new Intent(Intent.ACTION_VIEW, myUri));
        }
        catch(Exception e){}
      
        DIALOG.dismiss();
        break;
      }
    }
  }
}
