/*
 * Stores step samples, step goals and battery charging records in one SQLite database through the
 * AndroidX SupportSQLite helper. The constructor builds the helper with this object as its
 * callback, so onCreate or onUpgrade runs the first time a database is opened and brings the
 * schema to DATABASE_VERSION. Every read or write method opens the database through that helper,
 * builds its SQL with SupportSQLiteQueryBuilder or ContentValues, and closes its own cursor before
 * returning. getMonthRanges and getWeekRanges split the stored time span into calendar periods and
 * call hasStepsBetween to keep only periods that hold step rows. close releases the helper once
 * callers are done.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import hu.selronia.mibandage.MiBandageApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Acts both as the open helper's callback, for schema creation and upgrade, and as the data access
 * object that uses the helper it creates; implementing AutoCloseable lets callers use
 * try-with-resources.
 */
public class StepDatabaseHelper extends SupportSQLiteOpenHelper.Callback implements AutoCloseable {

    /**
     * Created once in the constructor and used by every query and write; close() shuts it down.
     */
    public SupportSQLiteOpenHelper helper;

    /**
     * Raising this needs a matching case in onUpgrade, which switches on the old version.
     */
    private static final int DATABASE_VERSION;

    static {
        // Version 4 is reached from older files by the fall-through cases 1, 2 and 3 in onUpgrade;
        // a fresh install gets the full version 4 schema directly from onCreate.
        DATABASE_VERSION = 4;
    }

    public StepDatabaseHelper(Context context) {
        // The version must go to super before anything else, so it is set even when the null check
        // below then throws.
        super(DATABASE_VERSION);
        if (context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        } else  {
            // The database file is named "step.db", and this object is registered as the callback
            // that receives onCreate, onOpen and onUpgrade.
            SupportSQLiteOpenHelper.Configuration configuration = SupportSQLiteOpenHelper.Configuration.builder(context)
                    .name("step.db").callback(this).noBackupDirectory(false).build();
            this.helper =  new FrameworkSQLiteOpenHelperFactory().create(configuration);
            // Write-ahead logging lets readers and a writer work at once, which suits the
            // non-exclusive transactions used by the bulk inserts.
            this.helper.setWriteAheadLoggingEnabled(true);
        }
    }

    @Override
    public void onCreate(SupportSQLiteDatabase db) {
        // Because time is UNIQUE ON CONFLICT REPLACE, inserting a sample whose time already exists
        // deletes the old row and inserts a new one, so there is at most one row per timestamp.
        // goal is the only nullable column; all others must be given on insert.
        db.execSQL("CREATE TABLE step (_id INTEGER PRIMARY KEY, time INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE, year INTEGER NOT NULL, week INTEGER " +
                "NOT " +
                "NULL, month INTEGER NOT NULL, day INTEGER NOT NULL, hour INTEGER NOT NULL, minute INTEGER NOT NULL, step INTEGER NOT NULL, distance INTEGER NOT NULL," +
                " calorie INTEGER NOT NULL, goal INTEGER, battery_level INTEGER NOT NULL DEFAULT 0)");

        // Serves the time-range lookups in hasStepsBetween and the MIN/MAX(time) queries;
        // step_ix_2 below serves ordering by step count in getTopStepForDate.
        db.execSQL("CREATE INDEX step_ix_1 ON step (time, year, week, month, day)");
        db.execSQL("CREATE INDEX step_ix_2 ON step (step)");

        // active holds a boolean as an integer; readers treat any non-zero value as true.
        db.execSQL("CREATE TABLE step_goal (_id INTEGER PRIMARY KEY, active INTEGER NOT NULL, value INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX step_goal_ix_1 ON step_goal (active, value)");

        // charging_time is unique with REPLACE, so a second record with the same charging time
        // overwrites the first.
        db.execSQL("CREATE TABLE battery (_id INTEGER PRIMARY KEY, charging_time INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE," +
                " charging_start_time INTEGER NOT NULL, charging_level INTEGER NOT NULL, discharging_level INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX battery_ix_1 ON battery (charging_time)");
    }

