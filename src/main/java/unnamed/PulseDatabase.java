/*
 * Stores timestamped pulse readings in one SQLite table and answers the queries built on it: raw
 * rows, averages per hour, per interval, per day and per weekday, and lists of months and weeks
 * that hold data. The constructor builds an androidx open helper with this object as its callback,
 * so the helper runs onCreate or onUpgrade the first time a method asks it for a database. Each
 * query and write method then fetches a readable or writable database from the shared helper
 * field. Most read methods build a SupportSQLiteQuery, turn cursor rows into PulseReading,
 * DailyPeriod, MonthPeriodModel or TimePeriod objects, and close the cursor before returning. The
 * month and week range methods step a Calendar in the default time zone and call hasPulsesBetween
 * once per step, while the batch inserts wrap all rows in one transaction.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.LongSparseArray;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as both the open-helper callback and the data access object; close() closes the helper it
 * owns.
 */
public class PulseDatabase extends SupportSQLiteOpenHelper.Callback implements AutoCloseable {

    private static final String DATABASE_NAME = "pulse.db";

    /**
     * Names shared by the schema in onCreate and every query. getLatestPulse and
     * getLatestSynchronizedPulse read columns by position, so the order created in onCreate (_id,
     * time, year, week, month, day, hour, minute, value, synchronized) must stay as it is.
     */
    private static final String PULSE_TABLE_NAME = "pulse";
    private static final String PULSE_COLUMN_ID = "_id";
    private static final String PULSE_COLUMN_TIME = "time";
    private static final String PULSE_COLUMN_YEAR = "year";
    private static final String PULSE_COLUMN_WEEK = "week";
    private static final String PULSE_COLUMN_MONTH = "month";
    private static final String PULSE_COLUMN_DAY = "day";
    private static final String PULSE_COLUMN_HOUR = "hour";
    private static final String PULSE_COLUMN_MINUTE = "minute";
    private static final String PULSE_COLUMN_VALUE = "value";
    private static final String PULSE_COLUMN_SYNCHRONIZED = "synchronized";

    /**
     * Helper created in the constructor; each method asks it for a database per call instead of
     * holding a SupportSQLiteDatabase.
     */
    public SupportSQLiteOpenHelper database;

