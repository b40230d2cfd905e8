/*
 * Keeps a local SQLite cache of weather rows (current readings, hourly forecasts and daily
 * summaries) in one table keyed by a unique timestamp, and turns rows back into WeatherEntry
 * objects. The constructor builds an open helper with this object as its callback, so onCreate or
 * onUpgrade runs when the file is first opened. The write methods use replace-on-conflict, so a
 * row with an existing time takes the old row's place; insertInterpolated first fills hourly gaps
 * in the caller's list. The read methods pick one row near now, a run of hourly rows, or fold each
 * calendar date into one summary. The delete methods prune rows by time window or city, and close
 * releases the helper.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.ArrayMap;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * Acting as the helper's callback keeps schema creation, upgrades and every query in one object;
 * closing this object closes the helper that all methods share.
 */
public class WeatherDatabase extends SupportSQLiteOpenHelper.Callback implements AutoCloseable {

    /**
     * Single open helper used by every method below; it opens the database file on the first
     * getReadableDatabase or getWritableDatabase call, so construction itself touches no data.
     */
    public SupportSQLiteOpenHelper database;

    public WeatherDatabase(Context context) {
        // Schema version 3: a new install gets onCreate, and a file holding a lower version gets
        // onUpgrade with that old number.
        super(3);

        // Checked before the builder so a null context fails with this message rather than inside
        // the configuration code.
        if (context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }

        // The name selects the database file, and noBackupDirectory(false) keeps it in the regular
        // databases directory.
        SupportSQLiteOpenHelper.Configuration params =
            SupportSQLiteOpenHelper.Configuration.builder(context)
                .name("weather.db").callback(this).noBackupDirectory(false).build();

        database = new FrameworkSQLiteOpenHelperFactory().create(params);

        // Write-ahead logging lets readers keep seeing committed data while a transaction from
        // insertAll, saveWithSunTimes or insertInterpolated is still open.
        database.setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onCreate(SupportSQLiteDatabase db) {
        // Builds the complete version-3 schema at once, so a fresh install never passes through
        // onUpgrade; any column onUpgrade adds must also appear here. _id, as INTEGER PRIMARY KEY,
        // is the rowid, and the UNIQUE ON CONFLICT REPLACE on time means inserting a second row
        // with an equal timestamp deletes the first, whatever its type or city.
        db.execSQL(
            "CREATE TABLE weather (" +
                "_id INTEGER PRIMARY KEY, " +
                "time INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE, " +
                "year INTEGER NOT NULL, " +
                "week INTEGER NOT NULL, " +
                "month INTEGER NOT NULL, " +
                "day INTEGER NOT NULL, " +
                "hour INTEGER NOT NULL, " +
                "minute INTEGER NOT NULL, " +
                "type TEXT NOT NULL, " +
                "city_id INTEGER, " +
                "city_name TEXT NOT NULL, " +
                "location_latitude REAL, " +
                "location_longitude REAL," +
                "temperature_current REAL NOT NULL," +
                "temperature_min REAL NOT NULL," +
                "temperature_max REAL NOT NULL," +
                "humidity INTEGER ," +
                "weather INTEGER NOT NULL, " +
                "condition_id INTEGER ," +
                "condition_main TEXT ," +
                "condition_description TEXT NOT NULL ," +
                "clouds_all INTEGER ," +
                "wind_speed REAL, " +
                "wind_deg REAL," +
                "precip_rain_value REAL," +
                "precip_rain_unit TEXT," +
                "precip_rain_probability INTEGER," +
                "precip_snow_value REAL," +
                "precip_snow_unit TEXT," +
                "precip_snow_probability INTEGER, " +
                "sun_rise INTEGER, " +
                "sun_set INTEGER, " +
                "uv_index INTEGER" +
                ")"
        );

        // The index leads with type and then time, which matches the type IN (...) AND time range
        // filters used by the read queries.
        db.execSQL(
            "CREATE INDEX weather_ix_1 ON weather (type, time, year, week, month, day)"
        );
    }

    @Override
    public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {

        // version 1 also needs the columns added for version 2, hence the fall-through
        switch (oldVersion) {
            case 1 : {
                // The added columns are nullable with no default, so rows written before the
                // upgrade hold NULL in them.
                db.execSQL("ALTER TABLE weather ADD COLUMN precip_rain_value REAL");
                db.execSQL("ALTER TABLE weather ADD COLUMN precip_rain_unit TEXT");
                db.execSQL("ALTER TABLE weather ADD COLUMN precip_rain_probability INTEGER");
                db.execSQL("ALTER TABLE weather ADD COLUMN precip_snow_value REAL");
                db.execSQL("ALTER TABLE weather ADD COLUMN precip_snow_unit TEXT");
                db.execSQL("ALTER TABLE weather ADD COLUMN precip_snow_probability INTEGER");
            }
            // A version-2 table lacks only the sun and UV columns; an oldVersion other than 1 or 2
            // matches no case and leaves the table unchanged.
            case 2 : {
                db.execSQL("ALTER TABLE weather ADD COLUMN sun_rise INTEGER");
                db.execSQL("ALTER TABLE weather ADD COLUMN sun_set INTEGER");
                db.execSQL("ALTER TABLE weather ADD COLUMN uv_index INTEGER");
            }
        }
    }

    /**
     * Deletes every row timed before offset or at or after two hours from now, so only rows in the
     * half-open range [offset, limit) survive. Example: at 14:30, rows at 16:30 or later are
     * removed together with those older than offset.
     */
    public void deleteStale() {

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, 2);
        // The upper bound is read while the calendar still holds now plus two hours, before the
        // field resets below change it.
        long limit = calendar.getTimeInMillis();
        // back to now, so the window starts at today's midnight even within two hours of the next
        calendar.add(Calendar.HOUR_OF_DAY, -2);

        LayoutUtils.resetFields(calendar, Calendar.HOUR_OF_DAY, Calendar.HOUR_OF_DAY,
            Calendar.MINUTE, Calendar.MINUTE);

        // Seconds and milliseconds are lowered to their minimum so the lower bound carries no
        // sub-minute remainder from the current time.
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));

        long offset = calendar.getTimeInMillis();

        // Getting the writable database may open, create or upgrade the file if no earlier call
        // has done so.
        SupportSQLiteDatabase db = database.getWritableDatabase();

        db.delete(
            "weather", "time< ? OR time>= ? ", new String[] { String.valueOf(offset), String.valueOf(limit) }
        );
    }

    /**
     * Keeps only the rows whose city_id equals cityId and deletes all others. Rows with a NULL
     * city_id are kept, because NULL <> ? is never true in SQLite. A null cityId is sent as the
     * text "null" by String.valueOf.
     */
    public void deleteByCityId(Long cityId) {

        SupportSQLiteDatabase db = database.getWritableDatabase();

        db.delete("weather", "city_id <> ? ", new String[] { String.valueOf(cityId) });
    }

    @Override
    public synchronized void close() {
        database.close();
    }

    /**
     * city_name is NOT NULL, so every row whose name is not exactly cityName, compared as
     * case-sensitive text, is deleted; a null argument becomes the text "null".
     */
    public void deleteByCityName(String cityName) {

        SupportSQLiteDatabase db = database.getWritableDatabase();

        db.delete("weather", "city_name <> ? ", new String[] { String.valueOf(cityName) });
    }

    /**
     * Returns one row near now, or null: first the best CURRENT or FORECAST row timed from 15
     * minutes ago to 45 minutes ahead, otherwise the earliest FORECAST row at or before four hours
     * ahead, otherwise null.
     */
    public WeatherEntry getCurrentWeather() {

        WeatherEntry current = null;

        SupportSQLiteDatabase db = database.getReadableDatabase();

        // The clock is read once so both queries share the same reference time.
        long time = System.currentTimeMillis();

        SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("weather");
        // Both bounds are inclusive. Example: at 12:00 the window runs from 11:45 to 12:45; 45 *
        // 60 * 1000 is 2,700,000, well inside int range.
        builder.selection("type IN (?, ?) AND time <= ? AND time >= ?", new String[] {
            WeatherEntry.EntryType.CURRENT.name(),
            WeatherEntry.EntryType.FORECAST.name(),
            String.valueOf(time + 45 * 60 * 1000),
            String.valueOf(time - 15 * 60 * 1000)
        });
        // type holds the enum name, so ascending order compares text and CURRENT sorts before
        // FORECAST: a CURRENT row in the window always wins, and within one type the latest time
        // wins.
        builder.orderBy("type ASC, time DESC");
        builder.limit("1");
        SupportSQLiteQuery query = builder.create();

        Cursor cursor = db.query(query);

        // On an empty result moveToFirst leaves the cursor off the first row, which is what the
        // isFirst test detects.
        cursor.moveToFirst();

        if (!cursor.isFirst()) {

            cursor.close();

            // The fallback has no lower bound and sorts ascending, so it yields the oldest
            // FORECAST row still stored up to now plus 14,400,000 ms, not the row closest to now.
            SupportSQLiteQueryBuilder fallback = SupportSQLiteQueryBuilder.builder("weather");
            fallback.selection("type = ? AND time <= ?", new String[] {
                WeatherEntry.EntryType.FORECAST.name(),
                String.valueOf(time + 4 * 60 * 60 * 1000)
            });
            fallback.orderBy("time ASC");
            fallback.limit("1");
            query = fallback.create();

            // The first cursor was closed above, so only this cursor remains to be closed at the
            // end.
            cursor = db.query(query);

            cursor.moveToFirst();
        }

        // An empty cursor is after its last row once moveToFirst fails, so current stays null when
        // neither query matched.
        if (!cursor.isAfterLast()) {

            int idIndex = cursor.getColumnIndex("_id");
            int timeIndex = cursor.getColumnIndex("time");
            int yearIndex = cursor.getColumnIndex("year");
            int weekIndex = cursor.getColumnIndex("week");
            int monthIndex = cursor.getColumnIndex("month");
            int dayIndex = cursor.getColumnIndex("day");
            int hourIndex = cursor.getColumnIndex("hour");
            int minuteIndex = cursor.getColumnIndex("minute");
            int typeIndex = cursor.getColumnIndex("type");
            int cityIdIndex = cursor.getColumnIndex("city_id");
            int cityNameIndex = cursor.getColumnIndex("city_name");
            int locationLatitudeIndex = cursor.getColumnIndex("location_latitude");
            int locationLongitudeIndex = cursor.getColumnIndex("location_longitude");
            int temperatureCurrentIndex = cursor.getColumnIndex("temperature_current");
            int temperatureMinIndex = cursor.getColumnIndex("temperature_min");
            int temperatureMaxIndex = cursor.getColumnIndex("temperature_max");
            int humidityIndex = cursor.getColumnIndex("humidity");
            int weatherIndex = cursor.getColumnIndex("weather");
            int conditionIdIndex = cursor.getColumnIndex("condition_id");
            int conditionMainIndex = cursor.getColumnIndex("condition_main");
            int conditionDescriptionIndex = cursor.getColumnIndex("condition_description");
            int cloudsAllIndex = cursor.getColumnIndex("clouds_all");
            int windSpeedIndex = cursor.getColumnIndex("wind_speed");
            int windDegIndex = cursor.getColumnIndex("wind_deg");
            int rainValueIndex = cursor.getColumnIndex("precip_rain_value");
            int rainUnitIndex = cursor.getColumnIndex("precip_rain_unit");
            int rainProbabilityIndex = cursor.getColumnIndex("precip_rain_probability");
            int snowValueIndex = cursor.getColumnIndex("precip_snow_value");
            int snowUnitIndex = cursor.getColumnIndex("precip_snow_unit");
            int snowProbabilityIndex = cursor.getColumnIndex("precip_snow_probability");
            int sunRiseIndex = cursor.getColumnIndex("sun_rise");
            int sunSetIndex = cursor.getColumnIndex("sun_set");
            int uvIndexIndex = cursor.getColumnIndex("uv_index");

            // Values are passed by position, so this argument order must match the WeatherEntry
            // constructor's parameter order; the weather column is narrowed to a byte, keeping its
            // low eight bits, and an unknown type text makes valueOf throw
            // IllegalArgumentException.
            current = new WeatherEntry(
                cursor.getLong(idIndex),
                cursor.getLong(timeIndex),
                cursor.getInt(yearIndex),
                cursor.getInt(weekIndex),
                cursor.getInt(monthIndex),
                cursor.getInt(dayIndex),
                cursor.getInt(hourIndex),
                cursor.getInt(minuteIndex),
                WeatherEntry.EntryType.valueOf(cursor.getString(typeIndex)),
                cursor.getLong(cityIdIndex),
                cursor.getString(cityNameIndex),
                cursor.getDouble(locationLatitudeIndex),
                cursor.getDouble(locationLongitudeIndex),
                cursor.getFloat(temperatureCurrentIndex),
                cursor.getFloat(temperatureMinIndex),
                cursor.getFloat(temperatureMaxIndex),
                cursor.getInt(humidityIndex),
                (byte)cursor.getInt(weatherIndex),
                cursor.getInt(conditionIdIndex),
                cursor.getString(conditionMainIndex),
                cursor.getString(conditionDescriptionIndex),
                cursor.getInt(cloudsAllIndex),
                cursor.getFloat(windSpeedIndex),
                cursor.getFloat(windDegIndex),
                cursor.getFloat(rainValueIndex),
                cursor.getString(rainUnitIndex),
                cursor.getInt(rainProbabilityIndex),
                cursor.getFloat(snowValueIndex),
                cursor.getString(snowUnitIndex),
                cursor.getInt(snowProbabilityIndex),
                cursor.getLong(sunRiseIndex),
                cursor.getLong(sunSetIndex),
                cursor.getInt(uvIndexIndex)
            );
        }

        // Closed on every path that returns; a found row has already been copied into current.
        cursor.close();

        return current;
    }

    /**
     * Folds FORECAST and DAILY rows from the start of today up to five days later into one
     * WeatherEntry per calendar date, in ascending time order. Each summary carries the group's
     * lowest min and highest max temperature, a morning and an afternoon weather id, the most
     * frequent description and a morning/afternoon description pair; its other fields are zero,
     * empty or null.
     */
    public List<WeatherEntry> getDailyForecasts() {

        List<WeatherEntry> forecasts = new ArrayList<>();

        SupportSQLiteDatabase db = database.getReadableDatabase();

        Calendar calendar = GregorianCalendar.getInstance();

        LayoutUtils.resetFields(calendar, Calendar.HOUR_OF_DAY, Calendar.HOUR_OF_DAY,
            Calendar.MINUTE, Calendar.MINUTE);

        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));

        long start = calendar.getTimeInMillis();

        // Adding five DATE units steps by calendar days, so end keeps the same wall-clock time
        // five days on even across a month end or a daylight-saving change.
        calendar.add(Calendar.DATE, 5);

        long end = calendar.getTimeInMillis();

        SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("weather");
        builder.selection("type IN (?, ?) AND time >= ? AND time< ?", new String[] {
            WeatherEntry.EntryType.FORECAST.name(),
            WeatherEntry.EntryType.DAILY.name(),
            String.valueOf(start),
            String.valueOf(end)
        });
        // Ascending time keeps each date's rows contiguous, which the loop relies on, since it
        // closes a group whenever the day of month changes.
        builder.orderBy("time ASC");
        SupportSQLiteQuery query = builder.create();

        Cursor cursor = db.query(query);

        cursor.moveToFirst();

        // The first row seeds the first group: its time becomes startTime, its min and max the
        // running extremes, its weather id fills both slots, and its description is counted once.
        if (!cursor.isAfterLast()) {

            int timeIndex = cursor.getColumnIndex("time");
            int typeIndex = cursor.getColumnIndex("type");
            int minTemperatureIndex = cursor.getColumnIndex("temperature_min");
            int maxTemperatureIndex = cursor.getColumnIndex("temperature_max");
            int weatherIndex = cursor.getColumnIndex("weather");
            int descriptionIndex = cursor.getColumnIndex("condition_description");

            WeatherEntry.EntryType type = WeatherEntry.EntryType.valueOf(cursor.getString(typeIndex));

            long time = cursor.getLong(timeIndex);

            calendar.setTimeInMillis(time);

            // Only the day of month is compared; within a five-day window consecutive rows with
            // the same day number always fall on the same date.
            int date = calendar.get(Calendar.DATE);

            long startTime = calendar.getTimeInMillis();

            float minTemperature = cursor.getFloat(minTemperatureIndex);
            float maxTemperature = cursor.getFloat(maxTemperatureIndex);

            byte weatherAm = (byte) cursor.getInt(weatherIndex);

            int hour = calendar.get(Calendar.HOUR_OF_DAY);

            // Occurrence counts feed the most-frequent choice; conditionWeatherIds keeps, for each
            // description, the weather id of the latest row that had it, because later puts
            // overwrite earlier ones.
            Map<String, Integer> conditionOccurrences = new ArrayMap<>();
            Map<String, Byte> conditionWeatherIds = new ArrayMap<>();

            String conditionAm = cursor.getString(descriptionIndex);

            conditionOccurrences.put(conditionAm, 1);
            conditionWeatherIds.put(conditionAm, weatherAm);

            byte weather2 = weatherAm;
            String conditionPm = conditionAm;

            // Each pass advances one row. A row on the same date is folded into the open group,
            // while a new date or the end of the cursor emits the group and, if a row remains,
            // opens the next group from it. The break at the bottom is reached only after the
            // final group has been emitted.
            for (; ; ) {

                cursor.moveToNext();

                int dayMonth;

                if (!cursor.isAfterLast()) {

                    time = cursor.getLong(timeIndex);

                    calendar.setTimeInMillis(time);

                    dayMonth = calendar.get(Calendar.DATE);

                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                } else {
                    // Past the end there is no row to read, so the old date is kept; the
                    // isAfterLast test below still sends control to the emit branch.
                    dayMonth = date;
                }

                if (!cursor.isAfterLast() && dayMonth == date) {

                    // type keeps the value parsed here, which is the type the summary is built
                    // with when the group closes.
                    type = WeatherEntry.EntryType.valueOf(cursor.getString(typeIndex));

                    // The query selects only FORECAST and DAILY rows, so the CURRENT case only
                    // completes the switch.
                    switch (type) {

                        // A DAILY row fills both slots: after this case the morning and afternoon
                        // descriptions and both weather ids all equal this row's.
                        case DAILY: {

                            conditionPm = cursor.getString(descriptionIndex);

                            Integer occurrences = conditionOccurrences.get(conditionPm);
                            occurrences = occurrences == null ? 1 : occurrences + 1;

                            conditionOccurrences.put(conditionPm, occurrences);

                            weatherAm = (byte) cursor.getInt(weatherIndex);

                            conditionWeatherIds.put(conditionPm, weatherAm);

                            float min = cursor.getFloat(minTemperatureIndex);
                            float max = cursor.getFloat(maxTemperatureIndex);

                            if (min < minTemperature) {
                                minTemperature = min;
                            }

                            if (max > maxTemperature) {
                                maxTemperature = max;
                            }

                            conditionAm = conditionPm;
                            weather2 = weatherAm;

                            break;
                        }

                        case FORECAST: {

                            // up to 7 o'clock only the start time moves; 8-10 is the morning,
                            // 11-15 the afternoon, 16-20 counts towards the average only
                            if (hour <= 7) {

                                startTime = time;

                            } else if (hour <= 8) {

                                conditionAm = cursor.getString(descriptionIndex);

                                Integer occurrences = conditionOccurrences.get(conditionAm);
                                occurrences = occurrences == null ? 1 : occurrences + 1;

                                conditionOccurrences.put(conditionAm, occurrences);

                                weatherAm = (byte) cursor.getInt(weatherIndex);

                                conditionWeatherIds.put(conditionAm, weatherAm);

                                // Setting weather2 here too means a date with morning rows but no
                                // later afternoon row reports the morning id in both slots.
                                weather2 = weatherAm;

                            } else if (hour > 10) {

                                if (hour <= 15) {

                                    conditionPm = cursor.getString(descriptionIndex);

                                    Integer occurrences = conditionOccurrences.get(conditionPm);
                                    occurrences = occurrences == null ? 1 : occurrences + 1;

                                    conditionOccurrences.put(conditionPm, occurrences);

                                    // An afternoon row changes only weather2, leaving weatherAm at
                                    // the morning id.
                                    weather2 = (byte) cursor.getInt(weatherIndex);

                                    conditionWeatherIds.put(conditionPm, weather2);

                                } else if (hour <= 20) {

                                    // Evening rows change neither slot; their description and id
                                    // only enter the maps, where they can still decide the most
                                    // frequent condition.
                                    String condition = cursor.getString(descriptionIndex);

                                    Integer occurrences = conditionOccurrences.get(condition);
                                    occurrences = occurrences == null ? 1 : occurrences + 1;

                                    conditionOccurrences.put(condition, occurrences);
                                    conditionWeatherIds.put(condition, (byte) cursor.getInt(weatherIndex));
                                }

                            } else {

                                conditionAm = cursor.getString(descriptionIndex);

                                Integer occurrences = conditionOccurrences.get(conditionAm);
                                occurrences = occurrences == null ? 1 : occurrences + 1;

                                conditionOccurrences.put(conditionAm, occurrences);

                                weatherAm = (byte) cursor.getInt(weatherIndex);

                                conditionWeatherIds.put(conditionAm, weatherAm);

                                weather2 = weatherAm;
                            }

                            // Min and max are widened by every FORECAST row of the date, including
                            // rows up to 07:00 and after 20:00 that change nothing else.
                            float min = cursor.getFloat(minTemperatureIndex);
                            float max = cursor.getFloat(maxTemperatureIndex);

                            if (min < minTemperature) {
                                minTemperature = min;
                            }

                            if (max > maxTemperature) {
                                maxTemperature = max;
                            }

                            break;
                        }

                        case CURRENT: {
                            break;
                        }
                    }
                } else {

                    // The summary gets startTime, the current type, the running min and max and
                    // the morning weather id; every other field is zero, an empty string or null.
                    WeatherEntry forecast = new WeatherEntry(0, startTime, 0, 0, 0, 0, 0, 0,
                        type, 0, "", 0.0, 0.0, 0.00f, minTemperature, maxTemperature, 0,
                        weatherAm, 0, "", null, 0, 0.0f, 0.0f, 0.0f, null, 0, 0.0f, null, 0, 0, 0, 0);

                    forecast.setWeather2Id(weather2);

                    // The map is empty only for a group after the first that received no further
                    // rows, because opening a group clears the maps without counting the row that
                    // opened it; the summary then falls back to that row's description and id.
                    if (!conditionOccurrences.isEmpty()) {

                        int maxOccurrences = 0;

                        String maxOccurredCondition = "";

                        // The strict > keeps the first key reaching the highest count, so among
                        // tied descriptions the one the map yields first wins. Example: counts
                        // {clear: 3, rain: 1} choose clear.
                        for (Map.Entry<String, Integer> entry : conditionOccurrences.entrySet()) {

                            if (entry.getValue() > maxOccurrences) {

                                maxOccurrences = entry.getValue();
                                maxOccurredCondition = entry.getKey();
                            }
                        }

                        forecast.conditionDescriptionAverage = maxOccurredCondition;
                        // Both maps are filled with the same keys, so this lookup returns the
                        // weather id last stored for the chosen description.
                        forecast.setWeatherAvgId(conditionWeatherIds.get(maxOccurredCondition));
                    } else {
                        forecast.conditionDescriptionAverage = conditionAm;
                        forecast.setWeatherAvgId(weatherAm);
                    }

                    // The pair is the morning text, followed by the afternoon text only when that
                    // is non-empty and differs; a date whose slots share one description shows it
                    // once.
                    StringBuilder condition2 = LayoutUtils.newBuilder(conditionAm)
                        .append(!conditionPm.isEmpty() && !conditionAm.equals(conditionPm)? LayoutUtils.
                            concat(", ", conditionPm): "");

                    forecast.conditionDescriptionAmPm = condition2.toString();

                    forecasts.add(forecast);

                    // The row that ended the group opens the next one: its time becomes startTime
                    // and its min, max, weather id and description seed both slots, without
                    // passing through the hour buckets.
                    if (!cursor.isAfterLast()) {

                        date = dayMonth;

                        startTime = time;

                        minTemperature = cursor.getFloat(minTemperatureIndex);
                        maxTemperature = cursor.getFloat(maxTemperatureIndex);

                        weatherAm = (byte) cursor.getInt(weatherIndex);

                        conditionOccurrences.clear();
                        conditionWeatherIds.clear();

                        conditionPm = cursor.getString(descriptionIndex);

                        weather2 = weatherAm;

                        conditionAm = conditionPm;
                    }
                }

                if (cursor.isAfterLast()) {
                    break;
                }
            }
        }

        cursor.close();

        return forecasts;
    }

    /**
     * Returns up to hours rows of type CURRENT or FORECAST timed from time to time plus hours
     * hours, both ends inclusive. Sorting by type lists any CURRENT rows before all FORECAST rows,
     * each part by ascending time; the limit counts rows, so gaps in the data yield fewer entries.
     * hours * 60 * 60 * 1000 is computed in int, so hours above 596 wrap the upper bound, and
     * hours = 0 gives LIMIT 0 and an empty list.
     */
    public List<WeatherEntry> getHourlyForecasts(long time, int hours) {

        List<WeatherEntry> forecasts = new ArrayList<>();

        SupportSQLiteDatabase db = database.getReadableDatabase();

        SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("weather");
        builder.selection("type IN (?, ?) AND time <= ? AND time >= ?", new String[] {
            WeatherEntry.EntryType.CURRENT.toString(),
            WeatherEntry.EntryType.FORECAST.toString(),
            String.valueOf(time + hours * 60 * 60 * 1000),
            String.valueOf(time)
        });
        builder.orderBy("type ASC, time ASC");
        builder.limit(String.valueOf(hours));
        SupportSQLiteQuery query = builder.create();

        Cursor cursor = db.query(query);

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {

            int idIndex = cursor.getColumnIndex("_id");
            int timeIndex = cursor.getColumnIndex("time");
            int yearIndex = cursor.getColumnIndex("year");
            int weekIndex = cursor.getColumnIndex("week");
            int monthIndex = cursor.getColumnIndex("month");
            int dayIndex = cursor.getColumnIndex("day");
            int hourIndex = cursor.getColumnIndex("hour");
            int minuteIndex = cursor.getColumnIndex("minute");
            int typeIndex = cursor.getColumnIndex("type");
            int cityIdIndex = cursor.getColumnIndex("city_id");
            int cityNameIndex = cursor.getColumnIndex("city_name");
            int locationLatitudeIndex = cursor.getColumnIndex("location_latitude");
            int locationLongitudeIndex = cursor.getColumnIndex("location_longitude");
            int temperatureCurrentIndex = cursor.getColumnIndex("temperature_current");
            int temperatureMinIndex = cursor.getColumnIndex("temperature_min");
            int temperatureMaxIndex = cursor.getColumnIndex("temperature_max");
            int humidityIndex = cursor.getColumnIndex("humidity");
            int weatherIndex = cursor.getColumnIndex("weather");
            int conditionIdIndex = cursor.getColumnIndex("condition_id");
            int conditionMainIndex = cursor.getColumnIndex("condition_main");
            int conditionDescriptionIndex = cursor.getColumnIndex("condition_description");
            int cloudsAllIndex = cursor.getColumnIndex("clouds_all");
            int windSpeedIndex = cursor.getColumnIndex("wind_speed");
            int windDegIndex = cursor.getColumnIndex("wind_deg");
            int rainValueIndex = cursor.getColumnIndex("precip_rain_value");
            int rainUnitIndex = cursor.getColumnIndex("precip_rain_unit");
            int rainProbabilityIndex = cursor.getColumnIndex("precip_rain_probability");
            int snowValueIndex = cursor.getColumnIndex("precip_snow_value");
            int snowUnitIndex = cursor.getColumnIndex("precip_snow_unit");
            int snowProbabilityIndex = cursor.getColumnIndex("precip_snow_probability");
            int sunRiseIndex = cursor.getColumnIndex("sun_rise");
            int sunSetIndex = cursor.getColumnIndex("sun_set");
            int uvIndexIndex = cursor.getColumnIndex("uv_index");

            // A do-while is used because the check above guarantees at least one row; each pass
            // copies one row in constructor parameter order.
            do {

                forecasts.add(new WeatherEntry(
                    cursor.getLong(idIndex),
                    cursor.getLong(timeIndex),
                    cursor.getInt(yearIndex),
                    cursor.getInt(weekIndex),
                    cursor.getInt(monthIndex),
                    cursor.getInt(dayIndex),
                    cursor.getInt(hourIndex),
                    cursor.getInt(minuteIndex),
                    WeatherEntry.EntryType.valueOf(cursor.getString(typeIndex)),
                    cursor.getLong(cityIdIndex),
                    cursor.getString(cityNameIndex),
                    cursor.getDouble(locationLatitudeIndex),
                    cursor.getDouble(locationLongitudeIndex),
                    cursor.getFloat(temperatureCurrentIndex),
                    cursor.getFloat(temperatureMinIndex),
                    cursor.getFloat(temperatureMaxIndex),
                    cursor.getInt(humidityIndex),
                    (byte) cursor.getInt(weatherIndex),
                    cursor.getInt(conditionIdIndex),
                    cursor.getString(conditionMainIndex),
                    cursor.getString(conditionDescriptionIndex),
                    cursor.getInt(cloudsAllIndex),
                    cursor.getFloat(windSpeedIndex),
                    cursor.getFloat(windDegIndex),
                    cursor.getFloat(rainValueIndex),
                    cursor.getString(rainUnitIndex),
                    cursor.getInt(rainProbabilityIndex),
                    cursor.getFloat(snowValueIndex),
                    cursor.getString(snowUnitIndex),
                    cursor.getInt(snowProbabilityIndex),
                    cursor.getLong(sunRiseIndex),
                    cursor.getLong(sunSetIndex),
                    cursor.getInt(uvIndexIndex)
                ));

                cursor.moveToNext();

            } while (!cursor.isAfterLast());
        }

        cursor.close();

        return forecasts;
    }

    /**
     * Returns the rowid of the inserted row, or -1 on failure. With CONFLICT_REPLACE a row that
     * shares the time or the _id is deleted first, so the returned id is that of the new row.
     */
    public long insertRecord(WeatherEntry entry) {

        SupportSQLiteDatabase db = database.getWritableDatabase();

        ContentValues values = new ContentValues();

        // An id of 0 marks an unsaved entry: _id is left out and SQLite assigns the next rowid,
        // while a non-zero id writes to that exact row.
        if (entry.getId() != 0) {
            values.put("_id", entry.getId());
        }

        values.put("time", entry.getTime());
        values.put("year", entry.getYear());
        values.put("week", entry.getWeek());
        values.put("month", entry.getMonth());
        values.put("day", entry.getDay());
        values.put("hour", entry.getHour());
        values.put("minute", entry.getMinute());
        values.put("type", entry.getType().name());
        values.put("city_id", entry.getCityId());
        values.put("city_name", entry.getCityName());
        values.put("location_latitude", entry.getLocationLatitude());
        values.put("location_longitude", entry.getLocationLongitude());
        values.put("temperature_current", entry.getTemperatureCurrent());
        values.put("temperature_min", entry.getTemperatureMin());
        values.put("temperature_max", entry.getTemperatureMax());
        values.put("humidity", entry.getHumidity());
        values.put("weather", entry.getWeatherId());
        values.put("condition_id", entry.getConditionId());
        values.put("condition_main", entry.getConditionMain());
        values.put("condition_description", entry.getConditionDescription());
        values.put("clouds_all", entry.getCloudsAll());
        values.put("wind_speed", entry.getWindSpeed());
        values.put("wind_deg", entry.getWindDeg());
        values.put("precip_rain_value", entry.getRainValue());
        values.put("precip_rain_unit", entry.getRainUnit());
        // The probabilities go in as float values into INTEGER columns; integer affinity stores a
        // whole-valued float such as 40.0 as the integer 40.
        values.put("precip_rain_probability", (float) entry.getRainProbability());
        values.put("precip_snow_value", entry.getSnowValue());
        values.put("precip_snow_unit", entry.getSnowUnit());
        values.put("precip_snow_probability", (float) entry.getSnowProbability());
        values.put("sun_rise", entry.getSunRise());
        values.put("sun_set", entry.getSunSet());
        values.put("uv_index", entry.getUvIndex());

        return db.insert(
            "weather", SQLiteDatabase.CONFLICT_REPLACE,
            values);
    }

    /**
     * Inserts all entries in one transaction and, after each insert, copies that entry's sunrise
     * and sunset onto every CURRENT and FORECAST row with the same month and day, in any year,
     * including the row just inserted. A later entry for the same date overwrites what an earlier
     * one wrote. If any statement throws, setTransactionSuccessful is skipped and endTransaction
     * rolls back the whole batch.
     */
    public void saveWithSunTimes(ArrayList<WeatherEntry> entries) {

        SupportSQLiteDatabase db = database.getWritableDatabase();

        try {

            // Non-exclusive mode takes the write lock at the start; with write-ahead logging,
            // readers still see the last committed data until the commit.
            db.beginTransactionNonExclusive();

            // One ContentValues is reused; each entry puts every key again and _id is never put,
            // so no value from a previous entry reaches the next insert.
            ContentValues values = new ContentValues();

            for (WeatherEntry entry : entries) {

                values.put("time", entry.getTime());
                values.put("year", entry.getYear());
                values.put("week", entry.getWeek());
                values.put("month", entry.getMonth());
                values.put("day", entry.getDay());
                values.put("hour", entry.getHour());
                values.put("minute", entry.getMinute());
                values.put("type", entry.getType().name());
                values.put("city_id", entry.getCityId());
                values.put("city_name", entry.getCityName());
                values.put("location_latitude", entry.getLocationLatitude());
                values.put("location_longitude", entry.getLocationLongitude());
                values.put("temperature_current", entry.getTemperatureCurrent());
                values.put("temperature_min", entry.getTemperatureMin());
                values.put("temperature_max", entry.getTemperatureMax());
                values.put("humidity", entry.getHumidity());
                values.put("weather", entry.getWeatherId());
                values.put("condition_id", entry.getConditionId());
                values.put("condition_main", entry.getConditionMain());
                values.put("condition_description", entry.getConditionDescription());
                values.put("clouds_all", entry.getCloudsAll());
                values.put("wind_speed", entry.getWindSpeed());
                values.put("wind_deg", entry.getWindDeg());
                values.put("precip_rain_value", entry.getRainValue());
                values.put("precip_rain_unit", entry.getRainUnit());
                values.put("precip_rain_probability", (float) entry.getRainProbability());
                values.put("precip_snow_value", entry.getSnowValue());
                values.put("precip_snow_unit", entry.getSnowUnit());
                values.put("precip_snow_probability", (float) entry.getSnowProbability());
                values.put("sun_rise", entry.getSunRise());
                values.put("sun_set", entry.getSunSet());
                values.put("uv_index", entry.getUvIndex());

                // The entry's id becomes its new rowid, or -1 if the insert failed.
                entry.setId(db.insert(
                    "weather", SQLiteDatabase.CONFLICT_REPLACE,
                    values));

                ContentValues sunTimes = new ContentValues();

                sunTimes.put("sun_rise", entry.getSunRise());
                sunTimes.put("sun_set", entry.getSunSet());

                // Matching uses the entry's own month and day fields, so they must follow the same
                // numbering as stored rows; insertInterpolated stores Calendar.MONTH + 1.
                db.update("weather", SQLiteDatabase.CONFLICT_REPLACE, sunTimes,
                    "type IN (?, ?) AND month = ? AND day = ?",
                    new String[] {
                        WeatherEntry.EntryType.CURRENT.toString(),
                        WeatherEntry.EntryType.FORECAST.toString(),
                        String.valueOf(entry.getMonth()),
                        String.valueOf(entry.getDay())
                    });
            }

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same insertion loop as saveWithSunTimes without the sun-time update: all rows commit
     * together or none do, and each entry gets its rowid, or -1 on failure.
     */
    public void insertAll(List<WeatherEntry> entries) {

        SupportSQLiteDatabase db = database.getWritableDatabase();

        try {

            db.beginTransactionNonExclusive();

            ContentValues values = new ContentValues();

            for (WeatherEntry entry : entries) {

                values.put("time", entry.getTime());
                values.put("year", entry.getYear());
                values.put("week", entry.getWeek());
                values.put("month", entry.getMonth());
                values.put("day", entry.getDay());
                values.put("hour", entry.getHour());
                values.put("minute", entry.getMinute());
                values.put("type", entry.getType().name());
                values.put("city_id", entry.getCityId());
                values.put("city_name", entry.getCityName());
                values.put("location_latitude", entry.getLocationLatitude());
                values.put("location_longitude", entry.getLocationLongitude());
                values.put("temperature_current", entry.getTemperatureCurrent());
                values.put("temperature_min", entry.getTemperatureMin());
                values.put("temperature_max", entry.getTemperatureMax());
                values.put("humidity", entry.getHumidity());
                values.put("weather", entry.getWeatherId());
                values.put("condition_id", entry.getConditionId());
                values.put("condition_main", entry.getConditionMain());
                values.put("condition_description", entry.getConditionDescription());
                values.put("clouds_all", entry.getCloudsAll());
                values.put("wind_speed", entry.getWindSpeed());
                values.put("wind_deg", entry.getWindDeg());
                values.put("precip_rain_value", entry.getRainValue());
                values.put("precip_rain_unit", entry.getRainUnit());
                values.put("precip_rain_probability", (float) entry.getRainProbability());
                values.put("precip_snow_value", entry.getSnowValue());
                values.put("precip_snow_unit", entry.getSnowUnit());
                values.put("precip_snow_probability", (float) entry.getSnowProbability());
                values.put("sun_rise", entry.getSunRise());
                values.put("sun_set", entry.getSunSet());
                values.put("uv_index", entry.getUvIndex());

                entry.setId(db.insert(
                    "weather", SQLiteDatabase.CONFLICT_REPLACE,
                    values));
            }

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    /**
     * For each entry, sets sun_rise and sun_set on all CURRENT and FORECAST rows sharing its month
     * and day, in any year; DAILY rows are untouched. Nothing is inserted, and a date with no
     * matching rows changes nothing.
     */
    public void updateSunTimes(List<WeatherEntry> entries) {

        SupportSQLiteDatabase db = database.getWritableDatabase();

        try {

            db.beginTransactionNonExclusive();

            for (WeatherEntry entry : entries) {

                ContentValues values = new ContentValues();

                values.put("sun_rise", entry.getSunRise());
                values.put("sun_set", entry.getSunSet());

                db.update("weather", SQLiteDatabase.CONFLICT_REPLACE, values,
                    "type IN (?, ?) AND month = ? AND day = ?",
                    new String[] {
                        WeatherEntry.EntryType.CURRENT.toString(),
                        WeatherEntry.EntryType.FORECAST.toString(),
                        String.valueOf(entry.getMonth()),
                        String.valueOf(entry.getDay())
                    });
            }

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Moves v1 toward v2 by step/count of their difference and rounds to two decimals. Example: v1
     * = 10, v2 = 14, step = 1, count = 4 gives 10 + 0.25 * 4 = 11.0; with v1 = 14 and v2 = 10 the
     * same step gives 13.0. Equal inputs skip the arithmetic and are only rounded.
     */
    public static float interpolate(float v1, float v2, int step, long count) {

        if (Float.compare(v1, v2) != 0) {

            if (Float.compare(v1, v2) < 0) {
                v1 = v1 + (float) step / count * (v2 - v1);
            } else {
                v1 = v1 - (float) step / count * (v1 - v2);
            }
        }

        // Rounds at the second decimal: 12.3456 times 100 is 1234.56, which rounds to 1235 and
        // returns 12.35.
        return Math.round(v1 * 100) / 100.0f;
    }

    /**
     * Expands the caller's list in place with one synthetic entry per whole hour between
     * consecutive entries, then writes the expanded list in one transaction, so the list must
     * accept insertions. A gap shorter than two hours, or a negative one, adds nothing.
     */
    public void insertInterpolated(List<WeatherEntry> entries) {

        WeatherEntry entry1;
        WeatherEntry entry2;
        WeatherEntry entry;

        Calendar calendar = GregorianCalendar.getInstance();

        for (int i = 0; i < entries.size(); ++i) {

            // The last entry has no successor, so it is only written.
            if (i < entries.size() - 1) {

                entry1 = entries.get(i);

                calendar.setTimeInMillis(entry1.getTime());
                // Only milliseconds are cleared, so each synthetic time is entry1's time plus m
                // hours, keeping entry1's minutes and seconds.
                calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));

                entry2 = entries.get(i + 1);

                // Whole hours between the pair, truncated: a three-hour gap gives count 3 and new
                // entries at +1 h and +2 h.
                long count = (entry2.getTime() - entry1.getTime()) / (1000 * 60 * 60);

                // fill the hourly gap between two entries, copying from the nearer one
                for (int m = 1; m < count; ++m) {

                    calendar.add(Calendar.HOUR_OF_DAY, 1);

                    // Example count = 3: m = 1 is at most 1.5 and copies entry1, and m = 2 copies
                    // entry2. With count = 4, m = 2 equals 2.0 and still takes entry1.
                    if (m <= count / 2f) {
                        entry = entry1;
                    } else {
                        entry = entry2;
                    }

                    WeatherEntry currentForecast = new WeatherEntry();

                    currentForecast.setTime(calendar.getTimeInMillis());
                    currentForecast.setYear(calendar.get(Calendar.YEAR));
                    currentForecast.setWeek(calendar.get(Calendar.WEEK_OF_YEAR));
                    // Calendar months start at 0, so one is added to store 1 to 12.
                    currentForecast.setMonth(calendar.get(Calendar.MONTH) + 1);
                    currentForecast.setDay(calendar.get(Calendar.DAY_OF_MONTH));
                    currentForecast.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                    currentForecast.setMinute(calendar.get(Calendar.MINUTE));
                    currentForecast.setType(entry.getType());
                    currentForecast.setCityId(entry.getCityId());
                    currentForecast.setCityName(entry.getCityName());
                    currentForecast.setLocationLatitude(entry.getLocationLatitude());
                    currentForecast.setLocationLongitude(entry.getLocationLongitude());
                    // Temperatures, humidity, clouds and wind are interpolated between both
                    // neighbours, while type, city, location and condition fields come from the
                    // nearer one; humidity and clouds are rounded to two decimals and then
                    // truncated to int.
                    currentForecast.setTemperatureCurrent(interpolate(entry1.getTemperatureCurrent(),
                        entry2.getTemperatureCurrent(), m, count));
                    currentForecast.setTemperatureMin(interpolate(entry1.getTemperatureMin(), entry2.getTemperatureMin(), m, count));
                    currentForecast.setTemperatureMax(interpolate(entry1.getTemperatureMax(), entry2.getTemperatureMax(), m, count));
                    currentForecast.setHumidity((int) interpolate(entry1.getHumidity(), entry2.getHumidity(), m, count));
                    currentForecast.setWeatherId(entry.getWeatherId());
                    currentForecast.setConditionId(entry.getConditionId());
                    currentForecast.setConditionMain(entry.getConditionMain());
                    currentForecast.setConditionDescription(entry.getConditionDescription());
                    currentForecast.setCloudsAll((int) interpolate(entry1.getCloudsAll(), entry2.getCloudsAll(), m, count));
                    currentForecast.setWindSpeed(interpolate(entry1.getWindSpeed(), entry2.getWindSpeed(), m, count));
                    currentForecast.setWindDeg(interpolate(entry1.getWindDeg(), entry2.getWindDeg(), m, count));
                    // entry2's precipitation is split evenly over the count - 1 synthetic entries
                    // before it. Example: 3.0 over a three-hour gap gives 1.5 to each of the two
                    // new entries. Sun times and UV index are taken from entry2.
                    currentForecast.setRainValue(entry2.getRainValue() / (count - 1));
                    currentForecast.setRainUnit(entry2.getRainUnit());
                    currentForecast.setSnowValue(entry2.getSnowValue() / (count - 1));
                    currentForecast.setSnowUnit(entry2.getSnowUnit());
                    currentForecast.setSunRise(entry2.getSunRise());
                    currentForecast.setSunSet(entry2.getSunSet());
                    currentForecast.setUvIndex(entry2.getUvIndex());

                    // Once the last synthetic entry has read entry2's values, entry2's own rain
                    // and snow are cleared so the amount is not stored twice; in the example above
                    // entry2 is written with 0.0.
                    if (m == count - 1) {
                        entry2.setRainValue(0.0f);
                        entry2.setRainUnit(null);
                        entry2.setSnowValue(0.0f);
                        entry2.setSnowUnit(null);
                    }

                    // ++i places each new entry right after the previous one and moves i onto it;
                    // after the inner loop the outer ++i lands on entry2, so it becomes the next
                    // entry1 and synthetic entries are never used as endpoints.
                    entries.add(++i, currentForecast);
                }
            }
        }

        // The write loop matches insertAll and covers original and synthetic entries alike;
        // because time is unique with replace, a synthetic entry whose time equals a stored row
        // takes that row's place.
        SupportSQLiteDatabase db = database.getWritableDatabase();

        try {

            db.beginTransactionNonExclusive();

            ContentValues values = new ContentValues();

            for (WeatherEntry e : entries) {

                values.put("time", e.getTime());
                values.put("year", e.getYear());
                values.put("week", e.getWeek());
                values.put("month", e.getMonth());
                values.put("day", e.getDay());
                values.put("hour", e.getHour());
                values.put("minute", e.getMinute());
                values.put("type", e.getType().name());
                values.put("city_id", e.getCityId());
                values.put("city_name", e.getCityName());
                values.put("location_latitude", e.getLocationLatitude());
                values.put("location_longitude", e.getLocationLongitude());
                values.put("temperature_current", e.getTemperatureCurrent());
                values.put("temperature_min", e.getTemperatureMin());
                values.put("temperature_max", e.getTemperatureMax());
                values.put("humidity", e.getHumidity());
                values.put("weather", e.getWeatherId());
                values.put("condition_id", e.getConditionId());
                values.put("condition_main", e.getConditionMain());
                values.put("condition_description", e.getConditionDescription());
                values.put("clouds_all", e.getCloudsAll());
                values.put("wind_speed", e.getWindSpeed());
                values.put("wind_deg", e.getWindDeg());
                values.put("precip_rain_value", e.getRainValue());
                values.put("precip_rain_unit", e.getRainUnit());
                values.put("precip_rain_probability", (float) e.getRainProbability());
                values.put("precip_snow_value", e.getSnowValue());
                values.put("precip_snow_unit", e.getSnowUnit());
                values.put("precip_snow_probability", (float) e.getSnowProbability());
                values.put("sun_rise", e.getSunRise());
                values.put("sun_set", e.getSunSet());
                values.put("uv_index", e.getUvIndex());

                e.setId(db.insert(
                    "weather", SQLiteDatabase.CONFLICT_REPLACE,
                    values));
            }

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }
}
