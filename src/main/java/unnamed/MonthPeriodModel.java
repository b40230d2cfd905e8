package unnamed;

import java.io.Serializable;

/**
 * One calendar month of a chart: its year and month, the number of weeks it spans, and its first
 * and last millisecond.
 */
public class MonthPeriodModel implements Serializable {

    public int year;
    public int month;
    public int weekCounter;
    public long timeStart;
    public long timeEnd;

    public MonthPeriodModel(int year, int month, int weekCounter, long timeStart, long timeEnd) {
        this.year = year;
        this.month = month;
        this.weekCounter = weekCounter;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
    }
}
