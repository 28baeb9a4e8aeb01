/*
 * Edits three network-game preferences: internet access, saving the password and showing chat
 * system messages. Each one has a row area and a checkbox. Tapping the row calls performClick on
 * its checkbox, which comes back into onClick with the checkbox as the view, so the update is
 * written in a single branch. That branch copies the checkbox state into a static BridgeApp field,
 * persists it with putBooleanPreference and rewrites the description text. onCreate sets up the
 * checkboxes and texts from the same static fields.
 */
package net.syribex.android.bridge;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import net.syribex.android.free.bridge.R;

/**
 *  The settings of network game.
 */
public class NetGameSettingsActivity extends Activity implements android.view.View.OnClickListener {
	@Override
	public void onClick(View subView) {
		// Row taps do not change state themselves; performClick toggles the box and fires this
		// handler again for the checkbox.
		if ( subView == this.findViewById(R.id.networkAccessFlagArea) ) {
			final CheckBox cbkNetworkAccessFlag = (CheckBox) findViewById(R.id.cbxNetworkAccessFlag);
			cbkNetworkAccessFlag.performClick();
		} else if ( subView == this.findViewById(R.id.cbxNetworkAccessFlag) ) {
			final CheckBox cbkNetworkAccessFlag = (CheckBox) findViewById(R.id.cbxNetworkAccessFlag);
		   // The static field is updated before it is persisted, so other screens reading
		   // BridgeApp see the new value at once.
		   BridgeApp.networkAccessFlag = cbkNetworkAccessFlag.isChecked();
		   BridgeApp app = (BridgeApp)getApplicationContext();
		   app.putBooleanPreference("networkAccessFlag",BridgeApp.networkAccessFlag);
		   if ( BridgeApp.networkAccessFlag == true )
		   {
			   TextView networkAccessFlagDesc = (TextView)findViewById(R.id.networkAccessFlagDesc);
			   networkAccessFlagDesc.setText("Enabled");
		   }
		   else
		   {
			   TextView networkAccessFlagDesc = (TextView)findViewById(R.id.networkAccessFlagDesc);
			   networkAccessFlagDesc.setText("Allow the application access Internet?");
		   }
		} else if ( subView == this.findViewById(R.id.savePasswordFlagArea) ) {
			final CheckBox cbkSavePasswordFlag = (CheckBox) findViewById(R.id.cbxSavePasswordFlag);
			cbkSavePasswordFlag.performClick();
		} else if ( subView == this.findViewById(R.id.cbxSavePasswordFlag) ) {
			final CheckBox cbkSavePasswordFlag = (CheckBox) findViewById(R.id.cbxSavePasswordFlag);
			BridgeApp.savePasswordFlag = cbkSavePasswordFlag.isChecked();
			BridgeApp app = (BridgeApp)getApplicationContext();
			app.putBooleanPreference("savePasswordFlag",BridgeApp.savePasswordFlag);
			// Turning saving off also removes the stored "savePassword" preference and empties the
			// in-memory copy. Turning it on stores nothing here.
			if ( BridgeApp.savePasswordFlag == false ) {
				app.removePreference("savePassword");
				BridgeApp.savePassword = "";
			}
			if ( BridgeApp.savePasswordFlag == true )
			{
				TextView savePasswordFlagDesc = (TextView)findViewById(R.id.savePasswordFlagDesc);
				savePasswordFlagDesc.setText("Enabled");
			}
			else
			{
				TextView savePasswordFlagDesc = (TextView)findViewById(R.id.savePasswordFlagDesc);
				savePasswordFlagDesc.setText("Input password every time.");
			}
		} else if ( subView == this.findViewById(R.id.chatSystemMsgFlagArea) ) {
			final CheckBox cbkSystemMessageFlag = (CheckBox) findViewById(R.id.cbxChatSystemMsgFlag);
			cbkSystemMessageFlag.performClick();
		} else if ( subView == this.findViewById(R.id.cbxChatSystemMsgFlag) ) {
			final CheckBox cbkSystemMessageFlag = (CheckBox) findViewById(R.id.cbxChatSystemMsgFlag);
			BridgeApp.chatSystemMsgFlag = cbkSystemMessageFlag.isChecked();
			BridgeApp app = (BridgeApp)getApplicationContext();
			app.putBooleanPreference("chatSystemMsgFlag",BridgeApp.chatSystemMsgFlag);
			if ( BridgeApp.chatSystemMsgFlag == true ) {
				TextView chatSystemMsgFlagDesc = (TextView)findViewById(R.id.chatSystemMsgFlagDesc);
				chatSystemMsgFlagDesc.setText("Enabled");
			} else {
				TextView chatSystemMsgFlagDesc = (TextView)findViewById(R.id.chatSystemMsgFlagDesc);
				chatSystemMsgFlagDesc.setText("Diabled");
			}
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final BridgeApp bridgeApp = (BridgeApp)getApplicationContext();
		
		setContentView(R.layout.netgamesettings);

		((CheckBox)findViewById(R.id.cbxNetworkAccessFlag)).setChecked(BridgeApp.networkAccessFlag);

		// The description starts out matching the saved flag, using the same texts as the click
		// handler.
		if ( BridgeApp.networkAccessFlag == true )
		{
			TextView networkAccessFlagDesc = (TextView)findViewById(R.id.networkAccessFlagDesc);
			networkAccessFlagDesc.setText("Enabled");
		}
		else
		{
			TextView networkAccessFlagDesc = (TextView)findViewById(R.id.networkAccessFlagDesc);
			networkAccessFlagDesc.setText("Allow the application access Internet?");
		}
		
		// Both the row and the checkbox get this activity as listener; a tap on either one ends in
		// the checkbox branch.
		this.findViewById(R.id.networkAccessFlagArea).setOnClickListener(this);
		this.findViewById(R.id.cbxNetworkAccessFlag).setOnClickListener(this);
		
		((CheckBox)findViewById(R.id.cbxSavePasswordFlag)).setChecked(BridgeApp.savePasswordFlag);
		
		if ( BridgeApp.savePasswordFlag == true )
		{
			TextView savePasswordFlagDesc = (TextView)findViewById(R.id.savePasswordFlagDesc);
			savePasswordFlagDesc.setText("Enabled");
		}
		else
		{
			TextView savePasswordFlagDesc = (TextView)findViewById(R.id.savePasswordFlagDesc);
			savePasswordFlagDesc.setText("Input password every time.");
		}
		
		this.findViewById(R.id.savePasswordFlagArea).setOnClickListener(this);
		this.findViewById(R.id.cbxSavePasswordFlag).setOnClickListener(this);

		((CheckBox)findViewById(R.id.cbxChatSystemMsgFlag)).setChecked(BridgeApp.chatSystemMsgFlag);
		
		// The chat setting uses the same pattern: the box and its description reflect
		// BridgeApp.chatSystemMsgFlag.
		if ( BridgeApp.chatSystemMsgFlag == true )
		{
			TextView chatSystemMsgFlagDesc = (TextView)findViewById(R.id.chatSystemMsgFlagDesc);
			chatSystemMsgFlagDesc.setText("Enabled");
		}
		else
		{
			TextView chatSystemMsgFlagDesc = (TextView)findViewById(R.id.chatSystemMsgFlagDesc);
			chatSystemMsgFlagDesc.setText("Diabled");
		}
		
		this.findViewById(R.id.chatSystemMsgFlagArea).setOnClickListener(this);
		this.findViewById(R.id.cbxChatSystemMsgFlag).setOnClickListener(this);
	}
}
