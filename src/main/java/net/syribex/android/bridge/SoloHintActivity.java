/*
 * Parses the PBN text passed in the "game_key" intent extra and uses the first game in it to coach
 * one seat. While the auction is open, it lists the BidSelector's recommended call, highlighted,
 * followed by every other legal call, each with the explanation the selector would give for it.
 * Once the auction is over, it shows the cards each seat has played and two other hands' holdings.
 * It also builds rule-based lead and play advice from the contract, the hand's suit patterns and
 * what the auction showed. Each bid explanation comes from adding the call to the deal's history
 * for a moment and removing it afterwards. In the play phase a worker thread asks the selector for
 * a card and posts the result back to the UI thread.
 */
package net.syribex.android.bridge;

import app.util.ByteUtils;
import app.util.UiHelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import bridge.bidding.Deal2;
import bridge.bidding.BidSelector;
import bridge.bidding.BridgeUtil;
import bridge.bidding.PbnGame;

import app.ui.SoloController;
import app.ui.RobotPlayRunnable;

import app.render.CardImages;

import java.util.LinkedList;

import net.syribex.android.free.bridge.R;

/**
 * Implements Runnable so that run() can compute the selector's card choice off the UI thread;
 * onCreate starts it only when the play area is built.
 */
public class SoloHintActivity extends Activity implements Runnable {
	public BridgeApp app;
	/**
	 * The deal taken from the parsed PBN game; addCardRow and onCreate append candidate calls to
	 * its history and remove them again, so it is shared mutable state.
	 */
	public Deal2 game;
	public BidSelector hinter;
	/**
	 * The seat being advised; onCreate overwrites this default before any use unless it finishes
	 * early.
	 */
	public byte seat = 2;
	/**
	 * One span per strain index 0..3, created in onCreate only when BridgeApp.suitRendering is
	 * false; otherwise the entries stay null and are passed on as they are.
	 */
	public final ImageSpan suitIcons[] = new ImageSpan[4];

	/**
	 * Does nothing for a null view; a newline goes in only between entries, so the first entry has
	 * no leading break. A previous hint that already ends in "\n" therefore leaves an empty line
	 * before the next one.
	 */
	public static void appendSpans (TextView textView, SpannableStringBuilder s) {
		if (textView==null) return;
		if (textView.length()==0) textView.append(s);
		else {
			textView.append("\n");
			textView.append(s);
		}
	}

	/**
	 * Colours the whole text red when the explanation starts with '!', and keeps the '!' in the
	 * display; bid must be non-empty, because charAt(0) throws on an empty string.
	 */
	public static void setHintText (TextView textView, String bid) {
		SpannableStringBuilder ss = new SpannableStringBuilder();
		ss.append(bid);
		if (bid.charAt(0)=='!') ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(ss);
	}

	/**
	 * Routes the text through BridgeApp.colorSuitSymbols with this activity's suit icons before
	 * appending, so suit symbols in hint sentences are styled the same way as in bid rows.
	 */
	public final void appendHint (TextView textView, String text) {
		if (textView==null) return;
		appendSpans(textView, BridgeApp.colorSuitSymbols(text, suitIcons));
	}

	/**
	 * Collects a " symbol" entry for each strain, checked from 3 down to 0, that counts as void
	 * for the viewed player. A known void is tested first. Otherwise, when player has opposite
	 * parity, both declarer and player's partner must be void; if not, both neighbours must be
	 * void. The partner argument is used only in the first test. The result is empty when nothing
	 * qualifies and always starts with a space otherwise, which is why callers append it right
	 * after "voided in".
	 */
	public final String describeVoidSuits (byte player, byte partner) {
		StringBuilder ss = new StringBuilder();
		for (byte i = 3; i >= 0; i--) {
			if (game.isVoidKnown(player, partner, i)) ss.append(" "+Deal2.strainSymbol(i));
			else if (game.isOppositeParity(player)) {
				if (game.isVoid(game.declarer,i) && game.isVoid(Deal2.partnerSeat(player),i))
            		ss.append(" "+Deal2.strainSymbol(i));
			}
			else {
				if (game.isVoid(Deal2.nextSeat(player), i) && game.isVoid(Deal2.previousSeat(player),i))
            		ss.append(" "+Deal2.strainSymbol(i));					
			}
		}
		return ss.toString();
	}

