package hu.selronia.mibandage.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import hu.selronia.mibandage.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import unnamed.AlarmEditFragment;
import unnamed.ThemeAwareBaseActivity;
import unnamed.TimeAlarmEntry;
import unnamed.TimeDatabaseHelper;

/**
 * Edits one band alarm clock ({@link TimeAlarmEntry}) in {@link AlarmEditFragment}. Started by
 * MiBandTimeAlarmFragment with ARGUMENT_PREMIUM and, for an existing alarm, ARGUMENT_ENTRY_ID.
 * Saving stores the alarm in time.db and returns its id as ARGUMENT_ENTRY_ID; the list then
 * writes it to the band. Leaving without saving returns RESULT_CANCELED.
 */
public final class TimeEditActivity extends ThemeAwareBaseActivity {

    /**
     * The band holds this many alarm slots (mi_band_alarm_id 0 to 7).
     */
    public static final int BAND_ALARM_SLOTS = 8;

    /**
     * Premium state passed by the list; the editor's premium switches read it.
     */
    public boolean premium;

    /**
     * -1 marks a new alarm not yet in the database.
     */
    public long entryId;

    /**
     * The alarm being edited; AlarmEditFragment writes the user's input into it.
     */
    public TimeAlarmEntry timeEntry;

    public TimeDatabaseHelper database;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_edit);

        premium = getIntent().getBooleanExtra("hu.selronia.mibandage.extra.ARGUMENT_PREMIUM", false);
        entryId = getIntent().getLongExtra("hu.selronia.mibandage.extra.ARGUMENT_ENTRY_ID", -1L);
        database = new TimeDatabaseHelper(this);

        if (savedInstanceState != null) {
            timeEntry = (TimeAlarmEntry) savedInstanceState.getSerializable("hu.selronia.mibandage.bundle.STATE_TIME_ALARM_ENTRY");
        }
        if (timeEntry == null) {
            timeEntry = entryId != -1L ? database.findAlarmById(entryId) : createDefaultEntry();
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.pref_title_time_alarm);

        // The fragment manager restores the editor after recreation.
        if (getSupportFragmentManager().findFragmentById(R.id.contentPanel) == null) {
            Fragment fragment = new AlarmEditFragment();
            Bundle arguments = new Bundle();
            arguments.putLong("hu.selronia.mibandage.extra.ARGUMENT_ENTRY_ID", entryId);
            fragment.setArguments(arguments);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.contentPanel, fragment, AlarmEditFragment.class.getSimpleName());
            transaction.commit();
        }
    }

    /**
     * A new alarm: enabled, at the next full hour, ringing on the band, in the first band slot no
     * stored alarm uses.
     */
    public TimeAlarmEntry createDefaultEntry() {
        Calendar now = GregorianCalendar.getInstance();
        long time = TimeUnit.HOURS.toMillis((now.get(Calendar.HOUR_OF_DAY) + 1) % 24);

        boolean[] used = new boolean[BAND_ALARM_SLOTS];
        for (TimeAlarmEntry alarm : database.getAllAlarms()) {
            if (alarm.getMiBandAlarmId() >= 0 && alarm.getMiBandAlarmId() < BAND_ALARM_SLOTS) {
                used[alarm.getMiBandAlarmId()] = true;
            }
        }
        int slot = 0;
        while (slot < BAND_ALARM_SLOTS - 1 && used[slot]) {
            slot++;
        }

        return new TimeAlarmEntry(true, time, "", TimeAlarmEntry.AlertType.ALARM, slot, false, false,
                false, false, false, false, false, false, false,
                false, TimeAlarmEntry.PreAlarmType.VIBRATION, TimeUnit.MINUTES.toMillis(10), 1, 1, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
        getMenuInflater().inflate(R.menu.menu_reminder_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            case R.id.action_save: {
                AlarmEditFragment fragment = (AlarmEditFragment) getSupportFragmentManager().findFragmentById(R.id.contentPanel);
                if (fragment != null) {
                    fragment.saveSettings();
                }
                long id = database.saveAlarm(timeEntry);

                Intent result = new Intent();
                result.putExtra("hu.selronia.mibandage.extra.ARGUMENT_ENTRY_ID", id);
                setResult(RESULT_OK, result);
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AlarmEditFragment fragment = (AlarmEditFragment) getSupportFragmentManager().findFragmentById(R.id.contentPanel);
        if (fragment != null && fragment.nameEdit != null) {
            fragment.saveSettings();
        }
        outState.putSerializable("hu.selronia.mibandage.bundle.STATE_TIME_ALARM_ENTRY", timeEntry);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        if (database != null) {
            database.close();
            database = null;
        }
        super.onDestroy();
    }
}
