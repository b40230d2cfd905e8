/*
 * Sets each tab's label from a string resource chosen by its position when a TabLayoutMediator
 * builds tabs; positions other than 0, 1 and 2 leave the tab's text unchanged.
 */
package unnamed;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public final class BackupTabConfigurer implements TabLayoutMediator.TabConfigurationStrategy {
    public static final BackupTabConfigurer INSTANCE = new BackupTabConfigurer();

    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int position) {
        switch (position) {
            case 2:
                tab.setText(2131820671);
                break;
            case 1:
                tab.setText(2131820672);
                break;
            case 0:
                tab.setText(2131820670);
                break;
        }
    }
}
