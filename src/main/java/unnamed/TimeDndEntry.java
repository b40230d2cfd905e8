/*
 * Holds one scheduled time window: an id, an enabled flag, start and end times, a title and one
 * on/off flag per weekday. It is Serializable so it can be written out as a whole, and BaseColumns
 * adds its standard _ID and _COUNT column name constants. equals and hashCode rest on the id
 * alone.
 */
package unnamed;

import android.provider.BaseColumns;

import java.io.Serializable;

public class TimeDndEntry implements BaseColumns, Serializable {
    /**
     * Stays 0 unless set, whenever the no-argument constructor or the constructor without an id is
     * used.
     */
    private long id;
    private boolean enabled;
    /**
     * Start and end are stored exactly as given; nothing here checks that the start comes before
     * the end.
     */
    private long timeStart;
    private long timeEnd;
    private String title;
    /**
     * Each weekday, Sunday first, has its own flag, so a window can cover any set of days,
     * including none.
     */
    private boolean day_sunday;
    private boolean day_monday;
    private boolean day_tuesday;
    private boolean day_wednesday;
    private boolean day_thursday;
    private boolean day_friday;
    private boolean day_saturday;

    public long getId() { return id; }
    public long getTimeEnd() { return timeEnd; }
    public long getTimeStart() { return timeStart; }
    public String getTitle() { return title; }
    public boolean getDayFriday() { return day_friday; }
    public boolean getDayMonday() { return day_monday; }
    public boolean getDaySaturday() { return day_saturday; }
    public boolean getDaySunday() { return day_sunday; }
    public boolean getDayThursday() { return day_thursday; }
    public boolean getDayTuesday() { return day_tuesday; }
    public boolean getDayWednesday() { return day_wednesday; }
    public boolean getEnabled() { return enabled; }

    public void setDayFriday(boolean day_friday) {
        this.day_friday = day_friday;
    }
    public void setDayMonday(boolean day_monday) {
        this.day_monday = day_monday;
    }
    public void setDaySaturday(boolean day_saturday) {
        this.day_saturday = day_saturday;
    }
    public void setDaySunday(boolean day_sunday) {
        this.day_sunday = day_sunday;
    }
    public void setDayThursday(boolean day_thursday) {
        this.day_thursday = day_thursday;
    }
    public void setDayTuesday(boolean day_tuesday) {
        this.day_tuesday = day_tuesday;
    }
    public void setDayWednesday(boolean day_wednesday) {
        this.day_wednesday = day_wednesday;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public void setId(long id) {
        this.id = id;
    }
    public void setTimeEnd(long timeEnd) {
        this.timeEnd = timeEnd;
    }
    public void setTimeStart(long timeStart) {
        this.timeStart = timeStart;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Only the id is compared, so two entries with the same id are equal even when their titles or
     * times differ; entries built without an id all have id 0 and so equal one another until setId
     * is called.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Classes are compared with getClass rather than instanceof, so an instance of a subclass
        // never equals a plain TimeDndEntry.
        if (o == null || getClass() != o.getClass()) return false;

        TimeDndEntry other = (TimeDndEntry) o;

        return id == other.id;

    }

    @Override
    public int hashCode() {
        // XORs the high 32 bits of the id into the low 32, as Long.hashCode does: id 5 gives 5 and
        // id 2^32 gives 1, and equal ids always hash alike, which matches equals.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        // The title is wrapped in single quotes, and a null title prints as 'null'.
        return "TimeDndEntry{" +
                "id=" + id +
                ", enabled=" + enabled +
                ", timeStart=" + timeStart +
                ", timeEnd=" + timeEnd +
                ", title='" + title + '\'' +
                ", day_sunday=" + day_sunday +
                ", day_monday=" + day_monday +
                ", day_tuesday=" + day_tuesday +
                ", day_wednesday=" + day_wednesday +
                ", day_thursday=" + day_thursday +
                ", day_friday=" + day_friday +
                ", day_saturday=" + day_saturday +
                '}';
    }

    /**
     * Leaves every field at its default of 0, false or null.
     */
    public TimeDndEntry() {
    }

    public TimeDndEntry(long id, boolean enabled, long timeStart, long timeEnd, String title, boolean day_sunday, boolean day_monday, boolean day_tuesday, boolean day_wednesday, boolean day_thursday, boolean day_friday, boolean day_saturday) {
        this.id = id;
        this.enabled = enabled;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        this.title = title;
        this.day_sunday = day_sunday;
        this.day_monday = day_monday;
        this.day_tuesday = day_tuesday;
        this.day_wednesday = day_wednesday;
        this.day_thursday = day_thursday;
        this.day_friday = day_friday;
        this.day_saturday = day_saturday;
    }

    /**
     * Takes every field except the id, which stays 0.
     */
    public TimeDndEntry(boolean enabled, long timeStart, long timeEnd, String title, boolean day_sunday, boolean day_monday, boolean day_tuesday, boolean day_wednesday, boolean day_thursday, boolean day_friday, boolean day_saturday) {
        this.enabled = enabled;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        this.title = title;
        this.day_sunday = day_sunday;
        this.day_monday = day_monday;
        this.day_tuesday = day_tuesday;
        this.day_wednesday = day_wednesday;
        this.day_thursday = day_thursday;
        this.day_friday = day_friday;
        this.day_saturday = day_saturday;
    }
}
