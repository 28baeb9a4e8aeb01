/*
 * Lets the user pick one of five bid-button types from a spinner. OK copies selectedType into
 * BridgeApp.bidButtonsConf and stores it as the "bidButtonsConf" preference before closing, while
 * Cancel closes without saving.
 */
package net.syribex.android.bridge;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.ui.BidPanel;
import app.ui.SpinnerSelectionListener;

import net.syribex.android.free.bridge.R;

public class BidButtonsConfActivity extends Activity implements View.OnClickListener
{
	/**
	 * Starts from the saved setting, so the spinner opens on the current type; spinner position i
	 * stands for the label "Type i+1".
	 */
	public int	selectedType	= BridgeApp.bidButtonsConf;
	public BidPanel	config;
	
	@Override
	public void onClick (View clicked)
	{
		// Buttons are told apart by view identity rather than by id.
		if (clicked == findViewById (R.id.btnOK))
		{
			BridgeApp.bidButtonsConf	= selectedType;
			
			((BridgeApp) getApplicationContext()).putIntPreference (BridgeApp.bidButtonsConf, "bidButtonsConf");
			finish();
		}
		
		else if (clicked == findViewById (R.id.btnCancel))
			finish();
	}
	
	@Override public final void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.bidbuttonsconf);
		
		Spinner	bidButtonsConfTypeSpinner	= (Spinner) findViewById (R.id.bidButtonsConfTypeSpinner);
		
		String[]	typeNames	= new String[5];
		
		for (int i = 0; i < 5; i++)
			typeNames[i]	= "Type " + (i + 1);
		
		ArrayAdapter<String>	sizeAdapter	= new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, typeNames);
		
		sizeAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
		bidButtonsConfTypeSpinner.setAdapter (sizeAdapter);
		// selectedType has to lie between 0 and 4 to be a valid spinner position.
		bidButtonsConfTypeSpinner.setSelection (selectedType);
		bidButtonsConfTypeSpinner.setOnItemSelectedListener (new SpinnerSelectionListener (this, 0));
		this.findViewById (R.id.btnOK).setOnClickListener (this);
		this.findViewById (R.id.btnCancel).setOnClickListener (this);
	}
}
