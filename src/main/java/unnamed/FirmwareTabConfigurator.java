package unnamed;

import com.google.android.material.tabs.TabLayout;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.FirmwareActivity;

public final class FirmwareTabConfigurator implements MaterialTabs.TabConfigStrategy {
    public static final FirmwareTabConfigurator INSTANCE = new FirmwareTabConfigurator();

    /**
     * Tabs 0, 1 and 2 get their titles. Any other index leaves the tab unchanged.
     */
    @Override
    public final void configureTab(TabLayout.g tab, int i) {
        String str = FirmwareActivity.firmwareDirectory;
        if (i == 0) {
            tab.a((int) R.string.allFirmwareImages);
        } else if (i == 1) {
            tab.a((int) R.string.installFromFile);
        } else if (i == 2) {
            tab.a((int) R.string.downloadFirmware);
        }
    }
}
