/*
 * Immutable, serializable record of one battery reading, holding a timestamp and a level. toString
 * prints the timestamp through new Date(time), which treats it as milliseconds since the epoch.
 */
package unnamed;

import java.io.Serializable;
import java.util.Date;

public class BatteryModel implements Serializable {

    private final long time;
    private final int battery_level;

    public BatteryModel(long time, int batteryLevel) {
        this.time = time;
        this.battery_level = batteryLevel;
    }

    public int getBatteryLevel() {
        return this.battery_level;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return LayoutUtils.newBuilder("BatteryModel{time=").append(new Date(time)).append(", battery_level=").append(battery_level).append('}').toString();
    }
}
