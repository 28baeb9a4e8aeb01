package app.render;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * A {@link DialogInterface.OnKeyListener} that consumes every key except HOME,
 * preventing them from being processed normally while a dialog is in front.
 */
public final class KeyBlocker implements DialogInterface.OnKeyListener
{
	/**
	 * Consumes all keys except {@code KEYCODE_HOME}, which is passed through.
	 *
	 * @param dialog the dialog receiving the key event
	 * @param keyCode the key code of the event
	 * @param event the key event
	 * @return {@code false} for the HOME key, {@code true} (consumed) otherwise
	 */
	@Override
	public final boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event)
	{
        // Returning true marks the key as handled. BACK is among the consumed keys, so it cannot
        // dismiss the dialog.
        return keyCode != KeyEvent.KEYCODE_HOME;
    }
}
