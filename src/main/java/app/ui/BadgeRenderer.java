/*
 * Draws a 32×32 badge bitmap for a bid number. It paints a black rounded square with a white
 * inset, then draws one of three things: a centred "?" when the bid is zero or negative, a level
 * with "NT" for no-trump bids, or a level digit beside a suit icon from CardImages.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.render.CardImages;

public final class BadgeRenderer
{
	public String name = null;
	public String description = null;
	public long timestamp = 0L;
	public short rank = 0;
	public String rating = "Unrated";
	public String score = "--";
	public int count = 0;
	
    public static Bitmap createBadgeBitmap(int bid)
    {
    	int side = 32;
    	// ARGB_8888 keeps an alpha channel, so the corners outside the rounded rectangles stay
    	// transparent.
    	Bitmap bmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(bmp);
    	Paint paint = new Paint();
    	
    	paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextSize(20); 
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setTextAlign(Paint.Align.CENTER);
        RectF r2d = new RectF(new Rect(0, 0, side, side));
        paint.setColor(Color.BLACK);
        canvas.drawRoundRect(r2d, 5.0f, 5.0f, paint);
        // The white rectangle is inset by 1 px with a smaller corner radius, which leaves a 1 px
        // black border.
        r2d = new RectF(1.0f, 1.0f, side - 1.0f, side - 1.0f);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(r2d, 4.0f, 4.0f, paint);
        
        Rect bounds = new Rect();
        paint.setColor(Color.BLACK);        
        if (bid <= 0)
        {
        	paint.getTextBounds("?", 0, 1, bounds);
        	// The baseline sits at (textHeight + side) / 2, which centres the glyph vertically.
        	// For example, a height of 14 gives (14 + 32) >>> 1 = 23.
        	canvas.drawText("?", side >>> 1, (bounds.height() + side) >>> 1, paint);
        }
        else
        {
        	// Bids are numbered from 1 in groups of five per level, and strain 4 is drawn as
        	// no-trump. For example, bid 7 gives strain 6 % 5 = 1 and level 6 / 5 + 1 = 2, while
        	// bid 10 gives strain 4 and level 2, drawn as "2NT".
        	byte strain = (byte)((bid - 1) % 5);
        	int number = ((bid - 1) / 5) + 1;
        	if (strain == 4)
        	{
        		paint.setTextSize(18);
        		// Only the first three characters are measured, which covers the whole text for a
        		// one-digit level such as "3NT"; the text size drops to 18 so it fits.
        		paint.getTextBounds(Integer.toString(number) + "NT", 0, 3, bounds);
        		canvas.drawText(Integer.toString(number) + "NT", side >>> 1, (bounds.height() + side) >>> 1, paint);
        	}
        	else
        	{
        		paint.getTextBounds(Integer.toString(number), 0, 1, bounds);
        		// The digit is centred at x = 8 (side / 4), leaving the right half of the badge
        		// for the suit icon.
        		canvas.drawText(Integer.toString(number), (side >>> 2), (bounds.height() + side) >>> 1, paint);
        		// The suit icon is a square whose side equals the digit's height, coloured from
        		// suitColors by strain index.
        		Bitmap strainBmp = CardImages.createSuitBitmap(strain, bounds.height(), bounds.height(), CardImages.suitColors[strain]);
        		// The icon is placed at x = 15 and centred vertically. For example, a digit height
        		// of 14 gives y = (32 - 14) / 2 = 9.
        		canvas.drawBitmap(strainBmp, 15, (side - bounds.height()) / 2, paint);
        	}
        }
    	
    	return bmp;
    }
}
