/*
 * Sets each of the first four tabs' labels from a string resource chosen by its position when a
 * TabLayoutMediator builds the tabs. Any other position leaves the tab's text unchanged.
 */
package unnamed;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import hu.selronia.mibandage.ui.StepActivity;

public final class StepTabConfigurer implements TabLayoutMediator.TabConfigurationStrategy {
    public static final StepTabConfigurer INSTANCE = new StepTabConfigurer();

    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int position) {
        int defaultIndex = StepActivity.DEFAULT_INDEX;
        switch(position) {
            case 0:
                tab.setText(2131821327);
                break;
            case 1:
                tab.setText(2131821331);
                break;
            case 2:
                tab.setText(2131821329);
                break;
            // Being the last case, it needs no break to avoid falling through.
            case 3:
                tab.setText(2131821328);
        }
    }
}
