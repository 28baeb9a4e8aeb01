/*
 * Dialog with two variants chosen by kind. The default shows the play-card layout under the
 * bidding title, with Cancel on ActionClickListener kind 0. Kind 1 also fills its Object-typed
 * fields with 13 buttons, a 13-byte card state and four suit spans, with Cancel on kind 4. Both
 * listener kinds only dismiss.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.widget.Button;

import app.render.CardImages;
import bridge.bidding.Deal2;
import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.free.bridge.R;

public final class CardPlayDialog
	extends Dialog
{
	final public Context context;
	/**
	 * Untyped, so each use must cast to what the current variant stored; stays null in the default
	 * variant.
	 */
	public Object bidButtons = null;
// ========================== General game model ==========================
	public Object cardState = null;
	public Object spans = null;
	/**
	 * @param context
	 */
	public CardPlayDialog(Context context, int kind)
	{
		super(context);
		this.bidButtons = null;
		this.cardState = null;
		this.spans = null;
		switch(kind) {
			default: {
				this.context = context;
				setContentView(R.layout.playcarddialog);
				setTitle(R.string.bid_dialog_title);
				final Button button = (Button) findViewById(R.id.playCardCancelButton);
				button.setOnClickListener(new ActionClickListener(this, 0));
			}
			break;
			case 1: {
				this.bidButtons = new Button[13];
				cardState = new byte[13];
				spans = new ImageSpan[4];
				this.context = context;
				setContentView(R.layout.playcarddialog);
				setTitle(R.string.play_card_dialog_title);
				final Button button = (Button) findViewById(R.id.playCardCancelButton);
				button.setOnClickListener(new ActionClickListener(this, 4));
				final Button[] buttons = (Button[]) this.bidButtons;
				for (int i = 0; i < buttons.length; i++)
					buttons[i] = new Button(context);
				if (!BridgeApp.suitRendering) {
					final Button check = buttons[0];
					if (check != null) {
						// Icons are 70% of a new button's default text size, and only the colored
						// version is made.
						float size = 0.7f * check.getTextSize();
						for (byte suit = 0; suit < 4; suit++) {
							if (((ImageSpan[])this.spans)[suit] == null)
								((ImageSpan[])this.spans)[suit] =
									new ImageSpan(this.context,
										CardImages.createSuitBitmap(suit, (int) size, (int) size, CardImages.suitColors[suit]),
										DynamicDrawableSpan.ALIGN_BASELINE);
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * When spans is non-null, it is read as a BidPanel, bidButtons as a Player and cardState as a
	 * Deal2. The human seat becomes the next seat to act and the minimum level follows the
	 * auction. refresh runs before updateBidState so stale buttons are disabled first.
	 */
	public void applyBid() {
		if ((BidPanel)spans == null)
			return;
		((Player)this.bidButtons).humanSeat = ((Deal2)this.cardState).nextToPlay();
		((BidPanel)spans).setMinLevel(((Deal2)this.cardState).minimumNextLevel());
		((BidPanel)spans).refresh();
		((BidPanel)spans).updateBidState();
	}
}
