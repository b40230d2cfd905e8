package unnamed;

import com.google.android.material.tabs.TabLayout;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.ReminderActivity;

public final class TabTitleProvider2 implements MaterialTabs.TabConfigStrategy {
    public static final TabTitleProvider2 INSTANCE = new TabTitleProvider2();
    @Override
    public final void configureTab(TabLayout.g tab, int i) {
        int defaultTab = ReminderActivity.defaultTab;
        if (i == 0) {
            tab.a(R.string.activity_reminder);
        } else if (i == 1) {
            tab.a(R.string.activity_timer);
        } else if (i == 2) {
            tab.a(R.string.activity_interactive_notifications);
        } else if (i == 3) {
            tab.a(R.string.activity_agent_management);
        }
    }
}