    public PulseDatabase(Context context) {
        // Schema version 2: a file at version 1 makes the helper call onUpgrade with oldVersion 1,
        // and a missing file makes it call onCreate.
        super(2);

        // Rejects a null context before the configuration builder is reached, with a message
        // naming the cause.
        if (context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }

        // Registering this object as the callback is what routes the helper's create and upgrade
        // events to onCreate and onUpgrade below.
        SupportSQLiteOpenHelper.Configuration params = SupportSQLiteOpenHelper.Configuration.builder(context)
                .name(DATABASE_NAME).callback(this).noBackupDirectory(false).build();
        database = new FrameworkSQLiteOpenHelperFactory().create(params);

        // Write-ahead logging lets readers query while a write transaction such as the batch
        // inserts is open.
        database.setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onCreate(SupportSQLiteDatabase rawDatabase) {
        SupportSQLiteDatabase database = rawDatabase;

        // time is UNIQUE ON CONFLICT REPLACE, so writing a row whose time already exists deletes
        // the older row and keeps the new one; one row per timestamp is an invariant. _id is
        // INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out.
        database.execSQL("CREATE TABLE " + PULSE_TABLE_NAME + " (" +
                PULSE_COLUMN_ID + " INTEGER PRIMARY KEY, " +
                PULSE_COLUMN_TIME + " INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE, " +
                PULSE_COLUMN_YEAR + " INTEGER NOT NULL, " +
                PULSE_COLUMN_WEEK + " INTEGER NOT NULL, " +
                PULSE_COLUMN_MONTH + " INTEGER NOT NULL, " +
                PULSE_COLUMN_DAY + " INTEGER NOT NULL, " +
                PULSE_COLUMN_HOUR + " INTEGER NOT NULL, " +
                PULSE_COLUMN_MINUTE + " INTEGER NOT NULL, " +
                PULSE_COLUMN_VALUE + " INTEGER NOT NULL, " +
                PULSE_COLUMN_SYNCHRONIZED + " INTEGER NOT NULL)");

        // Leading on time, this index serves the time-range filters and the ORDER BY time clauses
        // used throughout.
        database.execSQL("CREATE INDEX "+PULSE_TABLE_NAME+"_ix_1 ON "+PULSE_TABLE_NAME+" ("+
                PULSE_COLUMN_TIME+", "+
                PULSE_COLUMN_YEAR+", "+
                PULSE_COLUMN_WEEK+", "+
                PULSE_COLUMN_MONTH+", "+
                PULSE_COLUMN_DAY+")");

        // Matches getLatestSynchronizedPulse, which filters synchronized = 1 and orders by time
        // descending.
        database.execSQL("CREATE INDEX "+PULSE_TABLE_NAME+"_ix_2 ON "+PULSE_TABLE_NAME+" ("+
                PULSE_COLUMN_SYNCHRONIZED+", "+
                PULSE_COLUMN_TIME+")");
    }

    @Override
    public void onUpgrade(SupportSQLiteDatabase rawDatabase, int oldVersion, int newVersion) {
        // Only version 1 has a migration; any other oldVersion falls through and leaves the schema
        // untouched.
        switch(oldVersion) {
            case 1:
                SupportSQLiteDatabase database = rawDatabase;
                // The added column has no NOT NULL, so existing rows would hold NULL until the
                // next statement fills them.
                database.execSQL("ALTER TABLE pulse ADD COLUMN synchronized INTEGER");

                // SQLite's INTEGER affinity stores the bound text "0" as the integer 0, so
                // migrated rows count as not synchronized for the "= 1" filter.
                database.execSQL("UPDATE pulse SET synchronized = ?", new String[]{"0"});

                // Creates the same index onCreate builds, so upgraded and fresh databases carry
                // the same indexes.
                database.execSQL("CREATE INDEX pulse_ix_2 ON pulse ("+
                        PULSE_COLUMN_SYNCHRONIZED+", "+
                        PULSE_COLUMN_TIME+")");
        }
    }

    /**
     * Nothing is needed per open; write-ahead logging is already set on the helper in the
     * constructor.
     */
    @Override
    public void onOpen(SupportSQLiteDatabase database) {

    }

    /**
     * Returns whether this database contains pulses between the given begin and end times.
     */
    public boolean hasPulsesBetween(long begin, long end) {
        SupportSQLiteDatabase db = database.getReadableDatabase();
        SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder(PULSE_TABLE_NAME);
        // COUNT without GROUP BY always produces exactly one row, and the CASE folds the count to
        // 0 or 1.
        builder.columns(new String[]{"CASE WHEN COUNT(_id) > 0 THEN 1 ELSE 0 END"});
        String[] selectionArgs = new String[]{
                String.valueOf(begin),
                String.valueOf(end)
        };
        // Both bounds are inclusive: with begin 1000 and end 2000, readings at exactly 1000 and
        // 2000 both count.
        builder.selection(PULSE_COLUMN_TIME+" >= ? AND "+PULSE_COLUMN_TIME+" <= ?", selectionArgs);
        SupportSQLiteQuery query = builder.create();

        Cursor cursor = db.query(query);
        cursor.moveToFirst();

        // isFirst guards against a cursor with no row, in which case the result is false.
        boolean result = (cursor.isFirst() && cursor.getInt(0) != 0);

        cursor.close();
        return result;
    }

    /**
     * Returns all pulses in the database, newest first.
     */
    public ArrayList<PulseReading> getAllPulses() {
        ArrayList<PulseReading> results = new ArrayList<>();

        SupportSQLiteDatabase db = this.database.getReadableDatabase();
        SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder(PULSE_TABLE_NAME);
        // Newest first; an empty table returns an empty list through the early exit below.
        builder.orderBy(PULSE_COLUMN_TIME + " DESC");
        SupportSQLiteQuery query = builder.create();

        Cursor cursor = db.query(query);
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return results;
        }

        // Column positions are looked up by name once, before the loop, rather than per row.
        int colId = cursor.getColumnIndex(PULSE_COLUMN_ID);
        int colTime = cursor.getColumnIndex(PULSE_COLUMN_TIME);
        int colYear = cursor.getColumnIndex(PULSE_COLUMN_YEAR);
        int colWeek = cursor.getColumnIndex(PULSE_COLUMN_WEEK);
        int colMonth = cursor.getColumnIndex(PULSE_COLUMN_MONTH);
        int colDay = cursor.getColumnIndex(PULSE_COLUMN_DAY);
        int colHour = cursor.getColumnIndex(PULSE_COLUMN_HOUR);
        int colMinute = cursor.getColumnIndex(PULSE_COLUMN_MINUTE);
        int colValue = cursor.getColumnIndex(PULSE_COLUMN_VALUE);
        int colSynchronized = cursor.getColumnIndex(PULSE_COLUMN_SYNCHRONIZED);

        while (!cursor.isAfterLast()) {
            PulseReading pulse = new PulseReading(
                    cursor.getLong(colId),
                    cursor.getLong(colTime),
                    cursor.getInt(colYear),
                    cursor.getInt(colWeek),
                    cursor.getInt(colMonth),
                    cursor.getInt(colDay),
                    cursor.getInt(colHour),
                    cursor.getInt(colMinute),
                    cursor.getInt(colValue),
                    cursor.getInt(colSynchronized)!=0
            );
            results.add(pulse);
            cursor.moveToNext();
        }

        cursor.close();

        return results;
    }

    @Override
    public synchronized void close() {
        this.database.close();
    }

    /**
     * Returns all pulse readings on a particular day of the year.
     */
    public ArrayList<PulseReading> getPulsesOnDate(int year, int month, int day) {
        ArrayList<PulseReading> pulses = new ArrayList<>();

        SupportSQLiteDatabase db = database.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder(PULSE_TABLE_NAME);
        String[] selectionArgs = new String[]{
                String.valueOf(year),
                String.valueOf(month),
                String.valueOf(day)
        };
        // Matches the stored year, month and day columns rather than a time range, so the result
        // depends on how those columns were filled when the rows were written.
        queryBuilder.selection(PULSE_COLUMN_YEAR + " = ? AND " + PULSE_COLUMN_MONTH + " = ? AND " + PULSE_COLUMN_DAY + " = ?", selectionArgs);
        // Oldest first within the day, the reverse of getAllPulses.
        queryBuilder.orderBy(PULSE_COLUMN_TIME + " ASC");
        SupportSQLiteQuery query = queryBuilder.create();

        Cursor cursor = db.query(query);
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return pulses;
        }

