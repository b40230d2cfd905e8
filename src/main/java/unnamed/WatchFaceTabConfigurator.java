/*
 * Sets tab titles from string resource IDs as a TabLayoutMediator builds the tabs. For the third
 * tab it reads the given activity's hasMiHealthApp flag.
 */
package unnamed;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import hu.selronia.mibandage.ui.WatchFaceActivity;

public final class WatchFaceTabConfigurator implements TabLayoutMediator.TabConfigurationStrategy {
    public final WatchFaceActivity activity;

    public WatchFaceTabConfigurator(WatchFaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int position) {
        switch (position) {
            case 0:
                tab.setText(2131821506);
                break;
            case 1:
                tab.setText(2131821507);
                break;
            // The flag is read each time this tab is configured; when it is false, the third tab
            // reuses the fourth tab's text. Positions above 3 keep their text unchanged.
            case 2:
                if (!activity.hasMiHealthApp) {
                    tab.setText(2131821508);
                    break;
                } else {
                    tab.setText(2131821509);
                    break;
                }
            case 3:
                tab.setText(2131821508);
                break;
        }
    }
}
