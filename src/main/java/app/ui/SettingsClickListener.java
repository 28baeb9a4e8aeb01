/*
 * Applies a choice from one of the solo-game settings dialogs, with kind picking the setting. The
 * clicked index becomes a value, which is stored both in a static BridgeApp field and in
 * preferences. The matching description on the settings screen is then updated, and the dialog
 * closes, except on the early return for method 3.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ByteUtils;
import bridge.bidding.BidSelector;

import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.SoloGameSettingsActivity;
import net.syribex.android.free.bridge.R;

public final class SettingsClickListener implements DialogInterface.OnClickListener {

	public final int kind;
	public final SoloGameSettingsActivity activity;

	public SettingsClickListener(SoloGameSettingsActivity activity, int index) {
		this.kind = index;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (kind) {
		case 0: {
			// Index 1 sets soloRobotDeclarer to true. The description array is read at 1 for true
			// and at 0 for false.
			boolean useHuman = (which == 1);
			BridgeApp.soloRobotDeclarer = useHuman;
			SoloGameSettingsActivity ssa = activity;
			ssa.app.putBooleanPreference("soloRobotDeclarer", useHuman);
			TextView declarerTypeDesc = (TextView) ssa.findViewById(R.id.declarerTypeDesc);
			declarerTypeDesc.setText(ssa. humanRobotNames[BridgeApp.soloRobotDeclarer ? 1
					: 0]);
			dialog.dismiss();
		}
			break;

		case 1: {
			SoloGameSettingsActivity ssa = activity;
			if (which == 0) {
				// Method 0 also deletes deck sets -999, -998 and -997 through settingsObserver.
				// Methods 1 and 2 only change the field.
				BridgeApp.soloGameScoreMethod = 0;
				ssa.settingsObserver.deleteSet(-999);
				ssa.settingsObserver.deleteSet(-998);
				ssa.settingsObserver.deleteSet(-997);
			} else if (which == 1) {
				BridgeApp.soloGameScoreMethod = 1;
			} else if (which == 2) {
				BridgeApp.soloGameScoreMethod = 2;
			} else if (which == 3) {
				// Choosing method 3 again returns at once, without closing the dialog or writing
				// preferences.
				if (BridgeApp.soloGameScoreMethod == 3) {
					return;
				}

				// Method 3 needs at least 16 decks in set -997 or in set -1000. If both have
				// fewer, a toast shows the minimum and the method stays unchanged. If only -1000
				// has enough, set -997 is cleared and shuffleDecks is called before switching.
				if ((ssa.settingsObserver.countDecks(-997) < 16) && (ssa.settingsObserver.countDecks(-1000) < 16)) {
					Toast.makeText(ssa, ByteUtils.replaceArg1(ssa.getString(R.string.min_saved_game_msg), Integer.toString(16)),Toast.LENGTH_SHORT).show();

					dialog.dismiss();
					return;
				}

				if (ssa.settingsObserver.countDecks(-997) < 16) {
					ssa.settingsObserver.deleteSet(-997);
					ssa.settingsObserver.shuffleDecks();
				}

				BridgeApp.soloGameScoreMethod = 3;
			}

			// An index above 3 changes no method but still rewrites the preference and the label.
			ssa.app.putIntPreference(BridgeApp.soloGameScoreMethod, "soloGameScoreMethod");
			TextView scoringMethodDesc = (TextView) ssa.findViewById(R.id.scoringMethodDesc);
			scoringMethodDesc.setText(ssa. scoringMethodNames[BridgeApp.soloGameScoreMethod]);
			dialog.dismiss();
		}
			break;

		case 2: {
			SoloGameSettingsActivity ssa = activity;
			// Delay is whole seconds in milliseconds: index 0 gives 1000 and index 2 gives 3000.
			// The label index reverses this, so 3000/1000-1 = 2.
			int selection = (which + 1) * 1000;
			BridgeApp.endTurnDelay = selection;
			ssa.app.putIntPreference(BridgeApp.endTurnDelay, "endTurnDelay");
			TextView endTurnDelayDesc = (TextView) ssa.findViewById(R.id.endTurnDelayDesc);
			endTurnDelayDesc.setText(ssa.endTurnDelayNames[(BridgeApp.endTurnDelay / 1000 - 1)]);
			dialog.dismiss();
		}
			break;
		case 3: {
			SoloGameSettingsActivity ssa = activity;
			int[] opts = BridgeApp.scoreOffsets;
			// The value comes from BridgeApp.scoreOffsets and is mapped back to its position with
			// indexOfInt for the label, so that array must line up with autoPurgeNames.
			int selection = opts[which];
			BridgeApp.autoPurgeKeep = selection;
			ssa.app.putIntPreference(BridgeApp.autoPurgeKeep, "autoPurgeKeep");
			TextView autoPurgeDesc = (TextView) ssa.findViewById(R.id.autoPurgeDesc);
			int position = ByteUtils.indexOfInt(BridgeApp.autoPurgeKeep, opts);
			autoPurgeDesc.setText(ssa.autoPurgeNames[position]);
			dialog.dismiss();
		}
			break;
		case 4: {
			SoloGameSettingsActivity ssa = activity;
			// The index itself is stored as the engine setting, and its label comes from
			// BidSelector.strengthName.
			BridgeApp.playEngine = which;
			ssa.app.putIntPreference(which, "playEngine");
			TextView playEngineDesc = (TextView) ssa.findViewById(R.id.playEngineDesc);
			playEngineDesc.setText(BidSelector.strengthName(BridgeApp.playEngine));
			dialog.dismiss();
		}
			break;
		case 5: {
			SoloGameSettingsActivity ssa = activity;
			// Kind 5 and the default store the index as the player's or the opponents' bidding
			// system. Both then redraw the two through refreshBiddingSystems.
			BridgeApp.myBidSys = which;
			ssa.app.putIntPreference(which, "myBidSys");
			ssa.refreshBiddingSystems();
			dialog.dismiss();
		}
			break;
		default: {
			SoloGameSettingsActivity ssa = activity;
			BridgeApp.oppBidSys = which;
			ssa.app.putIntPreference(which, "oppBidSys");
			ssa.refreshBiddingSystems();
			dialog.dismiss();
		}
			break;

		}
	}
}
