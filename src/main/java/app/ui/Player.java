/*
 * Abstract base for a seat at a card table. It holds that seat's hand, bidding and table state,
 * and arrays that map seat indices relative to the human's seat. release() clears the app's
 * seatPlayers slot only if the slot still refers to this object, then nulls the per-seat objects;
 * clearHands checks for a null hand. Player names come from the network channel's members while a
 * net game activity exists, and otherwise from fixed labels.
 */
package app.ui;

import android.content.Context;

import app.util.Entity;

import java.util.LinkedList;

import bridge.bidding.Deal;
import bridge.bidding.Deal2;

import net.syribex.android.bridge.BridgeApp;

public abstract class Player {

  public int seat = 0;
  public Deal2 hand = new Deal2();
  public Deal bidding = new Deal();
  public GameTask tableState = new GameTask((byte) 0);
  /**
   * With the default of 2, computeSeatOffsets makes both offset arrays the identity mapping.
   */
  public byte humanSeat = 2;
  public int boardNumber = 0;
  public final String robotName = "Robot";
  public final BridgeApp bridgeApp;
  public boolean active = false;
  public LinkedList pending = new LinkedList();
  public byte playState;
  public boolean finished = false;
  public final byte[] leftSeats = new byte[4];
  public final byte[] rightSeats = new byte[4];
  public final boolean[] seatFlags = new boolean[4];
  public boolean ready;
  
  public Player(Context context, int _seat) {
    // The context must be the BridgeApp instance; any other context makes this cast throw.
    bridgeApp = (BridgeApp) context;
    this.seat = _seat;
    tableState.ready = false;
    tableState.bitmasks = new long[1];
  }
  
  public void release(){
    try{
      // The identity check keeps a newer player that already took this seat from being removed.
      if(bridgeApp.seatPlayers[this.seat] == this){
        bridgeApp.seatPlayers[this.seat] = null;
      }
    }
    catch(Exception e){
      //DO NOTHING
    }
    this.hand = null;
    this.bidding = null;
    this.tableState = null;
    final LinkedList pending = this.pending;
    if(pending != null){
      pending.clear();
      this.pending = null;
    }
  }
  
  public final String getPlayerName(byte seat) {
    try {
      final BridgeApp bridgeApp = this.bridgeApp;
      // Without a net game, only the human seat is shown as "[You]" and every other seat is shown
      // as the robot.
      if (bridgeApp.netGameActivity == null) {
        if (seat == this.humanSeat) {
          return "[You]";
        } else {
          return robotName;
        }
      }
      // Any break in this chain, or a seat outside the members array, ends in the catch and gives
      // "Unknown".
      Entity entity = bridgeApp.serverClient.connection.self.channel.members[seat];
      if (entity != null) {
        return entity.label;
      }
      return robotName;
    } catch (Exception e) {
      return "Unknown";
    }
  }
  
  public final void computeSeatOffsets(){
    for(int i = 0 ; i < 4 ; i++){
      // For seats 0 to 3 each result stays in 0 to 3; for example, humanSeat 1 gives leftSeats
      // 1,2,3,0 and rightSeats 3,0,1,2, and humanSeat 2 gives 0,1,2,3 for both.
      leftSeats[i] = (byte)((i + 6 - this.humanSeat) % 4);
    
      rightSeats[i] = (byte)((i + 6 + this.humanSeat) % 4);
    }
  }
  
  // Sorts every hand by the app's current sort order
  public final void clearHands(){
    if(this.hand == null){
      return;
    }
    for(int i = 0 ; i < 4 ; i++){
      try{
        Deal2.sortCards(this.hand.hands[i], BridgeApp.handSortOrder);
      }
      catch(Exception error){
        // The first failure stops the loop, so the hands after it stay unsorted.
        break;
      }
    }
  }
}
