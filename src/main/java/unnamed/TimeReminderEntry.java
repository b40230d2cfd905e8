/*
 * Mutable record for one reminder: its type, title, enabled and notification flags, repeat mode
 * and interval, start and end times, calendar id, a text of band ids and one flag per weekday.
 * Implementing Serializable lets a whole entry be written with Java serialization, and BaseColumns
 * supplies the _ID and _COUNT column name constants. Identity rests on the numeric id: hashCode
 * uses only id, equals compares every field except the band ids, and the static indexOfId finds a
 * list slot by id alone. Entries built without an id keep id 0 until setId is called.
 */
package unnamed;

import android.provider.BaseColumns;

import androidx.recyclerview.widget.SortedList;

import java.io.Serializable;
import java.util.Date;

public class TimeReminderEntry implements BaseColumns, Serializable {
    /**
     * Stays 0 for entries made with the no-argument constructor or either constructor that takes
     * no id.
     */
    private long id;
    /**
     * Ignored by equals, so two entries differing only here compare equal.
     */
    private String mi_band_ids;
    private ReminderType type;
    private boolean enabled;
    private String title;
    private RepeatMode repeat;
    /**
     * Each constructor with arguments sets this to 60 * 60 * 1000 = 3,600,000; the no-argument
     * constructor leaves it 0.
     */
    private int repeatInterval;
    /**
     * toString wraps both times in new Date(...), which reads them as milliseconds since the
     * epoch.
     */
    private long timeStart;
    private long timeEnd;
    private boolean notification;
    /**
     * Left at 0 by the constructor that takes neither an id nor a calendar id.
     */
    private long calendarId;
    private boolean day_sunday;
    private boolean day_monday;
    private boolean day_tuesday;
    private boolean day_wednesday;
    private boolean day_thursday;
    private boolean day_friday;
    private boolean day_saturday;

    /**
     * Leaves every field at its Java default: id, times and calendarId 0, repeatInterval 0, text
     * and enum fields null, all flags false.
     */
    public TimeReminderEntry() {
    }

    /**
     * Sets every field, for an entry whose id is already known.
     */
    public TimeReminderEntry(long id, String mi_band_ids, ReminderType type, boolean enabled, String title, RepeatMode repeat, long timeStart, long timeEnd, boolean notification, long calendarId, boolean day_sunday, boolean day_monday, boolean day_tuesday, boolean day_wednesday, boolean day_thursday, boolean day_friday, boolean day_saturday) {
        this.id = id;
        this.mi_band_ids = mi_band_ids;
        this.type = type;
        this.enabled = enabled;
        this.title = title;
        this.repeat = repeat;
        this.repeatInterval = 60 * 60 * 1000;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        this.notification = notification;
        this.calendarId = calendarId;
        this.day_sunday = day_sunday;
        this.day_monday = day_monday;
        this.day_tuesday = day_tuesday;
        this.day_wednesday = day_wednesday;
        this.day_thursday = day_thursday;
        this.day_friday = day_friday;
        this.day_saturday = day_saturday;
    }

    /**
     * Same as the full constructor but without an id, which stays 0 until setId is called.
     */
    public TimeReminderEntry(String mi_band_ids, ReminderType type, boolean enabled, String title, RepeatMode repeat, long timeStart, long timeEnd, boolean notification, long calendarId, boolean day_sunday, boolean day_monday, boolean day_tuesday, boolean day_wednesday, boolean day_thursday, boolean day_friday, boolean day_saturday) {
        this.mi_band_ids = mi_band_ids;
        this.type = type;
        this.enabled = enabled;
        this.title = title;
        this.repeat = repeat;
        this.repeatInterval = 60 * 60 * 1000;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        this.notification = notification;
        this.calendarId = calendarId;
        this.day_sunday = day_sunday;
        this.day_monday = day_monday;
        this.day_tuesday = day_tuesday;
        this.day_wednesday = day_wednesday;
        this.day_thursday = day_thursday;
        this.day_friday = day_friday;
        this.day_saturday = day_saturday;
    }



