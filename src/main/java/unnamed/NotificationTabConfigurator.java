package unnamed;

import com.google.android.material.tabs.TabLayout;

public final class NotificationTabConfigurator implements MaterialTabs.TabConfigStrategy {
    /**
     * Holds no state, so one shared instance serves every tab layout.
     */
    public final static NotificationTabConfigurator INSTANCE = new NotificationTabConfigurator();

    @Override
    public final void configureTab(TabLayout.Tab tab, int position) {
        // Only positions 0 and 1 are handled; any other position leaves the tab untouched.
        switch (position) {
            case 0:
                tab.a(2131821070);
                break;
            case 1:
                tab.a(2131821071);
                break;
        }
    }
}
