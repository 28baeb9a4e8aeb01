/*
 * Shows the bidding history of one deal in a dialog. The constructor inflates the layout, gives
 * the OK button an ActionClickListener of kind 1, which only dismisses, and builds a BidTableView
 * over the header row and the scroll view. updateInfo fills the board info line from auction,
 * which callers must set first.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import app.util.UiHelper;
import bridge.bidding.Deal;
import bridge.bidding.Deal2;
import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.free.bridge.R;

/**
 * Bidding history dialog.
 */
public final class BidDialog
	extends Dialog
{
	final public Context context;
// ========================== General game model ==========================
	public Deal2 auction = null;
	/**
	 * Bidding table.
	 */
	public BidTableView infoTable = null;
	/**
	 * @param context
	 */
	public BidDialog(Context context)
	{
		super(context);
		this.context = context;
		setContentView(R.layout.biddialog);
		setTitle(R.string.bid_dialog_title);
		final Button button = (Button)findViewById(R.id.bidDialogButtonOK);
		button.setOnClickListener(new ActionClickListener(this, 1));

		UiHelper.applyScalingToDialog(this);
		// The table is built after setContentView so that its header row and scroll view can be
		// found.
		this.infoTable =
			new BidTableView(context,
				(TableRow)findViewById(R.id.bidDialogCellsHeader),
				(ScrollView)findViewById(R.id.bidDialogCellScrollView));
	}
	/**
	 * Writes the dealer and vulnerability of auction.deal into the info line. auction must be
	 * non-null or this throws NullPointerException. Nothing happens when the layout lacks the info
	 * view.
	 */
	public final void updateInfo() {
		final TextView info = (TextView)findViewById(R.id.bidDialogBoardInfo);
		if(info != null) {
			final StringBuilder sb = new StringBuilder();
			sb.append(this.context.getString(R.string.dealer)).append(": ").append(Deal2.DIRECTIONS[auction.deal.dealer]);
			sb.append("    ");
			sb.append(this.context.getString(R.string.vul)).append(": ").append(Deal.VULNERABILITY_NAMES[auction.deal.vulnerability]);
			info.setText(sb.toString());
			UiHelper.applyTextSizeIfDefault(info, BridgeApp.titleTextSize, false);
		}
	}
}
