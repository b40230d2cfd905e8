/*
 * Drives the reminder screens the way a user would and checks the rows they write. The drawer
 * opens ReminderActivity. addReminder taps the current tab's add button, fills and saves
 * ReminderEditActivity, and hands its result back. The test then reads both reminders from
 * TimeDatabaseHelper by the ids the editor returned. The once reminder gets a date two days ahead
 * through the editor fragment's date result, while the weekly one is saved with no date and no
 * weekdays.
 */
package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import hu.selronia.mibandage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.PrefsHelper;
import unnamed.ReminderEditFragment;
import unnamed.TimeDatabaseHelper;
import unnamed.TimeReminderEntry;

/**
 * A once and a weekly reminder created from ReminderActivity's tabs through
 * ReminderEditActivity land in time.db with their kind.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /** Taps the add button of the current tab and saves the editor it opens; returns the stored id. */
    public static long addReminder(ReminderActivity activity, String type, String title, long dateMillis) {
        // The add button starts the editor for whichever tab is selected, so the type extra
        // checked below follows the tab chosen before this call.
        activity.findViewById(R.id.fab_add_item).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReminderEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(type, edit.getStringExtra("hu.selronia.mibandage.extra.ARGUMENT_TYPE"));

        // setup() runs the editor through its lifecycle, so its fragment and save menu exist
        // before the title is typed.
        ReminderEditActivity editor = Robolectric.buildActivity(ReminderEditActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.entry_title)).setText(title);
        // A zero date skips the picker step, and the editor keeps whatever start it sets by
        // itself; the weekly case relies on this.
        if (dateMillis > 0) {
            ReminderEditFragment input = (ReminderEditFragment) editor.getSupportFragmentManager().findFragmentById(R.id.contentPanel);
            // The picker's reply is handed straight to the fragment as a successful result
            // carrying the chosen time, instead of opening a picker dialog.
            input.onActivityResult(1, Activity.RESULT_OK,
                    new Intent().putExtra("hu.selronia.mibandage.extra.RESULT_DATE_PICKER_VALUE", dateMillis));
        }
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        // ReminderActivity only learns of the save through this result, as it would when the
        // editor finishes.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, result);
        // -1 comes back when the result lacks the id, and the lookups in the test would then find
        // no row.
        return result.getLongExtra("hu.selronia.mibandage.extra.ARGUMENT_ENTRY_ID", -1L);
    }

    @Test
    public void onceAndWeeklyRemindersAreStoredWithTheirKind() {
        Context context = ApplicationProvider.getApplicationContext();
        // Bluetooth is switched on, and a band address with a fresh connection time is stored
        // before MainActivity starts, so the screens start as with a band connected.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PrefsHelper.getDefaultSharedPreferences(context).edit()
                .putString("pref_mi_band_mac_address", "AA:BB:CC:DD:EE:FF")
                .putLong("pref_mi_band_state_connected_last_time", System.currentTimeMillis()).apply();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_reminder, 0);
        // The drawer item only records a started intent; building ReminderActivity from it gives
        // the screen the same extras the drawer passed.
        ReminderActivity activity = Robolectric.buildActivity(ReminderActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Idling lets the tabs and their lists finish posted work before the first tap.
        shadowOf(Looper.getMainLooper()).idle();

        long onceId = addReminder(activity, "ONCE", "Dentist", System.currentTimeMillis() + 2 * DateUtils.DAY_IN_MILLIS);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Tab 1 is the weekly tab, so the next add button starts an editor of type WEEKLY.
        tabs.selectTab(tabs.getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        long weeklyId = addReminder(activity, "WEEKLY", "Gym", 0);

        // A fresh helper reads the rows the editor wrote, and it is closed before the checks run.
        TimeDatabaseHelper database = new TimeDatabaseHelper(context);
        TimeReminderEntry once = database.findReminderById(onceId);
        TimeReminderEntry weekly = database.findReminderById(weeklyId);
        database.close();
        assertEquals(TimeReminderEntry.ReminderType.ONCE, once.getType());
        assertEquals("Dentist", once.getTitle());
        // The date was set two days ahead, so a stored start later than now shows the picked date
        // was kept.
        assertTrue(once.getTimeStart() > System.currentTimeMillis());
        assertEquals(TimeReminderEntry.ReminderType.WEEKLY, weekly.getType());
        assertEquals("Gym", weekly.getTitle());
        // A weekly reminder saved with no weekday chosen rings every day.
        assertTrue(weekly.isDayMonday() && weekly.isDaySunday());
    }
}
