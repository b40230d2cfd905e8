/*
 * Holds one scheduled entry with a time, a title, vibration settings and an alert string, and is
 * Serializable. BaseColumns adds the _ID and _COUNT column-name constants. equals and hashCode
 * look only at the id, so two entries with the same id match even when every other field differs.
 * isSameSchedule also compares the time, the title and the three vibration numbers. The vibration
 * flag and the alert take part in neither comparison, and toString leaves them out as well.
 */
package unnamed;

import android.provider.BaseColumns;

import java.io.Serializable;

public class TimeIntervalEntry implements BaseColumns, Serializable {

    /**
     * Only the 8-argument constructor or setId gives this a value; equals and hashCode depend on
     * it alone.
     */
    private long id;
    private  long time;
    private String title;
    private boolean vibration;
    private int vibration_intensity;
    private int vibration_pause;
    private int vibration_times;
    private String alert;

    public TimeIntervalEntry() {
    }

    /**
     * Leaves id at 0, so every entry built this way equals every other one until an id is set.
     */
    public TimeIntervalEntry(long time, String title, boolean vibration, int vibration_intensity, int vibration_pause, int vibration_times, String alert) {
        this.time = time;
        this.title = title;
        this.vibration = vibration;
        this.vibration_intensity = vibration_intensity;
        this.vibration_pause = vibration_pause;
        this.vibration_times = vibration_times;
        // The alert argument is taken over as given.
        this.alert = alert;
    }

    public TimeIntervalEntry(long id, long time, String title, boolean vibration, int vibration_intensity, int vibration_pause, int vibration_times, String alert) {
        this.id = id;
        this.time = time;
        this.title = title;
        this.vibration = vibration;
        this.vibration_intensity = vibration_intensity;
        this.vibration_pause = vibration_pause;
        this.vibration_times = vibration_times;
        this.alert = alert;
    }

    public String getAlert() {
        return alert;
    }

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public int getVibrationIntensity() {
        return vibration_intensity;
    }

    public int getVibrationPause() {
        return vibration_pause;
    }

    public int getVibrationTimes() {
        return vibration_times;
    }

    /**
     * Checks identity, then exact class, then id, time, the three vibration numbers and finally
     * the title.
     */
    public boolean isSameSchedule(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimeIntervalEntry entry = (TimeIntervalEntry) o;

        if (id != entry.id) return false;
        if (time != entry.time) return false;
        if (vibration_intensity != entry.vibration_intensity) return false;
        if (vibration_pause != entry.vibration_pause) return false;
        if (vibration_times != entry.vibration_times) return false;
        // title is dereferenced here, so a null title on this entry throws NullPointerException,
        // while a null title on the other entry just gives false.
        return title.equals(entry.title);
    }

    public boolean isVibration() {
        return vibration;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVibration(boolean vibration) {
        this.vibration = vibration;
    }

    public void setVibrationIntensity(int vibration_intensity) {
        this.vibration_intensity = vibration_intensity;
    }

    public void setVibrationPause(int vibration_pause) {
        this.vibration_pause = vibration_pause;
    }

    public void setVibrationTimes(int vibration_times) {
        this.vibration_times = vibration_times;
    }

    @Override
    public String toString() {
        return "TimeIntervalEntry{" +
                "id=" + id +
                ", time=" + time +
                ", title='" + title + '\'' +
                ", vibration_intensity=" + vibration_intensity +
                ", vibration_pause=" + vibration_pause +
                ", vibration_times=" + vibration_times +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means a subclass instance never equals a base
        // instance with the same id.
        if (o == null || getClass() != o.getClass()) return false;

        TimeIntervalEntry entry = (TimeIntervalEntry) o;

        return id == entry.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its upper and lower halves, consistent with
        // equals; e.g. id 2^32 + 1 becomes 2^32 after the XOR, whose low 32 bits are 0.
        return (int) (id ^ (id >>> 32));
    }
}
