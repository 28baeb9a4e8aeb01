/*
 * Runs one request off the UI thread and handles its outcome on it, with mode choosing both the
 * work and what target is cast to. Mode 1 writes bytes to a BridgeConnection's output while
 * holding a lock on that connection. Mode 0 and every other mode send an HTTP GET or POST and
 * reduce the outcome to one string: a status code, a space, then the body. In onPostExecute, modes
 * 0 and 2 split that string, require the JSON body's result to be "success", and use its cmd field
 * to pick the handler. For mode 0 the handler is an InfoCenterActivity callback, and for mode 2 it
 * is a SolopActivity state update.
 */
package app.ui;

import android.os.AsyncTask;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app.util.ByteUtils;
import bridge.bidding.Deal;
import bridge.bidding.Deal2;
import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.InfoCenterActivity;
import net.syribex.android.bridge.SolopActivity;
import net.syribex.android.free.bridge.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServerRequestTask extends AsyncTask<Object, Object, Object>
{
	/**
	 * Chooses the branch in all three callbacks, so one value must fit both the background work
	 * and the result handling.
	 */
	public final int mode;
	/**
	 * Cast by mode: BridgeConnection for 1, also used as the write lock; InfoCenterActivity for 0;
	 * SolopActivity for 2.
	 */
	public final Object target;

	public ServerRequestTask(Object target, int mode)
	{
		this.mode = mode;
		this.target = target;
	}

	@Override
	public void onPreExecute()
	{
		// Modes 0 and 2 do no setup here; other modes defer to AsyncTask's default.
		switch (mode)
		{
		case 0:
			break;

		case 2:
			break;

		default:
			super.onPreExecute();
		}
	}

	@Override
	public void onPostExecute(Object param)
	{
		switch (mode)
		{
		case 0:
			String res = (String)param;
			// Splitting at the first space only means "200 {"a": 1}" yields the token "200" and
			// the full JSON text, even when the JSON contains spaces.
			String[] toks = res.split(" ", 2);
			boolean isSuccess = false;
			
			try
			{
				isSuccess = "200".equals(toks[0]);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				
				break;
			}
			
			InfoCenterActivity ic = (InfoCenterActivity)target;
			
			try
			{
				// A failure string such as "500 timeout" is shown whole in a long toast, and no
				// JSON is parsed.
				if (!isSuccess)
				{
					Toast.makeText(ic.app, 
							"Error: " + res, 
							Toast.LENGTH_LONG).show();

					return;
				}

				JSONObject jObject = new JSONObject(toks[1].toString());

				// Any result other than "success" is shown to the user and no handler runs.
				if (!"success".equals(jObject.getString("result")))
				{
					Toast.makeText(ic.app, 
							"Error: " + jObject.getString("result"), 
							Toast.LENGTH_LONG).show();
					
					return;
				}
				
				// The reply carries the cmd it answers, and each known name routes to one static
				// InfoCenterActivity handler; unknown names are ignored.
				if ("user_authentication".equals(jObject.getString("cmd")))
				{
					InfoCenterActivity.onAuthResponse(ic, jObject);
				}
				else if ("get_msg_by_group".equals(jObject.getString("cmd")))
				{
					InfoCenterActivity.onMessagesResponse(ic, jObject);
				}
				else if ("set_like_flag".equals(jObject.getString("cmd")))
				{
					InfoCenterActivity.onLikeResponse(ic, jObject);
				}
				else if ("reply_msg".equals(jObject.getString("cmd")))
				{
					InfoCenterActivity.onReplyAdded(ic, jObject);
				}
				else if ("get_reply_msg".equals(jObject.getString("cmd")))
				{
					InfoCenterActivity.onReplyListResponse(ic, jObject);
				}
				else if ("get_groups_right".equals(jObject.getString("cmd")))
				{
					InfoCenterActivity.onGroupsResponse(ic, jObject);
				}
				else if ("post_msg".equals(jObject.getString("cmd")))
				{
					InfoCenterActivity.onPostAdded(ic, jObject);
				}
			}
			catch (Exception ex)
			{
				// A missing key makes getString throw, and malformed JSON fails the constructor;
				// both land here and are only logged.
				ex.printStackTrace();
			}

			break;

		case 2:
			res = (String)param;
			toks = res.split(" ", 2);
			isSuccess = false;
			
			try
			{
				isSuccess = "200".equals(toks[0]);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				
				break;
			}
			
			SolopActivity sa = (SolopActivity)target;
			
			try
			{
				if (!isSuccess)
				{
					Toast.makeText(sa.app, 
							"Error: " + res,
							Toast.LENGTH_LONG).show();

					return;
				}

				JSONObject jObject = new JSONObject(toks[1].toString());

				// Unlike mode 0, a non-success result is dropped without a toast.
				if (!"success".equals(jObject.getString("result")))
				{
					return;
				}
				
				// Profile fields are refreshed on every solop_get, but boards are reloaded only
				// when the event id differs or ByteUtils.containsString matches the status against
				// "UI" and "RS".
				if ("solop_get".equals(jObject.getString("cmd")))
				{
					sa.title = jObject.getString("title");
					sa.level = (short)jObject.getInt("level");
					sa.rating = (short)jObject.getInt("rating");
					sa.masterPoints = jObject.getInt("master_point");
					sa.matchesPlayed = jObject.getInt("match_played");
					sa.matchesWon = jObject.getInt("match_won");
					
					if (sa.event != jObject.getInt("event") || ByteUtils.containsString(sa.status, "UI", "RS"))
					{
						sa.event = jObject.getInt("event");
						sa.opp = jObject.getString("opp");
						sa.oppTitle = jObject.getString("opp_title");
						sa.oppLevel = (short)jObject.getInt("opp_level");
						sa.oppRating = jObject.getInt("opp_rating");
						// Clears deck set -995 before new boards are inserted; every Deal built
						// below uses that same set number.
						sa.engine.deleteSet(-995);
						// The adapter reads the tables directly, so nothing cached needs reloading here.
						
						String gs = jObject.getString("games");
						String[] boards = gs.split(";");
						
						for (int i = 0; i < boards.length; i++)
						{
							// Limit -1 keeps trailing empty fields so positions stay fixed. Field
							// 0 is the deck number, fields 1 to 4 go to addSuitCards with 3, 2, 1,
							// 0, and 5 and 6 are dealer and vulnerability. Field 8 is the play
							// time, 9 to 11 are declarer, contract and modifier, and 14 and 15 are
							// bidding and play.
							String[] items = boards[i].split(",", -1);
							Deal d = new Deal();

							d.deckSet = -995;
							d.deckNo = Integer.parseInt(items[0]);
							ByteUtils.fillBytes2D(d.hands, (byte)-1);
							d.addSuitCards((byte)3, items[1]);
							d.addSuitCards((byte)2, items[2]);
							d.addSuitCards((byte)1, items[3]);
							d.addSuitCards((byte)0, items[4]);
							
							d.dealer = (byte)Short.parseShort(items[5]);
							d.vulnerability = (byte)Short.parseShort(items[6]);
							d.createdAt = System.currentTimeMillis();

							Deal2 d2 = new Deal2(d);
							// The three reset calls run on the new Deal2 before any played-result
							// field is assigned.
							d2.restoreHands();
							d2.clear();
							d2.resetBoard();
							
							d2.playDateTime = Long.parseLong(items[8]);
							
							d2.setDeclarer((byte)Short.parseShort(items[9]));
							d2.contract = (byte)Short.parseShort(items[10]);
							d2.contractModifier = (byte)Short.parseShort(items[11]);
							d2.setBidding(items[14]);
							d2.setPlay(items[15]);
							
							// Each deck is stored before its duplicate result, which carries the
							// opponent title.
							sa.engine.insertDeck(d);
							sa.engine.insertDupResult(d2, "", "", sa.oppTitle, "");
						}

						// The count is refreshed only after every board is stored, and status "IP"
						// marks the reloaded match.
						sa.countBoards();
						sa.status = "IP";
					}
					
					// This runs whether or not boards were reloaded, so profile changes are always
					// saved and shown.
					sa.saveRecord();
					sa.updateViews();
				}
				else if ("solop_send_result".equals(jObject.getString("cmd")))
				{
					// Same profile refresh as solop_get, plus the imp and vp totals; status "GSS"
					// records that the result was accepted.
					sa.title = jObject.getString("title");
					sa.level = (short)jObject.getInt("level");
					sa.rating = (short)jObject.getInt("rating");
					sa.masterPoints = jObject.getInt("master_point");
					sa.matchesPlayed = jObject.getInt("match_played");
					sa.matchesWon = jObject.getInt("match_won");
					sa.imp = jObject.getInt("imp");
					sa.vp = jObject.getInt("vp");
					sa.status = "GSS";
					
					sa.saveRecord();
					sa.updateViews();
				}
				else if ("solop_force_reset".equals(jObject.getString("cmd")))
				{
					// Shows the server's reason, then starts a fresh game and immediately fetches
					// it.
					Toast.makeText(sa.app, 
							"Warning: " + jObject.getString("reason") + " Game has been reset.", 
							Toast.LENGTH_LONG).show();
					
					SolopActivity.startNewGame(sa);
					sa.fetchGame();
				}
				else if ("solop_link_ac".equals(jObject.getString("cmd")))
				{
					Toast.makeText(sa.app, 
							"Link account succeed.", 
							Toast.LENGTH_LONG).show();
				}
				else if ("solop_get_link_dev".equals(jObject.getString("cmd")))
				{
					JSONArray a = jObject.getJSONArray("devlist");

					// An empty list gets a toast. A missing devlist key makes getJSONArray throw
					// into the outer catch.
					if (a == null || a.length() == 0)
					{
						Toast.makeText(sa.app, 
								"No linked device found!", 
								Toast.LENGTH_LONG).show();
					}
					else
					{
						// With no transfer dialog open there is nothing to fill, and this break
						// leaves the whole switch.
						if (sa.tsfDialog == null)
							break;

						try
						{
							// Both lists are refilled in step: linkDevices gets each description
							// and linkDeviceNames the matching id, so index i refers to one device
							// in both.
							sa.linkDevices.clear();
							sa.linkDeviceNames.clear();

							String id = null, des;

							for (int i = 0; i < a.length(); i++)
							{
								JSONObject obj = (JSONObject)a.get(i);
								id = obj.getString("id");
								des = obj.getString("devdes");
								System.out.println("id=" + id + ", des=" + des);
								sa.linkDevices.add(des);
								sa.linkDeviceNames.add(id);
							}

							// The adapter is told about the refill only if one has been created.
							if (sa.linkDeviceAdapter != null)
								sa.linkDeviceAdapter.notifyDataSetChanged();

							Spinner spnLinkDev = (Spinner)sa.tsfDialog.findViewById(R.id.spnLinkDev);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
				else if ("solop_tsf_dev".equals(jObject.getString("cmd")))
				{
					// After a device transfer, the dialog closes and a fresh game is started and
					// fetched.
					sa.dismissDialog();
					SolopActivity.startNewGame(sa);
					sa.fetchGame();
				}
				else
				{
					// Any other successful cmd just persists and redraws the current state.
					sa.saveRecord();
					sa.updateViews();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			break;
			
		default:
			super.onPostExecute(param);
		}
	}

	@Override
	public final Object doInBackground(Object... params)
	{
		Object result = null;
		switch (mode) 
		{
		case 1:
			byte[][] bytes = (byte[][])params;
			
			// Holding the connection's lock keeps concurrent sends from interleaving their bytes
			// on the output stream.
			synchronized (target)
			{
				try
				{
					((BridgeConnection)target).output.write(bytes[0]);
				}
				catch (Exception ex)
				{
					// On a failed write, the reader thread reference is cleared and the keep-alive
					// is stopped by clearing running, interrupting it and dropping the reference.
					BridgeConnection bc = (BridgeConnection)target;
					
					if (bc.readerThread != null)
						bc.readerThread = null;
					
					if (bc.keepAlive != null)
					{
						bc.keepAlive.running = false;
						bc.keepAlive.interrupt();
						bc.keepAlive = null;
					}
				}
			}
			
			break;
			
		case 0:
			String url = ((String[])params)[0];
			// A cmd under 256 characters goes in a GET query string. A 300-character ASCII cmd is
			// instead posted as a form body with Content-Length 300.
			boolean isGet = ((String[])params)[1].length() < 256;
			String cmd = ((String[])params)[1];
			
			result = null;
			
			try
			{
				HttpURLConnection conn;
				
				if (!isGet)
				{
					conn = (HttpURLConnection)(new URL(url)).openConnection();
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
					conn.setRequestProperty("Content-Length", "" + Integer.toString(cmd.getBytes().length));
					conn.setRequestProperty("Content-Language", "en-US");

					conn.setUseCaches(false);
					conn.setDoInput(true);
					conn.setDoOutput(true);

					// The 5 s connect and 60 s read timeouts are set on both the POST and GET paths.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(60000);
					
					conn.connect();

					DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
					wr.writeBytes(cmd);
					wr.flush();
					wr.close();
				}
				else
				{
					conn = (HttpURLConnection)(new URL(url + "?" + cmd)).openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(60000);
				}

				int responseCode = conn.getResponseCode();

				// A non-200 reply is turned into an exception whose message starts with the code,
				// so a 404 with body "not found" becomes the result "404 not found".
				if (responseCode != 200)	// server error
				{
					InputStream is = conn.getErrorStream();
					if (is == null)
						throw new Exception(responseCode + " ");
					BufferedReader rd = new BufferedReader(new InputStreamReader(is));
					StringBuilder response = new StringBuilder();
					String line;
					
					try
					{
						while ((line = rd.readLine()) != null)
							response.append(line);
					}
					finally
					{
						rd.close();
					}
					
					throw new Exception(responseCode + " " + response.toString());
				}

				InputStream is = conn.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				StringBuffer response = new StringBuffer();
				String line;
				try
				{
					while ((line = rd.readLine()) != null)
					{
						response.append(line);
					}
				}
				finally
				{
					rd.close();
				}

				// readLine strips line breaks, so a multi-line body reaches the JSON parser joined
				// into one line.
				result = responseCode + " " + response.toString();
			}
			catch (Exception ex)
			{
				String msg = ex.getMessage();
				
				// A message that doesn't start with a digit, such as a connect failure, gets "500
				// " prepended, so onPostExecute always finds a status token. A null message gives
				// "500 null".
				if (msg == null || msg.length() == 0 || !Character.isDigit(msg.charAt(0)))
					msg = "500 " + msg;
				
				result = msg;
			}
			
			break;

		default:
			// Default mode repeats mode 0's request but also takes an optional third parameter
			// sent as the Cookie header on both POST and GET.
			url = ((String[])params)[0];
			isGet = ((String[])params)[1].length() < 256;
			cmd = ((String[])params)[1];
			String cookies = "";
			
			if (((String[])params).length > 2)
				cookies = ((String[])params)[2];
			
			result = null;
			
			try
			{
				HttpURLConnection conn;
				
				if (!isGet)
				{
					conn = (HttpURLConnection)(new URL(url)).openConnection();
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.setRequestProperty("Content-Length", "" + Integer.toString(cmd.getBytes().length));
					conn.setRequestProperty("Content-Language", "en-US");

					if (cookies.length() > 0)
						conn.addRequestProperty("Cookie", cookies);

					conn.setUseCaches(false);
					conn.setDoInput(true);
					conn.setDoOutput(true);

					conn.setConnectTimeout(5000);
					conn.setReadTimeout(60000);
					
					conn.connect();

					DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
					wr.writeBytes(cmd);
					wr.flush();
					wr.close();
				}
				else
				{
					conn = (HttpURLConnection)(new URL(url + "?" + cmd)).openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(60000);
					
					if (cookies.length() > 0)
						conn.addRequestProperty("Cookie", cookies);
				}

				int responseCode = conn.getResponseCode();

				if (conn.getHeaderField("set-cookie") != null)
					conn.getHeaderField("set-cookie");
				
				if (responseCode != 200)	// server error
				{
					InputStream is = conn.getErrorStream();
					if (is == null)
						throw new Exception(responseCode + " ");
					BufferedReader rd = new BufferedReader(new InputStreamReader(is));
					StringBuilder response = new StringBuilder();
					String line;
					
					try
					{
						while ((line = rd.readLine()) != null)
							response.append(line);
					}
					finally
					{
						rd.close();
					}
					
					throw new Exception(responseCode + " " + response.toString());
				}

				InputStream is = conn.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				StringBuffer response = new StringBuffer();
				String line;
				try
				{
					while ((line = rd.readLine()) != null)
					{
						response.append(line);
					}
				}
				finally
				{
					rd.close();
				}
				
				// Only the body length is logged in debug mode, not its content.
				if (BridgeApp.debugMode)
					System.out.println("Response Length=" + response.length());

				result = responseCode + " " + response.toString();
			}
			catch (Exception ex)
			{
				String msg = ex.getMessage();
				
				if (msg == null || msg.length() == 0 || !Character.isDigit(msg.charAt(0)))
					msg = "500 " + msg;
				
				result = msg;
			}
		}

		// Mode 1 leaves result null. The HTTP branches set it either on success or in their catch.
		return result;
	}
}
