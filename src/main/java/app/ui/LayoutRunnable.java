package app.ui;

import android.view.View;
import android.widget.TableRow;

/**
 * Posted task that fits the bid table's scroll view height or scrolls it to the bottom.
 */
public final class LayoutRunnable implements Runnable
{
	public final int mode;
	public final BidTableView table;
	
	public LayoutRunnable(BidTableView table, int mode)
	{
		this.mode = mode;
		this.table = table;
	}
	
	@Override
	public final void run()
	{
		switch (mode)
		{
			case 0:
				// Mode 0 sets the scroll view to four row heights, e.g. 30px rows give 120px. Any
				// other mode scrolls to the bottom.
				if (((TableRow)table.rows.get(0)).getHeight() > 0)		// wait until it's laid out
		            table.scrollView.getLayoutParams().height = ((TableRow)table.rows.get(0)).getHeight() * 4;
				break;

			default:
				table.scrollView.fullScroll(View.FOCUS_DOWN);
				break;
		}
	}
}