        int colId = cursor.getColumnIndex(PULSE_COLUMN_ID);
        int colTime = cursor.getColumnIndex(PULSE_COLUMN_TIME);
        int colYear = cursor.getColumnIndex(PULSE_COLUMN_YEAR);
        int colWeek = cursor.getColumnIndex(PULSE_COLUMN_WEEK);
        int colMonth = cursor.getColumnIndex(PULSE_COLUMN_MONTH);
        int colDay = cursor.getColumnIndex(PULSE_COLUMN_DAY);
        int colHour = cursor.getColumnIndex(PULSE_COLUMN_HOUR);
        int colMinute = cursor.getColumnIndex(PULSE_COLUMN_MINUTE);
        int colValue = cursor.getColumnIndex(PULSE_COLUMN_VALUE);
        int colSynchronized = cursor.getColumnIndex(PULSE_COLUMN_SYNCHRONIZED);

        while (!cursor.isAfterLast()) {
            PulseReading pulse = new PulseReading(
                    cursor.getLong(colId),
                    cursor.getLong(colTime),
                    cursor.getInt(colYear),
                    cursor.getInt(colWeek),
                    cursor.getInt(colMonth),
                    cursor.getInt(colDay),
                    cursor.getInt(colHour),
                    cursor.getInt(colMinute),
                    cursor.getInt(colValue),
                    cursor.getInt(colSynchronized)!=0
            );
            pulses.add(pulse);
            cursor.moveToNext();
        }

