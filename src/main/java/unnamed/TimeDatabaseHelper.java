/*
 * Keeps stopwatch laps, alarms, interval timers, do-not-disturb periods, reminders and a list of
 * calendar IDs in one SQLite file, opened through the androidx SupportSQLite helper. The
 * constructor builds the open helper with this object as its callback. The helper therefore calls
 * onCreate for a new file, or onUpgrade when the stored schema version is below 8. Each public
 * method takes a readable or writable database from the shared helper in db, runs one query or
 * write, and maps rows to or from entry objects column by column. Batch inserts wrap their loop in
 * a transaction, while single-row methods write one statement at a time. Read methods open a
 * cursor, walk it from the first row and close it before returning.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.collection.ArraySet;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import hu.selronia.mibandage.MiBandageApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import unnamed.TimeAlarmEntry.AlertType;
import unnamed.TimeAlarmEntry.PreAlarmType;
import unnamed.TimeReminderEntry.ReminderType;
import unnamed.TimeReminderEntry.RepeatMode;

/**
 * Extends the helper callback so that schema creation and upgrades sit next to the data access
 * methods. It implements AutoCloseable so it can be used in try-with-resources, where close
 * releases the underlying helper.
 */
public class TimeDatabaseHelper extends SupportSQLiteOpenHelper.Callback implements AutoCloseable {

    /**
     * The open helper that every method goes through. It is created once in the constructor and
     * opens the file only on the first getReadableDatabase or getWritableDatabase call. Because
     * the field is public, code outside this class can also reach it directly.
     */
    public SupportSQLiteOpenHelper db;

    public TimeDatabaseHelper(final Context context) {
        // Schema version 8. On opening, the helper compares this value with the version stored in
        // the file. It calls onCreate when no version is stored and onUpgrade when the stored one
        // is lower. The case labels in onUpgrade run from 1 through 7.
        super(8);

        // Fails at once with a clear message instead of handing a null context to the
        // configuration builder.
        if (context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }

        // noBackupDirectory(false) keeps the file in the app's regular database directory rather
        // than the no-backup one.
        final SupportSQLiteOpenHelper.Configuration params = SupportSQLiteOpenHelper.Configuration.builder(context)
                .name("time.db").callback(this).noBackupDirectory(false).build();
        // Passing this object as the callback routes schema creation and upgrades to the methods
        // below. The name makes the data live in the file "time.db".
        this.db = new FrameworkSQLiteOpenHelperFactory().create(params);
        // Write-ahead logging lets reads go on while a write transaction is open. It works
        // together with the beginTransactionNonExclusive calls in the batch inserts.
        this.db.setWriteAheadLoggingEnabled(true);
    }

    @Override
    public synchronized void close() {
        db.close();
    }

    /**
     * Builds the full version-8 schema in one pass for a new file. It must stay equal to what
     * onUpgrade produces from any older version, so a column added here also needs a matching step
     * at the end of onUpgrade.
     */
    @Override
    public void onCreate(SupportSQLiteDatabase sqLiteDatabase) {

        SupportSQLiteDatabase db = sqLiteDatabase;

        // One row per lap. getTimeLapsByStart groups laps by time_start, and time_lap orders the
        // laps within a group. The date-part columns are stored exactly as the TimeLap object
        // gives them and are never derived in SQL.
        db.execSQL("CREATE TABLE time_lap (" +
                "_id INTEGER PRIMARY KEY, " +
                "time_start INTEGER NOT NULL, " +
                "time_lap INTEGER NOT NULL, " +
                "time_lap_elapsed INTEGER NOT NULL, " +
                "year INTEGER NOT NULL, " +
                "week INTEGER NOT NULL, " +
                "month INTEGER NOT NULL, " +
                "day INTEGER NOT NULL, " +
                "hour INTEGER NOT NULL, " +
                "minute INTEGER NOT NULL, " +
                "second INTEGER NOT NULL)");

        // The leading column time_start serves the equality lookup in getTimeLapsByStart and the
        // time_start ordering in getAllTimeLaps.
        db.execSQL("CREATE INDEX time_ix_1 ON time_lap (time_start, time_lap, time_lap_elapsed)");

        // alert and pre_alarm_type hold enum names written with name() and read back with valueOf,
        // so renaming an enum constant makes older rows fail to load. mi_band_alarm_id is UNIQUE,
        // so an insert or update that repeats an existing value is aborted. The three
        // pre_vibration columns are the only nullable ones.
        db.execSQL("CREATE TABLE time_alarm (" +
                "_id INTEGER PRIMARY KEY, " +
                "enabled INTEGER NOT NULL, " +
                "time INTEGER NOT NULL, " +
                "title TEXT NOT NULL, " +
                "alert TEXT NOT NULL, " +
                "mi_band_alarm_id INTEGER UNIQUE NOT NULL, " +
                "show_message INTEGER NOT NULL, " +
                "enable_bluetooth INTEGER NOT NULL, " +
                "day_sunday INTEGER NOT NULL, " +
                "day_monday INTEGER NOT NULL, " +
                "day_tuesday INTEGER NOT NULL, " +
                "day_wednesday INTEGER NOT NULL, " +
                "day_thursday INTEGER NOT NULL, " +
                "day_friday INTEGER NOT NULL, " +
                "day_saturday INTEGER NOT NULL, " +
                "pre_alarm INTEGER NOT NULL, " +
                "pre_alarm_type TEXT NOT NULL, " +
                "pre_alarm_interval INTEGER NOT NULL, " +
                "pre_vibration_intensity_1 INTEGER, " +
                "pre_vibration_pause_1 INTEGER, " +
                "pre_vibration_times INTEGER" +
                ")");

        // The defaults (vibration 1, intensity 500, pause 700, times 1) take effect only when a
        // write leaves the column out. The insert and update methods here always supply every
        // column. alert is the only nullable column and is read back as a plain string, not an
        // enum.
        db.execSQL("CREATE TABLE time_interval (" +
                "_id INTEGER PRIMARY KEY, " +
                "time INTEGER NOT NULL, " +
                "title TEXT NOT NULL, " +
                "vibration INTEGER NOT NULL DEFAULT 1, " +
                "vibration_intensity INTEGER NOT NULL DEFAULT 500, " +
                "vibration_pause INTEGER NOT NULL DEFAULT 700, " +
                "vibration_times INTEGER NOT NULL DEFAULT 1, " +
                "alert TEXT" +
                ")");

        // Each row holds a start value, an end value and seven weekday flags. Like all booleans in
        // this file, the flags are stored as INTEGER 1 or 0 and read back with != 0.
        db.execSQL("CREATE TABLE time_dnd (" +
                "_id INTEGER PRIMARY KEY, " +
                "enabled INTEGER NOT NULL, " +
                "time_start INTEGER NOT NULL, " +
                "time_end INTEGER NOT NULL, " +
                "title TEXT NOT NULL, " +
                "day_sunday INTEGER NOT NULL, " +
                "day_monday INTEGER NOT NULL, " +
                "day_tuesday INTEGER NOT NULL, " +
                "day_wednesday INTEGER NOT NULL, " +
                "day_thursday INTEGER NOT NULL, " +
                "day_friday INTEGER NOT NULL, " +
                "day_saturday INTEGER NOT NULL" +
                ")");

        // mi_band_ids holds a comma-separated list of integer IDs as text, for example "3,5".
        // getAvailableBandIds and findReminderContainingBandId split this list on commas.
        // deleteRemindersByBandId and findReminderByBandId compare the whole text. type and repeat
        // hold enum names, and calendar_id is the one nullable column.
        db.execSQL("CREATE TABLE time_reminder (" +
                "_id INTEGER PRIMARY KEY, " +
                "mi_band_ids TEXT NOT NULL, " +
                "type TEXT NOT NULL, " +
                "enabled INTEGER NOT NULL, " +
                "title TEXT NOT NULL, " +
                "repeat TEXT NOT NULL, " +
                "repeat_interval INTEGER NOT NULL, " +
                "time_start INTEGER NOT NULL, " +
                "time_end INTEGER NOT NULL, " +
                "notification INTEGER NOT NULL, " +
                "calendar_id INTEGER, " +
                "day_sunday INTEGER NOT NULL, " +
                "day_monday INTEGER NOT NULL, " +
                "day_tuesday INTEGER NOT NULL, " +
                "day_wednesday INTEGER NOT NULL, " +
                "day_thursday INTEGER NOT NULL, " +
                "day_friday INTEGER NOT NULL, " +
                "day_saturday INTEGER NOT NULL" +
                ")");

        // Matches the frequent pattern of filtering on enabled = 1 and ordering by time_start,
        // used by findNextReminder and getActiveReminders.
        db.execSQL("CREATE INDEX reminder_ix_1 ON time_reminder (enabled, time_start)");

        // Holds only IDs. insertCalendars writes each entry's own ID into _id, so these values
        // come from the entries rather than being assigned by SQLite.
        db.execSQL("CREATE TABLE time_calendar (_id INTEGER PRIMARY KEY)");
    }

