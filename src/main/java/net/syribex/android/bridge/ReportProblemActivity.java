/*
 * Builds a problem report and sends it by email. onCreate assembles a plain-text block of device
 * build fields, settings held in BridgeApp statics and the game text passed in the launching
 * intent. For scoring methods 1 to 3 it also adds the PBN export of an unfinished solo hand, then
 * shows the block in a scrollable view. onClick reads that view back, puts the user's description
 * above it and hands the result to an email chooser. The buttons are wired at the end of onCreate,
 * so the report is in place before any click can read it.
 */
package net.syribex.android.bridge;

import app.util.ByteUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.ChatController;
import app.ui.SoloController;

import bridge.bidding.Contestant;
import bridge.bidding.PbnGame;

import net.syribex.android.free.bridge.R;

public class ReportProblemActivity extends Activity implements
		View.OnClickListener {
	
	//================================= OnClickListener methods ================
	@Override
	public void onClick(View v) {
		// Buttons are matched by comparing the clicked view with a fresh lookup of each id; a view
		// matching neither does nothing.
		if (v.equals(findViewById(R.id.btnCancel))) {
			finish();
		} else if(v.equals(findViewById(R.id.btnSend))) {
			final EditText descEdit = (EditText) findViewById(R.id.txtProblemDescription); 
			// A description under 10 characters gets a toast and nothing is sent; for example
			// "crashes" (7 characters) stops here.
			if(descEdit.getText().length() < 10) {
				Toast.makeText(this, R.string.more_detail, Toast.LENGTH_SHORT).show();
				return;
			}
			final Intent email = new Intent(Intent.ACTION_SEND);
			// The message/rfc822 type limits the chooser to apps that handle email messages.
			email.setType("message/rfc822");
			// The cast to String needs the view's text to be a plain String; styled text would
			// throw ClassCastException.
			email.putExtra(Intent.EXTRA_EMAIL, new String[] {
					(String) ((TextView)findViewById(R.id.txtSendTo)).getText() });
			email.putExtra(Intent.EXTRA_SUBJECT,
					(String) ((TextView)findViewById(R.id.txtSubject)).getText());
			// The body is the user's description, a blank line, then the whole diagnostic block
			// built in onCreate.
			email.putExtra(
					Intent.EXTRA_TEXT,
					descEdit.getText()
							+ "\n\n"
							+ ((TextView) findViewById(R.id.txtGameContents)).getText());
			// The cancel button is relabelled only once the chooser has started. If no app takes
			// ACTION_SEND, only a toast is shown.
			try {
				startActivity(Intent.createChooser(email, "Send mail..."));
				((TextView) findViewById(R.id.btnCancel)).setText(R.string.quit);
			} catch (android.content.ActivityNotFoundException ex) {
				Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	//================================= Activity methods =======================
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reportproblem);
		
		final StringBuilder b = new StringBuilder();
		b.append("========= Phone =========\n");
		b.append("Brand: " + android.os.Build.BRAND).append("\n");
		b.append("Model: " + android.os.Build.MODEL).append("\n");
		b.append("Version inc: " + android.os.Build.VERSION.INCREMENTAL).append("\n");
		b.append("Version rel: " + android.os.Build.VERSION.RELEASE).append("\n");
		b.append("Android id: "
				+ android.provider.Settings.Secure.getString(
						getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID)).append(
				"\n");
		b.append("========== App ==========\n");
		b.append("Version: " + ChatController.appVersion).append("\n");
		b.append("Scoring Method: " + (int) BridgeApp.soloGameScoreMethod)
				.append("\n");
		b.append("Play Engine: " + BridgeApp.playEngine).append("\n");
		b.append("Bidding System: " + BridgeApp.myBidSys)
				.append("/").append(BridgeApp.oppBidSys).append("\n");
		
		b.append("========== PBN ==========\n");
		// getExtras() is used without a check, so the launching intent must carry extras; a
		// missing "game_content" key appends the text null.
		b.append(getIntent().getExtras().getString("game_content"))
				.append("\n");
		// rubber, Chicago or duplicate scoring
		if (ByteUtils.containsByte(BridgeApp.soloGameScoreMethod,
				(byte) 1,
				(byte) 2,
				(byte) 3)) {
			// A temporary SoloController is made only to read the current solo hand and is
			// released below once its text is copied.
			SoloController soloController = new SoloController((BridgeApp) getApplicationContext(), -1);
			// Only an unfinished board is exported, wrapped in a fresh PbnGame whose board holds
			// the live hand.
			if (!soloController.hand.isBoardFinished()) {
				final PbnGame logGame = new PbnGame();
				logGame.board = new Contestant();
				logGame.board.deal = soloController.hand;
				b.append("====== Persistence ======\n");
				// The PBN header lines end in CRLF while the rest of the report uses LF.
				b.append("% PBN 1.0").append("\r\n");
				b.append("% EXPORT").append("\r\n");
				b.append("%").append("\r\n");
				b.append(logGame.toPbnText(true)).append("\n");
			}
			soloController.release();
		}
		b.append("========== EOF ==========");
		
		((TextView) findViewById(R.id.txtGameContents)).setText(b.toString());
		((TextView) findViewById(R.id.txtGameContents)).setMovementMethod(new ScrollingMovementMethod());
		findViewById(R.id.btnSend).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
	}
}
