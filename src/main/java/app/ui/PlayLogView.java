/*
 * Shows the cards played in a deal as a table with a trick-number column and one column per seat,
 * placed in a scroll view in compact mode or a plain container otherwise. The constructor inflates
 * the layout, builds four pooled rows and, when suit rendering is off, suit icons sized from the
 * first cell. refresh clears every pooled cell and rewrites them from auction, adding rows as
 * tricks appear. Rows taken off the table stay in rows for reuse.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.LinkedList;

import bridge.bidding.Deal2;
import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.free.bridge.R;
import app.render.CardImages;
import app.util.UiHelper;

/**
 * View for showing the play log, either inside a scroll view (compact mode) or in a 
 * non-scroll container, with one column per seat.
 */
public final class PlayLogView
{
    public Context context = null;
    public Deal2 auction = null;
    public final boolean compactMode;
    public LinearLayout rootLayout = null;       // main layout
    public ScrollView scrollView = null;       // scroll view only when compact mode is active
    public TableLayout table = null;           // play log
    /**
     * The first table.getChildCount() entries are shown; the rest are cleared spares.
     */
    public final LinkedList rows = new LinkedList();        // data-cell table rows currently in display
    public final ImageSpan[] suitIcons = new ImageSpan[4];
    
    public PlayLogView(Context context, boolean compactMode)
    {
        this.context = context;
        this.compactMode = compactMode;
        
        // main layout
        LayoutInflater inflater = (LayoutInflater)context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootLayout = (LinearLayout)inflater.inflate(R.layout.playlogview, null);
        
        // header row
        TableRow table_header = (TableRow)rootLayout.findViewById(R.id.playLogViewCellsHeader);
        
        // scroll view only for compact mode
        scrollView = (ScrollView)rootLayout.findViewById(R.id.playLogViewCellScrollView);
        LinearLayout nonscroll = (LinearLayout)rootLayout.findViewById(R.id.playLogVIewNonScrollContainer);
        if (!compactMode)
        {
            scrollView.setVisibility(View.GONE);
            nonscroll.setVisibility(View.VISIBLE);
        }
                
        // main data-cell table
        table = new TableLayout(context);
        table.setLayoutParams(new TableLayout.LayoutParams(
                new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT)));
        table.setBackgroundColor(Color.BLACK);
        table.removeAllViews();
        if (compactMode)
            scrollView.addView(table);      // compact: scrollable view
        else
            nonscroll.addView(table);			// non-scroll
        // initial 4 rows
        setRowCount(4);
        table.setStretchAllColumns(true);
        UiHelper.applyScaling(table_header);
        
