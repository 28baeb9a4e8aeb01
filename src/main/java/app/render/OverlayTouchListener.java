package app.render;

import android.view.MotionEvent;
import android.view.View;

/**
 * A {@link View.OnTouchListener} for the {@link LoadingOverlay} container that consumes every
 * touch, so the views below the overlay get none while it is visible.
 */
public final class OverlayTouchListener implements View.OnTouchListener
{
	@Override
	public final boolean onTouch (View view, MotionEvent event)
	{
		return true;
	}
}
