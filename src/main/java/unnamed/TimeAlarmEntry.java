/*
 * Holds the settings of one alarm as a mutable, serializable bean: an on flag, time, title, alert
 * kind, mi_band_alarm_id, message and Bluetooth flags, seven weekday flags and pre-alarm options.
 * An entry is built with every field, or without an id (which then stays 0 until setId), or empty
 * and filled through setters. equals compares all 21 fields while hashCode uses only id, so two
 * equal entries always hash alike. No setter or constructor checks its input.
 */
package unnamed;

import android.provider.BaseColumns;

import java.io.Serializable;

/**
 * Implementing BaseColumns brings its _ID and _COUNT column-name constants into scope, though no
 * method here reads them. Serializable makes every field part of the serialized form, the two
 * enums included.
 */
public class TimeAlarmEntry implements BaseColumns, Serializable {
    /**
     * This stays 0 unless the constructor that takes it or setId sets it. It is the only input to
     * hashCode, so changing it after the entry is put in a HashSet or used as a HashMap key leaves
     * the entry filed under the old hash.
     */
    private long id;
    private boolean enabled;
    private long time;
    private String title;
    private TimeAlarmEntry.AlertType alert;
    private int mi_band_alarm_id;
    private boolean show_message;
    private boolean enable_bluetooth;
    /**
     * These are seven independent flags. Nothing here requires at least one day, so all false is
     * accepted, and equals compares each flag on its own.
     */
    private boolean day_sunday;
    private boolean day_monday;
    private boolean day_tuesday;
    private boolean day_wednesday;
    private boolean day_thursday;
    private boolean day_friday;
    private boolean day_saturday;
    /**
     * The flag does not clear the fields below: the type, interval and vibration values stay
     * stored and still take part in equals when pre_alarm is false.
     */
    private boolean pre_alarm;
    private TimeAlarmEntry.PreAlarmType pre_alarm_type;
    private long pre_alarm_interval;
    private int pre_vibration_intensity_1;
    private int pre_vibration_pause_1;
    private int pre_vibration_times;

    /**
     * Java serialization writes enum constants by name, so renaming BELL or ALARM stops previously
     * serialized entries from reading back.
     */
    public enum AlertType {
        BELL,
        ALARM
    }

    /**
     * The same naming rule as AlertType applies; a null type is also allowed, and it matches
     * another null in equals.
     */
    public enum PreAlarmType {
        VIBRATION,
        REMAINING_TIME
    }

    /**
     * Leaves title, alert and pre_alarm_type null and every number zero. A null title is allowed
     * in equals.
     */
    public TimeAlarmEntry() {
    }

    /**
     * Stores every argument as given, in field declaration order with id first. No argument is
     * checked, so a null title, alert or type is accepted.
     */
    public TimeAlarmEntry(long id, boolean enabled, long time, String title, TimeAlarmEntry.AlertType alert, int mi_band_alarm_id, boolean show_message, boolean enable_bluetooth, boolean day_sunday, boolean day_monday, boolean day_tuesday, boolean day_wednesday, boolean day_thursday, boolean day_friday, boolean day_saturday, boolean pre_alarm, TimeAlarmEntry.PreAlarmType pre_alarm_type, long pre_alarm_interval, int pre_vibration_intensity_1, int pre_vibration_pause_1, int pre_vibration_times) {
        this.id = id;
        this.enabled = enabled;
        this.time = time;
        this.title = title;
        this.alert = alert;
        this.mi_band_alarm_id = mi_band_alarm_id;
        this.show_message = show_message;
        this.enable_bluetooth = enable_bluetooth;
        this.day_sunday = day_sunday;
        this.day_monday = day_monday;
        this.day_tuesday = day_tuesday;
        this.day_wednesday = day_wednesday;
        this.day_thursday = day_thursday;
        this.day_friday = day_friday;
        this.day_saturday = day_saturday;
        this.pre_alarm = pre_alarm;
        this.pre_alarm_type = pre_alarm_type;
        this.pre_alarm_interval = pre_alarm_interval;
        this.pre_vibration_intensity_1 = pre_vibration_intensity_1;
        this.pre_vibration_pause_1 = pre_vibration_pause_1;
        this.pre_vibration_times = pre_vibration_times;
    }

