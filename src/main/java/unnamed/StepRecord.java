package unnamed;

import android.provider.BaseColumns;

import java.io.Serializable;

/**
 * One minute of band activity, a row of the "activity" table in activity.db: the raw kind and
 * intensity the band reported, the steps and the heart rate of that minute. The activity type is
 * not stored; SleepDay works it out from the raw kinds.
 */
public class StepRecord implements BaseColumns, Serializable {

    /**
     * What the minute was spent on. The screens switch on the ordinals, so the order is fixed.
     */
    public enum ActivityType {
        TYPE_UNSET,
        TYPE_CHARGING,
        TYPE_NOT_WEAR,
        TYPE_REST,
        TYPE_STEP,
        TYPE_SLEEP_LIGHT,
        TYPE_SLEEP_DEEP
    }

    private long id;
    private long timestamp;
    private int year;
    private int week;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int rawKind;
    private int intensity;
    private int steps;
    private int heartRate;
    private long timeEndHourAverage;
    private ActivityType activityType = ActivityType.TYPE_UNSET;

    /**
     * For a record not yet stored: id stays 0 until setId is called.
     */
    public StepRecord(long timestamp, int year, int week, int month, int day, int hour, int minute,
                      int rawKind, int intensity, int steps, int heartRate) {
        this(0L, timestamp, year, week, month, day, hour, minute, rawKind, intensity, steps, heartRate);
    }

    /**
     * A day of the table (the distinct year, month and day of its rows): the other fields stay 0.
     */
    public StepRecord(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public StepRecord(long id, long timestamp, int year, int week, int month, int day, int hour, int minute,
                      int rawKind, int intensity, int steps, int heartRate) {
        this(id, timestamp, year, week, month, day, hour, minute, rawKind, intensity, steps, heartRate, timestamp);
    }

    /**
     * For a summary over several minutes; timeEndHourAverage is the end of the summed span.
     */
    public StepRecord(long id, long timestamp, int year, int week, int month, int day, int hour, int minute,
                      int rawKind, int intensity, int steps, int heartRate, long timeEndHourAverage) {
        this.id = id;
        this.timestamp = timestamp;
        this.year = year;
        this.week = week;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.rawKind = rawKind;
        this.intensity = intensity;
        this.steps = steps;
        this.heartRate = heartRate;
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

    /**
     * The activity kind byte as the band sent it (for example 115 and 99 for not worn, 6 for
     * charging).
     */
    public int getRawKind() {
        return rawKind;
    }

    public void setRawKind(int rawKind) {
        this.rawKind = rawKind;
    }

    public int getIntensity() {
        return intensity;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public int getSteps() {
        return steps;
    }

    /**
     * 0 and 255 mean that the band measured no heart rate in this minute.
     */
    public int getHeartRate() {
        return heartRate;
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    public void setActivityType(ActivityType activityType) {
        this.activityType = activityType;
    }
}
