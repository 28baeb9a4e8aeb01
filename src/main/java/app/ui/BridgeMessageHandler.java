/*
 * Routes Android `Message`s to one of seven dispatchers, chosen once by the constructor, so that
 * work started elsewhere can update views and game objects on this handler's thread. Each
 * constructor stores its owner and a `kind` code from 0 to 6. Most owners are held through a
 * `WeakReference`; the game viewer is held directly and bound to a caller-supplied `Looper`.
 * `handleMessage` switches on `kind`, then each dispatcher switches on `msg.what` and reads its
 * payload from `arg1`, `arg2` and `obj`. What those fields mean depends on both codes, so senders
 * and these switches must agree.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import net.syribex.android.bridge.BidRuleActivity;
import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.GameRoomActivity;
import net.syribex.android.bridge.GameViewerActivity;
import net.syribex.android.bridge.MainActivity;
import net.syribex.android.bridge.NetGameActivity;
import net.syribex.android.bridge.SoloGameActivity;
import net.syribex.android.bridge.SplashScreen;
import net.syribex.android.bridge.lorvedex.LorveDexMainActivity;
import net.syribex.android.free.bridge.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.BridgeConstants;
import app.util.ByteUtils;
import app.util.Entity;
import app.util.PacketBuffer;
import app.util.PacketWriter;
import app.util.UiHelper;
import app.render.LoadingOverlay;
import app.lorvedex.LorveDexSession;
import bridge.bidding.Deal2;
import bridge.bidding.Contestant;
import bridge.bidding.SessionInfo;

public final class BridgeMessageHandler extends Handler
{
	/**
	 * Holds a `WeakReference` for kinds 0 to 5 and the `GameViewerActivity` itself for kind 6.
	 * Each dispatcher casts it on that assumption, so `owner` and `kind` must always be set
	 * together by the same constructor.
	 */
	public final Object owner;
	/**
	 * Dispatch code read by `handleMessage`. The constructors set it only to values 0 through 6,
	 * one per owner type.
	 */
	public final int kind;

	/**
	 * Like every constructor here except the game-viewer one, this calls the no-argument `Handler`
	 * constructor, so messages run on the Looper of the thread that creates the handler. The weak
	 * reference lets the owner be collected while messages are still queued.
	 */
	public BridgeMessageHandler(BridgeApp bridgeApp)
	{
		owner = new WeakReference<BridgeApp>(bridgeApp);
		kind = 1;
	} /// :~ constructor

	public BridgeMessageHandler(SoloController player)
	{
		owner = new WeakReference<SoloController>(player);
		kind = 3;
	} /// :~ constructor

	public BridgeMessageHandler(NetBridgePlayer player)
	{
		owner = new WeakReference<NetBridgePlayer>(player);
		kind = 2;
	} /// :~ constructor

	public BridgeMessageHandler(SplashScreen splashScreen)
	{
		owner = new WeakReference<SplashScreen>(splashScreen);
		kind = 4;
	} /// :~ constructor

	public BridgeMessageHandler(LorveDexSession lorveDexSession)
	{
		owner = new WeakReference<LorveDexSession>(lorveDexSession);
		kind = 5;
	} /// :~ constructor

	/**
	 * The only constructor that takes an explicit `Looper` and keeps a strong reference;
	 * `handleGameViewerMessage` therefore casts `owner` directly instead of calling `get()`.
	 */
	public BridgeMessageHandler(GameViewerActivity gameViewer, Looper looper)
	{
		super(looper);
		owner = gameViewer;
		kind = 6;
	} /// :~ constructor

	public BridgeMessageHandler(BidRuleActivity bidRule)
	{
		owner = new WeakReference<BidRuleActivity>(bidRule);
		kind = 0;
	} /// :~ constructor

	@Override
	public final void handleMessage(Message msg)
	{
		// Each `kind` maps to exactly one dispatcher; the constructors never produce another
		// value.
		switch (kind)
		{
		case 0:
			handleBidRuleMessage(msg);
			break;
		case 1:
			handleBridgeAppMessage(msg);
			break;
		case 2:
			handleTableMessage(msg);
			break;
		case 3:
			handleSoloMessage(msg);
			break;
		case 4:
			handleSplashMessage(msg);
			break;
		case 5:
			handleSoloTableMessage(msg);
			break;
		case 6:
			handleGameViewerMessage(msg);
			break;
		} /// :~ switch (kind)
	} /// :~ handleMessage(Message)

	/**
	 * Drops the message when the activity has been collected or is finishing, so a late download
	 * callback never touches a dying view. `what` 1 hides the download banner and recounts the
	 * rules; `what` 2 reports progress.
	 */
	private final void handleBidRuleMessage(Message m)
	{
		final BidRuleActivity bidRule = (BidRuleActivity) ((WeakReference<?>) owner).get();
		if (bidRule == null || bidRule.isFinishing())
		{
			return;
		} /// :~ if (bidRule == null
		switch (m.what)
		{
		case 1: // Download finished
		{
			if (bidRule.adBanner != null)
			{
				bidRule.adBanner.container.setVisibility(View.GONE);
			} /// :~ if (bidRule...
			bidRule.updateRuleCount();
		}
			break;
		case 2: // Download progress
			if (bidRule.adBanner != null)
			{
				final int downloaded = m.arg1;
				// `lastDownloadCount` is the divisor, so progress messages are ignored until it is
				// positive. Until then the spinner keeps its previous, possibly indeterminate,
				// state.
				if (bidRule.lastDownloadCount > 0)
				{
					// With `arg1` = 30 and `lastDownloadCount` = 120, 30 / 120 * 100 gives 25,
					// shown as "25%" on a determinate spinner.
					final int percentDone = (int) ((float) downloaded / bidRule.lastDownloadCount * 100f);
					bidRule.adBanner.spinner.setIndeterminate(false);
					bidRule.adBanner.spinner.setProgress(percentDone);
					bidRule.adBanner.messageView.setText(percentDone + "%\nDownloading...");
				} /// :~ if (bidRule...
			} /// :~ if (bidRule...
			break;
		} /// :~ switch (m.what)
	} /// :~ handleBidRuleMessage(Msg)

	/**
	 * Handles the app-wide messages, `what` 0 to 27. Most cases read `bridgeApp.serverClient` or
	 * `bridgeApp.gameRoomActivity` and quietly do nothing when the target screen is absent. Every
	 * `break`, including the early ones inside a case, ends at the `super.handleMessage` call at
	 * the bottom. Case 13 is the exception: on a parse failure it calls `super` itself and
	 * returns.
	 */
	private final void handleBridgeAppMessage(Message m)
	{
		BridgeApp bridgeApp = (BridgeApp) ((WeakReference<?>) owner).get();
		// Every message is logged to stdout while `UiHelper.debugLevel` is 5 or more.
		if (UiHelper.debugLevel >= 5)
		{
			System.out.println("BridgeApp.handler.msg=" + m.what + "," + m.arg1 + "," + m.arg2);
		} /// :~ if (UiHelper...
		switch (m.what)
		{
		// Tries the login screen's error display first. Any exception along that chain falls back
		// to a short toast, and a failure of the toast is swallowed as well.
		case 0: // show message, falling back to a toast
			try
			{
				bridgeApp.serverClient.loginActivity.showError((String) m.obj);
			}
			catch (Exception ex)
			{
				try
				{
					Toast.makeText(bridgeApp, (String) m.obj, Toast.LENGTH_SHORT).show();
				}
				catch (Exception ex2)
				{
				} /// :~ catch{}
			} /// :~ catch (Exception ex)
			break;
		case 1: // update player
		{
			// `obj` is the `ChatUser` to add or update. A null user is ignored, and any exception
			// from the row update is swallowed.
			final ChatController serverClient = bridgeApp.serverClient;
			ChatUser client = (ChatUser) m.obj;
			if (client == null)
			{
				break;
			} /// :~ if (client == null)
			try
			{
				final GameRoomActivity gameRoomActivity = serverClient.app.gameRoomActivity;
				if (gameRoomActivity != null)
				{
					gameRoomActivity.upsertPlayerRow(client);
				} /// :~ if (gameRoomActivity != null)
			}
			catch (Exception ex)
			{
			} /// :~ catch (Exception ex)
		}
		break;
		case 2: // remove player
		{
			final ChatController serverClient = bridgeApp.serverClient;
			ChatUser client = (ChatUser) m.obj;
			if (client == null)
			{
				break;
			} /// :~ if (client == null)
			final GameRoomActivity gameRoomActivity = serverClient.app.gameRoomActivity;
			if (gameRoomActivity != null)
			{
				try
				{
					gameRoomActivity.removePlayerRow(client);
				}
				catch (Exception ex)
				{
				} /// :~ catch (Exception ex)
			} /// :~ if (gameRoomActivity != null)
		}
		break;
		case 3: // update the players of a table
		{
			final ChatController serverClient = bridgeApp.serverClient;
			// `obj` is the `Channel`. Each non-null entry of `members` gets its row upserted;
			// empty seats are skipped.
			final Channel seats = (Channel) m.obj;
			if (seats == null)
			{
				break;
			} /// :~ if (seats == null)
			final BridgeApp app = serverClient.app;
			if (app.gameRoomActivity != null)
			{
				for (int i = 0; i < seats.members.length; i++)
				{
					final ChatUser client = seats.members[i];
					if (client != null)
					{
						app.gameRoomActivity.upsertPlayerRow(client);
					} /// :~ if (client != null)
				} /// :~ for (int i...
			} /// :~ if (gameRoomActivity != null)
		} /// :~ case 3:
		break;
		case 4: // refresh player
		{
			final ChatController serverClient = bridgeApp.serverClient;
			// Unlike case 1 there is no null check on the user here; any exception from the upsert
			// is caught and ignored.
			ChatUser client = (ChatUser) m.obj;
			try
			{
				final GameRoomActivity gameRoomActivity = serverClient.app.gameRoomActivity;
				if (gameRoomActivity != null)
				{
					gameRoomActivity.upsertPlayerRow(client);
				} /// :~ if (gameRoomActivity != null)
			}
			catch (Exception ex)
			{
			} /// :~ catch (Exception ex)
		}
		break;
		case 5: // Refresh table
		{
			final ChatController serverClient = bridgeApp.serverClient;
			final Channel seats = (Channel) m.obj;
			if (seats == null)
			{
				break;
			} /// :~ if (seats == null)
			final GameRoomActivity gameRoomActivity = serverClient.app.gameRoomActivity;
			if (gameRoomActivity != null)
			{
				// A channel `state` of 0 removes that table's row from the list; any other state
				// inserts or updates the row.
				if (seats.state == 0)
				{
					// Matches rows by their "id" against `GameRoomActivity.tableLabel(seats)`.
					// Only the first match is removed, and the loop breaks right after, so the
					// index shift caused by `remove(i)` is never seen.
					for (int i = 0; i < gameRoomActivity.tableRows.size(); i++)
					{
						final HashMap<?, ?> entry = (HashMap<?, ?>) gameRoomActivity.tableRows.get(i);
						if (((String) entry.get("id")).equals(GameRoomActivity.tableLabel(seats)))
						{
							gameRoomActivity.tableRows.remove(i);
							if (gameRoomActivity.tableAdapter != null)
							{
								gameRoomActivity.tableAdapter.notifyDataSetChanged();
							} /// :~ if (gameRoomActivity.tableAdapter...
							gameRoomActivity.findViewById(R.id.tableListView).invalidate();
							break;
						} /// :~ if (entry.get("id")...
					} /// :~ for (int i = 0...
				} /// :~ if (seats.state == 0)
				else
				{
					gameRoomActivity.upsertTableRow(seats);
				} /// :~ if (seats.state == 0)...else
			} /// :~ if (gameRoomActivity != null)
		} /// :~ case 5:
		break;
		case 6:
			if (bridgeApp.gameRoomActivity != null)
			{
				bridgeApp.gameRoomActivity.updateButtonStates();
			} /// :~ if (gameRoomActivity != null)
			break;
		case 7: // chat message
		{
			ChatController client = bridgeApp.serverClient;
			if (client != null)
			{
				final String msg = (String) m.obj;
				// The list is prepended to and capped: once it reaches 50 entries, the oldest
				// entry at the end is dropped before the new one goes in at index 0, so the size
				// stays at 50.
				if ((client.recentPlayers).size() >= 50)
				{
					(client.recentPlayers).remove((client.recentPlayers).size() - 1);
				} /// :~ if ((client.messages).size()...
				try
				{
					// messages naming the local player are marked as own
					if (msg.contains("[" + client.connection.self.label + "]"))
					{
						final HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("msg", msg);
						item.put("left", "Y");
						(client.recentPlayers).add(0, item);
					} /// :~ if (msg.contains(...
					else
					{
						final HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("msg", msg);
						item.put("left", "N");
						(client.recentPlayers).add(0, item);
					} /// :~ if(--)...else
				}
				catch (Exception ex)
				{
				} /// :~ catch{}
			} /// :~ if (client != null)
			if (bridgeApp.messageActivity != null)
			{
				bridgeApp.messageActivity.refreshMessages();
			} /// :~ if (messageActivity != null)
			// The non-greedy pattern removes each `<...>` tag separately, so "<b>Hi</b> all"
			// becomes "Hi all" in the toast, while the stored message keeps its markup.
			final String toastStr = ((String) m.obj).replaceAll("\\<.*?\\>", "");
			bridgeApp.showToast(toastStr);
		}
			break;
		case 8: // message channel button text
			if (bridgeApp.messageActivity != null)
			{
				((Button) bridgeApp.messageActivity.findViewById(R.id.btnSelectChannelOut))
						.setText((String) m.obj);
			} /// :~ if (messageActivity != null)
			break;
		case 9: // Button enable
			// `obj` must be a `Button`. An `arg1` of 1 enables it and any other value disables it.
			if (m.obj != null)
			{
				((Button) m.obj).setEnabled((m.arg1 == 1));
			} /// :~ if (m.obj != null)
			break;
		case 10: // start or update a net game
			// Seat slot 0 holds the local game controller. When it is empty, a new
			// `NetBridgePlayer` is created, loads the state from `obj`, and `NetGameActivity` is
			// launched with id 0 from the game room. When the slot is already filled, only a net
			// player reloads its state; a solo controller there is left untouched.
			if (bridgeApp.seatPlayers[0] == null)
			{
				bridgeApp.seatPlayers[0] = new NetBridgePlayer(bridgeApp);
				((NetBridgePlayer) bridgeApp.seatPlayers[0]).loadGameState((String) m.obj);
				GameRoomActivity gameRoomActivity = bridgeApp.gameRoomActivity;
				Intent intent = new Intent();
				intent.setClass(gameRoomActivity, NetGameActivity.class);
				intent.putExtra("id", 0);
				gameRoomActivity.startActivity(intent);
			} /// :~ if (bridgeApp.seatPlayers...
			else
			// already in game
			{
				if (bridgeApp.seatPlayers[0] instanceof NetBridgePlayer)
				{
					((NetBridgePlayer) bridgeApp.seatPlayers[0]).loadGameState((String) m.obj);
				} /// :~ if (bridgeApp...
			} /// :~ if (bridgeApp...)...else
			break;
		case 11:
			if (bridgeApp.seatPlayers[0] == null)
			{
				break;
			} /// :~ if (bridgeApp.seatPlayers...
			if (bridgeApp.seatPlayers[0] instanceof NetBridgePlayer)
			{
				((NetBridgePlayer) bridgeApp.seatPlayers[0]).handlePlayMessage((String) m.obj);
			} /// :~ if (bridgeApp...
			break;
		case 12:
			if (bridgeApp.seatPlayers[0] == null)
			{
				break;
			} /// :~ if (bridgeApp.seatPlayers...
			if (bridgeApp.seatPlayers[0] instanceof NetBridgePlayer)
			{
				final NetBridgePlayer player = (NetBridgePlayer) bridgeApp.seatPlayers[0];
				player.release2();
			} /// :~ if (bridgeApp...
			break;
		// `obj` is a JSON snapshot of the running net game. The bidding, the card play, the trick
		// winners and the board records are copied into the player's hand. The turn and the
		// `ready` flag are then recomputed from that data.
		case 13: // restore the state of a net game from JSON
			if (bridgeApp.seatPlayers[0] == null)
			{
				break;
			} /// :~ if (bridgeApp.seatPlayers...
			if (bridgeApp.seatPlayers[0] instanceof NetBridgePlayer)
			{
				NetBridgePlayer player = (NetBridgePlayer) bridgeApp.seatPlayers[0];
				try
				{
					final JSONObject netGameState = new JSONObject((String) m.obj);
					player.boardNumber = netGameState.getInt("game_no");
					player.turnSeat = (byte) netGameState.getInt("seat_pos");
					player.playState = (byte) netGameState.getInt("play_status");
					player.hand.historyIndex = (byte) netGameState.getInt("bid_ptr");
					// A negative "bid_ptr" means there is no auction to copy. Otherwise the
					// "bidding" and "alert" arrays are copied by position. An array longer than
					// `history` or `historyMarks` throws, which ends in the catch block and
					// disconnects.
					if (player.hand.historyIndex >= 0)
					{
						final JSONArray history = netGameState.getJSONArray("bidding");
						for (int i = 0; i < history.length(); i++)
						{
							player.hand.history[i] = (byte) history.getInt(i);
						} /// :~ for (int i...

						final JSONArray alerts = netGameState.getJSONArray("alert");
						for (int i = 0; i < alerts.length(); i++)
						{
							player.hand.historyMarks[i] = alerts.getBoolean(i);
						} /// :~ for (int i...
					} // (bridge...
					player.hand.playIndex = (byte) netGameState.getInt("play_ptr");
					if (player.hand.playIndex >= 0)
					{
						final JSONArray played_cards = netGameState.getJSONArray("card_play");
						// "card_play" must hold four arrays of at least 13 entries each, and
						// "turn_winner" at least 13 entries. Fewer entries make `getJSONArray` or
						// `getInt` throw.
						for (int i = 0; i < 4; i++)
						{
							final JSONArray cards = played_cards.getJSONArray(i);
							for (int j = 0; j < 13; j++)
							{
								player.hand.playedCards[i][j] = (byte) cards.getInt(j);
							} /// :~ for (int j...
						} /// :~ for (int i...
						final JSONArray tricks = netGameState.getJSONArray("turn_winner");
						for (int i = 0; i < 13; i++)
						{
							player.hand.trickWinners[i] = (byte) tricks.getInt(i);
						} /// :~ for (int i..
						// Tricks are recounted from scratch. Seats 0 and 2 add to slot 0, seats 1
						// and 3 add to slot 1, and any other value, such as -1 for an unfinished
						// trick, is skipped. For example, winners 0, 3, 2, -1 give counts {2, 1}.
						ByteUtils.fillBytes((byte) 0, player.hand.trickCounts);
						for (int i = 0; i < player.hand.trickWinners.length; i++)
						{
							final byte winner = player.hand.trickWinners[i];
							// count the tricks per partnership
							if (winner >= 0 && winner <= 3)
							{
								(player.hand.trickCounts[winner % 2])++;
							} /// :~ if (winner >= 0...
						} /// :~ for (int i...i < player...
					} /// :~ if (player.hand...
					final byte recPtr = (byte) netGameState.getInt("rec_ptr");
					if (recPtr >= 0)
					{
						final JSONArray game_rec = netGameState.getJSONArray("game_rec");
						// Records 0 through `recPtr` are read inclusive, so a pointer of 2 reads 3
						// records. They replace whatever `pending` held before.
						player.pending.clear();
						// A "rec_ptr" of 2 reads records 0, 1 and 2, each marked finished. "imp"
						// is scaled down by 100, so 250 becomes a `threshold` of 2.5.
						for (int i = 0; i <= recPtr; i++)
						{
							final Contestant contestant = new Contestant();
							player.pending.add(contestant);
							contestant.order = game_rec.getJSONObject(i).getInt("gn");
							contestant.deckSet = game_rec.getJSONObject(i).getInt("ds");
							contestant.deckNo = game_rec.getJSONObject(i).getInt("dn");
							contestant.vulnerability = (byte) game_rec.getJSONObject(i).getInt("vi");
							contestant.declarer = (byte) game_rec.getJSONObject(i).getInt("dc");
							contestant.suit = (byte) game_rec.getJSONObject(i).getInt("cn");
							contestant.score = (byte) game_rec.getJSONObject(i).getInt("cx");
							contestant.tricks = (byte) game_rec.getJSONObject(i).getInt("tk");
							contestant.threshold = game_rec.getJSONObject(i).getInt("imp") / 100f;
							contestant.finished = true;
						} /// :~ for (int i..
					}
				}
				catch (Exception ex)
				{
					// On any parse or copy failure, the stack trace is printed and the connection
					// is treated as dropped. `super` is called before returning early, because the
					// shared call after the switch would be skipped.
					ex.printStackTrace();
					player.connection.handleDisconnected();
					super.handleMessage(m);
					return;
				} /// :~ catch (Exception...
				// A `playState` of 0 means the auction is still running. The player is ready only
				// when the seat due to act is the human's and `active` is false; the bidding view
				// opens if `NetGameActivity` is showing.
				if (player.playState == 0)
				{
					player.turnSeat = player.hand.nextToPlay();
					player.ready = (player.humanSeat == player.turnSeat) && !player.active;
					NetGameActivity netGameActivity = player.bridgeApp.netGameActivity;
					if (netGameActivity != null)
					{
						netGameActivity.openBidding();
					} /// :~ if (netGameActivity != null)
				} /// :~ if (player.playState...
				else
				{
					// Past the auction, the declarer, contract and doubled state are rebuilt from
					// the restored bidding before any card is taken out of the hands.
					player.hand.setDeclarer(player.hand.findDeclarer());
					player.hand.contract = player.hand.finalContract();
					player.hand.contractModifier = player.hand.doubledState();
					if (player.hand.playIndex != -1)
					{
						// remove the cards already played from the hands
						for (int i = 0; i <= player.hand.playIndex; i++)
						{
							// For played index i, the trick is i / 4 and the position in that
							// trick is i % 4, so the seat is (leader + position) % 4. With i = 6
							// and a trick-1 leader of 3, the seat is (3 + 2) % 4 = 1. That seat's
							// first matching card is set to -1.
							byte leadSeat = player.hand.trickLeader((byte) (i / 4));
							final int seat = (leadSeat + (byte) (i % 4)) % 4;
							byte[] cards = player.hand.hands[seat];
							byte playedCard = player.hand.playedCardAt((byte) seat, (byte) (i / 4));
							for (int j = 0; j < cards.length; j++)
							{
								if (cards[j] == playedCard)
								{
									cards[j] = -1;
									break;
								} /// :~ if (cards...
							} /// :~ for (int j...
						} /// :~ for (int i...

						for (int i = 0; i < 4; i++)
						{
							Deal2.sortCards(player.hand.hands[i], true);
						} /// :~ for i := (int i...

						player.seatFlags[player.hand.declarerPartner()] = true;
						// The winner of the trick holding the last played card decides the turn. A
						// -1 means that trick is still open, so play moves from the restored
						// `turnSeat` to the next seat; otherwise the winner leads.
						byte trickWinner = player.hand.trickWinners[(byte) (player.hand.playIndex / 4)];
						if (trickWinner == -1)
						{
							player.turnSeat = Deal2.nextSeat(player.turnSeat);
						} /// :~ if (trickWinner == -1)
						else
						{
							player.turnSeat = trickWinner;
						} /// :~ if (trickWinner == -1)...else

						// The seat opposite the declarer never gets `ready`. The human is ready on
						// their own turn, or, as declarer, on the partner's turn, and only when
						// `active` is false. For example, declarer 0, human 0 and turn 2 gives
						// ready; a human in seat 2 is never ready.
						if (player.humanSeat != (byte) ((player.hand.declarer + 2) % 4)
								&& (player.turnSeat == player.humanSeat || (player.turnSeat == (byte) ((player.humanSeat + 2) % 4) && player.humanSeat == player.hand.declarer))
								&& !player.active)
						{
							player.ready = true;
						} /// :~ if (player.dealer...
						else
						{
							player.ready = false;
						} /// :~ if (player.dealer...)...else
						player.refreshUi();
					} /// :~ if (player.hand.playIndex != -1)
					else
					// no card played yet
					{
						// Before the opening lead, a human on the declaring side flags
						// `rightSeats[0]`; any exception from that lookup is ignored. The turn
						// then comes from `currentPlayer()`.
						if (Deal2.isSameSide(player.humanSeat, player.hand.declarer))
						{
							try
							{
								player.seatFlags[player.rightSeats[0]] = true;
							}
							catch (Exception ex)
							{
							} /// :~ catch (Exception...
						} /// :~ if (Deal2.isPartner...
						player.turnSeat = player.hand.currentPlayer();
						player.ready = (player.humanSeat == player.turnSeat && !player.active);
						player.refreshUi();
					} /// :~ if (player.hand.playIndex...)...else
				} /// :~ if (player.playState...
			} /// :~ if (bridgeApp...
			break;
		case 14: // watcher takes a seat
			if (bridgeApp.seatPlayers[0] == null)
			{
				break;
			} /// :~ if (bridgeApp.seatPlayers...
			if (bridgeApp.seatPlayers[0] instanceof NetBridgePlayer)
			{
				final NetBridgePlayer player = (NetBridgePlayer) bridgeApp.seatPlayers[0];
				// `arg1` is only logged. `arg2` is the seat being vacated, and -1 just refreshes
				// the seat display.
				byte toSeat = (byte) m.arg1;
				final byte fromSeat = (byte) m.arg2;
				if (UiHelper.debugLevel >= 5)
				{
					System.out.println("BridgeCTable.hdWatcherToPlayer(" + toSeat
							+ "," + fromSeat + ")");
				} /// :~ if (UiHelper...
				if (fromSeat == -1)
				{
					player.refreshSeats();
					break;
				} /// :~ if (fromSeat == -1)
				// When the local user is the one moving, a seat below `seats.limit` is taken as is
				// with `active` cleared. A seat at or above the limit is mapped through
				// `slotTimes` and sets `active`. The seat offsets are then recomputed.
				if (player.connection.self.seat == fromSeat)
				{
					if (player.connection.self.seat < player.seats.limit)
					{
						player.humanSeat = player.connection.self.seat;
						player.active = false;
					} /// :~ if (player.connection...
					else
					{
						player.humanSeat = player.seats.slotTimes[player.connection.self.seat];
						player.active = true;
					} /// :~ if (player.connection...)...else
					player.computeSeatOffsets();
				} /// :~ if (player.connection...
				player.findMySeat();
				// The vacated slot is cleared before the refresh. The announcement reads
				// `members[fromSeat]`, so that slot must still hold a user.
				player.seats.slotStates[fromSeat] = 0;
				player.seats.slotNames[fromSeat] = null;
				player.refreshSeats();
				player.refreshUi();
				player.bridgeApp.serverClient.showHighlight(player.seats.members[fromSeat].label + " joins the game.");
			} /// :~ if (bridgeApp...
			break;
		case 15: // invitation to a game
		{
			final ChatController serverClient = bridgeApp.serverClient;
			// `arg1` is the inviter's id and `arg2` indexes `BridgeConstants.ruleNames`. The
			// shared outgoing packet is reset and left holding the rule byte, the inviter id and
			// the local id before the dialog opens. Its buttons carry codes 6, 5 and 4.
			final int entityId = m.arg1;
			final byte gameRule = (byte) m.arg2;
			final PacketBuffer msgBuffer = serverClient.outgoingPacket;
			msgBuffer.resetCounts();
			msgBuffer.writeByte(gameRule);
			msgBuffer.writeInt(entityId);
			msgBuffer.writeInt(serverClient.connection.self.id);
			final BridgeApp app = serverClient.app;
			new AlertDialog.Builder(app.gameRoomActivity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.prompt_confirm_title)
					.setMessage(
							ByteUtils.replaceArgs(app
									.getString(R.string.invite_dialog_msg),
									ChatUser.getUserById(entityId).label,
									BridgeConstants.ruleNames[gameRule]))
					.setPositiveButton("Accept", new DialogClickHandler2(serverClient, 6)).setNeutralButton("Reject",
							new DialogClickHandler2(serverClient, 5)).setNegativeButton("Ignore",
									new DialogClickHandler2(serverClient, 4)).show();
		} /// :~ case 15:
		break;
		case 16:
		{
			GameRoomActivity gameRoomActivity = bridgeApp.gameRoomActivity;
			if (gameRoomActivity != null)
			{
				gameRoomActivity.leaveRoom();
			} /// :~ if (gameRoomActivity != null)
		}
			break;
		case 17: // chat invitation
		{
			final ChatController serverClient = bridgeApp.serverClient;
			if (serverClient == null)
			{
				break;
			} /// :~ if (serverClient == null)
			final int chlrId = m.arg1;
			final int invitId = m.arg2;
			// `obj` must be a `String[]` of at least two entries: the inviter's name, then a code.
			// The dialog is hosted by the first open screen in this order: messages, bidding, net
			// game, game room. When none is open, the invitation is dropped.
			final String chlrName = ((String[]) m.obj)[0];
			final String dupCode = ((String[]) m.obj)[1];
			final Entity currentClient = ChatUser.getUserById(invitId);
			if (currentClient == null)
			{
				break;
			} /// :~ if (currentClient == null)
			final BridgeApp app = serverClient.app;
			Activity activity = app.messageActivity;
			if (activity == null)
			{
				activity = app.biddingActivity;
			} /// :~ if (activity == null)
			if (activity == null)
			{
				activity = app.netGameActivity;
			} /// :~ if (activity == null)
			if (activity == null)
			{
				activity = app.gameRoomActivity;
			} /// :~ if (activity == null)
			if (activity == null)
			{
				break;
			} /// :~ if (activity == null)
			// The invitation details are stored on the client before the non-cancelable dialog
			// appears, so the click handlers (codes 1 and 0) are created after those fields are
			// set.
			serverClient.seatIndex = chlrId;
			serverClient.tableNumber = invitId;
			serverClient.playerName = chlrName;
			serverClient.tableLabel = dupCode;
			new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.chat_invitation_dialog)
					.setMessage(
							ByteUtils.replaceArgs(app.getString(R.string.chat_invitation_msg),
									currentClient.label,
									chlrName)).setPositiveButton("Accept", new DialogClickHandler2(serverClient, 1))
					.setNeutralButton("Reject", new DialogClickHandler2(serverClient, 0)).setCancelable(false).show();
		} /// :~ case 17:
		break;
		case 18:
			bridgeApp.showToast((String) m.obj);
			break;
		case 19: // toast in HTML format
			final String toastMsg = (String) m.obj;
			// A null text is skipped. The HTML is rendered only while `mainActivity` exists;
			// otherwise nothing is shown.
			if (toastMsg == null)
			{
				break;
			} /// :~ if (toastMsg == null)
			if (bridgeApp.mainActivity != null)
			{
				Toast.makeText(bridgeApp.mainActivity, Html.fromHtml(toastMsg), Toast.LENGTH_SHORT)
						.show();
			} /// :~ if (bridgeApp.mainActivity != null)
			break;
		case 20: // Toast with message and duration info
			// `arg1` is passed straight through as the toast duration.
			Toast.makeText(bridgeApp, (String) m.obj, m.arg1).show();
			break;
		case 21:
		{
			final ChatController serverClient = bridgeApp.serverClient;
			if (serverClient == null)
			{
				break;
			} /// :~ if (serverClient == null)
			// `arg1` goes to `applyUpdateFlags`. An exception, including one from a missing game
			// room, is swallowed.
			final int attempt = m.arg1;
			try
			{
				serverClient.app.gameRoomActivity.applyUpdateFlags(attempt);
			}
			catch (Exception ex)
			{
			} /// :~ catch (Exception ex)
		}
			break;
		case 22:
			if (bridgeApp.seatPlayers[0] == null)
			{
				break;
			} /// :~ if (bridgeApp.seatPlayers...
			// Only a `SoloController` in seat 0 starts its game; a failure is printed and
			// otherwise ignored.
			if (bridgeApp.seatPlayers[0] instanceof SoloController)
			{
				try
				{
					((SoloController) bridgeApp.seatPlayers[0]).activity.startGame();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				} /// :~ catch (Exception ex)
			} /// :~ if (bridgeApp...
			break;
		case 23: // Update available
		{
			// `obj` supplies the `Context` that hosts the dialog. The Cancel button has no
			// listener, so it only closes the dialog.
			final Context context = (Context) m.obj;
			new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.prompt_confirm_title)
					.setMessage(
							ByteUtils.replaceArg1(bridgeApp.getString(R.string.update_notice),
									BridgeApp.updateVersion))
					.setCancelable(false).setPositiveButton(R.string.update,
							new DialogClickHandler(bridgeApp, context, 0)).setNegativeButton(R.string.cancel,
									null).show();
		}
			break;
		case 24:
		{
			if (bridgeApp.gameRoomActivity != null)
			{
				// The new-table dialog is shown again only when it is already on screen, which
				// refreshes it in place.
				if (bridgeApp.gameRoomActivity.newTableDialog.isShowing())
				{
					bridgeApp.gameRoomActivity.showNewOnlineTDialog();
				} /// :~ if (bridgeApp....)
			} /// :~ if  (bridgeApp.gameRoomActivity != null)
		} /// :~ case 24:
		break;
		case 25: // duplicate pair invitation
		{
			final ChatController serverClient = bridgeApp.serverClient;
			// `arg1` is the target user's id and `obj` is the pair code. The id is written first,
			// so when the user is not in the room the buffer holds only that int and no dialog
			// appears.
			final int toEntityId = m.arg1;
			final String dupCode = (String) m.obj;
			final PacketBuffer msgBuffer = serverClient.outgoingPacket;
			msgBuffer.resetCounts();
			msgBuffer.writeInt(toEntityId);
			final Entity toEntity = serverClient.connection.room.get(toEntityId);
			if (toEntity != null)
			{
				msgBuffer.writeInt(serverClient.connection.self.id);
				msgBuffer.writeString(serverClient.connection.self.label);
				msgBuffer.writeString(dupCode);
				final BridgeApp app = serverClient.app;
				new AlertDialog.Builder(app.gameRoomActivity)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.prompt_confirm_title)
						.setMessage(
								ByteUtils.replaceArgs(app
										.getString(R.string.dup_pair_invite_dialog_msg),
										toEntity.label, dupCode))
						.setPositiveButton("Accept", new DialogClickHandler2(serverClient, 3)).setNeutralButton("Reject",
								new DialogClickHandler2(serverClient, 2)).setNegativeButton("Ignore",
										new DialogClickHandler(serverClient, toEntity, 1)).show();
			} /// :~ if (toEntity != null)
		}
		break;
		case 26:
		{
			final DupPairDialog dupPairDialog = bridgeApp.gameRoomActivity.pairDialog;
			if (dupPairDialog != null)
			{
				final String dupCode = (String) m.obj;
				// The pair-list edits below run while holding the dialog's monitor, so any other
				// code that synchronizes on the same dialog cannot interleave with them.
				synchronized (dupPairDialog)
				{
					final int index = dupPairDialog.indexOfName(dupCode);
					if (index != -1)
					{
						dupPairDialog.rows.remove(index);
						// The row is unchecked only when its index is still within the list view's
						// count. Both action buttons are then hidden and the selection is reset to
						// none.
						if (index < dupPairDialog.listView.getCount())
						{
							dupPairDialog.listView.setItemChecked(index, false);
						} /// :~ if (index < dupPairDialog...
						dupPairDialog.findViewById(R.id.btnDupPairDelete).setVisibility(View.GONE);
						dupPairDialog.findViewById(R.id.btnDupPairInvite).setVisibility(View.GONE);
						dupPairDialog.selectedPosition = -1;
						if (dupPairDialog.adapter != null)
						{
							dupPairDialog.adapter.notifyDataSetChanged();
						} /// :~ if (dupPairDialog.adapter != null)
					} /// :~ if (index != -1)
				} /// :~ synchronized (dupPairDialog)
			} /// :~ if (dupPairDialog != null)
		} /// :~ case 26:
		break;
		case 27:
		{
			final DupPairDialog dupPairDialog = bridgeApp.gameRoomActivity.pairDialog;
			if (dupPairDialog != null)
			{
				final SessionInfo session = (SessionInfo) m.obj;
				// An `arg1` of -1 passes false; any other value passes true.
				dupPairDialog.setPairRow(session, (m.arg1 != -1));
			} /// :~ if (dupPairDialog != null)
		} /// :~ case 27:
		break;
		} /// :~ switch (m.what)
		// Every case that ends with `break` reaches this call, so the base `Handler` behavior
		// always follows the dispatch.
		super.handleMessage(m);
	} /// :~ handleBridgeAppMessage(...)

	private final void handleGameViewerMessage(Message m)
	{
		// A strong reference, so no collected-owner check is needed. With no `game` loaded, only
		// the base handler runs.
		final GameViewerActivity gameViewerActivity = (GameViewerActivity) owner;
		final Deal2 deal = gameViewerActivity.game;
		if (deal != null)
		{
			switch (m.what)
			{
			case 1001:
				byte initialState = (byte) m.arg1;
				// `arg1` carries the bid for `what` 1001 and the card for `what` 1002. A card play
				// also marks `pendingMove` and refreshes the controls.
				gameViewerActivity.applyBid(initialState);
				break;
			case 1002:
				initialState = (byte) m.arg1;
				if (deal != null)
				{
					deal.playCard(initialState);
					gameViewerActivity.pendingMove = true;
					gameViewerActivity.refreshControls();
				} /// :~ if (deal != null)
				break;
			} /// :~ switch (m.what)
		} /// :~ if (deal == null)...else
		else
		{
			super.handleMessage(m);
		} /// :~ if (deal == null)...else
	} /// :~ handleGameViewerMessage(Message)

	private final void handleSplashMessage(Message m)
	{
		// A collected splash screen is skipped, but the base handler still runs. `what` 1 just
		// finishes the screen; `what` 0 also opens `MainActivity`.
		final SplashScreen splash = (SplashScreen) ((WeakReference<?>) owner).get();
		if (splash != null)
		{
			switch (m.what)
			{
			case 1:
				splash.finish();
				break;
			case 0:
				splash.finish();
				final Intent mainIntent2 = new Intent();
				mainIntent2.setClass(splash, MainActivity.class);
				splash.startActivity(mainIntent2);
				break;
			case 2: // champion flag
				// Cases 2 to 4 fill optional splash views, and any view or cast failure is
				// ignored.
				try
				{
					final ImageView imgChampionFlag = (ImageView) splash.findViewById(R.id.imgChampionFlag);
					imgChampionFlag.setImageBitmap((Bitmap) m.obj);
				}
				catch (Exception ex)
				{
				} /// :~ catch (Exception ex)
				break;
			case 3: // top player
				try
				{
					final TextView txtTopPlayer = (TextView) splash.findViewById(R.id.txtTopPlayer);
					txtTopPlayer.setText((String) m.obj);
				}
				catch (Exception ex)
				{
				} /// :~ catch (Exception ex)
				break;
			case 4: // message of the day
				try
				{
					final TextView txtSplashScreemDailyMsg = (TextView) splash
							.findViewById(R.id.txtSplashScreemDailyMsg);
					final String notice = (String) m.obj;
					// An empty notice hides the daily-message view. Otherwise an underlined
					// heading and a paragraph break go before the notice, all rendered as HTML.
					if (ByteUtils.isEmpty(notice))
					{
						txtSplashScreemDailyMsg.setVisibility(View.GONE);
					}
					else
					{
						final String html = "<u>"
								+ splash.getString(R.string.msg_of_the_day) + "</u><p/>"
								+ notice;
						txtSplashScreemDailyMsg.setText(Html.fromHtml(html));
						txtSplashScreemDailyMsg.setVisibility(View.VISIBLE);
					} /// :~ if (ByteUtils.isEmpty(notice))
				}
				catch (Exception ex)
				{
				} /// :~ catch(Exception ex)
				break;
			} /// :~ switch (m.what)
		} /// :~ if (splash != null)
		super.handleMessage(m);
	} /// :~ handleSplashMessage(Message)

	/**
	 * Nothing happens while the session's activity is null, and every exception inside the switch
	 * is swallowed. `what` 9 and 10 act on `bridgeApp.gameState.activity` instead of the session's
	 * activity.
	 */
	private final void handleSoloTableMessage(Message m)
	{
		final LorveDexSession table = (LorveDexSession) ((WeakReference<?>) owner).get();
		if (table != null)
		{
			try
			{
				final BridgeApp bridgeApp = table.app;
				LorveDexMainActivity activity = table.activity;
				if (activity == null)
				{
					return;
				} /// :~ if (activity == null)
				switch (m.what)
				{
				case 1:
				{
					activity.refreshAvailableEvents();
				}
					break;
				case 2:
				{
					activity.refreshMyEvents();
				}
					break;
				case 3: // Show message
				{
					Toast.makeText(activity, (String) m.obj, m.arg1).show();
				}
					break;
				case 4: // start a solo game
				{
					// Any open progress dialog is closed first. Then a new `SoloController` takes
					// seat 0 and `SoloGameActivity` is started with id 0 from the session's
					// activity.
					if (activity.progressDialog != null)
					{
						activity.progressDialog.dismiss();
						activity.progressDialog = null;
					} /// :~ if (activity.waitingDialog != null)
					final SoloController soloPlayer = new SoloController(bridgeApp, 0,
							(byte) 100);
					bridgeApp.seatPlayers[0] = soloPlayer;
					Context context = table.activity;
					Intent intent = new Intent();
					intent.setClass(context, SoloGameActivity.class);
					intent.putExtra("id", 0);
					context.startActivity(intent);
				}
					break;
				case 5:
					activity.showProgressDialog();
					break;
				case 6: // close waiting dialog
				{
					if (activity.progressDialog != null)
					{
						activity.progressDialog.dismiss();
						activity.progressDialog = null;
					} /// :~ if (activity.waitingDialog != null)
				}
					break;
				case 7:
					activity.refreshPlayerInfo();
					break;
				case 8:
					activity.contentPanel.updateStatus();
					break;
				case 9:
					bridgeApp.gameState.activity.refresh();
					break;
				case 10:
					bridgeApp.gameState.activity.finish();
					break;
				} /// :~ switch (m.what)
			}
			catch (Exception ex)
			{
			} /// :~ catch (Exception ex)
		} /// :~ if (table != null)
	} /// :~ handleSoloTableMessage(...)

	private final void handleSoloMessage(Message m)
	{
		// When the owner has been collected, the first access through `soloPlayer` throws. The
		// outer catch absorbs it, so the message is dropped without effect.
		final SoloController soloPlayer = (SoloController) ((WeakReference<?>) owner).get();
		try
		{
			final Deal2 deal = soloPlayer.hand;
			if (deal == null)
			{
				return;
			} /// :~ if (deal == null)
			switch (m.what)
			{
			case 1001: // bid
			{
				final byte bidIndex = (byte) m.arg1;
				final String bid = (String) m.obj;
				// The bid is applied first. The bid view refresh and the long toast happen only
				// when `obj` carries text.
				soloPlayer.applyBid(bidIndex, bid);
				if (m.obj != null)
				{
					if (soloPlayer.activity != null)
					{
						soloPlayer.activity.updateBidView();
					} /// :~ if (soloPlayer.activity != null)
					if (soloPlayer.activity != null)
					{
						Toast.makeText(soloPlayer.activity, (String) m.obj, Toast.LENGTH_LONG)
								.show();
					} /// :~ if (soloPlayer.activity != null)
				}
			} /// :~ case 1001:
			break;
			case 1002: // play a card
				// Card plays are applied only while `playState` is 1; at any other time they are
				// dropped.
				if (soloPlayer.playState == 1)
				{
					final byte cardToPlay = (byte) m.arg1;
					soloPlayer.playCard(cardToPlay);
				} /// :~ if (soloPlayer.playState == 1)
				break;
			case 1003:
				soloPlayer.resume();
				break;
			case 1004: // Claim
			{
				final boolean claimSucceeded = (m.arg2 == 1);
				soloPlayer.onClaimResponse(claimSucceeded);
			}
				break;
			case 1006:
				// With the game screen still present, the result is shown using `arg1`. Without
				// it, request 1002 is posted to `tableState` with the player's callback instead.
				if (soloPlayer.activity != null)
				{
					soloPlayer.activity.showTournamentResult(soloPlayer.hand.declarer,
							soloPlayer.hand.tricksTaken(soloPlayer.hand.declarer), (byte) m.arg1);
				} /// :~ if (soloPlayer.activity != null)
				else
				// player quit
				{
					soloPlayer.tableState.postRequestSync(1002, soloPlayer.callback);
				} /// :~ if (soloPlayer.activity != null)
				break;
			case 5:
				soloPlayer.refreshView();
				break;
			case 1:// Toast / Message
				Toast.makeText(soloPlayer.activity, (String) m.obj, m.arg1).show();
				break;
			case 2:
				soloPlayer.activity.showDummy();
				break;
			case 3: // Hiding the loading overlay
				// Cases 1 to 3 reach through `activity` without a null check; a failure there ends
				// in the catch and is ignored.
				final LoadingOverlay loadingOverlay = soloPlayer.activity.loadingOverlay;
				if (loadingOverlay != null)
				{
					loadingOverlay.container.setVisibility(View.GONE);
				} /// :~ if (loadingOverlay != null)
				break;
			} /// :~ switch(m.what)
		}
		catch (Exception ex)
		{
		} /// :~ catch (Exception ex)
	} /// :~ handleSoloMessage(Message m)

	private final void handleTableMessage(Message m)
	{
		// As in the solo dispatcher, a collected owner makes the first member access throw, and
		// the catch discards the message.
		final NetBridgePlayer player = (NetBridgePlayer) ((WeakReference<?>) owner).get();
		try
		{
			switch (m.what)
			{
			case 1001: // bid
			{
				final byte bidIndex = (byte) m.arg1;
				final String bid = (String) m.obj;
				player.applyBid(bidIndex, bid, true);
			} /// :~ case 1001:
			break;
			case 1002: // play a card
				// For a net card play, `arg2` is the card and `arg1` its position, the reverse of
				// the bid message's use of `arg1`.
				final byte card = (byte) m.arg2;
				final byte cardPos = (byte) m.arg1;
				player.playCard(card, cardPos, false);
				break;
			case 1005:
				// The shared buffer is reset to empty before `buildSizedPacket` wraps it and the
				// packet is sent.
				final PacketBuffer msgBuffer = player.msgBuffer;
				msgBuffer.resetCounts();
				player.connection.sendBytes(PacketWriter.buildSizedPacket(16, (byte) 23, (byte) -1, msgBuffer));
				break;
			case 1003: // resume
				player.finished = false;
				player.refreshUi();
				break;
			case 1004: // claim reply
				// An `arg2` of 1 reports success; `arg1` is passed on as a byte.
				final boolean claimSucceeded = (m.arg2 == 1);
				player.sendClaimReply((byte) m.arg1, claimSucceeded);
				break;
			} /// :~ switch (m.what)
		}
		catch (Exception ex)
		{
		} /// :~ catch (Exception ex)
	} /// :~ handleTableMessage(Message)

} /// :~ class BridgeMessageHandler
