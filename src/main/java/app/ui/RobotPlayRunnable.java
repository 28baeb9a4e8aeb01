/*
 * Appends a line naming the suggested card to the seventh child of the hint play area, with suit
 * symbols rendered using the activity's icons.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import bridge.bidding.Deal2;
import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.SoloHintActivity;
import net.syribex.android.free.bridge.R;

// Appends the robot's suggested card to the hint panel.
public final class RobotPlayRunnable implements Runnable {

	public final SoloHintActivity activity;

	public final byte seat;

	public RobotPlayRunnable(SoloHintActivity hostActivity, byte result) {
		this.activity = hostActivity;
		this.seat = result;
	}

	@Override
	public final void run() {
		TextView hintText = (TextView) ((LinearLayout) activity.findViewById(R.id.solohintplayarea)).getChildAt(6);
		// Only existing text gets a newline, so the first hint has no leading blank line.
		if (hintText.getText().length() > 0) {
			hintText.append("\n");
		}
		hintText.append("Robot would play");
		hintText.append(BridgeApp.colorSuitSymbols(Deal2.cardName(seat), activity.suitIcons));
		hintText.append(".");
	}
}
