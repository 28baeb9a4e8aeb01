/*
 * Handles two device-link buttons, selected by the mode given at construction. Mode 0 validates
 * username and password and posts a request using the same timestamp and SHA-1 digest scheme as
 * account linking. Any other mode asks the user to confirm moving to this device from the old
 * device chosen in the dialog's spinner, and hands the yes button to ActionClickListener2 with
 * action 5.
 */
package app.ui;

import android.app.AlertDialog;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.Locale;

import app.util.Base64Codec;
import app.util.ByteUtils;
import net.syribex.android.bridge.SolopActivity;
import net.syribex.android.free.bridge.R;

// Device-link button actions for SolopActivity, selected by mode.
public final class SoloDeviceClickListener implements View.OnClickListener {

	public final int mode;

	public final EditText nameField;

	public final SolopActivity activity;

	public final EditText passwordField;

	public SoloDeviceClickListener(SolopActivity hostActivity, EditText nameEdit, EditText passwordEdit, int submodeId) {
		this.mode = submodeId;
		this.activity = hostActivity;
		this.nameField = nameEdit;
		this.passwordField = passwordEdit;
	}

	@Override
	public final void onClick(View view) {
		switch (mode) {
		case 0:
			String username = nameField.getText().toString().trim().toLowerCase(Locale.ROOT);
			String password = passwordField.getText().toString();
			if (username.length() <= 0 || password.length() <= 0) {
				Toast.makeText(activity, "Please enter Username and Password", 1).show();
				// Empty fields show a toast and send nothing.
				break;
			}
			nameField.setText(username);
			passwordField.setText(password);
			try {
				String payload = "dataclass=" + "solop_get_link_dev" + "&id=" + activity.userId;
				String timeStamp = Long.toHexString(System.currentTimeMillis());
				payload = payload + "&hash=" + timeStamp;
				payload = payload + "&digest=" + URLEncoder.encode(Base64Codec.encode(ByteUtils.sha1(timeStamp, password)));
				payload = payload + "&username=" + URLEncoder.encode(username);
				new ServerRequestTask(activity, 2).execute(new String[] { "https://servlet.cardgames.example/servlet/DataExporter", payload });
			} catch (Exception e1) {
				// ignore
			}
			break;
		default:
			Spinner spnOldDevice = (Spinner) activity.tsfDialog.findViewById(R.id.spnLinkDev);
			// A negative position means the spinner has no selection, for example when the device
			// list is empty.
			if (spnOldDevice.getSelectedItemPosition() < 0) {
				Toast.makeText(activity, "No old device found!", 1).show();
			} else {
				// The note template gets the old device name from linkDevices at the spinner's
				// position, plus this device's brand and model.
				String msg = ByteUtils.replaceArgs(
					activity.app.getString(R.string.solop_tsf_note),
					(String) activity.linkDevices.get(spnOldDevice.getSelectedItemPosition()),
					Build.BRAND + " " + Build.MODEL);
				new AlertDialog.Builder(activity)
						.setTitle(R.string.cfm_tsf_dev)
						.setMessage(msg)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(R.string.yes, new ActionClickListener2(this, 5))
						.setNegativeButton(R.string.cancel, null)
						.show();
			}
			break;
		}
	}
}
