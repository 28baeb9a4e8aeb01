/*
 * Collects a username and password and starts a login through BackgroundTask. Clicks on login,
 * cancel, help and two web-link labels all go to onClick. Login lowercases the username, disables
 * the form, checks the network and that both fields are non-empty, saves loginName and, if
 * allowed, an encoded password to preferences, then starts BackgroundTask with code 1. Cancel and
 * the Back key both disconnect any connection held by the app's serverClient, clear its connection
 * and loginActivity references, and close the screen.
 */
package net.syribex.android.bridge;

import app.ui.BackgroundTask;
import app.ui.BridgeConnection;
import app.util.ByteUtils;
import app.util.UiHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import net.syribex.android.free.bridge.R;

public class LoginActivity extends Activity
             implements View.OnClickListener {

	/**
	 * Set in onCreate; the login branch and onKeyDown depend on it, so they require onCreate to
	 * have run.
	 */
	public BridgeApp app = null;

    /**
     * All four controls are toggled together, so a second login or a cancel cannot start while one
     * attempt is under way.
     */
    public final void setFormEnabled(final boolean enabled) {
        this.findViewById(R.id.txtUsername).setEnabled(enabled);
        this.findViewById(R.id.txtPassword).setEnabled(enabled);
        this.findViewById(R.id.btnLogin).setEnabled(enabled);
        this.findViewById(R.id.btnLoginCancel).setEnabled(enabled);
    }

    /**
     * The OK button has no listener and only closes the dialog. The form is re-enabled so the user
     * can correct the input and try again.
     */
    public final void showError(final String error) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        builder.setMessage(error);
        builder.setCancelable(true);
        builder.setNegativeButton("OK", null);
        builder.show();
        this.setFormEnabled(true);
    }

    public void onClick(final View view) {
        if (view.equals(this.findViewById(R.id.btnLoginCancel))) {
            final BridgeApp applicationContext = (BridgeApp) this.getApplicationContext();
            final BridgeConnection game = applicationContext.serverClient.connection;
            if (game != null) {
                game.disconnect();
                applicationContext.serverClient.connection = null;
                applicationContext.serverClient.loginActivity = null;
            }
        	this.finish();
        } else if (view.equals(this.findViewById(R.id.btnLogin))) {
            // Locale.ROOT keeps lowercasing independent of the device language, for example of
            // Turkish dotless i rules. The result is written back, so the field shows exactly what
            // is sent and saved.
            final String lower = ((TextView) this.findViewById(R.id.txtUsername)).getText().toString().toLowerCase(Locale.ROOT);
            ((TextView) this.findViewById(R.id.txtUsername)).setText(lower);
            this.setFormEnabled(false);

            // The field is read again after setText, so username is already lowercase.
            final String username = ((EditText) this.findViewById(R.id.txtUsername)).getText().toString();
            final String password = ((EditText) this.findViewById(R.id.txtPassword)).getText().toString();
            if (!UiHelper.isNetworkConnected(this)) {
                this.showError("No Internet connection.");
                this.setFormEnabled(true);
            } else if (username == null || password == null || username.length() == 0 || password.length() == 0) {
                this.showError("Invalid Username/Passowrd.");
                this.setFormEnabled(true);
            } else {
                if (!username.equals("")) {
                	BridgeApp.loginName = username;
                	this.app.putStringPreference("loginName", BridgeApp.loginName);
                }
                // The password is kept only when savePasswordFlag is set. The static field holds
                // the plain text, and the preference holds the form returned by
                // ByteUtils.encodeOrDecode with true.
                if (BridgeApp.savePasswordFlag) {
                	BridgeApp.savePassword = password;
                	// The saved password is stored encoded
                	this.app.putStringPreference("savePassword", ByteUtils.encodeOrDecode(BridgeApp.savePassword, true));
                }

                // The form stays disabled here; in this class only showError enables it again.
                final BackgroundTask task = new BackgroundTask(this, 1);
                task.start();
            }
        } else if (view == this.findViewById(R.id.btnLoginHelp)) {
            final Uri website = Uri.parse("https://www.bridgegame.example/game/webpage/bridge/monthly_duplicate_help.html");
            final Intent intent = new Intent(Intent.ACTION_VIEW, website);
            this.startActivity(intent);
        } else if (view == this.findViewById(R.id.registerWebLink) || view == this.findViewById(R.id.forgotPasswordWebLink)) {
            // The label's own text is used as the URL, so each link label must hold a complete
            // address.
            final Uri website = Uri.parse((String) ((TextView) view).getText());
            final Intent intent = new Intent(Intent.ACTION_VIEW, website);
            this.startActivity(intent);
        }
    }

    public final void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        this.app = (BridgeApp) this.getApplicationContext();
        this.setContentView(R.layout.login);

        if (BridgeApp.loginName != null) {
        	((TextView) this.findViewById(R.id.txtUsername)).setText(BridgeApp.loginName);
        }
        // The password is pre-filled only when saving is enabled and a value exists, using the
        // in-memory plain value.
        if (BridgeApp.savePasswordFlag && BridgeApp.savePassword != null) {
        	((TextView) this.findViewById(R.id.txtPassword)).setText(BridgeApp.savePassword);
        }
        this.findViewById(R.id.btnLogin).setOnClickListener(this);
        this.findViewById(R.id.btnLoginCancel).setOnClickListener(this);
        this.findViewById(R.id.btnLoginHelp).setOnClickListener(this);
        this.findViewById(R.id.registerWebLink).setOnClickListener(this);
        this.findViewById(R.id.forgotPasswordWebLink).setOnClickListener(this);
        
        // Scaling runs after setContentView, so the views it adjusts already exist.
        UiHelper.scaleActivityText(this);
    }

    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back does the same cleanup as Cancel. It returns true to consume the event, so the
        // default Back handling does not also run. Other keys go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final BridgeConnection game = this.app.serverClient.connection;
            if (game != null) {
                game.disconnect();
                this.app.serverClient.connection = null;
                this.app.serverClient.loginActivity = null;
            }
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
