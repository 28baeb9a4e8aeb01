/*
 * Runnable that scrolls a ScrollView to the bottom when run: kind 0 targets a PlayLogView, any
 * other kind a ScoreBoardActivity.
 */
package app.ui;

import android.view.View;

import net.syribex.android.bridge.ScoreBoardActivity;

public final class ScrollToEndTask implements Runnable
{
	public final int kind;
	public final Object target;

	public ScrollToEndTask(Object target, int kind)
	{
		this.target = target;
		this.kind = kind;
	}
	@Override
	public final void run()
	{
		switch(kind) {
			case 0: {
				((PlayLogView) target).scrollView.fullScroll(View.FOCUS_DOWN);
			} break;

			default: {
				((ScoreBoardActivity)target).scrollView.fullScroll(View.FOCUS_DOWN);
			} break;
		}
	}
}
