/*
 * Draws a bridge auction as a grid of four seat columns under a header row, either inside a scroll
 * view or in a plain container. Both constructors call layoutTable, which builds suit icons, the
 * cell table and its text size; refresh then rebuilds headers, rows and bids, and updateBids
 * paints calls from the Deal2 history. Row views are pooled in rows and only added to or removed
 * from the table, so row objects are reused. Height fitting and scrolling are posted as
 * LayoutRunnable tasks so that they run after layout.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
 * Bridge bidding table
 */
public final class BidTableView
{
    public Context context = null;
    public Player player = null;
    public Deal2 bidding = null;
    public LinearLayout layout = null;       // main layout
    public TableRow headerRow = null;          // seat names
    public ScrollView scrollView = null;       // scroll container of the table
    public TableLayout table = null;           // real data-cell table
    /**
     * The first table.getChildCount() entries are the rows on screen, in table order; entries
     * beyond that are cleared spares kept for reuse.
     */
    public final LinkedList rows = new LinkedList();        // data-cell table rows currently in display  
    /**
     * updateBids starts painting at lastIndex+1; clearRows sets it back to -1 so the next update
     * paints from the first call.
     */
    public byte lastIndex = -1;
    public boolean useScroll = true;
    public LinearLayout nonScrollContainer = null;
    /**
     * Seat shown in header column 0; column c shows seat (seatOffset + c) % 4, so offset 2 puts
     * seat 2 in column 0, seat 3 in column 1 and seat 0 in column 2.
     */
    public byte seatOffset = 0;
    
    // text size in sp; the scroll view height is scaled with it as well
    public float textSize = 0f;
    
    // STATIC FIELD: table height in DP
    public static float heightDp = 115f;

    /**
     * One span per suit 0 to 3, built only when suit rendering is off, and placed over the suit
     * symbol in bid cells.
     */
    public final ImageSpan[] suitIcons = new ImageSpan[4];

    /**
     * Uses views supplied by the caller; layout and nonScrollContainer stay null and useScroll
     * keeps its default true, so the table goes into the given scroll view.
     */
    public BidTableView(Context context, TableRow headerRow, ScrollView scrollView)
    {
        this.context = context;
        this.headerRow = headerRow;
        this.scrollView = scrollView;
        layoutTable();
    }

    public BidTableView(Context context, boolean useScroll)
    {
        this.context = context;
        this.useScroll = useScroll;
        
        // main layout
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = (LinearLayout)inflater.inflate(R.layout.bidview, null);
        headerRow = (TableRow)layout.findViewById(R.id.bidViewCellsHeader);
        scrollView = (ScrollView)layout.findViewById(R.id.bidViewCellScrollView);
        nonScrollContainer = (LinearLayout)layout.findViewById(R.id.bidVIewNonScrollContainer);
        // Without scrolling, the plain container replaces the scroll view, and the table grows by
        // rows instead.
        if (!useScroll)
        {
            scrollView.setVisibility(View.GONE);
            nonScrollContainer.setVisibility(View.VISIBLE);
        }
        layoutTable();
    }

    /**
     * Clears spare pooled rows as well as the ones shown.
     */
    public final void clearRows()
    {
        for (int r=0; r<rows.size(); r++)
        {
            TableRow tr = (TableRow)rows.get(r);
            clearRow(tr);
        }
        
        lastIndex = -1;
    }
    
    /**
     * Expects four TextView children; text size is applied again because it may have changed since
     * the row was built.
     */
    public final void clearRow(TableRow tr)
    {
        for (int c=0; c<4; c++)
        {
            TextView tv = (TextView)tr.getChildAt(c);
            
            if (textSize > 0)
            {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }
            
            tv.setText(" ");
        }
    }
    
    // reset
    public final void refresh()
    {
        // in solo play the table is rotated to the human seat
        if (player instanceof SoloController)
        {
            seatOffset = player.humanSeat;
        }
        
        updateNames();
        // Returning to four rows before clearing gives updateBids a fixed base to grow from.
        setRowCount(4);
        clearRows();
        updateBids();
        adjustHeight();
    }
    
