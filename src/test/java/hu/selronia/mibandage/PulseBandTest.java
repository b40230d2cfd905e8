package hu.selronia.mibandage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import hu.selronia.mibandage.ui.PulseActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import unnamed.BandCharacteristic;
import unnamed.BandConnection;
import unnamed.MiBandPreferences;

/** The heart-rate settings and measurements that go through the band (stand-in). */
@RunWith(RobolectricTestRunner.class)
public class PulseBandTest {
    private FakeBand band;
    private Application app;

    /** Puts the band in range as the app's band (name null: the sample data's Mi Band 3). */
    private void pair(String name) {
        app = ApplicationProvider.getApplicationContext();
        band = FakeBand.install(app, "C8:0F:10:A1:B2:C4", name, FakeBand.SAMPLE);
        band.pairWithApp();
        assertTrue(ServiceRunner.settle(20000));
    }

    @After
    public void tearDown() {
        BandConnection.disconnect();
        band.shutdown();
    }

    private PulseActivity openTab(int tab) {
        PulseActivity pulse = Robolectric.buildActivity(PulseActivity.class).setup().get();
        ((TabLayout) pulse.findViewById(R.id.tabs)).getTabAt(tab).select();
        assertTrue(ServiceRunner.settle(20000));
        return pulse;
    }

    /**
     * A free user cannot switch on the band's own all-day measuring; once bought, switching it
     * on sends the interval, the SpO2 choice and the high-rate alert limit switched on to the
     * band, and the sleep assistant switch switches the band's sleep assistant on.
     */
    @Test
    public void offlineSettingsReachTheBand() {
        pair("Mi Band 4");
        MiBandPreferences settings = MiBandageApp.getSettings();
        PulseActivity pulse = openTab(5);
        pulse.findViewById(R.id.switch_pulse_offline).performClick();
        assertFalse(settings.getPulseOffline());

        // the test's own purchase
        pulse.setPremium(true);
        pulse.findViewById(R.id.switch_pulse_offline).performClick();
        assertTrue(settings.getPulseOffline());
        pulse.findViewById(R.id.switch_high_alert_enable).performClick();
        assertTrue(settings.getPulseOfflineAlertHigh());
        assertTrue(ServiceRunner.runUntil(() -> band.find(PulseBandTest::isCardioConfiguration) != null, 30000));
        FakeBand.Write interval = band.find(w -> w.is(BandCharacteristic.PULSE_OFFLINE_ON));
        assertEquals(settings.getPulseOfflineInterval() / 60000L, interval.bytes[interval.bytes.length - 1]);
        assertNotNull(band.find(w -> w.is(BandCharacteristic.PULSE_SPO2_OFF)));
        FakeBand.Write cardio = band.find(PulseBandTest::isCardioConfiguration);
        assertEquals((byte) settings.getPulseOfflineAlertHighValue(), cardio.bytes[4]);

        pulse.findViewById(R.id.switch_enable).performClick();
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.is(BandCharacteristic.SLEEP_ASSISTANT_ON)) != null, 30000));
        assertTrue(settings.getSleepAssistant());
    }

    /**
     * The continuous button makes the band measure continuously, its
     * readings reach the live notification, and the button stops the band again.
     */
    @Test
    public void continuousHeartRateFromTheBand() {
        pair(null);
        PulseActivity pulse = openTab(3);
        pulse.findViewById(R.id.button_pulse_continuous).performClick();
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.is(BandCharacteristic.PULSE_CONTINUOUS_START)) != null, 30000));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(ServiceRunner.runUntil(() -> Arrays.asList("71", "74", "77").contains(shownValue(manager)), 30000));

        pulse.findViewById(R.id.button_pulse_continuous).performClick();
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.is(BandCharacteristic.PULSE_CONTINUOUS_STOP)) != null, 30000));
        assertFalse(MiBandageApp.getSettings().getPulseContinuous());
    }

    /** The cardio configuration write: its command bytes, then the alert limit in byte 4. */
    private static boolean isCardioConfiguration(FakeBand.Write w) {
        byte[] command = BandCharacteristic.PULSE_CARDIO_CONFIGURATION.getValue();
        return w.channel == BandCharacteristic.Gatt.PULSE_CONTROL && w.bytes.length == command.length
                && w.bytes[0] == command[0] && w.bytes[1] == command[1];
    }

    /** The heart rate the continuous notification shows, or null. */
    private String shownValue(NotificationManager manager) {
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (n.contentView != null) {
                View shown = n.contentView.apply(app, new FrameLayout(app));
                TextView value = shown.findViewById(R.id.v);
                if (value != null) {
                    return value.getText().toString();
                }
            }
        }
        return null;
    }
}
