/*
 * Dialog click handler whose mode picks the action: mode 0 finishes the activity and ends the
 * process, and any other mode starts a BackgroundTask built with this listener and mode 2.
 */
package app.ui;

import android.content.DialogInterface;

import net.syribex.android.bridge.MainActivity;

public final class ExitClickListener implements DialogInterface.OnClickListener
{
	public final int mode;
	public final MainActivity activity;

	public ExitClickListener(final MainActivity activity, int mode)
	{
		this.mode = mode;
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final android.content.DialogInterface dialog, final int which)
	{
		switch (mode)
		{
		case 0:
			activity.finish();
			System.exit(0);
			break;
			
		default:
			new BackgroundTask(this, 2).start();
		}
	}
}
