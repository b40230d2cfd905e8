/*
 * Keeps minute-level step, activity and heart records in one SQLite table named activity and
 * answers the app's reads over it: raw rows, per-hour or per-bucket step sums and heart averages,
 * per-day and per-weekday summaries, and week or month spans that hold data. The helper built in
 * the constructor is the one shared piece of state; each method asks it for a readable or writable
 * database on every call, and close() releases it. The three insert methods write a whole list
 * inside one transaction and store each row id back into its record, while the unique time column
 * makes a repeated timestamp replace the older row. Heart queries keep only readings from 20 to
 * 200, and the span builders walk a Calendar week by week or month by month from the earliest
 * stored time, calling hasActivityBetween for each span, so their bounds follow the default time
 * zone and the locale's first day of week.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Serves as its own open-helper callback, so the schema methods below run when the helper first
 * opens the file; AutoCloseable lets callers hold an instance in try-with-resources.
 */
public class ActivityDatabase extends SupportSQLiteOpenHelper.Callback implements AutoCloseable
{
	/**
	 * Owns the one connection to the database file; every query and insert goes through it, and it
	 * stays usable until close() is called.
	 */
	public SupportSQLiteOpenHelper dbHelper;
	public ActivityDatabase(Context context)
	{
		// Schema version 1; raising this number makes the helper call onUpgrade, which drops every
		// stored row.
		super(1);

		// The configuration builder needs a context to locate the database file, so a null context
		// is refused here before anything is built.
		if (context == null)
			throw new java.lang.IllegalArgumentException("Must set a non-null context to create the configuration.");

		// The name makes the data live in the file "activity.db", and this object receives the
		// create and upgrade callbacks.
		SupportSQLiteOpenHelper.Configuration config = SupportSQLiteOpenHelper.Configuration.builder(context)
				.name("activity.db").callback(this).noBackupDirectory(false).build();

		// Creating the helper does not yet open the file; that happens on the first
		// getReadableDatabase or getWritableDatabase call, which is also when onCreate or
		// onUpgrade runs.
		this.dbHelper = new FrameworkSQLiteOpenHelperFactory().create(config);
		// Write-ahead logging lets readers see committed data while a long insert transaction is
		// still running on another thread.
		this.dbHelper.setWriteAheadLoggingEnabled(true);
	}

	/// Returns week start and end times for generating weekly records.
	/// "Start" is day 1 at 00:00:00.000.
	/// "End" is day 7 at 23:59:59.999.
	public List<unnamed.TimePeriod> getWeekSpans()
	{
		// Filled oldest week first by the loop and reversed at the end, so callers receive the
		// most recent week first.
		List<unnamed.TimePeriod> list = new ArrayList<unnamed.TimePeriod>();

		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
			// An aggregate query without GROUP BY returns exactly one row even on an empty table,
			// with both values NULL, which the cursor reads as 0.
			builder.columns(new String[] { "MIN(time)", "MAX(time)" });
			SupportSQLiteQuery query = builder.create();

			Cursor cursorDates = db.query(query);
			cursorDates.moveToFirst();
			{
				// This is true for the single aggregate row, so an empty table also enters here
				// with start and end at 0; the do-while then runs once on the week around time 0,
				// finds no rows, and the list stays empty.
				if (!cursorDates.isAfterLast())
				{
					long endTime = (long) cursorDates.getLong(1);

					Calendar start = GregorianCalendar.getInstance();
					start.setTimeInMillis((long) cursorDates.getLong(0));
					// Moves back within the same calendar week to its first day, e.g. with Sunday
					// as first day a Wednesday 14:30 becomes the Sunday before it, still at 14:30
					// until the next four lines zero the time.
					start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
					start.set(
							Calendar.HOUR_OF_DAY,
							start.getActualMinimum(Calendar.HOUR_OF_DAY));
					start.set(
							Calendar.MINUTE,
							start.getActualMinimum(Calendar.MINUTE));
					start.set(
							Calendar.SECOND,
							start.getActualMinimum(Calendar.SECOND));
					start.set(
							Calendar.MILLISECOND,
							start.getActualMinimum(Calendar.MILLISECOND));

					// startTime now holds the first instant of the week that contains the earliest
					// record.
					long startTime = (long) start.getTimeInMillis();
					long stopTime = 0;
					do
					{
						// Adding 7 calendar days instead of a fixed count of milliseconds keeps
						// the boundary at local midnight across daylight-saving changes;
						// subtracting 1 ms then gives e.g. Sunday 00:00:00.000 to Saturday
						// 23:59:59.999.
						start.add(Calendar.DATE, 7);
						start.add(Calendar.MILLISECOND, -1);
						stopTime = (long) start.getTimeInMillis();

						// One extra COUNT query runs per week, so the cost grows with the number
						// of weeks between the oldest and newest record, not with the number of
						// rows.
						boolean hasResults = hasActivityBetween(
							startTime, stopTime);

						if (hasResults)
							list.add(new unnamed.TimePeriod(startTime, stopTime));

						// Adding the millisecond back lands exactly on the next week's first
						// instant, which becomes the next startTime.
						start.add(Calendar.MILLISECOND, 1);
						startTime = (long) start.getTimeInMillis();
					}
					while (stopTime <= endTime);

					// The loop runs while the week end is not past the newest record, so the week
					// holding endTime is the last one tested before the order is flipped.
					Collections.reverse(list);
				}
			}

			cursorDates.close();
		}
		
