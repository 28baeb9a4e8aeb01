/*
 * Runs the table screen of a networked bridge game for one seat, driven by the NetBridgePlayer
 * stored in app.seatPlayers and its playState. onCreate checks that the seat still holds the
 * current hand and registers this activity on the shared app object. When playState is 0 it also
 * brings up the bidding screen. The options menu offers a review of the auction, a claim, a seat
 * in the next game, the last trick, messages and the score board. submitBid sends the claim packet
 * and moves playState to 3. closeAll and onDestroy dismiss the dialogs this class holds, and
 * closeAll also clears the app's reference and finishes.
 */
package net.syribex.android.bridge;

import app.ui.BidTableView;
import app.ui.BidDialog;
import app.ui.Channel;
import app.ui.GameActivity;
import app.ui.GameCache;
import app.ui.NetBridgePlayer;
import app.ui.NetGameDialogListener;
import app.ui.Player;
import app.ui.PlayDialog;
import app.util.ByteUtils;
import app.util.PacketBuffer;
import app.util.PacketWriter;
import app.util.UiHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import bridge.bidding.Deal;
import bridge.bidding.Deal2;

import java.util.ArrayList;

import net.syribex.android.free.bridge.R;

/**
 * The activity that the user can play a network game.
 */
public class NetGameActivity extends GameActivity {
	/**
	 * Built on the first Back press and reshown on later ones; closeAll and onDestroy dismiss it
	 * and reset it to null.
	 */
	public AlertDialog quitDialog = null;
	/**
	 * Created on the first use of the Bid menu item and rebound to the current hand on every use.
	 */
	public BidDialog bidDialog = null;
	/**
	 * Created on the first use of the Last trick menu item and reused afterwards.
	 */
	public PlayDialog lastTurnDialog = null;
	
	/**
	 * Set in onCreate from app.seatPlayers[tableId]; closeAll sets it to null, and the menu
	 * handlers read player.hand without a null check.
	 */
	public NetBridgePlayer player;
	
	/**
    * Items of the join-next-game dialog.
    */
	public String[] joinNames;

	// == Helper methods ===============================================
	
	public final void closeAll() {
		// Tears down the whole game UI: the quit prompt, an open bidding screen (via leaveGame)
		// and an open score board.
		if(quitDialog!=null) {
			quitDialog.dismiss();
			quitDialog=null;
		}
		if(app.biddingActivity!=null) {
			app.biddingActivity.leaveGame();
		}
		if(app.scoreBoardActivity!=null) {
			app.scoreBoardActivity.closeBoard();
		}
		// The app's pointer is cleared only while it still refers to this instance, so another
		// game activity registered since then is left in place.
		if(app.netGameActivity==this) {
			app.netGameActivity=null;
		}
		player=null;
		finish();
	}
	
	public final void updatePlayingBoardInfo() {
		final TextView infoText=(TextView)findViewById(R.id.playingBoardInfo);
		if(infoText!=null) {
			// Dealer and vulnerability are used as indexes into Deal2.DIRECTIONS and
			// Deal.VULNERABILITY_NAMES, so they must fall inside those arrays.
			infoText.setText(getString(R.string.dealer)+": "+Deal2.DIRECTIONS[player.hand.deal.dealer]
			            		+"    "
			            		+getString(R.string.vul)+": "+Deal.VULNERABILITY_NAMES[player.hand.deal.vulnerability]);
         UiHelper.applyTextSizeIfDefault(infoText,BridgeApp.titleTextSize,false);
		}
	}
	
	/**
	 * Closes the message and score board screens first. A running BiddingActivity is refreshed
	 * rather than started a second time.
	 */
	public final void openBidding() {
		if(app.messageActivity!=null)
		{
			app.messageActivity.releaseAndFinish();
		}
		
		if(app.scoreBoardActivity!=null)
		{
			app.scoreBoardActivity.closeBoard();
		}

		if(app.biddingActivity!=null) {
			app.biddingActivity.refreshState();
		}
		else {
			Intent intent = new Intent();
        	intent.setClass(NetGameActivity.this, BiddingActivity.class);
        	startActivity(intent);
		}
	}

	// == UI event handlers ============================================
	
	@Override
	public void onClick(View subView) {

		// hide keeps claimDialog non-null, whereas onDestroy dismisses it and drops the reference.
		if ( subView == claimCancelButton )
		{
			if(claimDialog!=null) {
				claimDialog.hide();
			}
		}
		else
		if ( subView == findViewById(R.id.playingMenuIconArea) ) {
			openOptionsMenu();
		}
		else
		{
			// Claim buttons are indexed 0 to 13, one for each possible trick count, and the index
			// of the clicked button goes to handleBidClick. Absent buttons are skipped, and the
			// click is ignored if the array itself is absent.
			for ( byte b = 0; b <= 13; b++ )
			{
				if ( claimButtons == null )
					return;
				Button subButton = claimButtons[b];
				if ( subButton == null )
					continue;
				if ( subView == subButton )
				{
					handleBidClick( b );
				}
			} // end for()
		}
	}
	
