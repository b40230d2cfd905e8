package hu.selronia.mibandage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import androidx.test.core.app.ApplicationProvider;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import hu.selronia.mibandage.ui.TimeActivity;
import hu.selronia.mibandage.ui.TimeEditActivity;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.BandCharacteristic;
import unnamed.BandConnection;
import unnamed.MiBandPreferences;
import unnamed.TimeDatabaseHelper;
import unnamed.TimeDndEntry;
import unnamed.TimeIntervalEntry;
import unnamed.TimeReminderEntry;

/**
 * The time tools reach the stand-in band: alarm clocks (J31), the timer (J32), the interval timer
 * (J33) and reminders (J35), each started by the action the app's own alarms and screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeToolsBandTest {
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
        BandConnection.disconnect();
        band.shutdown();
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(app, AndroidBroadcastReceiver.class).setAction("hu.selronia.mibandage.action." + action));
    }

    /**
     * J31: an alarm added on the alarm list goes through the editor to its band slot with its
     * hour, minute and days, and is stored switched on.
     */
    @Test
    public void alarmAddedOnListWrittenToItsBandSlot() {
        TimeActivity activity = Robolectric.buildActivity(TimeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.fab).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        TimeEditActivity editor = Robolectric.buildActivity(TimeEditActivity.class, edit).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        editor.timeEntry.setTime(6 * DateUtils.HOUR_IN_MILLIS + 45 * DateUtils.MINUTE_IN_MILLIS);
        editor.timeEntry.setDayMonday(true);
        editor.timeEntry.setDayWednesday(true);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        Intent result = shadowOf(editor).getResultIntent();
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, result);

        FakeBand.Write written = band.find(w -> BandCharacteristic.TIME_ALARM_SET.getUuid().equals(w.channel.uuid) && w.bytes[0] == BandCharacteristic.TIME_ALARM_SET.getValue()[0]);
        assertNotNull(written);
        assertEquals(BandCharacteristic.TIME_ALARM_SET.getValue()[1], written.bytes[1]);
        assertEquals(6, written.bytes[2]);
        assertEquals(45, written.bytes[3]);
        // Monday (1) and Wednesday (4).
        assertEquals(5, written.bytes[4]);
        TimeDatabaseHelper database = new TimeDatabaseHelper(app);
        assertTrue(database.findAlarmById(result.getLongExtra("hu.selronia.mibandage.extra.ARGUMENT_ENTRY_ID", -1)).isEnabled());
        database.close();
    }

    /** J32: a running timer is shown on the band. */
    @Test
    public void timerShownOnBand() {
        MiBandPreferences settings = MiBandageApp.getSettings();
        settings.setBoolean("pref_time_timer", true);
        settings.setLong("pref_time_timer_time_alert", System.currentTimeMillis() + 10 * DateUtils.MINUTE_IN_MILLIS);
        settings.setString("pref_time_timer_alert", "BELL");
        settings.setString("pref_time_timer_text_message", "Tea");

        send("TIME_TIMER_STOPPER_ON");
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.text != null && w.text.contains("Tea")) != null, 30000));
    }

    /** J33: the interval timer's alert text reaches the band. */
    @Test
    public void intervalTextReachesBand() {
        TimeDatabaseHelper database = new TimeDatabaseHelper(app);
        long intervalId = database.insertInterval(new TimeIntervalEntry(0, 5 * DateUtils.MINUTE_IN_MILLIS, "Run", false, 0, 0, 0, "TEXT"));
        database.close();
        long now = System.currentTimeMillis();
        MiBandPreferences settings = MiBandageApp.getSettings();
        settings.setBoolean("pref_time_interval", true);
        settings.setLong("pref_time_interval_time_alert", now + DateUtils.HOUR_IN_MILLIS);
        settings.setLong("pref_time_interval_current_interval_id", intervalId);
        settings.setLong("pref_time_interval_current_time_alert", now);
        settings.setInt("pref_time_interval_repeat", 2);

        send("TIME_INTERVAL");
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.text != null && w.text.contains("Run")) != null, 30000));
    }

    /** J35: syncing the reminders writes a weekly reminder to the band. */
    @Test
    public void reminderSyncedToBand() {
        Calendar start = Calendar.getInstance();
        long timeOfDay = (start.get(Calendar.HOUR_OF_DAY) + 1) % 24 * DateUtils.HOUR_IN_MILLIS;
        TimeDatabaseHelper database = new TimeDatabaseHelper(app);
        database.saveReminder(new TimeReminderEntry(TimeReminderEntry.ReminderType.WEEKLY, true, "Gym",
                TimeReminderEntry.RepeatMode.NONE, timeOfDay, timeOfDay, true, true, true, true, true, true, true, true));
        database.close();

        send("REMINDER_SYNC");
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.text != null && w.text.contains("Gym")) != null, 30000));
    }

    /**
     * J36: while a do-not-disturb window runs, an incoming call is not passed to the band; once the
     * window is deleted, the same call is.
     */
    @Test
    public void callHeldBackDuringDndWindow() {
        MiBandPreferences settings = MiBandageApp.getSettings();
        settings.setBoolean("pref_call", true);
        settings.setBoolean("pref_call_text", true);
        Calendar now = Calendar.getInstance();
        long timeOfDay = now.get(Calendar.HOUR_OF_DAY) * DateUtils.HOUR_IN_MILLIS + now.get(Calendar.MINUTE) * DateUtils.MINUTE_IN_MILLIS;
        TimeDndEntry window = new TimeDndEntry(true, (timeOfDay + DateUtils.DAY_IN_MILLIS - DateUtils.HOUR_IN_MILLIS) % DateUtils.DAY_IN_MILLIS,
                (timeOfDay + DateUtils.HOUR_IN_MILLIS) % DateUtils.DAY_IN_MILLIS, "Night", true, true, true, true, true, true, true);
        TimeDatabaseHelper database = new TimeDatabaseHelper(app);
        database.insertDndPeriod(window);
        database.close();

        // DND_ON as the window list sends it; the job scheduler that runs enqueued work is not
        // under Robolectric, so the job runs here.
        DeviceIntentService.handleAction(app, new Intent("hu.selronia.mibandage.action.DND_ON"));
        assertTrue(settings.getDndInTime());
        ring("+3612345678");
        assertTrue(ServiceRunner.settle(20000));
        assertNull(band.find(w -> w.text != null && w.text.contains("+3612345678")));

        database = new TimeDatabaseHelper(app);
        database.deleteAllDndPeriods();
        database.close();
        DeviceIntentService.handleAction(app, new Intent("hu.selronia.mibandage.action.DND_ON"));
        assertFalse(settings.getDndInTime());
        ring("+3612345678");
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.text != null && w.text.contains("+3612345678")) != null, 30000));
    }

    private void ring(String number) {
        app.sendBroadcast(new Intent(app, AndroidBroadcastReceiver.class).setAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }
}
