package net.syribex.android.bridge;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.syribex.android.free.bridge.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J23 as far as the blanked literals of InfoCenterActivity let it: a group from the server is listed
 * and the player logs in. (The other groups, messages, posts, replies, likes and the game view stop at
 * those literals.)
 */
public class InfoCenterTest extends DataServerJobTest {
    @Override
    protected void settings() {
        super.settings();
        inputPasswordEveryTime();
    }

    @Test
    public void listsTheGroupsAndLogsIn() throws Exception {
        InfoCenterActivity info = Robolectric.buildActivity(InfoCenterActivity.class).setup().get();
        View menu = info.findViewById(R.id.infocenterMenuArea);
        // Only the first group gets in: the blanked group type drops the fixed entries as obsolete and the rest of the reply fails.
        waitFor(() -> texts(menu, "|").contains("|News|"));

        info.findViewById(R.id.infocenterlogin).performClick();
        logIn(ShadowDialog.getLatestDialog(), "East", "secret");
        waitFor(() -> "Authentication done.".equals(ShadowToast.getTextOfLatestToast()));
        ViewGroup header = info.findViewById(R.id.infocenterMenuHeader);
        assertEquals("east", ((TextView) header.getChildAt(3)).getText().toString());
    }
}
