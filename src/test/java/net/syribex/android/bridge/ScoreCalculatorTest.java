/*
 * Sets each of the score calculator's five spinners and reads back the score text it shows. The
 * pick helper idles the main looper after every selection so the selection listener recomputes
 * before the next spinner changes.
 */
package net.syribex.android.bridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;
import net.syribex.android.free.bridge.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScoreCalculatorTest {

	private static String pick(Activity a, int level, int strain, int doubled, int vul, int tricks) {
		int[] ids = { R.id.scoreCalculatorLevel, R.id.scoreCalculatorStrain, R.id.scoreCalculatorDouble,
				R.id.scoreCalculatorVul, R.id.scoreCalculatorTricks };
		// The level spinner starts at level 1, so level n sits at position n-1; the other values
		// are positions as given.
		int[] positions = { level - 1, strain, doubled, vul, tricks };
		for (int i = 0; i < ids.length; i++) {
			((Spinner) a.findViewById(ids[i])).setSelection(positions[i]);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ((TextView) a.findViewById(R.id.scoreCalculatorResult)).getText().toString();
	}

	@Test
	public void showsTheDuplicateScoreOfTheContractPicked() {
		Activity a = Robolectric.buildActivity(ScoreCalculatorActivity.class).setup().get();
		// 4 spades (strain 3) making 10 tricks, not vulnerable
		assertEquals("Score: 420", pick(a, 4, 3, 0, 0, 10));
		// 3NT (strain 4) doubled, two down (7 tricks), vulnerable
		assertEquals("Score: -500", pick(a, 3, 4, 1, 1, 7));
	}
}
