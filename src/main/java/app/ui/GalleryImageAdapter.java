/*
 * Supplies image cells for a Gallery in one of two modes chosen by kind. Kind 0 shows the game
 * builder's playable cards. It reads the activity's playCards list on every call and falls back to
 * one placeholder when that list is empty or the board is finished. Any other kind shows ten
 * card-back choices for the settings screen. getCount, getItem and getView all repeat the same
 * empty-or-finished test, so a count of 1 lines up with the null item and the no_card image.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import app.render.CardImages;
import app.util.UiHelper;
import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.GameBuilderActivity;
import net.syribex.android.bridge.UISettingsActivity;
import net.syribex.android.free.bridge.R;

public final class GalleryImageAdapter extends BaseAdapter {
	/**
	 * Mode selector: 0 casts activity to GameBuilderActivity and any other value casts it to
	 * UISettingsActivity, so the activity passed in must match the kind.
	 */
	public final int kind;
	public final Activity activity;

	public GalleryImageAdapter(Activity activity, int kind) {
		super();
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final int getCount() {
		switch (kind) {
		case 0:{
			final GameBuilderActivity activity = (GameBuilderActivity)this.activity;
			if ((activity).playCards.size() == 0 || activity.state.currentGame.board.deal.isBoardFinished())
				return 1;
			return (activity).playCards.size();
		}
		default:{
			String devId = BridgeApp.devId;
			// The count is fixed at ten, and getView indexes cardBackDrawables by position, so
			// that array needs at least ten entries.
			return 10;	
		}
		}
	}

	@Override
	public final Object getItem(int position) {
		switch (kind) {
		case 0:{
			final GameBuilderActivity activity = (GameBuilderActivity)this.activity;
			if ((activity).playCards.size() == 0 || activity.state.currentGame.board.deal.isBoardFinished())
				return null;
			return (activity).playCards.get(position);
		}
		default:
			return position;
		}
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		switch (kind) {
		case 0:{
			final GameBuilderActivity activity = (GameBuilderActivity)this.activity;
			ImageView imageView = new ImageView(activity);
			if ((activity).playCards.size() == 0 || activity.state.currentGame.board.deal.isBoardFinished())
				imageView.setImageResource(R.drawable.no_card);
			else {
				// Each play card is a Byte used directly as an index into cardResIds; for example,
				// byte 12 shows cardResIds[12].
				imageView.setImageResource(CardImages.cardResIds[((Byte) (activity).playCards.get(position)).byteValue()]);
			}
			// Every card cell gets the fixed CardImages size, and FIT_XY stretches the image to
			// fill exactly that box.
			imageView.setLayoutParams(new Gallery.LayoutParams(CardImages.cardWidth, CardImages.cardHeight));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			return imageView;
		}
		default:
		{
			final UISettingsActivity activity = (UISettingsActivity)this.activity;
			ImageView imageView = new ImageView(activity);
			imageView.setImageResource(BridgeApp.cardBackDrawables[position]);
			// Both sides are converted from 64 dp, so the card backs keep the same physical size
			// on screens of different density.
			imageView.setLayoutParams(new Gallery.LayoutParams(UiHelper.dpToPx(64.0F,activity),UiHelper.dpToPx(64.0F,activity)));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			return imageView;	
		}
		}
	}

}
