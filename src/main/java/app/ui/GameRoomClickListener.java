/*
 * Handles clicks on game room buttons, with kind choosing the button. Kind 0 opens an online help
 * page, and kind 1 closes the new-table dialog. Any other kind reads the new-table dialog's
 * spinners, writes a table request packet and sends it, then closes the dialog. Both dialog
 * branches set newTableDialog to null after dismissing it, so the field never refers to a closed
 * dialog.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;

import app.util.PacketBuffer;
import app.util.PacketWriter;
import club.MemberInfo;
import net.syribex.android.bridge.GameRoomActivity;
import net.syribex.android.free.bridge.R;

public final class GameRoomClickListener implements View.OnClickListener {
    public final int kind;
    public final GameRoomActivity activity;

    public GameRoomClickListener(final GameRoomActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                // The help page address is fixed, and ACTION_VIEW leaves the choice of viewer app
                // to the system.
                final Uri helpUri = Uri.parse("https://www.cardgame.example/game/webpage/bridge/onlinet_help.html");
                final Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                activity.startActivity(intent);
                break;
            }
            case 1:
                activity.newTableDialog.dismiss();
                activity.newTableDialog = null;
                break;
            default: {
                GameRoomActivity room = activity;
                final PacketBuffer buffer = new PacketBuffer(1, 1, 1);
                buffer.resetCounts();
                // Write order is the packet layout: own id, own label, club key, join byte, party
                // byte.
                buffer.writeInt(room.app.serverClient.connection.self.id);
                buffer.writeString(room.app.serverClient.connection.self.label);
                final String clubName = ((Spinner) (room
                        .newTableDialog
                        .findViewById(R.id.spnHostClub)))
                        .getSelectedItem()
                        .toString();
                MemberInfo archived = null;
                final MemberInfo[] hosted = room.app.serverClient.connection.self.badges;
                // The selected club name is matched against the tag of each badge the user holds,
                // and the first match's key is used.
                if (hosted != null && clubName != null) {
                    for (int i = 0; i < hosted.length; i++) {
                        if (hosted[i].tag.equals(clubName)) {
                            archived = hosted[i];
                            break;
                        }
                    }
                }
                // With no badges, no selection or no match, a fixed default key is sent instead.
                buffer.writeString(archived == null ? "SYRIBEX" : archived.key);
                // Spinner positions 0 to 2 map to bytes 0 to 2; any other position leaves 0.
                byte value = 0;
                switch (((Spinner) (room
                        .newTableDialog
                        .findViewById(R.id.spnJoinUnit)))
                        .getSelectedItemPosition()) {
                    case 0:
                        value = 0;
                        break;
                    case 1:
                        value = 1;
                        break;
                    case 2:
                        value = 2;
                        break;
                }
                buffer.writeByte(value);
                // This mapping is reversed (0 to 4, 1 to 2, 2 to 1), and 2 is kept when the
                // position is outside 0 to 2.
                value = 2;
                switch (((Spinner) (room
                        .newTableDialog
                        .findViewById(R.id.spnPartyUnit)))
                        .getSelectedItemPosition()) {
                    case 0:
                        value = 4;
                        break;
                    case 1:
                        value = 2;
                        break;
                    case 2:
                        value = 1;
                        break;
                }
                buffer.writeByte(value);
                // Sent as packet 1055 with subtype 1; the seat dialog listener uses the same type
                // with subtype 19.
                room.app.serverClient.connection.sendBytes(PacketWriter.buildPacketWithBytes(1055, (byte) 1, buffer));
                room.newTableDialog.dismiss();
                room.newTableDialog = null;
                break;
            }

        }
        return;
    }
}
