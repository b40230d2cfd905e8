/*
 * Names the two tabs of the sleep screen's pager. Positions 0 and 1 each get their own string
 * resource, and any other position keeps its default text. The class holds no state, so the single
 * INSTANCE can be shared.
 */
package unnamed;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import hu.selronia.mibandage.ui.SleepActivity;

public final class SleepTabConfigurator implements TabLayoutMediator.TabConfigurationStrategy {

    /**
     * Instance of the tab configurator.
     */
    public static final SleepTabConfigurator INSTANCE = new SleepTabConfigurator();

    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int position) {
        int currentTab = SleepActivity.initialIndex;
        if (position == 0) {
            tab.setText(2131821318);
        } else if (position == 1) {
            tab.setText(2131821321);
        }
    }
}
