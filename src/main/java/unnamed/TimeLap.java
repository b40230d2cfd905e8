package unnamed;

import android.provider.BaseColumns;

import java.io.Serializable;

/**
 * One lap of the stopwatch: a row of the "time_lap" table in time.db. time_start identifies the
 * stopwatch run, time_lap is when the lap was taken and time_lap_elapsed the time elapsed at that
 * point; the calendar fields are those of the lap.
 */
public class TimeLap implements BaseColumns, Serializable {

    private long id;
    private long timeStart;
    private long timeLap;
    private long timeLapElapsed;
    private int year;
    private int week;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;

    public TimeLap(long id, long timeStart, long timeLap, long timeLapElapsed, int year, int week, int month,
                   int day, int hour, int minute, int second) {
        this.id = id;
        this.timeStart = timeStart;
        this.timeLap = timeLap;
        this.timeLapElapsed = timeLapElapsed;
        this.year = year;
        this.week = week;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    /**
     * The lap taken just before this one in the same run, or null for the first lap; set when a
     * run's laps are read in order, for getLapElapsed.
     */
    private TimeLap previous;

    /**
     * A stopwatch run as a whole, known by its start time: what the lap list shows one card for.
     */
    public TimeLap(long timeStart) {
        this.timeStart = timeStart;
    }

    public void setPrevious(TimeLap previous) {
        this.previous = previous;
    }

    /**
     * The length of this lap: the time elapsed since the previous lap, or since the start for the
     * first lap.
     */
    public long getLapElapsed() {
        return previous == null ? timeLapElapsed : timeLapElapsed - previous.timeLapElapsed;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTimeStart() {
        return timeStart;
    }

    public long getTimeLap() {
        return timeLap;
    }

    public long getTimeLapElapsed() {
        return timeLapElapsed;
    }

    public int getYear() {
        return year;
    }

    public int getWeek() {
        return week;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }
}