    /**
     * Brings an older file up to version 8 by running every step from the stored version onward.
     * The cases have no break, so control falls through from the matching case to the end. For
     * example, oldVersion 5 runs case 5 (the reminder table and its index), case 6 (a preference
     * only) and case 7 (calendar_id and time_calendar). newVersion is never consulted.
     */
    @Override
    public void onUpgrade(SupportSQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        SupportSQLiteDatabase db = sqLiteDatabase;

        switch (oldVersion) {
            // Version-1 files have no time_alarm. This creates it with the same columns onCreate
            // uses, then falls through to create the later tables.
            case 1:
                db.execSQL("CREATE TABLE time_alarm (" +
                        "_id INTEGER PRIMARY KEY, " +
                        "enabled INTEGER NOT NULL, " +
                        "time INTEGER NOT NULL, " +
                        "title TEXT NOT NULL, " +
                        "alert TEXT NOT NULL, " +
                        "mi_band_alarm_id INTEGER UNIQUE NOT NULL, " +
                        "show_message INTEGER NOT NULL, " +
                        "enable_bluetooth INTEGER NOT NULL, " +
                        "day_sunday INTEGER NOT NULL, " +
                        "day_monday INTEGER NOT NULL, " +
                        "day_tuesday INTEGER NOT NULL, " +
                        "day_wednesday INTEGER NOT NULL, " +
                        "day_thursday INTEGER NOT NULL, " +
                        "day_friday INTEGER NOT NULL, " +
                        "day_saturday INTEGER NOT NULL, " +
                        "pre_alarm INTEGER NOT NULL, " +
                        "pre_alarm_type TEXT NOT NULL, " +
                        "pre_alarm_interval INTEGER NOT NULL, " +
                        "pre_vibration_intensity_1 INTEGER, " +
                        "pre_vibration_pause_1 INTEGER, " +
                        "pre_vibration_times INTEGER" +
                        ")");
            // When reached from case 1 or 2, this creates time_interval with vibration and alert
            // already present. The column additions in case 3 then meet existing columns.
            case 2:
                db.execSQL("CREATE TABLE time_interval (" +
                        "_id INTEGER PRIMARY KEY, " +
                        "time INTEGER NOT NULL, " +
                        "title TEXT NOT NULL, " +
                        "vibration INTEGER NOT NULL DEFAULT 1, " +
                        "vibration_intensity INTEGER NOT NULL DEFAULT 500, " +
                        "vibration_pause INTEGER NOT NULL DEFAULT 700, " +
                        "vibration_times INTEGER NOT NULL DEFAULT 1, " +
                        "alert TEXT" +
                        ")");
            case 3:
                // Adds the two columns to a version-3 time_interval. If the first ALTER throws
                // because the column already exists, the UPDATE and the second ALTER are skipped
                // too. The exception is swallowed and the chain continues with case 4.
                try {
                    db.execSQL("ALTER TABLE time_interval ADD COLUMN vibration INTEGER NOT NULL DEFAULT 1");
                    // Sets vibration to 1 on every existing row, the same value as the column
                    // default.
                    db.execSQL("UPDATE time_interval SET vibration = ?", new String[] {"1"});
                    db.execSQL("ALTER TABLE time_interval ADD COLUMN alert TEXT");
                } catch (SQLException e) {
                }
            case 4:
                // Swallowing SQLException lets the chain continue when time_dnd already exists.
                try {
                    db.execSQL("CREATE TABLE time_dnd (" +
                            "_id INTEGER PRIMARY KEY, " +
                            "enabled INTEGER NOT NULL, " +
                            "time_start INTEGER NOT NULL, " +
                            "time_end INTEGER NOT NULL, " +
                            "title TEXT NOT NULL, " +
                            "day_sunday INTEGER NOT NULL, " +
                            "day_monday INTEGER NOT NULL, " +
                            "day_tuesday INTEGER NOT NULL, " +
                            "day_wednesday INTEGER NOT NULL, " +
                            "day_thursday INTEGER NOT NULL, " +
                            "day_friday INTEGER NOT NULL, " +
                            "day_saturday INTEGER NOT NULL" +
                            ")");
                } catch (SQLException e) {
                }
            case 5:
                // Creates the reminder table with calendar_id already included. For files older
                // than version 6, the ALTER in case 7 therefore throws on the existing column and
                // only logs.
                try {
                    db.execSQL("CREATE TABLE time_reminder (" +
                            "_id INTEGER PRIMARY KEY, " +
                            "mi_band_ids TEXT NOT NULL, " +
                            "type TEXT NOT NULL, " +
                            "enabled INTEGER NOT NULL, " +
                            "title TEXT NOT NULL, " +
                            "repeat TEXT NOT NULL, " +
                            "repeat_interval INTEGER NOT NULL, " +
                            "time_start INTEGER NOT NULL, " +
                            "time_end INTEGER NOT NULL, " +
                            "notification INTEGER NOT NULL, " +
                            "calendar_id INTEGER, " +
                            "day_sunday INTEGER NOT NULL, " +
                            "day_monday INTEGER NOT NULL, " +
                            "day_tuesday INTEGER NOT NULL, " +
                            "day_wednesday INTEGER NOT NULL, " +
                            "day_thursday INTEGER NOT NULL, " +
                            "day_friday INTEGER NOT NULL, " +
                            "day_saturday INTEGER NOT NULL" +
                            ")");

                    db.execSQL("CREATE INDEX reminder_ix_1 ON time_reminder (enabled, time_start)");
                } catch (SQLException e) {
                }
            case 6:
                // This step adjusts a stored preference based on the bonded device model and
                // touches no table. Any exception is caught here, not just SQLException, so case 7
                // still runs if reading the settings or the device fails.
                try {
                    MiBandPreferences settings = MiBandageApp.getSettings();
                    DeviceModel deviceModel = MiBandSessionState.getBondedDevice(MiBandageApp.getServicePreferences(MiBandageApp.instance));
                    // Device models are told apart by their ordinal
                    switch (deviceModel.ordinal()) {
                        case 0:
                        case 1:
                        case 2:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            // For these ordinals the preference is always overwritten with the
                            // model's value, replacing any value stored before.
                            settings.setString("pref_text_conversion_excluded", deviceModel.getConversionExcluded());
                            break;
                        case 3:
                        case 4:
                            // For ordinals 3 and 4, an existing value is kept, and the model's
                            // value is written only when the key is missing. All other ordinals
                            // leave the preference unchanged.
                            if (!settings.hasKey("pref_text_conversion_excluded")) {
                                settings.setString("pref_text_conversion_excluded", deviceModel.getConversionExcluded());
                            }
                            break;
                    }
                } catch (Exception e) {
                }
            // Brings version-7 files, and all earlier ones through fall-through, to version 8. The
            // two statements have separate try blocks, so a failing ALTER (column already present)
            // does not stop time_calendar from being created, and the reverse holds too.
            case 7:

                try {
                    db.execSQL("ALTER TABLE time_reminder ADD COLUMN calendar_id INTEGER");
                } catch (SQLException e) {
                    Log.e("MiBandage", "onUpgrade: ");
                }
                try {
                    db.execSQL("CREATE TABLE time_calendar (_id INTEGER PRIMARY KEY)");
                } catch (SQLException e) {
                    Log.e("MiBandage", "onUpgrade: ");
                }

        }
    }

    /**
     * Chooses insert or update by ID. An ID of 0 means the alarm was never stored, so insertAlarm
     * lets SQLite pick a row ID and writes it into the entry. Any other ID updates that row. If no
     * row has that ID, the update changes nothing and the entry's ID is still returned.
     */
    public long saveAlarm(TimeAlarmEntry entry) {

        if (entry.getId() == 0) {
            return insertAlarm(entry);
        }

        updateAlarm(entry);

        return entry.getId();
    }

    /**
     * Returns the number of rows in time_interval. COUNT always yields exactly one row, so the
     * isFirst check only guards against an empty cursor, in which case the result stays 0.
     */
    public int countIntervals() {

        SupportSQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = null;

        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_interval");
        queryBuilder.columns(new String[] { "COUNT(time_interval._id)" });

        cursor = sqLiteDatabase.query(queryBuilder.create());

        int count = 0;

        cursor.moveToFirst();
        if (cursor.isFirst()) {
            count = cursor.getInt(0);
        }

        cursor.close();

        return count;
    }

    /**
     * Counts enabled reminders of types ONCE, WEEKLY and YEARLY. These are the same rows that
     * getActiveReminders returns and that getAvailableBandIds subtracts from the shared pool.
     */
    public int countActiveReminders() {

        SupportSQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = null;

        int count = 0;

        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_reminder");
        queryBuilder.columns(new String[] { " COUNT(time_reminder._id)" });
        // The types are bound with toString(), while writes store name(); the two agree as long as
        // ReminderType does not override toString. enabled is compared with "1" because booleans
        // are stored as 1 or 0.
        queryBuilder.selection("enabled = ? AND type IN (?, ?, ?) ", new String[] { String.valueOf(1), ReminderType.ONCE.toString(), ReminderType.WEEKLY.toString(), ReminderType.YEARLY.toString() });

        cursor = sqLiteDatabase.query(queryBuilder.create());

        cursor.moveToFirst();
        if (cursor.isFirst()) {
            count = cursor.getInt(0);
        }

        cursor.close();

        return count;
    }

    /**
     * Unlike saveAlarm, any ID of 0 or below counts as new. insertReminder then leaves _id out and
     * SQLite assigns it, for example for an entry with ID -1.
     */
    public long saveReminder(TimeReminderEntry entry) {

        if (entry.getId() <= 0) {
            return insertReminder(entry);
        }
        updateReminder(entry);
        return entry.getId();
    }