    public final void layoutTable()
    {
        // prepare suit icons for quick reference
        // when suit rendering is set, these won't be used
        if (!BridgeApp.suitRendering)
        {
	        // Icons are sized at 90% of the bidding text size in pixels, so 40px text gives 36px
	        // bitmaps. Icons already built are kept, so a later text size change does not resize
	        // them.
	        float spBiddingTextSize = UiHelper.spToPx(BridgeApp.biddingTextSize > 0 ? BridgeApp.biddingTextSize :
	            UiHelper.getDefaultTextSizeSp(context), context);
			float suitBitmapSize = spBiddingTextSize*0.9f;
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
        
        // main data-cell table
        table = new TableLayout(context);
        table.setLayoutParams(new TableLayout.LayoutParams(
                new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT)));
        table.setBackgroundColor(Color.BLACK);
        
        // removeAllViews drops the table from any earlier layoutTable call before the new one is
        // added.
        if (useScroll)
        {
            scrollView.removeAllViews();
            scrollView.addView(table);
        }
        else
        {
            nonScrollContainer.removeAllViews();
            nonScrollContainer.addView(table);
        }

        // remember height in display-independent pixel value
        int pxHeight = scrollView.getLayoutParams().height;
        float density = context.getResources().getDisplayMetrics().density;
        // The height is turned into dp so it can be rescaled; example: 230px at density 2 gives
        // 115dp. A non-positive density takes the pixel value as is.
        heightDp = (density <= 0) ? pxHeight : pxHeight / density;
        
        // text size
        textSize = BridgeApp.biddingTextSize > 0 ? BridgeApp.biddingTextSize : 
            UiHelper.getDefaultTextSizeSp(context);
        UiHelper.applyTextSizeRecursive(layout, textSize, false);
        
        // scale the scroll view height with the text size
        if (useScroll)
        {
            // Scales the stored dp height by text size over default size: 115dp at density 2 is
            // 230px, and 18sp text against a 15sp default gives 230 * 18 / 15 = 276px.
            int newPxHeight = (int)(UiHelper.dpToPx(heightDp, context) * textSize / UiHelper.getDefaultTextSizeSp(context));
            scrollView.getLayoutParams().height = newPxHeight;
        }
        
        // table rows
        if (useScroll)
            setRowCount(4);
        else
            setRowCount(1);
        // Columns stretch so the four seat cells share the full width.
        table.setStretchAllColumns(true);
        
        adjustHeight();
    }
    
    /**
     * Posted to the scroll view so the scroll runs after new rows are laid out; without scrolling
     * there is nothing to do.
     */
    public final void scheduleScroll()
    {
        if (!useScroll)
            return;
        
        final Runnable runner = new LayoutRunnable(this, 1);
        // scroll down by post
        scrollView.post(runner);
    }
    
    /**
     * Header column c names seat (seatOffset + c) % 4; with no player only the direction is shown,
     * and a player of any other type gets no header text here.
     */
    public final void updateNames()
    {
        for (byte c=0; c<4; c++)
        {
            TextView tv = (TextView)headerRow.getChildAt(c);
            
            if (textSize > 0)
            {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }
            
            // simple case
            if (player == null)
                tv.setText(Deal2.DIRECTIONS[(seatOffset + c) % 4]);
            // solo play
            else if (player instanceof SoloController)
            {
                // Second line marks the human seat as "[You]" and every other seat as "Robot".
                tv.setText(Deal2.DIRECTIONS[(seatOffset + c) % 4] + "\n" + 
                    ((((seatOffset + c) % 4) == player.humanSeat) ? "[You]" : "Robot"));
            }
            // online play
            else if (player instanceof NetBridgePlayer)
            {
                String text = null;
                // An open seat shows the player's robotName instead of a member label.
                if (((NetBridgePlayer)player).isSeatOpen((byte)((seatOffset + c) % 4)))
                {
                	text = player.robotName;
                }
                else
                {
                    // The human seat is shown in green, either with its member label or as "[You]"
                    // depending on showPlayerName; other seats show their member label.
                    text = ((seatOffset + c) % 4) == player.humanSeat ?
                            (((NetBridgePlayer)player).showPlayerName ? 
                        	"<font color=#00ff00>" + 
                            ((NetBridgePlayer)player).seats.members[(seatOffset + c) % 4].label + 
                            "</font>" : "<font color=#00ff00>[You]</font>") :
                            ((NetBridgePlayer)player).seats.members[(seatOffset + c) % 4].label;
                }
                                
                // Html.fromHtml turns the font tags into colored text and the break into a new
                // line.
                tv.setText(Html.fromHtml(Deal2.DIRECTIONS[(seatOffset + c) % 4] + "<br/>" + text));
            }
        }        
    }

