/*
 * Robolectric tests that seed the app's data (settings values, or a reminder or alarm saved in
 * time.db), create one home-screen widget through the shadow AppWidgetManager and read the texts
 * of the view it draws. Each test then taps the widget's container to check which activity it
 * starts. The context and the shadow manager are shared fields, and each test builds its own
 * widget from them. The text and tap helpers read a TextView by id and return the Intent that the
 * tap recorded.
 */
package hu.selronia.mibandage.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.ReminderActivity;
import hu.selronia.mibandage.ui.StepActivity;
import hu.selronia.mibandage.ui.TimeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

import unnamed.MiBandPreferences;
import unnamed.TimeAlarmEntry;
import unnamed.TimeDatabaseHelper;
import unnamed.TimeReminderEntry;
import unnamed.UiUtils;

/**
 * The activity, reminder and time alarm widgets show the app's data, and a tap opens the
 * screen of that data.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetsTest {
    /**
     * The application context; the widget providers, the databases and the expected strings all
     * use it.
     */
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * Shadow of the platform widget manager; createWidget runs the provider's update, and
     * getViewFor inflates what it drew.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    /** Today's steps and the share of the step goal from the band's last tracker read. */
    @Test
    public void activityWidgetShowsTrackerStepsAndOpensStepScreen() {
        MiBandPreferences settings = MiBandageApp.getSettings();
        settings.setLong("pref_tracker_step", 6000L);
        settings.setLong("pref_tracker_distance", 4200L);
        settings.setInt("pref_step_goal_default_value", 8000);
        // The settings are written before the widget is created, so the provider's first update
        // already reads 6000 steps and the 8000 goal.
        View view = widgets.getViewFor(widgets.createWidget(ActivityWidgetProvider.class, R.layout.widget_activity_small));
        assertEquals(context.getString(R.string.step_details_value_step, 6000L), text(view, R.id.widget_activity_steps));
        // The expected share is 6000 of 8000 steps, which is 0.75, shown as 75 through the
        // value_bpm format.
        assertEquals(context.getString(R.string.value_bpm, 75), text(view, R.id.widget_activity_percent));
        assertEquals(StepActivity.class.getName(), tap(view).getComponent().getClassName());
    }

    /** The next reminder of time.db with its time and title. */
    @Test
    public void reminderWidgetShowsNextReminderAndOpensReminders() {
        // Next full hour as milliseconds since midnight, so the reminder always lies ahead; at
        // 14:30 it gives 15 × 3,600,000 = 54,000,000, and at 23:xx the modulo wraps it to 0.
        long timeOfDay = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24 * DateUtils.HOUR_IN_MILLIS;
        TimeDatabaseHelper database = new TimeDatabaseHelper(context);
        database.saveReminder(new TimeReminderEntry(TimeReminderEntry.ReminderType.WEEKLY, true, "Gym",
                TimeReminderEntry.RepeatMode.NONE, timeOfDay, timeOfDay, true, true, true, true, true, true, true, true));
        // The expected time comes from the helper's own findNextReminder, read before close; index
        // 1 holds the timestamp that the widget should format.
        Object[] next = database.findNextReminder();
        database.close();
        View view = widgets.getViewFor(widgets.createWidget(ReminderWidgetProvider.class, R.layout.widget_reminder_small));
        assertEquals("Gym", text(view, R.id.widget_reminder_email));
        assertEquals(UiUtils.formatDateTime(context, (Long) next[1]), text(view, R.id.widget_reminder_timestamp));
        assertEquals(ReminderActivity.class.getName(), tap(view).getComponent().getClassName());
    }

    /** The enabled band alarm that rings next, with its time and title. */
    @Test
    public void timeAlarmWidgetShowsNextAlarmAndOpensTimeScreen() {
        TimeDatabaseHelper database = new TimeDatabaseHelper(context);
        TimeAlarmEntry alarm = new TimeAlarmEntry(true, 7 * DateUtils.HOUR_IN_MILLIS, "Work", TimeAlarmEntry.AlertType.ALARM, 3,
                false, true, true, true, true, true, true, true, false,
                false, TimeAlarmEntry.PreAlarmType.VIBRATION, 60000L, 1, 1, 1);
        database.saveAlarm(alarm);
        database.close();
        View view = widgets.getViewFor(widgets.createWidget(TimeAlarmWidgetProvider.class, R.layout.widget_time_alarm));
        assertEquals("Work", text(view, R.id.widget_time_alarm_title));
        // The expectation reuses UiUtils.getNextAlarmTime, so the test does not depend on the
        // current clock; the alarm is set for 07:00, which is 7 × 3,600,000 ms.
        assertEquals(UiUtils.formatDateTime(context, UiUtils.getNextAlarmTime(alarm)), text(view, R.id.widget_time_alarm_time));
        assertEquals(TimeActivity.class.getName(), tap(view).getComponent().getClassName());
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the widget and returns the activity it started. */
    private Intent tap(View view) {
        // A click on widget_container fires the PendingIntent the provider set, and Robolectric
        // records the activity it starts.
        view.findViewById(R.id.widget_container).performClick();
        // Takes the oldest recorded activity start off the queue; it is null when the tap started
        // none, and then the caller's getComponent throws.
        return shadowOf(ApplicationProvider.<Application>getApplicationContext()).getNextStartedActivity();
    }
}
