/*
 * Edits one reminder, new or existing, chosen by intent extras: a type name (ONCE by default) and
 * an entry id, where -1 means a new entry. A ReminderEditFragment in contentPanel holds the form.
 * Before the activity reads entry to validate it, save it to the instance state or check for
 * unsaved changes, it calls saveFragmentState so the fragment can save its input. Saving checks
 * the title and the time, writes through TimeDatabaseHelper and returns the stored id with
 * RESULT_OK. Leaving is allowed only when entry still equals its default or its stored record;
 * otherwise a confirmation dialog appears.
 */
package hu.selronia.mibandage.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import hu.selronia.mibandage.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import unnamed.ConfirmLeaveDialogFragment;
import unnamed.DeviceModel;
import unnamed.LayoutUtils;
import unnamed.MiBandSessionState;
import unnamed.ReminderEditFragment;
import unnamed.ThemeAwareBaseActivity;
import unnamed.TimeDatabaseHelper;
import unnamed.TimeReminderEntry;

/**
 * Allows editing a specified {@link TimeReminderEntry}.
 */
public final class ReminderEditActivity extends ThemeAwareBaseActivity {

    public TimeReminderEntry.ReminderType reminderType;
    /**
     * -1 marks a new entry that is not stored yet. It selects the comparison that confirmLeave
     * makes.
     */
    public long entryId;
    public TimeReminderEntry entry;
    public TextInputEditText titleInput;
    /**
     * Used only for new entries. For ONCE it holds the current epoch millis; for WEEKLY it holds
     * millis since midnight from the hour and minute, e.g. 14:30 gives 50,400,000 + 1,800,000 =
     * 52,200,000.
     */
    public long reminderTime;
    public DeviceModel settings;

    public TimeDatabaseHelper database;

    @Override
    public void onBackPressed() {
        // Back goes ahead only when confirmLeave finds nothing unsaved. Otherwise it has already
        // shown the dialog.
        if (confirmLeave()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.activity_reminder_edit);

        getIntent().getBooleanExtra("hu.selronia.mibandage.extra.ARGUMENT_PREMIUM", false);
        database = new TimeDatabaseHelper(this);

        String type = getIntent().getStringExtra("hu.selronia.mibandage.extra.ARGUMENT_TYPE");
        if (type != null) {
            // valueOf throws IllegalArgumentException for a name that is not a ReminderType
            // constant.
            reminderType = TimeReminderEntry.ReminderType.valueOf(type);
        } else {
            reminderType = TimeReminderEntry.ReminderType.ONCE;
        }

        entryId = getIntent().getLongExtra("hu.selronia.mibandage.extra.ARGUMENT_ENTRY_ID", -1);
        if (entryId != -1) {
            // reminderTime is not set on this path; it only feeds the default entries, which apply
            // to new entries alone.
            entry = getDatabase().findReminderById(entryId);
        } else {
            Calendar now = GregorianCalendar.getInstance();
            LayoutUtils.resetFields(now, Calendar.SECOND, Calendar.SECOND, Calendar.MILLISECOND, Calendar.MILLISECOND);

            switch (reminderType) {
                case ONCE:
                    reminderTime = now.getTimeInMillis();

                    break;

                case WEEKLY:
                    long dailyHoursToMillis = TimeUnit.HOURS.toMillis(now.get(Calendar.HOUR_OF_DAY));
                    long dailyMinutesToMillis = TimeUnit.MINUTES.toMillis(now.get(Calendar.MINUTE));
                    reminderTime = dailyMinutesToMillis + dailyHoursToMillis;

                    break;

                default:

                    break;
            }

            // On first creation a fresh default entry is used. After recreation the serialized
            // entry from onSaveInstanceState is restored, and its start time replaces the value
            // computed from the clock.
            if (savedInstanceState == null) {
                entry = createDefaultEntry(reminderType);
            } else {
                entry = (TimeReminderEntry) savedInstanceState.getSerializable("hu.selronia.mibandage.bundle.STATE_REMINDER_ENTRY");
                if (entry != null) {
                    reminderTime = entry.getTimeStart();
                } else {
                    entry = createDefaultEntry(reminderType);
                }
            }
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);

        final String title;

        switch (reminderType) {
            case ONCE:
                title = getString(R.string.hint_reminder_once);
                break;
            case WEEKLY:
                title = getString(R.string.hint_reminder_daily);
                break;
            default:
                title = "";
                break;
        }
        getSupportActionBar().setTitle(title);

        // The fragment is added only when contentPanel holds none, since after recreation the
        // manager restores the existing one. The arguments pass the type name and the id, so it
        // edits the same entry.
        final ReminderEditFragment fragment = (ReminderEditFragment) getSupportFragmentManager().findFragmentById(R.id.contentPanel);
        if (fragment == null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            Fragment instance = new ReminderEditFragment();
            Bundle arguments = new Bundle();
            arguments.putString("hu.selronia.mibandage.extra.ARGUMENT_TYPE", reminderType.name());
            arguments.putLong("hu.selronia.mibandage.extra.ARGUMENT_ENTRY_ID", entryId);
            instance.setArguments(arguments);
            fragmentTransaction.replace(R.id.contentPanel, instance, ReminderEditFragment.class.getSimpleName());

            fragmentTransaction.commit();
        }

        // Limits the title to the device's maximum reminder length. Characters typed beyond it are
        // dropped.
        settings = MiBandSessionState.getBondedDevice(prefs);
        titleInput = (TextInputEditText) findViewById(R.id.entry_title);
        titleInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(settings.getReminderMaxLength())
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only appcompat's MenuBuilder offers setOptionalIconsVisible, so the overflow shows icons
        // only for that menu type.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }

        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_reminder_edit, menu);

