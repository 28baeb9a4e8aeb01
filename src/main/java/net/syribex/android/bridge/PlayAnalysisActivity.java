/*
 * Parses the PBN game text passed in the launching intent, takes the first game's deal and, once
 * that deal is in its play stage, builds one long text report of declarer analysis shown in a
 * single TextView. A BidSelector is given the deal and the bidding systems for each side, then run
 * through its state calls; the report reads that solver's arrays and also writes results back into
 * them (HCP ranges, names). The sections are, in order: distribution counts, HCP ranges, simulated
 * trick averages per candidate card in each suit, quick-trick and threat figures, suit
 * combinations, per-suit plans and entries. All work runs inside onCreate.
 */
package net.syribex.android.bridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import app.util.ByteUtils;
import app.util.Deck;

import bridge.bidding.Deal2;
import bridge.bidding.BidSelector;
import bridge.bidding.BridgeUtil;
import bridge.bidding.CardRanks;
import bridge.bidding.PbnGame;

import java.util.HashMap;
import java.util.LinkedList;

import net.syribex.android.free.bridge.R;

public class PlayAnalysisActivity extends Activity {

	/**
	 * Every "view" section of the report reads this seat's row, so changing the value shifts all
	 * of them.
	 */
	public final byte viewSeat = 2;
	/**
	 * Replaced by the parsed game's deal in onCreate; the empty instance is only a starting value.
	 */
	public Deal2 deal = new Deal2();
	/**
	 * Stays null when parsing fails or the deal is not in play, because it is created only after
	 * both checks.
	 */
	public BidSelector solver = null; 
	
