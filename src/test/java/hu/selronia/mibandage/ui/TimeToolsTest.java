/*
 * Tests reach TimeActivity from MainActivity's drawer and work its pages the way a user would:
 * band alarms, laps, the stopwatch and intervals. Rows are seeded through TimeDatabaseHelper
 * before the activity opens, so its pages load them when they are created. Results are read back
 * from the pages' adapters and from new helper instances on time.db. After each click the main
 * looper is idled, so that work the app posts has run before anything is asserted. ViewPager2 tags
 * each page fragment "f" plus its position, which is how pages are found once the pager has been
 * moved to them.
 */
package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.dialog.MiBandTimePickerDialogFragment;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.MiBandTimeAlarmFragment;
import unnamed.PrefsHelper;
import unnamed.TimeAlarmEntry;
import unnamed.TimeDatabaseHelper;
import unnamed.TimeIntervalEntry;
import unnamed.TimeIntervalFragment;
import unnamed.TimeLap;
import unnamed.TimeLapDetailsFragment;
import unnamed.TimeLapListFragment;
import unnamed.TimeStopperFragment;

/**
 * Time tools as a user reaches them: band alarm clocks, the interval page and the
 * stopwatch and its laps on TimeActivity, opened from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeToolsTest {

    /**
     * Application context, set fresh in setUp before every test and shared by the database helpers
     * and preference reads.
     */
    private Context context;

    /**
     * Runs before each test and switches the shadow default Bluetooth adapter on, so code that
     * asks BluetoothAdapter for its state finds it enabled.
     */
    @Before
    public void setUp() {
        // The application context stays the same for the whole test, so a TimeDatabaseHelper built
        // from it opens the same time.db that the activities use.
        context = ApplicationProvider.getApplicationContext();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Runs after every test, including one that stops on a failed assert partway through a
     * stopwatch run.
     */
    @After
    public void stopwatchOff() {
        // The settings outlive the test's app in this JVM, and no service here clears a run.
        MiBandageApp.getSettings().setBoolean("pref_time_stopper", false);
    }

    /**
     * Types a time into the time picker a screen opened (in its keyboard mode) and confirms it. An
     * hour past noon needs the 24-hour clock set before the picker opens.
     */
    public static void pickTime(FragmentActivity activity, int hour, int minute) {
        // The picker dialog is shown through a fragment transaction, and the idle commits that
        // transaction; without it findFragmentByTag returns null and getView throws.
        shadowOf(Looper.getMainLooper()).idle();
        View picker = activity.getSupportFragmentManager().findFragmentByTag(MiBandTimePickerDialogFragment.timePickerTag).getView();
        // The mode button is clicked before any text is typed, because the hour and minute fields
        // used below belong to the keyboard mode.
        picker.findViewById(R.id.material_timepicker_mode_button).performClick();
        ((EditText) picker.findViewById(R.id.material_hour_text_input).findViewById(R.id.material_timepicker_edit_text)).setText(String.valueOf(hour));
        ((EditText) picker.findViewById(R.id.material_minute_text_input).findViewById(R.id.material_timepicker_edit_text)).setText(String.valueOf(minute));
        // OK hands the typed time to the screen that opened the picker, and the idle that follows
        // runs whatever that screen posts, so the caller sees the time already applied.
        picker.findViewById(R.id.material_timepicker_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawer's time item opens TimeActivity, as a user opens it. */
    private TimeActivity openTimeActivity() {
        // setup() takes MainActivity through create, start and resume, so the navigation drawer
        // and its menu exist before they are used.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigationView = main.findViewById(R.id.nav_view);
        // performIdentifierAction fires the same listener that a tap on the item does. Robolectric
        // records the intent this starts instead of launching anything, and getNextStartedActivity
        // takes that intent back.
        navigationView.getMenu().performIdentifierAction(R.id.nav_time, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TimeActivity.class.getName(), started.getComponent().getClassName());
        // TimeActivity is built from the recorded intent, so it gets exactly the extras that the
        // drawer put in.
        TimeActivity activity = Robolectric.buildActivity(TimeActivity.class, started).setup().get();
        // The idle lets ViewPager2 create and attach its first page fragments, so page() can find
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns the first fragment of the given type among those currently added, or null. A page
     * the pager has not created yet is not in that list, so tests move the pager to the page and
     * idle before calling this.
     */
    private <T extends Fragment> T page(TimeActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /**
     * Builds an enabled alarm at 7 × 3,600,000 = 25,200,000 ms, which is 07:00, with the given
     * title. Callers pass a different slot to each alarm they save.
     */
    private static TimeAlarmEntry alarm(String title, int slot) {
        return new TimeAlarmEntry(true, 7 * DateUtils.HOUR_IN_MILLIS, title, TimeAlarmEntry.AlertType.ALARM, slot,
                false, false, false, true, false, false, false, false, false,
                false, TimeAlarmEntry.PreAlarmType.VIBRATION, 60000L, 1, 1, 1);
    }

    /**
     * The add button opens the editor; the saved alarm lands in time.db and in the list. With
     * no band to take it, the list stores it switched off, as the fragment does on a failed write.
     */
    @Test
    public void alarmAddedInEditorIsStoredAndListed() {
        // The last-connected time is stored before openTimeActivity, so the screen finds it when
        // it is created. No band is installed, so saving the alarm to a band still cannot succeed.
        PrefsHelper.getDefaultSharedPreferences(context).edit()
                .putLong("pref_mi_band_state_connected_last_time", System.currentTimeMillis()).apply();
        TimeActivity activity = openTimeActivity();
        MiBandTimeAlarmFragment alarms = page(activity, MiBandTimeAlarmFragment.class);
        assertNotNull(alarms);

        // No alarms are stored yet, so the add button is within the free limit and starts the
        // editor.
        activity.findViewById(R.id.fab).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimeEditActivity.class.getName(), edit.getComponent().getClassName());
        // The default passed here is true, so the check only passes when the extra is actually
        // present and set to false.
        assertFalse(edit.getBooleanExtra("hu.selronia.mibandage.extra.ARGUMENT_PREMIUM", true));

        ActivityController<TimeEditActivity> controller = Robolectric.buildActivity(TimeEditActivity.class, edit).setup();
        TimeEditActivity editor = controller.get();
        // One second of looper time lets the delayed work that the editor posted during setup
        // finish before its fields are typed into.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) editor.findViewById(R.id.alarmname)).setText("Wake up");
        // The check below accepts either Monday or Tuesday for this day button.
        editor.findViewById(R.id.dayButton3).performClick();
        // Saving sets RESULT_OK and puts the new row id in the result intent. The default of -1
        // would show that the extra is missing.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        long id = result.getLongExtra("hu.selronia.mibandage.extra.ARGUMENT_ENTRY_ID", -1L);

        // A new helper reads the row straight from time.db, which proves it was stored there. Each
        // helper is closed once it has been used.
        TimeDatabaseHelper database = new TimeDatabaseHelper(context);
        TimeAlarmEntry stored = database.findAlarmById(id);
        database.close();
        assertEquals("Wake up", stored.getTitle());
        assertEquals(0, stored.getMiBandAlarmId());
        assertTrue(stored.isDayMonday() || stored.isDayTuesday());

        // receiveResult delivers the editor's result to TimeActivity as onActivityResult would,
        // and that is the path the alarm list uses to pick up the new entry.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, result);
        assertEquals(1, alarms.alarmAdapter.getItemCount());
        assertEquals("Wake up", alarms.alarmAdapter.alarmEntries.get(0).getTitle());
        database = new TimeDatabaseHelper(context);
        // The row was saved by the editor, but after the list handled the result it now reads as
        // disabled.
        assertFalse(database.findAlarmById(id).isEnabled());
        database.close();
    }

    /** A free user with two alarms gets no editor for a third. */
    @Test
    public void freeLimitStopsThirdAlarm() {
        // Two alarms already fill the free allowance, and they are saved before the screen opens
        // so that the list loads both.
        TimeDatabaseHelper database = new TimeDatabaseHelper(context);
        database.saveAlarm(alarm("One", 0));
        database.saveAlarm(alarm("Two", 1));
        database.close();
        TimeActivity activity = openTimeActivity();
        assertEquals(2, page(activity, MiBandTimeAlarmFragment.class).alarmAdapter.getItemCount());

        activity.findViewById(R.id.fab).performClick();
        // A null here means the add button started no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The sort menu orders the list by name and keeps the choice. */
    @Test
    public void sortByNameReordersList() {
        // The titles are saved in reverse name order, so finding "Alarm" first after sorting shows
        // the list was actually reordered.
        TimeDatabaseHelper database = new TimeDatabaseHelper(context);
        database.saveAlarm(alarm("Zumba", 0));
        database.saveAlarm(alarm("Alarm", 1));
        database.close();
        TimeActivity activity = openTimeActivity();
        MiBandTimeAlarmFragment alarms = page(activity, MiBandTimeAlarmFragment.class);

        // Clicking the item through the activity sends it to the options menu of the alarm page,
        // which also stores the choice under pref_time_alarm_sort.
        shadowOf(activity).clickMenuItem(R.id.menu_sort_name);
        assertEquals("SORT_NAME_ASC", PrefsHelper.getDefaultSharedPreferences(context).getString("pref_time_alarm_sort", null));
        assertEquals("Alarm", alarms.alarmAdapter.alarmEntries.get(0).getTitle());
        assertEquals("Zumba", alarms.alarmAdapter.alarmEntries.get(1).getTitle());
    }

    /**
     * On the interval page, an interval removed and taken back with the snackbar's undo stands
     * in its old place again, and the total follows the repeats as typed.
     */
    @Test
    public void intervalUndoKeepsPlaceAndTotalFollowsRepeats() {
        // One round is 3 + 1 + 4 = 8 minutes, and Breather sits at position 1, between Squats and
        // Lunges.
        TimeDatabaseHelper database = new TimeDatabaseHelper(context);
        database.insertInterval(new TimeIntervalEntry(0, 3 * DateUtils.MINUTE_IN_MILLIS, "Squats", false, 0, 0, 0, "ALERT_MESSAGE_TEXT"));
        database.insertInterval(new TimeIntervalEntry(0, DateUtils.MINUTE_IN_MILLIS, "Breather", false, 0, 0, 0, "ALERT_MESSAGE_TEXT"));
        database.insertInterval(new TimeIntervalEntry(0, 4 * DateUtils.MINUTE_IN_MILLIS, "Lunges", false, 0, 0, 0, "ALERT_MESSAGE_TEXT"));
        database.close();
        TimeActivity activity = openTimeActivity();
        // Passing false switches pages without scrolling, so a single idle is enough for the
        // interval page, tagged "f4", to be created.
        activity.pager.setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        TimeIntervalFragment intervals = (TimeIntervalFragment) activity.getSupportFragmentManager().findFragmentByTag("f4");

        // A RecyclerView binds its view holders only after it is measured and laid out; without
        // this, findViewHolderForAdapterPosition returns null.
        intervals.recyclerView.measure(0, 0);
        intervals.recyclerView.layout(0, 0, 1000, 2000);
        // Removes Breather, which shifts Lunges up to position 1 until the undo is clicked.
        intervals.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.removeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The snackbar is shown on the activity's views, so its undo button is looked up there
        // rather than in the fragment.
        activity.findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Breather", intervals.adapter.items.get(1).getTitle());
        assertEquals("Lunges", intervals.adapter.items.get(2).getTitle());

        // The total changes as soon as the text is set, with no idle needed. It appears to be one
        // round times repeats plus one: 8 min × (2 + 1) = 24:00.
        intervals.repeatInput.setText("2");
        assertEquals("24:00", intervals.totalText.getText().toString());
    }

    /**
     * A recorded stopwatch run shows as one card on the laps tab; its details list the laps
     * with each lap's length.
     */
    @Test
    public void recordedLapsAreListedWithDetails() {
        // All three rows share this start, so they form one run. Their elapsed totals are 10 s, 25
        // s and 31 s.
        long start = 1_700_000_000_000L;
        TimeDatabaseHelper database = new TimeDatabaseHelper(context);
        database.insertTimeLap(new TimeLap(0, start, start + 10_000, 10_000, 2023, 46, 11, 14, 22, 13, 30));
        database.insertTimeLap(new TimeLap(0, start, start + 25_000, 25_000, 2023, 46, 11, 14, 22, 13, 45));
        database.insertTimeLap(new TimeLap(0, start, start + 31_000, 31_000, 2023, 46, 11, 14, 22, 13, 51));
        database.close();

        TimeActivity activity = openTimeActivity();
        // Position 1 is the laps tab. The pager has to be moved there before page() can find its
        // fragment.
        activity.pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        TimeLapListFragment laps = page(activity, TimeLapListFragment.class);
        // Three rows that share one start are shown together as a single card.
        assertEquals(1, laps.adapter.getItemCount());
        assertEquals(start, laps.adapter.entries.get(0).getTimeStart());

        laps.recyclerView.measure(0, 0);
        laps.recyclerView.layout(0, 0, 1000, 2000);
        // The row is laid out first, as on the interval page, so that its details button exists
        // and can be clicked.
        laps.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.detailsButton).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimeLapDetailsActivity.class.getName(), details.getComponent().getClassName());

        // The details activity is built from the recorded intent, so it gets the run chosen from
        // the list.
        TimeLapDetailsActivity detailsActivity = Robolectric.buildActivity(TimeLapDetailsActivity.class, details).setup().get();
        TimeLapDetailsFragment fragment = (TimeLapDetailsFragment) detailsActivity.getSupportFragmentManager()
                .findFragmentById(R.id.content_container);
        List<TimeLap> listed = fragment.getTimeLapEntries();
        assertEquals(3, listed.size());
        // Each lap's length is its total minus the previous total: 10,000; 25,000 − 10,000 =
        // 15,000; 31,000 − 25,000 = 6,000.
        assertEquals(10_000, listed.get(0).getLapElapsed());
        assertEquals(15_000, listed.get(1).getLapElapsed());
        assertEquals(6_000, listed.get(2).getLapElapsed());
    }

    /**
     * A stopwatch run set, started, lapped and stopped on the stopwatch page shows as a card
     * on the laps page with its two laps (the lap taken and the end).
     */
    @Test
    public void stopwatchRunShowsOnLapsPage() {
        TimeActivity activity = openTimeActivity();
        // Position 3 is the stopwatch page, which ViewPager2 tags "f3".
        activity.pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        TimeStopperFragment stopwatch = (TimeStopperFragment) activity.getSupportFragmentManager().findFragmentByTag("f3");
        // The time button opens the picker, and pickTime then sets it to 1:00.
        stopwatch.timeButton.performClick();
        pickTime(activity, 1, 0);
        // idleFor moves Robolectric's clock forward. The run therefore has a lap at 10 s, stops 5
        // s later on the second start click, and is given 1 s to save.
        stopwatch.startButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        stopwatch.lapButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        stopwatch.startButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Moving back to the laps page makes it list the run that was just stored.
        activity.pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        TimeLapListFragment laps = page(activity, TimeLapListFragment.class);
        assertEquals(1, laps.adapter.getItemCount());
        TimeDatabaseHelper database = new TimeDatabaseHelper(context);
        // The run is stored as two rows under its start time: the lap taken and the end.
        assertEquals(2, database.getTimeLapsByStart(laps.adapter.entries.get(0).getTimeStart()).size());
        database.close();
    }
}
