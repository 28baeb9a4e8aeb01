/*
 * Validates the link-account form, posts a link request built from the username, a password digest
 * and a device description, then closes the dialog. The password itself is not sent. Instead, a
 * SHA-1 over a hex timestamp and the password is Base64- and URL-encoded, and the timestamp is
 * sent alongside as hash.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.Locale;

import app.util.Base64Codec;
import app.util.ByteUtils;
import net.syribex.android.bridge.SolopActivity;

// Link-account dialog button: sends the account link request for SolopActivity.
public final class LinkAccountClickListener implements View.OnClickListener {

	public final EditText usernameField;

	public final SolopActivity activity;

	public final EditText passwordField;

	public final EditText deviceField;

	public final Dialog dialog;

	public LinkAccountClickListener(SolopActivity hostActivity, EditText usernameEdit, EditText passwordEdit, EditText deviceEdit, Dialog hostDialog) {
		this.activity = hostActivity;
		this.usernameField = usernameEdit;
		this.passwordField = passwordEdit;
		this.deviceField = deviceEdit;
		this.dialog = hostDialog;
	}

	@Override
	public final void onClick(View view) {
		// The username is trimmed and lowercased with the root locale, while the password keeps
		// any spaces.
		String username = usernameField.getText().toString().trim().toLowerCase(Locale.ROOT);
		String password = passwordField.getText().toString();
		String device = deviceField.getText().toString().trim();
		// All three fields are required; if any is empty, a toast appears and the dialog stays
		// open.
		if (username.length() <= 0 || password.length() <= 0 || device.length() <= 0) {
			Toast.makeText(activity, "Please enter Username and Password", 1).show();
			return;
		}
		usernameField.setText(username);
		passwordField.setText(password);
		try {
			String payload = "dataclass=" + "solop_link_ac" + "&id=" + activity.userId;
			String timeStamp = Long.toHexString(System.currentTimeMillis());
			payload = payload + "&hash=" + timeStamp;
			payload = payload + "&digest=" + URLEncoder.encode(Base64Codec.encode(ByteUtils.sha1(timeStamp, password)));
			payload = payload + "&username=" + URLEncoder.encode(username);
			payload = payload + "&devdes=" + URLEncoder.encode(device);
			new ServerRequestTask(activity, 2).execute(new String[] { "https://servlet.cardgames.example/servlet/DataExporter", payload });
		} catch (Exception e1) {
			// ignore
		}
		// This runs even when building the request threw, so the dialog then closes with no
		// visible error.
		dialog.dismiss();
	}
}
