/*
 * Serializable record of one step sample: a millisecond timestamp with its broken-down calendar
 * fields, counts for steps, distance and calories, the goal and the battery level. One constructor
 * leaves id at 0 and the other sets it, and after construction only setId can change a field.
 * toDailySummary copies the sample into a StepRecord, and toString renders every field with the
 * timestamp formatted as a date. BaseColumns contributes only its _ID and _COUNT column-name
 * constants.
 */
package unnamed;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.Date;

public class StepEntry implements BaseColumns, Serializable {
    /**
     * Stays 0 when the constructor without an id is used, until setId assigns a value.
     */
    private long            id;
    private long            time;
    private int             year;
    private int             week;
    private int             month;
    private int             day;
    private int             hour;
    private int             minute;
    private long            step;
    private long            distance;
    private long            calorie;
    private int             goal;
    private int             battery_level;

    /**
     * For a sample that has no id yet. All twelve other fields are taken as given, with no range
     * checks on the calendar values.
     */
    public StepEntry(long time,
                  int year,
                  int week,
                  int month,
                  int day,
                  int hour,
                  int minute,
                  long step,
                  long distance,
                  long calorie,
                  int goal,
                  int battery_level){

        this.time = time;
        this.year = year;
        this.week = week;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.step = step;
        this.distance = distance;
        this.calorie = calorie;
        this.goal = goal;
        this.battery_level = battery_level;
    }

    public StepEntry(long id,
                  long time,
                  int year,
                  int week,
                  int month,
                  int day,
                  int hour,
                  int minute,
                  long step,
                  long distance,
                  long calorie,
                  int goal,
                  int battery_level){

        this.id = id;
        this.time = time;
        this.year = year;
        this.week = week;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.step = step;
        this.distance = distance;
        this.calorie = calorie;
        this.goal = goal;
        this.battery_level = battery_level;
    }

    public int getBatteryLevel() {
        return battery_level;
    }

    public long getCalorie() {
        return calorie;
    }

    public int getDay() {
        return day;
    }

    public long getDistance() {
        return distance;
    }

    public int getGoal() {
        return goal;
    }

    public int getHour() {
        return hour;
    }

    public long getId() {
        return id;
    }

    public int getMinute() {
        return minute;
    }

    public int getMonth() {
        return month;
    }

    public long getStep() {
        return step;
    }

    public long getTime() {
        return time;
    }

    public int getWeek() {
        return week;
    }

    public int getYear() {
        return year;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Passes the seven time fields and the step count, and drops distance, calorie, goal and
     * battery level; the eighth, ninth and eleventh arguments are 0. Step is narrowed with (int),
     * which keeps only the low 32 bits, so 3,000,000,000 steps would arrive as -1,294,967,296.
     */
    public StepRecord toDailySummary() {
        StepRecord entry = new StepRecord(time, year, week, month, day, hour, minute, 0, 0, (int) step, 0);
        return entry;
    }

    @Override
    public String toString() {
        // new Date reads the timestamp as milliseconds, and it is printed zero-padded as
        // year.month.day hour:minute in the default time zone and locale, so the same entry can
        // print differently on another device.
        return LayoutUtils.newBuilder("StepEntry{id=").append(id)
                .append(", time=").append(String.format("%1$tY.%1$tm.%1$td %1$tH:%1$tM)", new Date(time)))
                .append(", year=").append(year)
                .append(", week=").append(week)
                .append(", month=").append(month)
                .append(", day=").append(day)
                .append(", hour=").append(hour)
                .append(", minute=").append(minute)
                .append(", step=").append(step)
                .append(", distance=").append(distance)
                .append(", calorie=").append(calorie)
                .append(", goal=").append(goal)
                .append(", battery_level=").append(battery_level)
                .append('}').toString();
    }
}
