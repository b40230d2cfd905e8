package unnamed;

import com.google.android.material.tabs.TabLayout;

import hu.selronia.mibandage.ui.BackupActivity;

/**
 * Sets each backup tab's text by position.
 */
public final class BackupTabConfigurer implements MaterialTabs.TabConfigStrategy {
    public static final BackupTabConfigurer INSTANCE = new BackupTabConfigurer();

    @Override
    public final void configureTab(TabLayout.g tab, int position) {
        String tag = BackupActivity.TAG;

        // Positions other than 0, 1 and 2 leave the tab unchanged.
        switch (position) {
            case 2:
                tab.a(2131820671);
                break;
            case 1:
                tab.a(2131820672);
                break;
            case 0:
                tab.a(2131820670);
                break;
        }
    }
}