        return true;
    }

    @Override
    public void onDestroy() {
        reminderType = null;
        entry = null;
        titleInput = null;
        settings = null;

        if (database != null) {
            database.close();
            database = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean baseResult = true;
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                if (confirmLeave()) {
                    baseResult = super.onOptionsItemSelected(item);
                }

                break;

            case R.id.action_save:
                // Pulls the fragment's input first, then clears earlier errors, so only the
                // problems found in this pass are shown.
                saveFragmentState();
                boolean noError = true;

                final TextInputLayout inputLayout = (TextInputLayout) findViewById(R.id.entry_title_wrapper);
                inputLayout.setErrorEnabled(false);
                inputLayout.setError(null);

                final TextInputLayout onceWrapper = (TextInputLayout) findViewById(R.id.reminder_input_layout_date);
                onceWrapper.setErrorEnabled(false);
                onceWrapper.setError(null);

                final TextInputLayout dateWrapper = (TextInputLayout) findViewById(R.id.reminder_input_layout_date);
                dateWrapper.setErrorEnabled(false);
                dateWrapper.setError(null);

                final TextInputLayout timeWrapper = (TextInputLayout) findViewById(R.id.reminder_input_layout_time_start);
                timeWrapper.setErrorEnabled(false);
                timeWrapper.setError(null);

                if (titleInput.getText().toString().isEmpty()) {
                    inputLayout.setErrorEnabled(true);
                    inputLayout.setError(getString(R.string.error_reminder_title));
                    inputLayout.requestFocus();

                    noError = false;
                }

                switch (entry.getType()) {
                    case ONCE:
                        // A one-time reminder ending at or before now is rejected. If the end time
                        // falls on another day, only the date field shows an error; if it falls
                        // earlier today, both the date and time fields do.
                        if (entry.getTimeEnd() <= System.currentTimeMillis()) {

                            if (!DateUtils.isToday(entry.getTimeEnd())) {
                                onceWrapper.setErrorEnabled(true);
                                onceWrapper.setError(getString(R.string.error_reminder_before));
                            } else {
                                dateWrapper.setErrorEnabled(true);
                                dateWrapper.setError(getString(R.string.error_reminder_date_time_before));

                                timeWrapper.setErrorEnabled(true);
                                timeWrapper.setError(getString(R.string.error_reminder_date_time_before));
                            }

                            noError = false;
                        }
                        break;

                    case WEEKLY:
                        // A weekly reminder with no day chosen is not rejected; all seven days are
                        // selected instead.
                        if (!(entry.isDayMonday() || entry.isDayTuesday() || entry.isDayWednesday() || entry.isDayThursday() || entry.isDayFriday() || entry.isDaySaturday() || entry.isDaySunday())) {
                            entry.setDayMonday(true);
                            entry.setDayTuesday(true);
                            entry.setDayWednesday(true);
                            entry.setDayThursday(true);
                            entry.setDayFriday(true);
                            entry.setDaySaturday(true);
                            entry.setDaySunday(true);
                        }
                        break;

                    default:

                        break;
                }

                // Stores the entry and returns the id saveReminder gives back, so the caller can
                // find the saved row.
                if (noError) {
                    final long reminderId = getDatabase().saveReminder(entry);

                    final Intent result = new Intent();
                    result.putExtra("hu.selronia.mibandage.extra.ARGUMENT_ENTRY_ID", reminderId);
                    setResult(RESULT_OK, result);
                    finish();
                }

                break;

            default:
                baseResult = super.onOptionsItemSelected(item);
                break;
        }

        return baseResult;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the fragment first makes the serialized entry include the latest edits. onCreate
        // reads it back under the same key.
        saveFragmentState();
        outState.putSerializable("hu.selronia.mibandage.bundle.STATE_REMINDER_ENTRY", entry);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reopens the helper that onStop closed. The first start reuses the one onCreate made.
        if (database == null) {
            database = new TimeDatabaseHelper(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Creates the entry that should be saved if not modified by the user
     *
     * @param type The type of the reminder
     *
     * @return The default entry
     */
    public final TimeReminderEntry createDefaultEntry(TimeReminderEntry.ReminderType type) {
        // The start and end times both take reminderTime, the title is empty and the repeat mode
        // is NONE. For example, a new ONCE reminder created at 09:15 starts and ends at that
        // instant. confirmLeave rebuilds this entry and compares it, so these values decide what
        // counts as unchanged.
        long startTime = reminderTime;
        long endTime = reminderTime;

        return new TimeReminderEntry(
                type,
                true,
                "",
                TimeReminderEntry.RepeatMode.NONE,
                startTime,
                endTime,
                true,
                false,
                false,
                false,
                false,
                false,
                false,
                false
        );
    }

    public TimeDatabaseHelper getDatabase() {
        if (database == null) {
            database = new TimeDatabaseHelper(this);
        }

        return database;
    }

    /**
     * Whether the user should be notified before leaving the activity.
     *
     * @return {@code true} iff the activity may be destroyed without the user confirmation.
     */
    public final boolean confirmLeave() {
        saveFragmentState();

        // Returns true when nothing changed, as judged by equals. A new entry is compared with a
        // freshly built default, and an existing one with its stored record. Otherwise it shows at
        // most one leave dialog (request code 103) and returns false, so the caller stays.
        if (entryId == -1) {
            // entry not existing yet
            final TimeReminderEntry defaultEntry = createDefaultEntry(reminderType);
            if (entry.equals(defaultEntry)) {
                return true;
            }
        } else {
            final TimeReminderEntry databaseRecord = getDatabase().findReminderById(entryId);
            if (entry.equals(databaseRecord)) {
                return true;
            }
        }

        if (getSupportFragmentManager().findFragmentByTag(ConfirmLeaveDialogFragment.class.getSimpleName()) == null) {
            final ConfirmLeaveDialogFragment dialogFragment = ConfirmLeaveDialogFragment.newInstance((ReminderEditFragment) getSupportFragmentManager().findFragmentById(R.id.contentPanel), 103);
            dialogFragment.show(getSupportFragmentManager(), ConfirmLeaveDialogFragment.class.getSimpleName());
        }

        return false;
    }

    public final void saveFragmentState() {
        // Does nothing until the fragment is in contentPanel, so entry keeps its last saved
        // values.
        ReminderEditFragment fragment = (ReminderEditFragment) getSupportFragmentManager().findFragmentById(R.id.contentPanel);
        if (fragment != null) {
            fragment.saveInput();
        }
    }
}
