/*
 * Lists saved game records from the local database and lets the user filter them, act on one
 * record, delete them all, and export or import them as PBN text. onCreate opens the database,
 * builds the suit icons and binds the adapter to rows. onResume, the search dialog's OK button and
 * importRecords each call refreshList, which empties records and rows and calls loadRecords to
 * query deck set -1000, apply searchFilter and rebuild both lists. records holds Contestant
 * objects and rows holds one display map per record, added in the same order.
 */
package net.syribex.android.bridge;

import app.render.CardImages;
import app.render.FileExplorerDialog;
import app.ui.ActionClickListener;
import app.ui.ButtonClickListener;
import app.ui.RecordBrowserAdapter;
import app.ui.RecordBrowserClickListener;
import app.util.BridgeDbAdapter;
import app.util.UiHelper;
import bridge.bidding.Deal2;
import bridge.bidding.Contestant;
import bridge.bidding.Deal;
import bridge.bidding.PbnGame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import net.syribex.android.free.bridge.R;

public class RecordBrowserActivity 
extends Activity 
implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * Application object taken from getApplicationContext in onCreate; also used to read the
	 * search dialog title string.
	 */
	public BridgeApp app;
	/**
	 * Opened in onCreate and closed and set to null in onDestroy; loadRecords, importRecords and
	 * the export menu item all read from it.
	 */
	public BridgeDbAdapter database = null;
	/**
	 * Contestants from the latest loadRecords, at most 200 of them; the export menu item reads it,
	 * and it is null after onDestroy.
	 */
	public LinkedList records;
	/**
	 * One HashMap per record with keys deck_no, result and play_datetime, bound to the adapter. It
	 * is created in onCreate before the first loadRecords because refreshList and loadRecords use
	 * it without a null check.
	 */
	public ArrayList rows;
	public RecordBrowserAdapter adapter;
	/**
	 * Semicolon-terminated tokens built by the search dialog's OK button, for example
	 * "all=N;nt=Y;slam=Y;"; null or empty keeps every record.
	 */
	public String searchFilter = null;
	/**
	 * Built on the first search button click and then reused, so checkbox states carry over from
	 * one opening to the next.
	 */
	public Dialog searchDialog = null;
	public FileExplorerDialog fileDialog = null;
	/**
	 * Labels for the per-record options dialog, in the order cancel, view, retry, delete.
	 */
	public String[] menuItems;
	/**
	 * List position last clicked, stored before the options dialog is shown.
	 */
	public int selectedPosition;
	/**
	 * Built once in onCreate, and only when text suits are off. The index is the suit number
	 * passed to CardImages.createSuitBitmap.
	 */
	public final ImageSpan[] suitIcons = new ImageSpan[4];
	
    /**
     * Parses PBN text and stores each parsed game as a deck plus a duplicate result, then reloads
     * the list. Empty text and text with no games stop early with a toast, and nothing is written.
     */
    public final void importRecords(String text)
    {
    	if (text == null || text.trim().isEmpty())
        {
            Toast.makeText(this, "File is empty or unreadable", Toast.LENGTH_SHORT).show();
            return;
        }
        
        final LinkedList games = PbnGame.parseString(text);
        if (games == null || games.isEmpty())
        {
            Toast.makeText(this, "No valid game records found", Toast.LENGTH_SHORT).show();
            return;
        }
        
        for (final Object obj : games)
        {
            final PbnGame b = (PbnGame) obj;
            final Contestant c = b.board;
            final Deal2 a = c.deal;
            final Deal d = a.deal;
            
            // Deck set -1000 is the set loadRecords queries, so imported games appear in this
            // browser. maxDeckNo is read again for each game, after the previous game has been
            // inserted.
            d.deckSet  = -1000;
            d.deckNo = (this.database.maxDeckNo() + 1);
            // The creation time and the play time get the same current millisecond value;
            // loadRecords later shows createdAt as the play time.
            a.deal.createdAt  = System.currentTimeMillis();
            a.playDateTime = a.deal.createdAt;
            
            // The deck is inserted before the duplicate result, using the four player names from
            // the parsed board.
            this.database.insertDeck(a.deal);
            this.database.insertDupResult(a, c.names[0], c.names[1], c.names[2], c.names[3]);
        }
        
        refreshList();
        Toast.makeText(this, "Imported " + games.size() + " game(s)", Toast.LENGTH_SHORT).show();
    }
	
    /**
     * Reads the whole file line by line and rejoins the lines with "\n", so CRLF endings become LF
     * and a trailing newline is added after the last line; an empty file gives "".
     * try-with-resources closes the reader even when reading throws.
     */
    public static String readFile(File file) throws IOException
    {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) 
        {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                sb.append(line).append("\n");
            
            return sb.toString();
        }
    }
    
    /**
     * Handles only request 1001, which is the document picker started by the import menu item on
     * KitKat and later. An empty read is reported here; non-empty text goes to importRecords,
     * which makes its own checks.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1001 && resultCode == RESULT_OK && data != null)
        {
            Uri uri = data.getData();
            String text = UiHelper.readUriText(this, uri);
            
            if (text.isEmpty())
            	Toast.makeText(this, "Failed to read file or file was empty.", Toast.LENGTH_SHORT).show();
            else
            	importRecords(text);
        }
    }
    
	/**
	 * A single handler serves the two activity buttons and every search dialog control, matching
	 * the clicked view against lookups. The dialog branches test searchDialog for null because the
	 * dialog exists only after the first search click.
	 */
	@Override
	public void onClick(View v) 
	{
        if (v == findViewById(R.id.btnDeleteAllGameRecord))
        {
            AlertDialog.Builder deleteAllBuilder = new AlertDialog.Builder(this);
            // The dialog cannot be cancelled, so only Yes or No closes it; the Yes listener is
            // built with code 0 and this activity.
            deleteAllBuilder.setMessage("Are you sure you want to delete all these saved game records?")
   			                .setTitle(R.string.prompt_confirm_title)
   			                .setCancelable(false)
   			                .setPositiveButton("Yes", new RecordBrowserClickListener(this, 0))
   			                .setNegativeButton("No", new ButtonClickListener(10));
            deleteAllBuilder.create().show();
        }
        else if (v == findViewById(R.id.btnSearchGameRecord))
        {
	        if (searchDialog == null)
	        {
	        	searchDialog = new Dialog(this);
	        	searchDialog.setContentView(R.layout.searchdialog);
				searchDialog.setTitle(app.getString(R.string.search_dialog_title));
				// Registering this activity on every dialog button and checkbox routes their
				// clicks back into this same method.
				searchDialog.findViewById(R.id.searchButtonOk).setOnClickListener(this);
				searchDialog.findViewById(R.id.searchButtonCancel).setOnClickListener(this);
				searchDialog.findViewById(R.id.searchAllCheckbox).setOnClickListener(this);
				searchDialog.findViewById(R.id.searchNTCheckbox).setOnClickListener(this);
				searchDialog.findViewById(R.id.searchMajorCheckbox).setOnClickListener(this);
				searchDialog.findViewById(R.id.searchMinorCheckbox).setOnClickListener(this);
				searchDialog.findViewById(R.id.searchGameCheckbox).setOnClickListener(this);
				searchDialog.findViewById(R.id.searchSlamCheckbox).setOnClickListener(this);
				searchDialog.findViewById(R.id.searchMissGameCheckbox).setOnClickListener(this);
				searchDialog.findViewById(R.id.searchMissSlamCheckbox).setOnClickListener(this);
				searchDialog.findViewById(R.id.searchSetOneCheckbox).setOnClickListener(this);
				searchDialog.findViewById(R.id.searchSetMoreCheckbox).setOnClickListener(this);
				
				// Text is scaled first for the content view and then for the title, which sits
				// outside the content view and may be absent, hence the null and type checks.
				final ViewGroup searchDialogGroup = (ViewGroup) searchDialog.getWindow().getDecorView().findViewById(android.R.id.content);
        		UiHelper.scaleTextRecursive(searchDialogGroup, BridgeApp.otherTextSizeScale, true);
				UiHelper.applyTextSizeRecursive(searchDialogGroup, BridgeApp.defaultTextSize, true);
				
				final View titleView = searchDialog.getWindow().getDecorView().findViewById(android.R.id.title);
				if (titleView != null && titleView instanceof TextView)
        		{
	    			final TextView title = (TextView) titleView;
	    			UiHelper.scaleTextIfDefault(title, BridgeApp.otherTextSizeScale, true);
	    			UiHelper.applyTextSizeIfDefault(title, BridgeApp.defaultTextSize, true);
        		}
			}

			searchDialog.show();
        }
        else if (searchDialog != null && v == searchDialog.findViewById(R.id.searchButtonOk))
        {
        	// With All checked the filter stays empty and loadRecords keeps every record.
        	// Otherwise it starts with "all=N;" and adds one token per checked box; if no box is
        	// checked, "all=N;" alone excludes every record.
        	final StringBuilder filter = new StringBuilder();;
        	if (false == ((CheckBox) searchDialog.findViewById(R.id.searchAllCheckbox)).isChecked())
        	{
	        	// NO searching for All records
	        	filter.append("all=N;");
	        	
	        	if (((CheckBox) searchDialog.findViewById(R.id.searchNTCheckbox)).isChecked())
	        		filter.append("nt=Y;");
	    		
	        	if (((CheckBox) searchDialog.findViewById(R.id.searchMajorCheckbox)).isChecked())
	        		filter.append("major=Y;");
	    		
	        	if (((CheckBox) searchDialog.findViewById(R.id.searchMinorCheckbox)).isChecked())
	        		filter.append("minor=Y;");
	    		
	        	if (((CheckBox) searchDialog.findViewById(R.id.searchGameCheckbox)).isChecked())
	        		filter.append("game=Y;");
	    		
	        	if (((CheckBox) searchDialog.findViewById(R.id.searchSlamCheckbox)).isChecked())
	        		filter.append("slam=Y;");
	    		
	        	if (((CheckBox) searchDialog.findViewById(R.id.searchMissGameCheckbox)).isChecked())
	        		filter.append("game_miss=Y;");
	    		
	        	if (((CheckBox) searchDialog.findViewById(R.id.searchMissSlamCheckbox)).isChecked())
	        		filter.append("slam_miss=Y;");
	    		
	        	if (((CheckBox) searchDialog.findViewById(R.id.searchSetOneCheckbox)).isChecked())
	        		filter.append("one_set=Y;");
	    		
	        	if (((CheckBox) searchDialog.findViewById(R.id.searchSetMoreCheckbox)).isChecked())
	        		filter.append("more_set=Y;");
        	}
        	
	        searchFilter = filter.toString();
			refreshList();
			searchDialog.dismiss();
        }
        else if (searchDialog != null && v == searchDialog.findViewById(R.id.searchButtonCancel))
        {
            searchDialog.dismiss();
        }
        else if (searchDialog != null && v == searchDialog.findViewById(R.id.searchAllCheckbox))
        {
        	// Checking All disables the nine other checkboxes and unchecking it enables them
        	// again; their checked states are kept, and OK ignores them while All is checked.
        	if (((CheckBox) searchDialog.findViewById(R.id.searchAllCheckbox)).isChecked())
        	{
        		searchDialog.findViewById(R.id.searchNTCheckbox).setEnabled(false);
        		searchDialog.findViewById(R.id.searchMajorCheckbox).setEnabled(false);
        		searchDialog.findViewById(R.id.searchMinorCheckbox).setEnabled(false);
        		searchDialog.findViewById(R.id.searchGameCheckbox).setEnabled(false);
        		searchDialog.findViewById(R.id.searchSlamCheckbox).setEnabled(false);
        		searchDialog.findViewById(R.id.searchMissGameCheckbox).setEnabled(false);
        		searchDialog.findViewById(R.id.searchMissSlamCheckbox).setEnabled(false);
        		searchDialog.findViewById(R.id.searchSetOneCheckbox).setEnabled(false);
        		searchDialog.findViewById(R.id.searchSetMoreCheckbox).setEnabled(false);
        	}
        	else
        	{
        		searchDialog.findViewById(R.id.searchNTCheckbox).setEnabled(true);
        		searchDialog.findViewById(R.id.searchMajorCheckbox).setEnabled(true);
        		searchDialog.findViewById(R.id.searchMinorCheckbox).setEnabled(true);
        		searchDialog.findViewById(R.id.searchGameCheckbox).setEnabled(true);
        		searchDialog.findViewById(R.id.searchSlamCheckbox).setEnabled(true);
        		searchDialog.findViewById(R.id.searchMissGameCheckbox).setEnabled(true);
        		searchDialog.findViewById(R.id.searchMissSlamCheckbox).setEnabled(true);
        		searchDialog.findViewById(R.id.searchSetOneCheckbox).setEnabled(true);
        		searchDialog.findViewById(R.id.searchSetMoreCheckbox).setEnabled(true);
        	}
        }
	}
	
	/**
	 * Clears both lists and notifies the adapter before reloading, so the list never shows rows
	 * from a previous load. loadRecords then replaces records with a new list and appends to the
	 * same rows list the adapter holds.
	 */
	public final void refreshList()
	{
		if (records != null)
			records.clear();
		
		rows.clear();
    	if (adapter != null)
    		adapter.notifyDataSetChanged();
    	
		loadRecords();
	}	

	/**
	 * rows is created before the first loadRecords, and the adapter is created after it, so during
	 * that load the adapter is null and the per-row notifications are skipped. onResume runs
	 * refreshList after this, so a fresh start loads the records twice.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
		int i;
		ImageSpan span;
		float textSize;
		super.onCreate(savedInstanceState);

		app = (BridgeApp) this.getApplicationContext();
		
		menuItems = new String[] {getString(R.string.cancel), getString(R.string.view), getString(R.string.retry), getString(R.string.delete)};
		setContentView(R.layout.recordbrowser);
		database = new BridgeDbAdapter(app, 3);
		database.open();
		ListView l = (ListView) this.findViewById(R.id.gameRecordListView);
		this.rows = new ArrayList();
		loadRecords();
		if (false == BridgeApp.suitRendering)
		{
			// Icons are 80% of the default text size in pixels, for example 20 px text gives 16 by
			// 16 px suit bitmaps.
			textSize = UiHelper.spToPx(BridgeApp.defaultTextSize, this);
			textSize *= 0.8f;
			for (i = 0 ; i < suitIcons.length ; i++)
			{
				if (suitIcons[i] == null)
				{
					span = new ImageSpan(this, CardImages.createSuitBitmap((byte) i, (int) textSize, (int) textSize, CardImages.suitColors[i]), DynamicDrawableSpan.ALIGN_BASELINE);
					suitIcons[i] = span;
				}
			}
		}
		// The three keys map, in order, to the deck number, result and play time views of each
		// list item.
		adapter = new RecordBrowserAdapter(this, this, rows, new String[] {"deck_no", "result", "play_datetime"},
																  new int[] {R.id.recordBrowserListItemDeckNo, R.id.recordBrowserListItemGameResult, R.id.recordBrowserListItemGamePlayTime});
		l.setAdapter(adapter);
		l.setOnItemClickListener(this);
		this.findViewById(R.id.btnSearchGameRecord).setOnClickListener(this);
		this.findViewById(R.id.btnDeleteAllGameRecord).setOnClickListener(this);
		UiHelper.scaleActivityText(this);
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.record_browser_option_menu, menu);
		return true;
	}
	
	@Override
    public final void onDestroy() 
	{
        // Dismissing the dialog before the activity goes away keeps its window from outliving the
        // activity; the database is closed before super.onDestroy.
        if (searchDialog != null)
        {
            searchDialog.dismiss();
            searchDialog = null;
        }
        
        if (records != null)
        {
            records.clear();
            records = null;
        }
        
        if (database != null)
        {
            database.close();
            database = null;
        }
        
        super.onDestroy();
    }
    
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// The position is saved so the options listener, built with code 1, can act on the clicked
		// record.
		this.selectedPosition = position;
		
        AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(this);
        deleteBuilder.setTitle(R.string.record_options);
        deleteBuilder.setItems(menuItems, new RecordBrowserClickListener(this, 1));
        deleteBuilder.create().show();
	}
	
    /**
     * Returns true for every item, including ids that no case handles.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) 
    {
    	String pathName;
    	File directory;
    	File file;
    	FileWriter fstream = null;
    	BufferedWriter out;
    	int i;
    	Contestant c;
    	Deal2 a;
        CharSequence dateString;
        ActionClickListener listener;
        Button b;
        String path;
        
        // Handle item selection
        switch (item.getItemId()) 
        {
        	case R.id.recordBrowserOptionMenuItemExportAll:
        		try
        		{
	        		// Export needs at least one loaded record, mounted external storage and a
	        		// writable Downloads directory, which is created if it is missing.
	        		if (records == null || records.size() == 0)
	        			Toast.makeText(this, "No record to export.", Toast.LENGTH_SHORT).show();
	        		else if ("mounted".equals(Environment.getExternalStorageState()))
	        		{
	        			directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        	    		if (false == directory.exists())
        	    			directory.mkdirs();
        	    		if (false == directory.canWrite())
        	    			Toast.makeText(this, "Could not write file.", Toast.LENGTH_SHORT).show();
        	    		else
        	    		{
        					// The name Bridge_yyMMddhh.pbn uses a 12-hour hour, so two exports in
        					// the same hour, or twelve hours apart on the same day, get the same
        					// name, and FileWriter replaces the older file.
        					dateString = DateFormat.format("yyMMddhh", new Timestamp(System.currentTimeMillis()));
				    		pathName = "Bridge_" + dateString + ".pbn";
				    		file = new File(directory, pathName);
				    		fstream = new FileWriter(file);
			    			out = new BufferedWriter(fstream);
			    			for (i = 0 ; i < records.size() ; i++)
			    			{
			    				// Each record gets a fresh Deal2 filled from the database by deck
			    				// set, deck number and creation time, then is wrapped in a
			    				// PbnGame. The comment header is written before every game, and
			    				// toPbnText gets true only for the first one.
			    				c = (Contestant) records.get(i);
			    				c.deal = a = new Deal2();
				    		    database.fillDupResult(c.deckSet, c.deckNo, c.createdAt, a);
				    		    final PbnGame saveData = new PbnGame();
				    		    saveData.board = c;
								out.write("% PBN 1.0\r\n% EXPORT\r\n%\r\n");
				    		    out.write(saveData.toPbnText(i == 0));
			    			}
			    			out.close();
			    			Toast.makeText(this, records.size() + " games were exported to " + file.toString(), Toast.LENGTH_LONG).show();
        	    		}
	        		}
	        		else
	        			Toast.makeText(this, "No external storage found.", Toast.LENGTH_SHORT).show();
        		}
        		catch (Exception e)
        		{
        			Toast.makeText(this, "Could not write file " + e.getMessage(), Toast.LENGTH_SHORT).show();
        			if (fstream != null)
        			{
        				try
        				{
        					fstream.close();
        				}
        				catch (IOException ignored)
        				{
        				}
        			}
        		}
        	break;
        	
        	case R.id.recordBrowserOptionMenuItemImpport:
                // From KitKat on, the document picker's result comes back through onActivityResult
                // with request 1001. Older versions open a file explorer at Downloads whose OK
                // button is handled by an ActionClickListener built with code 6.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    final Intent intent = UiHelper.createOpenDocumentIntent();
                    
                    startActivityForResult(intent, 1001);
                }
                else
                {
					if (false == "mounted".equals(Environment.getExternalStorageState()))
					{
						Toast.makeText(this, "External storage is not ready", Toast.LENGTH_SHORT).show();
						// Returning here skips the dialog entirely; the result is still true.
						return true;
					}
		            
					directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		        	if (false == directory.exists())
		        		directory.mkdirs();
		
		        	path = directory.getAbsolutePath();
                    
                    fileDialog = new FileExplorerDialog(this);
                    fileDialog.lockFileField();
                    fileDialog.applyFilter();
		            fileDialog.navigateTo(path);
                    fileDialog.setTitle("Select file to import:");
                    listener = new ActionClickListener(this, 6);
                    b = (Button) fileDialog.findViewById(R.id.btnFileExplorerDialogOk);
                    b.setOnClickListener(listener);
                    fileDialog.show();
                }
            break;
            }
        
        return true;
    }
	
	@Override
	public final void onResume()
	{
		// Reloads on every return to the foreground, so the list reflects database changes made
		// while this screen was hidden.
		super.onResume();
		
        refreshList();
        
        return;
	}
	
	/**
	 * Joins each deck with its duplicate result on deck set and deck number for set -1000, newest
	 * deck numbers first, and keeps at most 200 records. Rows rejected by the filter and rows
	 * whose deck fails to load do not count toward that limit.
	 */
	public final void loadRecords()
	{
		LinkedList list = new LinkedList();
		Cursor cursor = ((SQLiteDatabase) database.db).rawQuery("SELECT a.vul, b.* FROM bridge_deck a, bridge_dup_result b WHERE a.deck_set = "
				+ Integer.toString(-1000)
				+ " AND a.deck_set = b.deck_set AND a.deck_no = b.deck_no ORDER BY b.deck_set, b.deck_no DESC", null);
		Deal d;
		Contestant c;
		Integer vulnerability;
		int count;
		boolean all = true;
		boolean nt = false;
		boolean major = false;
		boolean minor = false;
		boolean game = false;
		boolean slam = false;
		boolean gameMiss = false;
		boolean slamMiss = false;
		boolean oneSet = false;
		boolean moreSet = false;
		boolean excluded;
		byte contract;
		byte level;
		byte strain;
		byte tricks;
		
		// Without a filter, all stays true and every flag stays false, so every row is kept.
		if (searchFilter != null && searchFilter.length() != 0)
		{
			all = !searchFilter.contains("all=N;");
			nt = searchFilter.contains("nt=Y;");
			major = searchFilter.contains("major=Y;");
			minor = searchFilter.contains("minor=Y;");
			game = searchFilter.contains("game=Y;");
			slam = searchFilter.contains("slam=Y;");
			gameMiss = searchFilter.contains("game_miss=Y;");
			slamMiss = searchFilter.contains("slam_miss=Y;");
			oneSet = searchFilter.contains("one_set=Y;");
			moreSet = searchFilter.contains("more_set=Y;");
		}
		
	    for (count = 0 ; cursor.moveToNext() && count < 200 ; )
	    {
	    	// Unless all records are wanted, a record is kept only when it matches one of the chosen criteria
	    	excluded = !all;
	    	// The contract byte is split into level and strain by Deal2; tricks is the win_tricks
	    	// column.
	    	contract = (byte) cursor.getInt(cursor.getColumnIndex("contract"));
	    	level = Deal2.levelOf(contract);
	    	strain = Deal2.strainOf(contract);
	    	tricks = (byte) cursor.getInt(cursor.getColumnIndex("win_tricks"));
	    	
	    	// Strain 4 is no trump
	    	if (nt && strain == 4)
	    		excluded = false;
	    	
	    	if (major && Deal2.isMajor(strain))
	    		excluded = false;
	    	
	    	if (minor && Deal2.isMinor(strain))
	    		excluded = false;
	    	
	    	if (game)
	    	{
	    		// Contracts at game level but below slam: 3NT to 5NT, 4 or 5 of a major, 5 of a
	    		// minor. For example, 4 hearts matches, but 6 hearts matches only the slam flag.
	    		if (strain == 4 && level >= 3 && level <= 5)
	    			excluded = false;
	    		if (Deal2.isMajor(strain) && level >= 4 && level <= 5)
	    			excluded = false;
	    		if (Deal2.isMinor(strain) && level == 5)
	    			excluded = false;
	    	}
	    	
	    	if (slam && level >= 6 && level <= 7)
	    		excluded = false;
	    	
	    	if (gameMiss)
	    	{
	    		// Contracts below game whose tricks would have made game: fewer than 3NT with 9 or
	    		// more tricks, below 4 in a major with 10 or more, below 5 in a minor with 11 or
	    		// more. For example, 2NT with 9 tricks matches.
	    		if (strain == 4 && level < 3 && tricks >= 9)
	    			excluded = false;
	    		if (Deal2.isMajor(strain) && level < 4 && tricks >= 10)
	    			excluded = false;
	    		if (Deal2.isMinor(strain) && level < 5 && tricks >= 11)
	    			excluded = false;
	    	}
	    	
	    	if (slamMiss)
	    	{
	    		// Below six with 12 or more tricks, or below seven with 13 tricks.
	    		if (level < 6 && tricks >= 12)
	    			excluded = false;
	    		if (level < 7 && tricks >= 13)
	    			excluded = false;
	    	}
	    	
	    	// Only contracts with a level above zero are tested; a tricksWon value of -1 selects
	    	// one_set, and any lower value selects more_set.
	    	if (level > 0)
	    	{
	    		if (oneSet && Deal2.tricksWon(contract, tricks) == -1)
	    			excluded = false;
	    		if (moreSet && Deal2.tricksWon(contract, tricks) < -1)
	    			excluded = false;
	    	}
	    	
	    	if (!excluded)
	    	{
	    		// The deck is loaded only to check that it exists; d is not kept, and a failed
	    		// load drops the row.
	    		d = new Deal();
	    		if (database.loadDeck(-1000, cursor.getInt(cursor.getColumnIndex("deck_no")), d))
	    		{
	    			c = new Contestant(null);
	    			BridgeDbAdapter.readDupRow(cursor, c);
	    			// The deck's vul column is what goes into vulnerability.
	    			vulnerability = cursor.getInt(cursor.getColumnIndex("vul"));
	    			c.vulnerability = vulnerability.byteValue();
	    			list.add(c);
	    			count++;
	    		}
	    	}
	    }
	    cursor.close();
	    records = list;
	    // Builds one display map per record, for example deck 17 shows "17." with the play time as
	    // "MMM dd, kk:mm" in 24-hour form; the adapter is notified after each added row when it
	    // exists.
	    for (count = 0 ; count < records.size() ; count++)
	    {
	    	c = (Contestant) records.get(count);
	    	if (c != null)
	    	{
				HashMap row = new HashMap();
				row.put("deck_no", Integer.toString(c.deckNo) + ".");
				row.put("result", c.describe(true));
				row.put("play_datetime", DateFormat.format("MMM dd, kk:mm", new Timestamp(c.createdAt)));
				rows.add(row);
		    	if (adapter != null)
		    		adapter.notifyDataSetChanged();
	    	}
	    }
	}
}
