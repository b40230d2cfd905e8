/*
 * Sets each firmware screen tab's label from its position: 0 shows all firmware images, 1
 * installing from a file and 2 downloading firmware, while other positions keep their text. It
 * holds no state, so one shared instance serves every call.
 */
package unnamed;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.FirmwareActivity;

public final class FirmwareTabConfigurator implements TabLayoutMediator.TabConfigurationStrategy {
    public static final FirmwareTabConfigurator INSTANCE = new FirmwareTabConfigurator();

    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int i) {
        String str = FirmwareActivity.firmwareDirectory;
        if (i == 0) {
            tab.setText(R.string.allFirmwareImages);
        } else if (i == 1) {
            tab.setText(R.string.installFromFile);
        } else if (i == 2) {
            tab.setText(R.string.downloadFirmware);
        }
    }
}
