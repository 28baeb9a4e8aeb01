/*
 * Handles item clicks for several list menus in one class, choosing behaviour by caseId and
 * casting target to the matching activity. The clicked position selects the action: opening
 * another activity, opening a web page in an external viewer, showing release notes, exiting with
 * an optional record purge, or browsing a file list. Web pages and online features open only when
 * BridgeApp.networkAccessFlag is set; otherwise the network-access dialog is shown instead.
 */
package app.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import app.render.FileExplorerDialog;
import app.lorvedex.LorveDexSession;
import app.util.BridgeDbAdapter;
import app.util.UiHelper;
import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.bridge.GameBuilderActivity;
import net.syribex.android.bridge.LoginActivity;
import net.syribex.android.bridge.MainActivity;
import net.syribex.android.bridge.NetGameMenuActivity;
import net.syribex.android.bridge.NetGameSettingsActivity;
import net.syribex.android.bridge.RecordBrowserActivity;
import net.syribex.android.bridge.ReferenceMenuActivity;
import net.syribex.android.bridge.ScoreCalculatorActivity;
import net.syribex.android.bridge.SoloGameActivity;
import net.syribex.android.bridge.SoloGameMenuActivity;
import net.syribex.android.bridge.SoloGameSettingsActivity;
import net.syribex.android.bridge.SolopActivity;
import net.syribex.android.bridge.ToolMenuActivity;
import net.syribex.android.bridge.UISettingsActivity;
import net.syribex.android.bridge.lorvedex.LorveDexMainActivity;
import net.syribex.android.free.bridge.R;

public final class MenuClickListener implements AdapterView.OnItemClickListener
{
	// 0: MainActivity
	// 1: NetGameMenuActivity
	// 2: ReferenceMenuActivity
	// 3: SoloGameMenuActivity
	// 4: ToolMenuActivity
	// otherwise: FileExplorerDialog
	public final int caseId;
	/**
	 * Must be an instance of the activity or dialog type listed above for caseId; otherwise the
	 * cast fails with ClassCastException on the first click.
	 */
	public final Object target;
	
	public MenuClickListener(Object target, int caseId)
    {
	    this.caseId = caseId;
	    this.target = target;
    }

