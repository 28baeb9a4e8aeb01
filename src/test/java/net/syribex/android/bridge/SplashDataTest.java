package net.syribex.android.bridge;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.syribex.android.free.bridge.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1: the splash screen's background task shows the daily notice and the monthly champion with its flag. */
public class SplashDataTest extends DataServerJobTest {
    @Test
    public void showsTheDailyNoticeAndTheMonthlyChampion() throws Exception {
        // Another player has logged in to the data server, so it has a champion to name.
        request("https://bridge-server.example/servlet/DataExporter?dataclass=user_authentication&username=Vera&hash=1a&digest=x");

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        TextView notice = splash.findViewById(R.id.txtSplashScreemDailyMsg);
        TextView champion = splash.findViewById(R.id.txtTopPlayer);
        ImageView flag = splash.findViewById(R.id.imgChampionFlag);
        waitFor(() -> notice.getVisibility() == View.VISIBLE && notice.getText().toString().contains("is open until"));
        waitFor(() -> champion.getText().toString().equals("vera"));
        waitFor(() -> flag.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) flag.getDrawable()).getBitmap().getWidth() == 30);
    }
}
