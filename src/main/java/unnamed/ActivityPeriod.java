/*
 * Holds one activity interval: start and end times in epoch milliseconds, an activity type, and
 * step, heart-rate, distance and calorie values. It is serializable and sorts by start time only.
 * fromDeviceActivity builds a one-minute interval from a StepRecord. It gets per-step distance and
 * calorie factors for that record's calendar day from SleepDay.computeDailyTotals. getDuration
 * treats the end minute as part of the interval.
 */
package unnamed;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;

public final class ActivityPeriod implements Serializable, Comparable {

    public long timeStart;
    public long timeEnd;
    public StepRecord.ActivityType miBandActivityType;
    public int step;
    public int heartRate;
    public float distance;
    public float calorie;

    public ActivityPeriod(long timeStart, long timeEnd) {
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
    }

    public ActivityPeriod(long timeStart, long timeEnd, StepRecord.ActivityType activityType, int step, float distance, float calorie, int heartRate) {
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        this.miBandActivityType = activityType;
        this.step = step;
        this.heartRate = heartRate;
        this.distance = distance;
        this.calorie = calorie;
    }

    // Distance and calorie are per-step factors scaled by the record's step count.
    public static ActivityPeriod fromDeviceActivity(Context context, StepRecord record, StepRecord.ActivityType activityType) {
        float[] summary = SleepDay.computeDailyTotals(
                context, record.getYear(), record.getMonth(), record.getDay());
        // Start and end are both the record's timestamp, so getDuration of the result is 60000 ms;
        // heart rate is set to 0, and summary index 0 feeds distance while index 1 feeds calories.
        return new ActivityPeriod(
                record.getTimestamp(), record.getTimestamp(), activityType,
                record.getSteps(),
                summary[0] * record.getSteps(),
                summary[1] * record.getSteps(), 0);
    }

    public final long getDuration() {
        // Adds one minute so the end minute counts too: start 0 and end 60000 give 120000 ms, and
        // equal start and end give 60000.
        return timeEnd - timeStart + 60000;
    }

    @Override
    public int compareTo(Object o) {
        // Compares start times only, so two periods with the same start but different ends compare
        // as equal; a non-ActivityPeriod argument throws ClassCastException at the cast.
        return Long.compare(this.timeStart, ((ActivityPeriod) o).timeStart);
    }

    @Override
    public String toString() {
        // Each timestamp is rendered through Date as year.month.day hour:minute in the default
        // time zone.
        return "ActivityEntryPeriodModel{" +
                "timeStart=" + String.format("%1$tY.%1$tm.%1$td %1$tH:%1$tM)", new Date(timeStart)) +
                ", timeEnd=" + String.format("%1$tY.%1$tm.%1$td %1$tH:%1$tM)", new Date(timeEnd)) +
                ", miBandActivityType=" + miBandActivityType +
                ", step=" + step +
                ", distance=" + distance +
                ", calorie=" + calorie +
                ", heartRate=" + heartRate +
                '}';
    }
}
