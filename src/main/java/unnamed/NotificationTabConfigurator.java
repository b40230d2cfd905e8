/*
 * Sets the text of the first two tabs from string resource IDs, and leaves any other position's
 * text unchanged. The class holds no state, so the one INSTANCE can be shared.
 */
package unnamed;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public final class NotificationTabConfigurator implements TabLayoutMediator.TabConfigurationStrategy {
    public final static NotificationTabConfigurator INSTANCE = new NotificationTabConfigurator();

    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int position) {
        switch (position) {
            case 0:
                tab.setText(2131821070);
                break;
            case 1:
                tab.setText(2131821071);
                break;
        }
    }
}
