/*
 * A serializable year/week/month/day value with field-wise equality and a comparator that orders
 * periods newest first.
 */
package unnamed;

import java.io.Serializable;
import java.util.Comparator;

public class DailyPeriod implements Serializable {

    public int year;
    public int week;
    public int month;
    public int day;

    public DailyPeriod(int year, int week, int month, int day) {
        this.year = year;
        this.week = week;
        this.month = month;
        this.day = day;
    }

    /**
     * Compares year, then month, then day, and negates the result. Week is ignored here although
     * equals and hashCode use it, so two periods that differ only in week compare as 0 yet are
     * unequal.
     */
    public static Comparator<DailyPeriod> NEWEST_FIRST = new Comparator<DailyPeriod>() {
        @Override
        public int compare(DailyPeriod lhs, DailyPeriod rhs) {
            int result = Integer.compare(lhs.year, rhs.year);
            if (result == 0) result = Integer.compare(lhs.month, rhs.month);
            if (result == 0) result = Integer.compare(lhs.day, rhs.day);

            // Example: lhs month 3 against rhs month 2 in the same year gives 1, negated to -1, so
            // month 3 sorts first.
            return -1 * result; //reverse
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DailyPeriod that = (DailyPeriod) o;

        if (year != that.year) return false;
        if (week != that.week) return false;
        if (month != that.month) return false;
        return day == that.day;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier hash over the same four fields that equals checks.
        int result = year;
        result = 31 * result + week;
        result = 31 * result + month;
        result = 31 * result + day;
        return result;
    }

    @Override
    public String toString() {
        return "DailyPeriodModel{" +
                "year=" + year +
                ", week=" + week +
                ", month=" + month +
                ", day=" + day +
                '}';
    }
}
