package unnamed;

import android.provider.BaseColumns;

import java.io.Serializable;

/**
 * One heart-rate reading: a row of the "pulse" table in pulse.db, or a heart rate taken from the
 * activity minutes in activity.db (offline, measured by the band on its own). Averages over an hour
 * or a span of minutes carry the end of that span in timeEndHourAverage.
 */
public class PulseReading implements BaseColumns, Serializable {

    private long id;
    private long timestamp;
    private int year;
    private int week;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int pulse;
    private boolean synchronizedReading;
    /**
     * True when the reading comes from activity.db rather than from the pulse table.
     */
    public boolean offline;
    /**
     * End of the averaged span, or 0 for a single reading.
     */
    public long timeEndHourAverage;

    /**
     * For a reading not yet stored: id stays 0 until setId is called.
     */
    public PulseReading(long timestamp, int year, int week, int month, int day, int hour, int minute, int pulse) {
        this(0L, timestamp, year, week, month, day, hour, minute, pulse, false, false, 0L);
    }

    public PulseReading(long timestamp, int year, int week, int month, int day, int hour, int minute, int pulse,
                        boolean synchronizedReading) {
        this(0L, timestamp, year, week, month, day, hour, minute, pulse, synchronizedReading, false, 0L);
    }

    public PulseReading(long id, long timestamp, int year, int week, int month, int day, int hour, int minute,
                        int pulse, boolean synchronizedReading) {
        this(id, timestamp, year, week, month, day, hour, minute, pulse, synchronizedReading, false, 0L);
    }

    public PulseReading(long id, long timestamp, int year, int week, int month, int day, int hour, int minute,
                        int pulse, boolean synchronizedReading, boolean offline) {
        this(id, timestamp, year, week, month, day, hour, minute, pulse, synchronizedReading, offline, 0L);
    }

    public PulseReading(long id, long timestamp, int year, int week, int month, int day, int hour, int minute,
                        int pulse, boolean synchronizedReading, boolean offline, long timeEndHourAverage) {
        this.id = id;
        this.timestamp = timestamp;
        this.year = year;
        this.week = week;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.pulse = pulse;
        this.synchronizedReading = synchronizedReading;
        this.offline = offline;
        this.timeEndHourAverage = timeEndHourAverage;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getWeek() {
        return week;
    }

    public void setWeekOfYear(int week) {
        this.week = week;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDayOfMonth(int day) {
        this.day = day;
    }

    public int getHour() {
        return hour;
    }

    public void setHourOfDay(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getPulse() {
        return pulse;
    }

    public void setPulse(int pulse) {
        this.pulse = pulse;
    }

    /**
     * Whether the reading was read from the band's history rather than measured live.
     */
    public boolean isSynchronized() {
        return synchronizedReading;
    }

    /**
     * Whether the reading was measured on demand: neither read from the band's history nor taken
     * from the activity minutes.
     */
    public boolean isManual() {
        return !synchronizedReading && !offline;
    }
}
