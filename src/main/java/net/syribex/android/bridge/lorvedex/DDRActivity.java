/*
 * Shows a bridge quiz taken from the shared app.gameState: a board with all hands visible, a
 * question picked by seatIndex, and a grid of answer buttons, then submits the chosen answer
 * through app.soloSettings. onCreate builds the board, shows a loading panel and calls refresh,
 * which rebuilds the question and buttons from the current state, or shows a completion notice.
 * showMessage switches between the message panel and the main scroll view. onClick sends an answer
 * only after a second click on the same button, and the activity registers itself in
 * app.gameState.activity so that at most one instance stays bound.
 */
package net.syribex.android.bridge.lorvedex;

import app.util.ByteUtils;
import app.util.Deck;
import app.util.UiHelper;
import app.ui.BoardView;
import app.lorvedex.DealLoader;
import app.render.CardImages;
import bridge.bidding.Deal2;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.List;

import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.free.bridge.R;

public class DDRActivity extends Activity implements View.OnClickListener {

	public BridgeApp app;
	public BoardView board = null;
	/**
	 * Parallel to answerValues: index i of each refers to the same answer, with the button holding
	 * styled text and answerValues the raw string that is sent.
	 */
	public Button answerButtons[] = null;
	public String answerValues[] = null;
	public Button giveUpButton = null;
	public DealLoader quiz;
	/**
	 * Value from the first click awaiting confirmation, or "GU" for give up; reset to null after
	 * each send.
	 */
	public String pendingAnswer = null;
	
	/**
	 * Filled in onCreate only when BridgeApp.suitRendering is false; otherwise labels use
	 * coloured text and these stay null.
	 */
	public final ImageSpan suitSpans[] = new ImageSpan[4];

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (BridgeApp) getApplicationContext();
		setContentView(R.layout.ddrmain);
		
		// Finishes an earlier instance still registered in the shared state before this one takes
		// its place.
		if (app.gameState != null && app.gameState.activity != null && app.gameState.activity != this)
			app.gameState.activity.finish();
		if (app != null && app.gameState != null)
			app.gameState.activity = this;
		
		if (!BridgeApp.suitRendering) {
			// Suit icons are 90% of the default text size in pixels and are created once here,
			// then shared by every answer button built in refresh.
			final float spSize = UiHelper.spToPx(BridgeApp.defaultTextSize, this) * 0.9F;
			for (byte s = 0; s < 4; s++)
				if (suitSpans[s] == null) {
					suitSpans[s] = new ImageSpan(this, CardImages.createSuitBitmap(s, (int) spSize, (int) spSize, CardImages.suitColors[s]), ImageSpan.ALIGN_BASELINE);
				}
		}
		
		board = new BoardView(this);
		board.resetColors();
		board.setDisplayMode((byte) 1);
		board.showAllHands = true;
        board.render();
        board.showDeckNumber = false;
        board.render();
		
		final ViewGroup boardArea = (ViewGroup) findViewById(R.id.ddrBoardView);
        boardArea.removeAllViews();
        boardArea.addView(board.boardLayout);
		
		giveUpButton = (Button) findViewById(R.id.ddrGiveUp);
		giveUpButton.setOnClickListener(this);
		
		UiHelper.applyScalingToActivity(this);
		
		// Type 4 hides the main view and shows a spinner; it stays up if refresh returns early
		// because gameState is null.
		showMessage(4, "Loading...");
		