    /**
     * Takes the same arguments minus id, which keeps its default of 0. The leading long id is what
     * tells the two full constructors apart, since this one starts with a boolean.
     */
    public TimeAlarmEntry(boolean enabled, long time, String title, TimeAlarmEntry.AlertType alert, int mi_band_alarm_id, boolean show_message, boolean enable_bluetooth, boolean day_sunday, boolean day_monday, boolean day_tuesday, boolean day_wednesday, boolean day_thursday, boolean day_friday, boolean day_saturday, boolean pre_alarm, TimeAlarmEntry.PreAlarmType pre_alarm_type, long pre_alarm_interval, int pre_vibration_intensity_1, int pre_vibration_pause_1, int pre_vibration_times) {
        this.enabled = enabled;
        this.time = time;
        this.title = title;
        this.alert = alert;
        this.mi_band_alarm_id = mi_band_alarm_id;
        this.show_message = show_message;
        this.enable_bluetooth = enable_bluetooth;
        this.day_sunday = day_sunday;
        this.day_monday = day_monday;
        this.day_tuesday = day_tuesday;
        this.day_wednesday = day_wednesday;
        this.day_thursday = day_thursday;
        this.day_friday = day_friday;
        this.day_saturday = day_saturday;
        this.pre_alarm = pre_alarm;
        this.pre_alarm_type = pre_alarm_type;
        this.pre_alarm_interval = pre_alarm_interval;
        this.pre_vibration_intensity_1 = pre_vibration_intensity_1;
        this.pre_vibration_pause_1 = pre_vibration_pause_1;
        this.pre_vibration_times = pre_vibration_times;
    }

    /**
     * The accessors below read and write single fields directly, with no validation or copying.
     * Only setId changes hashCode, but any setter can change the result of equals.
     */
    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getTime() {
        return this.time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public TimeAlarmEntry.AlertType getAlert() {
        return this.alert;
    }

    public void setAlert(TimeAlarmEntry.AlertType alert) {
        this.alert = alert;
    }

    /**
     * These accessors use a camel-case name for the mi_band_alarm_id field; the int is stored as
     * given and is 0 by default.
     */
    public int getMiBandAlarmId() {
        return this.mi_band_alarm_id;
    }

    public void setMiBandAlarmId(int mi_band_alarm_id) {
        this.mi_band_alarm_id = mi_band_alarm_id;
    }

    public boolean isShowMessage() {
        return this.show_message;
    }

    public void setShowMessage(boolean show_message) {
        this.show_message = show_message;
    }

    public boolean isEnableBluetooth() {
        return this.enable_bluetooth;
    }

    public void setEnableBluetooth(boolean enable_bluetooth) {
        this.enable_bluetooth = enable_bluetooth;
    }

    public boolean isDaySunday() {
        return this.day_sunday;
    }

    public void setDaySunday(boolean day_sunday) {
        this.day_sunday = day_sunday;
    }

    public boolean isDayThursday() {
        return this.day_thursday;
    }

    public void setDayThursday(boolean day_thursday) {
        this.day_thursday = day_thursday;
    }

    public boolean isDayTuesday() {
        return this.day_tuesday;
    }

    public void setDayTuesday(boolean day_tuesday) {
        this.day_tuesday = day_tuesday;
    }

    public boolean isDayWednesday() {
        return this.day_wednesday;
    }

    public void setDayWednesday(boolean day_wednesday) {
        this.day_wednesday = day_wednesday;
    }

    public boolean isDayMonday() {
        return this.day_monday;
    }

    public void setDayMonday(boolean day_monday) {
        this.day_monday = day_monday;
    }

    public boolean isDayFriday() {
        return this.day_friday;
    }

    public void setDayFriday(boolean day_friday) {
        this.day_friday = day_friday;
    }

    public boolean isDaySaturday() {
        return this.day_saturday;
    }

    public void setDaySaturday(boolean day_saturday) {
        this.day_saturday = day_saturday;
    }

    public boolean isPreAlarm() {
        return this.pre_alarm;
    }

    public void setPreAlarm(boolean pre_alarm) {
        this.pre_alarm = pre_alarm;
    }

    public TimeAlarmEntry.PreAlarmType getPreAlarmType() {
        return this.pre_alarm_type;
    }

    public void setPreAlarmType(TimeAlarmEntry.PreAlarmType pre_alarm_type) {
        this.pre_alarm_type = pre_alarm_type;
    }

    /**
     * The interval is a long stored as given; this class applies no unit or range to it, and a
     * negative value is accepted.
     */
    public long getPreAlarmInterval() {
        return this.pre_alarm_interval;
    }

    public void setPreAlarmInterval(long pre_alarm_interval) {
        this.pre_alarm_interval = pre_alarm_interval;
    }

    /**
     * The three vibration values are ints with no range check, and each defaults to 0.
     */
    public int getPreVibrationIntensity1() {
        return this.pre_vibration_intensity_1;
    }

    public void setPreVibrationIntensity1(int pre_vibration_intensity_1) {
        this.pre_vibration_intensity_1 = pre_vibration_intensity_1;
    }

    public int getPreVibrationPause1() {
        return this.pre_vibration_pause_1;
    }

    public void setPreVibrationPause1(int pre_vibration_pause_1) {
        this.pre_vibration_pause_1 = pre_vibration_pause_1;
    }

    public int getPreVibrationTimes() {
        return this.pre_vibration_times;
    }

    public void setPreVibrationTimes(int pre_vibration_times) {
        this.pre_vibration_times = pre_vibration_times;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals a plain entry
     * even when every field matches. The first field that differs ends the check.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            // Primitives are compared first. Title is then compared null-safely, so either title
            // may be null. Enums compare by identity.
            TimeAlarmEntry that = (TimeAlarmEntry) o;
            if (this.id != that.id) {
                return false;
            } else if (this.enabled != that.enabled) {
                return false;
            } else if (this.time != that.time) {
                return false;
            } else if (this.mi_band_alarm_id != that.mi_band_alarm_id) {
                return false;
            } else if (this.show_message != that.show_message) {
                return false;
            } else if (this.enable_bluetooth != that.enable_bluetooth) {
                return false;
            } else if (this.day_sunday != that.day_sunday) {
                return false;
            } else if (this.day_monday != that.day_monday) {
                return false;
            } else if (this.day_tuesday != that.day_tuesday) {
                return false;
            } else if (this.day_wednesday != that.day_wednesday) {
                return false;
            } else if (this.day_thursday != that.day_thursday) {
                return false;
            } else if (this.day_friday != that.day_friday) {
                return false;
            } else if (this.day_saturday != that.day_saturday) {
                return false;
            } else if (this.pre_alarm != that.pre_alarm) {
                return false;
            } else if (this.pre_alarm_interval != that.pre_alarm_interval) {
                return false;
            } else if (this.pre_vibration_intensity_1 != that.pre_vibration_intensity_1) {
                return false;
            } else if (this.pre_vibration_pause_1 != that.pre_vibration_pause_1) {
                return false;
            } else if (this.pre_vibration_times != that.pre_vibration_times) {
                return false;
            } else if (this.title != null ? !this.title.equals(that.title) : that.title != null) {
                return false;
            } else if (this.alert != that.alert) {
                return false;
            } else {
                return this.pre_alarm_type == that.pre_alarm_type;
            }
        } else {
            return false;
        }
    }

