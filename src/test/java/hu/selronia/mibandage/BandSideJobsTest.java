package hu.selronia.mibandage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import androidx.test.core.app.ApplicationProvider;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import unnamed.BandConnection;
import unnamed.MiBandPreferences;
import unnamed.TouchRecognizer;

/** The jobs of issue 15 and J19 that end on the band stand-in. */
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
        TouchRecognizer.stop();
        BandConnection.disconnect();
        band.shutdown();
    }

    /**
     * J19: with touch control on, a touch on the band that matches a stored pattern is recognised
     * as its action; two touches, which no pattern has, are recognised as nothing.
     */
    @Test
    public void bandTouchRecognised() {
        MiBandPreferences settings = MiBandageApp.getSettings();
        settings.setBoolean("pref_touch", true);
        settings.setString("pref_touch_music_ply_pause_pattern", "0");
        MiBandIntentService.start(app, new Intent(app, MiBandIntentService.class).setAction("hu.selronia.mibandage.action.TOUCH_ON"));
        assertTrue(ServiceRunner.runUntil(() -> TouchRecognizer.instance != null && band.isConnected(), 20000));
        assertTrue(ServiceRunner.settle(20000));
        shadowOf(app).clearBroadcastIntents();

        band.touch();
        assertTrue(ServiceRunner.runUntil(() -> !recognised().isEmpty(), 20000));
        assertEquals("hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_MUSIC_PLAY_PAUSE", recognised().get(0));

        shadowOf(app).clearBroadcastIntents();
        band.touch();
        band.touch();
        assertTrue(ServiceRunner.runUntil(() -> !recognised().isEmpty(), 20000));
        assertEquals("hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_NONE", recognised().get(0));
    }

    /**
     * J7: the lost-band alarm is set on the band a few minutes ahead, and the phone keeps the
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

    /** J30: the phone's low-battery text reaches the band. */
    @Test
    public void phoneBatteryLowTextOnBand() {
        MiBandPreferences settings = MiBandageApp.getSettings();
        settings.setBoolean("pref_battery_phone_low", true);
        settings.setInt("pref_battery_phone_low_level_in_percent", 15);
        DeviceIntentService.handleAction(app, new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 9)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        String expected = app.getString(R.string.battery_phone_low_message, 9);
        // The band shows as much of the text as its model takes.
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.text != null && w.text.length() > 10 && expected.startsWith(w.text)) != null, 30000));
    }

    private List<String> recognised() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction() != null && intent.getAction().startsWith("hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_")) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }
}
