/*
 * Logs North in on the tournament screen, joins the double dummy quiz and opens it from the Play
 * button on the player's event row. It then answers the first question and waits until the quiz id
 * box moves from 1 to 2.
 */
package net.syribex.android.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import net.syribex.android.bridge.lorvedex.DDRActivity;
import net.syribex.android.bridge.lorvedex.LorveDexMainActivity;
import net.syribex.android.free.bridge.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** J22: a logged-in player joins today's DDR quiz, sees its state and answers a question. */
public class DdrTest extends DataServerJobTest {
    @Override
    protected void settings() {
        super.settings();
        inputPasswordEveryTime();
    }

    @Test
    public void joinsTheQuizAndAnswersAQuestion() throws Exception {
        LorveDexMainActivity main = Robolectric.buildActivity(LorveDexMainActivity.class).setup().get();
        logInToTournament(main, "North", "north");

        ViewGroup mine = join(main, "Double dummy quiz");

        rowOf(mine, "Double dummy quiz").findViewById(R.id.eventPlay).performClick();
        // The Play button only starts DDRActivity by intent, so the test takes that intent from
        // the shadow and builds the activity from it, which keeps its extras.
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(DDRActivity.class.getName(), started.getComponent().getClassName());
        DDRActivity quiz = Robolectric.buildActivity(DDRActivity.class, started).setup().get();
        TextView quizId = quiz.findViewById(R.id.ddrQuizIdBox);
        // A loose check: the box only has to contain the digit once the quiz has loaded from the
        // server.
        waitFor(() -> quizId.getText().toString().contains("1"));
        TableLayout answers = quiz.findViewById(R.id.ddrAnswer);
        assertTrue(answers.getChildCount() > 0);
        Button first = (Button) ((TableRow) answers.getChildAt(0)).getChildAt(0);
        // The first answer button is pressed twice before waiting, and nothing is checked between
        // the two presses.
        first.performClick();
        first.performClick();
        waitFor(() -> quizId.getText().toString().contains("2"));
    }
}
