package hu.selronia.mibandage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import hu.selronia.mibandage.ui.TimeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.BandCharacteristic;
import unnamed.BandConnection;
import unnamed.MiBandPreferences;
import unnamed.TimeStopperFragment;

/**
 * The timer as its system alarm runs it: the alarm the app arms for the timer's end rings
 * on the band.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private FakeBand band;
    private Application app;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        band = FakeBand.install(app, "C8:0F:10:A1:B2:C3", null, FakeBand.SAMPLE);
        band.pairWithApp();
        assertTrue(ServiceRunner.settle(20000));
    }

    @After
    public void tearDown() {
        ServiceRunner.settle(60000);
        // The settings outlive the test's app in this JVM.
        MiBandPreferences settings = MiBandageApp.getSettings();
        settings.setBoolean("pref_time_timer", false);
        settings.setLong("pref_time_timer_time_alert", 0L);
        MiBandIntentService.clearTimeAlarm2(app, settings, false);
        BandConnection.disconnect();
        band.shutdown();
    }

    /**
     * A timer started on its page rings the bell on the band when the alarm the app armed for
     * its end goes off at its time, and is then off.
     */
    @Test
    public void timerRingsWhenItsAlarmGoesOff() throws Exception {
        MiBandPreferences settings = MiBandageApp.getSettings();
        // A length of seconds (the page's picker takes minutes), as the app's clock runs in real time.
        settings.setLong("pref_time_timer_time", 5000L);
        settings.setString("pref_time_timer_alert", "BELL");
        TimeActivity activity = Robolectric.buildActivity(TimeActivity.class).setup().get();
        activity.pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        ((TimeStopperFragment) activity.getSupportFragmentManager().findFragmentByTag("f2")).startButton.performClick();
        assertTrue(settings.getTimeTimer());
        // the service's work runs in ForegroundIntentService, whose own context arms the alarm
        assertTrue(ServiceRunner.runUntil(() -> ServiceRunner.service(ForegroundIntentService.class) != null, 30000));

        AlarmManager alarms = (AlarmManager) ServiceRunner.service(ForegroundIntentService.class).getSystemService(Context.ALARM_SERVICE);
        TimeToolsBandTest.fireAtItsTime(alarms);
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.is(BandCharacteristic.ALERT_BELL)) != null, 30000));
        assertFalse(settings.getTimeTimer());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