        cursor.close();
        return pulses;
    }

    /**
     * Returns a list of hourly-averaged pulse readings on a particular day of the year.
     *
     * Averages are for the sole hour in which the reading occurred.
     */
    public LongSparseArray<PulseReading> getHourlyAverages(int year, int month, int day) {
        LongSparseArray<PulseReading> readings = new LongSparseArray<>();

        SupportSQLiteDatabase db = database.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder(PULSE_TABLE_NAME);
        // One result row per group. MIN(_id) and MIN(time) pick the earliest row as the group's
        // representative, and the loop reads these columns by position 0 to 7 in this order.
        queryBuilder.columns(new String[]{
                "MIN("+PULSE_COLUMN_ID+")",
                "MIN("+PULSE_COLUMN_TIME+")",
                PULSE_COLUMN_YEAR,
                PULSE_COLUMN_WEEK,
                PULSE_COLUMN_MONTH,
                PULSE_COLUMN_DAY,
                PULSE_COLUMN_HOUR,
                "AVG("+PULSE_COLUMN_VALUE+")"
        });
        String[] selectionArgs = new String[]{
                String.valueOf(year),
                String.valueOf(month),
                String.valueOf(day)
        };
        queryBuilder.selection(PULSE_COLUMN_YEAR + " = ? AND " + PULSE_COLUMN_MONTH + " = ? AND " + PULSE_COLUMN_DAY + " = ?", selectionArgs);
        // Since one day is selected, each hour of that day that has readings forms one group.
        queryBuilder.groupBy(PULSE_COLUMN_YEAR + ", " + PULSE_COLUMN_WEEK + ", " + PULSE_COLUMN_MONTH + ", " + PULSE_COLUMN_DAY + ", " + PULSE_COLUMN_HOUR);
        queryBuilder.orderBy(PULSE_COLUMN_TIME + " ASC");
        SupportSQLiteQuery query = queryBuilder.create();

        Cursor cursor = db.query(query);
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return readings;
        }

        // The calendar works in the default time zone, so the rounded bounds are local clock
        // hours.
        Calendar calendar = GregorianCalendar.getInstance();

        while(!cursor.isAfterLast()) {
            // rounding down to the hour
            calendar.setTimeInMillis(cursor.getLong(1));
            // Example: a group whose earliest reading is at 06:22:15.300 gives timeLo
            // 06:00:00.000.
            calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
            long timeLo = calendar.getTimeInMillis();
            // Only the minute moves to its maximum, and second and millisecond stay at zero, so
            // the end for that example is 06:59:00.000.
            calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));

            // minute is passed as 0 and the value is the averaged column read with getInt; the
            // last argument is the hour's end time computed above.
            PulseReading pr = new PulseReading(
                    cursor.getLong(0),
                    timeLo,
                    cursor.getInt(2),
                    cursor.getInt(3),
                    cursor.getInt(4),
                    cursor.getInt(5),
                    cursor.getInt(6),
                    0,
                    cursor.getInt(7),
                    false,
                    false,
                    calendar.getTimeInMillis()
            );
            // append suits keys given in ascending order, which the ORDER BY time supplies here.
            readings.append(timeLo, pr);
            cursor.moveToNext();
        }

        cursor.close();
        return readings;
    }

    /**
     * Returns a list of interval-averaged pulse readings on a particular day of the year.
     *
     * Averages are for the sole range in which the reading occurred. ie, if the reading
     * occurs at 6:22am and minutesPerRound == 5, the average will be for the reading interval
     * of 6:20 to 6:24.
     */
    public LongSparseArray<PulseReading> getIntervalAverages(int year, int month, int day, int minutesPerRound) {
        LongSparseArray<PulseReading> readings = new LongSparseArray<>();

        SupportSQLiteDatabase db = database.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder(PULSE_TABLE_NAME);
        // Column 8 is the expression LayoutUtils.appendDivisor builds from "minute/" and
        // minutesPerRound; the loop multiplies it by minutesPerRound to recover the interval's
        // first minute.
        queryBuilder.columns(new String[]{
                "MIN("+PULSE_COLUMN_ID+")",
                "MIN("+PULSE_COLUMN_TIME+")",
                PULSE_COLUMN_YEAR,
                PULSE_COLUMN_WEEK,
                PULSE_COLUMN_MONTH,
                PULSE_COLUMN_DAY,
                PULSE_COLUMN_HOUR,
                "AVG("+PULSE_COLUMN_VALUE+")",
                LayoutUtils.appendDivisor(PULSE_COLUMN_MINUTE+"/", minutesPerRound)
        });
        String[] selectionArgs = new String[]{
                String.valueOf(year),
                String.valueOf(month),
                String.valueOf(day)
        };
        queryBuilder.selection(PULSE_COLUMN_YEAR + " = ? AND " + PULSE_COLUMN_MONTH + " = ? AND " + PULSE_COLUMN_DAY + " = ?", selectionArgs);
        // The same expression closes the GROUP BY list, so rows in one hour split into groups by
        // that value.
        queryBuilder.groupBy(LayoutUtils.appendDivisor(PULSE_COLUMN_YEAR + ", " + PULSE_COLUMN_WEEK + ", " + PULSE_COLUMN_MONTH + ", " + PULSE_COLUMN_DAY + ", " + PULSE_COLUMN_HOUR + ", " + PULSE_COLUMN_MINUTE + "/", minutesPerRound));
        queryBuilder.orderBy(PULSE_COLUMN_TIME + " ASC");
        SupportSQLiteQuery query = queryBuilder.create();

        Cursor cursor = db.query(query);
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return readings;
        }

        Calendar calendar = GregorianCalendar.getInstance();

        while(!cursor.isAfterLast()) {
            // rounding down to the start of the interval
            calendar.setTimeInMillis(cursor.getLong(1));
            // Example: minutesPerRound 5 and column 8 reading 4 for a reading at 06:22 set the
            // minute to 20, giving timeLo 06:20:00.000.
            calendar.set(Calendar.MINUTE, cursor.getInt(8)*minutesPerRound);
            calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
            long timeLo = calendar.getTimeInMillis();
            // The end minute is minutesPerRound - 1 + start minute, 5 - 1 + 20 = 24 in the
            // example, so the end is 06:24:00.000 with seconds still zero.
            calendar.set(Calendar.MINUTE, minutesPerRound-1+cursor.getInt(8)*minutesPerRound);

            PulseReading pr = new PulseReading(
                    cursor.getLong(0),
                    timeLo,
                    cursor.getInt(2),
                    cursor.getInt(3),
                    cursor.getInt(4),
                    cursor.getInt(5),
                    cursor.getInt(6),
                    0,
                    cursor.getInt(7),
                    false,
                    false,
                    calendar.getTimeInMillis()
            );
            readings.append(timeLo, pr);
            cursor.moveToNext();
        }

        cursor.close();
        return readings;
    }

    /**
     * Gets all dates which have at least one pulse reading associated with them.
     */
    public List<DailyPeriod> getDates() {
        ArrayList<DailyPeriod> datePeriods = new ArrayList<>();

        SupportSQLiteDatabase db = database.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder(PULSE_TABLE_NAME);
        // DISTINCT over the four calendar columns yields one row per stored date.
        queryBuilder.distinct();
        queryBuilder.columns(new String[]{
                PULSE_COLUMN_YEAR,
                PULSE_COLUMN_WEEK,
                PULSE_COLUMN_MONTH,
                PULSE_COLUMN_DAY});
        queryBuilder.orderBy(PULSE_COLUMN_TIME + " DESC");
        SupportSQLiteQuery query = queryBuilder.create();

        Cursor cursor = db.query(query);
        cursor.moveToFirst();

        // No early exit is needed: with no rows the loop never runs and the empty list is
        // returned.
        while (!cursor.isAfterLast()) {
            datePeriods.add(new DailyPeriod(
                    cursor.getInt(0),
                    cursor.getInt(1),
                    cursor.getInt(2),
                    cursor.getInt(3)
            ));

            cursor.moveToNext();
        }

        cursor.close();
        return datePeriods;
    }

    /**
     * Returns the latest pulse insertion.
     */
    public PulseReading getLatestPulse() {
        PulseReading pulse = null;

        SupportSQLiteDatabase db = database.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder(PULSE_TABLE_NAME);
        queryBuilder.orderBy(PULSE_COLUMN_TIME + " DESC");
        // LIMIT 1 with time descending keeps only the newest row.
        queryBuilder.limit("1");
        SupportSQLiteQuery query = queryBuilder.create();

        Cursor cursor = db.query(query);
        cursor.moveToFirst();

        // isFirst is false on an empty table, leaving pulse null; columns are read by position,
        // which relies on the column order created in onCreate.
        if (cursor.isFirst()) {
            pulse = new PulseReading(
                    cursor.getLong(0),
                    cursor.getLong(1),
                    cursor.getInt(2),
                    cursor.getInt(3),
                    cursor.getInt(4),
                    cursor.getInt(5),
                    cursor.getInt(6),
                    cursor.getInt(7),
                    cursor.getInt(8),
                    cursor.getInt(9)!=0
            );
        }

        cursor.close();
        return pulse;
    }

    /**
     * Returns the latest pulse which has been synchronized.
     */
    public PulseReading getLatestSynchronizedPulse() {
        PulseReading pulse = null;

        SupportSQLiteDatabase db = database.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder(PULSE_TABLE_NAME);
        // The filter is a literal, so no selection arguments are passed; rows whose synchronized
        // column is 1 qualify.
        queryBuilder.selection(PULSE_COLUMN_SYNCHRONIZED + " = 1", null);
        queryBuilder.orderBy(PULSE_COLUMN_TIME + " DESC");
        queryBuilder.limit("1");
        SupportSQLiteQuery query = queryBuilder.create();

        Cursor cursor = db.query(query);
        cursor.moveToFirst();

        if (cursor.isFirst()) {
            pulse = new PulseReading(
                    cursor.getLong(0),
                    cursor.getLong(1),
                    cursor.getInt(2),
                    cursor.getInt(3),
                    cursor.getInt(4),
                    cursor.getInt(5),
                    cursor.getInt(6),
                    cursor.getInt(7),
                    cursor.getInt(8),
                    cursor.getInt(9)!=0
            );
        }

        cursor.close();
        return pulse;
    }

    /**
     * Returns daily-averaged pulse readings between the given times.
     * The time value of the readings will be at exactly midnight.
     */
    public Map<Long, PulseReading> getDailyAverages(long timeBegin, long timeEnd) {
        // Capacity 31 covers a month of days without rehashing.
        Map<Long, PulseReading> readings = new HashMap<>(31);

        SupportSQLiteDatabase db = database.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder(PULSE_TABLE_NAME);
        queryBuilder.columns(new String[]{
                "MIN("+PULSE_COLUMN_TIME+")",
                PULSE_COLUMN_YEAR,
                PULSE_COLUMN_WEEK,
                PULSE_COLUMN_MONTH,
                PULSE_COLUMN_DAY,
                "AVG("+PULSE_COLUMN_VALUE+")"
        });
        String[] selectionArgs = new String[]{
                String.valueOf(timeBegin),
                String.valueOf(timeEnd)
        };
        // Inclusive time bounds, as in hasPulsesBetween; the GROUP BY then forms one row per
        // stored date.
        queryBuilder.selection(PULSE_COLUMN_TIME+" >= ? AND "+PULSE_COLUMN_TIME+" <= ?", selectionArgs);
        queryBuilder.groupBy(PULSE_COLUMN_YEAR + ", " + PULSE_COLUMN_WEEK + ", " + PULSE_COLUMN_MONTH + ", " + PULSE_COLUMN_DAY);
        queryBuilder.orderBy(PULSE_COLUMN_TIME + " ASC");
        SupportSQLiteQuery query = queryBuilder.create();

        Cursor cursor = db.query(query);
        cursor.moveToFirst();

        Calendar calendar = GregorianCalendar.getInstance();

        while(!cursor.isAfterLast()) {
            // The earliest reading of the day is taken in the default time zone and its hour is
            // moved to the minimum, then minute, second and millisecond are handled below, aiming
            // at that day's midnight.
            calendar.setTimeInMillis(cursor.getLong(0));
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
            // LayoutUtils.resetFields receives the calendar with the minute and second fields; the
            // millisecond is set to its minimum on the next line.
            LayoutUtils.resetFields(calendar, Calendar.MINUTE, Calendar.MINUTE, Calendar.SECOND, Calendar.SECOND);
            calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));

            PulseReading pr = new PulseReading(
                    calendar.getTimeInMillis(),
                    cursor.getInt(1),
                    cursor.getInt(2),
                    cursor.getInt(3),
                    cursor.getInt(4),
                    0,
                    0,
                    cursor.getInt(5)
            );
            // The map key is whatever getTimestamp reports for the reading built from the midnight
            // value; a second row mapping to the same key would replace the first.
            readings.put(pr.getTimestamp(), pr);
            cursor.moveToNext();
        }

        cursor.close();
        return readings;
    }

    public List<MonthPeriodModel> getMonthRanges() {
        List<MonthPeriodModel> result = new ArrayList<>();

        SupportSQLiteDatabase db = database.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder(PULSE_TABLE_NAME);
        // MIN and MAX without GROUP BY always produce one row, even on an empty table.
        queryBuilder.columns(new String[]{
                "MIN(" + PULSE_COLUMN_TIME + ")",
                "MAX(" + PULSE_COLUMN_TIME + ")"
        });
        SupportSQLiteQuery query = queryBuilder.create();

        Cursor cursor = db.query(query);
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return result;
        }

        long timeMax = cursor.getLong(1);

        // A zero maximum is treated as no data, and the empty list is returned.
        if (timeMax == 0) {
            cursor.close();
            return result;
        }

        Calendar calendar = GregorianCalendar.getInstance();

        // Starts at the first day of the month holding the earliest reading; the following calls
        // handle the time-of-day fields.
        calendar.setTimeInMillis(cursor.getLong(0));
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));

        LayoutUtils.resetFields(calendar, Calendar.HOUR_OF_DAY, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.MINUTE);
        LayoutUtils.resetFields(calendar, Calendar.SECOND, Calendar.SECOND, Calendar.MILLISECOND, Calendar.MILLISECOND);

        while(true) {
            // The month start is saved because the steps below move the calendar to the month's
            // last millisecond.
            long fromTimeCurrent = calendar.getTimeInMillis();

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH)+1;

            long timeLow = calendar.getTimeInMillis();
            // Example: from Jan 1 00:00:00.000, adding a month and subtracting 1 ms gives Jan 31
            // 23:59:59.999 as the inclusive end.
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.MILLISECOND, -1);
            long timeHigh = calendar.getTimeInMillis();

            // Each month costs one hasPulsesBetween query, and months with no readings are
            // skipped.
            if (hasPulsesBetween(timeLow, timeHigh)) {
                MonthPeriodModel model = new MonthPeriodModel(
                        year,
                        month,
                        UiUtils.countUnits(timeLow, timeHigh, 3),
                        timeLow,
                        timeHigh
                );
                result.add(model);
            }

            // Restoring the saved start before adding a month keeps the next start on the 1st;
            // adding a month to Jan 31 23:59:59.999 would instead land near the end of February.
            calendar.setTimeInMillis(fromTimeCurrent);
            calendar.add(Calendar.MONTH, 1);

            // The check follows processing, so the month containing timeMax is still included
            // before the loop stops.
            if (timeHigh > timeMax) {
                break;
            }
        }

        cursor.close();
        return result;
    }

    public List<MonthPeriodModel> getMonthRangesByWeek() {
        List<MonthPeriodModel> result = new ArrayList<>();

        SupportSQLiteDatabase db = database.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder(PULSE_TABLE_NAME);
        queryBuilder.columns(new String[]{
                "MIN(" + PULSE_COLUMN_TIME + ")",
                "MAX(" + PULSE_COLUMN_TIME + ")"
        });
        SupportSQLiteQuery query = queryBuilder.create();

        Cursor cursor = db.query(query);
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return result;
        }

        long timeMax = cursor.getLong(1);

        if (timeMax == 0) {
            cursor.close();
            return result;
        }

        Calendar calendar = GregorianCalendar.getInstance();

        calendar.setTimeInMillis(cursor.getLong(0));
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));

        LayoutUtils.resetFields(calendar, Calendar.HOUR_OF_DAY, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.MINUTE);
        LayoutUtils.resetFields(calendar, Calendar.SECOND, Calendar.SECOND, Calendar.MILLISECOND, Calendar.MILLISECOND);

        while(true) {
            long fromTimeCurrent = calendar.getTimeInMillis();

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH)+1;

            // rounding backward to first day of week
            while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek()) {
                calendar.add(Calendar.DAY_OF_MONTH, -1);
            }

            long timeLow = calendar.getTimeInMillis();

            calendar.setTimeInMillis(fromTimeCurrent);
            // Restores the month's 1st and moves to the 1st of the following month before
            // extending the end.
            calendar.add(Calendar.MONTH, 1);

            // rounding forward to the start of the next week
            while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            calendar.add(Calendar.MILLISECOND, -1);

            long timeHigh = calendar.getTimeInMillis();

            if (hasPulsesBetween(timeLow, timeHigh)) {
                // year and month come from the unextended month start, while the bounds are the
                // week-aligned ones.
                MonthPeriodModel model = new MonthPeriodModel(
                        year,
                        month,
                        UiUtils.countUnits(timeLow, timeHigh, 3),
                        timeLow,
                        timeHigh
                );
                result.add(model);
            }

            // Restarts from the saved 1st so the week rounding does not shift the next month's
            // start.
            calendar.setTimeInMillis(fromTimeCurrent);
            calendar.add(Calendar.MONTH, 1);

            if (timeHigh > timeMax) {
                break;
            }
        }

        cursor.close();
        return result;
    }

    /**
     * Returns a pulse for a particular time of day.
     */
    public PulseReading getPulseAt(int year, int month, int day, int hour, int minute) {
        PulseReading result = null;

        SupportSQLiteDatabase db = database.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder(PULSE_TABLE_NAME);
        String[] selectionArgs = new String[]{
                String.valueOf(year),
                String.valueOf(month),
                String.valueOf(day),
                String.valueOf(hour),
                String.valueOf(minute)
        };
        // Matches calendar columns down to the minute; with no ORDER BY, if several readings share
        // that minute the row returned is whichever SQLite yields first, and null comes back when
        // none match.
        queryBuilder.selection(PULSE_COLUMN_YEAR + " = ? AND "+PULSE_COLUMN_MONTH+" = ? AND " + PULSE_COLUMN_DAY + " = ? AND "+PULSE_COLUMN_HOUR+" = ? AND "+PULSE_COLUMN_MINUTE + " = ?", selectionArgs);
        SupportSQLiteQuery query = queryBuilder.create();

        Cursor cursor = db.query(query);
        cursor.moveToFirst();

        if (cursor.isFirst()) {
            int colId = cursor.getColumnIndex(PULSE_COLUMN_ID);
            int colTime = cursor.getColumnIndex(PULSE_COLUMN_TIME);
            int colYear = cursor.getColumnIndex(PULSE_COLUMN_YEAR);
            int colWeek = cursor.getColumnIndex(PULSE_COLUMN_WEEK);
            int colMonth = cursor.getColumnIndex(PULSE_COLUMN_MONTH);
            int colDay = cursor.getColumnIndex(PULSE_COLUMN_DAY);
            int colHour = cursor.getColumnIndex(PULSE_COLUMN_HOUR);
            int colMinute = cursor.getColumnIndex(PULSE_COLUMN_MINUTE);
            int colValue = cursor.getColumnIndex(PULSE_COLUMN_VALUE);
            int colSynchronized = cursor.getColumnIndex(PULSE_COLUMN_SYNCHRONIZED);
            result = new PulseReading(
                    cursor.getLong(colId),
                    cursor.getLong(colTime),
                    cursor.getInt(colYear),
                    cursor.getInt(colWeek),
                    cursor.getInt(colMonth),
                    cursor.getInt(colDay),
                    cursor.getInt(colHour),
                    cursor.getInt(colMinute),
                    cursor.getInt(colValue),
                    cursor.getInt(colSynchronized)!=0
            );
        }

        cursor.close();
        return result;
    }

    public Map<Integer, PulseReading> getWeekdayAverages(long timeBegin, long timeEnd) {
        Map<Integer, PulseReading> result = new HashMap<>(7);

        SupportSQLiteDatabase db = database.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder(PULSE_TABLE_NAME);
        // One row per date in range, holding that day's latest time and its average value.
        queryBuilder.columns(new String[]{"MAX(" + PULSE_COLUMN_TIME + ")", "AVG(" + PULSE_COLUMN_VALUE + ")"});
        String[] selectionArgs = new String[]{
                String.valueOf(timeBegin),
                String.valueOf(timeEnd)
        };
        queryBuilder.selection(PULSE_COLUMN_TIME+" >= ? AND "+PULSE_COLUMN_TIME+" <= ?", selectionArgs);
        // Groups by year, month and day only, so each date in the range is one group.
        queryBuilder.groupBy(PULSE_COLUMN_YEAR + ", " + PULSE_COLUMN_MONTH + ", " + PULSE_COLUMN_DAY);
        queryBuilder.orderBy(PULSE_COLUMN_TIME + " ASC");
        SupportSQLiteQuery query = queryBuilder.create();

        Cursor cursor = db.query(query);
        cursor.moveToFirst();

        Calendar calendar = GregorianCalendar.getInstance();

        while(!cursor.isAfterLast()) {
            // Only time and value carry data; the id and calendar fields are zero.
            PulseReading pr = new PulseReading(
                    0L,
                    cursor.getLong(0),
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    cursor.getInt(1),
                    false
            );
            calendar.setTimeInMillis(pr.getTimestamp());
            // DAY_OF_WEEK yields 1 to 7 in the default time zone; rows arrive in ascending time,
            // so when the range spans more than a week a later date replaces the earlier one with
            // the same weekday.
            int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
            result.put(weekDay, pr);
            cursor.moveToNext();
        }

        cursor.close();
        return result;
    }

    public List<TimePeriod> getWeekRanges() {
        List<TimePeriod> result = new ArrayList<>();

        SupportSQLiteDatabase db = database.getReadableDatabase();
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder(PULSE_TABLE_NAME);
        queryBuilder.columns(new String[]{
                "MIN(" + PULSE_COLUMN_TIME + ")",
                "MAX(" + PULSE_COLUMN_TIME + ")"
        });
        SupportSQLiteQuery query = queryBuilder.create();

        Cursor cursor = db.query(query);
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return result;
        }

        // Largest stored time, used to stop the loop after the week that reaches it.
        long timeMax = cursor.getLong(1);

        Calendar calendar = GregorianCalendar.getInstance();

        calendar.setTimeInMillis(cursor.getLong(0));
        // Moves the calendar to the locale's first day of the week containing the earliest
        // reading, then the next lines move its time of day to the minimum.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));

        while(true) {
            long timeLow = calendar.getTimeInMillis();
            // Adds seven calendar days and subtracts 1 ms, so each range is one local week ending
            // on its last millisecond.
            calendar.add(Calendar.DAY_OF_MONTH, 7);
            calendar.add(Calendar.MILLISECOND, -1);
            long timeHigh = calendar.getTimeInMillis();

            if (hasPulsesBetween(timeLow, timeHigh)) {
                TimePeriod range = new TimePeriod(
                        timeLow,
                        timeHigh
                );
                result.add(range);
            }

            // Adding the millisecond back puts the calendar on the next week's start.
            calendar.add(Calendar.MILLISECOND, 1);

            // Checked after processing, so the week containing timeMax is still included.
            if (timeHigh > timeMax) {
                break;
            }
        }

        cursor.close();

        return result;
    }

    /**
     * Inserts the pulse into the database.
     * @return The ID of the pulse that was added.
     */
    public long insertPulse(PulseReading pulse) {
        SupportSQLiteDatabase db = database.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // An id of 0 is left out so SQLite assigns a new rowid; a nonzero id writes to that exact
        // row.
        if (pulse.getId() != 0) {
            contentValues.put(PULSE_COLUMN_ID, pulse.getId());
        }
        contentValues.put(PULSE_COLUMN_TIME, pulse.getTimestamp());
        contentValues.put(PULSE_COLUMN_YEAR, pulse.getYear());
        contentValues.put(PULSE_COLUMN_WEEK, pulse.getWeek());
        contentValues.put(PULSE_COLUMN_MONTH, pulse.getMonth());
        contentValues.put(PULSE_COLUMN_DAY, pulse.getDay());
        contentValues.put(PULSE_COLUMN_HOUR, pulse.getHour());
        contentValues.put(PULSE_COLUMN_MINUTE, pulse.getMinute());
        contentValues.put(PULSE_COLUMN_VALUE, pulse.getPulse());
        // The boolean is stored as 1 or 0, which the synchronized = 1 filter relies on.
        contentValues.put(PULSE_COLUMN_SYNCHRONIZED, pulse.isSynchronized());

        // With REPLACE, a row sharing this time or id is deleted first, so the returned rowid can
        // differ from that older row's id.
        return db.insert(PULSE_TABLE_NAME, SQLiteDatabase.CONFLICT_REPLACE, contentValues);
    }

    public void insertPulsesWithProgress(List<PulseReading> pulses, FetchServiceHelper helper) {
        FetchServiceHelper.FetchState fetchState = FetchServiceHelper.FetchState.SAVE;
        SupportSQLiteDatabase db = this.database.getWritableDatabase();
        try {
            // All rows go into one transaction, committed only if setTransactionSuccessful runs
            // before endTransaction in the finally block; an exception rolls back every row.
            db.beginTransactionNonExclusive();

            // Progress goes out about 200 times at most. Example: 1000 pulses give progressEvery
            // 5, so status is sent at i = 0, 5, ..., 995; 150 pulses give 0, raised to 1, so every
            // row reports.
            int progressEvery = pulses.size() / 200;
            if (progressEvery < 1) progressEvery = 1;
            // One ContentValues is reused, and every key is overwritten on each pass; _id is never
            // put, so each insert gets a rowid assigned by SQLite.
            ContentValues contentValues = new ContentValues();
            final int pulseCount = pulses.size();
            for (int i = 0; i < pulseCount; i++) {
                // Cancelling returns before the transaction is marked successful, so endTransaction
                // rolls back the rows inserted before the cancel and no final status is sent.
                if (helper.cancelled) {
                    return;
                }

                PulseReading pulse = pulses.get(i);
                contentValues.put(PULSE_COLUMN_TIME, pulse.getTimestamp());
                contentValues.put(PULSE_COLUMN_YEAR, pulse.getYear());
                contentValues.put(PULSE_COLUMN_WEEK, pulse.getWeek());
                contentValues.put(PULSE_COLUMN_MONTH, pulse.getMonth());
                contentValues.put(PULSE_COLUMN_DAY, pulse.getDay());
                contentValues.put(PULSE_COLUMN_HOUR, pulse.getHour());
                contentValues.put(PULSE_COLUMN_MINUTE, pulse.getMinute());
                contentValues.put(PULSE_COLUMN_VALUE, pulse.getPulse());
                contentValues.put(PULSE_COLUMN_SYNCHRONIZED, pulse.isSynchronized());

                long id = db.insert(PULSE_TABLE_NAME, SQLiteDatabase.CONFLICT_REPLACE, contentValues);
                // The in-memory reading takes the rowid returned by the insert.
                pulse.setId(id);

                if ((i % progressEvery) == 0) {
                    helper.sendStatus(helper.app, helper.callbackIntent, fetchState, i);
                }
            }
            // A final status with the full count is sent before the commit is marked.
            helper.sendStatus(helper.app, helper.callbackIntent, fetchState, pulses.size());
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Same single-transaction bulk insert as insertPulsesWithProgress, without a cancel check or
     * progress throttling.
     */
    public void insertPulses(List<PulseReading> pulses, RestoreProgressTask listener) {
        SupportSQLiteDatabase db = this.database.getWritableDatabase();
        try {
            db.beginTransactionNonExclusive();

            ContentValues at = new ContentValues();
            for (PulseReading pulse : pulses) {
                // The listener is ticked once per pulse, before that pulse is written.
                listener.tick();

                at.put(PULSE_COLUMN_TIME, pulse.getTimestamp());
                at.put(PULSE_COLUMN_YEAR, pulse.getYear());
                at.put(PULSE_COLUMN_WEEK, pulse.getWeek());
                at.put(PULSE_COLUMN_MONTH, pulse.getMonth());
                at.put(PULSE_COLUMN_DAY, pulse.getDay());
                at.put(PULSE_COLUMN_HOUR, pulse.getHour());
                at.put(PULSE_COLUMN_MINUTE, pulse.getMinute());
                at.put(PULSE_COLUMN_VALUE, pulse.getPulse());
                at.put(PULSE_COLUMN_SYNCHRONIZED, pulse.isSynchronized());

                // REPLACE with the unique time column means a reading whose time already exists
                // replaces the stored row.
                long id = db.insert(PULSE_TABLE_NAME, SQLiteDatabase.CONFLICT_REPLACE, at);
                pulse.setId(id);
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Updates the pulse in the database.
     * @return The ID of the pulse saved.
     */
    public long savePulse(PulseReading pulse) {
        // A zero id means the reading was never stored, so it is inserted and the new rowid
        // returned.
        if (pulse.getId() == 0) {
            return insertPulse(pulse);
        }
        else {
            SupportSQLiteDatabase db = database.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(PULSE_COLUMN_TIME, pulse.getTimestamp());
            contentValues.put(PULSE_COLUMN_YEAR, pulse.getYear());
            contentValues.put(PULSE_COLUMN_WEEK, pulse.getWeek());
            contentValues.put(PULSE_COLUMN_MONTH, pulse.getMonth());
            contentValues.put(PULSE_COLUMN_DAY, pulse.getDay());
            contentValues.put(PULSE_COLUMN_HOUR, pulse.getHour());
            contentValues.put(PULSE_COLUMN_MINUTE, pulse.getMinute());
            contentValues.put(PULSE_COLUMN_VALUE, pulse.getPulse());
            contentValues.put(PULSE_COLUMN_SYNCHRONIZED, pulse.isSynchronized());

            // The id is bound as text for the _id = ? condition.
            String[] where = new String[]{pulse.getId()+""};

            // REPLACE applies to the update too: if the new time equals another row's time, that
            // other row is removed.
            db.update(PULSE_TABLE_NAME, SQLiteDatabase.CONFLICT_REPLACE, contentValues, PULSE_COLUMN_ID+" = ?", where);

            // The caller's id is returned as-is; the count of updated rows is not checked.
            return pulse.getId();
        }
    }
}