	/**
	 * Builds one unhighlighted row for a candidate call. It resets and reloads the selector and
	 * runs checkSequence on the real history, then adds the call and runs checkSequence again, so
	 * describeBid(historyIndex) explains exactly that call. removeLastHistory must come last;
	 * leaving the call in place would corrupt the history that every later row and the
	 * recommendation depend on.
	 */
	public final void addCardRow (TableLayout table, byte secondBid) {
		ViewGroup tr = (TableRow) getLayoutInflater().inflate(R.layout.solohintbidrow, null);
		TextView recommdBid = (TextView)tr.getChildAt(0);
		setBidText(recommdBid, secondBid);
		hinter.resetState();
		hinter.loadState();
		hinter.startSeat = game.nextToPlay();
		hinter.checkSequence();
		game.addToHistory(secondBid);
		hinter.checkSequence();
		TextView reason = (TextView)tr.getChildAt(1);
		String text = hinter.describeBid(game.historyIndex);
		setHintText(reason, text);
		table.addView(tr);
		game.removeLastHistory();
	}

	/**
	 * Codes 99, 97 and 98 print as Pass, X and XX; any other code prints its level digit followed
	 * by its strain symbol. The suit span covers only index 1..2, the symbol right after a
	 * one-character level, and is skipped when isSuitBid is false.
	 */
	public final void setBidText (TextView bid, byte reco) {
		SpannableStringBuilder ss = new SpannableStringBuilder();
		if (reco==99) ss.append("Pass");
		else if (reco==97) ss.append("X");
		else if (reco==98) ss.append("XX");
		else {
			ss.append(Byte.toString(Deal2.levelOf(reco)));
			ss.append(Deal2.SUIT_SYMBOLS[Deal2.strainOf(reco)]);
			if (Deal2.isSuitBid(reco)) BridgeApp.applySuitSpan(ss, Deal2.strainOf(reco), 1, 2, suitIcons);
		}
		bid.setText(ss);
	}

	@Override
	public final void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (BridgeApp)getApplicationContext();
		setContentView(R.layout.solohint);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Only the first parsed game is used; a null or empty parse result closes the activity
		// before any view is filled.
		LinkedList<PbnGame> list = PbnGame.parseString(extras.getString("game_key"));
		if (list==null || list.size()==0) { finish(); return; }
		game = list.get(0).board.deal;
		if (game.isBoardFinished()) { finish(); return; }
		// During play the advised seat is whoever plays the current card; otherwise it is the seat
		// next to act in the auction.
		if (game.isInPlay()) seat = game.currentPlayer();
		else seat = game.nextToPlay();
		hinter = new BidSelector(seat);
		hinter.cards = game;
		// The first argument is the system for the side of seat 0 and the second for the side of
		// seat 1. Each gets myBidSys when the advised seat sits on that side and oppBidSys
		// otherwise.
		hinter.setBounds(
			Deal2.isSameSide(seat, (byte)0) ? BridgeApp.myBidSys : BridgeApp.oppBidSys, 
			Deal2.isSameSide(seat, (byte)1) ? BridgeApp.myBidSys : BridgeApp.oppBidSys);
		
		if (app!=null) {
			SoloController controller = (SoloController)app.seatPlayers[0];
			// When seat 0's SoloController has mode 100, both sides are reset to 0, replacing the
			// choice made just above.
			if (controller!=null && controller.mode==100) hinter.setBounds(0, 0);
		}

		if (!BridgeApp.suitRendering) {
			// Icons are sized to 90% of the default text size in pixels; the null check keeps any
			// span that already exists.
			float fontFactor = UiHelper.spToPx(BridgeApp.defaultTextSize, this) * .9f;
			for (byte i = 0; i < 4; i++) {
				if (suitIcons[i]==null) {
					suitIcons[i] = new ImageSpan(this, CardImages.createSuitBitmap(i, (int)fontFactor, (int)fontFactor, CardImages.suitColors[i]),
						ImageSpan.ALIGN_BASELINE);
				}
			}
		}

