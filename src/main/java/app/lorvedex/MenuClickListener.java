/*
 * Dispatches a dialog click by the choice given at construction: 0 logs out the session, and 1
 * sends a join query for solo play on a background thread. Any other choice treats the clicked
 * index n as a menu item. Those items close the dialog, open one of two server pages for the user
 * in a browser, or ask for logout confirmation.
 */
package app.lorvedex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.ui.ActionClickListener2;

import net.syribex.android.bridge.lorvedex.LorveDexMainActivity;
import net.syribex.android.free.bridge.R;

public final class MenuClickListener implements DialogInterface.OnClickListener
{
	 public final int choice;
	 public final LorveDexMainActivity activity;

	 public MenuClickListener(final LorveDexMainActivity activity, final int choice) {
		this.choice = choice;
		this.activity = activity;
	}

	@Override
	 public final void onClick(final DialogInterface dialogInterface, final int n) {
		final LorveDexMainActivity activity = this.activity;
		switch (this.choice) {
			case 0: {
				final LorveDexSession soloSettings = activity.app.soloSettings;
				if (soloSettings != null) {
					// Logout is skipped when the app has no session.
					soloSettings.logout();
				}
				break;
			}
			case 1: {
				final LorveDexSession soloSettings2 = activity.app.soloSettings;
				// The query is built as dataclass, then the session's auth parameters, then
				// bidsys=0, and is handed to ServerRequest on its own thread.
				final StringBuilder sb = new StringBuilder();
				sb.append("dataclass=soloc_join");
				soloSettings2.appendAuthParams(sb);
				sb.append("&bidsys=0");
				final String string = sb.toString();
				new Thread(new ServerRequest(soloSettings2.app, string)).start();
				break;
			}
			default: {
				if (n == 0) {
					dialogInterface.dismiss();
					break;
				}
				if (n == 1) {
					dialogInterface.dismiss();
					// Uri.encode escapes the username so characters such as spaces or ampersands
					// cannot break the query string.
					final Uri parse = Uri.parse("https://bridge-server.example/game/bridge/bridge-profile.jsp?player=" + Uri.encode(activity.app.soloSettings.username));
					activity.startActivity(new Intent("android.intent.action.VIEW", parse));
					break;
				}
				if (n == 2) {
					dialogInterface.dismiss();
					final Uri parse2 = Uri.parse("https://bridge-server.example/game/bridge/lorvedex_player.jsp?player=" + Uri.encode(activity.app.soloSettings.username));
					activity.startActivity(new Intent("android.intent.action.VIEW", parse2));
					break;
				}
				if (n == 3) {
					dialogInterface.dismiss();
					// The logout itself is left to the ActionClickListener2 passed to the Yes
					// button; No only closes the prompt. Indices above 3 fall through and do
					// nothing.
					new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.prompt_confirm_title).setMessage(R.string.prompt_logout_session).setPositiveButton("Yes", new ActionClickListener2(this, 7)).setNegativeButton("No", null).show();
                    break;
				}
				break;
			}
		}
	}
}
