/*
 * Robolectric tests of the backup screen. One restores data from a backup file on external
 * storage, and the other checks a premium-only restore switch for a free user and then for a
 * premium user. Each test grants the storage permissions, marks external storage as mounted and
 * makes AsyncTask run inline. That way every backup or restore step finishes inside the
 * main-looper idle that follows its click. The static helpers create, rename and read a reminder
 * in time.db, and BackupCloudTest uses them too.
 */
package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.CompoundButton;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.PrefsHelper;
import unnamed.StepDatabaseHelper;
import unnamed.StepGoalEntry;
import unnamed.TimeDatabaseHelper;
import unnamed.TimeReminderEntry;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    /**
     * A backup to the file from the backup screen, then a restore from it, brings a lost step goal back
     * and a renamed reminder's name (made in the app, so still in time.db's write-ahead log); the free
     * user's restore keeps the premium categories (settings) switched off.
     */
    @Test
    public void backupToFileAndRestoreFromScreen() {
        MiBandageApp app = ApplicationProvider.getApplicationContext();
        StepDatabaseHelper steps = new StepDatabaseHelper(app);
        // The goal of 12345 is stored before the backup is made, so the backup file contains it.
        steps.insertGoal(new StepGoalEntry(true, 12345));
        steps.close();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs on the calling thread, so the idles after each click are enough for
        // backup and restore to finish.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The reminder is made before the backup screen opens, so it is already in time.db when
        // the backup is written.
        long reminder = makeReminder("Dentist");
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The click on btn_restore writes the backup file; BackupCloudTest reads that file right
        // after the same click.
        activity.findViewById(R.id.btn_restore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The goals are cleared and the reminder renamed after the backup, so only the restore can
        // bring back the old values.
        steps.clearGoals();
        assertTrue(steps.getAllGoals().isEmpty());
        rename(reminder, "Barber");

        // For the free user the settings restore switch starts unchecked.
        assertFalse(((android.widget.CompoundButton) activity.findViewById(R.id.restore_settings)).isChecked());
        activity.findViewById(R.id.restore_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one goal with the old value 12345 shows that the restore refilled the cleared
        // table.
        List<StepGoalEntry> goals = steps.getAllGoals();
        assertEquals(1, goals.size());
        assertEquals(12345, goals.get(0).getValue());
        steps.close();
        // The title is back to Dentist even though time.db held Barber just before the restore.
        assertEquals("Dentist", reminderTitle(reminder));
    }

    /**
     * A free user's flip of a premium-only restore switch (band alarms) is undone and the restore
     * leaves the alarm settings as they are; once premium, the flip stays and the restore brings them back.
     */
    @Test
    public void premiumOnlyRestoreSwitch() {
        MiBandageApp app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The alarm setting is true when the backup is made and false afterwards, so only a
        // restore of the alarm category can turn it back to true.
        MiBandageApp.getSettings().setBoolean("pref_alarm_mi_band", true);
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_restore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MiBandageApp.getSettings().setBoolean("pref_alarm_mi_band", false);

        CompoundButton alarm = activity.findViewById(R.id.restore_alarm);
        alarm.performClick();
        // The free user's click on the premium-only switch is undone, so the switch stays
        // unchecked and the restore skips the alarm settings.
        assertFalse(alarm.isChecked());
        activity.findViewById(R.id.restore_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MiBandageApp.getSettings().getBoolean("pref_alarm_mi_band", false));

        // Once premium is set, the same click leaves the switch checked and the restore brings the
        // setting back to true.
        activity.setPremium(true);
        alarm.performClick();
        activity.findViewById(R.id.restore_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MiBandageApp.getSettings().getBoolean("pref_alarm_mi_band", false));
    }

    /** Makes a reminder on the drawer's reminder screen and leaves the screen; returns its id. */
    static long makeReminder(String title) {
        // Before MainActivity opens, Bluetooth is turned on and a band address is stored with a
        // last-connected time of now. The reminder screen is then reached through the drawer's
        // nav_reminder item and built from the intent MainActivity started.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PrefsHelper.getDefaultSharedPreferences(MiBandageApp.instance).edit()
                .putString("pref_mi_band_mac_address", "AA:BB:CC:DD:EE:FF")
                .putLong("pref_mi_band_state_connected_last_time", System.currentTimeMillis()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_reminder, 0);
        ActivityController<ReminderActivity> screen = Robolectric.buildActivity(ReminderActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        long id = ReminderTest.addReminder(screen.get(), "ONCE", title,
                System.currentTimeMillis() + 2 * DateUtils.DAY_IN_MILLIS);
        // The screen goes through pause, stop and destroy before the id is returned, so its exit
        // lifecycle has run before the caller goes on.
        screen.pause().stop().destroy();
        return id;
    }

    /** Renames the reminder in time.db. */
    static void rename(long id, String title) {
        // Each helper opens its own TimeDatabaseHelper and closes it before returning.
        TimeDatabaseHelper time = new TimeDatabaseHelper(ApplicationProvider.getApplicationContext());
        TimeReminderEntry entry = time.findReminderById(id);
        entry.setTitle(title);
        time.updateReminder(entry);
        time.close();
    }

    /** The reminder's title in time.db. */
    static String reminderTitle(long id) {
        TimeDatabaseHelper time = new TimeDatabaseHelper(ApplicationProvider.getApplicationContext());
        String title = time.findReminderById(id).getTitle();
        time.close();
        return title;
    }
}