    /**
     * Shrinking removes rows from the end and clears them but leaves them in rows; growing re-adds
     * pooled rows first and builds new ones only when the pool runs out. New cells are white with
     * a 1px bottom margin, so the black table background shows through as grid lines.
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
                clearRow(table_row);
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
                    
                    for (int j=0; j<4; j++)
                    {
                        TextView cell = new TextView(context_backup);
                        cell.setText(" ");
                        
                        if (textSize > 0)
                        {
                            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                        }
                        
                        cell.setPadding(0, 1, 0, 1);
                        cell.setBackgroundColor(Color.WHITE);
                        cell.setTextColor(Color.BLACK);
                        cell.setGravity(Gravity.CENTER);
                        table_row.addView(cell, params);
                    }
                    
                    rows.add(table_row);                    
                }    
                
                table.addView((View)rows.get(i));
            }
        }        
    }
    
    /**
     * Posted to the first row so LayoutRunnable reads its real height; it sets the scroll view to
     * four row heights only once that height is above zero.
     */
    public final void adjustHeight()
    {
        if (useScroll && scrollView != null && rows.size() > 0)
        {
            final Runnable runner = new LayoutRunnable(this, 0);
            // set the height once the first row is laid out
            ((TableRow)rows.get(0)).post(runner);
        }        
    }
    
    // sets the header text of a seat
    public final void setSeatText(byte seat, String text)
    {
        // The header column is (seat - seatOffset + 4) % 4, the inverse of updateNames: seat 1
        // with offset 3 lands in column 2. The "ROBOTTOBOR" placeholder is shown as "Robot".
        if (text != null && text.equals("ROBOTTOBOR"))
            text = "Robot";
        
        // explicit conversion for offset
        TextView tv = (TextView)headerRow.getChildAt(((seat-seatOffset)+4) % 4);
        
        // A null text leaves only the seat name, with no second line.
        tv.setText(Deal2.seatName(seat) + (text == null ? "" : "\n" + text));
    }
    
    /**
     * Does nothing until a positive text size has been set by layoutTable.
     */
    public final void applyTextSize(TextView tv)
    {
        if (textSize <= 0)
            return;
        
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }
    
    /**
     * Removes rows from the end while the shown cells exceed what the history needs, but never
     * goes below startRow rows; if bidding is still open and no cell is left for the next call,
     * one row is added back.
     */
    public final void trimRows(int startRow)
    {
        // Needed cells are the calls so far plus one for the next call plus the dealer's column
        // offset.
        while (table.getChildCount() * 4 > bidding.historyIndex+1+(bidding.deal.dealer-seatOffset+4)%4 && 
                table.getChildCount() > startRow)
        {
            int lastRow = table.getChildCount()-1;
            TableRow tr = (TableRow)rows.get(lastRow);
            table.removeView(tr);
            clearRow(tr);
        }
        
        // in case new row to be added, if trimmed rows couldn't be there
        if (!bidding.isBiddingEnded() && 
            (table.getChildCount() * 4 <= bidding.historyIndex+1+(bidding.deal.dealer-seatOffset+4)%4))
            setRowCount(table.getChildCount()+1);
    }
    
