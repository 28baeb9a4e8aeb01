/*
 * Routes the OK, Cancel and callback clicks of many screens through one listener class. The
 * constructor stores a target object and an integer kind. onClick casts the target to the type
 * that kind expects, then closes or updates it. Each case casts without checking, so a target of
 * the wrong type throws ClassCastException. Any kind not listed falls to the default case, which
 * treats the target as a FileExplorerDialog.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import app.render.FileExplorerDialog;
import net.syribex.android.bridge.GameBuilderActivity;
import net.syribex.android.bridge.RecordBrowserActivity;
import net.syribex.android.bridge.SolopActivity;
import net.syribex.android.bridge.SplashScreen;
import net.syribex.android.bridge.lorvedex.LorveDexMainActivity;
import net.syribex.android.free.bridge.R;

public final class ActionClickListener implements View.OnClickListener
{
	/**
	 * Object the click acts on; its runtime type must be the one its kind selects in onClick.
	 */
	public final Object target;
// 0: CardPlayDialog
// 1: BidDialog
// 2: DupPairDialog
// 3: File explorer of GameBuilderActivity
// 4: CardPlayDialog
// 5: PlayDialog (play log)
// 6: RecordBrowserActivity: importRecords(o).
// 7: SolopActivity callback
// 8: SplashScreen: stop waiting.
// 9: PlayDialog (turn cards)
// 10: LorveDexMainActivity callback.
// other: FileExplorerDialog
	public final int kind;

	/**
	 * Constructor.
	 * @param target
	 */
	public ActionClickListener(final Object target, int kind)
	{
		super();
		this.kind = kind;
		this.target = target;
	}
	@Override
	public final void onClick(final View dialog)
	{
		// The clicked view passed in is never read; only the stored target and kind decide what
		// happens.
		switch(kind) {
			// Kinds 4 and 0 share a case because CardPlayDialog creates both: 4 for its kind 1
			// variant, 0 for its default.
			case 4:
			case 0: {
				final CardPlayDialog target = (CardPlayDialog) this.target;
				target.dismiss();
			}
			break;
			case 1:
			{
				final BidDialog target = (BidDialog)this.target;
				target.dismiss();
			}
			break;
			case 5:
			{
				final PlayDialog target = (PlayDialog)this.target;
				target.dismiss();
			}
			break;
			case 2: {
				final DupPairDialog target = (DupPairDialog) this.target;
				target.dismiss();
				target.release();
			}
			break;
			case 3: {
				final GameBuilderActivity target = (GameBuilderActivity) this.target;
				// The file is imported first. Only when that succeeds is the name typed in the
				// explorer's file field saved and the set layout shown. The explorer closes either
				// way.
				final boolean ok = target.importFile(target.fileExplorer.getFullPath());
				if (ok) {
					target.state.setName = ((EditText) target.fileExplorer.findViewById(R.id.txtFileExplorerDialogFile)).getText().toString();
					target.showLayout(R.layout.gamebuilderset);
					target.refreshGameSet();
				}
				target.fileExplorer.dismiss();
			}
			break;
			case 6: {
				final RecordBrowserActivity target = (RecordBrowserActivity)this.target;
				final String fileName = target.fileDialog.getFullPath();
				try
				{
					target.importRecords(RecordBrowserActivity.readFile(new File(fileName)));
				}
				catch(Exception e)
				{
					// A read or import failure shows a short toast instead of propagating, and the
					// file dialog below still closes.
					Toast.makeText(target, "Could not read file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
				target.fileDialog.dismiss();
				break;
			}
			case 7: {
				((SolopActivity) this.target).tsfDialog.dismiss();
			}
			break;
			case 8: {
				((SplashScreen) this.target).waiting = false;
			}
			break;
			case 9: {
				((PlayDialog) this.target).dismiss();
				break;
			}
			case 10: {
				LorveDexMainActivity target = (LorveDexMainActivity) this.target;
				target.tournamentDialog.dismiss();
				// Clearing the field after dismissing leaves the activity with no reference to the
				// closed dialog.
				target.tournamentDialog = null;
			} break;
			default: {
				((FileExplorerDialog) this.target).dismiss();
			}
			break;
		}
	}
}
