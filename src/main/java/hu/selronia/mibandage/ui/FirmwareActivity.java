package hu.selronia.mibandage.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import hu.selronia.mibandage.R;

import java.io.File;

import unnamed.DeviceModel;
import unnamed.FirmwareFragment;
import unnamed.FirmwareTabConfigurator;
import unnamed.MainActivity2;
import unnamed.MiBandSessionState;

/**
 * Firmware screen of the drawer: one tab each for firmware, font and resource files of the bonded
 * band's model, kept in its folder under the firmware folder. The tabs share the progress views of
 * this layout while a file is sent to the band.
 */
public final class FirmwareActivity extends MainActivity2 {

    /**
     * The firmware folder, relative to the external storage root.
     */
    public static final String firmwareDirectory = "MiBandage" + File.separator + "Firmware";

    public DeviceModel deviceModel;
    public ViewPager2 viewPager;
    public TabLayout tabLayout;

    /**
     * The folder of the bonded model's files, relative to the external storage root, such as
     * "MiBandage/Firmware/Mi Band 3"; null while no band is bonded.
     */
    public String getFirmwareFolder() {
        if (deviceModel == null) {
            return null;
        }
        return firmwareDirectory + File.separator + deviceModel.getId();
    }

    @Override
    public boolean showsNavigationDrawer() {
        return true;
    }

    @Override
    public boolean hasTabs() {
        return true;
    }

    @Override
    public boolean isStartScreen() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware);
        deviceModel = MiBandSessionState.getBondedDevice(prefs);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getTitle());
        getSupportActionBar().setSubtitle(R.string.firmware_title);

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new FirmwarePagerAdapter(this));
        // Every tab stays created, so the shared progress views keep one owner per file.
        viewPager.setOffscreenPageLimit(3);
        tabLayout = findViewById(R.id.tabLayout);
        new TabLayoutMediator(tabLayout, viewPager, FirmwareTabConfigurator.INSTANCE).attach();

        setupNavigationDrawer();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((NavigationView) findViewById(R.id.nav_view)).setCheckedItem(R.id.nav_firmware);
    }

    @Override
    public void onDestroy() {
        viewPager = null;
        tabLayout = null;
        super.onDestroy();
    }

    /**
     * The three tabs: firmware (0), fonts (1) and resources (2).
     */
    public static class FirmwarePagerAdapter extends FragmentStateAdapter {

        public FirmwarePagerAdapter(FirmwareActivity activity) {
            super(activity);
        }

        @Override
        public int getItemCount() {
            return 3;
        }

        @Override
        public Fragment createFragment(int position) {
            return FirmwareFragment.newInstance(position);
        }
    }
}
