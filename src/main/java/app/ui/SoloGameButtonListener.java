/*
 * Handles the two buttons of the solo game's claim dialog: buttonId 0 accepts and any other id
 * declines. Both first clear the controller's claimPending flag, then dismiss and drop the
 * activity's dialog, so that dialog must still be set. Accepting calls onClaimResponse(true);
 * declining sets tableState.position to the hand's current player and posts request 1002 with the
 * controller's callback.
 */
package app.ui;

import android.view.View;

import net.syribex.android.bridge.SoloGameActivity;

public final class SoloGameButtonListener implements View.OnClickListener {
    public final SoloGameActivity activity;

    public final int buttonId;

    public SoloGameButtonListener(SoloGameActivity activity, int id) {
        this.buttonId = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (this.buttonId) {
            case 0: {
                this.activity.controller.claimPending = false;
                this.activity.dialog.dismiss();
                this.activity.dialog = null;

                final byte next = this.activity.controller.humanSeat;
                this.activity.controller.onClaimResponse(true);

            }
                break;

            default: {
                this.activity.controller.claimPending = false;
                this.activity.dialog.dismiss();
                this.activity.dialog = null;

                this.activity.controller.tableState.position =
                    this.activity.controller.hand.currentPlayer();
                this.activity.controller.tableState.postRequest(
                    1002,
                    this.activity.controller.callback);
            }
                break;
        }
    }
}
