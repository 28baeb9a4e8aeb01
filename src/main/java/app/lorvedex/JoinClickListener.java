/*
 * Handles the join button for one event. It builds a join query, sends it on a new thread through
 * ServerRequest, and closes the activity's tournament dialog without waiting for the reply. The
 * query name and its extra device parameter depend on the event's phase.
 */
package app.lorvedex;

import android.provider.Settings;
import android.view.View;

import java.net.URLEncoder;

import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.lorvedex.LorveDexMainActivity;

public final class JoinClickListener implements View.OnClickListener
{
	 public final LorveDexMainActivity activity;
	 public final EventRecord event;
	 public final LorveDexSession controller;

	 public JoinClickListener(final LorveDexMainActivity activity, final EventRecord event, final LorveDexSession controller) {
		this.activity = activity;
		this.event = event;
		this.controller = controller;
	}

	@Override
	 public final void onClick(final View view) {
		// Phase 5 events use ddr_join and add the device id; all others use lorvedex_join.
		if (this.event.phase == 5) {
			final int eventKey = this.event.eventKey;
			final BridgeApp app = this.controller.app;
			final StringBuilder sb = new StringBuilder();
			sb.append("dataclass=ddr_join");
			this.controller.appendAuthParams(sb);
			sb.append("&event=" + eventKey);
			try {
				// Any failure reading or encoding the device id is swallowed, so the request is
				// still sent, only without devid_h.
				final String string = Settings.Secure.getString(app.getContentResolver(), "android_id");
				sb.append("&devid_h=" + URLEncoder.encode(string, "UTF-8"));
			}
			catch (Exception ex) {}
			new Thread(new ServerRequest(app, sb.toString())).start();
		}
		else {
			final int eventKey2 = this.event.eventKey;
			final StringBuilder sb2 = new StringBuilder();
			sb2.append("dataclass=lorvedex_join");
			this.controller.appendAuthParams(sb2);
			sb2.append("&event=" + eventKey2);
			new Thread(new ServerRequest(this.controller.app, sb2.toString())).start();
		}
		// The field is cleared after dismissing so the activity no longer holds the closed dialog.
		this.activity.tournamentDialog.dismiss();
		this.activity.tournamentDialog = null;
	}
}
