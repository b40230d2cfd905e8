/*
 * Pairs a FakeBand in setUp and waits for settle. The test then opens the band page's find dialog
 * and waits for the band's signal strength. It sets the stored find-vibration intensity and checks
 * the first write to the vibration characteristic.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import hu.selronia.mibandage.MiBandageApp;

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

/** Find the band from the band page: its signal strength, and the band vibrates. */
@RunWith(RobolectricTestRunner.class)
public class FindBandTest {
    private FakeBand band;

    @Before
    public void setUp() {
        Application app = ApplicationProvider.getApplicationContext();
        band = FakeBand.install(app, "C8:0F:10:A1:B2:C3", null, FakeBand.SAMPLE);
        band.pairWithApp();
        assertTrue(ServiceRunner.settle(40000));
    }

    @After
    public void tearDown() {
        band.shutdown();
    }

    /** The find dialog shows the band's signal strength; its vibrate button vibrates the band as set. */
    @Test
    public void findDialogShowsSignalAndVibratesTheBand() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BandSettingsFragment page = (BandSettingsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(BandSettingsFragment.class.getSimpleName());
        page.views.findButton.performClick();
        // A one-element array, because the lambda can only capture effectively final locals but
        // has to hand the found dialog out.
        FindDeviceDialogFragment[] dialog = new FindDeviceDialogFragment[1];
        assertTrue(ServiceRunner.runUntil(() -> {
            dialog[0] = (FindDeviceDialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(FindDeviceDialogFragment.class.getSimpleName());
            // Both the fragment and its binding may be null until the dialog has been created.
            return dialog[0] != null && dialog[0].binding != null
                    && "-58".equals(dialog[0].binding.rssiText.getText().toString());
        }, 60000));

        // Set before the click, so the vibrate action reads 500.
        MiBandageApp.getSettings().setInt("pref_mi_band_find_vibration_intensity", 500);
        dialog[0].binding.vibrateButton.performClick();
        assertTrue(ServiceRunner.runUntil(() -> !band.writes(BandCharacteristic.Gatt.VIBRATION).isEmpty(), 60000));
        // Only the first vibration write is compared, as the fake band's text rendering of it.
        assertEquals("vibrate 500 ms, pause 1200 ms, 2 times", band.writes(BandCharacteristic.Gatt.VIBRATION).get(0).text);
    }
}
