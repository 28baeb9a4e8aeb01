/*
 * Builds and drives the bidding keypad from one of several inflated layouts. A grid layout has 35
 * ready-made bid buttons in seven rows of five columns; the other layout has separate level and
 * suit buttons, and selectLevel highlights the chosen level. Clicks go to the context when it
 * implements OnClickListener. Callers set minLevel, call refresh to disable and gray everything,
 * then updateBidState to re-enable what the auction allows for the human seat. release detaches
 * every listener and drops all references.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.render.CardImages;
import app.util.ByteUtils;
import app.util.UiHelper;
import bridge.bidding.Deal2;
import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.free.bridge.R;

/**
 * A view containing the "bid buttons".
 */
public final class BidPanel
{
	/**
	 * Also used as the click listener for every button when it implements OnClickListener; cleared
	 * by release.
	 */
	public Context context = null;
	/**
	 * Supplies humanSeat, which updateBidState compares with the next seat to act.
	 */
	public Player game = null;
// ========================== General game model ==========================
	public Deal2 state = null;
	public ViewGroup panel = null;
	/** Bid Pass button. */
	public Button bidPassButton = null;
	/** Bid Double button. */
	public Button bidDoubleButton = null;
	/** Bid Redouble button. */
	public Button bidRedoubleButton = null;
	/** Bid Alert button. */
	public Button bidAlertButton = null;
	/** Bid dialog "Stop" button.*/
	public Button bidStopButton = null;
	/** Bid buttons 1 through 7. */
	public final Button[] levelButtons = new Button[7];
	/** Bid buttons C, D, H, S, NT. */
	public final Button[] suitButtons = new Button[5];
	/** Bidding buttons. */
	public final Button[] bidButtons = new Button[35];
	/** Rows in the bid panel table. */
	public final LinearLayout[] bidRows = new LinearLayout[7];
	/** Index, 1 through 7. */
	public byte minLevel = 1;
	/** Index, 1 through 7. */
	public byte selectedLevel = 1;
	/** Span for suit symbols. First col for colored symbols, second col for gray symbols. */
	public final ImageSpan[][] suitSpans = new ImageSpan[4][2];

