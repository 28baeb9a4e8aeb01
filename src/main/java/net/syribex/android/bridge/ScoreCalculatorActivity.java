/*
 * Shows five spinners for a contract's level, strain, doubling, vulnerability and tricks taken,
 * and recomputes the score with Deal2.contractScore whenever any of them changes. onCreate fills
 * each spinner from the matching row of choices and registers the activity as listener;
 * onItemSelected then reads all five positions and builds the arguments.
 */
package net.syribex.android.bridge;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.util.UiHelper;
import bridge.bidding.Deal2;

import net.syribex.android.free.bridge.R;

/**
 * Duplicate score of a contract and its result, from the declaring side's view, as Deal2 scores a
 * finished board.
 */
public class ScoreCalculatorActivity extends Activity implements AdapterView.OnItemSelectedListener
{
	public static final String[]	DOUBLE_NAMES	= { "Undoubled", "Doubled", "Redoubled" };
	/**
	 * Indexed by the double spinner's position, in step with DOUBLE_NAMES; -1 is what an undoubled
	 * contract passes.
	 */
	public static final byte[]	DOUBLE_CODES	= { -1, 97, 98 };

	/**
	 * Order matters: index i here pairs with choices[i] and picked[i] (0 level, 1 strain, 2
	 * double, 3 vulnerability, 4 tricks).
	 */
	public final int[]	spinnerIds	= { R.id.scoreCalculatorLevel, R.id.scoreCalculatorStrain, R.id.scoreCalculatorDouble,
			R.id.scoreCalculatorVul, R.id.scoreCalculatorTricks };

	@Override
	public final void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.scorecalculator);

		String[]	levels	= new String[7];
		// Positions 0 to 13 equal the trick count, so the selected position is passed on unchanged
		// as the tricks taken.
		String[]	tricks	= new String[14];
		for (int i = 0; i < levels.length; i++)
			levels[i]	= Integer.toString (i + 1);
		for (int i = 0; i < tricks.length; i++)
			tricks[i]	= i + " tricks";

		String[][]	choices	= { levels, Deal2.SUIT_SYMBOLS, DOUBLE_NAMES, { "Not vulnerable", "Vulnerable" }, tricks };
		for (int i = 0; i < spinnerIds.length; i++)
		{
			ArrayAdapter<String>	adapter	= new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, choices[i]);
			adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
			Spinner	spinner	= (Spinner) findViewById (spinnerIds[i]);
			spinner.setAdapter (adapter);
			spinner.setOnItemSelectedListener (this);
		}
		// Starts on one of a suit made exactly.
		((Spinner) findViewById (R.id.scoreCalculatorTricks)).setSelection (7);
		UiHelper.applyScalingToActivity (this);
	}

	@Override
	public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
	{
		// All five positions are read, not only the changed spinner's; for example, level position
		// 2 and strain position 4 give (2 + 1) * 10 + 4 = 34.
		int[]	picked	= new int[spinnerIds.length];
		for (int i = 0; i < spinnerIds.length; i++)
			picked[i]	= ((Spinner) findViewById (spinnerIds[i])).getSelectedItemPosition();

		// The contract code is level * 10 + strain, e.g. 43 for 4 spades.
		int	score	= Deal2.contractScore ((byte) ((picked[0] + 1) * 10 + picked[1]), DOUBLE_CODES[picked[2]], (byte) picked[4], picked[3] == 1);
		((TextView) findViewById (R.id.scoreCalculatorResult)).setText ("Score: " + score);
	}

	@Override
	public void onNothingSelected (AdapterView<?> parent)
	{
	}
}