		LinearLayout biddingLayout = (LinearLayout)findViewById(R.id.solohintbidarea);
		// The bidding area is hidden once the auction has ended. If the selector returns -1 below,
		// it is left at whatever visibility the layout gives it.
		if (game.isBiddingEnded()) biddingLayout.setVisibility(View.GONE);
		else {
			TextView bidsystem = (TextView)biddingLayout.getChildAt(0);
			// The system name shown comes from the selector's side value for the advised seat, so
			// it reflects the setBounds choice above, including the mode-100 override.
			bidsystem.setText("Bidding System: ".concat(BidSelector.systemName(hinter.getSideScore(seat))));
			TableLayout recommdBids = (TableLayout)biddingLayout.getChildAt(2);
			recommdBids.removeAllViews();
			byte nextBid;
			ViewGroup tr = (TableRow) getLayoutInflater().inflate(R.layout.solohintbidrow, null);
			TextView recommdBid = (TextView)tr.getChildAt(0);
			recommdBid.setBackgroundColor(getResources().getColor(R.color.yellow2));
			// Same reset, load, check, add, describe, remove sequence as addCardRow, but selectBid
			// picks the call and both cells get the yellow highlight.
			hinter.resetState();
			hinter.loadState();
			hinter.startSeat = game.nextToPlay();
			hinter.checkSequence();
			nextBid = hinter.selectBid();
			if (nextBid!=-1) {
				setBidText(recommdBid, nextBid);
				game.addToHistory(nextBid);
				hinter.checkSequence();
				TextView reason = (TextView)tr.getChildAt(1);
				reason.setBackgroundColor(getResources().getColor(R.color.yellow2));
				String text = hinter.describeBid(game.historyIndex);
				setHintText(reason, text);
				recommdBids.addView(tr);
				game.removeLastHistory();
			
				// list every other legal call below the recommended one
				for (byte i = 99; i >= 97; i--) {
					if (i==nextBid) continue;
					if (game.isLegalBid(i)) addCardRow(recommdBids, i);
				}
				for (byte i = 10; i <= 74; i++) {
					if (i==nextBid) continue;
					if (game.isLegalBid(i)) addCardRow(recommdBids, i);
				}
				biddingLayout.setVisibility(View.VISIBLE);
			}
		}

