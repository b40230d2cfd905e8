package unnamed;

import com.google.android.material.tabs.TabLayout;

import hu.selronia.mibandage.ui.SleepActivity;

public final class SleepTabConfigurator implements TabMediator.OnTabConfigureListener {

    /**
     * Instance of the tab configurator.
     */
    public static final SleepTabConfigurator INSTANCE = new SleepTabConfigurator();

    @Override
    public final void onConfigureTab(TabLayout.g tab, int position) {
        int currentTab = SleepActivity.currentTab;
        // Only positions 0 and 1 get a title; any other tab is left unchanged.
        if (position == 0) {
            tab.a(2131821318);
        } else if (position == 1) {
            tab.a(2131821321);
        }
    }
}