        // prepare suit icons for quick reference
        // not used when suit-rendering is set, since we use colors only
        if (!BridgeApp.suitRendering)
        {
			// The cell exists because four rows were just built; icons are 70% of its text size in
			// pixels, so 30px text gives 21px bitmaps.
			TextView tv = getCell((byte)0, (byte)0);
			float suitBitmapSize = tv.getTextSize()*0.7f;
			
			for (byte suit=0; suit<4; suit++)
			{
				if (suitIcons[suit] == null)
				{
					suitIcons[suit] = new ImageSpan(context, 
							CardImages.createSuitBitmap(suit, (int)suitBitmapSize, (int)suitBitmapSize, CardImages.suitColors[suit]),
							ImageSpan.ALIGN_BASELINE);
				}
			}
        }
    }
    
    /**
     * Checks the row against the pool rather than the rows shown, so a spare row's cell can be
     * returned; col is not checked.
     */
    public final TextView getCell(byte row, byte col)
    {
        if (row >= rows.size())
            return null;
        
        TableRow tr = (TableRow)rows.get(row);
        ViewGroup vg = tr;
        return (TextView)vg.getChildAt(col);
    }
    
    /**
     * Rebuilds the play log cells from the current deal.
     */
    public final void refresh()
    {
    	// Every pooled cell is cleared, spares included, before the log is rebuilt.
    	setRowCount(4);
    	
    	// clear all existing data
    	for (int i=0; i<rows.size(); i++)
    	{
    		TableRow tr = (TableRow)rows.get(i);
    		ViewGroup vg = tr;
    		
    		for (int j=0; j<5; j++)
    		{
    			TextView tv = (TextView)vg.getChildAt(j);
    			tv.setText("");
    		}
    	}
    	
    	// With no deal or no card played yet, the table stays empty.
    	if (auction == null || auction.playIndex == -1)
    		return;
    	
		// Columns 1 to 4 hold seats 0 to 3; column 0 holds the trick number.
		byte maxRound = auction.currentRound();
		for (int round_index=0; round_index<=maxRound; round_index++)
			for (int column=1; column<5; column++)
			{
				if (round_index<0 || round_index>=13 ||
						column<0 || column>=5)
				{
					continue;
				}
				
				// a pending claim is shown in the current player's cell
				boolean claimRule = auction.isBoardFinished() &&
						auction.contract != 99 &&
						auction.currentRound() == round_index &&
						auction.currentPlayer() == (column-1);
				// A cell is filled when its seat played in that trick, or when it shows a claim.
				if (auction.playedCardAt((byte)(column-1), (byte)round_index) != -1 || claimRule)
				{
					// Rows are added up to the trick being drawn, so a fifth trick brings a fifth
					// row.
					if (table.getChildCount() <= round_index)
						setRowCount(round_index+1);

					TextView tv = getCell((byte)round_index, (byte)column);
					if (tv != null)
					{
						if (claimRule)
						{
							// The count shown comes from claimCounts at index declarer % 2.
							tv.setText("Claim" + (int)auction.claimCounts[(byte)(auction.declarer%2)]);
						}
						else
						{
							// ">" marks the seat that led the trick and "*" the winner of a
							// finished trick; a leader who also won shows as ">" + card + "*".
							String lead = (auction.trickLeader((byte)round_index) == (column-1)) ? ">" : "";
							String star = auction.currentRound() > round_index &&
									auction.trickWinnerSeat((byte)round_index) == (column-1) ? "*" : "";
							tv.setText(BridgeApp.colorSuitSymbols(lead +
									Deal2.cardName(auction.playedCardAt((byte)(column-1), (byte)round_index)) + 
									star, suitIcons));
						}
						
						// The trick number is shown 1-based, so trick index 0 reads "1.".
						tv = getCell((byte)round_index, (byte)0);
						tv.setText(Integer.toString(round_index+1) + ".");
					}
				}
			}
    	
    	scrollView.fullScroll(View.FOCUS_DOWN);
    }
    
    /**
     * Shrinking removes rows from the end and clears their five cells but keeps them pooled;
     * growing re-adds pooled rows and builds new ones only when the pool runs out, scaling each
     * new row once.
     */
    public final void setRowCount(int rowCount)
    {
    	int table_row_count = table.getChildCount();
    	if (table_row_count > rowCount)
    	{
    		// remove surplus rows and clear their cells
    		for (int i=table_row_count-1; i>=rowCount; i--)
    		{
    			TableRow table_row = (TableRow)rows.get(i);
    			table.removeView(table_row);
    			// and clear all cells
    			ViewGroup vg = table_row;
    			for (int j=0; j<5; j++)
    			{
    				TextView tv = (TextView)vg.getChildAt(j);
    				tv.setText("");
    			}
    		}
    	}
    	else if (table_row_count < rowCount)
    	{
    		Context context_backup = context;
    		
    		for (int i=table_row_count; i<rowCount; i++)
    		{
    			if (rows.size() <= i)
    			{
    				TableRow table_row = new TableRow(context_backup);
                    TableRow.LayoutParams params = new TableRow.LayoutParams();
                    params.setMargins(0, 0, 0, 1);
    				
    				for (int j=0; j<5; j++)
    				{
    					TextView cell = new TextView(context_backup);
    					cell.setText("");
    					cell.setPadding(0, 1, 0, 1);
    					cell.setBackgroundColor(Color.WHITE);
    					cell.setTextColor(Color.BLACK);
    					cell.setGravity(Gravity.CENTER);
    			    	table_row.addView(cell, params);
    				}
    				
    				UiHelper.applyScaling(table_row);
    				rows.add(table_row);
    			}

    			table.addView((View)rows.get(i));
    		}
    	}
    }
}
