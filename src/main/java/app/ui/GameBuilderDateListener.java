/*
 * Writes the date picked in a DatePickerDialog onto the date button as year.month.day without zero
 * padding. Because the picker's month is zero-based, a picked month value of 2 and day 7 end in
 * ".3.7".
 */
package app.ui;

import android.app.DatePickerDialog;
import android.widget.Button;
import android.widget.DatePicker;

import net.syribex.android.bridge.GameBuilderActivity;
import net.syribex.android.free.bridge.R;

public final class GameBuilderDateListener implements
		DatePickerDialog.OnDateSetListener {
	public final GameBuilderActivity activity;
	
	public GameBuilderDateListener(GameBuilderActivity activity) {
		this.activity=activity;
	}
		
	@Override
	public final void onDateSet(DatePicker arg0, int year, int month,
			int date) {
		Button btnDate = (Button) activity.findViewById(
				R.id.btnDate);
		// the picker's month is zero-based
		btnDate.setText(year + "." + (month + 1) + "." + date);
	}
}
