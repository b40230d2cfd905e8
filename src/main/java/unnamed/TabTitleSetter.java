/*
 * Shared tab configuration for a TabLayoutMediator that gives up to five tabs their titles from
 * string resources by position: time, alarms, sms, app and calls for positions 0 to 4.
 */
package unnamed;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import hu.selronia.mibandage.R;

import hu.selronia.mibandage.ui.TimeActivity;

public final class TabTitleSetter implements TabLayoutMediator.TabConfigurationStrategy {
    public static final TabTitleSetter INSTANCE = new TabTitleSetter();

    @Override 
    public final void onConfigureTab(TabLayout.Tab tab, int position) {

        int defaultTab = TimeActivity.DEFAULT_TAB;
        if (position == 0) {
            tab.setText(R.string.title_fragment_time);
        } else if (position == 1) {
            tab.setText(R.string.title_fragment_alarms);
        } else if (position != 2) {
            if (position == 3) {
                tab.setText(R.string.title_fragment_app);
            } else if (position == 4) {
                tab.setText(R.string.title_fragment_calls);
            }
        } else {
            tab.setText(R.string.title_fragment_sms);
        }
    }
}