    /**
     * Inserts a batch of alarms in one transaction, so either every row is written or, if any
     * insert throws, none is. No _id is supplied, so SQLite assigns new IDs and each entry
     * receives its own. IDs already set on earlier entries stay set even when a later failure
     * rolls back their rows.
     */
    public void insertAlarms(List<TimeAlarmEntry> entries) {

        SupportSQLiteDatabase sqLiteDatabase = db.getWritableDatabase();

        try {
            // Non-exclusive mode takes the write lock for the batch. With write-ahead logging on,
            // other connections can still read while the batch runs.
            sqLiteDatabase.beginTransactionNonExclusive();

            // One ContentValues is reused for every row. Each iteration puts every column again,
            // so no value from one entry carries over to the next; a column put for only some
            // entries would break that.
            ContentValues values = new ContentValues();
            for (TimeAlarmEntry entry : entries) {

                values.put("enabled", entry.isEnabled());
                values.put("time", entry.getTime());
                values.put("title", entry.getTitle());
                values.put("alert", entry.getAlert().name());
                values.put("mi_band_alarm_id", entry.getMiBandAlarmId());
                values.put("show_message", entry.isShowMessage());
                values.put("enable_bluetooth", entry.isEnableBluetooth());
                values.put("day_sunday", entry.isDaySunday());
                values.put("day_monday", entry.isDayMonday());
                values.put("day_tuesday", entry.isDayTuesday());
                values.put("day_wednesday", entry.isDayWednesday());
                values.put("day_thursday", entry.isDayThursday());
                values.put("day_friday", entry.isDayFriday());
                values.put("day_saturday", entry.isDaySaturday());
                values.put("pre_alarm", entry.isPreAlarm());
                values.put("pre_alarm_type", entry.getPreAlarmType().name());
                values.put("pre_alarm_interval", entry.getPreAlarmInterval());
                values.put("pre_vibration_intensity_1", entry.getPreVibrationIntensity1());
                values.put("pre_vibration_pause_1", entry.getPreVibrationPause1());
                values.put("pre_vibration_times", entry.getPreVibrationTimes());

                // With CONFLICT_ABORT, a constraint violation such as a repeated mi_band_alarm_id
                // throws. The exception leaves the loop before setTransactionSuccessful is
                // reached.
                long insertId = sqLiteDatabase.insert("time_alarm", SQLiteDatabase.CONFLICT_ABORT, values);
                entry.setId(insertId);
            }

            // Reached only when every insert succeeded. endTransaction in the finally block then
            // commits; after an exception it rolls back the whole batch instead.
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Batch version of insertTimeLap with the same all-or-nothing transaction and reused
     * ContentValues. Unlike insertTimeLap, it stores each new row ID in its TimeLap and never
     * writes an explicit _id.
     */
    public void insertTimeLaps(List<TimeLap> timeLaps) {

        SupportSQLiteDatabase sqLiteDatabase = db.getWritableDatabase();

        try {
            sqLiteDatabase.beginTransactionNonExclusive();

            ContentValues values = new ContentValues();
            for (TimeLap timeLap : timeLaps) {

                values.put("time_start", timeLap.getTimeStart());
                values.put("time_lap", timeLap.getTimeLap());
                values.put("time_lap_elapsed", timeLap.getTimeLapElapsed());
                values.put("year", timeLap.getYear());
                values.put("week", timeLap.getWeek());
                values.put("month", timeLap.getMonth());
                values.put("day", timeLap.getDay());
                values.put("hour", timeLap.getHour());
                values.put("minute", timeLap.getMinute());
                values.put("second", timeLap.getSecond());

                long insertId = sqLiteDatabase.insert("time_lap", SQLiteDatabase.CONFLICT_ABORT, values);
                timeLap.setId(insertId);
            }

            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Writes all periods in one transaction and records each new row ID in its entry. No _id is
     * supplied, so any ID the entry held before is replaced by the one SQLite assigns.
     */
    public void insertDndPeriods(List<TimeDndEntry> entries) {

        SupportSQLiteDatabase sqLiteDatabase = db.getWritableDatabase();

        try {
            sqLiteDatabase.beginTransactionNonExclusive();

            ContentValues values = new ContentValues();
            for (TimeDndEntry entry : entries) {

                values.put("enabled", entry.getEnabled());
                values.put("time_start", entry.getTimeStart());
                values.put("time_end", entry.getTimeEnd());
                values.put("title", entry.getTitle());
                values.put("day_sunday", entry.getDaySunday());
                values.put("day_monday", entry.getDayMonday());
                values.put("day_tuesday", entry.getDayTuesday());
                values.put("day_wednesday", entry.getDayWednesday());
                values.put("day_thursday", entry.getDayThursday());
                values.put("day_friday", entry.getDayFriday());
                values.put("day_saturday", entry.getDaySaturday());

                long insertId = sqLiteDatabase.insert("time_dnd", SQLiteDatabase.CONFLICT_ABORT, values);
                entry.setId(insertId);
            }

            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Writes reminders in one transaction. repeat and type are stored by name(), mi_band_ids is
     * stored exactly as given, and each new row ID is written back into its entry.
     */
    public void insertReminders(List<TimeReminderEntry> entries) {

        SupportSQLiteDatabase sqLiteDatabase = db.getWritableDatabase();

        try {
            sqLiteDatabase.beginTransactionNonExclusive();

            ContentValues values = new ContentValues();
            for (TimeReminderEntry entry : entries) {

                values.put("mi_band_ids", entry.getMiBandIds());
                values.put("enabled", entry.isEnabled());
                values.put("title", entry.getTitle());
                values.put("repeat", entry.getRepeat().name());
                values.put("repeat_interval", entry.getRepeatInterval());
                values.put("type", entry.getType().name());
                values.put("notification", entry.isNotification());
                values.put("calendar_id", entry.getCalendarId());
                values.put("time_start", entry.getTimeStart());
                values.put("time_end", entry.getTimeEnd());
                values.put("day_sunday", entry.isDaySunday());
                values.put("day_monday", entry.isDayMonday());
                values.put("day_tuesday", entry.isDayTuesday());
                values.put("day_wednesday", entry.isDayWednesday());
                values.put("day_thursday", entry.isDayThursday());
                values.put("day_friday", entry.isDayFriday());
                values.put("day_saturday", entry.isDaySaturday());

                long insertId = sqLiteDatabase.insert("time_reminder", SQLiteDatabase.CONFLICT_ABORT, values);
                entry.setId(insertId);
            }

            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Unlike the other batch inserts, this one supplies _id from each entry, so the stored IDs
     * equal the entries' IDs. A repeated ID, whether within the list or already in the table,
     * violates the primary key and rolls back the whole batch.
     */
    public void insertCalendars(List<CalendarEntry> entries) {

        SupportSQLiteDatabase sqLiteDatabase = db.getWritableDatabase();

        try {
            sqLiteDatabase.beginTransactionNonExclusive();

            ContentValues values = new ContentValues();
            for (CalendarEntry entry : entries) {

                values.put("_id", entry.getId());

                long insertId = sqLiteDatabase.insert("time_calendar", SQLiteDatabase.CONFLICT_ABORT, values);
                // For an INTEGER PRIMARY KEY, the returned row ID equals the _id just supplied, so
                // this leaves the entry's ID as it was.
                entry.setId(insertId);
            }

            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Inserts intervals in one transaction. alert may be null because its column allows it. The
     * other columns are NOT NULL, so a null title, for instance, makes the insert throw and the
     * batch roll back.
     */
    public void insertIntervals(List<TimeIntervalEntry> entries) {

        SupportSQLiteDatabase sqLiteDatabase = db.getWritableDatabase();

        try {
            sqLiteDatabase.beginTransactionNonExclusive();

            ContentValues values = new ContentValues();
            for (TimeIntervalEntry entry : entries) {

                values.put("time", entry.getTime());
                values.put("title", entry.getTitle());
                values.put("vibration", entry.isVibration());
                values.put("vibration_intensity", entry.getVibrationIntensity());
                values.put("vibration_pause", entry.getVibrationPause());
                values.put("vibration_times", entry.getVibrationTimes());
                values.put("alert", entry.getAlert());

                long insertId = sqLiteDatabase.insert("time_interval", SQLiteDatabase.CONFLICT_ABORT, values);
                entry.setId(insertId);
            }

            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Writes one alarm outside any transaction. A non-zero ID is reused as _id, which stores the
     * row under a known ID; 0 lets SQLite assign the next one. The resulting ID is stored in the
     * entry and returned. An _id already in use, or a repeated mi_band_alarm_id, makes the insert
     * throw.
     */
    public long insertAlarm(TimeAlarmEntry entry) {

        SupportSQLiteDatabase sqLiteDatabase = db.getWritableDatabase();

        ContentValues values = new ContentValues();

        if (entry.getId() != 0L) {
            values.put("_id", entry.getId());
        }
        values.put("enabled", entry.isEnabled());
        values.put("time", entry.getTime());
        values.put("title", entry.getTitle());
        values.put("alert", entry.getAlert().name());
        values.put("mi_band_alarm_id", entry.getMiBandAlarmId());
        values.put("show_message", entry.isShowMessage());
        values.put("enable_bluetooth", entry.isEnableBluetooth());
        values.put("day_sunday", entry.isDaySunday());
        values.put("day_monday", entry.isDayMonday());
        values.put("day_tuesday", entry.isDayTuesday());
        values.put("day_wednesday", entry.isDayWednesday());
        values.put("day_thursday", entry.isDayThursday());
        values.put("day_friday", entry.isDayFriday());
        values.put("day_saturday", entry.isDaySaturday());
        values.put("pre_alarm", entry.isPreAlarm());
        values.put("pre_alarm_type", entry.getPreAlarmType().name());
        values.put("pre_alarm_interval", entry.getPreAlarmInterval());
        values.put("pre_vibration_intensity_1", entry.getPreVibrationIntensity1());
        values.put("pre_vibration_pause_1", entry.getPreVibrationPause1());
        values.put("pre_vibration_times", entry.getPreVibrationTimes());

        long insertId = sqLiteDatabase.insert("time_alarm", SQLiteDatabase.CONFLICT_ABORT, values);
        entry.setId(insertId);

        return insertId;
    }

    /**
     * Uses the same ID rule as insertAlarm: a non-zero ID becomes _id, 0 lets SQLite choose, and
     * the result is written back into the entry.
     */
    public long insertDndPeriod(TimeDndEntry entry) {

        SupportSQLiteDatabase sqLiteDatabase = db.getWritableDatabase();

        ContentValues values = new ContentValues();

        if (entry.getId() != 0) {
            values.put("_id", entry.getId());
        }
        values.put("enabled", entry.getEnabled());
        values.put("time_start", entry.getTimeStart());
        values.put("time_end", entry.getTimeEnd());
        values.put("title", entry.getTitle());
        values.put("day_sunday", entry.getDaySunday());
        values.put("day_monday", entry.getDayMonday());
        values.put("day_tuesday", entry.getDayTuesday());
        values.put("day_wednesday", entry.getDayWednesday());
        values.put("day_thursday", entry.getDayThursday());
        values.put("day_friday", entry.getDayFriday());
        values.put("day_saturday", entry.getDaySaturday());

        long insertId = sqLiteDatabase.insert("time_dnd", SQLiteDatabase.CONFLICT_ABORT, values);
        entry.setId(insertId);

        return insertId;
    }

    /**
     * Uses the same ID rule for one interval. alert may be null, while every other column needs a
     * value.
     */
    public long insertInterval(TimeIntervalEntry entry) {

        SupportSQLiteDatabase sqLiteDatabase = db.getWritableDatabase();

        ContentValues values = new ContentValues();
        if (entry.getId() != 0L) {
            values.put("_id", entry.getId());
        }
        values.put("time", entry.getTime());
        values.put("title", entry.getTitle());
        values.put("vibration", entry.isVibration());
        values.put("vibration_intensity", entry.getVibrationIntensity());
        values.put("vibration_pause", entry.getVibrationPause());
        values.put("vibration_times", entry.getVibrationTimes());
        values.put("alert", entry.getAlert());

        long insertId = sqLiteDatabase.insert("time_interval", SQLiteDatabase.CONFLICT_ABORT, values);
        entry.setId(insertId);

        return insertId;
    }

    /**
     * Stores one lap and returns its row ID without writing it into the entry, so a caller that
     * needs the ID must take it from the return value. A non-zero entry ID is used as _id.
     */
    public long insertTimeLap(TimeLap entry) {

        SupportSQLiteDatabase sqLiteDatabase = db.getWritableDatabase();

        ContentValues values = new ContentValues();

        if (entry.getId() != 0) {
            values.put("_id", entry.getId());
        }
        values.put("time_start", entry.getTimeStart());
        values.put("time_lap", entry.getTimeLap());
        values.put("time_lap_elapsed", entry.getTimeLapElapsed());
        values.put("year", entry.getYear());
        values.put("week", entry.getWeek());
        values.put("month", entry.getMonth());
        values.put("day", entry.getDay());
        values.put("hour", entry.getHour());
        values.put("minute", entry.getMinute());
        values.put("second", entry.getSecond());

        return sqLiteDatabase.insert("time_lap", SQLiteDatabase.CONFLICT_ABORT, values);
    }

    /**
     * Reuses the entry's ID only when it is positive, matching saveReminder, which sends 0 and
     * negative IDs here. For those, SQLite picks the ID and it is written back into the entry.
     */
    public long insertReminder(TimeReminderEntry entry) {

        SupportSQLiteDatabase sqLiteDatabase = db.getWritableDatabase();

        ContentValues values = new ContentValues();

        if (entry.getId() > 0L) {
            values.put("_id", entry.getId());
        }
        values.put("mi_band_ids", entry.getMiBandIds());
        values.put("enabled", entry.isEnabled());
        values.put("title", entry.getTitle());
        values.put("repeat", entry.getRepeat().name());
        values.put("repeat_interval", entry.getRepeatInterval());
        values.put("type", entry.getType().name());
        values.put("time_start", entry.getTimeStart());
        values.put("time_end", entry.getTimeEnd());
        values.put("notification", entry.isNotification());
        values.put("calendar_id", entry.getCalendarId());
        values.put("day_sunday", entry.isDaySunday());
        values.put("day_monday", entry.isDayMonday());
        values.put("day_tuesday", entry.isDayTuesday());
        values.put("day_wednesday", entry.isDayWednesday());
        values.put("day_thursday", entry.isDayThursday());
        values.put("day_friday", entry.isDayFriday());
        values.put("day_saturday", entry.isDaySaturday());

        long insertId = sqLiteDatabase.insert("time_reminder", SQLiteDatabase.CONFLICT_ABORT, values);
        entry.setId(insertId);

        return insertId;
    }

    /**
     * Overwrites every column of the row whose _id equals the entry's ID. Changing
     * mi_band_alarm_id to a value another row already holds makes the update throw under
     * CONFLICT_ABORT. A missing row is not reported; the affected-row count is discarded.
     */
    public void updateAlarm(TimeAlarmEntry entry) {

        SupportSQLiteDatabase sqLiteDatabase = db.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("enabled", entry.isEnabled());
        values.put("time", entry.getTime());
        values.put("title", entry.getTitle());
        values.put("alert", entry.getAlert().name());
        values.put("mi_band_alarm_id", entry.getMiBandAlarmId());
        values.put("show_message", entry.isShowMessage());
        values.put("enable_bluetooth", entry.isEnableBluetooth());
        values.put("day_sunday", entry.isDaySunday());
        values.put("day_monday", entry.isDayMonday());
        values.put("day_tuesday", entry.isDayTuesday());
        values.put("day_wednesday", entry.isDayWednesday());
        values.put("day_thursday", entry.isDayThursday());
        values.put("day_friday", entry.isDayFriday());
        values.put("day_saturday", entry.isDaySaturday());
        values.put("pre_alarm", entry.isPreAlarm());
        values.put("pre_alarm_type", entry.getPreAlarmType().name());
        values.put("pre_alarm_interval", entry.getPreAlarmInterval());
        values.put("pre_vibration_intensity_1", entry.getPreVibrationIntensity1());
        values.put("pre_vibration_pause_1", entry.getPreVibrationPause1());
        values.put("pre_vibration_times", entry.getPreVibrationTimes());

        String where = "_id = ?";

        sqLiteDatabase.update("time_alarm", SQLiteDatabase.CONFLICT_ABORT, values, where, new String[]{String.valueOf(entry.getId())});
    }

    /**
     * Rewrites every column of the interval row selected by _id. Nothing happens if no row has
     * that ID.
     */
    public void updateInterval(TimeIntervalEntry entry) {

        SupportSQLiteDatabase sqLiteDatabase = db.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("time", entry.getTime());
        values.put("title", entry.getTitle());
        values.put("vibration", entry.isVibration());
        values.put("vibration_intensity", entry.getVibrationIntensity());
        values.put("vibration_pause", entry.getVibrationPause());
        values.put("vibration_times", entry.getVibrationTimes());
        values.put("alert", entry.getAlert());

        String where = "_id = ?";

        sqLiteDatabase.update("time_interval", SQLiteDatabase.CONFLICT_ABORT, values, where, new String[]{ String.valueOf(entry.getId())});
    }

    /**
     * Replaces every column of one reminder row, including mi_band_ids. A caller that changes the
     * ID list must therefore pass the complete new list, not just the added IDs.
     */
    public void updateReminder(TimeReminderEntry entry) {

        SupportSQLiteDatabase sqLiteDatabase = db.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("mi_band_ids", entry.getMiBandIds());
        values.put("enabled", entry.isEnabled());
        values.put("title", entry.getTitle());
        values.put("repeat", entry.getRepeat().name());
        values.put("repeat_interval", entry.getRepeatInterval());
        values.put("type", entry.getType().name());
        values.put("time_start", entry.getTimeStart());
        values.put("time_end", entry.getTimeEnd());
        values.put("notification", entry.isNotification());
        values.put("calendar_id", entry.getCalendarId());
        values.put("day_sunday", entry.isDaySunday());
        values.put("day_monday", entry.isDayMonday());
        values.put("day_tuesday", entry.isDayTuesday());
        values.put("day_wednesday", entry.isDayWednesday());
        values.put("day_thursday", entry.isDayThursday());
        values.put("day_friday", entry.isDayFriday());
        values.put("day_saturday", entry.isDaySaturday());

        String where = "_id = ?";

        sqLiteDatabase.update("time_reminder", SQLiteDatabase.CONFLICT_ABORT, values, where, new String[]{ String.valueOf(entry.getId())});
    }

    /**
     * Removes the single reminder whose _id equals the entry's ID. The entry object itself is left
     * unchanged.
     */
    public void deleteReminder(TimeReminderEntry entry) {

        SupportSQLiteDatabase sqLiteDatabase = db.getWritableDatabase();

        sqLiteDatabase.delete("time_reminder", "_id = ?", new String[] { String.valueOf(entry.getId()) });

    }

    /**
     * A null where clause deletes every row of the table; the same holds for the other deleteAll
     * methods below.
     */
    public void deleteAllAlarms() {
        db.getWritableDatabase().delete("time_alarm", null, null);
    }

    public void deleteAllCalendars() {
        db.getWritableDatabase().delete("time_calendar", null, null);
    }

    public void deleteAllDndPeriods() {
        db.getWritableDatabase().delete("time_dnd", null, null);
    }

    /**
     * Deletes the interval of the interval timer page's row.
     */
    public void deleteInterval(TimeIntervalEntry entry) {
        db.getWritableDatabase().delete("time_interval", "_id = ?", new String[] { String.valueOf(entry.getId()) });
    }

    public void deleteAllIntervals() {
        db.getWritableDatabase().delete("time_interval", null, null);
    }

    public void deleteAllTimeLaps() {
        db.getWritableDatabase().delete("time_lap", null, null);
    }

    public void deleteAllReminders() {
        db.getWritableDatabase().delete("time_reminder", null, null);
    }

    /**
     * Deletes rows of the given type whose time_start is strictly below beforeTime, so a row
     * exactly at beforeTime stays. The bound text value is converted to a number by the column's
     * INTEGER affinity before the comparison.
     */
    public void deleteRemindersByTypeBefore(ReminderType type, long beforeTime) {

        SupportSQLiteDatabase sqLiteDatabase = db.getWritableDatabase();

        sqLiteDatabase.delete("time_reminder", "type = ? AND time_start < ?",
                new String[]{ type.name(), String.valueOf(beforeTime)});
    }

    /**
     * Matches the whole mi_band_ids text, so a reminder is deleted only when its list is exactly
     * this one ID. For example, 3 matches a row holding "3" but not "3,5" or "3,".
     */
    public void deleteRemindersByBandId(int miBandAlarmId) {

        SupportSQLiteDatabase sqLiteDatabase = db.getWritableDatabase();

        sqLiteDatabase.delete("time_reminder", "mi_band_ids = ?", new String[] { String.valueOf(miBandAlarmId) });
    }

    /**
     * Works out which band IDs are still free for a reminder of the given type. It fills a set
     * with the whole pool for that group of types, then removes every ID listed in mi_band_ids of
     * rows that draw from the same pool. Ordinals 0 to 2 share one pool and ordinal 3 has its own.
     * Any other ordinal returns an empty set, and the caller gets a new set it may change.
     */
    public ArraySet<Integer> getAvailableBandIds(ReminderType type) {

        ArraySet<Integer> available = new ArraySet<>(0);

        SupportSQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = null;

        // Reminder types are told apart by their ordinal
        switch (type.ordinal()) {
            case 0:
            case 1:
            case 2: {

                // This pool counts only enabled ONCE, WEEKLY and YEARLY reminders, so IDs held by
                // disabled reminders show up as free. The ORDER BY does not affect the result,
                // since removing from a set is order-independent.
                SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_reminder");
                queryBuilder.columns(new String[] { "mi_band_ids" });
                queryBuilder.selection("enabled = ? AND type IN (?, ?, ?) ", new String[] { String.valueOf(1), ReminderType.ONCE.toString(), ReminderType.WEEKLY.toString(), ReminderType.YEARLY.toString() });
                queryBuilder.orderBy("mi_band_ids ASC");

                cursor = sqLiteDatabase.query(queryBuilder.create());

                cursor.moveToFirst();

                // Starts from every ID from 0 up to, but not including,
                // DeviceModel.frameStartCode.
                for (int miBandAlarmId = 0; miBandAlarmId < DeviceModel.frameStartCode; miBandAlarmId++) {
                    available.add(miBandAlarmId);
                }

                if (!cursor.isAfterLast()) {

                    int miBandAlarmIdsColumIndex = cursor.getColumnIndex("mi_band_ids");

                    while (!cursor.isAfterLast()) {
                        String miBandAlarmIdsColumIndexString = cursor.getString(miBandAlarmIdsColumIndex);

                        // An empty mi_band_ids holds no IDs and is skipped; otherwise the list is
                        // split on commas. For example, "2,4" gives "2" and "4", and both are
                        // removed. split drops trailing empty strings, and the check below skips
                        // empty tokens such as the leading one in ",2".
                        if (!miBandAlarmIdsColumIndexString.isEmpty()) {
                            String[] miBandAlarmIds = miBandAlarmIdsColumIndexString.split(",");

                            for (String miBandAlarmIdString : miBandAlarmIds) {

                                if (!miBandAlarmIdString.isEmpty()) {
                                    // parseInt yields an int that is boxed, so this removes that
                                    // value from the set rather than an element at an index. A
                                    // value outside the pool is simply not found. A non-numeric
                                    // token throws NumberFormatException out of this method.
                                    available.remove(Integer.parseInt(miBandAlarmIdString));
                                }
                            }
                        }

                        cursor.moveToNext();
                    }
                }

                cursor.close();

                break;
            }

            case 3: {

                SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_reminder");
                queryBuilder.columns(new String[] { "mi_band_ids" });
                // Calendar reminders count whether enabled or not, so, unlike the other pool, a
                // disabled calendar reminder keeps its IDs reserved.
                queryBuilder.selection("type = ? ", new String[] { ReminderType.CALENDAR.toString() });
                queryBuilder.orderBy("mi_band_ids ASC");

                cursor = sqLiteDatabase.query(queryBuilder.create());

                cursor.moveToFirst();

                // Fills a descending run of DeviceModel.reservedByte IDs ending at
                // DeviceModel.lineFeedByte: lineFeedByte, lineFeedByte - 1, and so on down to
                // lineFeedByte - reservedByte + 1.
                for (int miBandAlarmId = 0; miBandAlarmId < DeviceModel.reservedByte; miBandAlarmId++) {
                    available.add(DeviceModel.lineFeedByte - miBandAlarmId);
                }

                if (!cursor.isAfterLast()) {

                    int miBandAlarmIdsColumIndex = cursor.getColumnIndex("mi_band_ids");

                    while (!cursor.isAfterLast()) {
                        String miBandAlarmIdsColumIndexString = cursor.getString(miBandAlarmIdsColumIndex);

                        if (!miBandAlarmIdsColumIndexString.isEmpty()) {
                            String[] miBandAlarmIds = miBandAlarmIdsColumIndexString.split(",");

                            for (String miBandAlarmIdString : miBandAlarmIds) {

                                if (!miBandAlarmIdString.isEmpty()) {
                                    available.remove(Integer.parseInt(miBandAlarmIdString));
                                }
                            }
                        }

                        cursor.moveToNext();
                    }
                }

                cursor.close();

                break;
            }
        }


        // An empty result means either the pool is fully used or the type's ordinal has no pool.
        return available;
    }

    /**
     * Reads every alarm, earliest time first. Integer flags become booleans through != 0. alert
     * and pre_alarm_type go back through valueOf, which throws for a stored name the enum no
     * longer has.
     */
    public ArrayList<TimeAlarmEntry> getAllAlarms() {

        ArrayList<TimeAlarmEntry> entries = new ArrayList<>();

        SupportSQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = null;

        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_alarm");
        queryBuilder.orderBy("time ASC");

        cursor = sqLiteDatabase.query(queryBuilder.create());

        cursor.moveToFirst();

        // moveToFirst on an empty cursor leaves it after the last row, so the loop never runs and
        // an empty list is returned. The other readers rely on the same behaviour.
        while (!cursor.isAfterLast()) {

            final TimeAlarmEntry entry = new TimeAlarmEntry(
                    cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getInt(cursor.getColumnIndex("enabled")) != 0,
                    cursor.getLong(cursor.getColumnIndex("time")),
                    cursor.getString(cursor.getColumnIndex("title")),
                    AlertType.valueOf(cursor.getString(cursor.getColumnIndex("alert"))),
                    cursor.getInt(cursor.getColumnIndex("mi_band_alarm_id")),
                    cursor.getInt(cursor.getColumnIndex("show_message")) != 0,
                    cursor.getInt(cursor.getColumnIndex("enable_bluetooth")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_sunday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_monday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_tuesday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_wednesday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_thursday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_friday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_saturday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("pre_alarm")) != 0,
                    PreAlarmType.valueOf(cursor.getString(cursor.getColumnIndex("pre_alarm_type"))),
                    cursor.getLong(cursor.getColumnIndex("pre_alarm_interval")),
                    cursor.getInt(cursor.getColumnIndex("pre_vibration_intensity_1")),
                    cursor.getInt(cursor.getColumnIndex("pre_vibration_pause_1")),
                    cursor.getInt(cursor.getColumnIndex("pre_vibration_times"))
            );

            entries.add(entry);

            cursor.moveToNext();
        }

        cursor.close();

        return entries;
    }

    /**
     * Maps rows the same way as getAllAlarms, but only enabled rows and with no ORDER BY, so the
     * list comes in whatever order SQLite yields.
     */
    public List<TimeAlarmEntry> getEnabledAlarms() {

        ArrayList<TimeAlarmEntry> entries = new ArrayList<>();

        SupportSQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = null;

        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_alarm");
        queryBuilder.selection("enabled = ?", new String[] { String.valueOf(1) });

        cursor = sqLiteDatabase.query(queryBuilder.create());

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            final TimeAlarmEntry entry = new TimeAlarmEntry(
                    cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getInt(cursor.getColumnIndex("enabled")) != 0,
                    cursor.getLong(cursor.getColumnIndex("time")),
                    cursor.getString(cursor.getColumnIndex("title")),
                    AlertType.valueOf(cursor.getString(cursor.getColumnIndex("alert"))),
                    cursor.getInt(cursor.getColumnIndex("mi_band_alarm_id")),
                    cursor.getInt(cursor.getColumnIndex("show_message")) != 0,
                    cursor.getInt(cursor.getColumnIndex("enable_bluetooth")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_sunday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_monday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_tuesday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_wednesday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_thursday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_friday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_saturday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("pre_alarm")) != 0,
                    PreAlarmType.valueOf(cursor.getString(cursor.getColumnIndex("pre_alarm_type"))),
                    cursor.getLong(cursor.getColumnIndex("pre_alarm_interval")),
                    cursor.getInt(cursor.getColumnIndex("pre_vibration_intensity_1")),
                    cursor.getInt(cursor.getColumnIndex("pre_vibration_pause_1")),
                    cursor.getInt(cursor.getColumnIndex("pre_vibration_times"))
            );

            entries.add(entry);

            cursor.moveToNext();
        }

        cursor.close();

        return entries;
    }

    /**
     * Looks up the alarm holding this mi_band_alarm_id. Because that column is UNIQUE, at most one
     * row can match. Returns null when none does.
     */
    public TimeAlarmEntry findAlarmByBandAlarmId(int miBandAlarmId) {

        TimeAlarmEntry entry = null;

        SupportSQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = null;

        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_alarm");
        queryBuilder.selection("mi_band_alarm_id = ?", new String[] { String.valueOf(miBandAlarmId)});

        cursor = sqLiteDatabase.query(queryBuilder.create());

        cursor.moveToFirst();

        // isFirst is true only when moveToFirst landed on a row, so an empty result leaves entry
        // null.
        if (cursor.isFirst()) {
            entry = new TimeAlarmEntry(
                    cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getInt(cursor.getColumnIndex("enabled")) != 0,
                    cursor.getLong(cursor.getColumnIndex("time")),
                    cursor.getString(cursor.getColumnIndex("title")),
                    AlertType.valueOf(cursor.getString(cursor.getColumnIndex("alert"))),
                    cursor.getInt(cursor.getColumnIndex("mi_band_alarm_id")),
                    cursor.getInt(cursor.getColumnIndex("show_message")) != 0,
                    cursor.getInt(cursor.getColumnIndex("enable_bluetooth")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_sunday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_monday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_tuesday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_wednesday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_thursday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_friday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_saturday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("pre_alarm")) != 0,
                    PreAlarmType.valueOf(cursor.getString(cursor.getColumnIndex("pre_alarm_type"))),
                    cursor.getLong(cursor.getColumnIndex("pre_alarm_interval")),
                    cursor.getInt(cursor.getColumnIndex("pre_vibration_intensity_1")),
                    cursor.getInt(cursor.getColumnIndex("pre_vibration_pause_1")),
                    cursor.getInt(cursor.getColumnIndex("pre_vibration_times"))
            );
        }

        cursor.close();

        return entry;
    }

    /**
     * Returns the alarm with this _id, or null when there is none.
     */
    public TimeAlarmEntry findAlarmById(long id) {

        TimeAlarmEntry entry = null;

        SupportSQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = null;

        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_alarm");
        queryBuilder.selection("_id = ?", new String[] { String.valueOf(id) });

        cursor = sqLiteDatabase.query(queryBuilder.create());

        cursor.moveToFirst();

        if (cursor.isFirst()) {
            entry = new TimeAlarmEntry(
                    cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getInt(cursor.getColumnIndex("enabled")) != 0,
                    cursor.getLong(cursor.getColumnIndex("time")),
                    cursor.getString(cursor.getColumnIndex("title")),
                    AlertType.valueOf(cursor.getString(cursor.getColumnIndex("alert"))),
                    cursor.getInt(cursor.getColumnIndex("mi_band_alarm_id")),
                    cursor.getInt(cursor.getColumnIndex("show_message")) != 0,
                    cursor.getInt(cursor.getColumnIndex("enable_bluetooth")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_sunday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_monday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_tuesday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_wednesday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_thursday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_friday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_saturday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("pre_alarm")) != 0,
                    PreAlarmType.valueOf(cursor.getString(cursor.getColumnIndex("pre_alarm_type"))),
                    cursor.getLong(cursor.getColumnIndex("pre_alarm_interval")),
                    cursor.getInt(cursor.getColumnIndex("pre_vibration_intensity_1")),
                    cursor.getInt(cursor.getColumnIndex("pre_vibration_pause_1")),
                    cursor.getInt(cursor.getColumnIndex("pre_vibration_times"))
            );
        }

        cursor.close();

        return entry;
    }

    /**
     * Returns all laps with the newest time_start first and, within one time_start, in ascending
     * time_lap order. Column indexes are looked up once before the loop because every row has the
     * same layout.
     */
    public ArrayList<TimeLap> getAllTimeLaps() {

        ArrayList<TimeLap> entries = new ArrayList<>();

        SupportSQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = null;

        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_lap");
        queryBuilder.orderBy("time_start DESC, time_lap ASC");

        cursor = sqLiteDatabase.query(queryBuilder.create());

        cursor.moveToFirst();

        // On an empty result this guard skips the index lookups and the method returns an empty
        // list.
        if (!cursor.isAfterLast()) {

            final int idColumnIndex = cursor.getColumnIndex("_id");
            final int timeStartColumnIndex = cursor.getColumnIndex("time_start");
            final int timeLapColumnIndex = cursor.getColumnIndex("time_lap");
            final int timeLapElapsedColumnIndex = cursor.getColumnIndex("time_lap_elapsed");
            final int yearColumnIndex = cursor.getColumnIndex("year");
            final int weekColumnIndex = cursor.getColumnIndex("week");
            final int monthColumnIndex = cursor.getColumnIndex("month");
            final int dayColumnIndex = cursor.getColumnIndex("day");
            final int hourColumnIndex = cursor.getColumnIndex("hour");
            final int minuteColumnIndex = cursor.getColumnIndex("minute");
            final int secondColumnIndex = cursor.getColumnIndex("second");

            while (!cursor.isAfterLast()) {

                final TimeLap entry = new TimeLap(
                        cursor.getLong(idColumnIndex),
                        cursor.getLong(timeStartColumnIndex),
                        cursor.getLong(timeLapColumnIndex),
                        cursor.getLong(timeLapElapsedColumnIndex),
                        cursor.getInt(yearColumnIndex),
                        cursor.getInt(weekColumnIndex),
                        cursor.getInt(monthColumnIndex),
                        cursor.getInt(dayColumnIndex),
                        cursor.getInt(hourColumnIndex),
                        cursor.getInt(minuteColumnIndex),
                        cursor.getInt(secondColumnIndex)
                );

                entries.add(entry);

                cursor.moveToNext();
            }
        }

        cursor.close();

        return entries;
    }

    /**
     * Returns only the laps whose time_start equals the given value, in ascending time_lap order.
     * An unknown value gives an empty list.
     */
    public ArrayList<TimeLap> getTimeLapsByStart(long timeStart) {

        ArrayList<TimeLap> entries = new ArrayList<>();

        SupportSQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = null;

        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_lap");
        queryBuilder.selection("time_start = ? ", new String[] { String.valueOf(timeStart) });
        queryBuilder.orderBy("time_lap ASC");

        cursor = sqLiteDatabase.query(queryBuilder.create());

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {

            final int idColumnIndex = cursor.getColumnIndex("_id");
            final int timeStartColumnIndex = cursor.getColumnIndex("time_start");
            final int timeLapColumnIndex = cursor.getColumnIndex("time_lap");
            final int timeLapElapsedColumnIndex = cursor.getColumnIndex("time_lap_elapsed");
            final int yearColumnIndex = cursor.getColumnIndex("year");
            final int weekColumnIndex = cursor.getColumnIndex("week");
            final int monthColumnIndex = cursor.getColumnIndex("month");
            final int dayColumnIndex = cursor.getColumnIndex("day");
            final int hourColumnIndex = cursor.getColumnIndex("hour");
            final int minuteColumnIndex = cursor.getColumnIndex("minute");
            final int secondColumnIndex = cursor.getColumnIndex("second");

            while (!cursor.isAfterLast()) {

                final TimeLap entry = new TimeLap(
                        cursor.getLong(idColumnIndex),
                        cursor.getLong(timeStartColumnIndex),
                        cursor.getLong(timeLapColumnIndex),
                        cursor.getLong(timeLapElapsedColumnIndex),
                        cursor.getInt(yearColumnIndex),
                        cursor.getInt(weekColumnIndex),
                        cursor.getInt(monthColumnIndex),
                        cursor.getInt(dayColumnIndex),
                        cursor.getInt(hourColumnIndex),
                        cursor.getInt(minuteColumnIndex),
                        cursor.getInt(secondColumnIndex)
                );

                entries.add(entry);

                cursor.moveToNext();
            }
        }

        cursor.close();

        return entries;
    }

    /**
     * Returns one CalendarEntry per stored ID, in no guaranteed order. An empty table gives an
     * empty list.
     */
    public ArrayList<CalendarEntry> getCalendars() {

        ArrayList<CalendarEntry> entries = new ArrayList<>();

        SupportSQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = null;

        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_calendar");

        cursor = sqLiteDatabase.query(queryBuilder.create());

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {

            final int idColumnIndex = cursor.getColumnIndex("_id");

            while (!cursor.isAfterLast()) {

                final CalendarEntry calendarEntry = new CalendarEntry(cursor.getLong(idColumnIndex));

                entries.add(calendarEntry);

                cursor.moveToNext();
            }
        }

        cursor.close();

        return entries;
    }

    /**
     * Finds the enabled reminder of any type that fires next. It loads every enabled row and asks
     * UiUtils.getNextTime for each row's next time relative to now. It keeps the smallest
     * non-negative result and returns a two-element array of the TimeReminderEntry and its time as
     * a Long, or null when no reminder qualifies.
     */
    public Object[] findNextReminder() {

        ArrayList<TimeReminderEntry> activeReminders = new ArrayList<>();

        SupportSQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = null;

        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_reminder");
        // Calendar reminders are included here, unlike getActiveReminders. The ascending
        // time_start order decides ties in the selection below.
        queryBuilder.selection("enabled = ? ", new String[] { String.valueOf(1) });
        queryBuilder.orderBy("time_start ASC");

        cursor = sqLiteDatabase.query(queryBuilder.create());

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {

            final int idColumnIndex = cursor.getColumnIndex("_id");
            final int miBandIdsColumnIndex = cursor.getColumnIndex("mi_band_ids");
            final int typeColumnIndex = cursor.getColumnIndex("type");
            final int enabledColumnIndex = cursor.getColumnIndex("enabled");
            final int titleColumnIndex = cursor.getColumnIndex("title");
            final int repeatColumnIndex = cursor.getColumnIndex("repeat");
            final int timeStartColumnIndex = cursor.getColumnIndex("time_start");
            final int timeEndColumnIndex = cursor.getColumnIndex("time_end");
            final int notificationColumnIndex = cursor.getColumnIndex("notification");
            final int calendarIdColumnIndex = cursor.getColumnIndex("calendar_id");
            final int daySundayColumnIndex = cursor.getColumnIndex("day_sunday");
            final int dayMondayColumnIndex = cursor.getColumnIndex("day_monday");
            final int dayTuesdayColumnIndex = cursor.getColumnIndex("day_tuesday");
            final int dayWednesdayColumnIndex = cursor.getColumnIndex("day_wednesday");
            final int dayThursdayColumnIndex = cursor.getColumnIndex("day_thursday");
            final int dayFridayColumnIndex = cursor.getColumnIndex("day_friday");
            final int daySaturdayColumnIndex = cursor.getColumnIndex("day_saturday");

            while (!cursor.isAfterLast()) {

                final TimeReminderEntry entry = new TimeReminderEntry(
                        cursor.getLong(idColumnIndex),
                        cursor.getString(miBandIdsColumnIndex),
                        ReminderType.valueOf(cursor.getString(typeColumnIndex)),
                        cursor.getInt(enabledColumnIndex) != 0,
                        cursor.getString(titleColumnIndex),
                        RepeatMode.valueOf(cursor.getString(repeatColumnIndex)),
                        cursor.getLong(timeStartColumnIndex),
                        cursor.getLong(timeEndColumnIndex),
                        cursor.getInt(notificationColumnIndex) != 0,
                        cursor.getLong(calendarIdColumnIndex),
                        cursor.getInt(daySundayColumnIndex) != 0,
                        cursor.getInt(dayMondayColumnIndex) != 0,
                        cursor.getInt(dayTuesdayColumnIndex) != 0,
                        cursor.getInt(dayWednesdayColumnIndex) != 0,
                        cursor.getInt(dayThursdayColumnIndex) != 0,
                        cursor.getInt(dayFridayColumnIndex) != 0,
                        cursor.getInt(daySaturdayColumnIndex) != 0
                );

                activeReminders.add(entry);

                cursor.moveToNext();
            }
        }

        cursor.close();

        if (!activeReminders.isEmpty()) {
            // Starting from Long.MAX_VALUE means the first valid time always replaces it.
            long nextTimeInMillis = Long.MAX_VALUE;
            TimeReminderEntry nextTimeReminderEntry = null;

            // The current time is read once, and the same Calendar is passed to every getNextTime
            // call.
            Calendar currentTimeCalendar = GregorianCalendar.getInstance();

            for (TimeReminderEntry entry : activeReminders) {

                long timeInMillis;

                timeInMillis = UiUtils.getNextTime(entry, currentTimeCalendar);

                // Results below 0 are skipped as having no next time. With <=, a tie goes to the
                // reminder read later, which by the query order has the equal or later time_start.
                // For example, next times 900, 500 and 500 select the third reminder.
                if (timeInMillis > -1L && timeInMillis <= nextTimeInMillis) {
                    nextTimeInMillis = timeInMillis;
                    nextTimeReminderEntry = entry;
                }
            }

            String s = "findCurrentOrNextReminderByEnabledAndTime() nextTimeReminderEntry: " + nextTimeReminderEntry;
            s = "findCurrentOrNextReminderByEnabledAndTime() nextTimeInMillis: " + new Date(nextTimeInMillis);

            // Null here means every enabled reminder returned a negative time.
            if (nextTimeReminderEntry != null) {
                return new Object[] { nextTimeReminderEntry, nextTimeInMillis };
            }
        }

        // Reached when there are no enabled reminders or none of them has a next time.
        return null;
    }

    /**
     * Returns all periods sorted by title. Periods with equal titles come in an unspecified order.
     */
    public ArrayList<TimeDndEntry> getAllDndPeriods() {

        ArrayList<TimeDndEntry> entries = new ArrayList<>();

        SupportSQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = null;

        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_dnd");
        queryBuilder.orderBy("title ASC");

        cursor = sqLiteDatabase.query(queryBuilder.create());

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {

            final int idColumnIndex = cursor.getColumnIndex("_id");
            final int enabledColumnIndex = cursor.getColumnIndex("enabled");
            final int timeStartColumnIndex = cursor.getColumnIndex("time_start");
            final int timeEndColumnIndex = cursor.getColumnIndex("time_end");
            final int titleColumnIndex = cursor.getColumnIndex("title");
            final int daySundayColumnIndex = cursor.getColumnIndex("day_sunday");
            final int dayMondayColumnIndex = cursor.getColumnIndex("day_monday");
            final int dayTuesdayColumnIndex = cursor.getColumnIndex("day_tuesday");
            final int dayWednesdayColumnIndex = cursor.getColumnIndex("day_wednesday");
            final int dayThursdayColumnIndex = cursor.getColumnIndex("day_thursday");
            final int dayFridayColumnIndex = cursor.getColumnIndex("day_friday");
            final int daySaturdayColumnIndex = cursor.getColumnIndex("day_saturday");

            while (!cursor.isAfterLast()) {

                final TimeDndEntry entry = new TimeDndEntry(
                        cursor.getLong(idColumnIndex),
                        cursor.getInt(enabledColumnIndex) != 0,
                        cursor.getLong(timeStartColumnIndex),
                        cursor.getLong(timeEndColumnIndex),
                        cursor.getString(titleColumnIndex),
                        cursor.getInt(daySundayColumnIndex) != 0,
                        cursor.getInt(dayMondayColumnIndex) != 0,
                        cursor.getInt(dayTuesdayColumnIndex) != 0,
                        cursor.getInt(dayWednesdayColumnIndex) != 0,
                        cursor.getInt(dayThursdayColumnIndex) != 0,
                        cursor.getInt(dayFridayColumnIndex) != 0,
                        cursor.getInt(daySaturdayColumnIndex) != 0
                );

                entries.add(entry);

                cursor.moveToNext();
            }
        }

        cursor.close();

        return entries;
    }

    /**
     * Returns all intervals in ascending _id order, which follows insertion order when SQLite
     * assigns the IDs. The column indexes are looked up again for every row, which gives the same
     * values each time. alert is read as a string and may be null.
     */
    public ArrayList<TimeIntervalEntry> getAllIntervals() {

        ArrayList<TimeIntervalEntry> timeIntervalEntries = new ArrayList<>();

        SupportSQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = null;

        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_interval");
        queryBuilder.orderBy("_id ASC");

        cursor = sqLiteDatabase.query(queryBuilder.create());

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            while (!cursor.isAfterLast()) {

                final int idColumnIndex = cursor.getColumnIndex("_id");
                final int timeColumnIndex = cursor.getColumnIndex("time");
                final int titleColumnIndex = cursor.getColumnIndex("title");
                final int vibrationColumnIndex = cursor.getColumnIndex("vibration");
                final int vibrationIntensityColumnIndex = cursor.getColumnIndex("vibration_intensity");
                final int vibrationPauseColumnIndex = cursor.getColumnIndex("vibration_pause");
                final int vibrationTimesColumnIndex = cursor.getColumnIndex("vibration_times");
                final int alertColumnIndex = cursor.getColumnIndex("alert");

                final TimeIntervalEntry entry = new TimeIntervalEntry(
                        cursor.getLong(idColumnIndex),
                        cursor.getLong(timeColumnIndex),
                        cursor.getString(titleColumnIndex),
                        cursor.getInt(vibrationColumnIndex) != 0,
                        cursor.getInt(vibrationIntensityColumnIndex),
                        cursor.getInt(vibrationPauseColumnIndex),
                        cursor.getInt(vibrationTimesColumnIndex),
                        cursor.getString(alertColumnIndex));

                timeIntervalEntries.add(entry);

                cursor.moveToNext();
            }
        }

        cursor.close();

        return timeIntervalEntries;
    }

    /**
     * Returns enabled ONCE, WEEKLY and YEARLY reminders, earliest time_start first; calendar and
     * disabled reminders are left out. The list length equals what countActiveReminders reports,
     * since both use the same selection.
     */
    public ArrayList<TimeReminderEntry> getActiveReminders() {

        ArrayList<TimeReminderEntry> entries = new ArrayList<>();

        SupportSQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = null;

        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_reminder");
        queryBuilder.selection("enabled = ? AND type IN (?, ?, ?) ", new String[] { String.valueOf(1), ReminderType.ONCE.toString(), ReminderType.WEEKLY.toString(), ReminderType.YEARLY.toString() });
        queryBuilder.orderBy("time_start ASC");

        cursor = sqLiteDatabase.query(queryBuilder.create());

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {

            final int idColumnIndex = cursor.getColumnIndex("_id");
            final int miBandIdsColumnIndex = cursor.getColumnIndex("mi_band_ids");
            final int typeColumnIndex = cursor.getColumnIndex("type");
            final int enabledColumnIndex = cursor.getColumnIndex("enabled");
            final int titleColumnIndex = cursor.getColumnIndex("title");
            final int repeatColumnIndex = cursor.getColumnIndex("repeat");
            final int timeStartColumnIndex = cursor.getColumnIndex("time_start");
            final int timeEndColumnIndex = cursor.getColumnIndex("time_end");
            final int notificationColumnIndex = cursor.getColumnIndex("notification");
            final int calendarIdColumnIndex = cursor.getColumnIndex("calendar_id");

            final int daySundayColumnIndex = cursor.getColumnIndex("day_sunday");
            final int dayMondayColumnIndex = cursor.getColumnIndex("day_monday");
            final int dayTuesdayColumnIndex = cursor.getColumnIndex("day_tuesday");
            final int dayWednesdayColumnIndex = cursor.getColumnIndex("day_wednesday");
            final int dayThursdayColumnIndex = cursor.getColumnIndex("day_thursday");
            final int dayFridayColumnIndex = cursor.getColumnIndex("day_friday");
            final int daySaturdayColumnIndex = cursor.getColumnIndex("day_saturday");

            while (!cursor.isAfterLast()) {

                final TimeReminderEntry entry = new TimeReminderEntry(
                        cursor.getLong(idColumnIndex),
                        cursor.getString(miBandIdsColumnIndex),
                        ReminderType.valueOf(cursor.getString(typeColumnIndex)),
                        cursor.getInt(enabledColumnIndex) != 0,
                        cursor.getString(titleColumnIndex),
                        RepeatMode.valueOf(cursor.getString(repeatColumnIndex)),
                        cursor.getLong(timeStartColumnIndex),
                        cursor.getLong(timeEndColumnIndex),
                        cursor.getInt(notificationColumnIndex) != 0,
                        cursor.getLong(calendarIdColumnIndex),
                        cursor.getInt(daySundayColumnIndex) != 0,
                        cursor.getInt(dayMondayColumnIndex) != 0,
                        cursor.getInt(dayTuesdayColumnIndex) != 0,
                        cursor.getInt(dayWednesdayColumnIndex) != 0,
                        cursor.getInt(dayThursdayColumnIndex) != 0,
                        cursor.getInt(dayFridayColumnIndex) != 0,
                        cursor.getInt(daySaturdayColumnIndex) != 0
                );

                entries.add(entry);

                cursor.moveToNext();
            }
        }

        cursor.close();

        return entries;
    }

    /**
     * Returns every reminder. enabled DESC puts the 1 rows before the 0 rows, and each group is
     * ordered by ascending time_start.
     */
    public ArrayList<TimeReminderEntry> getAllReminders() {

        ArrayList<TimeReminderEntry> entries = new ArrayList<>();

        SupportSQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = null;

        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_reminder");
        queryBuilder.orderBy("enabled DESC, time_start ASC");

        cursor = sqLiteDatabase.query(queryBuilder.create());

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {

            final int idColumnIndex = cursor.getColumnIndex("_id");
            final int miBandIdsColumnIndex = cursor.getColumnIndex("mi_band_ids");
            final int typeColumnIndex = cursor.getColumnIndex("type");
            final int enabledColumnIndex = cursor.getColumnIndex("enabled");
            final int titleColumnIndex = cursor.getColumnIndex("title");
            final int repeatColumnIndex = cursor.getColumnIndex("repeat");
            final int timeStartColumnIndex = cursor.getColumnIndex("time_start");
            final int timeEndColumnIndex = cursor.getColumnIndex("time_end");
            final int notificationColumnIndex = cursor.getColumnIndex("notification");
            final int calendarIdColumnIndex = cursor.getColumnIndex("calendar_id");

            final int daySundayColumnIndex = cursor.getColumnIndex("day_sunday");
            final int dayMondayColumnIndex = cursor.getColumnIndex("day_monday");
            final int dayTuesdayColumnIndex = cursor.getColumnIndex("day_tuesday");
            final int dayWednesdayColumnIndex = cursor.getColumnIndex("day_wednesday");
            final int dayThursdayColumnIndex = cursor.getColumnIndex("day_thursday");
            final int dayFridayColumnIndex = cursor.getColumnIndex("day_friday");
            final int daySaturdayColumnIndex = cursor.getColumnIndex("day_saturday");

            while (!cursor.isAfterLast()) {

                final TimeReminderEntry entry = new TimeReminderEntry(
                        cursor.getLong(idColumnIndex),
                        cursor.getString(miBandIdsColumnIndex),
                        ReminderType.valueOf(cursor.getString(typeColumnIndex)),
                        cursor.getInt(enabledColumnIndex) != 0,
                        cursor.getString(titleColumnIndex),
                        RepeatMode.valueOf(cursor.getString(repeatColumnIndex)),
                        cursor.getLong(timeStartColumnIndex),
                        cursor.getLong(timeEndColumnIndex),
                        cursor.getInt(notificationColumnIndex) != 0,
                        cursor.getLong(calendarIdColumnIndex),
                        cursor.getInt(daySundayColumnIndex) != 0,
                        cursor.getInt(dayMondayColumnIndex) != 0,
                        cursor.getInt(dayTuesdayColumnIndex) != 0,
                        cursor.getInt(dayWednesdayColumnIndex) != 0,
                        cursor.getInt(dayThursdayColumnIndex) != 0,
                        cursor.getInt(dayFridayColumnIndex) != 0,
                        cursor.getInt(daySaturdayColumnIndex) != 0
                );

                entries.add(entry);

                cursor.moveToNext();
            }
        }

        cursor.close();

        return entries;
    }

    /**
     * Returns the reminders of one type, matched by name(), enabled ones first and then by
     * time_start.
     */
    public ArrayList<TimeReminderEntry> getRemindersByType(ReminderType type) {

        ArrayList<TimeReminderEntry> entries = new ArrayList<>();

        SupportSQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = null;

        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_reminder");
        queryBuilder.selection("type = ? ", new String[] { type.name() });
        queryBuilder.orderBy("enabled DESC, time_start ASC");

        cursor = sqLiteDatabase.query(queryBuilder.create());

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {

            final int idColumnIndex = cursor.getColumnIndex("_id");
            final int miBandIdsColumnIndex = cursor.getColumnIndex("mi_band_ids");
            final int typeColumnIndex = cursor.getColumnIndex("type");
            final int enabledColumnIndex = cursor.getColumnIndex("enabled");
            final int titleColumnIndex = cursor.getColumnIndex("title");
            final int repeatColumnIndex = cursor.getColumnIndex("repeat");
            final int timeStartColumnIndex = cursor.getColumnIndex("time_start");
            final int timeEndColumnIndex = cursor.getColumnIndex("time_end");
            final int notificationColumnIndex = cursor.getColumnIndex("notification");
            final int calendarIdColumnIndex = cursor.getColumnIndex("calendar_id");

            final int daySundayColumnIndex = cursor.getColumnIndex("day_sunday");
            final int dayMondayColumnIndex = cursor.getColumnIndex("day_monday");
            final int dayTuesdayColumnIndex = cursor.getColumnIndex("day_tuesday");
            final int dayWednesdayColumnIndex = cursor.getColumnIndex("day_wednesday");
            final int dayThursdayColumnIndex = cursor.getColumnIndex("day_thursday");
            final int dayFridayColumnIndex = cursor.getColumnIndex("day_friday");
            final int daySaturdayColumnIndex = cursor.getColumnIndex("day_saturday");

            while (!cursor.isAfterLast()) {

                final TimeReminderEntry entry = new TimeReminderEntry(
                        cursor.getLong(idColumnIndex),
                        cursor.getString(miBandIdsColumnIndex),
                        ReminderType.valueOf(cursor.getString(typeColumnIndex)),
                        cursor.getInt(enabledColumnIndex) != 0,
                        cursor.getString(titleColumnIndex),
                        RepeatMode.valueOf(cursor.getString(repeatColumnIndex)),
                        cursor.getLong(timeStartColumnIndex),
                        cursor.getLong(timeEndColumnIndex),
                        cursor.getInt(notificationColumnIndex) != 0,
                        cursor.getLong(calendarIdColumnIndex),
                        cursor.getInt(daySundayColumnIndex) != 0,
                        cursor.getInt(dayMondayColumnIndex) != 0,
                        cursor.getInt(dayTuesdayColumnIndex) != 0,
                        cursor.getInt(dayWednesdayColumnIndex) != 0,
                        cursor.getInt(dayThursdayColumnIndex) != 0,
                        cursor.getInt(dayFridayColumnIndex) != 0,
                        cursor.getInt(daySaturdayColumnIndex) != 0
                );

                entries.add(entry);

                cursor.moveToNext();
            }
        }

        cursor.close();

        return entries;
    }

    /**
     * Returns ONCE, WEEKLY and YEARLY reminders whether enabled or not, in the same order as
     * getAllReminders.
     */
    public ArrayList<TimeReminderEntry> getOnceWeeklyYearlyReminders() {

        ArrayList<TimeReminderEntry> entries = new ArrayList<>();

        SupportSQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = null;

        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_reminder");
        queryBuilder.selection("type IN (?, ?, ?) ", new String[] { ReminderType.ONCE.toString(), ReminderType.WEEKLY.toString(), ReminderType.YEARLY.toString() });
        queryBuilder.orderBy("enabled DESC, time_start ASC");

        cursor = sqLiteDatabase.query(queryBuilder.create());

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {

            final int idColumnIndex = cursor.getColumnIndex("_id");
            final int miBandIdsColumnIndex = cursor.getColumnIndex("mi_band_ids");
            final int typeColumnIndex = cursor.getColumnIndex("type");
            final int enabledColumnIndex = cursor.getColumnIndex("enabled");
            final int titleColumnIndex = cursor.getColumnIndex("title");
            final int repeatColumnIndex = cursor.getColumnIndex("repeat");
            final int timeStartColumnIndex = cursor.getColumnIndex("time_start");
            final int timeEndColumnIndex = cursor.getColumnIndex("time_end");
            final int notificationColumnIndex = cursor.getColumnIndex("notification");
            final int calendarIdColumnIndex = cursor.getColumnIndex("calendar_id");

            final int daySundayColumnIndex = cursor.getColumnIndex("day_sunday");
            final int dayMondayColumnIndex = cursor.getColumnIndex("day_monday");
            final int dayTuesdayColumnIndex = cursor.getColumnIndex("day_tuesday");
            final int dayWednesdayColumnIndex = cursor.getColumnIndex("day_wednesday");
            final int dayThursdayColumnIndex = cursor.getColumnIndex("day_thursday");
            final int dayFridayColumnIndex = cursor.getColumnIndex("day_friday");
            final int daySaturdayColumnIndex = cursor.getColumnIndex("day_saturday");

            while (!cursor.isAfterLast()) {

                final TimeReminderEntry entry = new TimeReminderEntry(
                        cursor.getLong(idColumnIndex),
                        cursor.getString(miBandIdsColumnIndex),
                        ReminderType.valueOf(cursor.getString(typeColumnIndex)),
                        cursor.getInt(enabledColumnIndex) != 0,
                        cursor.getString(titleColumnIndex),
                        RepeatMode.valueOf(cursor.getString(repeatColumnIndex)),
                        cursor.getLong(timeStartColumnIndex),
                        cursor.getLong(timeEndColumnIndex),
                        cursor.getInt(notificationColumnIndex) != 0,
                        cursor.getLong(calendarIdColumnIndex),
                        cursor.getInt(daySundayColumnIndex) != 0,
                        cursor.getInt(dayMondayColumnIndex) != 0,
                        cursor.getInt(dayTuesdayColumnIndex) != 0,
                        cursor.getInt(dayWednesdayColumnIndex) != 0,
                        cursor.getInt(dayThursdayColumnIndex) != 0,
                        cursor.getInt(dayFridayColumnIndex) != 0,
                        cursor.getInt(daySaturdayColumnIndex) != 0
                );

                entries.add(entry);

                cursor.moveToNext();
            }
        }

        cursor.close();

        return entries;
    }

    /**
     * Finds a reminder whose mi_band_ids is exactly this one ID; a reminder listing it among other
     * IDs is not found here. If several rows match, the first one SQLite yields is returned; if
     * none matches, the result is null.
     */
    public TimeReminderEntry findReminderByBandId(int miBandAlarmId) {

        TimeReminderEntry timeReminderEntry = null;

        SupportSQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = null;

        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_reminder");
        queryBuilder.selection("mi_band_ids = ?", new String[] { String.valueOf(miBandAlarmId)});

        cursor = sqLiteDatabase.query(queryBuilder.create());

        cursor.moveToFirst();

        if (cursor.isFirst()) {
            timeReminderEntry = new TimeReminderEntry(
                    cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("mi_band_ids")),
                    ReminderType.valueOf(cursor.getString(cursor.getColumnIndex("type"))),
                    cursor.getInt(cursor.getColumnIndex("enabled")) != 0,
                    cursor.getString(cursor.getColumnIndex("title")),
                    RepeatMode.valueOf(cursor.getString(cursor.getColumnIndex("repeat"))),
                    cursor.getLong(cursor.getColumnIndex("time_start")),
                    cursor.getLong(cursor.getColumnIndex("time_end")),
                    cursor.getInt(cursor.getColumnIndex("notification")) != 0,
                    cursor.getLong(cursor.getColumnIndex("calendar_id")),
                    cursor.getInt(cursor.getColumnIndex("day_sunday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_monday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_tuesday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_wednesday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_thursday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_friday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_saturday")) != 0
            );
        }

        cursor.close();

        return timeReminderEntry;
    }

    /**
     * Finds a reminder whose comma-separated mi_band_ids list contains the given ID by comparing
     * each token as an integer. Returns null when no row contains it.
     */
    public TimeReminderEntry findReminderContainingBandId(int miBandAlarmId) {

        TimeReminderEntry timeReminderEntry = null;

        SupportSQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = null;

        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_reminder");

        // No selection is set, so every reminder row is read and filtered in Java below.
        cursor = sqLiteDatabase.query(queryBuilder.create());

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {

            final int idColumnIndex = cursor.getColumnIndex("_id");
            final int miBandIdsColumnIndex = cursor.getColumnIndex("mi_band_ids");
            final int typeColumnIndex = cursor.getColumnIndex("type");
            final int enabledColumnIndex = cursor.getColumnIndex("enabled");
            final int titleColumnIndex = cursor.getColumnIndex("title");
            final int repeatColumnIndex = cursor.getColumnIndex("repeat");
            final int timeStartColumnIndex = cursor.getColumnIndex("time_start");
            final int timeEndColumnIndex = cursor.getColumnIndex("time_end");
            final int notificationColumnIndex = cursor.getColumnIndex("notification");
            final int calendarIdColumnIndex = cursor.getColumnIndex("calendar_id");

            final int daySundayColumnIndex = cursor.getColumnIndex("day_sunday");
            final int dayMondayColumnIndex = cursor.getColumnIndex("day_monday");
            final int dayTuesdayColumnIndex = cursor.getColumnIndex("day_tuesday");
            final int dayWednesdayColumnIndex = cursor.getColumnIndex("day_wednesday");
            final int dayThursdayColumnIndex = cursor.getColumnIndex("day_thursday");
            final int dayFridayColumnIndex = cursor.getColumnIndex("day_friday");
            final int daySaturdayColumnIndex = cursor.getColumnIndex("day_saturday");

            while (!cursor.isAfterLast()) {

                String ids = cursor.getString(miBandIdsColumnIndex);
                // split drops trailing empty strings, so "3,5," yields "3" and "5". An empty token
                // elsewhere, as in "3,,5", is skipped by the check below.
                final String[] idsTokens = ids.split(",");

                for (String idToken : idsTokens) {
                    if (!idToken.isEmpty()) {
                        // The Integer from valueOf is unboxed for ==, so values compare
                        // numerically. A non-numeric token throws NumberFormatException.
                        if (Integer.valueOf(idToken) == miBandAlarmId) {

                            timeReminderEntry = new TimeReminderEntry(
                                    cursor.getLong(idColumnIndex),
                                    ids,
                                    ReminderType.valueOf(cursor.getString(typeColumnIndex)),
                                    cursor.getInt(enabledColumnIndex) != 0,
                                    cursor.getString(titleColumnIndex),
                                    RepeatMode.valueOf(cursor.getString(repeatColumnIndex)),
                                    cursor.getLong(timeStartColumnIndex),
                                    cursor.getLong(timeEndColumnIndex),
                                    cursor.getInt(notificationColumnIndex) != 0,
                                    cursor.getLong(calendarIdColumnIndex),
                                    cursor.getInt(daySundayColumnIndex) != 0,
                                    cursor.getInt(dayMondayColumnIndex) != 0,
                                    cursor.getInt(dayTuesdayColumnIndex) != 0,
                                    cursor.getInt(dayWednesdayColumnIndex) != 0,
                                    cursor.getInt(dayThursdayColumnIndex) != 0,
                                    cursor.getInt(dayFridayColumnIndex) != 0,
                                    cursor.getInt(daySaturdayColumnIndex) != 0
                            );
                            // This break leaves only the token loop and the scan goes on with
                            // later rows. When several rows contain the ID, the last one read is
                            // returned.
                            break;
                        }
                    }
                }

                cursor.moveToNext();
            }
        }

        cursor.close();

        return timeReminderEntry;
    }

    /**
     * Returns the reminder with this _id, or null. type and repeat go back through valueOf, which
     * throws for names the enums lack.
     */
    public TimeReminderEntry findReminderById(long id) {

        TimeReminderEntry timeReminderEntry = null;

        SupportSQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = null;

        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_reminder");
        queryBuilder.selection("_id = ?", new String[] { String.valueOf(id)});

        cursor = sqLiteDatabase.query(queryBuilder.create());

        cursor.moveToFirst();

        if (cursor.isFirst()) {

            timeReminderEntry = new TimeReminderEntry(
                    cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("mi_band_ids")),
                    ReminderType.valueOf(cursor.getString(cursor.getColumnIndex("type"))),
                    cursor.getInt(cursor.getColumnIndex("enabled")) != 0,
                    cursor.getString(cursor.getColumnIndex("title")),
                    RepeatMode.valueOf(cursor.getString(cursor.getColumnIndex("repeat"))),
                    cursor.getLong(cursor.getColumnIndex("time_start")),
                    cursor.getLong(cursor.getColumnIndex("time_end")),
                    cursor.getInt(cursor.getColumnIndex("notification")) != 0,
                    cursor.getLong(cursor.getColumnIndex("calendar_id")),
                    cursor.getInt(cursor.getColumnIndex("day_sunday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_monday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_tuesday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_wednesday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_thursday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_friday")) != 0,
                    cursor.getInt(cursor.getColumnIndex("day_saturday")) != 0
            );
        }

        cursor.close();

        return timeReminderEntry;
    }

    /**
     * Returns the interval with the lowest _id, or null when the table is empty. The limit of one
     * stops the query after the first row.
     */
    public TimeIntervalEntry findFirstInterval() {

        TimeIntervalEntry interval = null;

        SupportSQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = null;

        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_interval");
        queryBuilder.orderBy("_id ASC");
        queryBuilder.limit("1");

        cursor = sqLiteDatabase.query(queryBuilder.create());

        cursor.moveToFirst();

        if (cursor.isFirst()) {
            interval = new TimeIntervalEntry(
                    cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getLong(cursor.getColumnIndex("time")),
                    cursor.getString(cursor.getColumnIndex("title")),
                    cursor.getInt(cursor.getColumnIndex("vibration")) != 0,
                    cursor.getInt(cursor.getColumnIndex("vibration_intensity")),
                    cursor.getInt(cursor.getColumnIndex("vibration_pause")),
                    cursor.getInt(cursor.getColumnIndex("vibration_times")),
                    cursor.getString(cursor.getColumnIndex("alert"))
            );
        }

        cursor.close();

        return interval;
    }

    /**
     * Returns the interval with this _id, or null when there is none.
     */
    public TimeIntervalEntry findIntervalById(long id) {

        TimeIntervalEntry interval = null;

        SupportSQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = null;

        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_interval");
        queryBuilder.selection("_id = ?", new String[] { String.valueOf(id) });

        cursor = sqLiteDatabase.query(queryBuilder.create());

        cursor.moveToFirst();

        if (cursor.isFirst()) {
            interval = new TimeIntervalEntry(
                    cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getLong(cursor.getColumnIndex("time")),
                    cursor.getString(cursor.getColumnIndex("title")),
                    cursor.getInt(cursor.getColumnIndex("vibration")) != 0,
                    cursor.getInt(cursor.getColumnIndex("vibration_intensity")),
                    cursor.getInt(cursor.getColumnIndex("vibration_pause")),
                    cursor.getInt(cursor.getColumnIndex("vibration_times")),
                    cursor.getString(cursor.getColumnIndex("alert")));
        }

        cursor.close();

        return interval;
    }
}
