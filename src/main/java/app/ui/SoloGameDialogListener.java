/*
 * Runs the solo game screen's dialog actions, chosen by actionId, against its activity. Ids 0 and
 * 1 clear the dialogs, then release and drop the controller; 2 moves on to the next deal; 3 undoes
 * play back to the human's turn; any other id ends the auction. Case 3 and the default case use
 * activity.controller without a null check.
 */
package app.ui;

import android.content.DialogInterface;

import app.lorvedex.LorveDexSession;
import net.syribex.android.bridge.SoloGameActivity;

public final class SoloGameDialogListener implements DialogInterface.OnClickListener {
    public final SoloGameActivity activity;

    public final int actionId;

    public SoloGameDialogListener(SoloGameActivity activity, int id) {
        this.actionId = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface arg0, int buttonIndex) {
        switch (this.actionId) {
            case 0: {
                this.activity.clearDialogs();

                if (this.activity.controller != null) {
                    this.activity.controller.release();
                }
                this.activity.controller = null;

                try {
                    LorveDexSession ts = this.activity.app.soloSettings;
                    // When the current tournament event is in phase 4, listeners are told the
                    // tournaments changed; a missing session or event is ignored.
                    if (ts.currentEvent.phase == 4) {
                        ts.notifyTournamentsChanged();
                    }
                }
                catch (Exception ignore) {}
            }
                break;

            case 1: {
                this.activity.clearDialogs();

                if (this.activity.controller != null) {
                    this.activity.controller.release();
                    try {
                        Player cur = activity.controller;
                        // Also clears the app's seat slot when it still holds this controller, so
                        // the app no longer refers to it; the equals check keeps a different
                        // player stored there.
                        if (cur.equals(
                            activity.app.seatPlayers[cur.seat])) {
                            activity.app.seatPlayers[activity.controller.
                                seat] = null;
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                this.activity.controller = null;
            }
                break;

            case 2: {
                if (this.activity.controller != null) {
                    this.activity.controller.nextDeal();
                }
            }
                break;

            case 3: {
                byte next;
                // Removes history entries one by one until the next player is the human seat, and
                // removes nothing if it already is; then the table state is reset, the view
                // refreshed and play resumed with proceed(false).
                do {
                    next = this.activity.game.nextToPlay();
                    if (next == this.activity.controller.humanSeat) {
                        this.activity.controller.tableState.resetState();
                        this.activity.refreshPlayState();
                        this.activity.controller.proceed(false);
                        break;
                    }
                    this.activity.game.removeLastHistory();
                }
                while (true);
            }
                break;

            default: {
                this.activity.controller.endAuction();
            }
                break;

        }
    }
}