    /**
     * Folds the 64-bit id into 32 bits by XORing its high and low halves (>>> binds tighter than
     * ^). For id 5 the hash is 5. For id 0x100000001 both halves are 1, so the hash is 0; for id
     * -1 the halves also cancel to 0. Entries that share an id but differ elsewhere get the same
     * hash.
     */
    public int hashCode() {
        return (int) (this.id ^ this.id >>> 32);
    }

    public String toString() {
        // Writes fields in declaration order as name=value pairs, with title in single quotes. A
        // null title or enum is appended as the text null.
        StringBuilder sb = new StringBuilder("TimeAlarmEntry{");
        sb.append("id=").append(this.id);
        sb.append(", enabled=").append(this.enabled);
        sb.append(", time=").append(this.time);
        sb.append(", title='").append(this.title).append('\'').append(", alert=").append(this.alert);
        sb.append(", mi_band_alarm_id=").append(this.mi_band_alarm_id);
        sb.append(", show_message=").append(this.show_message);
        sb.append(", enable_bluetooth=").append(this.enable_bluetooth);
        sb.append(", day_sunday=").append(this.day_sunday);
        sb.append(", day_monday=").append(this.day_monday);
        sb.append(", day_tuesday=").append(this.day_tuesday);
        sb.append(", day_wednesday=").append(this.day_wednesday);
        sb.append(", day_thursday=").append(this.day_thursday);
        sb.append(", day_friday=").append(this.day_friday);
        sb.append(", day_saturday=").append(this.day_saturday);
        sb.append(", pre_alarm=").append(this.pre_alarm);
        sb.append(", pre_alarm_type=").append(this.pre_alarm_type);
        sb.append(", pre_alarm_interval=").append(this.pre_alarm_interval);
        sb.append(", pre_vibration_intensity_1=").append(this.pre_vibration_intensity_1);
        sb.append(", pre_vibration_times=").append(this.pre_vibration_times);
        sb.append('}');
        return sb.toString();
    }
}
