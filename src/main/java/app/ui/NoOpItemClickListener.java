/*
 * Supplies a list item click listener that ignores every click.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

public final class NoOpItemClickListener implements AdapterView.OnItemClickListener
{
    @Override
    public final void onItemClick(final AdapterView adapterview
            , final View view, final int position, final long id)
    {
    }
}
