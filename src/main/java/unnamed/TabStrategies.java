/*
 * Sets each tab's title by its position in the mediator: position 0 gets the app theme title, 1
 * the widget title and 2 the notification title.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import hu.selronia.mibandage.R;

/**
 * Titles of ThemeActivity's three tabs: the app theme, the widgets and the ongoing notification.
 */
public final class TabStrategies implements TabLayoutMediator.TabConfigurationStrategy {
    /**
     * One shared instance is enough because the strategy keeps no state between calls.
     */
    public static final TabStrategies DEFAULT = new TabStrategies();

    @Override
    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
        // Positions other than 0 to 2 match no branch, so such a tab keeps whatever text it had.
        if (position == 0) {
            tab.setText(R.string.theme_tab_app);
        } else if (position == 1) {
            tab.setText(R.string.theme_tab_widget);
        } else if (position == 2) {
            tab.setText(R.string.theme_tab_notification);
        }
    }
}
