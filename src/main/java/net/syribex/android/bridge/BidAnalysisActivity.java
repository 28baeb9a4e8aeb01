/*
 * Parses a PBN game passed as "game_key", runs a BidSelector over the first game's deal, and
 * renders the results. Four headers and descriptions show per-seat HCP ranges, side flags and
 * per-suit ranges, rotated relative to mySeat. A table then gets one row per call of the auction,
 * with its bidder initial, call and description. The activity finishes at once when parsing yields
 * no game.
 */
package net.syribex.android.bridge;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.render.CardImages;
import app.ui.SoloController;
import app.util.UiHelper;

import bridge.bidding.BidSelector;
import bridge.bidding.Deal2;
import bridge.bidding.PbnGame;

import java.util.LinkedList;

import net.syribex.android.free.bridge.R;

public class BidAnalysisActivity extends Activity
{
	/**
	 * TextViews for the header of each seat
	 */
	public final TextView[]		seatHeaders		= new TextView[4];
	/**
	 * TextViews for the text description of knowledge about each seat
	 */
	public final TextView[]		seatDescriptions	= new TextView[4];
	/**
	 * Shared loop counter for both the seat loop and the auction loop.
	 */
	public int				i;
	public BidSelector			analyzer;
	public Deal2				auction;
	public BridgeApp			app			= null;
	/**
	 * Defaults to 2 unless the intent carries "my_seat".
	 */
	public byte				mySeat			= 2;
	/**
	 * ImageSpans for the suit symbols in the [0-3] range
	 */
	public final ImageSpan[]		suitSpans		= new ImageSpan[4];
	
	@Override
	public final void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		
		app	= (BridgeApp) getApplicationContext();
		
		setContentView (R.layout.bidanalysis);
		this.setTitle ("Bid Analysis");
		
		Bundle	extras	= this.getIntent().getExtras();
		LinkedList	partialGames	= PbnGame.parseString (extras.getString ("game_key"));
		
		if ((partialGames == null) || (partialGames.size() == 0))
			this.finish();
		