		LinearLayout playLayout = (LinearLayout)findViewById(R.id.solohintplayarea);
		// The play area appears only when the auction has ended and the board is not finished, so
		// at most one of the two areas is made visible.
		if (game.isBoardFinished() || !game.isBiddingEnded()) playLayout.setVisibility(View.GONE);
		else {
			TextView m = (TextView)playLayout.getChildAt(0);
			// The layout's own heading text is kept when the contract is not yet set and play has
			// already started.
			if (game.isContractSet()) m.setText("First Lead");
			else if (game.playIndex==0) m.setText("Declarer's First Play");

			TableLayout played = (TableLayout)playLayout.getChildAt(2);
			// Reused for each seat in turn. Rows are built in seat order 0, 2, 1, 3, so partners
			// sit next to each other. Each row is labelled with the honour points of the cards
			// played and added only when that seat has played at least one card.
			byte[] h = new byte[13];
			ViewGroup tr;
			TextView info;
			SpannableStringBuilder text;

			tr = (TableRow) getLayoutInflater().inflate(R.layout.solohintbidrow, null);
			info = (TextView)tr.getChildAt(0);
			info.setBackgroundColor(getResources().getColor(R.color.yellow2));
			for (int i=0;i<13;i++) h[i] = game.playedCardAt((byte)0,(byte)i);
			info.setText(Deal2.seatName((byte)0)+"("+Deal2.totalHonorPoints(h)+")");
			text = BridgeApp.buildScoreText(h, suitIcons);
			info = (TextView)tr.getChildAt(1);
			info.setText(text);
			if (Deal2.countCards(h)>0) played.addView(tr);

			tr = (TableRow) getLayoutInflater().inflate(R.layout.solohintbidrow, null);
			info = (TextView)tr.getChildAt(0);
			info.setBackgroundColor(getResources().getColor(R.color.yellow2));
			for (int i=0;i<13;i++) h[i] = game.playedCardAt((byte)2,(byte)i);
			info.setText(Deal2.seatName((byte)2)+"("+Deal2.totalHonorPoints(h)+")");
			text = BridgeApp.buildScoreText(h, suitIcons);
			info = (TextView)tr.getChildAt(1);
			info.setText(text);
			if (Deal2.countCards(h)>0) played.addView(tr);

			tr = (TableRow) getLayoutInflater().inflate(R.layout.solohintbidrow, null);
			info = (TextView)tr.getChildAt(0);
			info.setBackgroundColor(getResources().getColor(R.color.yellow2));
			for (int i=0;i<13;i++) h[i] = game.playedCardAt((byte)1,(byte)i);
			info.setText(Deal2.seatName((byte)1)+"("+Deal2.totalHonorPoints(h)+")");
			text = BridgeApp.buildScoreText(h, suitIcons);
			info = (TextView)tr.getChildAt(1);
			info.setText(text);
			if (Deal2.countCards(h)>0) played.addView(tr);

			tr = (TableRow) getLayoutInflater().inflate(R.layout.solohintbidrow, null);
			info = (TextView)tr.getChildAt(0);
			info.setBackgroundColor(getResources().getColor(R.color.yellow2));
			for (int i=0;i<13;i++) h[i] = game.playedCardAt((byte)3,(byte)i);
			info.setText(Deal2.seatName((byte)3)+"("+Deal2.totalHonorPoints(h)+")");
			text = BridgeApp.buildScoreText(h, suitIcons);
			info = (TextView)tr.getChildAt(1);
			info.setText(text);
			if (Deal2.countCards(h)>0) played.addView(tr);

			TextView dummy = (TextView)playLayout.getChildAt(4);
			// Two 13-card slots, pre-filled with -1. A seat of opposite parity sees its partner's
			// and declarer's hands; any other seat sees its left and right neighbours'.
			byte[] holdings = new byte[26];
			ByteUtils.fillBytes((byte)-1, holdings);
			if (game.isOppositeParity(seat)) {
				System.arraycopy(
					game.hands[Deal2.partnerSeat(seat)], 0, holdings, 0, 13);
				System.arraycopy(
					game.hands[game.declarer], 0, holdings, 13, 13);
			}
			else {
				System.arraycopy(
					game.hands[Deal2.nextSeat(seat)], 0, holdings, 0, 13);
				System.arraycopy(
					game.hands[Deal2.previousSeat(seat)], 0, holdings, 13, 13);
			}
			dummy.setText(BridgeApp.buildScoreText(holdings, suitIcons));

			TextView hints = (TextView)playLayout.getChildAt(6);
			if (game.isContractSet()) {
				// Checked before the no-trump and suit branches, so a contract this accepts gets
				// only the two-priority message.
				if (ByteUtils.containsByte(game.contract, (byte)64, (byte)74)) {
					appendHint(hints, "You priorities agsinst "+Deal2.bidText(game.contract)+" are in this order: 1) Lead a 3-card or longer sequence. 2) Avoid leading any suit which has an honor card."+"\n");
				}
				else if (Deal2.isNoTrump(game.contract)) {
					appendHint(hints, "Playing no-trumps, it is usually best to lead the partnership's longest combined suit." +"\n");
					if (game.opponentsPassed(game.declarer, game.historyIndex, false)) {
						// blind lead when our side has shown no suit of four or more cards
						boolean flag = false;
						// x % 2 and x % 2 + 2 are the two seats sharing the advised seat's parity;
						// a value of 4 or more from either, in any strain, counts as a shown suit
						// and suppresses the blind-lead hint.
						for (byte c = 0, x = seat; c <= 3; c++) {
							if (hinter.getMinTricks((byte)(x % 2), c) >= 4 || hinter.getMinTricks((byte)((x % 2) + 2), c) >= 4) {
								flag = true;
								break;
							}
						}
						if (!flag)
							appendHint(hints, "For a blind lead, think of your longest suit first." +"\n");
					}
					byte s1 = game.suitByRank(seat, 1);
					byte s2 = game.suitByRank(seat, 2);
					// The texts use honour letters with X for the rest, as the regexes below
					// expect; s1 and s2 are the hand's first- and second-ranked suits.
					String strain = game.handSuitText(seat, s1, 10);
					String secondstr = game.handSuitText(seat, s1, 9);
					String utilityStrain = game.handSuitText(seat, s2, 10);
					// The first matching branch wins: opponents' strain, two five-card suits, 5-3
					// shape, five cards, then four cards. Example: a five-card s1 written "AKQJX"
					// matches the first pattern and gets the offensive-lead message.
					if (this.hinter.matchesStrain(this.seat, s1)) {
						if (game.suitLength(seat, s1) >= 5 && (strain.matches("(AKQJ|KQJT)X+") || secondstr.startsWith("QJT9")))
							appendHint(hints, "Though opponents show length in your suit, yours is stronger than them and can do an offensive lead." +"\n");
						else if (strain.equals("QJTXX") || secondstr.equals("JT9XX"))
							appendHint(hints, "Though opponents show length in your suit, if you decide to lead it, chhose fourth-highest and not top of your sequence." +"\n");
						else {
							appendHint(hints, "Openent has shown length in your suit and it is better to be avoided.");
							hints.append(" Possible options are 1) Perfer an unbid major to an unbid minor. 2) Prefer a 3-card suit to a doubleton. 3) Prefer the stronger of equals lenght suits." + "\n");
						}
					} else if (game.suitLength(seat, s1) == 5 && game.suitLength(seat, s2) == 5) {
						// With two five-card suits, ace-small beats king-small in either order;
						// any other pairing falls back to game.betterSuit.
						if (strain.startsWith("AX") && utilityStrain.startsWith("KX"))
							appendHint(hints,"Your " + Deal2.strainSymbol(s1) + " is a better suit to lead." +"\n");
						else if (strain.startsWith("KX") && utilityStrain.startsWith("AX"))
							appendHint(hints,"Your " + Deal2.strainSymbol(s2) + " is a better suit to lead." +"\n");
						else {
							byte better = game.betterSuit(seat, s1, s2);
							appendHint(hints, "Your " + Deal2.strainSymbol(better) + " is a better suit to lead." +"\n");
						}
					} else if (game.meetsShape(seat, s1, 5, 3)) {
						appendSpans(hints, BridgeApp.colorSuitSymbols("Your " + Deal2.strainSymbol(s1) + " is attractive." +"\n", suitIcons));
					} else if (game.meetsShape(seat, s1, 5)) {
						if (game.hasOutsideTopHonor(seat, s1)) {
							appendSpans(hints, BridgeApp.colorSuitSymbols("Your " + Deal2.strainSymbol(s1) + " is attractive as you have entries to your hand." +"\n", suitIcons));
						} else {
							appendSpans(hints, BridgeApp.colorSuitSymbols("Your " + Deal2.strainSymbol(s1) + " is less attractive as you are lack of entries to your hand." +"\n", suitIcons));
						}
					} else if (game.suitLength(seat, s1)==4) {
						// A four-card suit that matches none of these patterns, such as "XXXX",
						// adds no message.
						if (strain.matches("[AKQJ]XXX"))
							appendSpans(hints, BridgeApp.colorSuitSymbols("Your " + Deal2.strainSymbol(s1) + " is not appealing with only one honour." +"\n", suitIcons));
						else if (strain.matches("(AQ|KJ)XX"))
							appendSpans(hints, BridgeApp.colorSuitSymbols("Your " + Deal2.strainSymbol(s1) + " is a risky start." +"\n", suitIcons));
						else if (strain.matches("(AK|KQ|QJ|JT)XX"))
							appendSpans(hints, BridgeApp.colorSuitSymbols("Your " + Deal2.strainSymbol(s1) + " has more promise and less risky." +"\n", suitIcons));
						else if (strain.matches("(AKQ|KQJ|QJT)X"))
							appendSpans(hints, BridgeApp.colorSuitSymbols("Your " + Deal2.strainSymbol(s1) + " is quite attractive." +"\n", suitIcons));
					}
					// Only the first strain, scanning from 0 up, where partner's value is at least
					// 5 and the advised hand holds a card gets a message, because of the break.
					for (byte s = 0; s <= 3; s++) {
						if (hinter.getMinTricks(Deal2.partnerSeat(seat), s)>=5 && game.suitLength(seat, s)>=1) {
							appendSpans(hints, BridgeApp.colorSuitSymbols("Partner has shown length in" + Deal2.strainSymbol(s) + ", prefer to lead a partner suit." +"\n", suitIcons));
							break;
						}
					}
				} else {
					byte contract = game.contractStrain();
					// Once partner has bid, each strain from 3 down to 0 goes through four
					// separate checks, so one suit can produce several messages.
					if (game.hasBid(Deal2.partnerSeat(seat), game.historyIndex)) {
						appendHint(hints, "Partner has shown value in suit, it is normal to lead that suit." +"\n");
						for (byte s = 3; s >= 0; s--) {
							String holding = game.handSuitText(seat, s, 10);
							if  (holding.matches("(AK|KQJ)\\w*") && hinter.getMinTricks(Deal2.partnerSeat(seat), s)<4 && !hinter.matchesStrain(seat, s)) {
								appendHint(hints, Deal2.strainSymbol(s) + "may be a good choice to lead." +"\n");
							}
							int p = game.suitLength(seat, s);
							// Example: partner's value 5 plus own length 5 gives 10, which
							// triggers the at-most-one-trick note.
							if (hinter.getMinTricks(Deal2.partnerSeat(seat), s)+p>=10) {
								appendHint(hints, "Note that there is at most one trick available in " + Deal2.strainSymbol(s) + "." +"\n");
							}
							if (game.hasSingletonIn(seat, s) && holding.matches("(AX|KXX)\\w*")) {
								appendHint(hints, "You have singleton " + Deal2.strainSymbol(s) + " to lead plus conrrol of trump." +"\n");
							}
							if (hinter.hasStrength(seat, s, 8) && holding.matches("AQX*")) {
								appendHint(hints, "Don't lead " + Deal2.strainSymbol(s) + " if it is not certain that partner holds the king." +"\n");
							}
						}
					} else {
						// Stays 0 unless some positive lead suggestion is made; it is only ever
						// set to 1, and 0 selects the risk-elimination guidance after the loop.
						byte count = 0;
						byte s;
						for (s = 3; s >= 0; s--) {
							String holding = game.handSuitText(seat, s, 10);
							String secondstr = game.handSuitText(seat, s, 9);
							if (hinter.matchesStrain(seat, s)&&contract!=s) {
								if (game.hasSingletonIn(seat, s) && game.suitLength(seat, contract)>=2) {
									appendHint(hints, "In general, it should avoid suits bid by the opposition, however, since you got a singleton on " + Deal2.strainSymbol(s) + ", you may consider to lead it if your partner has entry to let you ruff." + "\n\t");
									count=1;
								} else if (holding.matches("(AKQ|KQJ)\\w*")||holding.matches("QJT9\\w*")) {
									appendHint(hints, "In general, it should avoid suits bid by the opposition, however, your " + Deal2.strainSymbol(s) + " is strong enough to consider a lead." +"\n");
									count=1;
								} else {
									int a = hinter.getMinTricks(Deal2.nextSeat(seat), s);
									int b = hinter.getMinTricks(Deal2.previousSeat(seat), s);
									// The neighbours' values must total at least 8 with four or
									// more cards held; the message then says singleton for exactly
									// four cards and void for more.
									if (a+b>=8 && game.suitLength(seat, s)>=4) {
										appendHint(hints, "In general, it should avoid suits bid by the opposition, however, your partner is likely to be " + (game.suitLength(seat, s)==4 ? "singleton" : "void") + " in " + Deal2.strainSymbol(s) + ", consider a lead on the suit." + "\n");
										count=1;
									}
								}
							}
							// Suits the opponents have not shown and that are not trumps: a
							// three-card sequence is tried first, then an A-K with three or more
							// cards, then a singleton while holding a trump.
							if (!hinter.matchesStrain(seat, s)&&contract!=s) {
								if (secondstr.matches("(KQJ|QJT|JT9)[X]*")) {
									appendHint(hints, "With a 3-card or longer sequence, " + Deal2.strainSymbol(s) + " makes an excellent lead." +"\n");
									count=1;
								} else if (holding.startsWith("AK")&&game.suitLength(seat, s)>=3) {
									appendHint(hints, "A suit headed by teh A-K allows you to study dummy, note partner signal and then decide whether to conitnue with that suit or switch, " + Deal2.strainSymbol(s) + " makes a good lead." +"\n");
									count=1;
								} else if (game.hasSingletonIn(seat,s)&&game.suitLength(seat,contract)>=1) {
									appendHint(hints, "Singleton " + Deal2.strainSymbol(s) + " is often the best choice, provided that your partner has entry to let you ruff and the declarer is unable to draw trump quickly." +"\n");
									count=1;
								}

							}
						}
						if (count==0) {
							appendHint(hints, "When you don't have a great lead available, try to elimniate those with a very high risk factor." +"\n");
							// This and the per-suit checks that follow run only when no positive
							// suggestion was made; trumps are excluded from the per-suit checks.
							if (game.hasSingletonIn(seat,contract)) {
								appendHint(hints, "Under normal circumstances, leading a singleton trump should be avoided." +"\n");
							}
							for (byte suit = 3; suit >= 0; suit--) {
								if (suit!=contract) {
									String holding = game.handSuitText(seat, suit, 10);
									if (game.holdsInSuit(seat, suit, "A", 1)&&!game.holdsInSuit(seat, suit, "K", 1)) {
										appendHint(hints, Deal2.strainSymbol(suit) + " is an ace-high suit, don't lead it. If you insist to lead, lead the ace!" + "\n");
									}
									if (!hinter.matchesStrain(seat, suit) && holding.matches("KX|QX|JX|TX")) {
										appendHint(hints, Deal2.strainSymbol(suit) + " as a doubleton honour in unbid suit should be avoided." +"\n");
									}
									if (!hinter.matchesStrain(seat, suit) && holding.matches("(JXX|QXX|KXX)X*")) {
										appendHint(hints, Deal2.strainSymbol(suit) + " has only one honour is ofen aa poor beginning." +"\n");
									}
								}
							}
							appendHint(hints, "Here are the guildine for IN-BWTWEEN unbid suit leads:" +"\n");
							appendHint(hints, "> Perfer a near-sequence to an interior squence.");
							appendHint(hints, "> Perfer a suit with two honours to a suit with.");
							appendHint(hints, "> Perfer a suit with touching honours to a suit with broken honours." );
							appendHint(hints, "> Perfer a suit with no honours to a suit with only one honour.");
							appendHint(hints, "> A rag doubleton is appealing with a weak hand.");
							appendHint(hints, "> With no attractive lead, there is nothing wrong with leading from three or four rags in unbid suit or from two or three rag trumps." +"\n");
						}
					}
				}
			}
			// Shown only before the first card is played. BridgeUtil.estimateLosers is taken per
			// strain for the current player, the values are stored and summed, and the message
			// prints the sum followed by the values for strains 3 down to 0.
			if (game.isInPlay() && game.playIndex==0) {
				appendHint(hints, "Don't be hurry to play the card, spend some time to plan your declarer play.");
				int[] tricks = new int[4];
				int sum = 0;
				for (byte strain = 0; strain <= 3; strain++) sum += tricks[strain] = BridgeUtil.estimateLosers(game, game.currentPlayer(), strain);
				appendHint(hints, "Count your winners, there are " + sum + ".(" + Deal2.strainSymbol((byte)3) + "=" + tricks[3] + ", " + Deal2.strainSymbol((byte)2) + "=" + tricks[2] + ", " + Deal2.strainSymbol((byte)1) + "=" + tricks[1] + ", " + Deal2.strainSymbol((byte)0) + "=" + tricks[0] + ")");
			}
			// These lines use TextView.append directly rather than appendSpans, so no separating
			// newline is added; they rely on the previous hint ending in "\n".
			if (game.isOppositeParity(seat)) {
				String voids = describeVoidSuits(seat, Deal2.partnerSeat(seat));
				if (voids.length() > 0) {
					hints.append("Partner is voided in");
					hints.append(BridgeApp.colorSuitSymbols(voids, suitIcons));
					hints.append(".\n");
				}
				voids = describeVoidSuits(seat, game.declarer);
				if (voids.length() > 0) {
					hints.append("Declarer is voided in");
					hints.append(BridgeApp.colorSuitSymbols(voids, suitIcons));
					hints.append(".\n");
				}
			} else {
				String voids = describeVoidSuits(seat, Deal2.nextSeat(seat));
				if (voids.length() > 0) {
					hints.append("LHO is voided in");
					hints.append(BridgeApp.colorSuitSymbols(voids, suitIcons));
					hints.append(".\n");
				}
				voids = describeVoidSuits(seat, Deal2.previousSeat(seat));
				if (voids.length() > 0) {
					hints.append("RHO is voided in");
					hints.append(BridgeApp.colorSuitSymbols(voids, suitIcons));
					hints.append(".\n");
				}
			}
			// The worker runs choosePlay on the selector state built above; this thread is started
			// only when the play area is built.
			new Thread(this).start();
		}
		// Applied after every row and hint has been added, so the scaling covers the views built
		// dynamically as well.
		UiHelper.applyScalingToActivity(this);
	}

	@Override
	public final void run() {
		// Runs on the worker thread, so this line must not touch views.
		byte nextBid = hinter.choosePlay();
		// Android views may only be changed on the UI thread, so the chosen card is handed to
		// RobotPlayRunnable through runOnUiThread.
		runOnUiThread(new RobotPlayRunnable(this, nextBid));
	}
}