    /**
     * No per-open setup is needed; the method is overridden only because the callback declares it.
     */
    @Override
    public void onOpen(SupportSQLiteDatabase db) {
    }

    /**
     * The cases have no breaks, so each upgrade starts at the old version and runs every later
     * step: an old version of 2 runs the step_ix_2 index and then the battery changes, while 3
     * runs only the battery changes. newVersion is not read, so every path ends at the schema of
     * version 4.
     */
    @Override
    public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 1:
                db.execSQL("ALTER TABLE step ADD COLUMN goal INTEGER");
                // Existing rows get goal 0 so they do not keep NULL after the column is added;
                // SQLite's integer affinity stores the bound "0" as a number.
                db.execSQL("UPDATE step SET goal = ?", new String[]{"0"});
                db.execSQL("CREATE TABLE step_goal (_id INTEGER PRIMARY KEY, active INTEGER NOT NULL, value INTEGER NOT NULL)");
                db.execSQL("CREATE INDEX step_goal_ix_1 ON step_goal (active, value)");
            case 2:
                db.execSQL("CREATE INDEX step_ix_2 ON step (step)");
            case 3:
                // SQLite only allows adding a NOT NULL column when a default is given; the DEFAULT
                // 0 fills every existing row.
                db.execSQL("ALTER TABLE step ADD COLUMN battery_level INTEGER NOT NULL DEFAULT 0");
                db.execSQL("CREATE TABLE battery (_id INTEGER PRIMARY KEY, charging_time INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE," +
                        " charging_start_time INTEGER NOT NULL, charging_level INTEGER NOT NULL, discharging_level INTEGER NOT NULL)");
                db.execSQL("CREATE INDEX battery_ix_1 ON battery (charging_time)");
                // move old battery records to the new table
                try {
                    // Any exception while reading or copying the legacy records is logged and
                    // swallowed, so the upgrade still finishes with the new table in place, but it
                    // may be empty or partly filled.
                    ActivityDatabase legacyBatteryStore = new ActivityDatabase(MiBandageApp.instance);
                    ArrayList<BatteryEntry> batteryRecords = legacyBatteryStore.getActivitySessions();
                    legacyBatteryStore.close();
                    // One ContentValues is reused for every record; each pass overwrites the same
                    // four keys, so each insert carries only the current record's values.
                    ContentValues cv = new ContentValues();
                    for (BatteryEntry batteryRecord : batteryRecords) {
                        cv.put("charging_time", batteryRecord.getChargingTime());
                        cv.put("charging_start_time", batteryRecord.getChargingStartTime());
                        cv.put("charging_level", batteryRecord.getChargingLevel());
                        cv.put("discharging_level", batteryRecord.getDischargingLevel());
                        db.insert("battery", 5, cv);
                    }
                } catch (Exception ex) {
                    MiBandageApp.logError("StepSQLiteHelper.onUpgrade()", ex);
                }
                // Ends the fall-through chain; an oldVersion not matched by any case changes
                // nothing.
                break;
        }
    }

    /**
     * An id of 0 means "new": the _id column is left out so SQLite assigns one. A non-zero id is
     * written as given. Returns the row id that insert reports for the new row.
     */
    public long insertBatteryRecord(BatteryEntry batteryRecord) {
        SupportSQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        if (batteryRecord.getId() != 0) {
            cv.put("_id", batteryRecord.getId());
        }
        cv.put("charging_time", batteryRecord.getChargingTime());
        cv.put("charging_start_time", batteryRecord.getChargingStartTime());
        cv.put("charging_level", batteryRecord.getChargingLevel());
        cv.put("discharging_level", batteryRecord.getDischargingLevel());
        return db.insert("battery", 5, cv);
    }

    /**
     * Rows are matched by _id only, so every column but the id is replaced with the record's
     * current values; because charging_time is unique, changing it to a time held by another row
     * hits that constraint.
     */
    public void updateBatteryRecord(BatteryEntry batteryRecord) {
        SupportSQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("charging_time", batteryRecord.getChargingTime());
        cv.put("charging_start_time", batteryRecord.getChargingStartTime());
        cv.put("charging_level", batteryRecord.getChargingLevel());
        cv.put("discharging_level", batteryRecord.getDischargingLevel());
        db.update("battery", 5, cv, "_id = ?", new String[]{String.valueOf(batteryRecord.getId())});
    }

    /**
     * Same id rule as insertBatteryRecord; a sample whose time is already stored replaces that row
     * through the table's REPLACE constraint on time.
     */
    public long insertStep(StepEntry stepRecord) {
        SupportSQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        if (stepRecord.getId() != 0) {
            cv.put("_id", stepRecord.getId());
        }
        cv.put("time", stepRecord.getTime());
        cv.put("year", stepRecord.getYear());
        cv.put("week", stepRecord.getWeek());
        cv.put("month", stepRecord.getMonth());
        cv.put("day", stepRecord.getDay());
        cv.put("hour", stepRecord.getHour());
        cv.put("minute", stepRecord.getMinute());
        cv.put("step", stepRecord.getStep());
        cv.put("distance", stepRecord.getDistance());
        cv.put("calorie", stepRecord.getCalorie());
        cv.put("goal", stepRecord.getGoal());
        cv.put("battery_level", stepRecord.getBatteryLevel());
        return db.insert("step", 5, cv);
    }

    /**
     * The boolean from isActive is stored as an integer, which getAllGoals, getGoalById and
     * getGoalInRange read back with "!= 0".
     */
    public long insertGoal(StepGoalEntry goalRecord) {
        SupportSQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        if (goalRecord.getId() != 0) {
            cv.put("_id", goalRecord.getId());
        }
        cv.put("active", goalRecord.isActive());
        cv.put("value", goalRecord.getValue());
        return db.insert("step_goal", 5, cv);
    }

    /**
     * Inserts every sample inside one transaction and writes each generated row id back into its
     * entry. _id is never put, so SQLite always picks the id. If any insert throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back all rows, although entries
     * handled earlier keep the ids already set. An empty list commits an empty transaction.
     */
    public void insertSteps(List<StepEntry> stepRecords) {
        SupportSQLiteDatabase db = helper.getWritableDatabase();
        try {
            // A non-exclusive transaction still lets other connections read while the batch is
            // written, which works together with write-ahead logging.
            db.beginTransactionNonExclusive();
            ContentValues cv = new ContentValues();
            for (StepEntry stepRecord : stepRecords) {
                cv.put("time", stepRecord.getTime());
                cv.put("year", stepRecord.getYear());
                cv.put("week", stepRecord.getWeek());
                cv.put("month", stepRecord.getMonth());
                cv.put("day", stepRecord.getDay());
                cv.put("hour", stepRecord.getHour());
                cv.put("minute", stepRecord.getMinute());
                cv.put("step", stepRecord.getStep());
                cv.put("distance", stepRecord.getDistance());
                cv.put("calorie", stepRecord.getCalorie());
                cv.put("goal", stepRecord.getGoal());
                cv.put("battery_level", stepRecord.getBatteryLevel());
                stepRecord.setId(db.insert("step", 5, cv));
            }
            db.setTransactionSuccessful();
        } finally {
            // Runs in finally so the transaction is always ended; it commits only when
            // setTransactionSuccessful was reached.
            db.endTransaction();
        }
    }

    /**
     * Same batch pattern as insertSteps, for battery records, with ids generated by SQLite and
     * written back.
     */
    public void insertBatteryRecords(List<BatteryEntry> batteryRecords) {
        SupportSQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransactionNonExclusive();
            ContentValues cv = new ContentValues();
            for (BatteryEntry batteryRecord : batteryRecords) {
                cv.put("charging_time", batteryRecord.getChargingTime());
                cv.put("charging_start_time", batteryRecord.getChargingStartTime());
                cv.put("charging_level", batteryRecord.getChargingLevel());
                cv.put("discharging_level", batteryRecord.getDischargingLevel());
                batteryRecord.setId(db.insert("battery", 5, cv));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same batch pattern for goals; active and value are overwritten on the shared ContentValues
     * for each goal.
     */
    public void insertGoals(List<StepGoalEntry> goalRecords) {
        SupportSQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransactionNonExclusive();
            ContentValues cv = new ContentValues();
            for (StepGoalEntry goalRecord : goalRecords) {
                cv.put("active", goalRecord.isActive());
                cv.put("value", goalRecord.getValue());
                goalRecord.setId(db.insert("step_goal", 5, cv));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Updates by _id; if no row has that id nothing changes and no error is raised.
     */
    public void updateGoal(StepGoalEntry goalRecord) {
        SupportSQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("active", goalRecord.isActive());
        cv.put("value", goalRecord.getValue());
        db.update("step_goal", 5, cv, "_id = ?", new String[]{String.valueOf(goalRecord.getId())});
    }

    /**
     * Returns every sample, newest time first; an empty table gives an empty list.
     */
    public ArrayList<StepEntry> getAllSteps() {
        ArrayList<StepEntry> result = new ArrayList<>();
        SupportSQLiteDatabase db = helper.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("step");
        queryBuilder.orderBy("time DESC");
        Cursor cursor = db.query(queryBuilder.create());
        // On an empty result moveToFirst leaves the cursor after the last row, so the column index
        // lookups and the loop are skipped.
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            // Column positions are looked up once and reused for every row instead of being
            // resolved per row.
            int idIndex = cursor.getColumnIndex("_id");
            int timeIndex = cursor.getColumnIndex("time");
            int yearIndex = cursor.getColumnIndex("year");
            int weekIndex = cursor.getColumnIndex("week");
            int monthIndex = cursor.getColumnIndex("month");
            int dayIndex = cursor.getColumnIndex("day");
            int hourIndex = cursor.getColumnIndex("hour");
            int minuteIndex = cursor.getColumnIndex("minute");
            int stepIndex = cursor.getColumnIndex("step");
            int distanceIndex = cursor.getColumnIndex("distance");
            int calorieIndex = cursor.getColumnIndex("calorie");
            int goalIndex = cursor.getColumnIndex("goal");
            int batteryLevelIndex = cursor.getColumnIndex("battery_level");
            while (!cursor.isAfterLast()) {
                result.add(new StepEntry(cursor.getLong(idIndex), cursor.getLong(timeIndex), cursor.getInt(yearIndex), cursor.getInt(weekIndex), cursor.getInt(monthIndex),
                        cursor.getInt(dayIndex), cursor.getInt(hourIndex), cursor.getInt(minuteIndex), cursor.getLong(stepIndex), cursor.getLong(distanceIndex),
                        cursor.getLong(calorieIndex), cursor.getInt(goalIndex), cursor.getInt(batteryLevelIndex)));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Returns all battery records ordered by charging_time, newest first, using the same single
     * index lookup as getAllSteps.
     */
    public ArrayList<BatteryEntry> getAllBatteryRecords() {
        ArrayList<BatteryEntry> result = new ArrayList<>();
        SupportSQLiteDatabase db = helper.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("battery");
        queryBuilder.orderBy("charging_time DESC");
        Cursor cursor = db.query(queryBuilder.create());
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            int idIndex = cursor.getColumnIndex("_id");
            int chargingTimeIndex = cursor.getColumnIndex("charging_time");
            int chargingStartTimeIndex = cursor.getColumnIndex("charging_start_time");
            int chargingLevelIndex = cursor.getColumnIndex("charging_level");
            int dischargingLevelIndex = cursor.getColumnIndex("discharging_level");
            while (!cursor.isAfterLast()) {
                result.add(new BatteryEntry(cursor.getLong(idIndex), cursor.getLong(chargingTimeIndex), cursor.getLong(chargingStartTimeIndex), cursor.getInt(chargingLevelIndex),
                        cursor.getInt(dischargingLevelIndex)));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Returns only the record with the largest charging_time, or null when the table is empty.
     */
    public BatteryEntry getLatestBatteryRecord() {
        BatteryEntry batteryRecord = null;
        SupportSQLiteDatabase db = helper.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("battery");
        queryBuilder.orderBy("charging_time DESC");
        queryBuilder.limit("1");
        Cursor cursor = db.query(queryBuilder.create());
        cursor.moveToFirst();
        // isFirst is true only when moveToFirst found a row, so this doubles as the empty check.
        if (cursor.isFirst()) {
            batteryRecord = new BatteryEntry(cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getLong(cursor.getColumnIndex("charging_time")),
                    cursor.getLong(cursor.getColumnIndex("charging_start_time")),
                    cursor.getInt(cursor.getColumnIndex("charging_level")),
                    cursor.getInt(cursor.getColumnIndex("discharging_level")));
        }
        cursor.close();
        return batteryRecord;
    }

    /**
     * Finds the sample with the highest step value among rows for the given year, month and day;
     * the values must match what was stored in those columns. Returns null when that day has no
     * rows.
     */
    public StepEntry getTopStepForDate(int year, int month, int day) {
        StepEntry stepRecord = null;
        SupportSQLiteDatabase db = helper.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("step");
        queryBuilder.selection("year = ? AND month = ? AND day = ?", new String[]{String.valueOf(year), String.valueOf(month), String.valueOf(day)});
        queryBuilder.orderBy("step DESC");
        queryBuilder.limit("1");
        Cursor cursor = db.query(queryBuilder.create());
        cursor.moveToFirst();
        if (cursor.isFirst()) {
            stepRecord = new StepEntry(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getLong(cursor.getColumnIndex("time")),
                    cursor.getInt(cursor.getColumnIndex("year")), cursor.getInt(cursor.getColumnIndex("week")),
                    cursor.getInt(cursor.getColumnIndex("month")), cursor.getInt(cursor.getColumnIndex("day")),
                    cursor.getInt(cursor.getColumnIndex("hour")), cursor.getInt(cursor.getColumnIndex("minute")),
                    cursor.getLong(cursor.getColumnIndex("step")), cursor.getLong(cursor.getColumnIndex("distance")),
                    cursor.getLong(cursor.getColumnIndex("calorie")), cursor.getInt(cursor.getColumnIndex("goal")),
                    cursor.getInt(cursor.getColumnIndex("battery_level")));
        }
        cursor.close();
        return stepRecord;
    }

    /**
     * Lists every goal, active or not, ordered by value from lowest to highest.
     */
    public ArrayList<StepGoalEntry> getAllGoals() {
        ArrayList<StepGoalEntry> result = new ArrayList<>();
        SupportSQLiteDatabase db = helper.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("step_goal");
        queryBuilder.orderBy("value ASC");
        Cursor cursor = db.query(queryBuilder.create());
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            StepGoalEntry goalRecord = new StepGoalEntry(cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getInt(cursor.getColumnIndex("active")) != 0, cursor.getLong(cursor.getColumnIndex("value")));
            result.add(goalRecord);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the goal with that _id, or null when none exists.
     */
    public StepGoalEntry getGoalById(long id) {
        StepGoalEntry goalRecord = null;
        SupportSQLiteDatabase db = helper.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("step_goal");
        queryBuilder.selection("_id = ?", new String[]{String.valueOf(id)});
        Cursor cursor = db.query(queryBuilder.create());
        cursor.moveToFirst();
        if (cursor.isFirst()) {
            goalRecord = new StepGoalEntry(cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getInt(cursor.getColumnIndex("active")) != 0, cursor.getLong(cursor.getColumnIndex("value")));
        }
        cursor.close();
        return goalRecord;
    }

    /**
     * Picks the highest active goal whose value lies within min and max, both inclusive. For
     * example, active goals of 5000 and 8000 and an inactive one of 10000, with a range of 4000 to
     * 9000, give the 8000 goal; inactive goals never match.
     */
    public StepGoalEntry getGoalInRange(long min, long max) {
        StepGoalEntry goalRecord = null;
        SupportSQLiteDatabase db = helper.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("step_goal");
        queryBuilder.selection("value >= ? AND value <= ? AND active = ?", new String[]{String.valueOf(min), String.valueOf(max), "1"});
        queryBuilder.orderBy("value DESC");
        queryBuilder.limit("1");
        Cursor cursor = db.query(queryBuilder.create());
        cursor.moveToFirst();
        if (cursor.isFirst()) {
            goalRecord = new StepGoalEntry(cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getInt(cursor.getColumnIndex("active")) != 0, cursor.getLong(cursor.getColumnIndex("value")));
        }
        cursor.close();
        return goalRecord;
    }

    /**
     * Deletes every row of step_goal; the null where clause matches all rows.
     */
    public void clearGoals() {
        helper.getWritableDatabase().delete("step_goal", null, null);
    }

    /**
     * Reports whether any sample has a time between from and to, both ends included.
     */
    public boolean hasStepsBetween(long from, long to) {
        boolean result = false;
        SupportSQLiteDatabase db = helper.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("step");
        // An aggregate query always yields exactly one row, and the CASE turns the count into 1 or
        // 0 so the row is read as a boolean.
        queryBuilder.columns(new String[]{"CASE WHEN COUNT(_id)>0 THEN 1 ELSE 0 END"});
        queryBuilder.selection("time >= ? AND time <= ?", new String[]{String.valueOf(from), String.valueOf(to)});
        Cursor cursor = db.query(queryBuilder.create());
        cursor.moveToFirst();
        if (cursor.isFirst()) {
            result = cursor.getInt(0) != 0;
        }
        cursor.close();
        return result;
    }

    /**
     * Builds one period per calendar month from the oldest sample before to (to itself is
     * excluded) up to the newest such sample. Each period is widened to whole weeks: it starts on
     * the first day of the week holding the 1st and ends just before the first week start on or
     * after the next month's 1st. Only periods that contain samples are kept, and the list is
     * returned newest first.
     */
    public List<MonthPeriodModel> getMonthRanges(long to) {
        ArrayList<MonthPeriodModel> monthRanges = new ArrayList<>();
        SupportSQLiteDatabase db = helper.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("step");
        queryBuilder.columns(new String[]{"MIN(time)", "MAX(time)"});
        queryBuilder.selection("time < ? ", new String[]{String.valueOf(to)});
        Cursor cursor = db.query(queryBuilder.create());
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            // MAX(time) of 0 is taken as "no samples before to", and the method then returns an
            // empty list.
            long maxCell = cursor.getLong(1);
            if (maxCell != 0) {
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTimeInMillis(cursor.getLong(0));
                // set the date to the first of the month
                final int dayOfMonth = calendar.getActualMinimum(Calendar.DAY_OF_MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // zero all time and the min value for millisec
                LayoutUtils.resetFields(calendar, Calendar.HOUR_OF_DAY, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.MINUTE);
                LayoutUtils.resetFields(calendar, Calendar.SECOND, Calendar.SECOND, Calendar.MILLISECOND, Calendar.MILLISECOND);
                long monthFrom;
                long monthTo;
                do {
                    // The month start is saved because the calendar is moved backward and then
                    // reset to it.
                    monthFrom = calendar.getTimeInMillis();
                    int year = calendar.get(Calendar.YEAR);
                    // Calendar.MONTH is zero-based, so one is added to give months numbered 1 to
                    // 12.
                    int month = calendar.get(Calendar.MONTH) + 1;
                    // step back to the first day of the week containing the start of the month
                    while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek()) {
                        calendar.add(Calendar.DATE, -1);
                    }
                    // weekFrom can fall in the previous month; with weeks starting on Monday and
                    // the 1st on a Wednesday it lies two days earlier, so neighbouring month
                    // periods can share a partial week.
                    long weekFrom = calendar.getTimeInMillis();
                    // set the start date of the next month
                    calendar.setTimeInMillis(monthFrom);
                    calendar.add(Calendar.MONTH, 1);
                    // move forward to the first day of the next week
                    while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek()) {
                        calendar.add(Calendar.DATE, 1);
                    }
                    // end one millisecond before that week starts
                    calendar.add(Calendar.MILLISECOND, -1);
                    monthTo = calendar.getTimeInMillis();
                    // keep only ranges that contain steps
                    if (hasStepsBetween(weekFrom, monthTo)) {
                        // Each kept period records the year, the 1-based month, a count that
                        // UiUtils.countUnits computes from the widened span, and the span's start
                        // and end.
                        monthRanges.add(new MonthPeriodModel(year, month, UiUtils.countUnits(weekFrom, monthTo, 3), weekFrom, monthTo));
                    }
                    // Stepping from the saved 1st, not from the moved calendar, keeps every
                    // iteration on the 1st of a month.
                    calendar.setTimeInMillis(monthFrom);
                    calendar.add(Calendar.MONTH, 1);
                } while (monthTo <= maxCell);
                // newest first
                Collections.reverse(monthRanges);
            }
        }
        cursor.close();
        return monthRanges;
    }

    /**
     * Splits the time from the oldest sample before to (exclusive) up to the newest such sample
     * into consecutive week windows starting on the calendar's first day of week. Only windows
     * that contain samples are kept, and the list is returned newest first. With no samples
     * MAX(time) reads as 0 and an empty list is returned.
     */
    public List<TimePeriod> getWeekRanges(long to) {
        ArrayList<TimePeriod> timePeriods = new ArrayList<>();
        SupportSQLiteDatabase db = helper.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("step");
        queryBuilder.columns(new String[]{"MIN(time)", "MAX(time)"});
        queryBuilder.selection("time < ? ", new String[]{String.valueOf(to)});
        Cursor cursor = db.query(queryBuilder.create());
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            long maxCell = cursor.getLong(1);
            if (maxCell != 0) {
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTimeInMillis(cursor.getLong(0));
                // set the date to the first day of week
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                // zero all time
                calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
                // Together with the unnumbered hour reset above, this moves the start to midnight
                // of the first day of the week holding the oldest sample.
                calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
                calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
                long weekFrom = calendar.getTimeInMillis(), weekTo;
                do {
                    // advance to the start of the next week
                    calendar.add(Calendar.DAY_OF_MONTH, 7);
                    // weekTo is the first millisecond of the following week, so a sample at
                    // exactly that instant also matches this window through the inclusive bound of
                    // hasStepsBetween.
                    weekTo = calendar.getTimeInMillis();
                    if (hasStepsBetween(weekFrom, weekTo)) {
                        timePeriods.add(new TimePeriod(weekFrom, weekTo));
                    }
                    // add an extra millisecond because the cursor query has an inclusive upper bound
                    calendar.add(Calendar.MILLISECOND, 1);
                    weekFrom = calendar.getTimeInMillis();
                } while (weekTo <= maxCell);
                // newest first
                Collections.reverse(timePeriods);
            }
        }
        cursor.close();
        return timePeriods;
    }

    /**
     * Counts every goal, active or not, whose value is at or below the given goal's value,
     * including the goal itself once stored. For values 3000, 5000 and 8000 and a goal of 5000 the
     * result is 2.
     */
    public int countGoalsAtOrBelow(StepGoalEntry goalRecord) {
        int result = 0;
        SupportSQLiteDatabase db = helper.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("step_goal");
        queryBuilder.columns(new String[]{" COUNT(step_goal._id)"});
        queryBuilder.selection("value <=  ?", new String[]{String.valueOf(goalRecord.getValue())});
        Cursor cursor = db.query(queryBuilder.create());
        cursor.moveToFirst();
        if (cursor.isFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Synchronized so two threads cannot close the helper at the same moment.
     */
    @Override
    public synchronized void close() {
        this.helper.close();
    }
}
