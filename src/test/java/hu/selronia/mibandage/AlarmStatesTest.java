/*
 * Pairs a fake Mi Band 4, stores one alarm, then opens TimeActivity and waits for the alarm-state
 * broadcast. The test checks the reported alarm id and the hour, minute and day bytes written to
 * that alarm's band slot. It also checks that a long settle brings no second report.
 */
package hu.selronia.mibandage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateUtils;

import androidx.test.core.app.ApplicationProvider;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import hu.selronia.mibandage.ui.TimeActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.BandCharacteristic;
import unnamed.BandConnection;
import unnamed.TimeAlarmEntry;
import unnamed.TimeDatabaseHelper;

/**
 * The alarm page, opened, asks the service for the alarms' states (ALWAYS): each stored alarm
 * is written to its band slot and its state is reported to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmStatesTest {

    @Test
    public void alarmPageHasEveryAlarmWrittenAndReported() {
        Application context = ApplicationProvider.getApplicationContext();
        // a model with alarms in its menu, whose states the page shows
        FakeBand band = FakeBand.install(context, "C8:0F:10:A1:B2:C3", "Mi Band 4", FakeBand.SAMPLE);
        try {
            band.pairWithApp();
            assertTrue(ServiceRunner.settle(20000));
            TimeDatabaseHelper database = new TimeDatabaseHelper(context);
            // Time of day is given in milliseconds from midnight: 6 h 45 min is 24,300,000 ms,
            // which the write checked below carries as hour 6 and minute 45; the 2 after ALARM is
            // the id expected in both the broadcast and the slot byte.
            database.saveAlarm(new TimeAlarmEntry(true, 6 * DateUtils.HOUR_IN_MILLIS + 45 * DateUtils.MINUTE_IN_MILLIS, "Work",
                    TimeAlarmEntry.AlertType.ALARM, 2, false, false, false, true, false, true, false, false, false,
                    false, TimeAlarmEntry.PreAlarmType.VIBRATION, 60000L, 1, 1, 1));
            database.close();
            // The receiver callback fills this list while runUntil polls it, so a copy-on-write
            // list is used.
            final List<Integer> reported = new CopyOnWriteArrayList<>();
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    reported.add(intent.getIntExtra("hu.selronia.mibandage.extra.MI_BAND_ALARM_ID ", -1));
                }
            }, new IntentFilter("hu.selronia.mibandage.action.MI_BAND_ALARM_STATE_EVENT"));

            Robolectric.buildActivity(TimeActivity.class).setup();
            assertTrue(ServiceRunner.runUntil(() -> !reported.isEmpty(), 30000));
            assertEquals(2, (int) reported.get(0));
            // Picks the write on the alarm characteristic whose first byte is the alarm-set
            // command byte.
            FakeBand.Write written = band.find(w -> BandCharacteristic.TIME_ALARM_SET.getUuid().equals(w.channel.uuid)
                    && w.bytes[0] == BandCharacteristic.TIME_ALARM_SET.getValue()[0]);
            // The second byte is the command's base value plus the slot, so slot 2 gives base + 2.
            assertEquals(BandCharacteristic.TIME_ALARM_SET.getValue()[1] + 2, written.bytes[1]);
            assertEquals(6, written.bytes[2]);
            assertEquals(45, written.bytes[3]);
            // Monday (1) and Wednesday (4).
            assertEquals(5, written.bytes[4]);
            // Even after a longer settle there is exactly one report: one request for one stored
            // alarm.
            assertTrue(ServiceRunner.settle(60000));
            assertEquals(1, reported.size());
        } finally {
            // Runs even when an assertion fails, so the connection and the fake band do not carry
            // into later tests.
            BandConnection.disconnect();
            band.shutdown();
        }
    }
}