	/** event handler */
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int index, long id)
    {		
		// An index with no matching branch in a case is ignored.
		switch (caseId)
		{
		case 4:				
			// Tool menu: positions 0 to 3 open UI settings, the record browser, the score
			// calculator and the game builder.
			ToolMenuActivity tool = (ToolMenuActivity)target;
			if (index == 0)
			{
				Intent intent = new Intent();
				intent.setClass((tool), UISettingsActivity.class);
				tool.startActivity(intent);
			}
			else if (index == 1)
			{
				Intent intent2 = new Intent();
				intent2.setClass((tool), RecordBrowserActivity.class);
				tool.startActivity(intent2);
			}
			else if (index == 2)
			{				
				Intent intent2 = new Intent();
				intent2.setClass((tool), ScoreCalculatorActivity.class);
				tool.startActivity(intent2);
			}
			else if (index == 3)
			{				
				Intent intent2 = new Intent();
				intent2.setClass((tool), GameBuilderActivity.class);
				tool.startActivity(intent2);
			}
			break;
			
		case 3:
			SoloGameMenuActivity sgm = (SoloGameMenuActivity)target;
			if (index == 0) 
			{
				// Each start of a solo game puts a new SoloController in seat 0, replacing any
				// earlier one. nextDeal is called only when soloGameScoreMethod is 0; other
				// scoring methods open the game activity without it.
				sgm.app.seatPlayers[0] = new SoloController(sgm.app, 0);
				if (BridgeApp.soloGameScoreMethod == 0)
					((SoloController)sgm.app.seatPlayers[0]).nextDeal();
				Intent intent2 = new Intent();
				intent2.setClass((sgm), SoloGameActivity.class);
				intent2.putExtra("id", 0);
				sgm.startActivity(intent2);
			}  
			else if (index == 1)
			{
				Intent intent = new Intent();
				intent.setClass((sgm), SoloGameSettingsActivity.class);
				sgm.startActivity(intent);            	
			}
			else if (index == 2)
			{
				if (BridgeApp.networkAccessFlag)
				{
					// The session is created only on the first visit and then reused; when app is
					// null, the activity is still started without it.
					if (sgm.app != null && sgm.app.soloSettings == null)
						sgm.app.soloSettings = new LorveDexSession(sgm.app);
					Intent intent2 = new Intent();
					intent2.setClass((sgm), LorveDexMainActivity.class);
					sgm.startActivity(intent2);
				}
				else
					BridgeApp.showNetworkAccessDialog(sgm);
			}
			else if (index == 3)
			{
				// The solo-play activity is gated on the same network flag as the session entry
				// above it.
				if (BridgeApp.networkAccessFlag)
				{
					Intent intent2 = new Intent();
					intent2.setClass((sgm), SolopActivity.class);
					sgm.startActivity(intent2);
				}
				else
					BridgeApp.showNetworkAccessDialog(sgm);
			}
			break;
			
		case 2:
			ReferenceMenuActivity rmsa = (ReferenceMenuActivity)target;
			if (index == 0)
			{
				// Reference menu: positions 0 to 5 and 8 each open a fixed web page with
				// ACTION_VIEW, so an external app shows the page.
				if (BridgeApp.networkAccessFlag)
				{
					Intent intent2 = new Intent(Intent.ACTION_VIEW, 
				        	Uri.parse("https://www.bridgeclub.example/game/webpage/bridge/BridgeFreeManual/"));
					rmsa.startActivity(intent2); 
				} 
	        	else 
	        		BridgeApp.showNetworkAccessDialog(rmsa);
			}
			else if (index == 1)
			{
				if (BridgeApp.networkAccessFlag)
				{
					Intent intent2 = new Intent(Intent.ACTION_VIEW, 
				        	Uri.parse("https://www.bridgeclub.example/game/webpage/bridge/robot_bid_sys_sayc.html"));
					rmsa.startActivity(intent2); 
				} 
	        	else 
	        		BridgeApp.showNetworkAccessDialog(rmsa);            	
			}
			else if (index == 2)
			{
				if (BridgeApp.networkAccessFlag)
				{
					Intent intent2 = new Intent(Intent.ACTION_VIEW, 
				        	Uri.parse("https://www.bridgeclub.example/game/webpage/bridge/robot_bid_sys_acol.html"));
					rmsa.startActivity(intent2); 
				}
				else 
					BridgeApp.showNetworkAccessDialog(rmsa); 
			}
			else if (index == 3)
			{
				if (BridgeApp.networkAccessFlag)
				{
					Intent intent2 = new Intent(Intent.ACTION_VIEW, 
				        	Uri.parse("https://www.bridgeclub.example/game/webpage/bridge/robot_bid_sys_english_modern_acol.html"));
					rmsa.startActivity(intent2); 
				}
				else 
					BridgeApp.showNetworkAccessDialog(rmsa); 
			}
			else if (index == 4)
			{
				if (BridgeApp.networkAccessFlag)
				{
					Intent intent2 = new Intent(Intent.ACTION_VIEW, 
					    	Uri.parse("https://www.bridgeclub.example/game/webpage/bridge/robot_bid_sys_precision.html"));
					rmsa.startActivity(intent2); 
				}
				else 
					BridgeApp.showNetworkAccessDialog(rmsa); 
			}
		    else if (index == 5)
			{
		        if (BridgeApp.networkAccessFlag)
		        {
		        	Intent intent2 = new Intent(Intent.ACTION_VIEW, 
					    	Uri.parse("https://www.bridgeclub.example/game/webpage/bridge/robot_bid_sys_2over1.html"));
		        	rmsa.startActivity(intent2); 
		        }
		        else
		        	BridgeApp.showNetworkAccessDialog(rmsa);            	
			}
		    else if (index == 6)
		    {
		    	// Positions 6 and 7 show bundled release notes from assets in a ChannelManager
		    	// dialog with notifications off. Position 7 uses the older notes and also sets
		    	// packet to an empty string first.
		    	ChannelManager infoPopup = new ChannelManager(rmsa);
		    	infoPopup.channels = rmsa.getString(R.string.app_name);
		    	infoPopup.eula = UiHelper.readAssetText(rmsa, "release_note.txt");
				infoPopup.notifyEnabled = false;
		    	infoPopup.showEulaDialog(true);
		    }
		    else if (index == 7)
		    {
		    	ChannelManager infoPopup = new ChannelManager(rmsa);
		    	infoPopup.channels = rmsa.getString(R.string.app_name);
		    	infoPopup.packet = "";
		    	infoPopup.eula = UiHelper.readAssetText(rmsa, "old_release_note.txt");
				infoPopup.notifyEnabled = false;
		    	infoPopup.showEulaDialog(true);
		    }
		    else if (index == 8)
		    {
		        if (BridgeApp.networkAccessFlag)
		        {
		        	Intent intent2 = new Intent(Intent.ACTION_VIEW, 
					    	Uri.parse("https://www.bridgeclub.example/game/webpage/acknowledgement.html"));
					rmsa.startActivity(intent2); 
		        }
		        else
		        	BridgeApp.showNetworkAccessDialog(rmsa);            	
		    }
			break;				
	
		case 1:
			NetGameMenuActivity ngma = (NetGameMenuActivity)target;
	        // Net game menu: login and the three ranking pages need the network flag; the settings
	        // screen at position 1 opens without it.
	        if (index == 0)
	        {
	            if (BridgeApp.networkAccessFlag)
				{
					Intent intent = new Intent();
					intent.setClass((ngma), LoginActivity.class);
					ngma.startActivity(intent);
				}
				else
					BridgeApp.showNetworkAccessDialog(ngma);
	        }
	        else if (index == 1)
	        {
	            Intent intent = new Intent();
	            intent.setClass((ngma), NetGameSettingsActivity.class);
				ngma.startActivity(intent);               
	        }
	        else if (index == 2)
	        {
	        	 if (BridgeApp.networkAccessFlag)
 				{
 					Intent intent2 = new Intent(Intent.ACTION_VIEW, 
 		                	Uri.parse("https://servlet.bridgeclub.example/get-ranking.jsp?game_type=1&query_mode=top"));
 		            ngma.startActivity(intent2); 
 				} 
 	        	else 
 	        		BridgeApp.showNetworkAccessDialog(ngma); 
	        }
	        else if (index == 3)
	        {	
	            if (BridgeApp.networkAccessFlag)
				{
					Intent intent2 = new Intent(Intent.ACTION_VIEW, 
		                	Uri.parse("https://servlet.bridgeclub.example/bridge-player-rank.jsp?detail=Y"));
		            ngma.startActivity(intent2); 
				}
				else
					BridgeApp.showNetworkAccessDialog(ngma);            	
	        }
	        else if(index == 4) 
	        {	
	            if (BridgeApp.networkAccessFlag)
				{
					Intent intent2 = new Intent(Intent.ACTION_VIEW, 
		                	Uri.parse("https://servlet.bridgeclub.example/bridge-pair-rank-overall.jsp"));
		            ngma.startActivity(intent2); 
				} 
	        	else 
	        		BridgeApp.showNetworkAccessDialog(ngma); 
	        }
			break;
			
		case 0:
			MainActivity mainActivity = (MainActivity)target;
			// Main menu: positions 0 to 3 open the solo, net game, reference and tool submenus.
			if (index == 0)
			{
				Intent intent = new Intent();
				intent.setClass((mainActivity), SoloGameMenuActivity.class);
				mainActivity.startActivity(intent);
			}
			else if (index == 1)
			{
				Intent intent = new Intent();
				intent.setClass((mainActivity), NetGameMenuActivity.class);
				mainActivity.startActivity(intent);
			}
			else if (index == 2)
			{
				Intent intent = new Intent();
				intent.setClass((mainActivity), ReferenceMenuActivity.class);
				mainActivity.startActivity(intent);
			}
			else if (index == 3)
			{
				Intent intent = new Intent();
				intent.setClass((mainActivity), ToolMenuActivity.class);
				mainActivity.startActivity(intent);
			}
			else if (index == 4)
			{
				// Exit: the activity is finished and the optional purge runs before System.exit
				// ends the whole process, so nothing after it in this method runs.
				mainActivity.finish();
				if (BridgeApp.autoPurgeKeep > 0)
				{
					BridgeDbAdapter mDbHelper = new BridgeDbAdapter(mainActivity, 3);
					mDbHelper.open();
					int keepNum = (BridgeApp.autoPurgeKeep < 0 ? 0 : BridgeApp.autoPurgeKeep);
					// Records in deck set -1000 are counted, and the purge runs only if there is
					// at least one record and the count reaches the keep limit.
					int recNum = mDbHelper.countDecks(-1000);
					if (recNum != 0 && recNum >= keepNum)
					{
						// purge record
						Cursor deckCursor = ((SQLiteDatabase) mDbHelper.db).rawQuery("SELECT * FROM bridge_deck WHERE deck_set = " +
							Integer.toString(-1000) + " ORDER BY create_datetime ASC", null);
						// For example, with autoPurgeKeep = 50 and 53 records, delCount is 3 and
						// the three oldest rows, in create_datetime ascending order, are deleted.
						// With exactly 50 records, delCount is 0 and nothing is deleted.
						int delCount = recNum - keepNum;
						while (deckCursor.moveToNext() && delCount > 0)
						{
							// Each deletion uses the deck_set and deck_no of the current cursor
							// row.
							mDbHelper.deleteDeck(deckCursor.getInt(deckCursor.getColumnIndex("deck_set")), deckCursor.getInt(deckCursor.getColumnIndex("deck_no")));
							delCount--;
						}

						// The cursor and the database are closed before the process exits.
						deckCursor.close();
					}
					mDbHelper.close();
				}
				System.exit(0);
			}
			break;

		default:
			// Default case, the file explorer: the clicked row's name is read from its name
			// TextView, and ".." marks the parent-directory entry.
			TextView nameView = (TextView) view.findViewById(R.id.fileExplorerFileListItemName);
			boolean isParentEntry = nameView.getText().equals("..");
			FileExplorerDialog explorer = (FileExplorerDialog)target;
			if (isParentEntry)
			{
				// When the file name is locked, the file name box is cleared on moving up a level.
				if (explorer.fileNameLocked)
					((EditText) explorer.findViewById(R.id.txtFileExplorerDialogFile)).setText("");
				// currentPath is kept with a trailing slash, so the parent gets one appended
				// except at root. For example, "/sdcard/music/" gives "/sdcard/", and "/sdcard/"
				// gives "/".
				File parentFile = new File(explorer.currentPath).getParentFile();
				if (parentFile.toString().equals("/"))
					explorer.navigateTo("/");
				else
					explorer.navigateTo(parentFile.toString() + "/");
			}
			else if (new File(explorer.currentPath + nameView.getText() + "/").isDirectory())
			{
				// A directory entry is opened by appending its name and a slash; any other entry
				// counts as a file, and its name is copied into the file name box.
				explorer.navigateTo(explorer.currentPath + nameView.getText() + "/");
			}
			else
			{
				((EditText) explorer.findViewById(R.id.txtFileExplorerDialogFile)).setText(nameView.getText());
			}
			break;
			}
      }  
}
