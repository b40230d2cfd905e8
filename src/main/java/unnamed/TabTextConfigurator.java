/*
 * Stateless tab text setter shared through INSTANCE: positions 0, 1 and 2 get the title_current,
 * title_3h and title_5d strings.
 */
package unnamed;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import hu.selronia.mibandage.R;

import hu.selronia.mibandage.ui.WeatherActivity;

public final class TabTextConfigurator implements TabLayoutMediator.TabConfigurationStrategy {
    public static final TabTextConfigurator INSTANCE = new TabTextConfigurator();

    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int position) {
        int flagNone = WeatherActivity.FLAG_NONE;

        // Any other position leaves the tab text unset.
        switch (position) {
            case 0:
                tab.setText(R.string.title_current);

                break;

            case 1:
                tab.setText(R.string.title_3h);

                break;

            case 2:
                tab.setText(R.string.title_5d);

                break;
        }
    }
}
