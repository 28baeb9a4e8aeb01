/*
 * Shared base for game screens: it loads the table's Deal2, builds suit icons, plays a beep, shows
 * the contract line and lays out the claim dialog. onCreate must run first, because it sets app,
 * tableId, game and the beep player that the other methods use. Bid and claim input goes through
 * handleBidClick, which may ask for a second click before it calls the subclass's submitBid. Claim
 * buttons report to this activity's onClick, which subclasses override.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.render.CardImages;
import app.util.UiHelper;
import bridge.bidding.Deal2;
import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.GamePlayingView;
import net.syribex.android.free.bridge.R;

// Base activity for in-game screens. Manages sound, suit icons, claim dialog.
public abstract class GameActivity extends Activity implements View.OnClickListener {

	public static final int DEFAULT_ID = 0;

	public int tableId;

	public Deal2 game;

	public GamePlayingView playingView;

	public Button[] claimButtons;

	public Button claimCancelButton;

	public BridgeApp app;

	public MediaPlayer beepPlayer;

	public final ImageSpan[] suitSpansSmall = new ImageSpan[4];

	public final ImageSpan[] suitSpansLarge = new ImageSpan[4];

	public Dialog infoDialog = null;

	public Dialog claimDialog = null;

	/**
	 * Bid awaiting a confirming second click; -1 means none.
	 */
	public byte pendingBid = -1;

	public final void playBeep() {
		if (BridgeApp.soundOn) {
			if (beepPlayer == null) {
				return;
			}
			AudioManager audioMgr = (AudioManager) getSystemService("audio");
			// Ringer modes 0 and 1 are silent and vibrate, so no beep plays in either.
			if (audioMgr != null
					&& (audioMgr.getRingerMode() == 0 || audioMgr.getRingerMode() == 1)) {
				return;
			} else {
				// A stopped MediaPlayer must be prepared again before start.
				if (beepPlayer.isPlaying()) {
					beepPlayer.stop();
				}
				try {
					beepPlayer.prepare();
				} catch (IllegalStateException iex) {
					// prepare throws in a wrong state, so the player is replaced by a newly
					// created one, which comes back already prepared.
					beepPlayer.release();
					beepPlayer = MediaPlayer.create(this, R.raw.beep);
				} catch (Exception ex) {
					// ignore
				}
				beepPlayer.start();
			}
		}
	}

	public final void handleBidClick(byte bid) {
		if (BridgeApp.confirmClaimFlag) {
			// With confirmation on, clicking 5 stores it and shows a toast, and clicking 5 again
			// submits it and clears the pending bid. Clicking 4 instead of the second 5 replaces
			// the pending value.
			if (pendingBid == bid) {
				pendingBid = -1;
				submitBid(bid);
			} else {
				pendingBid = bid;
				Toast.makeText(this, "Click once more to confirm " + bid + " trick(s).",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			submitBid(bid);
		}
	}

	public final void showClaimDialog(int trickCount) {
		if (claimDialog == null) {
			claimDialog = new Dialog(this);
			claimDialog.setContentView(R.layout.claimdialog);
			claimDialog.setTitle(app.getString(R.string.claim_dialog_title));
			claimCancelButton = (Button) claimDialog.findViewById(R.id.claimButtonCancel);
			claimCancelButton.setOnClickListener(this);
			UiHelper.applyScalingToDialog(claimDialog);
			int i = 0;
			// Fourteen buttons labelled 0 to 13 are built once and reused, so trickCount must not
			// exceed 13.
			claimButtons = new Button[14];
			while (i < claimButtons.length) {
				claimButtons[i] = new Button(this);
				claimButtons[i].setText(Integer.toString(i));
				claimButtons[i].setOnClickListener(this);
				UiHelper.applyTextSizeIfDefault(claimButtons[i], BridgeApp.defaultTextSize, false);
				i++;
			}
		}
		LinearLayout buttonWrapper = (LinearLayout) claimDialog.findViewById(R.id.claimButtonsLayout);
		// Buttons are detached from the old rows first, because a view that still has a parent
		// cannot be added to another.
		for (int k = 0; k < buttonWrapper.getChildCount(); k++) {
			((LinearLayout) buttonWrapper.getChildAt(k)).removeAllViews();
		}
		buttonWrapper.removeAllViews();
		// Four columns when orientation is 0, five otherwise.
		int columns = UiHelper.getScreenOrientation(this) == 0 ? 4 : 5;
		LinearLayout currentRow = null;
		for (int trick = trickCount; trick >= 0; trick--) {
			if (trick == trickCount
					|| (columns - 1 + (trickCount - trick)) % columns == 0) {
				currentRow = new LinearLayout(this);
				buttonWrapper.addView(currentRow);
			}
			currentRow.addView(claimButtons[trick]);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) claimButtons[trick].getLayoutParams();
			params.width = 0;
			params.weight = 1.0F;
			claimButtons[trick].setLayoutParams(params);
			if (trick == 0) {
				// Fill the last row with invisible buttons so the real ones keep their width
				int padding = columns - trickCount % columns;
				if (padding < columns) {
					Button[] ghostButtons = new Button[padding];
					int p = 0;
					while (p < padding) {
						ghostButtons[p] = new Button(this);
						currentRow.addView(ghostButtons[p]);
						// Visibility 4 is INVISIBLE, which keeps the button's layout space.
						ghostButtons[p].setVisibility(4);
						LinearLayout.LayoutParams ghostParams = (LinearLayout.LayoutParams) ghostButtons[p].getLayoutParams();
						ghostParams.width = 0;
						ghostParams.weight = 1.0F;
						ghostButtons[p].setLayoutParams(ghostParams);
						p++;
					}
				}
			}
		}
	}

	public final void updateGameInfo() {
		if (game != null && app.seatPlayers[tableId] != null) {
			TextView infoText = (TextView) findViewById(R.id.playingGameInfo);
			if (infoText != null) {
				SpannableStringBuilder sb = new SpannableStringBuilder();
				// Both -1 and 99 show as All Pass.
				if (game.contract == -1) {
					sb.append("All Pass");
				} else if (game.contract == 99) {
					sb.append("All Pass");
				} else {
					sb.append(Byte.toString(Deal2.levelOf(game.contract)));
					sb.append(Deal2.SUIT_SYMBOLS[Deal2.strainOf(game.contract)]);
					if (Deal2.isSuitBid(game.contract)) {
						byte suit = Deal2.strainOf(game.contract);
						if (BridgeApp.suitRendering) {
							// Range 1 to 2 is the strain symbol after the single level character.
							// The prefix inserted later shifts the span along with the text.
							sb.setSpan(new ForegroundColorSpan(CardImages.suitColors[suit]),
									1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else {
							sb.setSpan(suitSpansSmall[suit], 1, 2,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
					// Modifier 97 adds X and 98 adds XX; any other value adds nothing.
					if (game.contractModifier == 97) {
						sb.append("X");
					} else if (game.contractModifier == 98) {
						sb.append("XX");
					}
				}
				sb.insert(0, getString(R.string.contract) + ": ");
				// The display width in pixels picks the long or the short declarer label.
				if (getWindowManager().getDefaultDisplay().getWidth() > 350) {
					sb.append("  Declarer: ");
				} else {
					sb.append("  By: ");
				}
				if (game.declarer == -1) {
					sb.append("N/A");
				} else {
					sb.append(Deal2.DIRECTIONS[game.declarer]);
				}
				// humanSeat % 2 picks our side's index, and the next value picks the other side;
				// for example, seat 3 gives We index 1 and They index 0.
				sb.append("   We: "
						+ (int) game.trickCounts[(app.seatPlayers[tableId].humanSeat) % 2]
						+ " They: "
						+ (int) game.trickCounts[((app.seatPlayers[tableId].humanSeat) + 1) % 2]);
				infoText.setText(sb);
				UiHelper.applyTextSizeIfDefault(infoText, BridgeApp.titleTextSize, false);
			}
		}
	}

	public abstract void submitBid(byte bid);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		beepPlayer = MediaPlayer.create(this, R.raw.beep);
		app = (BridgeApp) getApplicationContext();
		Bundle extras = getIntent().getExtras();
		if (!BridgeApp.suitRendering) {
			// Icons are built only when suits are drawn as images, at 80% of the title and body
			// text sizes in pixels.
			float iconSize = UiHelper.spToPx(BridgeApp.titleTextSize, this) * 0.8F;
			float bodySize = UiHelper.spToPx(BridgeApp.defaultTextSize, this) * 0.8F;
			byte s = 0;
			while (s < 4) {
				if (suitSpansSmall[s] == null) {
					int iconPx = (int) iconSize;
					Bitmap icon = CardImages.createSuitBitmap(s, iconPx, iconPx, CardImages.suitColors[s]);
					suitSpansSmall[s] = new ImageSpan(this, icon, ImageSpan.ALIGN_BASELINE);
				}
				if (suitSpansLarge[s] == null) {
					int bodyPx = (int) bodySize;
					Bitmap icon = CardImages.createSuitBitmap(s, bodyPx, bodyPx, CardImages.suitColors[s]);
					suitSpansLarge[s] = new ImageSpan(this, icon, ImageSpan.ALIGN_BASELINE);
				}
				s = (byte) (s + 1);
			}
		}
		try {
			tableId = extras.getInt("id");
		} catch (Exception npex) {
			npex.printStackTrace();
		}
		try {
			game = app.seatPlayers[tableId].hand;
		} catch (Exception npex) {
			npex.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		// dispatched by subclasses
	}

}
