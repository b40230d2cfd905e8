/*
 * TabLayoutMediator strategy that sets the titles of tabs 0 to 5 from fixed string resource ids.
 */
package unnamed;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public final class TabTitleProvider implements TabLayoutMediator.TabConfigurationStrategy {
    /**
     * Holds no state, so one shared instance can serve every mediator.
     */
    public static final TabTitleProvider INSTANCE = new TabTitleProvider();

    // Sets each tab's title string resource by its position.
    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int position) {
        // Positions outside 0 to 5 match no case, so those tabs keep their current text.
        switch (position) {
            case 0:
                tab.setText(2131821255);
                break;
            case 1:
                tab.setText(2131821260);
                break;
            case 2:
                tab.setText(2131821256);
                break;
            case 3:
                tab.setText(2131821257);
                break;
            case 4:
                tab.setText(2131821259);
                break;
            case 5:
                tab.setText(2131821258);
                break;
        }
    }
}
