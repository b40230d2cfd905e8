/*
 * Holds two public long bounds, start and end, with no validation.
 */
package unnamed;

public class TimeRange {
    public long start;
    public long end;
}
