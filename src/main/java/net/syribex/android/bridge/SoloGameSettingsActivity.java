/*
 * Edits solo-game settings kept in static BridgeApp fields. onCreate sets each checkbox from its
 * field, routes every row and checkbox to onClick, and fills the description labels. For an on/off
 * setting, tapping the row clicks its checkbox, and that click copies the new state into the
 * field, saves it as a preference and refreshes the labels. List settings open single-choice
 * dialogs, each giving SettingsClickListener its own code from 0 to 6. A BridgeDbAdapter is opened
 * in onCreate and closed in onDestroy, and onResume rereads lucky-hand state and labels.
 */
package net.syribex.android.bridge;

import app.util.BridgeDbAdapter;
import app.util.ByteUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.ui.SettingsClickListener;

import bridge.bidding.BidSelector;

import net.syribex.android.free.bridge.R;

public class SoloGameSettingsActivity extends Activity implements
		View.OnClickListener {

	public BridgeApp app;
	public BridgeDbAdapter settingsObserver = null;
	/**
	 * Index 0 is Human and 1 is Robot, matching soloRobotDeclarer false and true.
	 */
	public final CharSequence[] humanRobotNames = { "Human", "Robot" };
	/**
	 * Indexed directly by soloGameScoreMethod, so that value must stay in 0 to 3.
	 */
	public final CharSequence[] scoringMethodNames;
	/**
	 * Indexed by endTurnDelay / 1000 - 1: 3000 ms gives index 2, "3 sec.". Delays below 1000 or
	 * from 6000 ms fall outside the array.
	 */
	public final CharSequence[] endTurnDelayNames;
	/**
	 * The label shown is the one at autoPurgeKeep's position within BridgeApp.scoreOffsets, so
	 * both arrays are read by the same index.
	 */
	public final CharSequence[] autoPurgeNames;
	/**
	 * Names for engine strengths 0 to 2, indexed by playEngine.
	 */
	public final CharSequence[] playEngineNames;

	public SoloGameSettingsActivity() {
		String devId = BridgeApp.devId;
		scoringMethodNames = new CharSequence[] {
				"Single Game",
				"Rubber (2-Games)",
				"Chicago (4-Deal)",
				"Duplicate (16-boards)" };
		endTurnDelayNames = new CharSequence[] { 
				"1 sec.", "2 sec.", "3 sec.", "4 sec.", "5 sec." };
		autoPurgeNames = new CharSequence[] {
				"disabled",	"keep 100", "keep 200", "keep 300", "keep 400" };
		playEngineNames = new CharSequence[] {
				BidSelector.strengthName(0),
				BidSelector.strengthName(1),
				BidSelector.strengthName(2)
		};
	}

	/**
	 * Kept separate because refreshSettingDescriptions does not touch the bidding system labels.
	 */
	public final void refreshBiddingSystems() {
		((TextView) findViewById(R.id.myBidSysDesc)).setText(BidSelector
				.systemName(BridgeApp.myBidSys));
		((TextView) findViewById(R.id.oppBidSysDesc)).setText(BidSelector
				.systemName(BridgeApp.oppBidSys));
	}

	/**
	 * Rewrites the description labels from the static fields. Each array lookup throws if its
	 * field is outside the range its name array covers.
	 */
	public final void refreshSettingDescriptions() {
		if (BridgeApp.soloGameAutoPlaySingleCard) {
			((TextView) findViewById(R.id.autoPlaySingleCardDesc)).setText("On");
		} else {
			((TextView) findViewById(R.id.autoPlaySingleCardDesc)).setText("Off");
		}
		((TextView) findViewById(R.id.autoPurgeDesc)).setText(autoPurgeNames[
		       ByteUtils.indexOfInt(BridgeApp.autoPurgeKeep, BridgeApp.scoreOffsets)]);
		if (BridgeApp.soloAutoSave) {
			((TextView) findViewById(R.id.autoSaveDesc)).setText("On");
		} else {
			((TextView) findViewById(R.id.autoSaveDesc)).setText("Off");
		}
		if (BridgeApp.confirmContract) {
			((TextView) findViewById(R.id.confirmContractDesc)).setText("On");
		} else {
			((TextView) findViewById(R.id.confirmContractDesc)).setText("Off");
		}
		((TextView) findViewById(R.id.declarerTypeDesc)).setText(
				humanRobotNames[BridgeApp.soloRobotDeclarer ? 1 : 0]);
		if (BridgeApp.soloEndTurnPause) {
			((TextView) findViewById(R.id.endTurnPauseDesc)).setText("On");
		} else {
			((TextView) findViewById(R.id.endTurnPauseDesc)).setText("Off");
		}
		((TextView) findViewById(R.id.endTurnDelayDesc)).setText(
				endTurnDelayNames[(BridgeApp.endTurnDelay / 1000) - 1]);
		if (BridgeApp.luckyHand) {
			((TextView) findViewById(R.id.luckyHandDesc)).setText("On");
		} else {
			((TextView) findViewById(R.id.luckyHandDesc)).setText("Off");
		}
		((TextView) findViewById(R.id.playEngineDesc)).setText(
				BidSelector.strengthName(BridgeApp.playEngine));
		((TextView) findViewById(R.id.useDealEngineDesc)).setText(
				getString(BridgeApp.dealEngineOn ? R.string.enabled : R.string.disabled));
		((TextView) findViewById(R.id.scoringMethodDesc))
				.setText(scoringMethodNames[BridgeApp.soloGameScoreMethod]);
		if(BridgeApp.soloRobotClaim) {
			((TextView) findViewById(R.id.soloRobotClaimDesc)).setText("On");
		} else {
			((TextView) findViewById(R.id.soloRobotClaimDesc)).setText("Off");
		}
	}

	@Override
	public void onClick(View v) {
		// Rebuilt on every click; holds the names of systems 0 to 4, indexed by myBidSys and
		// oppBidSys.
		final CharSequence[] biddingSystems = {
				BidSelector.systemName(0),
				BidSelector.systemName(1),
				BidSelector.systemName(2),
				BidSelector.systemName(3),
				BidSelector.systemName(4) };
		
		// Each branch compares by identity with a fresh view lookup. Each dialog preselects the
		// current value and passes its own code, so the listener knows which setting changed.
		if (v == findViewById(R.id.declarerTypeArea)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select Declarer Type");
			builder.setSingleChoiceItems(humanRobotNames,
					BridgeApp.soloRobotDeclarer ? 1 : 0,
					new SettingsClickListener(this, 0));
			AlertDialog alert = builder.create();
			alert.show();
		} 
		
		else if (v == findViewById(R.id.scoringMethodArea)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select Scoring Method");
			builder.setSingleChoiceItems(scoringMethodNames,
					BridgeApp.soloGameScoreMethod,
					new SettingsClickListener(this, 1));
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		else if (v == findViewById(R.id.endTurnPauseArea)) {
			((CheckBox) findViewById(R.id.cbxEndTurnPause)).performClick();
		} else if (v == findViewById(R.id.cbxEndTurnPause)) {
			// Reached from a direct tap and from the row's performClick above. performClick
			// toggles the box before the listener runs, so isChecked already gives the new state.
			BridgeApp.soloEndTurnPause = ((CheckBox) findViewById(R.id.cbxEndTurnPause))
					.isChecked();
			app.putBooleanPreference("soloEndTurnPause",
					BridgeApp.soloEndTurnPause);
			this.refreshSettingDescriptions();
		}

		else if (v == findViewById(R.id.endTurnDelayArea)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select End Turn Delay Time");
			// The preselected index uses the same formula as the label; for example 2000 ms
			// selects "2 sec.".
			builder.setSingleChoiceItems(endTurnDelayNames,
					BridgeApp.endTurnDelay / 1000 - 1,
					new SettingsClickListener(this, 2));
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		else if (v == findViewById(R.id.autoSaveArea)) {
			((CheckBox) findViewById(R.id.cbxAutoSave)).performClick();
		} else if (v == findViewById(R.id.cbxAutoSave)) {
			BridgeApp.soloAutoSave = ((CheckBox) findViewById(R.id.cbxAutoSave))
					.isChecked();
			app.putBooleanPreference("soloAutoSave",
					BridgeApp.soloAutoSave);
			this.refreshSettingDescriptions();
		}
		
		else if (v == findViewById(R.id.autoPurgeArea)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Auto Purge Options");
			// The preselected index is autoPurgeKeep's position in scoreOffsets, the same lookup
			// refreshSettingDescriptions uses.
			builder.setSingleChoiceItems(autoPurgeNames,
					ByteUtils.indexOfInt(BridgeApp.autoPurgeKeep, BridgeApp.scoreOffsets),
					new SettingsClickListener(this, 3));
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		else if (v == findViewById(R.id.playEngineArea)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select Play Egine");
			builder.setSingleChoiceItems(playEngineNames,
					BridgeApp.playEngine, new SettingsClickListener(this, 4));
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		else if (v == findViewById(R.id.confirmContractArea)) {
			((CheckBox) findViewById(R.id.cbxConfirmContract)).performClick();
		} else if (v == findViewById(R.id.cbxConfirmContract)) {
			BridgeApp.confirmContract = ((CheckBox) findViewById(R.id.cbxConfirmContract))
					.isChecked();
			app.putBooleanPreference("confirmContract",
					BridgeApp.confirmContract);
			this.refreshSettingDescriptions();
		}
		
		else if (v == findViewById(R.id.autoPlaySingleCardArea)) {
			((CheckBox) findViewById(R.id.cbxAutoPlaySingleCardHand))
					.performClick();
		} else if (v == findViewById(R.id.cbxAutoPlaySingleCardHand)) {
			BridgeApp.soloGameAutoPlaySingleCard = ((CheckBox) findViewById(R.id.cbxAutoPlaySingleCardHand))
					.isChecked();
			app.putBooleanPreference(
					"soloGameAutoPlaySingleCard",
					BridgeApp.soloGameAutoPlaySingleCard);
			this.refreshSettingDescriptions();
		}
		
		else if (v == findViewById(R.id.luckyHandArea)) {
			((CheckBox) findViewById(R.id.cbxLuckyHand)).performClick();
		} else if (v == findViewById(R.id.cbxLuckyHand)) {
			BridgeApp.luckyHand = ((CheckBox) findViewById(R.id.cbxLuckyHand))
					.isChecked();
			app.putBooleanPreference("luckyHand",
					BridgeApp.luckyHand);
			// Turning lucky hand on also switches the deal engine off and saves that; turning it
			// off leaves the deal engine unchanged.
			if (BridgeApp.luckyHand) {
				BridgeApp.dealEngineOn = false;
				app.putBooleanPreference("dealEngineOn", false);
			}
			this.refreshSettingDescriptions();
		}
		
		else if (v == findViewById(R.id.useDealEngineArea)) {
			// The deal engine is set on its own screen; onResume refreshes its label when the user
			// returns here.
			final Intent settings = new Intent();
			settings.setClass(this, DealEngineSettingsActivity.class);
			startActivity(settings);
		}
		
		else if (v == findViewById(R.id.soloRobotClaimArea)) {
			((CheckBox) findViewById(R.id.cbxSoloRobotClaim)).performClick();
		} else if (v == findViewById(R.id.cbxSoloRobotClaim)) {
			// This branch saves through the application context and updates only its own label
			// instead of calling refreshSettingDescriptions.
			BridgeApp.soloRobotClaim = ((CheckBox) findViewById(R.id.cbxSoloRobotClaim)).isChecked();
			((BridgeApp) this.getApplicationContext()).putBooleanPreference(
					"soloRobotClaim", BridgeApp.soloRobotClaim);
			if(BridgeApp.soloRobotClaim) {
				((TextView) findViewById(R.id.soloRobotClaimDesc)).setText("On");
			} else {
				((TextView) findViewById(R.id.soloRobotClaimDesc)).setText("Off");
			}
		}
		
		else if (v == findViewById(R.id.myBidSysArea)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select Our Bidding System");
			builder.setSingleChoiceItems(biddingSystems, BridgeApp.myBidSys,
					new SettingsClickListener(this, 5));
			AlertDialog alert = builder.create();
			alert.show();
		} else if (v == findViewById(R.id.oppBidSysArea)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select Their Bidding System");
			builder.setSingleChoiceItems(biddingSystems, BridgeApp.oppBidSys,
					new SettingsClickListener(this, 6));
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = (BridgeApp) this.getApplicationContext();
		this.setContentView(R.layout.sologamesettings);
		// Opened here and released in onDestroy; the 3 is passed to the adapter unchanged.
		this.settingsObserver = new BridgeDbAdapter(app, 3);
		this.settingsObserver.open();

		findViewById(R.id.declarerTypeArea).setOnClickListener(this);
		findViewById(R.id.scoringMethodArea).setOnClickListener(this);
		((CheckBox) findViewById(R.id.cbxEndTurnPause))
				.setChecked(BridgeApp.soloEndTurnPause);
		findViewById(R.id.endTurnPauseArea).setOnClickListener(this);
		findViewById(R.id.cbxEndTurnPause).setOnClickListener(this);
		findViewById(R.id.endTurnDelayArea).setOnClickListener(this);
		
		((CheckBox) findViewById(R.id.cbxAutoSave))
				.setChecked(BridgeApp.soloAutoSave);
		findViewById(R.id.autoSaveArea).setOnClickListener(this);
		findViewById(R.id.cbxAutoSave).setOnClickListener(this);
		findViewById(R.id.autoPurgeArea).setOnClickListener(this);
		findViewById(R.id.playEngineArea).setOnClickListener(this);
		
		((CheckBox) findViewById(R.id.cbxConfirmContract)).setChecked(BridgeApp.confirmContract);
		findViewById(R.id.confirmContractArea).setOnClickListener(this);
		findViewById(R.id.cbxConfirmContract).setOnClickListener(this);
		
		((CheckBox) findViewById(R.id.cbxAutoPlaySingleCardHand)).setChecked(BridgeApp.soloGameAutoPlaySingleCard);
		findViewById(R.id.autoPlaySingleCardArea).setOnClickListener(this);
		findViewById(R.id.cbxAutoPlaySingleCardHand).setOnClickListener(this);
		((CheckBox) findViewById(R.id.cbxLuckyHand)).setChecked(BridgeApp.luckyHand);
		findViewById(R.id.luckyHandArea).setOnClickListener(this);
		findViewById(R.id.cbxLuckyHand).setOnClickListener(this);
		
		findViewById(R.id.useDealEngineArea).setOnClickListener(this);
		((CheckBox) findViewById(R.id.cbxSoloRobotClaim)).setChecked(BridgeApp.soloRobotClaim);
		findViewById(R.id.soloRobotClaimArea).setOnClickListener(this);
		findViewById(R.id.cbxSoloRobotClaim).setOnClickListener(this);
		
		findViewById(R.id.myBidSysArea).setOnClickListener(this);
		findViewById(R.id.oppBidSysArea).setOnClickListener(this);
		// Labels are filled last, after every view they read has been found and set up.
		this.refreshBiddingSystems();

		this.refreshSettingDescriptions();
	}

	@Override
	public final void onDestroy() {
		// The null check and the reset keep the adapter from being closed twice.
		if (this.settingsObserver != null) {
			this.settingsObserver.close();
			this.settingsObserver = null;
		}
		super.onDestroy();
	}

	@Override
	public final void onResume() {
		super.onResume();
		((CheckBox) findViewById(R.id.cbxLuckyHand)).setChecked(BridgeApp.luckyHand);
		this.refreshSettingDescriptions();
	}
}