		else
		{
			auction	= ((PbnGame) partialGames.get (0)).board.deal;
			analyzer= new BidSelector ((byte) 0);
			analyzer.cards	= auction;
			
			if ((this.getIntent().getExtras().containsKey ("my_seat")))
				mySeat	= this.getIntent().getExtras().getByte ("my_seat");
			
			// Each side gets the player's system when it sits with mySeat, and the opponents'
			// system otherwise.
			analyzer.setBounds
			(
				Deal2.isSameSide (mySeat, (byte) 0) ? BridgeApp.myBidSys : BridgeApp.oppBidSys,
				Deal2.isSameSide (mySeat, (byte) 1) ? BridgeApp.myBidSys : BridgeApp.oppBidSys
			);
			
			// Runs after the first setBounds, so it replaces those bounds.
			if ((app != null) && (app.seatPlayers[0] != null) && (((SoloController) app.seatPlayers[0]).mode == 100))
				analyzer.setBounds (0, 0);
			
			// The min/max arrays, flags and checked values read below are used only after these
			// two calls.
			analyzer.resetState();
			analyzer.checkSequence();
			seatHeaders[0]	= (TextView) findViewById (R.id.seathdr0);
			seatHeaders[1]	= (TextView) findViewById (R.id.seathdr1);
			seatHeaders[2]	= (TextView) findViewById (R.id.seathdr2);
			seatHeaders[3]	= (TextView) findViewById (R.id.seathdr3);
			seatDescriptions[0]	= (TextView) findViewById (R.id.seatDesc0);
			seatDescriptions[1]	= (TextView) findViewById (R.id.seatDesc1);
			seatDescriptions[2]	= (TextView) findViewById (R.id.seatDesc2);
			seatDescriptions[3]	= (TextView) findViewById (R.id.seatDesc3);
			
			// When suitRendering is on, suitSpans stay null and are passed to applySuitSpan as
			// they are.
			if (!BridgeApp.suitRendering)
			{
				// Icons are sized to 90% of the default text height so they sit with the text.
				float	textHeight	= 0.90f * UiHelper.spToPx (BridgeApp.defaultTextSize, this);
				
				for (byte suit = 0; suit < 4; ++suit)
					if (suitSpans[suit] == null)
						suitSpans[suit]	= new ImageSpan (this, CardImages.createSuitBitmap(suit, (int) textHeight, (int) textHeight, CardImages.suitColors[suit]), ImageSpan.ALIGN_BASELINE);
			}
			
			for (i = 0; i < 4; ++i)
			{
				// Adding 6 is the same as adding 2 modulo 4: with mySeat 2, row 0 shows seat 0,
				// and with mySeat 0, row 0 shows seat 2.
				byte	seat	= (byte) ((i + mySeat + 6) % 4);
				
				seatHeaders[i].setText (Deal2.seatName (seat) + " (" + BidSelector.systemName (analyzer.getSideScore ((byte) (seat % 2))) + ")");
				SpannableStringBuilder	b	= new SpannableStringBuilder();
				
				// A min of 0 or less and a max of 37 or more mark an open bound, e.g. min 12 and
				// max 37 give "HCP: 12+", and min 0 and max 10 give "HCP: max. 10".
				if ((analyzer.minLevels[seat] <= 0) && (analyzer.maxLevels[seat] >= 37))
					b.append ("HCP: No idea!");
				
				else if (analyzer.minLevels[seat] <= 0)
					b.append ("HCP: max. " + analyzer.maxLevels[seat]);
				
				else if (analyzer.maxLevels[seat] >= 37)
					b.append ("HCP: " + analyzer.minLevels[seat] + "+");
				
				else
					b.append ("HCP: " + analyzer.minLevels[seat] + "-" + analyzer.maxLevels[seat]);
				
				if ((seat >= 0) && analyzer.flags[seat % 2])
					b.append (", GF");
				
				if ((seat >= 0) && analyzer.checked[seat])
					b.append (", Slam Interest");
				
				b.append ("\n");
				
				// Suits run from 3 down to 0, and the span covers only the one symbol character
				// just appended.
				for (byte suit = 3; suit >= 0; --suit)
				{
					b.append (Deal2.SUIT_SYMBOLS[suit]);
					
					BridgeApp.applySuitSpan (b, suit, b.length() - 1, b.length(), suitSpans);
					
					b.append (": ");
					
					// An open bound is 0 or less, or 13 or more: min 0 and max 4 give "-4", and
					// min 5 and max 13 give "5+".
					if ((analyzer.minTricks[seat][suit] <= 0) && (analyzer.maxTricks[seat][suit] >= 13))
						b.append ("?");
					
					else if (analyzer.minTricks[seat][suit] <= 0)
						b.append ("-" + analyzer.maxTricks[seat][suit]);
					
					else if (analyzer.maxTricks[seat][suit] >= 13)
						b.append (analyzer.minTricks[seat][suit] + "+");
					
					else
						b.append (analyzer.minTricks[seat][suit] + "-" + analyzer.maxTricks[seat][suit]);
					
					if (suit == 0)
						b.append (".");
					
					else
						b.append (", ");
				}
				
				seatDescriptions[i].setText (b);
			}
			
			// historyIndex is inclusive, so calls 0 through historyIndex each get a row.
			for (i = 0; i <= auction.historyIndex; ++i)
			{
				final byte	bidder		= auction.seatOfIndex ((byte) i);
				final byte	call		= auction.cardAt (i);
				final String	description	= analyzer.describeBid (i) + (BridgeApp.debugMode ? " (" + analyzer.getCallAt (i) + ")" : "");
				final TableLayout	layout	= (TableLayout) findViewById (R.id.bidTable);
				final TableRow	row	= (TableRow) getLayoutInflater().inflate (R.layout.bidanalysisbidrow, null);
				
				((TextView) row.getChildAt (0)).setText (Deal2.seatName (bidder).substring (0, 1));
				
				final TextView	bidView	= (TextView) row.getChildAt (1);
				final SpannableStringBuilder	b	= new SpannableStringBuilder();
				
				// 99, 97 and 98 are shown as Pass, X and XX; any other code is shown as its level
				// followed by its strain symbol.
				if (call == 99)
					b.append ("Pass");
				
				else if (call == 97)
					b.append ("X");
				
				else if (call == 98)
					b.append ("XX");
				
				else
				{
					b.append (Byte.toString (Deal2.levelOf (call)));
					b.append (Deal2.SUIT_SYMBOLS[Deal2.strainOf (call)]);
					
					// Index 1 to 2 is the symbol after the one-character level; non-suit strains
					// get no span.
					if (Deal2.isSuitBid (call))
						BridgeApp.applySuitSpan (b, Deal2.strainOf (call), 1, 2, suitSpans);
				}
				
				bidView.setText (b);
				
				final TextView	descriptionView	= (TextView) row.getChildAt (2);
				
				b.clear();
				b.append (description);
				
				// Descriptions starting with '!' are highlighted in red
				if (description.charAt (0) == '!')
					b.setSpan (new ForegroundColorSpan (0xFFFF0000), 0, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				descriptionView.setText (b);
				
				layout.addView (row);
			}
			
			// Runs last, once every row has been added, so scaling reaches the bid rows too.
			UiHelper.applyScalingToActivity (this);
		}
	}
}
