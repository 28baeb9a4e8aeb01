package app.render;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.UiHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Thread for downloading and displaying images.
 *
 * <p>The class uses a global {@link ConcurrentLinkedQueue} ({@link #pending}) of
 * image loading requests. When an {@link ImageLoaderThread} instance starts running,
 * it drains the queue and loads each requested bitmap sequentially in the background
 * thread. The loaded bitmap can then be displayed either as the content of an
 * {@link android.widget.ImageView}, stored in a map, or shown as an
 * {@link android.text.style.ImageSpan} inside a {@link android.widget.TextView}.
 */
public final class ImageLoaderThread extends Thread
{
	/**
	 * Holds ImageLoaderThread objects used as requests. Each one carries its own target settings
	 * and is loaded by whichever thread drains the queue.
	 */
	public static final ConcurrentLinkedQueue	pending	= new ConcurrentLinkedQueue();
	
	public URL			imageUrl	= null;
	/**
	 * Target where the loaded bitmap has to be shown.
	 * 1 means an {@link android.widget.ImageView}, 2 means the {@link #cache} map,
	 * 3 means an {@link android.text.style.ImageSpan} inside a {@link android.widget.TextView}.
	 */
	public int			displayMode	= 0;
	public Context			context		= null;
	public BaseAdapter		adapter		= null;
	public Bitmap			bitmap		= null;
	public boolean			scale		= false;
	public int			scaleWidth	= 0;
	public int			scaleHeight	= 0;
	/**
	 * used if mode=1
	 */
	public ImageView		imageView	= null;
	/**
	 * used if mode=3
	 */
	public TextView		textView	= null;
	public int			spanAlignment	= 0;
	public int			spanStart	= 0;
	public int			spanEnd		= 0;
	
	/**
	 * used if mode=2
	 */
	public Map			cache		= null;
	public String			cacheKey	= null;
	/**
	 * If true, the bitmap is read from and written to external storage.
	 */
	public boolean			useCache	= false;
	public String			cacheFolder	= null;
	public String			cacheFile	= null;
	/**
	 * Exceptions caught while loading.
	 */
	public final LinkedList		errors		= new LinkedList();
	
	/**
	 * Downloads the current {@link #imageUrl} as a {@link Bitmap} (consulting the
	 * external disk cache first when {@link #useCache} is set, and writing freshly
	 * downloaded bitmaps back to the cache when possible), optionally scales it to
	 * {@link #scaleWidth} x {@link #scaleHeight}, and delivers it to the configured
	 * target according to {@link #displayMode}:
	 * <ul>
	 *   <li>{@code 1} - apply the bitmap to {@link #imageView} on the UI thread
	 *       via an {@link ImageUiUpdater} (only if {@link #context} is an
	 *       {@link android.app.Activity});</li>
	 *   <li>{@code 2} - on the UI thread, put the bitmap into {@link #cache} under
	 *       {@link #cacheKey} and (if {@link #adapter} is set) call
	 *       {@link android.widget.BaseAdapter#notifyDataSetChanged()};</li>
	 *   <li>{@code 3} - apply the bitmap to {@link #textView} on the UI thread
	 *       via an {@link ImageUiUpdater} (only if {@link #context} is an
	 *       {@link android.app.Activity}).</li>
	 * </ul>
	 * If no bitmap is obtained, nothing is delivered to the target.
	 */
	public final void loadBitmap()
	{
		// Set to 1 when the bitmap came from the disk cache, so it is not written back.
		int		offeredBitmap	= 0;
		
		if (useCache && UiHelper.isExternalStorageMounted() &&
			UiHelper.externalFileExists (cacheFolder, cacheFile))
		{
			byte[]	imageData	= UiHelper.readExternalFile (cacheFolder, cacheFile);
			
			offeredBitmap	= 1;
			// decodeByteArray returns null for undecodable data, and then nothing is delivered.
			bitmap		= BitmapFactory.decodeByteArray (imageData, 0, imageData.length);
		}
		
		else
			bitmap	= UiHelper.downloadBitmap (imageUrl);
		
		if (bitmap != null)
		{
			// Only freshly downloaded bitmaps are saved, and only when no cache file exists yet.
			// Saving happens before scaling, so the file holds the full-size image.
			if (useCache && (offeredBitmap == 0) &&
				UiHelper.isExternalStorageMounted() &&
				!UiHelper.externalFileExists (cacheFolder, cacheFile))
				UiHelper.saveBitmapAsPng (bitmap, cacheFolder, cacheFile);
			
			if (scale)
				bitmap	= Bitmap.createScaledBitmap (bitmap, scaleWidth, scaleHeight, true);
			
			// Modes 1 and 3 need an Activity context to post to the UI thread; otherwise the
			// bitmap is not shown.
			if ((displayMode == 1) && (context instanceof Activity))
				((Activity) context).runOnUiThread (new ImageUiUpdater (this, 0));
			
			// Mode 2 is posted to the UI thread too, since the map backs the adapter's list.
			else if (displayMode == 2)
				new Handler (Looper.getMainLooper()).post (new ImageUiUpdater (this, 2));
			
			else if ((displayMode == 3) && (context instanceof Activity))
				((Activity) context).runOnUiThread (new ImageUiUpdater (this, 1));
		}
	}
	
	/**
	 * Parses the given string and stores it as the {@link #imageUrl} of this loader.
	 * If the string is not a syntactically valid URL, a {@link MalformedURLException}
	 * is recorded in {@link #errors} and {@link #imageUrl} is left unchanged.
	 *
	 * @param url the textual image URL
	 */
	public final void setUrl (String url)
	{
		try
		{
			// On a malformed string, imageUrl keeps its previous value, which is null at first.
			this.imageUrl	= new URL (url);
		}
		
		catch (MalformedURLException e)
		{
			errors.add (e);
		}
	}
	
	/**
	 * Thread entry point that drains the global {@link #pending} queue of
	 * image-loading requests, invoking {@link #loadBitmap()} for each entry
	 * until the queue is empty. Any exception is caught and recorded
	 * into {@link #errors}.
	 */
	@Override
	public final void run()
	{
		try
		{
			ImageLoaderThread	todo;
			
			// poll returns null once the queue is empty and the thread ends. Requests queued after
			// that need another thread to be started.
			while ((todo = (ImageLoaderThread) pending.poll()) != null)
				todo.loadBitmap();
		}
		
		catch (Exception e)
		{
			// One exception stops the whole drain; the remaining requests stay queued. The error
			// is recorded on the running thread, not on the failing request.
			errors.add (e);
		}
	}
}
