package app.render;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

/**
 * UI-thread runnable that applies the result of an {@link ImageLoaderThread} download
 * to an {@link android.widget.ImageView}, into the loader's cache map, or as a
 * {@link android.text.style.ImageSpan} inside a {@link android.widget.TextView} once the bitmap is available.
 */
public final class ImageUiUpdater implements Runnable
{
	public final ImageLoaderThread loader;
	public final int		mode;
	
	/**
	 * Creates a new {@link ImageUiUpdater}.
	 *
	 * @param loader the {@link ImageLoaderThread} that has finished loading the bitmap
	 * @param mode {@code 0} to apply the bitmap to an {@link android.widget.ImageView},
	 *             {@code 2} to put it into the loader's cache map,
	 *             any other value to apply it as an {@link android.text.style.ImageSpan}
	 *             inside a {@link android.widget.TextView}
	 */
	public ImageUiUpdater (ImageLoaderThread loader, int mode)
	{
		// Mode 0 targets loader.imageView, mode 2 loader.cache; any other value builds a span in
		// loader.textView.
		this.mode	= mode;
		this.loader	= loader;
	}
	
	/**
	 * Executes on the UI thread and applies the loaded bitmap to the target view or map,
	 * then invalidates the view and notifies any attached adapter.
	 */
	@Override
	public final void run()
	{
		// This touches views, so it must be posted to the UI thread after the loader has set
		// bitmap and its target fields.
		switch (mode)
		{
			case 0:
			{
				loader.imageView.setImageBitmap (loader.bitmap);
				loader.imageView.invalidate();
				
				if (loader.adapter != null)
					loader.adapter.notifyDataSetChanged();
				
				break;
			}
			
			case 2:
			{
				loader.cache.put (loader.cacheKey, loader.bitmap);
				
				if (loader.adapter != null)
					loader.adapter.notifyDataSetChanged();
				
				break;
			}
			
			default:
			{
				ImageSpan	span	= new ImageSpan (loader.context, loader.bitmap, loader.spanAlignment);
		
				// The current text is copied into a new builder so a span can be attached.
				// spanStart and spanEnd must lie within that text, or setSpan throws.
				SpannableStringBuilder	b	= new SpannableStringBuilder();
				
				b.append (loader.textView.getText());
				// With INCLUSIVE_EXCLUSIVE, text inserted at the span's start joins it and text
				// inserted at its end does not.
				b.setSpan (span, loader.spanStart, loader.spanEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				loader.textView.setText (b);
				loader.textView.invalidate();
				
				if (loader.adapter != null)
					loader.adapter.notifyDataSetChanged();
			}
		}
	}
}