	@Override
	public final void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		// Leaves through closeAll when the seat has no player, the player has no hand, or the hand
		// is not this activity's game.
		Player player=app.seatPlayers[this.tableId];
		if(player==null||player.hand==null||player.hand!=game) {
			closeAll();
			return;
		}
		
		// With no extras in the intent, the table id falls back to 0.
		Bundle extras = getIntent().getExtras();
		if ( extras == null )
			tableId = 0;
		else
			tableId = extras.getInt("id");

		app.netGameActivity=this;
		this.player=(NetBridgePlayer)app.seatPlayers[tableId];
		// Window features must be requested before setContentView, so this comes first.
		if(BridgeApp.optionMenuButtonFlag)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        UiHelper.applyFullscreen(this);
			
		setContentView(R.layout.playing);

		playingView = (GamePlayingView)findViewById(R.id.gamePlayingView);
		playingView.requestFocus();
		playingView.setActivity(this);
		
		updatePlayingBoardInfo();
		updateGameInfo();
		
		// The icon area acts as an on-screen menu button only when optionMenuButtonFlag is set;
		// otherwise it is hidden.
		LinearLayout iconArea=(LinearLayout)findViewById(R.id.playingMenuIconArea);
		if(iconArea!=null) {
			if(BridgeApp.optionMenuButtonFlag) {
				iconArea.setVisibility(View.VISIBLE);
				iconArea.setOnClickListener(this);
			}
			else {
				iconArea.setVisibility(View.GONE);
			}			
		}
		
		// play state 0: the auction is running
		if(this.player.playState==0) {
			openBidding();
		}
		
