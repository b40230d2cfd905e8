package hu.selronia.mibandage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import androidx.core.app.QueuedWork;
import androidx.test.core.app.ApplicationProvider;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import unnamed.BandConnection;
import unnamed.MiBandPreferences;

/** Jobs of the agents, battery details and widgets that end on the band stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BandSideJobsTest {
    private FakeBand band;
    private Application app;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        band = FakeBand.install(app, "C8:0F:10:A1:B2:C4", null, FakeBand.SAMPLE);
        band.pairWithApp();
        assertTrue(ServiceRunner.settle(20000));
    }

    @After
    public void tearDown() {
        BandConnection.disconnect();
        band.shutdown();
    }

    /**
     * The lost-band alarm is set on the band a few minutes ahead, and the phone keeps the
     * alarm that re-arms it.
     */
    @Test
    public void lostBandAlarmArmedOnBand() {
        MiBandPreferences settings = MiBandageApp.getSettings();
        settings.setBoolean("pref_alarm_mi_band", true);
        int writesBefore = band.received.size();
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(app, AndroidBroadcastReceiver.class).setAction("hu.selronia.mibandage.action.ALARM_MI_BAND_ON"));
        // The service stores the times first and arms the re-arming alarm after them.
        assertTrue(ServiceRunner.runUntil(() -> settings.getLong("pref_alarm_mi_band_time", 0L) > before
                && PendingIntent.getBroadcast(app, 0, new Intent(app, AndroidBroadcastReceiver.class)
                .setAction("hu.selronia.mibandage.action.ALARM_MI_BAND_ON"), PendingIntent.FLAG_NO_CREATE) != null, 30000));
        assertTrue(band.received.size() > writesBefore);
        assertTrue(settings.getLong("pref_alarm_mi_band_time", 0L) > before + 60000L);
        assertTrue(settings.getLong("pref_alarm_mi_band_time_set_next", 0L) > before);
    }

    /**
     * Each time the app asks for the phone's battery, an unplugged phone at or below the set
     * level sends the low-battery text to the band and arms the repeat; above the level nothing is
     * sent.
     */
    @Test
    public void phoneBatteryLowTextOnBand() {
        MiBandPreferences settings = MiBandageApp.getSettings();
        settings.setBoolean("pref_battery_phone_low", true);
        settings.setInt("pref_battery_phone_low_level_in_percent", 15);
        // the system's job scheduler runs the work the app gives DeviceIntentService
        QueuedWork.take(app, DeviceIntentService.class);

        // the system keeps the battery's state as a sticky broadcast, handed to the receiver the
        // app registers for it once its periodic work asks for the phone's battery
        app.sendStickyBroadcast(battery(40));
        app.sendBroadcast(DeviceIntentService.getBatteryPhoneChangedIntent(app));
        assertTrue(ServiceRunner.settle(30000));
        assertNull(band.find(w -> w.text != null && w.text.length() > 10 && lowText(40).startsWith(w.text)));

        app.sendStickyBroadcast(battery(12));
        app.sendBroadcast(DeviceIntentService.getBatteryPhoneChangedIntent(app));
        // The band shows as much of the text as its model takes.
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.text != null && w.text.length() > 10 && lowText(12).startsWith(w.text)) != null, 30000));
        // the service's own context (its locale's) holds the alarm that repeats the alert
        ShadowAlarmManager alarms = shadowOf(ServiceRunner.service(DeviceIntentService.class).getSystemService(AlarmManager.class));
        assertEquals("hu.selronia.mibandage.action.BATTERY_PHONE_CHANGED",
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    private String lowText(int percent) {
        return app.getString(R.string.battery_phone_low_message, percent);
    }

    private static Intent battery(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0);
    }
}
