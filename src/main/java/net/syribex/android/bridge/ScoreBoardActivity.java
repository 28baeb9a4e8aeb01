/*
 * Shows a running score table for the current network table. onCreate links to BridgeApp,
 * registers itself as app.scoreBoardActivity and builds suit image spans when suitRendering is
 * off. loadScoreRows then adds one row per Contestant in that table's pending list. Each row goes
 * in before the last table row, which holds the totals and is rewritten after every insert from
 * totalScore and totalPercent. A row's View cell maps back to its board through viewToBoard, and
 * tapping it opens a web log for that board. closeBoard clears the app's reference before
 * finishing.
 */
package net.syribex.android.bridge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.render.CardImages;
import app.ui.GameCache;
import app.ui.ScrollToEndTask;
import app.util.UiHelper;

import bridge.bidding.Contestant;
import bridge.bidding.Deal2;

import java.util.HashMap;

import net.syribex.android.free.bridge.R;

public class ScoreBoardActivity extends Activity implements
		View.OnClickListener {
	
	public BridgeApp app;
	public NetGameActivity netGameActivity;
	public ScrollView scrollView = null;
	/**
	 * Running sums shown in the totals row; addScoreRow adds to them and loadScoreRows sets
	 * totalScore to zero before refilling.
	 */
	public int totalScore = 0;
	public float totalPercent = 0;
	
	/**
	 * Maps each "View" cell to the Contestant of its row, so onClick can find the board behind a
	 * tapped cell.
	 */
	@SuppressWarnings("rawtypes")
	public final HashMap viewToBoard = new HashMap();
	/**
	 * One span per suit index 0 to 3, filled in onCreate only when suitRendering is off; otherwise
	 * the entries stay null and are passed as null to colorSuitSymbols.
	 */
	public final ImageSpan[] scoreSpans = new ImageSpan[4];
	
	@SuppressWarnings("unchecked")	
	public final void addScoreRow(final Contestant board) {
		// A null board adds no row and leaves the totals unchanged.
		if(board == null) {
			return;
		}
		final TableLayout table = (TableLayout) findViewById(R.id.scoreTableLayout);
		final TableRow row1 = new TableRow(this);
		ViewGroup.MarginLayoutParams lp1 = new TableRow.LayoutParams();
        lp1.setMargins(0, 0, 0, 1);
        
		for(int col = 0; col < 4; col++) {
			TextView text = new TextView(this);
			text.setPadding(0, 1, 0, 1);
			// Rows alternate by board order: even orders get a light yellow background, odd ones
			// white.
			if (board.order % 2 == 0) {
				text.setBackgroundColor(Color.rgb(0xFF, 0xFF, 0x80));
			} else {
				text.setBackgroundColor(Color.WHITE);
			}
			text.setTextColor(Color.BLACK);
			text.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			row1.addView(text, lp1);
			switch(col) {
			case 0:
				text.setText(BridgeApp.colorSuitSymbols(board.describe(true), scoreSpans));
				break;
			case 1:
				// Level 99 scores 0. Otherwise vulnerability comes from matching the board's
				// vulnerability against the declarer's parity. The score is negated when the
				// declarer is not on the human's side, so this column reads from the human's point
				// of view.
				if(board.getLevel() != 99) {
					final boolean vulnerable = Deal2.matchesParity(board.getVulnerability(), board.getDeclarer());
					int score = Deal2.contractScore(board.getLevel(), board.getSuit(), board.getTricks(), vulnerable);
					if(!Deal2.isSameSide(app.seatPlayers[netGameActivity.tableId].humanSeat, board.getDeclarer())) {
						score *= -1;
					}
					text.setText(Integer.toString(score));
					totalScore += score;
				} else {
					text.setText("0");
					totalScore += 0;
				}
				break;
			case 2:
				try {
					// If the server room cache has dealer 1, this cell shows N/A and the break
					// leaves the switch, so the board adds nothing to totalPercent. Any exception
					// while reaching the cache is swallowed and the normal value is shown.
					final GameCache cache = this.app.serverClient.connection.room;
					if (cache != null && cache.dealer == 1) {
						text.setText("N/A");
						break;
					}
				} catch (Exception e) {
				}
				float score = board.score;
				// board.score is negated for an odd human seat. A value under 0.1 in size prints
				// as 0; for example 0.05 shows "0" and 0.25 shows "0.25". The raw value still goes
				// into totalPercent.
				if (app.seatPlayers[netGameActivity.tableId].humanSeat % 2 == 1) {
					score *= -1;
				}
				if (Math.abs(score) >= 0.1) {
					text.setText(String.format("%.2f", score));
				} else {
					text.setText("0");
				}
				this.totalPercent += score;
				break;
			case 3:
				try
				{
					final GameCache cache = this.app.serverClient.connection.room;
					if (cache != null && cache.dealer == 1)
					{
						text.setText("N/A");
						break;
					}
				}
				catch (Exception e)
				{
				}
				text.setText("View");
				text.setFocusable(true);
				// Only View cells are registered for clicks through this map, which is how onClick
				// tells them apart from the close button.
				this.viewToBoard.put(text, board);
				text.setOnClickListener(this);
				break;
			}
		}
		UiHelper.applyScaling(row1);
		// Inserting at childCount - 1 keeps the totals row last. The layout must therefore already
		// hold that totals row with at least three cells, which are read next.
		table.addView(row1, table.getChildCount() - 1);
		
		TableRow row2 = (TableRow) table.getChildAt(table.getChildCount() - 1);
		((TextView) row2.getChildAt(1)).setText(Integer.toString(totalScore));
		((TextView) row2.getChildAt(2)).setText(String.format("%.2f",
				this.totalPercent));
		
		scrollView.fullScroll(View.FOCUS_DOWN);
	}
	
	public final void closeBoard() {
		// The app field is cleared only if it still points at this instance, so a newer score
		// board stays registered.
		if(app.scoreBoardActivity == this) {
			app.scoreBoardActivity = null;
		}
		finish();
	}

	public final void loadScoreRows() {
		totalScore = 0;
		for(int i = 0; i < app.seatPlayers[netGameActivity.tableId].pending.size(); i++) {
			addScoreRow((Contestant) app.seatPlayers[netGameActivity.tableId].pending.get(i));
		}
		scrollView.post(new ScrollToEndTask(this, 1));
	}
	
	@Override
	public void onClick(View v) {
		if(v.equals(findViewById(R.id.scoreBoardButtonClose))) {
			closeBoard();
		}
		else if (this.viewToBoard.containsKey(v))
		{
			// The tapped row's deck set and deck number form the query of the log page, which is
			// opened with ACTION_VIEW.
			Contestant board = (Contestant) this.viewToBoard.get(v);
			Uri dupLog = Uri.parse("https://scores.example/bridge_dup_log.jsp?deck_set="
					+ board.getDeckSet() + "&deck_no=" + board.getDeckNo());
			startActivity(new Intent(Intent.ACTION_VIEW, dupLog));
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any failure during setup is printed and the board is closed rather than left half built.
		try {
			app = (BridgeApp) this.getApplicationContext();
			this.netGameActivity = app.netGameActivity;
			setContentView(R.layout.scoreboard);
			app.scoreBoardActivity = this;
			UiHelper.applyScalingToActivity(this);
			scrollView = (ScrollView)findViewById(R.id.scoreScrollView);
			((Button) findViewById(R.id.scoreBoardButtonClose))
					.setOnClickListener(this);
			if (!BridgeApp.suitRendering) {
				// Suit bitmaps are square at 70% of the default text size in pixels; for example
				// 20 px text gives 14 px images.
				final float suitSize = 0.7f * UiHelper.spToPx(
						UiHelper.getDefaultTextSizeSp(this), this);
				for (byte suit = 0; suit < 4; suit++) {
					if (scoreSpans[suit] == null) {
						scoreSpans[suit] = new ImageSpan(this,
								CardImages.createSuitBitmap(suit,
										(int) suitSize, (int) suitSize,
										CardImages.suitColors[suit]),
								ImageSpan.ALIGN_BASELINE);
					}
				}
			}
			// The rows come after the suit spans, which they show.
			loadScoreRows();
		} catch (Exception x) {
			x.printStackTrace();
			closeBoard();
		}
	}

	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back goes through closeBoard so the app reference is cleared too; other keys get the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.closeBoard();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