	/**
	 * Constructor.
	 * @param context
	 */
	public BidPanel(final Context context)
	{
		this(context, BridgeApp.bidButtonsConf);
	}
	/**
	 * bidButtonLayout indexes BridgeApp.bidButtonLayouts. Pass, Double, Redouble, Alert and Stop
	 * are looked up in every layout. After that the grid path or the level/suit path runs,
	 * depending on the chosen resource. Both paths end with level 1 selected.
	 */
	public BidPanel(final Context context, int bidButtonLayout)
	{
		this.context = context;
		final LayoutInflater inflater =
			(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
// inflate
		this.panel = (ViewGroup)inflater.inflate(BridgeApp.bidButtonLayouts[bidButtonLayout], null);
		this.bidPassButton = (Button)this.panel.findViewById(R.id.btnBidPass);
		UiHelper.scaleTextIfDefault(this.bidPassButton, BridgeApp.bidButtonsTextSizeScale, false);
		// Listeners are attached only when the context implements OnClickListener; otherwise the
		// buttons get none. The Stop button never gets one here.
		if(this.context instanceof OnClickListener)
			this.bidPassButton.setOnClickListener((OnClickListener)this.context);

		this.bidDoubleButton = (Button)this.panel.findViewById(R.id.btnDouble);
		UiHelper.scaleTextIfDefault(this.bidDoubleButton, BridgeApp.bidButtonsTextSizeScale, false);
		if(this.context instanceof OnClickListener)
		{
			this.bidDoubleButton.setOnClickListener((OnClickListener)this.context);
		}

		this.bidRedoubleButton = (Button)this.panel.findViewById(R.id.btnRedouble);
		UiHelper.scaleTextIfDefault(this.bidRedoubleButton, BridgeApp.bidButtonsTextSizeScale, false);
		if(this.context instanceof OnClickListener)
			this.bidRedoubleButton.setOnClickListener((OnClickListener)this.context);

		this.bidAlertButton = (Button)this.panel.findViewById(R.id.btnAlert);
		UiHelper.scaleTextIfDefault(this.bidAlertButton, BridgeApp.bidButtonsTextSizeScale, false);
		if(this.context instanceof OnClickListener)
			this.bidAlertButton.setOnClickListener((OnClickListener)this.context);

		this.bidStopButton = (Button)this.panel.findViewById(R.id.btnStop);
		UiHelper.scaleTextIfDefault(this.bidStopButton, BridgeApp.bidButtonsTextSizeScale, false);

		// Grid layouts: the container holds seven rows of five buttons, which are read into
		// bidRows and bidButtons at index row*5+col.
		if(ByteUtils.containsInt(BridgeApp.bidButtonLayouts[bidButtonLayout], R.layout.bidbuttonsconf_0, R.layout.bidbuttonsconf_1)) {
			final LinearLayout bidButtonsContainer =
				(LinearLayout)this.panel.findViewById(R.id.bidButtonsContainer);
			for(int row=0; row<7; row++) {
				final LinearLayout dad = (LinearLayout)bidButtonsContainer.getChildAt(row);
				bidRows[row] = dad;
				for(int col=0; col<5; col++) {
					final int pos = row * 5 + col;
					// Children of a row are read in reverse, so col 0 is the last child and col 4
					// the first. For example, row 2, col 1 gives pos 11 from child 3, labelled
					// level 3.
					final int bidCol = 4 - col;
					final Button item = (Button)bidRows[row].getChildAt(bidCol);
					bidButtons[pos] = item;
					// Removing the text transformation, such as all-caps, keeps the displayed text
					// identical to the label, so span offsets stay on the right character.
					bidButtons[pos].setTransformationMethod(null);
					UiHelper.scaleTextIfDefault(bidButtons[pos], BridgeApp.bidButtonsTextSizeScale, false);
					if(!BridgeApp.suitRendering) {
						// Icons are 70% of the text size of the first button processed; the null
						// checks create each span only once. The second span of each suit is the
						// gray one used for disabled bids.
						final float size = 0.7f * bidButtons[pos].getTextSize();
						for(byte suit=0;suit<4;suit++) {
							if(this.suitSpans[suit][0] == null)
								this.suitSpans[suit][0] =
									new ImageSpan(this.context,
										CardImages.createSuitBitmap(suit, (int)size, (int)size, CardImages.suitColors[suit]),
										DynamicDrawableSpan.ALIGN_BASELINE);
							if(this.suitSpans[suit][1] == null)
								this.suitSpans[suit][1] =
									new ImageSpan(this.context,
										CardImages.createSuitBitmap(suit, (int)size, (int)size, Color.parseColor("#888888")),
										DynamicDrawableSpan.ALIGN_BASELINE);
						}
						// setBidLabel leaves a button unchanged when Deal2.isSuitIndex rejects its
						// column.
						setBidLabel(bidButtons[pos], row+1, col, true);
					}
					if(this.context instanceof OnClickListener)
						bidButtons[pos].setOnClickListener((OnClickListener)this.context);
				}
			}
			// Only child heights above 1 px are scaled with the text, so MATCH_PARENT and
			// WRAP_CONTENT, both negative, are left alone. For example, a 40 px row at scale 1.5
			// becomes 60.
			for(int i = 0; i< panel.getChildCount(); i++) {
				if(panel.getChildAt(i).getLayoutParams().height > 1) {
					panel.getChildAt(i).getLayoutParams().height *= BridgeApp.bidButtonsTextSizeScale;
				}
			}
			// The task is queued on the panel's message queue instead of running now; kind 0 or 1
			// matches the grid layout in use.
			if(BridgeApp.bidButtonLayouts[bidButtonLayout] == R.layout.bidbuttonsconf_0)
				panel.post(new BidScrollLayoutTask(this, 0));
			else if(BridgeApp.bidButtonLayouts[bidButtonLayout] == R.layout.bidbuttonsconf_1)
				panel.post(new BidScrollLayoutTask(this, 1));
		}
		else {
			// Level/suit layout: suitButtons index 4 is NT, and 0 to 3 are the suits. Their icons
			// are 80% of the NT button's text size.
			this.levelButtons[0] = (Button)this.panel.findViewById(R.id.btnBidL1);
			this.levelButtons[1] = (Button)this.panel.findViewById(R.id.btnBidL2);
			this.levelButtons[2] = (Button)this.panel.findViewById(R.id.btnBidL3);
			this.levelButtons[3] = (Button)this.panel.findViewById(R.id.btnBidL4);
			this.levelButtons[4] = (Button)this.panel.findViewById(R.id.btnBidL5);
			this.levelButtons[5] = (Button)this.panel.findViewById(R.id.btnBidL6);
			this.levelButtons[6] = (Button)this.panel.findViewById(R.id.btnBidL7);
			this.suitButtons[4] = (Button)this.panel.findViewById(R.id.btnBidNT);
			this.suitButtons[3] = (Button)this.panel.findViewById(R.id.btnBidS);
			this.suitButtons[2] = (Button)this.panel.findViewById(R.id.btnBidH);
			this.suitButtons[1] = (Button)this.panel.findViewById(R.id.btnBidD);
			this.suitButtons[0] = (Button)this.panel.findViewById(R.id.btnBidC);

			for(int i=0; i<7; i++) {
				UiHelper.scaleTextIfDefault(levelButtons[i], BridgeApp.bidButtonsTextSizeScale, false);
				if(this.context instanceof OnClickListener)
					levelButtons[i].setOnClickListener((OnClickListener)this.context);
			}
			for(int i=0; i<5; i++) {
				UiHelper.scaleTextIfDefault(suitButtons[i], BridgeApp.bidButtonsTextSizeScale, false);
				if(this.context instanceof OnClickListener)
					suitButtons[i].setOnClickListener((OnClickListener)this.context);
			}
			if(!BridgeApp.suitRendering) {
				final float size = 0.8f * this.suitButtons[4].getTextSize();
				for(byte suit=0;suit<4;suit++) {
					if(this.suitSpans[suit][0] == null)
						this.suitSpans[suit][0] =
							new ImageSpan(this.context,
								CardImages.createSuitBitmap(suit, (int)size, (int)size, CardImages.suitColors[suit]),
								DynamicDrawableSpan.ALIGN_BASELINE);
					if(this.suitSpans[suit][1] == null)
						this.suitSpans[suit][1] =
							new ImageSpan(this.context,
								CardImages.createSuitBitmap(suit, (int)size, (int)size, Color.parseColor("#888888")),
								DynamicDrawableSpan.ALIGN_BASELINE);
				}
				// Only the four suit buttons get an icon label; NT keeps its layout text.
				for(byte suit=0;suit<=3;suit++) {
					this.suitButtons[suit].setTransformationMethod(null);
					setSuitLabel(this.suitButtons[suit], suit, true);
				}
			}
		}
		setMinLevel((byte)1);
		selectLevel((byte)1);
	}
	/**
	 * finalize
	 */
	@Override
	public final void finalize()
		throws Throwable
	{
		this.release();
		super.finalize();
	}
	/**
	 * Remove all event listeners and references to parent context.
	 */
	public final void release()
	{
		if(this.bidPassButton != null)
		{
			this.bidPassButton.setOnClickListener(null);
			this.bidPassButton = null;
		}
		if(this.bidDoubleButton != null)
		{
			this.bidDoubleButton.setOnClickListener(null);
			this.bidDoubleButton = null;
		}
		if(this.bidRedoubleButton != null)
		{
			this.bidRedoubleButton.setOnClickListener(null);
			this.bidRedoubleButton = null;
		}
		if(this.bidAlertButton != null)
		{
			this.bidAlertButton.setOnClickListener(null);
			this.bidAlertButton = null;
		}
		if(this.bidStopButton != null)
		{
			this.bidStopButton.setOnClickListener(null);
			this.bidStopButton = null;
		}

		for(int row = 0;row<7; row++) {
			for(int col=0;col<5;col++) {
				final int pos = row*5+col;
				if(bidButtons[pos] != null) {
					bidButtons[pos].setOnClickListener(null);
					bidButtons[pos] = null;
				}
			}
			this.bidRows[row] = null;
		}

		for(int level=0; level<this.levelButtons.length; level++)
		{
			if(this.levelButtons[level] != null)
			{
				this.levelButtons[level].setOnClickListener(null);
				this.levelButtons[level] = null;
			}
		}
		for(int suit=0; suit<suitButtons.length; suit++)
		{
			if(this.suitButtons[suit] != null)
			{
				this.suitButtons[suit].setOnClickListener(null);
				this.suitButtons[suit] = null;
			}
		}
		// After release the panel must not be driven again, because refresh and updateBidState
		// dereference the cleared buttons and state.
		this.context = null;
		this.game = null;
		this.state = null;
		for(byte suit=0; suit < this.suitSpans.length; suit++)
		{
			for(byte alignment=0; alignment < this.suitSpans[suit].length; alignment++)
				this.suitSpans[suit][alignment] = null;
		}
	}
	/**
	 * Minimum level.
	 * @param minLevel [1,7].
	 */
	public final void setMinLevel(final byte minLevel)
	{
		// Values outside 1 to 7 are ignored and keep the current minimum. Otherwise the selection
		// moves to the new minimum, so setMinLevel(4) selects level 4 even if level 2 was
		// selected.
		if(minLevel<=0 || minLevel>7)
			return;
		this.minLevel = minLevel;
		selectLevel(minLevel);
	}
	/**
	 * Disable the bid buttons; only Alert stays enabled.
	 */
	public final void refresh() {
		// Disables everything except Alert, then regrays the labels and rehides rows. This is the
		// step that turns stale buttons off, because updateBidState only enables Double, Redouble
		// and the level buttons.
		bidPassButton.setEnabled(false);
		// The layout check reads the global configuration, not the index passed to the
		// constructor, so both must name the same layout.
		if(ByteUtils.containsInt(BridgeApp.bidButtonLayouts[BridgeApp.bidButtonsConf], R.layout.bidbuttonsconf_0, R.layout.bidbuttonsconf_1)) {
			for(int i = 0; i< bidButtons.length; i++) {
				bidButtons[i].setEnabled(false);
				if (!BridgeApp.suitRendering) {
					final int level = i / 5 + 1;
					final int col = i % 5;
					setBidLabel(bidButtons[i], level, col, false);
				}
			}
			for(int i = 0;i<bidRows.length; i += 1) {
				// Rows below minLevel become GONE; for example, minLevel 3 hides rows 0 and 1,
				// which hold levels 1 and 2.
				if(i+1 < minLevel) {
					bidRows[i].setVisibility(View.GONE);
				} else {
					bidRows[i].setVisibility(View.VISIBLE);
				}
			}
		} else {
			for(int i=0; i<levelButtons.length; i++) {
				levelButtons[i].setEnabled(false);
			}
			for(int i=0; i<suitButtons.length; i++) {
				suitButtons[i].setEnabled(false);
				if (!BridgeApp.suitRendering) {
					if (Deal2.isSuitIndex((byte) i))
						setSuitLabel(suitButtons[i], i, false);
				}
			}
		}
		bidDoubleButton.setEnabled(false);
		bidRedoubleButton.setEnabled(false);
		bidAlertButton.setEnabled(true);
	}
	/**
	 * Set proper states of bid buttons.
	 */
	public final void updateBidState()
	{
		// Returns unless the human seat is next to act, so during another seat's turn the buttons
		// stay as refresh left them.
		if(this.state.nextToPlay() != this.game.humanSeat)
			return;
		this.bidPassButton.setEnabled(true);
		if(ByteUtils.containsInt(BridgeApp.bidButtonLayouts[BridgeApp.bidButtonsConf], R.layout.bidbuttonsconf_0, R.layout.bidbuttonsconf_1)) {
			for (int i = 0; i < bidButtons.length; i++) {
				final int level = i / 5 + 1;
				final int col = i % 5;
				// Each grid slot maps back to a level and a column, e.g. i = 17 gives level 4, col
				// 2. The bid code for that pair decides whether the slot is legal.
				byte bid = Deal2.bidCodeOf((byte) col, level);
				if (state.isLegalBid(bid)) {
					bidButtons[i].setVisibility(View.VISIBLE);
					bidButtons[i].setEnabled(true);
					if (!BridgeApp.suitRendering) {
						setBidLabel(bidButtons[i], level, col, true);
					}
				} else {
					// Illegal bids become INVISIBLE, which keeps their space in the row, while
					// whole rows below minLevel are GONE.
					bidButtons[i].setVisibility(View.INVISIBLE);
					bidButtons[i].setEnabled(false);
					if (!BridgeApp.suitRendering) {
						setBidLabel(bidButtons[i], level, col, false);
					}
				}
			}
			for(int i = 0;i<bidRows.length; i++) {
				if(i+1 < minLevel) {
					bidRows[i].setVisibility(View.GONE);
				} else {
					bidRows[i].setVisibility(View.VISIBLE);
				}
			}
		} else {
			for(int i=0; i<levelButtons.length; i++)
			{
				// Level buttons below minLevel are not touched, so they stay disabled from
				// refresh. All five suit buttons are enabled whatever their legality.
				if(i >= this.minLevel - 1)
					this.levelButtons[i].setEnabled(true);
			}
			for(int i=0; i<suitButtons.length; i++)
			{
				this.suitButtons[i].setEnabled(true);
				if (!BridgeApp.suitRendering) {
					if (Deal2.isSuitIndex((byte) i))
						setSuitLabel(suitButtons[i], i, true);
				}
			}
		}

		// Double and Redouble are enabled only when the state accepts these codes, and they are
		// never disabled here.
		if(state.isLegalBid((byte) 97))
			this.bidDoubleButton.setEnabled(true);
		if(state.isLegalBid((byte) 98))
			this.bidRedoubleButton.setEnabled(true);
	}
	/**
	 * Labels a grid button as the level digit followed by the column's suit letter, then covers
	 * the letter with the colored or gray icon. Levels are 1 to 7, so the letter always sits at
	 * index 1; level 5, col 3 gives "5" plus SUIT_LETTERS[3], with the span on index 1.
	 */
	public final void setBidLabel(Button bidButton, int level, int col, boolean enabled) {
		if (!Deal2.isSuitIndex((byte) col))
			return;
		ImageSpan span = enabled ? suitSpans[col][0] : suitSpans[col][1];
		final SpannableStringBuilder ssb = new SpannableStringBuilder(Integer.toString(level).toString() + Deal2.SUIT_LETTERS[col]);
		ssb.setSpan(
			span,
			1,
			2,
			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
		);
		bidButton.setText(ssb);
		ssb.clear();
		ssb.clearSpans();
	}
	/**
	 * Works like setBidLabel for the separate suit buttons. The letter is padded with one space on
	 * each side, so the icon again covers index 1.
	 */
	public final void setSuitLabel(Button suitButton, int suit, boolean enabled) {
		if (!Deal2.isSuitIndex((byte) suit))
			return;
		ImageSpan span = enabled ? suitSpans[suit][0] : suitSpans[suit][1];
		final SpannableStringBuilder ssb = new SpannableStringBuilder(" " + Deal2.SUIT_LETTERS[suit] + " ");
		ssb.setSpan(
			span,
			1,
			2,
			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
		);
		suitButton.setText(ssb);
		ssb.clear();
		ssb.clearSpans();
	}
	/**
	 * Select a bid level.
	 * @param level [1,7].
	 */
	public final void selectLevel(final byte level)
	{
		// Colors the chosen level button red and returns the previous one to the Pass button's
		// text colors. Levels outside 1 to 7 or below minLevel are ignored.
		Button[] levelButtons = this.levelButtons;
		if(level<1 || level>7)
			return;
// nothing to be done
		if(level < this.minLevel)
			return;
		try
		{
			// Exceptions here are swallowed; in the grid layout levelButtons holds nulls, so only
			// selectedLevel changes.
			levelButtons[this.selectedLevel-1].setTextColor(this.bidPassButton.getTextColors());
			levelButtons[level-1].setTextColor(Color.RED);
		}
		catch(Exception e){}
		this.selectedLevel = level;
	}
}
