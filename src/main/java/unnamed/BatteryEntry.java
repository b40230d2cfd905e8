/*
 * Holds one battery charging record: a charging start time and a charging time, both shown as Date
 * values in toString, the charging and discharging levels, and a row id. It implements
 * BaseColumns, which supplies the standard _ID column constant, and Serializable.
 */
package unnamed;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.Date;

public class BatteryEntry implements BaseColumns, Serializable {
    private long charging_time;
    private long charging_start_time;
    private int charging_level;
    private int discharging_level;
    private long id;

    /**
     * Leaves id at 0 until setId assigns one; the five-argument constructor sets it directly
     * instead.
     */
    public BatteryEntry(long charging_time, long charging_start_time, int charging_level, int discharging_level) {
        this.charging_time = charging_time;
        this.charging_start_time = charging_start_time;
        this.charging_level = charging_level;
        this.discharging_level = discharging_level;
    }

    public BatteryEntry(long id, long charging_time, long charging_start_time, int charging_level, int discharging_level) {
        this.id = id;
        this.charging_time = charging_time;
        this.charging_start_time = charging_start_time;
        this.charging_level = charging_level;
        this.discharging_level = discharging_level;
    }

    public int getChargingLevel() {
        return this.charging_level;
    }

    public long getChargingStartTime() {
        return this.charging_start_time;
    }

    public long getChargingTime() {
        return this.charging_time;
    }

    public int getDischargingLevel() {
        return this.discharging_level;
    }

    public long getId() {
        return this.id;
    }

    /**
     * After construction, only the discharging level and the id can be changed.
     */
    public void setDischargingLevel(int discharging_level) {
        this.discharging_level = discharging_level;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Both time fields are wrapped in Date, so they print as calendar dates in the default
        // time zone rather than as raw long values.
        return "BatteryEntry{id=" + this.id + ", charging_start_time=" + new Date(this.charging_start_time) + ", charging_time=" + new Date(this.charging_time) + ", charging_level=" + this.charging_level + ", discharging_level=" + this.discharging_level + '}';
    }
}
