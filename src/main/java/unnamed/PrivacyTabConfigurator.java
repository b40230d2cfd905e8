/*
 * Sets tab titles for a TabLayoutMediator by position. Positions 0 and 1 get fixed string
 * resources, and any other position is left with whatever text the tab already has.
 */
package unnamed;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import hu.selronia.mibandage.ui.PrivacyPolicyActivity;

public final class PrivacyTabConfigurator implements TabLayoutMediator.TabConfigurationStrategy {
    public static final PrivacyTabConfigurator INSTANCE = new PrivacyTabConfigurator();

    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int position) {
        int defaultTabIndex = PrivacyPolicyActivity.DEFAULT_TAB_INDEX;
        if (position == 0) {
            tab.setText(2131821231);
        } else if (position == 1) {
            tab.setText(2131821230);
        }
    }
}
