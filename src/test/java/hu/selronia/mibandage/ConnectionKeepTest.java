package hu.selronia.mibandage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.test.core.app.ApplicationProvider;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import hu.selronia.mibandage.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.BandCharacteristic;
import unnamed.BandSettingsFragment;

/** Boot, Bluetooth off and on, and the band's link dropping and coming back bring the connection back. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionKeepTest {
    private FakeBand band;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Application app = ApplicationProvider.getApplicationContext();
        band = FakeBand.install(app, "C8:0F:10:A1:B2:C3", null, FakeBand.SAMPLE);
        band.pairWithApp();
        prefs = MiBandageApp.getServicePreferences(app);
        assertTrue(ServiceRunner.settle(40000));
    }

    @After
    public void tearDown() {
        band.shutdown();
    }

    /**
     * Each time the band's link comes up the app connects and reads battery and tracker; each time
     * it goes down the app stores the time and drops its link.
     */
    @Test
    public void connectionComesBackAfterDropBluetoothOffAndBoot() {
        band.setInRange(false);
        band.setInRange(true);
        assertConnectedAgain(1);

        band.dropConnection();
        assertTrue(ServiceRunner.runUntil(() -> !band.isConnected() && !connectedAfterDisconnect(), 40000));
        band.setInRange(true);
        assertConnectedAgain(2);

        band.setBluetooth(false);
        assertTrue(ServiceRunner.runUntil(() -> !connectedAfterDisconnect(), 40000));
        assertFalse(band.isConnected());
        band.setBluetooth(true);
        assertConnectedAgain(3);

        band.boot();
        assertConnectedAgain(4);
    }

    /**
     * The band page, open all the while, shows the battery the app read when the band came, and
     * the band leaving and coming back.
     */
    @Test
    public void bandPageFollowsTheLinkAndBattery() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BandSettingsFragment page = (BandSettingsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(BandSettingsFragment.class.getSimpleName());
        band.setInRange(true);
        assertTrue(ServiceRunner.runUntil(() -> "76 %".equals(page.views.batteryText.getText().toString()), 60000));

        band.setInRange(false);
        assertTrue(ServiceRunner.runUntil(() -> "Not connected".equals(page.views.connectionText.getText().toString()), 40000));
        band.setInRange(true);
        assertTrue(ServiceRunner.runUntil(() -> "Connected".equals(page.views.connectionText.getText().toString()), 60000));
    }

    private void assertConnectedAgain(int times) {
        assertTrue(ServiceRunner.runUntil(() -> band.isConnected() && connectedAfterDisconnect()
                && band.reads(BandCharacteristic.Gatt.BATTERY) >= times, 60000));
    }

    private boolean connectedAfterDisconnect() {
        return UIBroadcastReceiver.wasConnectedAfterLastDisconnect(prefs);
    }
}