	/** Called when the activity is first created. */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.playanalysis);

	    Intent requestIntent = getIntent();
	    Bundle bundle = requestIntent.getExtras();
	    // The extras must carry PBN text under "game_key"; only the first parsed game is used.
	    String dealkey = bundle.getString("game_key");
	     
	    LinkedList<PbnGame> dataList = PbnGame.parseString(dealkey);
	    // An empty or unparsable key closes the activity before any view lookup.
	    if(dataList == null || dataList.size() == 0) {
	    	finish();
	    	return;
	    }
	    deal = ((PbnGame)dataList.get(0)).board.deal;
	    
		TextView descText = (TextView)findViewById(R.id.text);
		// Later sections need played cards and a contract, so a deal not yet in play shows only
		// this message.
		if(!deal.isInPlay()) {
			descText.setText("Game is not in play stage!");
			return;
		}
	    
		solver = new BidSelector((byte) 0);
		solver.cards = deal;
		// Each argument picks the system for seats 0 and 1: myBidSys when that seat is on
		// viewSeat's side, otherwise oppBidSys. With viewSeat 2, seat 0 gets myBidSys and seat 1
		// gets oppBidSys.
		solver.setBounds(Deal2.isSameSide(viewSeat, (byte) 0) ?
				BridgeApp.myBidSys : BridgeApp.oppBidSys,
				Deal2.isSameSide(viewSeat, (byte) 1) ?
				BridgeApp.myBidSys : BridgeApp.oppBidSys);
		// The report reads the solver's arrays only after this state value and the reset, load,
		// check and init calls have run in this order.
		solver.bidState = 2;
		solver.resetState();
		solver.loadState();
		solver.checkSequence();
		solver.initBidding();
				
		StringBuilder sb = new StringBuilder();
		StringBuilder distAnalysis = new StringBuilder();
		// For each index 0 to 3 it prints the four count arrays held for the view seat.
		if(Deal2.isSeat(viewSeat)) {
			distAnalysis.append("===DistAnalysis for view " + viewSeat + " ===\n");
			for(int i = 0; i < 4; ++i) {
				distAnalysis.append(i + ") played_count=" + ByteUtils.arrayToString(solver.playedCount[viewSeat][i]) + "\n");
				distAnalysis.append(i + ") discarded_count=" + ByteUtils.arrayToString(solver.discardedCount[viewSeat][i]) + "\n");
				distAnalysis.append(i + ") min_on_hand=" + ByteUtils.arrayToString(solver.minOnHand[viewSeat][i]) + "\n");
				distAnalysis.append(i + ") max_on_hand=" + ByteUtils.arrayToString(solver.maxOnHand[viewSeat][i]) + "\n");
			}
			distAnalysis.append("=== End of DistAnalysis for view " + viewSeat + " ===\n");
		}
		sb.append(distAnalysis.toString());
		
		// Work out the HCP range each seat can still hold, as seen from every seat
		byte lastPlay = deal.playIndex;
		// These are the solver's own arrays, cleared and then filled in place, so the computed
		// ranges stay in the solver.
		int[] playedHcp = solver.playedHcp;
		ByteUtils.fillInts(0, playedHcp);
		int[][] minHcp = solver.minHcp;
		ByteUtils.fillInts2D(minHcp, 0);
		int[][] maxHcp = solver.maxHcp;
		ByteUtils.fillInts2D(maxHcp, 0);
		// Without a contract every range stays zero and the report prints zeros.
		if(solver.cards.isContractSet()) {
			int totalPlayed = 0;
			// Walks play indices 0 through playIndex inclusive; slots whose card value is not
			// valid are skipped.
			for(byte i = 0; i <= lastPlay; ++i) {
				byte card = solver.cards.cardOfPlay(i);
				if(Deck.isValidCard(card)) {
					byte player = solver.cards.seatOfPlay(i);
					if(Deal2.isSeat(player)) {
						playedHcp[player] = Deal2.honorRankPoints(card) + solver.getFixedBonus(player);
						// The running total counts honor points only, without the fixed bonus
						// added into playedHcp.
						totalPlayed += Deal2.honorRankPoints(card);
					}
				}
			}
			for(byte view = 0; view < 4; ++view) {
				// The deck holds 40 HCP, so after an ace and a king have been played (4 + 3) this
				// starts at 33.
				int remaining = 40 - totalPlayed;
				// seats whose cards are visible from this view
				for(byte other = 0; other < 4; ++other) {
					// A seat's cards count as seen from a view when it is the view itself, dummy,
					// or declarer seen from dummy; its range is then exact and comes off the
					// points left.
					if(other == view || other == solver.cards.declarerPartner()
							|| view == solver.cards.declarerPartner() && other == solver.cards.declarer) {
						minHcp[view][other] = maxHcp[view][other] = solver.cards.pointsOf(other) - solver.getFixedBonus(other);
						remaining -= minHcp[view][other];
					}
				}
				// hidden seats are bounded by their estimates and the points left
				for(byte other = 0; other < 4; ++other) {
					if(other != view && other != solver.cards.declarerPartner()
							&& (view != solver.cards.declarerPartner() || other != solver.cards.declarer)) {
						// Runs after the visible pass so remaining is already reduced. Example:
						// levels 12..17, bonus 2, remaining 13 gives 10..15, then max is capped to
						// 13; min drops to max if it exceeds it.
						minHcp[view][other] = solver.getMinLevel(other) - solver.getFixedBonus(other) > 0 ?
								solver.getMinLevel(other) - solver.getFixedBonus(other) : 0;
						maxHcp[view][other] = solver.getMaxLevel(other) - solver.getFixedBonus(other) > 0 ?
								solver.getMaxLevel(other) - solver.getFixedBonus(other) : 0;
						if(maxHcp[view][other] > remaining) {
							maxHcp[view][other] = remaining;
						}
						if(minHcp[view][other] > maxHcp[view][other]) {
							minHcp[view][other] = maxHcp[view][other];
						}
					}
				}
			}
		}
		
		sb.append("=== HCP Analysis for view " + viewSeat + "===\n");
		// Only viewSeat's row of the ranges is printed, while the played column shows the fixed
		// bonus.
		for(byte seat = 0; seat < 4; ++seat) {
		 	sb.append(seat + ") hcp_played=");
			sb.append(solver.getFixedBonus(seat));
			sb.append(", on_hand=[");
			int[] minOnHand = Deal2.isSeat(viewSeat) ? solver.minHcp[viewSeat] : null;
			sb.append(minOnHand[seat]); sb.append("..");
			int[] maxOnHand = Deal2.isSeat(viewSeat) ? solver.maxHcp[viewSeat] : null;
			sb.append(maxOnHand[seat]); sb.append("]\n");			
		}
		sb.append("=== End of HCP Analysis ===\n");
		sb.append("=== Declarer Plan ===\n");
		sb.append("Expected Tricks\n");

		// The loop variable serves as a suit index here, passed to cardsOfSuit and suitLetter.
		for(byte seat = 0; seat < 4; ++seat) {
			String newRanks = "";
			String declMatrix = BridgeUtil.cardsOfSuit(seat, deal.deal.hands[deal.declarer]);
			String dummyMatrix = BridgeUtil.cardsOfSuit(seat, deal.deal.hands[deal.declarerPartner()]);
			long[] trickCount = {0};
			
			// The ranks returned here are the ones later dealt at random to seats 1 and 3.
			newRanks = BridgeUtil.removeUsedRanks(declMatrix, dummyMatrix, newRanks, "", "*");
			// The longer of the two holdings sets the search window, passed to searchBest as
			// -diff..diff.
			int diff = Math.max(declMatrix.length(), dummyMatrix.length());
			// Both arguments of the inner max are identical, so plays is the smaller of the longer
			// holding and newRanks capped at 13.
			int plays = Math.min(Math.max(declMatrix.length(), dummyMatrix.length()), Math.max(Math.min(newRanks.length(), 13), Math.min(newRanks.length(), 13)));
			int diff1 = newRanks.length() - (plays * 2);
			// When more than twice plays ranks are unseen, the lowest are dropped until 2 × plays
			// remain. Example: plays 2, "2579Q" gives diff1 1, so '2' goes and "579Q" is left.
			if(diff1 > 0 && newRanks.length() >= diff1) {
				StringBuilder sb1 = new StringBuilder(newRanks);
				while(sb1.length() > 0 && diff1 > 0) {
					int k = 0;
					// Picks the lowest rank by its position in the rank string; a tie keeps the
					// earlier character.
					for(int j = 1; j < sb1.length(); ++j) {
						if("23456789TJQKA".indexOf(sb1.charAt(j))
								<
							"23456789TJQKA".indexOf(sb1.charAt(k))) {
							k = j;
						}
					}
					sb1.deleteCharAt(k); --diff1;
				}
				newRanks = sb1.toString();
			}
			
			// Scratch buffers for searchBest, sized for 52 cards and reused across every simulated
			// deal of this suit.
			String ax[] = new String[52];
			String bx[] = new String[52];
			int dx[] = new int[52];
			int ex[] = new int[52];
			StringBuilder[] px = new StringBuilder[] {
			new StringBuilder(), new StringBuilder(),
			new StringBuilder(), new StringBuilder()};
			StringBuilder[] qx = new StringBuilder[] {
			new StringBuilder(), new StringBuilder(),
			new StringBuilder(), new StringBuilder()};
			int[] rx = new int[13];
			int[] sx = new int[2];
			int[] vx = {0};
			StringBuilder sb1 = new StringBuilder();
			int mindiff = -diff;
			long elapsedMs = System.currentTimeMillis();
			
			byte[] u = new byte[13];
			StringBuilder sbx = new StringBuilder(declMatrix);
			StringBuilder sby = new StringBuilder(dummyMatrix);
			// Both holdings are cut to plays ranks; the candidate cards in sb1 come from declarer
			// first, then dummy, with trimHonors applied to any group of three or more.
			BridgeUtil.trimRanks(plays, sbx);
			BridgeUtil.trimRanks(plays, sby);
			ByteUtils.fillBytes((byte)0, u);			
			BridgeUtil.appendRanks(sb1, sbx.toString(), u);
			if(sb1.length() >= 3) {BridgeUtil.trimHonors(sb1);}
			StringBuilder sb2 = new StringBuilder();
			ByteUtils.fillBytes((byte)0, u);			
			BridgeUtil.appendRanks(sb2, sby.toString(), u);
			if(sb2.length() >= 3) {BridgeUtil.trimHonors(sb2);}
			sb1.append(sb2.toString());
			int[] trickResults = new int[sb1.length()];
			int index = 0;

			// Deal the unseen ranks randomly to the defenders and score every candidate card,
			// until 200 deals or 1.5 seconds have passed
			do {
				String decl = sbx.toString();
				String decm = sby.toString();
				// Seats 0 and 2 get the fixed trimmed holdings on every pass; seats 1 and 3 start
				// empty.
				for(int j = 0; j < px.length; ++j) {px[j].setLength(0);}
				px[2].append(decm);
				px[0].append(decl);
				px[1].append("");
				px[3].append("");				
				for(int j = 0; j < newRanks.length(); ++j) {
					// A coin flip sends a rank to seat 1 if it has room, otherwise to seat 3 if it
					// has room; a rank is dropped when both hold 13.
					if(ByteUtils.randomInt(2) == 0 && px[1].length() < 13) {
						px[1].append(newRanks.charAt(j));
					} else if(px[3].length() < 13) {
						px[3].append(newRanks.charAt(j));
					}
				}

				BridgeUtil.trimRanks(plays, px[1]);
				BridgeUtil.trimRanks(plays, px[3]);
				ByteUtils.fillInts(-1, rx);
				
				// Each candidate is played, searched and undone, so every candidate starts from
				// the same position; trickResults[j] keeps a running total per candidate.
				for(int j = 0; j < sb1.length(); ++j) {
					String card = sb1.substring(j, j+1);					
					BridgeUtil.assignCard(card, px, qx, rx, vx, sx);					
					trickResults[j] += BridgeUtil.searchBest(trickCount, mindiff, diff, px, qx, rx, vx, sx, ax, bx, dx, ex);
					BridgeUtil.undoPlay(px, qx, rx, vx, sx);
				}
				// Inside a do-while, continue jumps to the always-true condition, so simulation
				// repeats until 200 deals or 1500 ms; then it averages and leaves through the
				// final break.
				if(++index < 200 && (System.currentTimeMillis() - elapsedMs) < 1500) {
					continue;
				}				
				HashMap<String, Double> map = new HashMap<String, Double>();
				for(int j = 0; j < sb1.length(); ++j) {
					String card = sb1.substring(j, j+1);
					// The average is the total over the deals run, e.g. 450 over 200 deals gives
					// 2.25.
					map.put(card, 1.0d * trickResults[j] / index);
				}
				HashMap<String, Double> probs = BridgeUtil.sortByValue(map);
				// Overwrites this suit's entry in the solver with strings of the form
				// card,average, averages to two decimals, in the key order of probs.
				solver.names[seat] = new String[sb1.length()];
				int xx = 0;
				for(String s : probs.keySet()) {
					String card = s;
                    solver.names[seat][xx] = card + "," + String.format("%.2f", probs.get(card));
                    ++xx;
				}
				sb.append(Deal2.suitLetter(seat) + ":");
				for(byte k = 0; k < solver.names[seat].length; ++k) {
					sb.append(solver.names[seat][k] + ",");
				}
				sb.append("\n");
				break;
			} while(true);
		}
		
		// The loops below each leave a trailing comma, which deleteCharAt removes before the
		// newline.
		sb.append("Quick Trick=");
		for(byte k = 0; k < 4; ++k) {
			sb.append(solver.bonus[k] + ",");
		}
		sb.deleteCharAt(sb.length()-1); sb.append("\n");
		
		sb.append("Quick Trick Opp=");
		for(byte k = 0; k < 4; ++k) {
			sb.append(solver.suitCounts[k] + ",");
		}
		sb.deleteCharAt(sb.length()-1); sb.append("\n");
		
		sb.append("Opp Threat=");
		for(byte k = 0; k < 4; ++k) {
			sb.append((int) solver.bidHistory[k] + ",");
		}
		sb.deleteCharAt(sb.length()-1); sb.append("\n");
	
		sb.append("Winning Tricks=");
		for(byte k = 0; k < 4; ++k) {
			// Calls estimateLosers once for each suit index, always with declarer as the seat.
			sb.append(BridgeUtil.estimateLosers(deal, deal.declarer, k) + ",");
		}
		sb.deleteCharAt(sb.length()-1); sb.append("\n");
		
		// Both claim lines appear only when the solver holds a log.
		if(solver.log != null) {
			sb.append("Claim Path=" + BridgeUtil.parseResultValue(solver.log) + "\n");
			sb.append("Running Tricks=" + BridgeUtil.parseLeadingInt(solver.log) + "\n");			
		}
		
		for(byte k = 0; k < 4; ++k) {
			StringBuilder line = new StringBuilder("suit combination (").append(Deal2.suitLetter(k)).append("):");
			LinkedList combinations = new LinkedList();
			// Fills a list of lists; an entry is printed only when its first element matches this
			// suit's letter, as "(a,b,...)" from the remaining elements.
			BridgeUtil.collectSuitCombinations(deal, k, combinations);
			String retval;
			if(combinations.size() == 0) {
				retval = "";
			} else {
				StringBuilder groups = new StringBuilder();
				for(int i = 0; i < combinations.size(); ++i) {
					LinkedList combination = (LinkedList) combinations.get(i);
					// each entry starts with the suit letter it belongs to
					if(((String) combination.get(0)).equals(Character.toString(Deal2.suitLetter(k)))) {
						groups.append("(");
						for(int j = 1; j < combination.size(); ++j) {
							groups.append((j > 1 ? "," : "") + (String) combination.get(j));
						}
						groups.append(")");
					}
				}
				retval = groups.toString();
			}
			sb.append(line.append(retval).append("\n").toString());
		}
		
		for(byte k = 0; k < 4; ++k) {
			StringBuilder line = new StringBuilder("Plans ").append(k).append(")=");
			String plan;
			// Finding a cashable card ends the block through break planSearch, so that suit gets
			// only the cash plan; otherwise lead, finesse and establish plans may be added, and
			// basic plans are always appended.
			planSearch: {
				if(deal != null && deal.isInPlay() && deal.isContractSet() && Deal2.isSeat(deal.declarer) && Deal2.isSuitIndex(k)) {
					CardRanks ranks = new CardRanks(deal.suitCardMatrix(k));
					byte[][] holdings = ranks.cardRanks;
					if(holdings != null) {
						StringBuilder plans = new StringBuilder();
						if(BridgeUtil.isCashable(ranks, deal.declarer)) {
							byte declarer = deal.declarer;
							byte[][] current = deal.hands;
							// Passes declarer's and dummy's suit strings and both defenders'
							// strings joined; the first character of the result becomes the rank
							// in "cash(...)".
							StringBuilder cashing = BridgeUtil.cashingCards(
									BridgeUtil.cardsOfSuit(k, current[declarer]),
									BridgeUtil.cardsOfSuit(k, current[deal.declarerPartner()]),
									BridgeUtil.cardsOfSuit(k, current[Deal2.nextSeat(deal.declarer)])
									+ BridgeUtil.cardsOfSuit(k, current[Deal2.previousSeat(deal.declarer)]));
							if(cashing != null && cashing.length() > 0) {
								plan = plans.append("cash(" + Deal2.suitLetter(k) + cashing.charAt(0) + ");").toString();
								break planSearch;
							}
						}
						// Lead plans are added only when the seat at position 0 of the ranks is on
						// declarer's side.
						if(Deal2.isSameSide(deal.declarer, ranks.valueAt(0))) {
							plans.append(BridgeUtil.leadPlan(holdings, deal.declarer));
							plans.append(BridgeUtil.leadPlan(holdings, deal.declarerPartner()));
						}
						byte declarer = deal.declarer;
						if(!ranks.isInvalid()) {
							int declIndex = ranks.indexOfValue(declarer);
							int partnerIndex = ranks.indexOfValue(Deal2.partnerSeat(declarer));
							if(declIndex != -1 || partnerIndex != -1) {
								int oppIndex = ranks.indexOfMatchingValue(Deal2.nextSeat(declarer));
								// A finesse is offered when the next seat's matching position
								// comes before every position found for declarer and partner.
								if(oppIndex != -1 && (oppIndex < declIndex || declIndex == -1) && (oppIndex < partnerIndex || partnerIndex == -1)) {
									plans.append(BridgeUtil.finessePlan(ranks, deal.declarer));
									plans.append(BridgeUtil.finessePlan(ranks, deal.declarerPartner()));
								}
							}
						}
						if(!ranks.isInvalid()) {
							int declCount = ranks.countOf(declarer);
							int partnerCount = ranks.countOf(Deal2.partnerSeat(declarer));
							if(declCount != 0 || partnerCount != 0) {
								int oppCount = ranks.countByParity(Deal2.nextSeat(declarer));
								// Establishing needs the longer side holding to beat the opponent
								// count and the run from the first change of parity to be longer
								// than that count.
								if(oppCount != 0 && Math.max(declCount, partnerCount) > oppCount
										&& CardRanks.countRunFrom(holdings, ranks.nextDifferentParity(0)) > oppCount) {
									plans.append(BridgeUtil.establishPlan(ranks, deal.declarer));
									plans.append(BridgeUtil.establishPlan(ranks, deal.declarerPartner()));
								}
							}
						}
						plan = plans.append(BridgeUtil.basicPlan(ranks, deal.declarer))
								.append(BridgeUtil.basicPlan(ranks, deal.declarerPartner())).toString();
					} else {
						plan = "";
					}
				} else {
					plan = "";
				}
			}
			sb.append(line.append(plan).append("\n").toString());
		}
		 
		sb.append("Entries:");
		// Each pair prints as two card names joined by "->"; a null list prints "Nil.".
		LinkedList<byte[]> candidates = deal.candidateAlternatives();
		if(candidates != null) {
			for(int i = 0; i < candidates.size(); ++i) {
				if(i != 0) {sb.append(",");}
				sb.append(Deck.cardName(candidates.get(i)[0]) +
						"->" + Deck.cardName(candidates.get(i)[1]));
			}
			sb.append("\n");
		} else {
			sb.append("Nil.\n");
		}
		sb.append("=== End of Declarer Plan ===\n");
		
		// The whole report is shown as one block of text.
		descText.setText(sb.toString());
	   
	}	
}
