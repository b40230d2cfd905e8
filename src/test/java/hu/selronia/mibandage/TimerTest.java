package hu.selronia.mibandage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.MiBandPreferences;
import unnamed.TimeDatabaseHelper;
import unnamed.TimeIntervalEntry;

/**
 * The timer (J32) and the interval timer (J33) as their system alarms run them: what they hand the
 * service for the band, what they keep and which alarm they arm next.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    /** Intents the service was handed for the band, in order (relayed or started directly). */
    private static List<Intent> handedToService(Context context) {
        List<Intent> sent = new ArrayList<>();
        for (Intent broadcast : shadowOf((Application) context).getBroadcastIntents()) {
            Bundle relay = broadcast.getBundleExtra("hu.selronia.mibandage.extra.SEND_UI_TO_SERVICE");
            if (relay != null) {
                sent.add((Intent) relay.getParcelable("hu.selronia.mibandage.extra.SEND_UI_TO_SERVICE"));
            }
        }
        for (Intent service; (service = shadowOf((Application) context).getNextStartedService()) != null; ) {
            sent.add(service);
        }
        return sent;
    }

    /** J32: a running timer is shown on the band with its end and time left; when due it rings. */
    @Test
    public void timerShownOnBandThenRings() {
        Context context = ApplicationProvider.getApplicationContext();
        long end = System.currentTimeMillis() + 90_000L;
        MiBandPreferences settings = MiBandageApp.getSettings();
        settings.setBoolean("pref_time_timer", true);
        settings.setLong("pref_time_timer_time_alert", end);
        settings.setString("pref_time_timer_alert", "BELL");

        Intent timer = new Intent(context, MiBandIntentService.class).setAction("hu.selronia.mibandage.action.TIME_TIMER_STOPPER_ON");
        MiBandIntentService.handleAction(context, timer);
        List<Intent> sent = handedToService(context);
        assertEquals(1, sent.size());
        assertEquals("ALERT_TIMER_SHOW", sent.get(0).getAction());
        assertEquals(end, sent.get(0).getLongExtra("hu.selronia.mibandage.extra.TIME_ALARM_VALUE", 0));
        long left = sent.get(0).getLongExtra("hu.selronia.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_VALUE", 0);
        assertTrue(left > 80_000L && left <= 90_000L);

        settings.setLong("pref_time_timer_time_alert", System.currentTimeMillis() - 1);
        MiBandIntentService.handleAction(context, timer);
        sent = handedToService(context);
        assertEquals("ALERT_BELL", sent.get(sent.size() - 1).getAction());
        assertFalse(settings.getTimeTimer());
    }

    /**
     * J33: each TIME_INTERVAL alarm counts a repeat, sends the interval's text to the band and arms
     * the next alert one interval after the last; past the overall end it rings and stops.
     */
    @Test
    public void intervalAlertRepeatsUntilTheEnd() {
        Context context = ApplicationProvider.getApplicationContext();
        TimeDatabaseHelper database = new TimeDatabaseHelper(context);
        long intervalId = database.insertInterval(new TimeIntervalEntry(0, 5 * DateUtils.MINUTE_IN_MILLIS, "Run", false, 0, 0, 0, "TEXT"));
        database.close();
        long now = System.currentTimeMillis();
        MiBandPreferences settings = MiBandageApp.getSettings();
        settings.setBoolean("pref_time_interval", true);
        settings.setLong("pref_time_interval_time_alert", now + DateUtils.HOUR_IN_MILLIS);
        settings.setLong("pref_time_interval_current_interval_id", intervalId);
        settings.setLong("pref_time_interval_current_time_alert", now);
        settings.setInt("pref_time_interval_repeat", 2);

        Intent interval = new Intent(context, MiBandIntentService.class).setAction("hu.selronia.mibandage.action.TIME_INTERVAL");
        MiBandIntentService.handleAction(context, interval);
        MiBandIntentService.handleAction(context, interval);

        assertEquals(2, settings.getTimeIntervalCurrentRepeat());
        long next = now + 10 * DateUtils.MINUTE_IN_MILLIS;
        assertEquals(next, settings.getTimeIntervalCurrentTimeAlert());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertEquals(next, alarmManager.getNextAlarmClock().getTriggerTime());
        List<String> texts = new ArrayList<>();
        for (Intent intent : handedToService(context)) {
            texts.add(intent.getStringExtra("hu.selronia.mibandage.extra.TEXT"));
        }
        assertEquals(2, texts.size());
        assertEquals("2/3, Run", texts.get(0));
        assertEquals("3/3, Run", texts.get(1));

        // Past the overall end the timer rings once and clears itself.
        settings.setLong("pref_time_interval_time_alert", now - 1);
        MiBandIntentService.handleAction(context, interval);
        assertFalse(settings.getTimeInterval());
        assertNull(alarmManager.getNextAlarmClock());
    }
}
