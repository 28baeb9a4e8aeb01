/*
 * Keeps a networked bridge table in step with a game server, for a client that is either seated or
 * watching. Server events arrive as JSON: loadGameState rebuilds a whole board, and
 * handlePlayMessage decodes one event into the shared msgBuffer and dispatches on its play_mode.
 * Local actions go the other way as sized packets: sendBid, playCard, sendClaimReply and
 * sendTurnStatus fill the same msgBuffer and hand it to connection. After each event, turnSeat,
 * ready and canAct decide whether this client may act or should post a request to tableState for a
 * seat it drives, and refreshUi redraws whichever activities are open.
 */
package app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ByteUtils;
import app.util.PacketBuffer;
import app.util.PacketWriter;
import app.util.UiHelper;
import bridge.bidding.Contestant;
import bridge.bidding.Deal;
import bridge.bidding.Deal2;
import net.syribex.android.bridge.BiddingActivity;
import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.GameRoomActivity;
import net.syribex.android.bridge.MessageActivity;
import net.syribex.android.bridge.NetGameActivity;
import net.syribex.android.bridge.ScoreBoardActivity;
import net.syribex.android.free.bridge.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetBridgePlayer extends Player {

	/**
	 * Set by findMySeat; canAct is copied from it, so this client only drives other seats when
	 * this is true.
	 */
	public boolean isSeated;
	/**
	 * Cleared at the end of every loadGameState, so only the first load can skip opening the
	 * bidding screen for a watcher.
	 */
	public boolean firstUpdate = true;
	/**
	 * When true, this client answers turns, claims and status requests on behalf of open seats
	 * (those with no member) by posting requests to tableState.
	 */
	public boolean canAct;
	public BridgeConnection connection;
	public Channel seats;
	public final String[] playerNames = new String[2];
	/**
	 * One buffer is shared by every outgoing packet and every incoming event. Each send calls
	 * resetCounts first, and each received event overwrites its counts and arrays, so a packet
	 * must be fully built and sent before the buffer is reused.
	 */
	public final PacketBuffer msgBuffer = new PacketBuffer(80, 80, 80);
	public byte turnSeat; // seat whose turn it is

	public boolean showHints = true;
	public boolean showPlayerName; // the bid table names the own seat, else "[You]"
	public final BridgeMessageHandler listener = new BridgeMessageHandler(this);

	/**
	 * claimTricks, claimOffset and claimId are stored when a claim arrives (mode 3).
	 * sendClaimReply echoes them back to the server, and mode 5 uses them to total the declarer's
	 * tricks.
	 */
	public byte           claimTricks;
	public byte           claimOffset;
	public int            claimId;

	//-----------------------------------------------------------------
	public NetBridgePlayer(final BridgeApp inApp) {
		// A client whose seat index is below seats.limit is seated and gets active false. A higher
		// index is translated through slotTimes into a table seat and marks the client as a
		// watcher (active true). Later code reads active as "watching" and never lets a watcher be
		// ready or answer claims.
		super(inApp, 0);
		connection = bridgeApp.serverClient.connection;
		seats = connection.self.channel;
		if (connection.self.seat < seats.limit) {
			humanSeat = connection.self.seat;
			active = false;
		} else {
			humanSeat = seats.slotTimes[connection.self.seat];
			active = true;
		}

		// findMySeat must run after seats is assigned, because it walks seats.members.
		// computeSeatOffsets runs afterwards and fills the rightSeats mapping that later indexes
		// seatFlags.
		findMySeat();
		computeSeatOffsets();
		for (byte i = 0; i < 4; ++i) {
			seatFlags[i] = false;
		}

		// The hand's deal is pointed at the shared bidding object, so dealer and vulnerability
		// derived from boardNumber are also seen by code that reads bidding.
		hand.deal = bidding;
		hand.deal.dealer = Deal.seatOf(boardNumber);
		hand.deal.vulnerability = Deal.vulnerabilityOf(boardNumber);
	}

	//-----------------------------------------------------------------
	public final void sendTurnStatus() {
		final PacketBuffer writeBuffer = msgBuffer;
		writeBuffer.resetCounts();
		writeBuffer.writeInt(++tableState.requestId);
		writeBuffer.writeInt(0);
		writeBuffer.writeString(hand.auctionString());
		connection.sendBytes(PacketWriter.buildSizedPacket(
				16, (byte)21,
				hand.nextToPlay(), writeBuffer));
	}

	//-----------------------------------------------------------------
	// This method sends a bid to the server.
	//
	public final void sendBid(final byte dest, final String alert) {
		final PacketBuffer writeBuffer = msgBuffer;
		writeBuffer.resetCounts();
		// Every bid packet has the same layout: board number, bid byte, then four bytes. When
		// bidding is still open, those four bytes are all zero. Once the auction has ended they
		// carry an end flag of 1, the declarer, the contract and the doubled state.
		writeBuffer.writeInt(boardNumber);

		if (hand.isBiddingEnded()) {
			// Bidding is ended: send bid and game parameters
			writeBuffer.writeByte(hand.historyAt(0));
			writeBuffer.writeByte((byte)1);
			
			// Declarer, contract and modifier are computed and stored on hand here, before the
			// packet is sent, so local state already matches what the server is told.
			hand.setDeclarer(hand.findDeclarer());
			
			writeBuffer.writeByte(hand.declarer);
			hand.contract = hand.finalContract();
			writeBuffer.writeByte(hand.contract);
			hand.contractModifier = hand.doubledState();
			writeBuffer.writeByte(hand.contractModifier);
			
			connection.sendBytes(
				PacketWriter.buildSizedPacket(
					16, 
					(byte)1, dest, writeBuffer));
					
		} else {
			// Normal bid: send bid with empty contract fields
			writeBuffer.writeByte(hand.historyAt(0)); // bid
			writeBuffer.writeByte((byte)0);
			writeBuffer.writeByte((byte)0);
			writeBuffer.writeByte((byte)0);
			writeBuffer.writeByte((byte)0);
			connection.sendBytes(
				PacketWriter.buildSizedPacket(
					16, 
					(byte)1, dest, writeBuffer));

			// The alert goes out as a separate packet after the bid, keyed by the current
			// historyIndex. msgBuffer is reset only once the bid packet has been handed to
			// sendBytes. Alerts are sent only for bids that do not end the auction.
			if ((alert != null) && (alert.length() > 0)) {
				final byte bidIndex = hand.historyIndex;
				final PacketBuffer writeBuffer2 = msgBuffer;
				writeBuffer2.resetCounts();
				writeBuffer2.writeByte(bidIndex);
				writeBuffer2.writeString(alert);

				connection.sendBytes(
					PacketWriter.buildSizedPacket(
						16, 
						(byte)8, dest, writeBuffer2));
			}
		}
	}
	//-----------------------------------------------------------------
	public final boolean isSeatOpen(final byte seat) {
		// A seat counts as open when its index is within the channel limit and no member sits
		// there. Negative or out-of-range seats are never open, so callers can pass computed seats
		// without checking them first.
		return ((seat >= 0) && (seat < seats.limit) 
			&& (seats.members[seat] == null));
	}

	//-----------------------------------------------------------------
	public final void loadGameState(final String xml) {
		// Any missing key or malformed JSON makes the client treat the connection as lost, and it
		// returns before the table is touched. hand is rebuilt in order: clear, reset, restore the
		// parsed hands, then replay the bidding and play strings.
		try {
			JSONObject json = new JSONObject(xml);
			boardNumber = json.getInt("game_no");
			bidding.deckSet = json.getInt("deck_set");
			bidding.deckNo = json.getInt("deck_no");
			bidding.vulnerability = (byte)json.getInt("vul_info");
			bidding.dealer = (byte)json.getInt("dealer");

			bidding.parseHands(json.getString("hand"));
			hand.clear();
			hand.resetBoard();
			hand.restoreHands();

			if (json.has("bid")) {
				hand.setBidding(json.getString("bid"));
				// The contract fields are derived only when the replayed auction is complete,
				// mirroring what sendBid does at the end of a live auction.
				if (hand.isBiddingEnded()) {
					hand.setDeclarer(hand.findDeclarer());
					hand.contract = hand.finalContract();
					hand.contractModifier = hand.doubledState();
				}
				if (json.has("play")) {
					hand.setPlay(json.getString("play"));
				}
			}
		} catch (Exception e) {
			connection.handleDisconnected();
			return;
		}

		// Nothing else is restored when the board is already finished. Only tableState is reset,
		// and firstUpdate is still cleared.
		clearHands();

		tableState.cards = hand;
		tableState.resetState();
		if (!hand.isBoardFinished()) {
			final byte[] rightSeats = this.rightSeats;
			final boolean[] seatFlags = this.seatFlags;
			final BridgeApp bridgeApp = this.bridgeApp;
			if (hand.isInPlay()) {
				try {
					// Any message or score-board screen left open is closed when a board resumes
					// in the play phase. Failures here are ignored so they cannot stop the state
					// from being restored.
					MessageActivity messageActivity = bridgeApp.messageActivity;
					if (messageActivity != null) {
						messageActivity.releaseAndFinish();
					}
					ScoreBoardActivity scoreBoardActivity = bridgeApp.scoreBoardActivity;
					if (scoreBoardActivity != null) {
						scoreBoardActivity.closeBoard();
					}

				} catch (final Exception e) {}

				playState = 1;

				turnSeat = hand.currentPlayer();
				seatFlags[rightSeats[2]] = true;
				if (Deal2.isSameSide(humanSeat, hand.declarer)) {
					seatFlags[rightSeats[0]] = true;
				}
				if (!hand.isContractSet()) {
					seatFlags[hand.declarerPartner()] = true;
				}

				// ready is true only for a seated client (not active), when it is not the
				// partner's turn, and either it is this client's own turn or this client is
				// declarer and the turn belongs to the other seat of the same parity, that is, the
				// partner's hand it plays.
				ready = (!hand.isPartnerTurn(humanSeat)
						&& ((turnSeat == humanSeat) || 
						(Deal2.sameParityDifferent(humanSeat, turnSeat) 
						&& hand.isDeclarer(humanSeat))) && !active);
				refreshUi();

				// The same three-way test appears after each card in handlePlayMessage. When the
				// seat to move, or the partner seat that moves for it, is open and this client can
				// act, a request is posted to tableState for that seat. 1002 is used when hints
				// are off and 1005 when they are on.
				if (canAct && ((hand.isOppositeParity(turnSeat) 
						&& isSeatOpen(turnSeat))
						|| (hand.isPartnerTurn(turnSeat) 
						&& isSeatOpen(Deal2.partnerSeat(turnSeat)))
						|| (hand.isDeclarer(turnSeat) 
						&& isSeatOpen(turnSeat)))) {
					tableState.position = turnSeat;
					if (!showHints) {
						tableState.postRequest(
							1002, listener);
					} else {
						tableState.postRequest(
							1005, listener);
					}
				}
			} else {
				playState = 0;
				turnSeat = hand.nextToPlay();

				// A watcher loading its first board skips opening the bidding screen. Later loads,
				// and any load for a seated client, open it.
				if ((!firstUpdate) || (!active)) {
					if (this.bridgeApp.netGameActivity != null) {
						this.bridgeApp.netGameActivity.openBidding();
					}
				}

				// Among the four seat positions, only the one mapped by rightSeats[2] is flagged
				// during bidding, and the others are cleared. The play branch above also starts by
				// flagging rightSeats[2].
				for (byte i = 0; i < 4; ++i) {
					if (i == 2) {
						seatFlags[rightSeats[i]] = true;
					} else {
						seatFlags[rightSeats[i]] = false;
					}
				}

				if (bridgeApp.biddingActivity != null) {
					bridgeApp.biddingActivity.updateBoardInfo();
					bridgeApp.biddingActivity.cellTable.refresh();
				}
				if (bridgeApp.netGameActivity != null) {
					bridgeApp.netGameActivity.updatePlayingBoardInfo();
				}
				ready = ((humanSeat == turnSeat) && !active);
				// While bidding, an open seat is not bid for directly. A turn-status request is
				// sent, and the mode 21 reply either posts request 1001 or supplies a bid that
				// goes through applyBid.
				if (canAct && isSeatOpen(turnSeat)) {
					sendTurnStatus();
				}
			}
		}
		firstUpdate = false;

	}
	
	//-----------------------------------------------------------------
	public final void applyBid(final byte currentBid, 
			final String alert, final boolean sendToOthers) {
		final BridgeApp bridgeApp = this.bridgeApp;
		try {
			// An illegal bid is reported to the user and nothing is recorded or sent.
			if (!hand.isLegalBid(currentBid)) {
				bridgeApp.serverClient.showErrorFrom(
					"Invalid Bidding!", "Bridge");
				Toast.makeText(bridgeApp.biddingActivity, 
					"Error: Invalid bidding!", 
					Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (hand != null) {
				hand.addToHistory(currentBid);
			}
			if (bridgeApp.biddingActivity != null) {
				bridgeApp.biddingActivity.refreshState();
			}
			if (sendToOthers) {
				 // The destination is the seat that made the bid just recorded, counted from the
				 // dealer. For example, with dealer 3 and historyIndex 2: (3 + 2) % 4 = 1. A
				 // negative historyIndex sends to -1.
				 byte bidDest =
					 hand.historyIndex < 0 ? (byte)-1 
					 : (byte)((hand.deal.dealer + hand.historyIndex) % 4);
				 sendBid(bidDest, alert);
				 // The alert mark is set only after sendBid. sendBid reads historyIndex itself, so
				 // the mark and the alert packet refer to the same bid.
				 if ((alert != null) && (!alert.equals(""))) {
					 hand.historyMarks[hand.historyIndex] = true;
				 } 
			}
		} catch (Exception e) {}
	}

	//-----------------------------------------------------------------
	public final void handlePlayMessage(final String xml) {
		// Each JSON array is copied into msgBuffer up to the smaller of its length and the
		// declared quantity. The arrays grow when they are too small and are never shrunk. If
		// byte_para_qty is 5 but only 3 values arrive, just 3 are copied and slots 3 and 4 keep
		// older contents. resetReadPositions must run last so that the readByte, readInt and
		// readString calls below start from index 0.
		final BridgeApp bridgeApp = this.bridgeApp;
		final PacketBuffer parseBuffer = msgBuffer;
		byte playModel = 0;
		byte thePlayer = 0;
		try {
			JSONObject json = new JSONObject(xml);
			playModel = (byte)json.getInt("play_mode");
			thePlayer = (byte)json.getInt("the_player");
			
			parseBuffer.byteCount = 
				(short)json.getInt("byte_para_qty");
			if (parseBuffer.byteCount > 0) {
				JSONArray arrary = json.getJSONArray("byte_para");
				if (parseBuffer.bytes.length < parseBuffer.byteCount) {
					parseBuffer.bytes = new byte[parseBuffer.byteCount];
				}
				final int byteQty = Math.min(arrary.length(), parseBuffer.byteCount);
				for (int i = 0; i < byteQty; ++i) {
					parseBuffer.bytes[i] = (byte)arrary.optInt(i);
				}
			}
			parseBuffer.intCount = 
				(short)json.getInt("int_para_qty");
			if (parseBuffer.intCount > 0) {
				JSONArray arrary = json.getJSONArray("int_para");
				if (parseBuffer.ints.length < parseBuffer.intCount) {
					parseBuffer.ints = new int[parseBuffer.intCount];
				}
				final int intQty = Math.min(arrary.length(), parseBuffer.intCount);
				for (int i = 0; i < intQty; ++i) {
					parseBuffer.ints[i] = arrary.optInt(i);
				}
			}
			parseBuffer.stringCount = 
				(short)json.getInt("string_para_qty");
			if (parseBuffer.stringCount > 0) {
				JSONArray arrary = json.getJSONArray("string_para");
				if (parseBuffer.strings.length < parseBuffer.stringCount) {
					parseBuffer.strings = new String[parseBuffer.stringCount];
				}
				final int stringQty = Math.min(arrary.length(), parseBuffer.stringCount);
				for (int i = 0; i < stringQty; ++i) {
					parseBuffer.strings[i] = arrary.optString(i);
				}
			}
			parseBuffer.resetReadPositions();
			
		} catch (Exception e) {
			e.printStackTrace();
			connection.handleDisconnected();
			return;
        }

		final boolean[] seatFlags = this.seatFlags;
		final BridgeMessageHandler listener = this.listener;
		// Mode 1 is a bid event. Its five bytes are read in the same order sendBid writes them:
		// bid, end flag, declarer, contract, doubled state.
		if (playModel == 1) {
			final byte bidPara = parseBuffer.readByte();
			final boolean canStop = (parseBuffer.readByte() != 0);
			final byte bidDeclarer = parseBuffer.readByte();
			final byte bidContract = parseBuffer.readByte();
			final byte bidContractX = parseBuffer.readByte();

			if (UiHelper.debugLevel >= 5) {
				Log.d("hdPlay", "play_status=0,bid=" + bidPara + ",last_bid="
					+ canStop + ",bg.declarer=" + hand.declarer + 
					",contract=" + bidContract + ",contract_x_info="
					+ bidContractX);
			}

			// The client's own bids, and bids it made for open seats, were already added by
			// applyBid when they were sent. Only bids made elsewhere are applied here, without
			// being sent back out. A watcher's own seat is always applied.
			if ((thePlayer != humanSeat) || active) {
				// Bids from open seats driven by this client are already applied
				if (isSeatOpen(thePlayer) 
						&& canAct) {
					// Do nothing
				} else {
					applyBid(bidPara, null, false);
				}
			}

			// When the auction ends, the declarer, contract and doubled state from the server
			// replace any local values. A contract byte of 99 finishes the hand at once with zero
			// tricks. Any other value starts play with the player on the declarer's left to lead.
			if (canStop) {
				if (bridgeApp.biddingActivity != null) {
					bridgeApp.biddingActivity.leaveGame();
				}
				hand.setDeclarer(bidDeclarer);
				hand.contract = bidContract;
				hand.contractModifier = bidContractX;
				
				if (bridgeApp.netGameActivity != null) {
					bridgeApp.netGameActivity.updateGameInfo();
				}
				if (bidContract == 99) {
					finishHand((byte)0);
				} else {
					playState = 1;

					if (Deal2.isSameSide(humanSeat, hand.declarer)) {
						seatFlags[rightSeats[0]] = true;
					}
				turnSeat = hand.leftOfDeclarer();
				ready = ((humanSeat == turnSeat) && !active);
				refreshUi();

				if (canAct && ((isSeatOpen(turnSeat))
					|| (hand.isPartnerTurn(turnSeat) 
					&& isSeatOpen(Deal2.partnerSeat(turnSeat))))) {
				
					tableState.position = turnSeat;
					if (!showHints) {
						tableState.postRequest(
							1002, listener);
					} else {
						tableState.postRequest(
							1005, listener);
					}
				}
				}
			} else {
				// While the auction continues, the turn passes to the seat after the bidder. If
				// that seat is open, a turn-status request drives it.
				turnSeat = Deal2.nextSeat(thePlayer);
				ready = ((humanSeat == turnSeat) && !active);
				
				if (bridgeApp.biddingActivity != null
					&& bridgeApp.biddingActivity.biddingButtons != null) {
					bridgeApp.biddingActivity.refreshState();
				}
			
				if (canAct && isSeatOpen(turnSeat)) {
					sendTurnStatus();
				}
			}

		} else if (playModel == 2) {
			// Mode 2 is a played card. If declarerPartner is outside 0 to 3, the event is dropped
			// before any state changes.
			final byte thisCard = parseBuffer.readByte();
			final byte trickWinSeat = parseBuffer.readByte();
			
			if ((hand.declarerPartner() < 0) 
					|| (hand.declarerPartner() > 3)) {
				return;
			}
			seatFlags[hand.declarerPartner()] = true;

			byte cardInHand = -1;

			// card already recorded at the current play position
			if ((hand.playIndex >= 0) 
					&& (hand.playIndex < 52)) {
				byte playerSeat = -1;
				if (hand.playIndex != (byte)-1) {
					playerSeat = (byte)((
						hand.trickLeader(
							(byte)(hand.playIndex / 4)) 
						+ hand.playIndex) % 4);
				}
				cardInHand = hand.playedCards[playerSeat][
					(byte)(hand.playIndex / 4)];
			}
			if (cardInHand != thisCard) {
				// card not applied locally yet
				if (bridgeApp.netGameActivity != null) {
					bridgeApp.netGameActivity.playingView.selection[0] = -1;
				}
				hand.playCard(thisCard);
				clearHands();
			}

			// When a trick is complete, finished is set and request 1003 is posted before turnSeat
			// is updated to the trick winner's lead.
			if (!hand.isTrickComplete()) {
				turnSeat = hand.currentPlayer();
				finished = false;
			} else {
				finished = true;
				refreshUi();
				tableState.postRequest(1003, listener);
				turnSeat = hand.currentPlayer();
			}
			
			// whether this client plays next
			ready = (!hand.isPartnerTurn(humanSeat) 
					&& ((turnSeat == humanSeat) 
					|| (Deal2.sameParityDifferent(
						humanSeat, turnSeat) 
					&& hand.isDeclarer(humanSeat))) && !active);

			refreshUi();
			if (bridgeApp.netGameActivity != null) {
				bridgeApp.netGameActivity.updateGameInfo();
			}
			// At the end of the board, the tricks that went to the declarer's side are counted by
			// seat parity. For example, with declarer 1 (odd), tricks won by seats 1 and 3 count,
			// and tricks won by 0 and 2 do not.
			if (hand.isBoardFinished()) {
				// Game over
				byte tricksFinished = 0;
				for (byte i = 0; i < 13; ++i) {
					if ((hand.trickWinners[i] % 2) 
							== (hand.declarer % 2)) {
						++tricksFinished;
					}
				}
				finishHand(tricksFinished);
			} else {
				// Game not finished yet
				if (canAct 
						&& ((hand.isOppositeParity(turnSeat) 
						&& isSeatOpen(turnSeat))
						|| (hand.isPartnerTurn(turnSeat) 
						&& isSeatOpen(Deal2.partnerSeat(turnSeat))) 
						|| (hand.isDeclarer(turnSeat) 
						&& isSeatOpen(turnSeat)))) {
					tableState.position = turnSeat;
					if (!showHints) {
						tableState.postRequest(
							1002, listener);
					} else {
						tableState.postRequest(
							1005, listener);
					}
				}
			}

		} else if (playModel == 3) {
			// Mode 3 is a claim. The remaining-trick count is 13 minus claimOffset. For example,
			// an offset of 9 gives "3 out of 4 tricks".
			parseBuffer.readInt();
			claimId = parseBuffer.readInt();
			claimOffset = parseBuffer.readByte();
			claimTricks = parseBuffer.readByte();
			bridgeApp.serverClient.showHighlight(
				getPlayerName(thePlayer) + " wants to claim " 
				+ claimTricks + " out of " 
				+ (13 - claimOffset) + " tricks.");

			if (active) {
				// Watchers do not answer claims
				return;
			}
			// Only a seated defender (opposite parity to the declarer) answers a claim. If the
			// game screen is open, a dialog shows the board with the partner's hand hidden and
			// Accept and Reject buttons. Without that screen the claim is rejected at once and
			// play resumes.
			if (hand.isOppositeParity(humanSeat)) {
				playState = 3;
				refreshUi();	
								
				final NetGameActivity netGameActivity = bridgeApp.netGameActivity;
				if (netGameActivity != null) {
					final byte offset = claimOffset;
					final byte tricks = claimTricks;
					final Dialog oldDialog = netGameActivity.infoDialog;
					if (oldDialog != null) {
						oldDialog.dismiss();
					}
					netGameActivity.infoDialog = new Dialog(netGameActivity);
					final Dialog dialog = netGameActivity.infoDialog;
					dialog.requestWindowFeature(3);
					dialog.setTitle("Claim");
					dialog.setContentView(R.layout.claimreplydialog);
					dialog.setFeatureDrawableResource(3, 
						android.R.drawable.ic_dialog_alert);

					final BoardView boardView = new BoardView(netGameActivity);
					boardView.game = netGameActivity.game;
					boardView.resetColors();
					boardView.setDisplayMode((byte)1);
					boardView.viewSeat = netGameActivity.player.humanSeat;
					boardView.computeSeatIndices();
					boardView.render();
					final byte partner = 
						Deal2.partnerSeat(netGameActivity.player.humanSeat);
					if ((partner >= 0) && (partner <= 3)) {
						boardView.visibleSeats[partner] = false;
						boardView.render();
					}
					boardView.showDeckNumber = false;
					boardView.render();
					((ViewGroup)dialog.findViewById(R.id.boardViewContainer))
						.addView(boardView.boardLayout);
					boardView.render();
					dialog.setCancelable(false);

					final TextView txtMsg = (TextView)dialog.findViewById(R.id.txtMsg);
					final String prompt = 
						netGameActivity.app.getString(R.string.claim_prompt_msg);
					final String claimer = 
						netGameActivity.player.getPlayerName(thePlayer);
					final String claimed = Integer.toString(tricks);
					final String remaining = Integer.toString(13 - offset);
					String text;
					try {
						// The prompt fills its first two arguments through replaceArgs, and the
						// literal %3% placeholder is replaced by the remaining trick count. If
						// formatting fails, the exception text is shown in place of the prompt.
						text = ByteUtils.replaceArgs(prompt, claimer, claimed)
							.replace("%3%", remaining);
					} catch (Exception e) {
						text = e.toString();
					}
					txtMsg.setText(text);
					((Button)dialog.findViewById(R.id.btnAccept)).setOnClickListener(
						new NetGameButtonListener(netGameActivity, 0));
					((Button)dialog.findViewById(R.id.btnReject)).setOnClickListener(
						new NetGameButtonListener(netGameActivity, 1));
					dialog.show();
					UiHelper.applyScalingToDialog(dialog);
				} else {
					sendClaimReply(humanSeat, false); // reject claim
					playState = 1;
				}
			}
			// Open defender seats on either side of the claimer are answered by posting request
			// 1004 with the claimed tricks. The previous seat gets its own GameTask because
			// tableState may already be used for the next seat.
			if (hand.isOppositeParity(Deal2.nextSeat(thePlayer))
					&& isSeatOpen(Deal2.nextSeat(thePlayer))
					&& canAct) {	
				tableState.position = Deal2.nextSeat(thePlayer);
				tableState.seat = claimTricks;
				tableState.postRequest(1004, listener);
			}
			if (hand.isOppositeParity(Deal2.previousSeat(thePlayer)) 
					&& isSeatOpen(Deal2.previousSeat(thePlayer)) 
					&& canAct) {	
				final GameTask claimTask = 
					new GameTask(Deal2.previousSeat(thePlayer));
				claimTask.cards = hand;
				claimTask.seat = claimTricks;
				claimTask.postRequest(1004, listener);
			}

		} else if (playModel == 4) {
			// Mode 4 is a claim reply. The fields are read in the order sendClaimReply writes
			// them, and only the final accept byte is used. A rejection returns to play state 1.
			parseBuffer.readInt();
			parseBuffer.readInt();
			parseBuffer.readByte(); // offset
			parseBuffer.readByte(); // claim
			if (parseBuffer.readByte() == 0) {
				bridgeApp.serverClient.showHighlight(
					getPlayerName(thePlayer) 
					+ " rejected the claim.");
				playState = 1;
				refreshUi();
			} else {
				bridgeApp.serverClient.showHighlight(
					getPlayerName(thePlayer) 
					+ " accepted the claim.");
			}
		} else if (playModel == 5) {
			// Mode 5 finishes a claimed board. The declarer's side is credited with the tricks it
			// won among the first claimOffset tricks plus the claimed tricks. For example, 6 of 9
			// won plus a claim of 3 gives 9.
			byte trickDone = 0;
			for (byte t = 0; t < claimOffset; ++t) {
				if ((hand.trickWinners[t] % 2) == (hand.declarer % 2)) {
					trickDone++;
				}
			}

			finishHand((byte)(trickDone + claimTricks));

		} else if (playModel == 6) {
			final byte maxSlots = parseBuffer.readByte();

			final byte[] slotStates = seats.slotStates;
			final String[] slotNames = seats.slotNames;
			// Mode 6 replaces the seat table. The copy stops at the declared slot count, at the
			// array sizes, or when the buffer runs out of bytes or strings, whichever comes first.
			final int slotQty = Math.min(maxSlots,
				Math.min(slotStates.length, slotNames.length));
			for (int s = 0; (s < slotQty)
					&& (parseBuffer.byteReadPos < parseBuffer.byteCount); ++s) {
				slotStates[s] = parseBuffer.bytes[parseBuffer.byteReadPos++];
			}
			for (int s = 0; (s < slotQty)
					&& (parseBuffer.stringReadPos < parseBuffer.stringCount); ++s) {
				slotNames[s] = parseBuffer.strings[parseBuffer.stringReadPos++];
			}
			refreshSeats();
			
		} else if (playModel == 7) {
			final byte seat = parseBuffer.readByte();
			// Mode 7 updates one slot. A seat index outside either slot array drops the event
			// before anything is read past it.
			if ((seat < 0) || (seat >= seats.slotStates.length)
					|| (seat >= seats.slotNames.length)) {
				return;
			}
			seats.slotStates[seat] = parseBuffer.readByte(); // status
			seats.slotNames[seat] = parseBuffer.readString();

			refreshSeats();
			
			final NetGameActivity netPlayActivity = bridgeApp.netGameActivity;
			if (netPlayActivity != null) {
				Toast.makeText(netPlayActivity, 
					seats.slotNames[seat] + " is waiting to join...", 
					Toast.LENGTH_SHORT).show();			
			}
			refreshUi();
			
		} else if (playModel == 8) {
			// Mode 8 marks a bid as alerted and reloads the bid table. It then announces the alert
			// under the bidder's label, or under robotName when no member sits there. A missing
			// bidding screen throws inside the try, which skips the message.
			final byte bidIndex = parseBuffer.readByte();
			if ((bidIndex < 0) || (bidIndex >= hand.historyMarks.length)) {
				return;
			}
			hand.historyMarks[bidIndex] = true;

			try {
				BidTableView cellTable = 
					bridgeApp.biddingActivity.cellTable;
				cellTable.updateNames();
				cellTable.clearRows();
				cellTable.updateBids();
				
				String msg;
				if (seats.members[thePlayer] != null) {
					msg = (seats.members[thePlayer].label + 
						" issued alert. " + parseBuffer.readString());
				} else {
					msg = (robotName + 
						" issued alert. " + parseBuffer.readString());
				}
				bridgeApp.serverClient.showHighlight(msg);
				if (bridgeApp.netGameActivity != null) {
					bridgeApp.netGameActivity.playBeep();
				}
			} catch (final Exception ex) {}

		} else if (playModel == 21) {
			// Mode 21 answers sendTurnStatus. A reply whose id no longer matches
			// tableState.requestId is ignored. A flag of 1 posts request 1001 for the next seat.
			// Any other value supplies bid text and an alert, and the bid is applied and sent as
			// if made locally.
			int currentReq = parseBuffer.readInt();
			if (currentReq != tableState.requestId) {
				return; 
			}
			if (parseBuffer.readByte() == 1) {
				tableState.position = hand.nextToPlay();
				tableState.postRequest(1001, listener);
			} else {
				final String currentAnno = parseBuffer.readString();
				parseBuffer.readString();
				final String currentAlert = parseBuffer.readString();
				applyBid(Deal2.parseBidText(currentAnno), currentAlert, true);
			}
			
		} else if (playModel == 22) {
			final int gameNo = parseBuffer.readInt();
			parseBuffer.readInt();
			parseBuffer.readInt();
			parseBuffer.readByte();
			parseBuffer.readByte();
			parseBuffer.readByte();
			// Mode 22 carries a board score in hundredths. For example, 1250 becomes 12.5. It is
			// stored on the pending contestant whose order equals the game number.
			final float score = ((float)parseBuffer.readInt()) / 100.0f;

			for (byte b = 0; b < pending.size(); ++b) {
				final Contestant contestant = (Contestant)pending.get(b);
				if (contestant.order == gameNo) {
					contestant.score = score;
					final ScoreBoardActivity scoreBoard = bridgeApp.scoreBoardActivity;
					if (scoreBoard != null) {
						scoreBoard.totalPercent = 0.0f;
						// The score table is redrawn from every row's contestant. Row 0 is skipped
						// and the last row receives the total. Scores are negated when this
						// client's seat is odd, so both sides of the table see their own sign.
						final byte boardSeat = scoreBoard.app.seatPlayers[scoreBoard.netGameActivity.tableId].humanSeat;
						final float gameIn = 
							((boardSeat % 2) == 0) ? 1.0f : -1.0f;
						
						final TableLayout tableLayout = (TableLayout)scoreBoard.findViewById(
							 R.id.scoreTableLayout);
						for (int r = 0; r < tableLayout.getChildCount(); ++r) {
							final TableRow contentRow = (TableRow)tableLayout.getChildAt(r);
							if (r != 0) {
								if (r == (tableLayout.getChildCount() - 1)) {
									// last row
									final TextView tv = (TextView)contentRow.getChildAt(2);
									tv.setText(String.format("%.2f",
										scoreBoard.totalPercent));
								} else {
									Contestant current = (Contestant)scoreBoard.viewToBoard.get(contentRow.getChildAt(3));
									if (current != null) {
										((TextView)contentRow.getChildAt(2)).setText(
											String.format("%.2f", (current.score * gameIn)));
										scoreBoard.totalPercent += (current.score * gameIn);
									}
								}
							}
						}
						tableLayout.invalidate();
					} 
					return;
				}
			}
		} else if (playModel == 24) {
			// Mode 24 turns hints off for the rest of this player's life. If an open seat is
			// waiting to move, its request is reposted in the non-hint form 1002.
			showHints = false;
			if (canAct && ((isSeatOpen(turnSeat))
				|| (hand.isPartnerTurn(turnSeat) 
				&& isSeatOpen(Deal2.partnerSeat(turnSeat))))) {
				
				tableState.position = turnSeat;
				tableState.postRequest(1002, listener);
			}
		}
	}

	//-----------------------------------------------------------------
	// Walks the seat table; no screen state is changed here.
	public final void refreshSeats() {
		final Channel channel;
		if (active) {
			for (int i = 0; i < seats.limit; ++i) {
				if (seats.slotNames[i] != null) {
					if (connection.self.label.equals(seats.slotNames[i])) {
						break;
					}
				}
			}
			channel = seats;
			for (int i = 0; i < channel.limit; ++i) {
				final byte alloc = channel.slotStates[i];

				if ((alloc != 2) 
						&& (alloc == 0)) {
					final ChatUser assign = channel.members[i];
				}
			}
		} else {
			channel = seats;
			for (int i = 0; i < seats.limit; ++i) {
				final byte alloc = channel.slotStates[i];
			}
		}
	}

	//-----------------------------------------------------------------
	public final void refreshUi() {
		// Does nothing while the game activity is closed. Callers use it after each state change
		// instead of touching views themselves.
		NetGameActivity gameActivity =
			bridgeApp.netGameActivity;
		if (gameActivity != null) {
			gameActivity.updateGameInfo();
			gameActivity.playingView.invalidate();
		}

	}

	//-----------------------------------------------------------------
	public final void playCard(
			final byte dest, final byte playCard, final boolean demoMode) {
		final PacketBuffer writeBuffer = msgBuffer;
		try {
			// The card is played locally to learn whether it completed a trick. If the round
			// advanced, the trick winner's seat is sent with the card; otherwise -1 is sent.
			final byte trickRound = hand.currentRound();
			hand.playCard(playCard);
			clearHands();

			if (hand.isTrickComplete()) {
				if (demoMode) {
					finished = true;
				}
			}

			writeBuffer.resetCounts();
			writeBuffer.writeInt(boardNumber);
			writeBuffer.writeByte(playCard);

			writeBuffer.writeByte(
				(hand.currentRound() > trickRound)
				? hand.trickWinnerSeat(trickRound) 
				: ((byte)-1));

			connection.sendBytes(
				PacketWriter.buildSizedPacket(
					16, (byte)2,
					dest, writeBuffer));

			// Outside demo mode the local play is undone after sending, so the card is applied
			// once, when the server echoes it back as a mode 2 event.
			if (demoMode) {
				refreshUi();
			} else {
				hand.undoPlay();
				clearHands();
			}
		} catch (Exception ex) {}
	}

	//-----------------------------------------------------------------
	public final void sendClaimReply(final byte dest, final boolean accept) {
		// The claim fields stored from the last mode 3 event are sent back unchanged, followed by
		// 1 for accept or 0 for reject. Any failure while building or sending is swallowed.
		final PacketBuffer writeBuffer = msgBuffer;
		
		try {
			writeBuffer.resetCounts();
			writeBuffer.writeInt(boardNumber);
			writeBuffer.writeInt(claimId);
			writeBuffer.writeByte(claimOffset);
			writeBuffer.writeByte(claimTricks);
			writeBuffer.writeByte(accept ? (byte)1 : (byte)0);
			
			connection.sendBytes(
				PacketWriter.buildSizedPacket(16,
					(byte)4, dest, writeBuffer));
		} catch (final Exception ex) {
			
		}		
	}

	//-----------------------------------------------------------------
	public final void finishHand(final byte tricksMade) {
        // Play state 4 is set first, and the card selection is cleared, so no further play is
        // taken while the result is recorded.
        playState = 4;
        
		if (bridgeApp.netGameActivity != null) {
			bridgeApp.netGameActivity.playingView.selection[0] = -1;
		}
		
		final int orderNo = boardNumber;
		final int deckSet = hand.deckSetNumber();
		final int deckNo = hand.deckNumber();
		final byte vulnerability = hand.vulnerabilityCode();
		final byte declarer = hand.declarer;
		final byte contract = hand.contract;
		final byte contractModifier = hand.contractModifier;

		// The contract is stored in level and the doubled state in suit. The contestant is added
		// to pending, where a later mode 22 score finds it by order.
		final Contestant contestant = new Contestant();
		contestant.order = orderNo;
		contestant.deckSet = deckSet;
		contestant.deckNo = deckNo;
		contestant.vulnerability = vulnerability;
		contestant.declarer = declarer;
		contestant.level = contract;
		contestant.suit = contractModifier;
		contestant.tricks = tricksMade;
		contestant.finished = true;
		pending.add(contestant);

		ScoreBoardActivity scoreBoardActivity = 
			bridgeApp.scoreBoardActivity;
		if (scoreBoardActivity != null) {
			scoreBoardActivity.addScoreRow(contestant);
		}
		// A score board that is already open is closed before a new ScoreBoardActivity is started,
		// so only the new one remains.
		NetGameActivity netGameActivity = bridgeApp.netGameActivity;
		if (netGameActivity != null) {
			final BridgeApp gameApp = netGameActivity.app;
			if (gameApp != null) {
				scoreBoardActivity = 
					gameApp.scoreBoardActivity;
				if (scoreBoardActivity != null) {
					scoreBoardActivity.closeBoard();
				}
			}
			Intent intent = new Intent();
            intent.setClass(netGameActivity, 
            	ScoreBoardActivity.class);
            netGameActivity.startActivity(intent);
		}
	}

	//-----------------------------------------------------------------
	public final void release2() {
		// The screens are closed and the room buttons refreshed before the connection and channel
		// references are dropped. The app's seatPlayers slot is cleared only if it still points at
		// this player, so a newer player in that slot stays registered.
		final BridgeApp bridgeApp = this.bridgeApp;
		NetGameActivity activity = bridgeApp.netGameActivity;
		if (activity != null) {
			activity.closeAll();
		}
		GameRoomActivity gameRoomActivity = bridgeApp.gameRoomActivity;
		if (gameRoomActivity != null) {
			gameRoomActivity.updateButtonStates();
		}
		connection = null;
		seats = null;
		if (bridgeApp.seatPlayers[seat] == this) {
			bridgeApp.seatPlayers[seat] = null;
		}
		super.release();
	}

	//-----------------------------------------------------------------
	public final void findMySeat() {
		// Only the first occupied slot is checked. isSeated is true when that slot's index equals
		// this client's seat. If every slot is empty, isSeated keeps its previous value, and
		// canAct then mirrors it.
		for (int i = 0; i < seats.limit; ++i) {
			ChatUser user = seats.members[i];
			if (user == null) {
				continue;
			}
			if (connection.self.seat == i) {
				isSeated = true;
			} else {
				isSeated = false;
			}
			break;
		}
		canAct = isSeated;
	}
}
