/*
 * One dialog class with two layouts chosen by kind. Kind 1 shows the four cards of one trick
 * through showTurnCards; any other kind shows a scrollable play log built from a PlayLogView. Both
 * OK buttons use ActionClickListener kinds, 9 and 5, that only dismiss. content holds the
 * PlayLogView in the log variant and is replaced by the player's hand when showTurnCards runs.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.render.CardImages;
import app.util.UiHelper;
import bridge.bidding.Deal2;
import net.syribex.android.free.bridge.R;

/**
 * Play log or turn cards dialog.
 */
public final class PlayDialog
	extends Dialog
{
// ========================== General game model ==========================
	public Object content = null;
	/**
	 * @param context
	 */
	public PlayDialog(Context context, int kind)
	{
		super(context);
		switch(kind) {
			case 1: {
				setContentView(R.layout.turncardsdialog);
				setTitle(R.string.turncards_dialog_title);
				final Button button = (Button)findViewById(R.id.turnCardsDialogButtonOK);
				button.setOnClickListener(new ActionClickListener(this, 9));
			}
			break;
			// Only the play-log variant gets the dialog scaling.
			default: {
				setContentView(R.layout.playlogdialog);
				setTitle(R.string.play_log);
				final Button button = (Button)findViewById(R.id.playLogDialogButtonOK);
				button.setOnClickListener(new ActionClickListener(this, 5));

				UiHelper.applyScalingToDialog(this);


				content = new PlayLogView(context, true);
				float screenHeight = (float)context.getResources().getDisplayMetrics().heightPixels;
				// The log's scroll area is fixed at one third of the screen height, e.g. 1920 px
				// gives 640.
				final float size = (screenHeight * 1.f / 3.f);
				if((PlayLogView)this.content != null && ((PlayLogView)this.content).scrollView != null)
					((PlayLogView)this.content).scrollView.getLayoutParams().height = (int)size;
				final LinearLayout playView = (LinearLayout)findViewById(R.id.playLogDialogPlayView);
				playView.addView(((PlayLogView)content).rootLayout);
			}
			break;
		}
	}

	/**
	 * Rounds outside 0 to 12, or not yet reached, leave the views unchanged, though content is
	 * still replaced. currentRound() must exceed round, so round 3 shows only once currentRound()
	 * is 4 or more.
	 */
	public void showTurnCards(Player view, byte round) {
		this.content = view.hand;
		if(round >= 0 && round <= 12 && ((Deal2)this.content).currentRound() > round) {
			// rightSeats maps each of the four slots to a seat. A slot's seat letter is red when
			// that seat led the trick.
			byte seat0 = view.rightSeats[0];
			ImageView img = (ImageView)findViewById(R.id.turnCardsDialogCard0);
			// Each slot shows the card its seat played in that round and the first letter of the
			// seat's direction. The same steps repeat for slots 1 to 3.
			img.setImageResource(CardImages.cardResIds[((Deal2)this.content).playedCardAt(seat0, round)]);
			TextView dir = (TextView) findViewById(R.id.turnCardsDialogSeat0);
			dir.setText(Deal2.DIRECTIONS[seat0].substring(0, 1));
			if (((Deal2)this.content).trickLeader(round) == seat0)
				dir.setTextColor(Color.RED);
			else
				dir.setTextColor(Color.BLACK);

			byte seat1 = view.rightSeats[1];
			img = (ImageView)findViewById(R.id.turnCardsDialogCard1);
			img.setImageResource(CardImages.cardResIds[((Deal2)this.content).playedCardAt(seat1, round)]);
			dir = (TextView) findViewById(R.id.turnCardsDialogSeat1);
			dir.setText(Deal2.DIRECTIONS[seat1].substring(0, 1));
			if (((Deal2)this.content).trickLeader(round) == seat1)
				dir.setTextColor(Color.RED);
			else
				dir.setTextColor(Color.BLACK);

			byte seat2 = view.rightSeats[2];
			img = (ImageView)findViewById(R.id.turnCardsDialogCard2);
			img.setImageResource(CardImages.cardResIds[((Deal2)this.content).playedCardAt(seat2, round)]);
			dir = (TextView) findViewById(R.id.turnCardsDialogSeat2);
			dir.setText(Deal2.DIRECTIONS[seat2].substring(0, 1));
			if (((Deal2)this.content).trickLeader(round) == seat2)
				dir.setTextColor(Color.RED);
			else
				dir.setTextColor(Color.BLACK);

			byte seat3 = view.rightSeats[3];
			img = (ImageView)findViewById(R.id.turnCardsDialogCard3);
			img.setImageResource(CardImages.cardResIds[((Deal2)this.content).playedCardAt(seat3, round)]);
			dir = (TextView) findViewById(R.id.turnCardsDialogSeat3);
			dir.setText(Deal2.DIRECTIONS[seat3].substring(0, 1));
			if (((Deal2)this.content).trickLeader(round) == seat3)
				dir.setTextColor(Color.RED);
			else
				dir.setTextColor(Color.BLACK);
		}
	}
}
