/*
 * Closes or leaves open the dialog whose button was pressed, chosen only by the action code given
 * at construction; the button index is not read.
 */
package app.ui;

import android.content.DialogInterface;

/**
 * Click listener for simple alert buttons.
 */
public final class ButtonClickListener implements DialogInterface.OnClickListener
{
	public final int action;
	
	public ButtonClickListener(int action)
	{
		this.action = action;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Codes 1 and 2 cancel, which also runs the dialog's cancel listener; codes 9, 11 and 12
		// leave the dialog open; code 10 and codes 0 and 3 to 8 dismiss. Any other code dismisses,
		// then falls through to the return of 11 and 12.
		switch (action)
		{
			case 0:
				dialog.dismiss();
				return;
				
			case 1:
				dialog.cancel();
				return;
				
			case 2:
				dialog.cancel();
				return;
				
			case 3:
				dialog.dismiss();
				return;
				
			case 4:
				dialog.dismiss();
				return;
				
			case 5:
				dialog.dismiss();
				return;
				
			case 6:
				dialog.dismiss();
				return;
				
			case 7:
				dialog.dismiss();
				return;
			
			case 8:
				dialog.dismiss();
				return;
				
			case 9:
				break;
				
			case 10:
				dialog.dismiss();
				break;

			default:
				dialog.dismiss();
			// 11 and 12 leave the dialog as it is
			case 11:
			case 12:
				return;
		}
	}
	
	private final void dismissDialog(DialogInterface dialog, int which)
	{
	}
	
	private final void cancelDialog(DialogInterface dialog, int which)
	{
	}
	
	private final void confirmDialog(DialogInterface dialog, int which)
	{
	}
}