		return list;
	}

	/**
	 * Writes every record in one transaction and sets each record's id from the insert result; the
	 * list order decides which record wins when two share a timestamp, since the later insert
	 * replaces the earlier row.
	 */
	public void insertActivities(List<unnamed.StepRecord> list)
	{
		final SupportSQLiteDatabase db = this.dbHelper.getWritableDatabase();
		try
		{
			// Without the transaction every insert would commit on its own; here the batch commits
			// or rolls back as a whole.
			db.beginTransactionNonExclusive();

			// One ContentValues is reused for every record; all eleven keys are overwritten each
			// pass, so no value from a previous record carries over.
			ContentValues values = new ContentValues();
			for (unnamed.StepRecord record : list)
			{
				values.put("time", (long)record.getTimestamp());
				values.put("year", (int)record.getYear());
				values.put("week", (int)record.getWeek());
				values.put("month", (int)record.getMonth());
				values.put("day", (int)record.getDay());
				values.put("hour", (int)record.getHour());
				values.put("minute", (int)record.getMinute());
				values.put("activity", (int)record.getRawKind());
				values.put("intensity", (int)record.getIntensity());
				values.put("step", (int)record.getSteps());
				values.put("heart", (int)record.getHeartRate());

				// CONFLICT_REPLACE together with the unique time column means a record whose
				// timestamp is already stored replaces that row instead of failing the batch.
				long id = db.insert(
					"activity", SQLiteDatabase.CONFLICT_REPLACE, values);

				record.setId(id);
			}

			// Must run after the last insert and before endTransaction; if any insert throws, this
			// is skipped and the finally block rolls back every row of the batch.
			db.setTransactionSuccessful();
		}
		finally
		{
			// Runs on both normal and exceptional exit so the transaction is never left open on
			// the connection.
			db.endTransaction();
		}
	}

	/**
	 * Same insert as insertActivities, with cancellation checked before each record and progress
	 * sent to the given service while it runs.
	 */
	public void insertActivitiesWithProgress(List<StepRecord> activities, FetchServiceHelper service)
	{
		// Every status sent from this method carries the SAVE state; only the count changes
		// between reports.
		final FetchServiceHelper.FetchState state = FetchServiceHelper.FetchState.SAVE;
		final SupportSQLiteDatabase db = this.dbHelper.getWritableDatabase();
		try
		{
			db.beginTransactionNonExclusive();

			// Report progress about 200 times rather than for every record.
			int threadTick= activities.size() / 200;
			// Small lists give a quotient of 0, which would make the modulo below divide by zero,
			// so the step is raised to 1 and each record is reported, e.g. 150 records give 0 then
			// 1, while 1000 records give a step of 5.
			if (threadTick < 1) threadTick = 1;

			ContentValues values = new ContentValues();
			// i is kept outside the loop header only to index the list; n is read once, so the
			// list must not change size while this runs.
			int i = 0, n = activities.size();
			for (; i < n; ++i)
			{
				// On cancel, this returns before the transaction is marked successful, so the rows
				// already inserted are rolled back and no final status is sent.
				if (service.cancelled) return;

				unnamed.StepRecord record = activities.get(i);

				values.put("time", (long)record.getTimestamp());
				values.put("year", (int)record.getYear());
				values.put("week", (int)record.getWeek());
				values.put("month", (int)record.getMonth());
				values.put("day", (int)record.getDay());
				values.put("hour", (int)record.getHour());
				values.put("minute", (int)record.getMinute());
				values.put("activity", (int)record.getRawKind());
				values.put("intensity", (int)record.getIntensity());
				values.put("step", (int)record.getSteps());
				values.put("heart", (int)record.getHeartRate());

				long id = db.insert(
					"activity", SQLiteDatabase.CONFLICT_REPLACE, values);

				record.setId(id);

				// Reports the index of the record just inserted, so with a step of 5 the counts
				// sent are 0, 5, 10 and so on, and the first report is 0 although one row is
				// already written.
				if (i % threadTick == 0)
				{
					// The status call runs on the thread doing the insert while the write
					// transaction is still open.
					service.sendStatus(service.app, service.callbackIntent, state, i);
				}
			}
			
			// This final status is sent with the full list size once every record is inserted.
			service.sendStatus(service.app, service.callbackIntent, state, activities.size());

			// Marked successful only after the final status, so a throw from sendStatus also rolls
			// back the rows.
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Same transactional insert as insertActivities, calling the ticker once per record so a
	 * restore view can count progress.
	 */
	public void insertActivitiesWithTicker(List<unnamed.StepRecord> list, RestoreProgressTask ticker)
	{
		final SupportSQLiteDatabase db = this.dbHelper.getWritableDatabase();
		try
		{
			db.beginTransactionNonExclusive();

			ContentValues values = new ContentValues();
			for (unnamed.StepRecord record : list)
			{
				// The tick comes before the insert, so after a failure the ticker has counted one
				// more record than was written, and the whole batch is rolled back anyway.
				ticker.tick();
				
				values.put("time", (long)record.getTimestamp());
				values.put("year", (int)record.getYear());
				values.put("week", (int)record.getWeek());
				values.put("month", (int)record.getMonth());
				values.put("day", (int)record.getDay());
				values.put("hour", (int)record.getHour());
				values.put("minute", (int)record.getMinute());
				values.put("activity", (int)record.getRawKind());
				values.put("intensity", (int)record.getIntensity());
				values.put("step", (int)record.getSteps());
				values.put("heart", (int)record.getHeartRate());

				long id = db.insert(
					"activity", SQLiteDatabase.CONFLICT_REPLACE, values);

				record.setId(id);
			}

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Changes only the heart column of the row whose _id matches; if no row has that id, nothing
	 * is changed and no error is raised.
	 */
	public void updateHeart(long id, int heart)
	{
		final ContentValues values= new ContentValues();
		values.put("heart", heart);
		final SupportSQLiteDatabase db= this.dbHelper.getWritableDatabase();
		// The id is bound as a string argument; SQLite applies the column's integer affinity when
		// comparing, so the match still works.
		String[] args= new String[] {String.valueOf(id)};
		db.update(
			"activity", SQLiteDatabase.CONFLICT_REPLACE, values, "_id = ?", args);
	}

	/**
	 * Runs once, when the helper opens a file that has no schema yet.
	 */
	@Override
	public void onCreate(final SupportSQLiteDatabase db)
	{
		// _id is an INTEGER PRIMARY KEY and so the row id itself; time is unique with REPLACE, so
		// at most one row exists per timestamp, and every column is NOT NULL, which is why each
		// insert supplies all eleven values.
		db.execSQL("CREATE TABLE activity ("
			+ "_id INTEGER PRIMARY KEY, "
			+ "time INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE, "
			+ "year INTEGER NOT NULL, "
			+ "week INTEGER NOT NULL, "
			+ "month INTEGER NOT NULL, "
			+ "day INTEGER NOT NULL, "
			+ "hour INTEGER NOT NULL, "
			+ "minute INTEGER NOT NULL, "
			+ "activity INTEGER NOT NULL, "
			+ "intensity INTEGER NOT NULL, "
			+ "step INTEGER NOT NULL, "
			+ "heart INTEGER NOT NULL)");

		// The index leads with time, so the many queries that filter or order by time can use it.
		db.execSQL("CREATE INDEX step_ix_1 ON activity (time, year, week, month, day)");
	}

	/**
	 * Discards all stored data on a version change and rebuilds the same schema as onCreate; the
	 * two definitions must be kept identical.
	 */
	@Override
	public void onUpgrade(final SupportSQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		// IF EXISTS keeps the rebuild from failing on a file where the table was never created.
		db.execSQL("DROP TABLE IF EXISTS activity");

		db.execSQL("CREATE TABLE activity ("
			+ "_id INTEGER PRIMARY KEY, "
			+ "time INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE, "
			+ "year INTEGER NOT NULL, "
			+ "week INTEGER NOT NULL, "
			+ "month INTEGER NOT NULL, "
			+ "day INTEGER NOT NULL, "
			+ "hour INTEGER NOT NULL, "
			+ "minute INTEGER NOT NULL, "
			+ "activity INTEGER NOT NULL, "
			+ "intensity INTEGER NOT NULL, "
			+ "step INTEGER NOT NULL, "
			+ "heart INTEGER NOT NULL)");

		db.execSQL("CREATE INDEX step_ix_1 ON activity (time, year, week, month, day)");
	}

	@Override
	public void onOpen(final SupportSQLiteDatabase db)
	{
	}

	/**
	 * Overriding this replaces the default callback behaviour, which throws when the stored
	 * version is newer than the code's version, so an older build opens a newer file as it is.
	 */
	@Override
	public void onDowngrade(final SupportSQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		// no-op
	}

	/**
	 * Synchronized so two threads closing at once do not race on the helper; after this, any
	 * database object obtained earlier is closed too.
	 */
	@Override
	public synchronized void close()
	{
		this.dbHelper.close();
	}

	/**
	 * Returns the number of rows; COUNT always yields one row, so isFirst is true after
	 * moveToFirst and count is only left at 0 if the cursor has no row at all.
	 */
	public int getActivityCount()
	{
		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
			builder.columns(new String[] { "COUNT(_id)" });
			SupportSQLiteQuery query = builder.create();

			Cursor cursor = db.query(query);
			cursor.moveToFirst();
			{

				int count = 0;
				if (cursor.isFirst())
				{
					count = cursor.getInt(0);
				}

				// Closed before returning because the return sits inside the block; the value has
				// already been read into count.
				cursor.close();

				return count;
			}
		}
	}

	/**
	 * Counts distinct values of the day column among rows whose time lies in the inclusive range;
	 * year and month are not part of the distinct key.
	 */
	public int countDistinctDays(long startTime, long stopTime)
	{
		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
			builder.columns(new String[] { "COUNT(DISTINCT day)" });
			
			String[] args = new String[]
			{
				String.valueOf(startTime),
				String.valueOf(stopTime)
			};

			// Both bounds are inclusive, so a row stamped exactly at stopTime is counted.
			builder.selection("time >= ? AND time <= ?", args);

			SupportSQLiteQuery query = builder.create();

			Cursor cursor = db.query(query);
			cursor.moveToFirst();
			{
				int count = 0;
				if (cursor.isFirst()) count = cursor.getInt(0);
				cursor.close();

				return count;
			}
		}
	}

	/**
	 * Removes every row whose stored year, month and day columns equal the arguments, without
	 * looking at time; a date with no rows deletes nothing.
	 */
	public void deleteActivitiesOnDate(int year, int month, int day)
	{
		SupportSQLiteDatabase db = this.dbHelper.getWritableDatabase();
		{
			String[] args = new String[]
			{
				String.valueOf(year),
				String.valueOf(month),
				String.valueOf(day)
			};

			db.delete("activity", "year = ? AND month = ? AND day = ?", args);
		}
	}

	/**
	 * Answers whether at least one row has a time in the inclusive range; the span builders call
	 * this once per candidate week or month.
	 */
	public boolean hasActivityBetween(long startTime, long stopTime)
	{
		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
			// CASE folds the count into 1 or 0, so the Java side only compares with zero.
			builder.columns(new String[]
			{
				"CASE WHEN COUNT(_id) > 0 THEN 1 ELSE 0 END"
			});
			
			String[] args = new String[]
			{
				String.valueOf(startTime),
				String.valueOf(stopTime)
			};

			builder.selection("time >= ? AND time <= ?", args);

			SupportSQLiteQuery query = builder.create();

			Cursor cursor = db.query(query);
			cursor.moveToFirst();
			{
				boolean result = false;
				if (cursor.isFirst()) result = (cursor.getInt(0) != 0);
				cursor.close();

				return result;
			}
		}
	}

	/**
	 * Loads the whole table into memory, newest first; an empty table returns an empty list.
	 */
	public ArrayList<unnamed.StepRecord> getAllActivities()
	{
		ArrayList<unnamed.StepRecord> list = new ArrayList<unnamed.StepRecord>();

		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
			builder.orderBy("time DESC");
			SupportSQLiteQuery query = builder.create();

			Cursor cursor = db.query(query);
			cursor.moveToFirst();
			{
				// Column indexes are looked up once, only when there is a first row, and reused
				// for every row of the loop.
				if (!cursor.isAfterLast())
				{
					int _id = cursor.getColumnIndex("_id");
					int time = cursor.getColumnIndex("time");
					int year = cursor.getColumnIndex("year");
					int week = cursor.getColumnIndex("week");
					int month = cursor.getColumnIndex("month");
					int day = cursor.getColumnIndex("day");
					int hour = cursor.getColumnIndex("hour");
					int minute = cursor.getColumnIndex("minute");
					int activity = cursor.getColumnIndex("activity");
					int intensity = cursor.getColumnIndex("intensity");
					int step = cursor.getColumnIndex("step");
					int heart = cursor.getColumnIndex("heart");

					while (!cursor.isAfterLast())
					{
						unnamed.StepRecord record = new unnamed.StepRecord(
							(long) cursor.getLong(_id),
							(long) cursor.getLong(time),
							(int) cursor.getInt(year),
							(int) cursor.getInt(week),
							(int) cursor.getInt(month),
							(int) cursor.getInt(day),
							(int) cursor.getInt(hour),
							(int) cursor.getInt(minute),
							(int) cursor.getInt(activity),
							(int) cursor.getInt(intensity),
							(int) cursor.getInt(step),
							(int) cursor.getInt(heart));

						list.add(record);
						cursor.moveToNext();
					}
				}
			}

			cursor.close();
		}

		return list;
	}

	/**
	 * Returns up to limit rows strictly older than time, newest first; passing the oldest time of
	 * one page as the next call's time fetches the following page without repeating that row.
	 */
	public ArrayList<unnamed.StepRecord> getActivitiesBefore(long time, int limit)
	{
		ArrayList<unnamed.StepRecord> list = new ArrayList<unnamed.StepRecord>();

		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			// A time of 0 means start from the current clock, so the first page holds the latest
			// rows.
			if (time == 0) time = System.currentTimeMillis();

			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
			
			String[] args = new String[]
			{
				String.valueOf(time)
			};

			// Strict less-than is what lets a row at exactly the given time stay out of the next
			// page.
			builder.selection("time < ?", args);
			builder.orderBy("time DESC");
			// The limit is passed as text to the query builder, e.g. 100 becomes "100".
			builder.limit(Integer.toString(limit));
			
			SupportSQLiteQuery query = builder.create();

			Cursor cursor = db.query(query);
			cursor.moveToFirst();
			{
				if (!cursor.isAfterLast())
				{
					int _id = cursor.getColumnIndex("_id");
					int time1 = cursor.getColumnIndex("time");
					int year = cursor.getColumnIndex("year");
					int week = cursor.getColumnIndex("week");
					int month = cursor.getColumnIndex("month");
					int day = cursor.getColumnIndex("day");
					int hour = cursor.getColumnIndex("hour");
					int minute = cursor.getColumnIndex("minute");
					int activity = cursor.getColumnIndex("activity");
					int intensity = cursor.getColumnIndex("intensity");
					int step = cursor.getColumnIndex("step");
					int heart = cursor.getColumnIndex("heart");

					while (!cursor.isAfterLast())
					{
						unnamed.StepRecord record = new unnamed.StepRecord(
							(long) cursor.getLong(_id),
							(long) cursor.getLong(time1),
							(int) cursor.getInt(year),
							(int) cursor.getInt(week),
							(int) cursor.getInt(month),
							(int) cursor.getInt(day),
							(int) cursor.getInt(hour),
							(int) cursor.getInt(minute),
							(int) cursor.getInt(activity),
							(int) cursor.getInt(intensity),
							(int) cursor.getInt(step),
							(int) cursor.getInt(heart));

						list.add(record);
						cursor.moveToNext();
					}
				}
			}

			cursor.close();
		}

		return list;
	}

	/**
	 * Groups the times of rows whose activity column is 6 into runs, starting a new run wherever
	 * two consecutive times are more than 300000 ms (five minutes) apart, and returns one
	 * BatteryEntry per run with fixed values 100 and 0.
	 */
	public ArrayList<BatteryEntry> getActivitySessions()
	{
		ArrayList<BatteryEntry> list = new ArrayList<BatteryEntry>();

		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
			builder.columns(new String[] { "time" });

			// The value 6 is compared to the stored activity column, which holds the raw kind
			// written by the insert methods.
			String[] args = new String[] { String.valueOf(6) };

			builder.selection("activity = ?", args);
			// Ascending order is required, since gaps are measured between each row and the one
			// before it.
			builder.orderBy("time ASC");
			SupportSQLiteQuery query = builder.create();

			Cursor cursor = db.query(query);
			cursor.moveToFirst();
			{
				if (!cursor.isAfterLast())
				{
					int time = cursor.getColumnIndex("time");
					long time1 = (long) cursor.getLong(time);
					// date holds the first time of the run currently being built.
					Calendar date = GregorianCalendar.getInstance();
					date.setTimeInMillis(time1);

					// Track the previous iteration's time,
					Calendar previous = GregorianCalendar.getInstance();
					previous.setTimeInMillis(time1);

					while (!cursor.isAfterLast())
					{
						time1 = (long) cursor.getLong(time);

						// The first row compares with itself, giving 0, so it never opens a run on
						// its own.
						long diff = time1 - previous.getTimeInMillis();
						if (diff > 300000)
						{
							// New session
							long startTime = previous.getTimeInMillis();
							BatteryEntry entry = new BatteryEntry(
								startTime, date.getTimeInMillis(), 100, 0);

							list.add(entry);
							// The row that broke the gap rule becomes the first time of the next
							// run.
							date.setTimeInMillis(time1);
						}

						previous.setTimeInMillis(time1);
						cursor.moveToNext();
					}

					// The loop only emits a run when a later gap closes it, so the final run is
					// added here; a single matching row gives one entry with both times equal.
					BatteryEntry last = new BatteryEntry(
						previous.getTimeInMillis(), date.getTimeInMillis(), 100, 0);
					list.add(last);
				}
			}

			cursor.close();
		}

		return list;
	}

	/**
	 * Returns all rows whose year, month and day columns match, oldest first; the filter uses the
	 * stored date columns, not the time range.
	 */
	public ArrayList<unnamed.StepRecord> getActivitiesOnDate(int year, int month, int day)
	{
		ArrayList<unnamed.StepRecord> list = new ArrayList<unnamed.StepRecord>();

		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
			
			String[] args = new String[]
			{
				String.valueOf(year),
				String.valueOf(month),
				String.valueOf(day)
			};

			builder.selection("year = ? AND month = ? AND day = ?", args);
			builder.orderBy("time ASC");

			SupportSQLiteQuery query = builder.create();

			Cursor cursor = db.query(query);
			cursor.moveToFirst();
			{
				if (!cursor.isAfterLast())
				{
					int _id = cursor.getColumnIndex("_id");
					int time1 = cursor.getColumnIndex("time");
					int year1 = cursor.getColumnIndex("year");
					int week1 = cursor.getColumnIndex("week");
					int month1 = cursor.getColumnIndex("month");
					int day1 = cursor.getColumnIndex("day");
					int hour = cursor.getColumnIndex("hour");
					int minute = cursor.getColumnIndex("minute");
					int activity = cursor.getColumnIndex("activity");
					int intensity = cursor.getColumnIndex("intensity");
					int step = cursor.getColumnIndex("step");
					int heart = cursor.getColumnIndex("heart");

					while (!cursor.isAfterLast())
					{
						unnamed.StepRecord record = new unnamed.StepRecord(
							(long) cursor.getLong(_id),
							(long) cursor.getLong(time1),
							(int) cursor.getInt(year1),
							(int) cursor.getInt(week1),
							(int) cursor.getInt(month1),
							(int) cursor.getInt(day1),
							(int) cursor.getInt(hour),
							(int) cursor.getInt(minute),
							(int) cursor.getInt(activity),
							(int) cursor.getInt(intensity),
							(int) cursor.getInt(step),
							(int) cursor.getInt(heart));

						list.add(record);
						cursor.moveToNext();
					}
				}
			}

			cursor.close();
		}

		return list;
	}

	/**
	 * Returns every row with time in the inclusive range, oldest first.
	 */
	public ArrayList<unnamed.StepRecord> getActivitiesBetween(long start, long stop)
	{
		ArrayList<unnamed.StepRecord> list = new ArrayList<unnamed.StepRecord>();

		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
			
			String[] args = new String[]
			{
				String.valueOf(start),
				String.valueOf(stop)
			};

			builder.selection("time >= ? AND time <= ?", args);
			builder.orderBy("time ASC");

			SupportSQLiteQuery query = builder.create();

			Cursor cursor = db.query(query);
			cursor.moveToFirst();
			{
				if (!cursor.isAfterLast())
				{
					int _id = cursor.getColumnIndex("_id");
					int time1 = cursor.getColumnIndex("time");
					int year1 = cursor.getColumnIndex("year");
					int week1 = cursor.getColumnIndex("week");
					int month1 = cursor.getColumnIndex("month");
					int day1 = cursor.getColumnIndex("day");
					int hour = cursor.getColumnIndex("hour");
					int minute = cursor.getColumnIndex("minute");
					int activity = cursor.getColumnIndex("activity");
					int intensity = cursor.getColumnIndex("intensity");
					int step = cursor.getColumnIndex("step");
					int heart = cursor.getColumnIndex("heart");

					while (!cursor.isAfterLast())
					{
						unnamed.StepRecord record = new unnamed.StepRecord(
							(long) cursor.getLong(_id),
							(long) cursor.getLong(time1),
							(int) cursor.getInt(year1),
							(int) cursor.getInt(week1),
							(int) cursor.getInt(month1),
							(int) cursor.getInt(day1),
							(int) cursor.getInt(hour),
							(int) cursor.getInt(minute),
							(int) cursor.getInt(activity),
							(int) cursor.getInt(intensity),
							(int) cursor.getInt(step),
							(int) cursor.getInt(heart));

						list.add(record);
						cursor.moveToNext();
					}
				}
			}

			cursor.close();
		}

		return list;
	}

	/// Returns hourly activity on the specified date. The time fields
	/// are also set to reflect the hour period. For example, if
	/// the hour column is 12, then the time fields are 12:00:00.
	public ArrayList<unnamed.StepRecord> getHourlyActivitySummary(int year, int month, int day)
	{
		ArrayList<unnamed.StepRecord> list = new ArrayList<unnamed.StepRecord>();

		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");

			builder.columns(new String[] {
				"MIN(_id)", "MIN(time)",
				"year", "week", "month", "day", "hour",
				"SUM(step)" });
			
			String[] args = new String[]
			{
				String.valueOf(year),
				String.valueOf(month),
				String.valueOf(day)
			};

			builder.selection("year = ? AND month = ? AND day = ? ", args);
			builder.groupBy(
				"year, " +
				"week, " +
				"month, " +
				"day, "+
				"hour");
			// Groups come back in time order, so the list runs from the earliest hour of the day
			// to the latest.
			builder.orderBy("time ASC");

			SupportSQLiteQuery query = builder.create();

			Cursor cursor = db.query(query);
			cursor.moveToFirst();
			{
				if (!cursor.isAfterLast())
				{
					// One Date is reused for every row; its deprecated setters work in the default
					// time zone.
					Date date = new Date();
					while (!cursor.isAfterLast())
					{
						date.setTime(cursor.getLong(1));
						date.setMinutes(0);
						date.setSeconds(0);
						// The setters clear minutes and seconds but leave milliseconds, so integer
						// division by 1000 drops them, e.g. 14:37:25.480 becomes 14:00:25.480,
						// then 14:00:00.480, then 14:00:00.000.
						date.setTime(date.getTime() / 1000 * 1000);

						long time = (long) date.getTime();

						// Minute, activity and intensity get 0, the step position gets the hour's
						// sum, heart gets 0, and the hour start is passed again as the last
						// argument.
						unnamed.StepRecord record = new unnamed.StepRecord(
							(long) cursor.getLong(0),
							(long) time,
							(int) cursor.getInt(2),
							(int) cursor.getInt(3),
							(int) cursor.getInt(4),
							(int) cursor.getInt(5),
							(int) cursor.getInt(6),
							(int) 0,
							(int) 0,
							(int) 0,
							(int) cursor.getInt(7),
							(int) 0,
							(long) time);

						list.add(record);
						cursor.moveToNext();
					}
				}
			}

			cursor.close();
		}

		return list;
	}

	/**
	 * Like the hourly summary, but rows are also grouped by a minute bucket built by
	 * LayoutUtils.appendDivisor from "minute/" and minutes; the same helper builds column 8 and
	 * the GROUP BY text, so both must stay in step.
	 */
	public ArrayList<unnamed.StepRecord> getMinuteActivitySummary(int year, int month, int day, int minutes)
	{
		ArrayList<unnamed.StepRecord> list = new ArrayList<unnamed.StepRecord>();

		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");

			builder.columns(new String[] {
				"MIN(_id)", "MIN(time)", "year", "week", "month", "day", "hour",
				"SUM(step)", LayoutUtils.appendDivisor("minute/", minutes) });
			
			String[] args = new String[]
			{
				String.valueOf(year),
				String.valueOf(month),
				String.valueOf(day)
			};

			builder.selection("year = ? AND month = ? AND day = ? ", args);
			builder.groupBy(
				LayoutUtils.appendDivisor("year, week, month, day, hour, minute/", minutes));
			builder.orderBy("time ASC");

			SupportSQLiteQuery query = builder.create();

			Cursor cursor = db.query(query);
			cursor.moveToFirst();
			{
				if (!cursor.isAfterLast())
				{
					Date date = new Date();
					while (!cursor.isAfterLast())
					{
						date.setTime(cursor.getLong(1));
						// Column 8 is treated as a bucket index and multiplied back into a minute,
						// e.g. with minutes 15 an index of 3 sets the time to minute 45 of that
						// hour.
						date.setMinutes((int) cursor.getInt(8) * minutes);
						date.setSeconds(0);
						// Seconds are cleared by the setter and leftover milliseconds by the
						// division, so the time lands exactly on the bucket's first minute.
						date.setTime(date.getTime() / 1000 * 1000);

						long time = (long) date.getTime();

						unnamed.StepRecord record = new unnamed.StepRecord(
							(long) cursor.getLong(0),
							(long) time,
							(int) cursor.getInt(2),
							(int) cursor.getInt(3),
							(int) cursor.getInt(4),
							(int) cursor.getInt(5),
							(int) cursor.getInt(6),
							(int) 0,
							(int) 0,
							(int) 0,
							(int) cursor.getInt(7),
							(int) 0,
							(long) time);

						list.add(record);
						cursor.moveToNext();
					}
				}
			}

			cursor.close();
		}

		return list;

	}

	/// Provides the distinct dates with activity, ordered from most recent to oldest.
	public java.util.List<DailyPeriod> getDistinctDates()
	{
		// Unlike most readers here there is no empty check before the loop; an empty table simply
		// skips it and returns an empty list.
		ArrayList<DailyPeriod> list = new ArrayList<DailyPeriod>();

		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
			// DISTINCT over the four date columns leaves one row per calendar date that holds any
			// data.
			builder.distinct();

			builder.columns(new String[] {
				"year", "week", "month", "day" });

			builder.orderBy("time DESC");
			SupportSQLiteQuery query = builder.create();

			Cursor cursor = db.query(query);
			cursor.moveToFirst();
			{
				while (!cursor.isAfterLast())
				{
					DailyPeriod record = new DailyPeriod(
						(int) cursor.getInt(0),
						(int) cursor.getInt(1),
						(int) cursor.getInt(2),
						(int) cursor.getInt(3));

					list.add(record);
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return list;
	}

	/**
	 * Returns the single newest row, or null when the table is empty.
	 */
	public unnamed.StepRecord getLatestActivity()
	{
		unnamed.StepRecord record = null;

		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
			builder.orderBy("time DESC");
			builder.limit("1");
			SupportSQLiteQuery query = builder.create();

			Cursor cursor = db.query(query);
			cursor.moveToFirst();
			{
				// Indexes are looked up inline because only one row is ever read.
				if (cursor.isFirst())
					record = new unnamed.StepRecord(
						(long) cursor.getLong(cursor.getColumnIndex("_id")),
						(long) cursor.getLong(cursor.getColumnIndex("time")),
						(int) cursor.getInt(cursor.getColumnIndex("year")),
						(int) cursor.getInt(cursor.getColumnIndex("week")),
						(int) cursor.getInt(cursor.getColumnIndex("month")),
						(int) cursor.getInt(cursor.getColumnIndex("day")),
						(int) cursor.getInt(cursor.getColumnIndex("hour")),
						(int) cursor.getInt(cursor.getColumnIndex("minute")),
						(int) cursor.getInt(cursor.getColumnIndex("activity")),
						(int) cursor.getInt(cursor.getColumnIndex("intensity")),
						(int) cursor.getInt(cursor.getColumnIndex("step")),
						(int) cursor.getInt(cursor.getColumnIndex("heart")));
			}

			cursor.close();
		}

		return record;
	}

	/// Returns the most recent activity that contains a valid
	/// beats-per-minute reading (BPM values 20 - 200 inclusive).
	public unnamed.StepRecord getLatestHeartActivity()
	{
		unnamed.StepRecord record = null;

		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
			builder.selection("heart >=20 AND heart <= 200", null);
			builder.orderBy("time DESC");
			builder.limit("1");
			SupportSQLiteQuery query = builder.create();

			Cursor cursor = db.query(query);
			cursor.moveToFirst();
			{
				if (cursor.isFirst())
					record = new unnamed.StepRecord(
						(long) cursor.getLong(cursor.getColumnIndex("_id")),
						(long) cursor.getLong(cursor.getColumnIndex("time")),
						(int) cursor.getInt(cursor.getColumnIndex("year")),
						(int) cursor.getInt(cursor.getColumnIndex("week")),
						(int) cursor.getInt(cursor.getColumnIndex("month")),
						(int) cursor.getInt(cursor.getColumnIndex("day")),
						(int) cursor.getInt(cursor.getColumnIndex("hour")),
						(int) cursor.getInt(cursor.getColumnIndex("minute")),
						(int) cursor.getInt(cursor.getColumnIndex("activity")),
						(int) cursor.getInt(cursor.getColumnIndex("intensity")),
						(int) cursor.getInt(cursor.getColumnIndex("step")),
						(int) cursor.getInt(cursor.getColumnIndex("heart")));
			}

			cursor.close();
		}

		return record;
	}

	/// Returns daily summaries using dates 00:00:00.000.
	public java.util.Map<Long, unnamed.StepRecord> getDailySummaryMap(long startDate, long stopDate)
	{
		// 31 is only the starting capacity; the map grows for ranges longer than a month.
		java.util.Map<Long, unnamed.StepRecord> map =
			new java.util.HashMap<Long, unnamed.StepRecord>(31);

		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
			// Columns by position: 0 MIN(time), 1 to 4 year, week, month, day, and 5 SUM(step),
			// one row per date in the range.
			builder.columns(new String[] {
				"MIN(time)",
				"year", "week", "month", "day",
				"SUM(step)" });

			String[] args = new String[]
			{
				String.valueOf(startDate),
				String.valueOf(stopDate)
			};

			builder.selection("time >= ? AND time <= ?", args);
			builder.groupBy("year, week, month, day");
			builder.orderBy("time ASC");

			SupportSQLiteQuery query = builder.create();

			Cursor cursor = db.query(query);
			cursor.moveToFirst();
			{
				Calendar cal = GregorianCalendar.getInstance();
				while (!cursor.isAfterLast())
				{
					// Starts from the earliest time of the date group and moves it to that date's
					// local start; the hour and millisecond lines set their fields to the
					// calendar's minimum value.
					cal.setTimeInMillis(cursor.getLong(0));
					cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
					LayoutUtils.resetFields(cal,
						Calendar.MINUTE, Calendar.MINUTE,
						Calendar.SECOND, Calendar.SECOND);
					cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));

					// Eleven-argument form: the midnight time, the four date columns, four zeros,
					// the day's step sum, and 0.
					unnamed.StepRecord record = new unnamed.StepRecord(
						(long) cal.getTimeInMillis(),
						(int) cursor.getInt(1),
						(int) cursor.getInt(2),
						(int) cursor.getInt(3),
						(int) cursor.getInt(4),
						(int) 0,
						(int) 0,
						(int) 0,
						(int) 0,
						(int) cursor.getInt(5),
						(int) 0);

					// Entries are keyed by record.getTimestamp(), built from the group's earliest time
					// moved to local midnight. Callers must look up days with midnight in the same
					// default time zone.
					map.put(record.getTimestamp(), record);
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return map;
	}

	/// Returns month start and end times for generating monthly records.
	/// "Start" is the first day of the month at 00:00:00.000.
	/// "End" is the last day of the month at 23:59:59.999.
	public java.util.List<MonthPeriodModel> getMonthRanges()
	{
		// Filled oldest month first and reversed before returning.
		List<MonthPeriodModel> list = new ArrayList<MonthPeriodModel>();

		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
			builder.columns(new String[] { "MIN(time)", "MAX(time)" });
			SupportSQLiteQuery query = builder.create();

			Cursor cursorDates = db.query(query);
			cursorDates.moveToFirst();
			{
				if (!cursorDates.isAfterLast())
				{
					long endTime = (long) cursorDates.getLong(1);
					// MAX(time) reads as 0 when the table has no rows.
					if (endTime != 0)
					{
						Calendar start = GregorianCalendar.getInstance();
						// The loop starts at the month holding the earliest stored time, at its
						// first day.
						start.setTimeInMillis((long) cursorDates.getLong(0));
						start.set(
								Calendar.DATE,
								start.getActualMinimum(Calendar.DATE));
						LayoutUtils.resetFields(start,
							Calendar.HOUR_OF_DAY, Calendar.HOUR_OF_DAY,
							Calendar.MINUTE, Calendar.MINUTE);
						LayoutUtils.resetFields(start,
							Calendar.SECOND, Calendar.SECOND,
							Calendar.MILLISECOND, Calendar.MILLISECOND);

						long stopTime = 0;
						do
						{
							// Saved so the month start can be restored after the calendar is moved
							// to the month's last millisecond.
							long previousTime = (long) start.getTimeInMillis();

							// Obtain human-readable year and month.
							int year = start.get(Calendar.YEAR);
							// Calendar months count from 0, so 1 is added, e.g. March reads as 2
							// and is stored as 3.
							int month = start.get(Calendar.MONTH) + 1;

							long startTime = (long) start.getTimeInMillis();
							start.add(Calendar.MONTH, 1);
							// Adding a month and taking away 1 ms gives the month's last instant,
							// e.g. 1 March 00:00:00.000 to 31 March 23:59:59.999.
							start.add(Calendar.MILLISECOND, -1);
							stopTime = (long) start.getTimeInMillis();

							boolean hasResults = hasActivityBetween(
								startTime, stopTime);
							if (hasResults)
							{
								// Only months holding at least one row are kept; the third
								// argument comes from UiUtils.countUnits over the same bounds.
								MonthPeriodModel model = new MonthPeriodModel(
									year, month,
									UiUtils.countUnits(startTime, stopTime,
									3),
									startTime, stopTime);

								list.add(model);
							}

							// Stepping from the saved start, not from the end value, makes the
							// next iteration begin exactly on the next month's first day.
							start.setTimeInMillis(previousTime);
							start.add(Calendar.MONTH, 1);
						}
						while (stopTime <= endTime);

						Collections.reverse(list);
					}
				}
			}

			cursorDates.close();
		}

		return list;
	}

	/// Returns month ranges widened to whole weeks.
	/// "Start" is the first day of the week holding the month's first day.
	/// "End" is the moment before the next week start after the month ends.
	public java.util.List<MonthPeriodModel> getWeekRanges()
	{
		List<MonthPeriodModel> list = new ArrayList<MonthPeriodModel>();

		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
			builder.columns(new String[] { "MIN(time)", "MAX(time)" });
			SupportSQLiteQuery query = builder.create();

			Cursor cursorDates = db.query(query);
			cursorDates.moveToFirst();
			{
				if (!cursorDates.isAfterLast())
				{
					long endTime = (long) cursorDates.getLong(1);
					// MAX(time) reads as 0 when the table has no rows.
					if (endTime != 0)
					{
						// Each month's span is widened to whole weeks, so neighbouring months
						// share the week that straddles their border whenever a month does not
						// begin on the first day of the week.
						Calendar start = GregorianCalendar.getInstance();
						start.setTimeInMillis((long) cursorDates.getLong(0));
						start.set(
								Calendar.DATE,
								start.getActualMinimum(Calendar.DATE));
						LayoutUtils.resetFields(start,
							Calendar.HOUR_OF_DAY, Calendar.HOUR_OF_DAY,
							Calendar.MINUTE, Calendar.MINUTE);
						LayoutUtils.resetFields(start,
							Calendar.SECOND, Calendar.SECOND,
							Calendar.MILLISECOND, Calendar.MILLISECOND);

						long stopTime = 0;
						do
						{
							long previousTime = (long) start.getTimeInMillis();

							// Obtain human-readable year and month.
							int year = start.get(Calendar.YEAR);
							int month = start.get(Calendar.MONTH) + 1;

							// Adjust month to start on first week.
							while (start.get(Calendar.DAY_OF_WEEK) != start
									.getFirstDayOfWeek())
							{
								// Walks back one day at a time, at most six steps, e.g. with
								// Sunday first a month starting on Wednesday gets a start three
								// days earlier.
								start.add(Calendar.DATE, -1);
							}

							long startTime = (long) start.getTimeInMillis();
							// The calendar is reset to the month's first day before moving on,
							// because the walk above changed it.
							start.setTimeInMillis(previousTime);
							start.add(Calendar.MONTH, 1);

							// Extend the end to the next week start.
							while (start.get(Calendar.DAY_OF_WEEK) != start
									.getFirstDayOfWeek())
							{
								// Walks forward from the next month's first day to a first day of
								// week; if that day already is one, nothing moves and the end
								// equals the month's last instant.
								start.add(Calendar.DATE, 1);
							}

							// e.g. the next month starts on Friday, the walk stops on Sunday two
							// days later, and 1 ms less gives Saturday 23:59:59.999.
							start.add(Calendar.MILLISECOND, -1);
							stopTime = (long) start.getTimeInMillis();

							boolean hasResults = hasActivityBetween(
								startTime, stopTime);

							if (hasResults)
							{
								MonthPeriodModel model = new MonthPeriodModel(
									year, month,
									UiUtils.countUnits(startTime, stopTime,
									3),
									startTime, stopTime);

								list.add(model);
							}

							// Restoring from the saved month start keeps the month stepping
							// independent of the week widening.
							start.setTimeInMillis(previousTime);
							start.add(Calendar.MONTH, 1);
						}
						while (stopTime <= endTime);

						Collections.reverse(list);
					}
				}
			}

			cursorDates.close();
		}

		return list;
	}

	/**
	 * Returns the valid heart readings of one date, oldest first; rows with a heart value outside
	 * 20 to 200 are left out.
	 */
	public ArrayList<unnamed.PulseReading> getHeartActivitiesOnDate(int year, int month, int day)
	{
		ArrayList<unnamed.PulseReading> list = new ArrayList<unnamed.PulseReading>();

		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");

			String[] args = new String[]
			{
				String.valueOf(year),
				String.valueOf(month),
				String.valueOf(day)
			};

			builder.selection("year = ? AND month = ? AND day = ? "
				+ "AND heart >=20 AND heart <= 200", args);
			builder.orderBy("time ASC");
			SupportSQLiteQuery query = builder.create();

			Cursor cursor = db.query(query);
			cursor.moveToFirst();
			{
				if (!cursor.isAfterLast())
				{
					int _id = cursor.getColumnIndex("_id");
					int time = cursor.getColumnIndex("time");
					int year1 = cursor.getColumnIndex("year");
					int week = cursor.getColumnIndex("week");
					int month1 = cursor.getColumnIndex("month");
					int day1 = cursor.getColumnIndex("day");
					int hour = cursor.getColumnIndex("hour");
					int minute = cursor.getColumnIndex("minute");
					cursor.getColumnIndex("activity");
					int heart = cursor.getColumnIndex("heart");

					while (!cursor.isAfterLast())
					{
						// The reading gets the row's id, time, date columns, hour, minute and
						// heart value, followed by the fixed flags false and true.
						unnamed.PulseReading record = new unnamed.PulseReading(
							(long) cursor.getLong(_id),
							(long) cursor.getLong(time),
							(int) cursor.getInt(year1),
							(int) cursor.getInt(week),
							(int) cursor.getInt(month1),
							(int) cursor.getInt(day1),
							(int) cursor.getInt(hour),
							(int) cursor.getInt(minute),
							(int) cursor.getInt(heart),
							false, true);

						list.add(record);
						cursor.moveToNext();
					}
				}
			}

			cursor.close();
		}

		return list;
	}

	/// Returns hourly heart rate averages on the specified date, keyed by
	/// the hour's start time. Each record spans the hour's start to its last minute.
	public android.util.LongSparseArray<unnamed.PulseReading> getHourlyHeartAverages(int year, int month, int day)
	{
		android.util.LongSparseArray<unnamed.PulseReading> list =
			new android.util.LongSparseArray<unnamed.PulseReading>();

		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
			builder.columns(new String[] {
				"MIN(_id)", "MIN(time)",
				"year", "week", "month", "day", "hour",
				"AVG(heart)" });

			String[] args = new String[]
			{
				String.valueOf(year),
				String.valueOf(month),
				String.valueOf(day)
			};

			builder.selection("year = ? AND month = ? AND day = ? "
				+ "AND heart >=20 AND heart <= 200", args);
			builder.groupBy(
				"year, " +
				"week, " +
				"month, " +
				"day, " +
				"hour");
			builder.orderBy("time ASC");
			SupportSQLiteQuery query = builder.create();

			Cursor cursor = db.query(query);
			cursor.moveToFirst();
			{
				if (!cursor.isAfterLast())
				{
					// One Calendar in the default time zone is reused for every hour group.
					Calendar calendar = GregorianCalendar.getInstance();
					while (!cursor.isAfterLast())
					{
						calendar.setTimeInMillis((long) cursor.getLong(1));
						calendar.set(
							Calendar.MINUTE,
							calendar.getActualMinimum(Calendar.MINUTE));
						calendar.set(
							Calendar.SECOND,
							calendar.getActualMinimum(Calendar.SECOND));
						calendar.set(
							Calendar.MILLISECOND,
							calendar.getActualMinimum(Calendar.MILLISECOND));

						// Clearing minute, second and millisecond turns the group's earliest time
						// into the hour start, e.g. 14:37:25.480 becomes 14:00:00.000.
						long hourStartTime =
							(long) calendar.getTimeInMillis();

						// The maximum minute is 59 while seconds and milliseconds stay 0, so the
						// end passed below is 14:59:00.000 for that example.
						calendar.set(
							Calendar.MINUTE,
							calendar.getActualMaximum(Calendar.MINUTE));

						// The average is read with getInt, which drops the fraction, e.g. 72.8
						// becomes 72; the minute position gets 0.
						PulseReading record = new PulseReading(
							(long) cursor.getLong(0),
							(long) hourStartTime,
							(int) cursor.getInt(2),
							(int) cursor.getInt(3),
							(int) cursor.getInt(4),
							(int) cursor.getInt(5),
							(int) cursor.getInt(6),
							(int) 0,
							(int) cursor.getInt(7),
							false, true,
							calendar.getTimeInMillis());
						// Keys are hour starts in ascending order, which suits append; an
						// out-of-order key would still be placed correctly by LongSparseArray.
						list.append(hourStartTime, record);
						cursor.moveToNext();
					}
				}
			}

			cursor.close();
		}

		return list;
	}

	/**
	 * Generates heart rate averages grouped into chunks of the given number of minutes.
	 */
	public android.util.LongSparseArray<unnamed.PulseReading> getMinuteHeartAverages(int year, int month, int day, int minutes)
	{
		android.util.LongSparseArray<unnamed.PulseReading> list =
			new android.util.LongSparseArray<unnamed.PulseReading>();

		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
			
			builder.columns(new String[] {
				"MIN(_id)", "MIN(time)", "year", "week", "month", "day", "hour", "AVG(heart)",
				LayoutUtils.appendDivisor("minute/", minutes) });

			String[] args = new String[]
			{
				String.valueOf(year),
				String.valueOf(month),
				String.valueOf(day)
			};

			builder.selection("year = ? AND month = ? AND day = ? "
				+ "AND heart >=20 AND heart <= 200", args);
			builder.groupBy(LayoutUtils.appendDivisor("year, week, month, day, hour, minute/", minutes));
			builder.orderBy("time ASC");
			SupportSQLiteQuery query = builder.create();

			Cursor cursor = db.query(query);
			cursor.moveToFirst();
			{
				if (!cursor.isAfterLast())
				{
					Calendar calendar = GregorianCalendar.getInstance();
					while (!cursor.isAfterLast())
					{
						calendar.setTimeInMillis((long) cursor.getLong(1));
						calendar.set(
							Calendar.MINUTE,
							(int) cursor.getInt(8) * minutes);
						calendar.set(
							Calendar.SECOND,
							calendar.getActualMinimum(Calendar.SECOND));
						calendar.set(
							Calendar.MILLISECOND,
							calendar.getActualMinimum(Calendar.MILLISECOND));

						// e.g. with minutes 15 and bucket 2 the start is 14:30:00.000.
						long minuteStartTime =
							(long) calendar.getTimeInMillis();

						// The end is the bucket's last minute with zero seconds, e.g. 14:44:00.000
						// for the same bucket.
						calendar.set(
							Calendar.MINUTE,
							minutes - 1 + ((int) cursor.getInt(8) * minutes));

						// Unlike the hourly form, the bucket size goes in the minute position; the
						// average is truncated by getInt.
						PulseReading record = new PulseReading(
							(long) cursor.getLong(0),
							(long) minuteStartTime,
							(int) cursor.getInt(2),
							(int) cursor.getInt(3),
							(int) cursor.getInt(4),
							(int) cursor.getInt(5),
							(int) cursor.getInt(6),
							(int) minutes,
							(int) cursor.getInt(7),
							false, true,
							calendar.getTimeInMillis());
						list.append(minuteStartTime, record);
						cursor.moveToNext();
					}
				}
			}

			cursor.close();
		}

		return list;
	}

	/// Provides the distinct dates with valid heart readings, ordered from most recent to oldest.
	public java.util.List<DailyPeriod> getValidHeartDates()
	{
		// Returns one entry per date that has at least one reading from 20 to 200, in the same
		// layout as getDistinctDates.
		ArrayList<DailyPeriod> list = new ArrayList<DailyPeriod>();

		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
			builder.distinct();
			builder.columns(new String[] {
				"year", "week", "month", "day" });
			builder.selection("heart >=20 AND heart <= 200", null);
			builder.orderBy("time DESC");
			SupportSQLiteQuery query = builder.create();

			Cursor cursor = db.query(query);
			cursor.moveToFirst();
			{
				while (!cursor.isAfterLast())
				{
					DailyPeriod record = new DailyPeriod(
						(int) cursor.getInt(0),
						(int) cursor.getInt(1),
						(int) cursor.getInt(2),
						(int) cursor.getInt(3));

					list.add(record);
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return list;
	}

	/// Returns daily summaries using dates 00:00:00.000.
	public java.util.Map<Long, unnamed.PulseReading> getDailyHeartMap(long startDate, long stopDate)
	{
		// Keyed by each date's local midnight, like getDailySummaryMap, so lookups must use
		// midnight in the same default time zone.
		java.util.Map<Long, unnamed.PulseReading> map =
			new java.util.HashMap<Long, unnamed.PulseReading>(31);

		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
			// Columns by position: 0 MIN(time), 1 to 4 year, week, month, day, and 5 AVG(heart),
			// one row per date with valid readings.
			builder.columns(new String[] {
				"MIN(time)",
				"year", "week", "month", "day",
				"AVG(heart)" });

			String[] args = new String[]
			{
				String.valueOf(startDate),
				String.valueOf(stopDate)
			};

			builder.selection("time >= ? AND time <= ? "
				+ "AND heart >=20 AND heart <= 200", args);
			builder.groupBy("year, week, month, day");
			builder.orderBy("time ASC");

			SupportSQLiteQuery query = builder.create();

			Cursor cursor = db.query(query);
			cursor.moveToFirst();
			{
				Calendar cal = GregorianCalendar.getInstance();
				while (!cursor.isAfterLast())
				{
					cal.setTimeInMillis(cursor.getLong(0));
					cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
					LayoutUtils.resetFields(cal,
						Calendar.MINUTE, Calendar.MINUTE,
						Calendar.SECOND, Calendar.SECOND);
					cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));

					// Eight-argument form: the midnight time, the four date columns, two zeros,
					// and the average truncated by getInt.
					unnamed.PulseReading record = new unnamed.PulseReading(
						(long) cal.getTimeInMillis(),
						(int) cursor.getInt(1),
						(int) cursor.getInt(2),
						(int) cursor.getInt(3),
						(int) cursor.getInt(4),
						(int) 0,
						(int) 0,
						(int) cursor.getInt(5));

					map.put(record.getTimestamp(), record);
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return map;
	}

	/// Returns daily heart rate averages keyed by day of week.
	public java.util.Map<Integer, unnamed.PulseReading> getWeekdayHeartMap(long startDate, long stopDate)
	{
		// At most seven entries, keyed by Calendar.DAY_OF_WEEK values 1 to 7.
		java.util.Map<Integer, unnamed.PulseReading> map =
				new java.util.HashMap<Integer, unnamed.PulseReading>(7);

		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
			// Grouping by year, month and day gives one row per date; MAX(time) is that date's
			// latest reading and AVG(heart) its average of valid readings.
			builder.columns(new String[] {
					"MAX(time)", "AVG(heart)" });

			String[] args = new String[]
			{
				String.valueOf(startDate),
				String.valueOf(stopDate)
			};

			builder.selection("time >= ? AND time <= ? "
				+ "AND heart >=20 AND heart <= 200", args);
			builder.groupBy("year, month, day");
			builder.orderBy("time ASC");

			SupportSQLiteQuery query = builder.create();

			Cursor cursor = db.query(query);
			cursor.moveToFirst();
			{
				Calendar cal = GregorianCalendar.getInstance();
				while (!cursor.isAfterLast())
				{
					PulseReading record = new PulseReading(
							0L,
							cursor.getLong(0),
							0, 0, 0, 0, 0, 0,
							cursor.getInt(1),
							false);

					cal.setTimeInMillis(record.getTimestamp());
					// Rows arrive in time order, so when the range holds the same weekday twice
					// the later date replaces the earlier one.
					map.put(cal.get(Calendar.DAY_OF_WEEK), record);

					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return map;
	}

	/**
	 * Builds week spans like getWeekSpans, but from valid heart readings only, and returns them
	 * oldest first because the list is not reversed.
	 */
	public java.util.List<TimePeriod> getHeartWeekSpans()
	{
		List<unnamed.TimePeriod> list = new ArrayList<unnamed.TimePeriod>();

		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
			
			// With no valid readings the aggregate row holds NULLs read as 0, so the single loop
			// pass covers the week around time 0 and adds nothing.
			builder.columns(new String[] { "MIN(time)", "MAX(time)" });
			builder.selection("heart >=20 AND heart <= 200", null);

			SupportSQLiteQuery query = builder.create();

			Cursor cursorDates = db.query(query);
			cursorDates.moveToFirst();
			{
				if (!cursorDates.isAfterLast())
				{
					long endTime = (long) cursorDates.getLong(1);

					Calendar start = GregorianCalendar.getInstance();
					start.setTimeInMillis((long) cursorDates.getLong(0));
					// Same week alignment as getWeekSpans: back to the first day of the week, then
					// the time fields cleared to midnight.
					start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
					start.set(
							Calendar.HOUR_OF_DAY,
							start.getActualMinimum(Calendar.HOUR_OF_DAY));
					start.set(
							Calendar.MINUTE,
							start.getActualMinimum(Calendar.MINUTE));
					start.set(
							Calendar.SECOND,
							start.getActualMinimum(Calendar.SECOND));
					start.set(
							Calendar.MILLISECOND,
							start.getActualMinimum(Calendar.MILLISECOND));

					long startTime = (long) start.getTimeInMillis();
					long stopTime = 0;
					do
					{
						// Seven calendar days minus 1 ms gives the week's last instant in local
						// time.
						start.add(Calendar.DATE, 7);
						start.add(Calendar.MILLISECOND, -1);
						stopTime = (long) start.getTimeInMillis();

						boolean hasActivity = false;
						{
							// The same helper hands back its readable database again; the check is
							// inlined here because hasActivityBetween has no heart filter.
							SupportSQLiteDatabase db2 = this.dbHelper.getReadableDatabase();
							SupportSQLiteQueryBuilder query2 = SupportSQLiteQueryBuilder.builder("activity");
							query2.columns(new String[]
							{
								"CASE WHEN COUNT(_id) > 0 THEN 1 ELSE 0 END"
							});

							String[] args2 = new String[]
							{
								String.valueOf(startTime),
								String.valueOf(stopTime)
							};

							// Same inclusive time bounds as hasActivityBetween, with the 20 to 200
							// heart filter added.
							query2.selection("time >= ? AND time <= ? "
								+ "AND heart >=20 AND heart <= 200", args2);
							SupportSQLiteQuery queryItem = query2.create();

							Cursor cursor2 = db2.query(queryItem);
							cursor2.moveToFirst();
							{
								if (cursor2.isFirst())
									hasActivity = (cursor2.getInt(0) != 0);

								cursor2.close();
							}
						}

						if (hasActivity)
							list.add(new unnamed.TimePeriod(startTime, stopTime));

						// One millisecond on from the week end is the next week's first instant.
						start.add(Calendar.MILLISECOND, 1);
						startTime = (long) start.getTimeInMillis();
					}
					while (stopTime <= endTime);
				}
			}

			cursorDates.close();
		}

		return list;
	}

	/// Returns daily step totals keyed by day of week.
	public java.util.Map<Integer, unnamed.StepRecord> getWeekdayStepMap(long startDate, long stopDate)
	{
		java.util.Map<Integer, unnamed.StepRecord> map =
				new java.util.HashMap<Integer, unnamed.StepRecord>(7);

		SupportSQLiteDatabase db = this.dbHelper.getReadableDatabase();
		{
			SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
			// Columns by position: 0 MAX(time), 1 to 4 year, week, month, day, and 5 SUM(step),
			// one row per date in the inclusive range.
			builder.columns(new String[] {
					"MAX(time)",
					"year", "week", "month", "day",
					"SUM(step)" });

			String[] args = new String[]
			{
				String.valueOf(startDate),
				String.valueOf(stopDate)
			};

			builder.selection("time >= ? AND time <= ?", args);
			builder.groupBy("year, week, month, day");
			builder.orderBy("time ASC");

			SupportSQLiteQuery query = builder.create();

			Cursor cursor = db.query(query);
			cursor.moveToFirst();
			{
				Calendar cal = GregorianCalendar.getInstance();
				while (!cursor.isAfterLast())
				{
					// Eleven-argument form: the date's latest time, the four date columns, four
					// zeros, the step sum, and 0.
					StepRecord record = new StepRecord(
							(long) cursor.getLong(0),
							(int) cursor.getInt(1),
							(int) cursor.getInt(2),
							(int) cursor.getInt(3),
							(int) cursor.getInt(4),
							(int) 0,
							(int) 0,
							(int) 0,
							(int) 0,
							(int) cursor.getInt(5),
							(int) 0);

					cal.setTimeInMillis(record.getTimestamp());
					// Rows come in time order, so a later date falling on the same weekday
					// replaces the earlier one in the map.
					map.put(cal.get(Calendar.DAY_OF_WEEK), record);

					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return map;
	}
}
