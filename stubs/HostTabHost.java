package stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's TabHost made to run the real TabHost code, as on a device: Robolectric's own TabHost
 * shadow adds no tab indicators, so GameRoomActivity's getTabWidget().getChildAt(0) would be null.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
public class HostTabHost {
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
