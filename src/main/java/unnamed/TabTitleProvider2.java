/*
 * Tab configuration strategy for a TabLayoutMediator that titles tabs by position: 0 reminder, 1
 * timer, 2 interactive notifications, 3 agent management. Positions above 3 keep whatever text
 * they had. The class holds no state, so the shared INSTANCE can serve every mediator.
 */
package unnamed;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.ReminderActivity;

public final class TabTitleProvider2 implements TabLayoutMediator.TabConfigurationStrategy {
    public static final TabTitleProvider2 INSTANCE = new TabTitleProvider2();
    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int i) {
        int defaultTab = ReminderActivity.DEFAULT_TAB;
        if (i == 0) {
            tab.setText(R.string.activity_reminder);
        } else if (i == 1) {
            tab.setText(R.string.activity_timer);
        } else if (i == 2) {
            tab.setText(R.string.activity_interactive_notifications);
        } else if (i == 3) {
            tab.setText(R.string.activity_agent_management);
        }
    }
}
