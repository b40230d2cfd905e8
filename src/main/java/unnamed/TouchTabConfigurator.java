/*
 * Labels each tab a TabLayoutMediator creates, one call per tab, choosing the text by the tab's
 * position; a position past 3 leaves its tab without text.
 */
package unnamed;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import hu.selronia.mibandage.R;

/**
 * Tab texts of TouchActivity: control, actions, testing and settings, in pager order.
 */
public final class TouchTabConfigurator implements TabLayoutMediator.TabConfigurationStrategy {
    /**
     * Holds no state, so this one instance can serve every mediator.
     */
    public static final TouchTabConfigurator INSTANCE = new TouchTabConfigurator();

    @Override
    public void onConfigureTab(TabLayout.Tab tab, int position) {
        switch (position) {
            case 0:
                tab.setText(R.string.touch_tab_control);
                break;
            case 1:
                tab.setText(R.string.touch_tab_actions);
                break;
            case 2:
                tab.setText(R.string.touch_tab_testing);
                break;
            case 3:
                tab.setText(R.string.touch_tab_settings);
                break;
        }
    }
}
