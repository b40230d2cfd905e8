package hu.selronia.mibandage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
 * J33: each TIME_INTERVAL alarm counts a repeat, sends the interval's text to the band and arms
 * the next alert one interval after the last; past the overall end it rings and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class IntervalTimerTest {

    /** Band texts the service was handed for sending, in order (relayed or started directly). */
    private static List<String> bandTexts(Context context) {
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
        List<String> texts = new ArrayList<>();
        for (Intent intent : sent) {
            if (intent.hasExtra("hu.selronia.mibandage.extra.TEXT")) {
                texts.add(intent.getStringExtra("hu.selronia.mibandage.extra.TEXT"));
            }
        }
        return texts;
    }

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
        List<String> texts = bandTexts(context);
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
