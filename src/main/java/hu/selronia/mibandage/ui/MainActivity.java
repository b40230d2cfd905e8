package hu.selronia.mibandage.ui;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import hu.selronia.mibandage.R;

import unnamed.BandSettingsFragment;
import unnamed.DeviceModel;
import unnamed.MainActivity2;
import unnamed.MiBandSessionState;

/**
 * The start screen: the band page under the toolbar, and the navigation drawer to every other
 * screen.
 */
public final class MainActivity extends MainActivity2 {

    @Override
    public boolean isStartScreen() {
        return true;
    }

    @Override
    public boolean isBandConnectionRequired() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_content, new BandSettingsFragment(),
                            BandSettingsFragment.class.getSimpleName())
                    .commit();
        }
        setupNavigationDrawer();
        updateDrawerItems();
    }

    /**
     * Shows the text alert and watch face items only for a stored band model that has them, as
     * BandConnectTask does when a band connects.
     */
    public void updateDrawerItems() {
        final NavigationView navigationView = findViewById(R.id.nav_view);
        final DeviceModel deviceModel = prefs.getString("pref_mi_band_mac_address", null) != null
                ? MiBandSessionState.getBondedDevice(prefs) : null;
        final Menu menu = navigationView.getMenu();
        menu.findItem(R.id.nav_text_alerts).setVisible(
                deviceModel != null && deviceModel.isSupportIconText());
        menu.findItem(R.id.nav_watch_faces).setVisible(
                deviceModel != null && deviceModel.isSupportWatchFace());
    }
}
