/*
 * Shows a file-picker dialog whose ListView is fed by a SimpleAdapter over the shared items list
 * of maps keyed "icon" and "name". navigateTo rebuilds that list for one directory and refreshes
 * the adapter, applyFilter sets the extension filter that later navigateTo calls apply, and
 * getFullPath joins the current directory with the file-name field. Row clicks and the cancel
 * button are passed to listeners built with this dialog and a numeric code.
 */
package app.render;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.ui.ActionClickListener;
import app.ui.MenuClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.syribex.android.free.bridge.R;

public final  class FileExplorerDialog extends Dialog
{
    /**
     * A filter of "*" disables filtering; any other value narrows plain files to filterExtensions,
     * or to filter itself as one extension when filterExtensions is null.
     */
    public String	currentPath,	filter;
    public TextView	pathView		= null;
    /**
     * The adapter reads this list directly, so any change must be followed by
     * notifyDataSetChanged.
     */
    public final ArrayList	items		= new ArrayList();
    public final SimpleAdapter	adapter;
    public boolean	fileNameLocked	= false;
    public String[]	filterExtensions;
    public HashMap				currentItem;
    
    public FileExplorerDialog (Context context)
    {
	super (context);
	
	// Starting at "*" makes the first listing show every non-hidden entry.
	filter			= "*";
	String		initialDirectory	= "/";
	
	setContentView (R.layout.fileexplorerdialog);
	
	this.setTitle ("File Explorer");
	
	pathView	= (TextView) findViewById (R.id.txtFileExplorerDialogPath);
	
	ListView	filesList	= (ListView) findViewById (R.id.lstFileExplorerDialogFiles);
	
	ActionClickListener cancelListener		= new ActionClickListener (this, 11);
	Button	cancelButton	= (Button) findViewById (R.id.btnFileExplorerDialogCancel);
	
	cancelButton.setOnClickListener (cancelListener);
	
	adapter	= new SimpleAdapter (context, items,
	    R.layout.fileexplorerlistitem,	new String[] { "icon", "name" },
	    new int[] {R.id.fileExplorerFileListItemImage, R.id.fileExplorerFileListItemName});
	
	filesList.setAdapter (adapter);
	filesList.setOnItemClickListener (new MenuClickListener (this, 5));
	// Must run after pathView and adapter are assigned, since navigateTo writes to both.
	navigateTo (initialDirectory);
    }
    
    public final String getFullPath()
    {
	// For example currentPath "/sdcard/" and field text "a.pbn" give "/sdcard/a.pbn", and a path
	// without a trailing separator gets one inserted.
	return currentPath + (currentPath.endsWith (File.separator) ? "" : File.separator) + ((EditText) findViewById (R.id.txtFileExplorerDialogFile)).getText().toString();
    }
    
    public final void applyFilter()
    {
	// Only letters, digits and '|' pass the check, and "pbn|txt" splits into {"pbn", "txt"}; the
	// list is not rebuilt here, so the filter only takes effect on the next navigateTo.
	String	filterExpr	= "pbn|txt";
	
	if (!filterExpr.matches ("[\\p{Alnum}\\|]+"))
	    return;
	
	filter			= filterExpr;
	filterExtensions	= filterExpr.split ("\\|");
    }
    
    public final void lockFileField()
    {
	fileNameLocked	= true;
	((EditText) findViewById (R.id.txtFileExplorerDialogFile)).setEnabled (false);
	
	// The field is cleared when the joined path names nothing that exists.
	if (!new File (getFullPath()).exists())
	    ((EditText) findViewById (R.id.txtFileExplorerDialogFile)).setText ("");
    }
    
    public final void navigateTo (String newPath)
    {
	// A path that is not a directory is ignored, keeping the current listing.
	if (!new File (newPath).isDirectory())
	    return;
	
	// Kept with a trailing separator, since the row listener appends entry names to it directly.
	currentPath	= newPath.endsWith (File.separator) ? newPath : newPath + File.separator;
	pathView.setText (currentPath);
	
	try
	{
	    items.clear();
	    
	    // listFiles can return null, in which case only the ".." row (if any) is shown.
	    File[]	files	= new File (currentPath).listFiles();
	    
	    if (files != null)
		Arrays.sort (files);
	    
	    if (!currentPath.equals ("/"))
	    {
		currentItem	= new HashMap();
		
		currentItem.put ("icon", R.drawable.ic_menu_up_one_level);
		currentItem.put ("name", "..");
		items.add (currentItem);
	    }
	    
	    for (int i = 0; (files != null) && (i < files.length); i++)
	    {
		// Hidden entries and LOST.DIR are skipped; plain files must match the filter
		if (files[i].getName().startsWith (".") || files[i].getName().equals ("LOST.DIR"))
		    continue;
		
		// Directories are never filtered out by extension.
		if (!filter.equals ("*") && !files[i].isDirectory())
		{
		    if (filterExtensions != null)
		    {
			int	j;
			
			// Both sides are upper-cased, so "GAME.PBN" matches "pbn".
			for (j = 0; j < filterExtensions.length; j++)
			    if (files[i].getName().toUpperCase().endsWith (
				"." + filterExtensions[j].toUpperCase()))
				break;
			
			// j reaching the array length means no extension matched.
			if (j >= filterExtensions.length)
			    continue;
		    }
		    else if (!files[i].getName().toUpperCase().endsWith ("." + filter.toUpperCase()))
			continue;
		}
		
		currentItem	= new HashMap();
		
		if (files[i].isDirectory())
		    currentItem.put ("icon", R.drawable.ic_menu_archive);
		
		else
		    currentItem.put ("icon", R.drawable.ic_menu_file);
		
		currentItem.put ("name", files[i].getName());
		items.add (currentItem);
	    }
	    
	    adapter.notifyDataSetChanged();
	}
	
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }
}
