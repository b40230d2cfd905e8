/*
 * Gives the first two tabs fixed string-resource titles, and tabs at other positions get no text.
 * One shared instance serves all callers, since the class keeps no state.
 */
package unnamed;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import hu.selronia.mibandage.ui.AgentActivity;

public final class TabTextConfigurator2 implements TabLayoutMediator.TabConfigurationStrategy {
    public static final TabTextConfigurator2 INSTANCE = new TabTextConfigurator2();

    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int i) {
        int firstPage = AgentActivity.FIRST_PAGE;
        if (i != 0) {
            if (i == 1) {
                tab.setText(2131820623);
            }
        } else {
            tab.setText(2131820622);
        }
    }
}