		if(BridgeApp.screenAlwaysOnFlag)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}
	
	@Override
	public final boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.netgame_option_menu, menu);
		return true;
	}

	@Override
	public final void onDestroy() {
		// Each dialog is dismissed before super.onDestroy so that none outlives the activity's
		// window.
		if ( claimDialog != null )
		{
			claimDialog.dismiss();
			claimDialog = null;
		}
		claimCancelButton = null;
		
		if ( bidDialog != null )
		{
			bidDialog.dismiss();
			bidDialog = null;
		}

		if ( lastTurnDialog != null )
		{
			lastTurnDialog.dismiss();
			lastTurnDialog = null;
		}

		if ( quitDialog != null )
		{
			quitDialog.dismiss();
			quitDialog = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never leaves directly. It asks for confirmation, and Yes hands action 0 to
		// NetGameDialogListener. Returning true consumes the key in both branches.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			if(quitDialog==null)
            {
            	quitDialog=new AlertDialog.Builder(NetGameActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.prompt_confirm_title)
                .setMessage(R.string.prompt_quit_game)
                .setPositiveButton("Yes", new NetGameDialogListener(this,0))
                .setNegativeButton("No",null)
                .show();
            }
            else
            	quitDialog.show();
			return true;
		}
		else {
			return super.onKeyDown(keyCode,event);
		}
	}
	
	@Override
	public final boolean onOptionsItemSelected( MenuItem item )
	{
		switch ( item.getItemId() )
		{
		
			case R.id.netGameOptionMenuItemBid:
			{
				// The dialog and its table are rebound to the current hand and player each time,
				// so a reused dialog shows the current auction.
				if(bidDialog==null)
					bidDialog=new BidDialog(this);
				Deal2 hand=bidDialog.auction=player.hand;
				BidTableView auctionView=bidDialog.infoTable;
				auctionView.player=player;
				auctionView.bidding=hand;
				bidDialog.updateInfo();
				auctionView.refresh();
				bidDialog.show();
				break;
			}
	
			case R.id.netGameOptionMenuItemClaim:
				// The dialog is given the tricks still to play: after 9 rounds, 13 minus 9 gives
				// 4. pendingBid is reset to -1 so no earlier selection is carried over.
				showClaimDialog(13-player.hand.currentRound());
				pendingBid=-1;
				claimDialog.show();
				break;
				
			case R.id.netGameOptionMenuItemJoin:
			{
				// Nothing is offered when the room's dealer field is 1 or when reading the
				// connection throws.
				try {
					GameCache gameCache=app.serverClient.connection.room;
					// game state 1: no joining
					if(gameCache!=null&&gameCache.dealer==1)
						break;
				}
			   catch ( Exception e2 )
			   {
				   break;
			   }
				ArrayList<String> playerList=new ArrayList<String>();
				// "Cancel" sits at index 0, and the "Join" entries follow in seat order;
				// NetGameDialogListener(this,1) receives the chosen index.
				playerList.add("Cancel");
				Channel channel=app.serverClient.connection.self.channel;
				if ( channel == null )
					break;
				// The seat arrays are read while holding the channel's lock.
				synchronized ( channel )
				{
					for ( int i = 0 ; i < channel.limit ; i++ )
					{
						// a free seat in idle state
						if( channel.members[i]==null && channel.slotStates[i]==0 )
						{
							playerList.add("Join "+Deal2.DIRECTIONS[i]);
						}
					}
				}
				
				joinNames=new String[playerList.size()];
				playerList.toArray(joinNames);
				
				AlertDialog.Builder builder=new AlertDialog.Builder(this);
				builder.setTitle(R.string.join_next_game);
				builder.setItems(joinNames,new NetGameDialogListener(this,1));
				AlertDialog alert=builder.create();
				alert.show();
				break;
			}
				
			case R.id.netGameOptionMenuItemLastTurn:
				if(lastTurnDialog==null)
					lastTurnDialog=new PlayDialog(this,1);
				// Shows the previous trick, currentRound() minus 1; onPrepareOptionsMenu enables
				// this item only when currentRound() is above 0, so the index is never negative.
				lastTurnDialog.showTurnCards(player,(byte)(player.hand.currentRound()-1));
				lastTurnDialog.show();
				break;
				
			case R.id.netGameOptionMenuItemMessage:
			{
				Intent intent=new Intent();
	        intent.setClass(this,MessageActivity.class);
	        startActivity(intent);
				break;
			}
				
			case R.id.netGameOptionMenuItemScore:
			{
				Intent intent=new Intent();
	        intent.setClass(this,ScoreBoardActivity.class);
	        startActivity(intent);
				break;
			}
		} // switch()
		// Every item, including an unknown id, is reported as handled.
		return true;
	}
	
	@Override
	public final void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		// On API 33 and later the menu is invalidated so that onPrepareOptionsMenu runs again
		// before the next opening.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         invalidateOptionsMenu();
		}
	}

	@Override
	public final void onPause()
	{
		UiHelper.clearFullscreen(this);
		
		// Pausing while infoDialog is open answers the pending claim with a refusal and returns to
		// card play.
		if(infoDialog!=null) {
			this.player.sendClaimReply(this.player.humanSeat,false);
			// play state 1: cards are being played
			this.player.playState=1;
			infoDialog.dismiss();
			infoDialog=null;
		}

		super.onPause();
	}
	
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item1=menu.findItem(R.id.netGameOptionMenuItemClaim);
		MenuItem item2=menu.findItem(R.id.netGameOptionMenuItemLastTurn);
		MenuItem item3=menu.findItem(R.id.netGameOptionMenuItemJoin);
		
		// The player is read afresh from seatPlayers. If there is no player, the items keep their
		// previous enabled state.
		NetBridgePlayer player=(NetBridgePlayer)app.seatPlayers[this.tableId];
		if(item1!=null&&player!=null) {
			// Claim is allowed only for a ready declarer during card play.
			item1.setEnabled(player.ready&&player.hand.isDeclarer(player.humanSeat)&&player.playState==1);
		}
		
		if(item2!=null&&player!=null) {
			item2.setEnabled(player.playState==1&&player.hand.currentRound()>0);
		}
		
		if(item3!=null&&player!=null) {			
			// Join needs an active player and a free idle seat. It is then disabled again if a
			// seat in state 2 carries the user's own label.
			boolean joinState=false;
			Channel channel=app.serverClient.connection.self.channel;
			if(player.active&&channel!=null) {
				for ( int i = 0 ; i < channel.limit; i++ )
				{
					if(channel.members[i]==null&&channel.slotStates[i]==0)
					{
						joinState=true;
						break;
					}
				}				
				// seat state 2 under the user's own name: already joined
				for ( int i = 0 ; i < channel.limit; i++ )
				{
					if(channel.members[i]==null&&channel.slotStates[i]==2)
					{
						if(app.serverClient.connection.self.label.equals(channel.slotNames[i])) {
							joinState=false;
							break;
						}
					}
				}
			}
			item3.setEnabled(joinState);
		}
		
  	   return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final void onResume()
	{
		UiHelper.applyFullscreen(this);
		super.onResume();
	}

	@Override
	public final void submitBid(byte offset) {
		// Builds the claim message body: board number, a new random claim id, the current round
		// and the claimed tricks. The id, round and trick count are also stored on the player.
		NetBridgePlayer player=this.player;
		byte seat=player.humanSeat;
		PacketBuffer writer=player.msgBuffer;
		if(UiHelper.debugLevel>=5) {
			System.out.println("BridgeCTable.sendClaimRequest("+(int)seat+","+(int)offset+")");
		}
		try {
			writer.resetCounts();
			writer.writeInt(player.boardNumber);
			writer.writeInt(player.claimId=ByteUtils.randomInt(1000000));
			writer.writeByte(player.claimOffset=player.hand.currentRound());
			// the claim cannot exceed the tricks still to be played
			int remaining=13-player.claimOffset;
			// Clamps the claim to the tricks left: in round 10 an offset of 5 becomes 3.
			if(offset>remaining) {
				offset=(byte)remaining;
			}
			player.claimTricks=offset;
			writer.writeByte(offset);
			// Any exception while writing or sending is ignored. playState still becomes 3 and the
			// dialog is still hidden.
			player.connection.sendBytes(PacketWriter.buildSizedPacket(16,(byte)3,seat,writer));
		}
		catch ( Exception e )
		{
		}
		// play state 3: waiting for the claim reply
		this.player.playState=3;
		claimDialog.hide();
	}
}
