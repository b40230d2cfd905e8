package hu.selronia.mibandage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.QueuedWork;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import hu.selronia.mibandage.ui.DnDActivity;
import hu.selronia.mibandage.ui.MainActivity;
import hu.selronia.mibandage.ui.ReminderActivity;
import hu.selronia.mibandage.ui.ReminderEditActivity;
import hu.selronia.mibandage.ui.ReminderTest;
import hu.selronia.mibandage.ui.StepActivity;
import hu.selronia.mibandage.ui.TimeActivity;
import hu.selronia.mibandage.ui.TimeToolsTest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import unnamed.AlarmListFragment;
import unnamed.BandCharacteristic;
import unnamed.BandConnection;
import unnamed.BandSettingsFragment;
import unnamed.MiBandPreferences;
import unnamed.MiBandTimeAlarmFragment;
import unnamed.StepGoalFragment;
import unnamed.TimeAlarmEntry;
import unnamed.TimeDatabaseHelper;
import unnamed.TimeDndEntry;
import unnamed.TimeIntervalEntry;
import unnamed.TimeIntervalFragment;
import unnamed.TimeReminderEntry;
import unnamed.TimeStopperFragment;

/**
 * The time tools reach the stand-in band: alarm clocks, the timer, the interval timer
 * and reminders, each started by the action the app's own alarms and screens send.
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
        // The band's work the test started (every reminder slot, retries) ends before the band goes.
        ServiceRunner.settle(120000);
        // The settings outlive the test's app in this JVM: the timers and call alerts go off.
        MiBandPreferences settings = MiBandageApp.getSettings();
        settings.setBoolean("pref_time_timer", false);
        settings.setBoolean("pref_time_stopper", false);
        settings.setLong("pref_time_timer_time_alert", 0L);
        MiBandIntentService.clearTimeAlarm2(app, settings, false);
        settings.setBoolean("pref_call", false);
        settings.setBoolean("pref_call_text", false);
        settings.setBoolean("pref_dnd_in_time", false);
        BandConnection.disconnect();
        band.shutdown();
    }

    /** TimeActivity on the given page. */
    private TimeActivity timePage(int position) {
        TimeActivity activity = Robolectric.buildActivity(TimeActivity.class).setup().get();
        activity.pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** On the timer page the user sets 25 minutes and starts: the band shows the timer's end. */
    @Test
    public void timerSetAndStartedOnItsPage() {
        TimeActivity activity = timePage(2);
        TimeStopperFragment timer = (TimeStopperFragment) activity.getSupportFragmentManager().findFragmentByTag("f2");
        timer.timeButton.performClick();
        TimeToolsTest.pickTime(activity, 0, 25);
        timer.startButton.performClick();

        MiBandPreferences settings = MiBandageApp.getSettings();
        assertEquals(25 * DateUtils.MINUTE_IN_MILLIS, settings.getTimeTimerTime());
        String end = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(settings.getTimeTimerTimeAlert()));
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.text != null && w.text.contains(end)) != null, 30000));
    }

    /**
     * On the interval page the user adds a 5-minute interval "Plank" and starts it with two
     * repeats: the band shows the run, and the interval's alarm sends the next round to the band.
     */
    @Test
    public void intervalAddedAndStartedOnItsPage() throws Exception {
        TimeActivity activity = timePage(4);
        TimeIntervalFragment intervals = (TimeIntervalFragment) activity.getSupportFragmentManager().findFragmentByTag("f4");
        intervals.titleInput.setText("Plank");
        activity.findViewById(R.id.fab).performClick();
        TimeToolsTest.pickTime(activity, 0, 5);
        intervals.repeatInput.setText("2");
        intervals.startButton.performClick();
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.text != null && w.text.contains(app.getString(R.string.time_alarm_title))) != null, 30000));

        // The page armed the interval's alarm through its own context's alarm manager.
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.text != null && w.text.contains("2/3, Plank")) != null, 30000));
    }

    /**
     * Three intervals of different lengths, two rounds, started on the interval page: each
     * interval alarm, fired at its time, names the next interval on the band, round 1 then round 2;
     * the alarm at the end of the second round's last interval rings the bell and arms no other; the
     * page, left and shown again, says Start, and a tap starts a new run.
     */
    @Test
    public void intervalsRunInOrderOverTwoRounds() throws Exception {
        // Lengths of seconds (the page's picker takes minutes), as the app's clock runs in real time.
        TimeDatabaseHelper database = new TimeDatabaseHelper(app);
        database.insertInterval(new TimeIntervalEntry(0, 6000L, "Squats", false, 0, 0, 0, "ALERT_MESSAGE_TEXT"));
        database.insertInterval(new TimeIntervalEntry(0, 2000L, "Breather", false, 0, 0, 0, "ALERT_MESSAGE_TEXT"));
        database.insertInterval(new TimeIntervalEntry(0, 8000L, "Lunges", false, 0, 0, 0, "ALERT_MESSAGE_TEXT"));
        database.close();
        TimeActivity activity = timePage(4);
        TimeIntervalFragment intervals = (TimeIntervalFragment) activity.getSupportFragmentManager().findFragmentByTag("f4");
        intervals.repeatInput.setText("1");
        intervals.startButton.performClick();

        // The page arms the first alarm through its own context, the ring's service the next ones.
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        for (String alert : new String[] {"1/2, Breather", "1/2, Lunges", "2/2, Squats", "2/2, Breather", "2/2, Lunges"}) {
            fireAtItsTime(alarms);
            assertTrue(alert, ServiceRunner.runUntil(() -> band.find(w -> w.text != null && w.text.contains(alert)) != null, 30000));
            alarms = (AlarmManager) ServiceRunner.service(ForegroundIntentService.class).getSystemService(Context.ALARM_SERVICE);
        }
        assertNull(band.find(w -> w.is(BandCharacteristic.ALERT_BELL)));
        fireAtItsTime(alarms);
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.is(BandCharacteristic.ALERT_BELL)) != null, 30000));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // the page left and shown again offers a new run
        activity.pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        activity.pager.setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Start", intervals.startButton.getText().toString());
        intervals.startButton.performClick();
        assertTrue(MiBandageApp.getSettings().getTimeInterval());
    }

    /** Waits for the next alarm the manager holds and for its time, and fires it as the system does. */
    static void fireAtItsTime(AlarmManager alarms) throws Exception {
        assertTrue(ServiceRunner.runUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null, 30000));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(ServiceRunner.runUntil(() -> System.currentTimeMillis() >= alarm.triggerAtTime, 30000));
        alarm.operation.send();
    }

    /**
     * A do-not-disturb window switched on in the window list holds an incoming call back from
     * the band; once the alarm the app armed for the window's end has gone off, the same call
     * reaches the band.
     */
    @Test
    public void callHeldBackDuringDndWindow() throws Exception {
        MiBandPreferences settings = MiBandageApp.getSettings();
        settings.setBoolean("pref_call", true);
        settings.setBoolean("pref_call_text", true);
        // A stored window, switched off, that began an hour ago and ends in ten seconds.
        Calendar now = Calendar.getInstance();
        long timeOfDay = now.get(Calendar.HOUR_OF_DAY) * DateUtils.HOUR_IN_MILLIS + now.get(Calendar.MINUTE) * DateUtils.MINUTE_IN_MILLIS
                + now.get(Calendar.SECOND) * DateUtils.SECOND_IN_MILLIS + now.get(Calendar.MILLISECOND);
        TimeDndEntry window = new TimeDndEntry(false, (timeOfDay + DateUtils.DAY_IN_MILLIS - DateUtils.HOUR_IN_MILLIS) % DateUtils.DAY_IN_MILLIS,
                (timeOfDay + 10 * DateUtils.SECOND_IN_MILLIS) % DateUtils.DAY_IN_MILLIS, "Night", true, true, true, true, true, true, true);
        TimeDatabaseHelper database = new TimeDatabaseHelper(app);
        database.insertDndPeriod(window);
        database.close();
        // the system's job scheduler runs the work the app gives DeviceIntentService
        QueuedWork.take(app, DeviceIntentService.class);

        DnDActivity activity = Robolectric.buildActivity(DnDActivity.class).setup().get();
        AlarmListFragment list = (AlarmListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        shadowOf(Looper.getMainLooper()).idle();
        list.recyclerView.measure(0, 0);
        list.recyclerView.layout(0, 0, 1000, 3000);
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.enabledSwitch).performClick();
        assertTrue(ServiceRunner.runUntil(settings::getDndInTime, 20000));
        ring("+3612345678");
        assertTrue(ServiceRunner.settle(20000));
        assertNull(band.find(w -> w.text != null && w.text.contains("+3612345678")));

        fireAtItsTime((AlarmManager) ServiceRunner.service(DeviceIntentService.class).getSystemService(Context.ALARM_SERVICE));
        assertTrue(ServiceRunner.runUntil(() -> !settings.getDndInTime(), 20000));
        ring("+3612345678");
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.text != null && w.text.contains("+3612345678")) != null, 30000));
    }

    private void ring(String number) {
        app.sendBroadcast(new Intent(app, AndroidBroadcastReceiver.class).setAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /**
     * A weekly reminder saved in the editor ("Water the ferns", Tuesday and Friday at 18:05,
     * no custom range) takes one band reminder.
     */
    @Test
    public void weeklyReminderFromEditorTakesOneBandReminder() {
        ReminderActivity activity = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.selectTab(tabs.getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.fab_add_item).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        ReminderEditActivity editor = Robolectric.buildActivity(ReminderEditActivity.class, edit).setup().get();
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        editor.findViewById(R.id.reminder_input_edit_time_start).performClick();
        TimeToolsTest.pickTime(editor, 18, 5);
        editor.findViewById(R.id.reminder_input_toggle_weekday_3).performClick();
        editor.findViewById(R.id.reminder_input_toggle_weekday_6).performClick();
        ((EditText) editor.findViewById(R.id.entry_title)).setText("Water the ferns");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        Intent result = shadowOf(editor).getResultIntent();
        TimeDatabaseHelper database = new TimeDatabaseHelper(app);
        TimeReminderEntry saved = database.findReminderById(result.getLongExtra("hu.selronia.mibandage.extra.ARGUMENT_ENTRY_ID", -1L));
        database.close();
        assertEquals(18 * DateUtils.HOUR_IN_MILLIS + 5 * DateUtils.MINUTE_IN_MILLIS, saved.getTimeStart());
        assertTrue(saved.isDayTuesday() && saved.isDayFriday() && !saved.isDayMonday());

        band.received.clear();
        shadowOf(activity).receiveResult(edit, shadowOf(editor).getResultCode(), result);
        assertTrue(ServiceRunner.settle(30000));
        synchronized (band.received) {
            assertEquals(1, band.received.stream().filter(w -> w.text != null && w.text.contains("Water the ferns")).count());
        }
    }

    /**
     * With the band in range, a reminder saved on its page, a second one added, a
     * band alarm deleted on the alarm page and the default step goal saved each reach the band over
     * the link the app keeps; the band never leaves and the band page shows it connected.
     */
    @Test
    public void bandStaysLinkedThroughRemindersAlarmAndGoal() {
        TimeDatabaseHelper database = new TimeDatabaseHelper(app);
        database.saveAlarm(new TimeAlarmEntry(true, 7 * DateUtils.HOUR_IN_MILLIS, "Work", TimeAlarmEntry.AlertType.ALARM, 3,
                false, false, false, true, false, false, false, false, false,
                false, TimeAlarmEntry.PreAlarmType.VIBRATION, 60000L, 1, 1, 1));
        database.close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BandSettingsFragment page = (BandSettingsFragment) main.getSupportFragmentManager()
                .findFragmentByTag(BandSettingsFragment.class.getSimpleName());
        band.setInRange(true);
        assertTrue(ServiceRunner.runUntil(() -> band.isConnected() && "Connected".equals(page.views.connectionText.getText().toString()), 60000));
        int links = band.connections();

        ReminderActivity reminders = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        TabLayout tabs = reminders.findViewById(R.id.tab_layout);
        tabs.selectTab(tabs.getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        ReminderTest.addReminder(reminders, "WEEKLY", "Gym", 0);
        assertTrue(ServiceRunner.settle(30000));
        ServiceRunner.run(1300);
        ReminderTest.addReminder(reminders, "WEEKLY", "Swim", 0);
        assertTrue(ServiceRunner.settle(30000));
        assertTrue(band.find(w -> w.text != null && w.text.contains("Swim")) != null);

        TimeActivity time = Robolectric.buildActivity(TimeActivity.class).setup().get();
        assertTrue(ServiceRunner.settle(60000));
        MiBandTimeAlarmFragment alarms = (MiBandTimeAlarmFragment) time.getSupportFragmentManager().findFragmentByTag("f0");
        alarms.alarmList.measure(1080, 6000);
        alarms.alarmList.layout(0, 0, 1080, 6000);
        band.received.clear();
        alarms.alarmList.getChildAt(0).findViewById(R.id.button_time_alarm_test).performClick();
        assertEquals(0, alarms.alarmAdapter.getItemCount());
        assertTrue(band.find(w -> BandCharacteristic.TIME_ALARMS_SET.getUuid().equals(w.channel.uuid)
                && w.bytes[1] == BandCharacteristic.TIME_ALARMS_SET.getValue()[1] + 3) != null);

        StepActivity step = Robolectric.buildActivity(StepActivity.class).setup().get();
        ((TabLayout) step.findViewById(R.id.step_tabLayout)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        step.findViewById(R.id.step_goal_default).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StepGoalFragment.StepGoalDialogFragment dialog = (StepGoalFragment.StepGoalDialogFragment)
                step.getSupportFragmentManager().findFragmentByTag("StepGoalDialogFragment");
        dialog.goalValueInput.setText("9000");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(band.find(w -> BandCharacteristic.GOAL.getUuid().equals(w.channel.uuid)
                && w.bytes[0] == BandCharacteristic.GOAL.getValue()[0] && (w.bytes[3] & 0xFF | (w.bytes[4] & 0xFF) << 8) == 9000) != null);

        assertEquals(links, band.connections());
        assertTrue(band.isConnected());
        assertTrue(ServiceRunner.runUntil(() -> "Connected".equals(page.views.connectionText.getText().toString()), 5000));
    }
}