		refresh();
	}
	
	public final void refresh() {
		
		quiz = app.gameState;
        if (quiz == null)
        	return;
        
        // Once direction has reached leadSuit, the quiz view is replaced by a completion notice,
        // but only when lastBid is positive; eventId above zero adds a rank out of round.
        // Otherwise the screen is left as it was.
        if (quiz.direction >= quiz.leadSuit) {
    		if (quiz.lastBid > 0) {
    			findViewById(R.id.ddrMainView).setVisibility(ScrollView.GONE);
    			showMessage(1, "You have completed the quiz." +
    					(quiz.eventId > 0 ? " Your provisional rank is " + quiz.eventId + " of " + quiz.round + "."
    					: "") +
    					" The final result will be posted after the event have been closed. Press BACK key to continue...");
    			findViewById(R.id.ddrMsgArea).setVisibility(View.VISIBLE);
    		}
        } else {
        
        	findViewById(R.id.ddrMsgArea).setVisibility(View.GONE);
        	((TextView) findViewById(R.id.ddrQuizIdBox)).setText("Quiz " + (quiz.direction + 1) + " of " + quiz.leadSuit);
    		
    		final ScrollView scroller = (ScrollView) findViewById(R.id.ddrMainView);
    		scroller.setVisibility(ScrollView.VISIBLE);
    		
    		board.game = quiz.playState;
    		board.showPlayInfo = false;
    		board.render();

    		board.render();
    		((ViewGroup) findViewById(R.id.ddrBoardView)).setVisibility(View.VISIBLE);
    		
    		TextView qBox = (TextView) findViewById(R.id.ddrQuestion);
    		// Any seatIndex outside 1 to 4 gets the error text, and no answers are built for it,
    		// so no buttons appear.
    		qBox.setText(
	    			quiz.seatIndex == 1 ? getString(R.string.ddr_q_type1) :
	    			quiz.seatIndex == 2 ? getString(R.string.ddr_q_type2) :
	    			quiz.seatIndex == 3 ? getString(R.string.ddr_q_type3) :
	    			quiz.seatIndex == 4 ? getString(R.string.ddr_q_type4) :
	    				getString(R.string.ddr_q_err) );
    		
    		List<String> aList = new LinkedList<String>();
    		int i;
    		
    		if (ByteUtils.containsInt(quiz.seatIndex, 1, 2)) {
    			
    			// answers are trick counts, from the tricks already won up to all remaining cards
    			byte turn = quiz.playState.currentPlayer();
    			// seatIndex 1 counts tricks taken by the declarer, and seatIndex 2 counts those of
    			// oppositeParity(declarer).
    			int declTricks = quiz.playState.tricksTaken(quiz.seatIndex == 1 ?
    					quiz.playState.declarer : Deal2.oppositeParity(quiz.playState.declarer) );
    			
    			int min = declTricks;
    			// The upper bound adds the cards held by the player on turn. For example, with 3
    			// tricks taken and 5 cards left the buttons run 3 to 8, which is six answers.
    			int max = declTricks + Deal2.countCards(quiz.playState.hands[turn]);
    			for (i = min; i <= max; i++)
    				aList.add(Integer.toString(i));
    			
    		} else if (ByteUtils.containsInt(quiz.seatIndex, 3, 4)) { 
	    			
    			// answers are the cards of the player on turn that qualify
    			byte turn = quiz.playState.currentPlayer();
    			// Only valid cards that isWinningCard accepts for the player on turn are offered;
    			// if none qualify, the grid is empty.
    			for (i = 0; i < quiz.playState.hands[turn].length; i++)
    				if (Deck.isValidCard(quiz.playState.hands[turn][i]) &&
    					quiz.playState.isWinningCard(quiz.playState.hands[turn][i], turn) )
    				aList.add(Deck.cardName(quiz.playState.hands[turn][i]));
    			
    		}
    		
    		final TableLayout aLay = (TableLayout) findViewById(R.id.ddrAnswer);
    		
        	// Detaches the old buttons before they are discarded so they no longer call back into
        	// onClick.
        	if (answerButtons != null) {
        		for (i = 0; i < answerButtons.length; i++)
        			if (answerButtons[i] != null)
        				answerButtons[i].setOnClickListener(null);
        	}
    		
    		int rc = aLay.getChildCount();
    		for (i = 0; i < rc; i++)
        		((TableRow) aLay.getChildAt(i)).removeAllViews();
        	aLay.removeAllViews();
        	
        	answerButtons = new Button[aList.size()];
        	answerValues = new String[aList.size()];
        	for (i = 0; i < answerButtons.length; i++) {
        		
        		answerButtons[i] = new Button(this);
        		answerValues[i] = (String) aList.get(i);
        		
    			SpannableStringBuilder sb = new SpannableStringBuilder();
    			
    			// Values like "3H" become the level followed by the suit symbol, with the colour
    			// or icon span covering only the symbol at index 1.
    			if (aList.get(i).matches("[1-7][SHDC]")) {
    				byte bid = Deal2.parseBidText((String) aList.get(i));
    				byte strain = Deal2.strainOf(bid);
    				sb.append(Byte.toString(Deal2.levelOf(bid)));
    				
    				sb.append(Deal2.SUIT_SYMBOLS[strain]);
    				
    				
    				if (BridgeApp.suitRendering) {
    	    			ForegroundColorSpan fgcSpan = 
    	    					new ForegroundColorSpan(CardImages.suitColors[strain]);
    	    			sb.setSpan(fgcSpan, 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    				} else {
    	    			ImageSpan iImgSpan = suitSpans[strain];
    	    			sb.setSpan(iImgSpan, 1, 2, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
    				}
    			} else if (aList.get(i).substring(0, 1).matches("[SHDC]")) {
    				byte strain = Deal2.strainOf(Deal2.parseBidText(
    						"1" + aList.get(i).substring(0, 1) ));
    				
    				sb.append(Deal2.SUIT_SYMBOLS[strain]);
    				
    				if (BridgeApp.suitRendering) {
    	    			ForegroundColorSpan fgcSpan = 
    	    					new ForegroundColorSpan(CardImages.suitColors[strain]);
    	    			sb.setSpan(fgcSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    				} else {
    	    			ImageSpan iImgSpan = suitSpans[strain];
    	    			sb.setSpan(iImgSpan, 0, 1, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
    				}
    				
    				// A second character of "T" is shown as "10", so "HT" displays as the heart
    				// symbol followed by 10. Plain trick counts fall through to the last branch
    				// unchanged.
    				if (aList.get(i).length() > 1 && aList.get(i).substring(1, 2).equals("T")) {
    					sb.append("10");
    				} else {
    					sb.append(aList.get(i).substring(1));
    				}
    			} else { 
        			sb.append((String) aList.get(i));
    			}
    			answerButtons[i].setText(sb);
            	
            	answerButtons[i].setEnabled(true);
            	answerButtons[i].setTextAppearance(this, R.style.btnStyleBlue);
            	answerButtons[i].setTextColor(Color.WHITE);
            	answerButtons[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_button));
            	answerButtons[i].setOnClickListener(this);
            	UiHelper.applyTextSizeIfDefault(answerButtons[i], BridgeApp.defaultTextSize, false);
            	
            }
	        
        	TableRow aRow = null;
        	// Orientation 0 gives 4 buttons per row and any other value gives 5. For example, 7
        	// answers in 4 per row make rows of 4 and 3.
        	final int nPerRow = (UiHelper.getScreenOrientation(this) == 0 ? 4 : 5);
        	for (i = 0; i < answerButtons.length; i++) {
        		
                if (i % nPerRow == 0) {
            		aRow = new TableRow(app);
            		aLay.addView(aRow);
                }
                
            	// The button must be added to the row first: the row supplies the
            	// TableRow.LayoutParams that the cast on the next line relies on.
            	aRow.addView(answerButtons[i]);
            	TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) answerButtons[i].getLayoutParams();
            	layoutParams.span = 1;
            	answerButtons[i].setLayoutParams(layoutParams);
        	}
            
            // Returns the scroller to the top so each new question starts at the board.
            scroller.fullScroll(ScrollView.FOCUS_UP);
        }
		
	}
	
	/**
	 * Types 0 to 3 show check, info, warning and error icons with green, blue, yellow and red
	 * borders, and type 4 shows a spinner; all of them use the same dark grey fill. Any other type
	 * only hides the message panel and leaves the main view as it is.
	 */
	public final void showMessage(int mtype, String s) {
		
		final Drawable bg = findViewById(R.id.ddrMsgContentArea).getBackground();
    	int color = 0;
    	int borderColor = 0;
		
    	((TextView) findViewById(R.id.ddrMsgBox)).setText(s);
		ImageView iconBox = (ImageView) findViewById(R.id.ddrMsgIcon);
		ProgressBar prog = (ProgressBar) findViewById(R.id.ddrLoading);
		
		if (mtype == 0) {
			color = Color.rgb(71, 71, 71);
			borderColor = Color.GREEN;
			iconBox.setImageDrawable(getResources().getDrawable(R.drawable.check_icon));
			iconBox.setVisibility(ImageView.VISIBLE);
			prog.setVisibility(ProgressBar.GONE);
		} else if (mtype == 1) {
			color = Color.rgb(71, 71, 71);
			borderColor = Color.BLUE;
			iconBox.setImageDrawable(getResources().getDrawable(R.drawable.info_icon));
			iconBox.setVisibility(ImageView.VISIBLE);
			prog.setVisibility(ProgressBar.GONE);
		} else if (mtype == 2) {
			color = Color.rgb(71, 71, 71);
			borderColor = Color.YELLOW;
			iconBox.setImageDrawable(getResources().getDrawable(R.drawable.warning_icon));
			iconBox.setVisibility(ImageView.VISIBLE);
			prog.setVisibility(ProgressBar.GONE);
		} else if (mtype == 3) {
			color = Color.rgb(71, 71, 71);
			borderColor = Color.RED;
			iconBox.setImageDrawable(getResources().getDrawable(R.drawable.error_icon));
			iconBox.setVisibility(ImageView.VISIBLE);
			prog.setVisibility(ProgressBar.GONE);
		} else if (mtype == 4) {
			color = Color.rgb(71, 71, 71);
			borderColor = Color.GREEN;
			iconBox.setVisibility(ImageView.GONE);
			prog.setVisibility(ProgressBar.VISIBLE);
		} else {
			findViewById(R.id.ddrMsgArea).setVisibility(View.GONE);
			return;
		}
		
		findViewById(R.id.ddrMainView).setVisibility(ScrollView.GONE);
		findViewById(R.id.ddrMsgArea).setVisibility(View.VISIBLE);
		
		// Only a GradientDrawable background gets the border. Its width is 2 dp rounded up to
		// whole pixels, so a density of 1.5 gives 3 px. A ShapeDrawable gets the fill colour only.
		if (bg instanceof ShapeDrawable) {
		    ((ShapeDrawable) bg).getPaint().setColor(color);
		} else if (bg instanceof GradientDrawable) {
		    GradientDrawable dbg = ((GradientDrawable) bg);
		    dbg.setColor(color);
		    dbg.setStroke((int) Math.ceil(2 * BridgeApp.displayDensity), borderColor);
		} else if (bg instanceof ColorDrawable) {
		    // plain colour backgrounds are left unchanged
		}
	}
	
	@Override
	public final void onDestroy() {
		
        try {
    		// Clears the registration only if it still points here, so a newer instance that
    		// already took over is not unset. The catch also absorbs a NullPointerException when
    		// gameState is null.
    		if (app.gameState.activity == this)
    			app.gameState.activity = null;
        } catch (Exception e) {
        	e.printStackTrace();
        }
        super.onDestroy();
	}

	// an answer is sent only when the same button is clicked twice in a row
	@Override
	public void onClick(View v) {
		
		if (v == giveUpButton) {
			// The first click on give up only arms it. Clicking an answer button in between
			// replaces the pending value, so give up must then be clicked twice again.
			if (pendingAnswer == null || !pendingAnswer.equals("GU")) {
				pendingAnswer = "GU";
				Toast.makeText(this, "Click \"" + giveUpButton.getText() + "\" button once more to confirm the answer", Toast.LENGTH_SHORT).show();
			} else {
    			showMessage(4, "Sending...");
    			if (app != null && app.soloSettings != null && quiz != null)
    				app.soloSettings.sendDdrAnswer(quiz.lastBid, app.soloSettings.username,
    					quiz.state, "GU");
				pendingAnswer = null;
			}
			return;
		}
		
		int buttonId = -1;
		int i;
		// A view that matches none of the answer buttons is ignored, which leaves any pending
		// answer untouched.
		for (i = 0; i < answerButtons.length; i++) {
			if (v == answerButtons[i]) {
				buttonId = i;
				break;
			}
		}
		if (buttonId == -1) return;
		
		String answerStr = answerValues[buttonId];
		// A click on a different button restarts confirmation with that button's value, so only
		// two consecutive clicks on the same answer submit it.
		if (pendingAnswer == null || !pendingAnswer.equals(answerStr)) {
			pendingAnswer = answerValues[buttonId];
			Toast.makeText(this, "Click \"" + answerButtons[buttonId].getText() + "\" button once more to confirm the answer", Toast.LENGTH_SHORT).show();
			return;
		}
		showMessage(4, "Sending...");
		if (app != null && app.soloSettings != null && quiz != null)
			app.soloSettings.sendDdrAnswer(quiz.lastBid, app.soloSettings.username,
					quiz.state, answerStr);
		pendingAnswer = null;
	}

}
