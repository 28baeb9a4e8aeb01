/*
 * Resizes the bid-button scroll view of a BidPanel so that it shows 3.1 rows of buttons, measured
 * from the first child of the scroll view's content box. Mode 0 resizes only the scroll view. Any
 * other mode also gives the panel's second child the same height. Nothing changes until the first
 * row has a nonzero height.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.ScrollView;

import net.syribex.android.free.bridge.R;

public final class BidScrollLayoutTask implements Runnable
{
	public final int mode;
	public final BidPanel bidButtons;
		
	public BidScrollLayoutTask(BidPanel bidButtons, int mode)
	{
	    this.mode = mode;
	    this.bidButtons = bidButtons;
	}

	@Override
	public final void run()
	{
		BidPanel bp = bidButtons;
		switch (mode)
		{
		case 0:  
			ScrollView bidBtnScrollView;
			LinearLayout buttonBox;
			bidBtnScrollView = (ScrollView) bp.panel.findViewById(R.id.bidButtonsScrollView);
			if (bidBtnScrollView != null)
			{
				buttonBox = (LinearLayout)bidBtnScrollView.getChildAt(0);
				// A row height of 0 means layout has not measured the buttons yet, so the task
				// does nothing and the view keeps its current size.
				if (buttonBox.getChildAt(0).getHeight() > 0)
				{
					LinearLayout.LayoutParams lpScrollView = (LinearLayout.LayoutParams) bidBtnScrollView.getLayoutParams(); 
					// For example, a 40 px row gives (int)(40 × 3.1) = 124 px: three full rows
					// plus a sliver of a fourth, which hints that the list scrolls.
					lpScrollView.height = (int)((float)buttonBox.getChildAt(0).getHeight() * 3.1f);
					bidBtnScrollView.setLayoutParams(lpScrollView);
					bp.panel.invalidate();
				}
			}
			break;
			
		default:
			bidBtnScrollView = (ScrollView) bp.panel.findViewById(R.id.bidButtonsScrollView);
			if (bidBtnScrollView != null)
			{
				buttonBox = (LinearLayout)bidBtnScrollView.getChildAt(0);
				if (buttonBox.getChildAt(0).getHeight() > 0)
				{
					LinearLayout.LayoutParams lpScrollView = (LinearLayout.LayoutParams) bidBtnScrollView.getLayoutParams(); 
					lpScrollView.height = (int)((float)buttonBox.getChildAt(0).getHeight() * 3.1f);
					bidBtnScrollView.setLayoutParams(lpScrollView);
					// Child 1 of the panel is made as tall as the scroll view so the two stay
					// aligned.
					LinearLayout.LayoutParams lpBtnView = (LinearLayout.LayoutParams) bp.panel.getChildAt(1).getLayoutParams();
					lpBtnView.height = (int)((float)buttonBox.getChildAt(0).getHeight() * 3.1f);
					bp.panel.getChildAt(1).setLayoutParams(lpBtnView);
					bp.panel.invalidate();
				}
			}
			break;
		}
	}

}