    /**
     * Omits id, band ids and calendar id; band ids become an empty string rather than null, and id
     * and calendarId stay 0.
     */
    public TimeReminderEntry( ReminderType type, boolean enabled, String title, RepeatMode repeat, long timeStart, long timeEnd, boolean notification, boolean day_sunday, boolean day_monday, boolean day_tuesday, boolean day_wednesday, boolean day_thursday, boolean day_friday, boolean day_saturday) {
        this.mi_band_ids = "";
        this.type = type;
        this.enabled = enabled;
        this.title = title;
        this.repeat = repeat;
        this.repeatInterval = 60 * 60 * 1000;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        this.notification = notification;
        this.day_sunday = day_sunday;
        this.day_monday = day_monday;
        this.day_tuesday = day_tuesday;
        this.day_wednesday = day_wednesday;
        this.day_thursday = day_thursday;
        this.day_friday = day_friday;
        this.day_saturday = day_saturday;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Changing the id changes hashCode, so an entry must not be re-identified while it sits in a
     * hash-based collection.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setMiBandIds(String mi_band_ids) {
        this.mi_band_ids = mi_band_ids;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public void setRepeat(RepeatMode repeat) {
        this.repeat = repeat;
    }

    public void setRepeatInterval(int repeatInterval) {
        this.repeatInterval = repeatInterval;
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

    public void setType(ReminderType type) {
        this.type = type;
    }


    public long getCalendarId() {
        return calendarId;
    }


    /**
     * The position of the entry with this id in the list, or -1. The list's own indexOf finds an
     * entry by its sort keys, so it misses an edited copy whose start time or enabled flag changed.
     */
    public static int indexOfId(SortedList<TimeReminderEntry> entries, long id) {
        // Linear scan, one get per slot, so the cost grows with the list size; an empty list
        // returns -1 at once.
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public long getId() {
        return id;
    }

    public String getMiBandIds() {
        return mi_band_ids;
    }

    public RepeatMode getRepeat() {
        return repeat;
    }

    public int getRepeatInterval() {
        return repeatInterval;
    }


    /**
     * Compares every field but the band ids; the enum fields are compared with ==, which is
     * correct for enum constants.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimeReminderEntry that = (TimeReminderEntry) o;

        if (id != that.id) return false;
        if (enabled != that.enabled) return false;
        if (repeatInterval != that.repeatInterval) return false;
        if (timeStart != that.timeStart) return false;
        if (timeEnd != that.timeEnd) return false;
        if (notification != that.notification) return false;
        if (calendarId != that.calendarId) return false;
        if (day_sunday != that.day_sunday) return false;
        if (day_monday != that.day_monday) return false;
        if (day_tuesday != that.day_tuesday) return false;
        if (day_wednesday != that.day_wednesday) return false;
        if (day_thursday != that.day_thursday) return false;
        if (day_friday != that.day_friday) return false;
        if (day_saturday != that.day_saturday) return false;
        if (type != that.type) return false;
        // A null title equals only another null title.
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        return repeat == that.repeat;

    }

    public long getTimeEnd() {
        return timeEnd;
    }

    public long getTimeStart() {
        return timeStart;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves; id 5 gives 5, while
        // id 4294967297 (high half 1, low half 1) gives 0. Since equal entries share an id, they
        // always share a hash, and entries that differ only in other fields collide.
        return (int) (id ^ (id >>> 32));
    }

    public ReminderType getType() {
        return this.type;
    }

    public boolean isDayFriday() {
        return day_friday;
    }

    public boolean isDayMonday() {
        return day_monday;
    }

    public boolean isDaySaturday() {
        return day_saturday;
    }

    public boolean isDaySunday() {
        return day_sunday;
    }

    public boolean isDayThursday() {
        return day_thursday;
    }

    public boolean isDayTuesday() {
        return day_tuesday;
    }

    public boolean isDayWednesday() {
        return day_wednesday;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isNotification() {
        return notification;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }

    public void setDayFriday(boolean day_friday) {
        this.day_friday = day_friday;
    }

    @Override
    public String toString() {
        // Times print through Date.toString, so the text follows the device's default time zone.
        return "TimeReminderEntry{" +
                "id=" + id +
                ", type=" + type +
                ", mi_band_ids=" + mi_band_ids +
                ", enabled=" + enabled +
                ", title='" + title + '\'' +
                ", repeat=" + repeat +
                ", repeat_interval" + repeatInterval +
                ", timeStart=" + new Date(timeStart) +
                ", timeEnd=" + new Date(timeEnd)+
                ", notification=" + notification +
                ", calendarId=" + calendarId +
                ", day_sunday=" + day_sunday +
                ", day_monday=" + day_monday +
                ", day_tuesday=" + day_tuesday +
                ", day_wednesday=" + day_wednesday +
                ", day_thursday=" + day_thursday +
                ", day_friday=" + day_friday +
                ", day_saturday=" + day_saturday +
                '}';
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

    /**
     * Compared by identity in equals, so two entries with different types are never equal.
     */
    public enum ReminderType{ONCE,WEEKLY,YEARLY,CALENDAR}

    /**
     * Compared by identity in equals, like ReminderType.
     */
    public enum RepeatMode{NONE,CUSTOM}
}