    // fills the bid cells, adding rows as needed, and marks the next bid with '?'
    public final void updateBids()
    {
        // With no auction attached, nothing is painted and no scroll is posted.
        if (bidding == null)
            return;
        
    	// Paints each call from lastIndex+1 up to historyIndex inclusive.
    	for (int i=lastIndex+1; i<=bidding.historyIndex; i++)
    	{
            // cells are shifted by the dealer's column
    		TextView tv = null;
    		byte bid_index = (byte)i;
    		
    		// Adds at most one row per call, checking against the next free cell after the whole
    		// history rather than the current call.
    		if (table.getChildCount() * 4 <= bidding.historyIndex+1+(bidding.deal.dealer-seatOffset+4)%4)
    		{
    		    setRowCount(table.getChildCount()+1);
    		}
    		
            // Calls start in the dealer's column: with dealer 2 and offset 0 the shift is 2, so
            // call 0 goes to row 0 column 2 and call 3 to index 5, row 1 column 1.
            int real_index = bid_index+(bidding.deal.dealer-seatOffset+4)%4;
            byte bid = (byte)bidding.cardAt(bid_index);
            boolean hesitation = bidding.historyMarks[bid_index];
            
            // A cell past the pooled rows is left null and that call is skipped.
            if (real_index < rows.size()*4)
                tv = (TextView)((TableRow)rows.get(real_index/4)).getChildAt(real_index%4);
    	
    		if (tv == null)
    			continue;
    		
            
            if (textSize > 0)
            {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }

            
    		// A call value of -1 shows as a blank cell.
    		if (bid == -1)
    			tv.setText(" ");
    		else
    		{   
    	        SpannableStringBuilder ssb = new SpannableStringBuilder();
    	        
    	        // Codes 99, 97 and 98 show as Pass, X and XX; every other value is a level and
    	        // strain.
    	        if (bid == 99)
    	        {
    	        	ssb.append("Pass");
    	        }
    	        else if (bid == 97)
    	        {
    	        	ssb.append("X");
    	        }
    	        else if (bid == 98)
    	        {
    	        	ssb.append("XX");
    	        }
    	        else
    	        {
    	        	// Level digit then strain symbol, so the span covers index 1 to 2, the symbol
    	        	// after a one-digit level; suit strains get a color or the icon image, other
    	        	// strains stay plain.
    	        	ssb.append(Byte.toString(Deal2.levelOf(bid)));
    	        	ssb.append(Deal2.SUIT_SYMBOLS[Deal2.strainOf(bid)]);
    	        	if (Deal2.isSuitBid(bid))
    	        	{
    	            	byte suit = Deal2.strainOf(bid);
    	        		if (BridgeApp.suitRendering)
    	        		{
    	        	        ForegroundColorSpan colorSpan = new ForegroundColorSpan(CardImages.suitColors[suit]);
    	        	        ssb.setSpan(colorSpan, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	        		}
    	        		else
    	        		{
    	    				ssb.setSpan(suitIcons[suit], 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	        		}
    	        	}
    	        }
    	        
    	        // A hesitation mark adds a red "!" after the call.
    	        if (hesitation)
    	        {
    	        	ssb.append("!");
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
                    ssb.setSpan(colorSpan, ssb.length()-1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	        }

                tv.setText(ssb);
    		}
    	}
    	
    	// While bidding is open, the cell after the last call gets a "?" for the next call.
    	if (!bidding.isBiddingEnded())
    	{
            if (table.getChildCount() * 4 <= bidding.historyIndex+1+
                    (bidding.deal.dealer-seatOffset+4)%4)
            {
                setRowCount(table.getChildCount()+1);
            }
            
            TextView tv = null;
            
            int real_index = bidding.historyIndex+1+(bidding.deal.dealer-seatOffset+4)%4;
            if (real_index < rows.size()*4)
                tv = (TextView)((TableRow)rows.get(real_index/4)).getChildAt(real_index%4);
                
            tv.setText("?");
            
            // Once there are more than four rows and some lie after the "?" row, those extra rows
            // are trimmed.
            if (real_index/4 + 1 < table.getChildCount() && 
                table.getChildCount() > 4)
            {
                trimRows(real_index/4 + 1);
            }
    	}
    	
    	// scroll to the bottom later
    	scheduleScroll();
    }
}
