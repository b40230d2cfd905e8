package unnamed;

import java.io.Serializable;

/**
 * A span of time from timeStart to timeEnd, both inclusive (the charts use one per week).
 */
public class TimePeriod implements Serializable {

    public long timeStart;
    public long timeEnd;

    public TimePeriod(long timeStart, long timeEnd) {
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
    }

    /**
     * Two periods are equal when both bounds are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimePeriod that = (TimePeriod) o;

        return timeStart == that.timeStart && timeEnd == that.timeEnd;
    }

    @Override
    public int hashCode() {
        int result = (int) (timeStart ^ (timeStart >>> 32));
        return 31 * result + (int) (timeEnd ^ (timeEnd >>> 32));
    }
}
