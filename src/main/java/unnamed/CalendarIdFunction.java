package unnamed;

import com.google.common.base.Function;

/**
 * Keys a stored calendar by its id, so the calendars kept in the database can be looked up by the
 * ids the device reports.
 */
public final class CalendarIdFunction implements Function<CalendarEntry, Long> {
    public static final CalendarIdFunction INSTANCE = new CalendarIdFunction();

    @Override
    public final Long apply(CalendarEntry entry) {
        return entry.getId();
    }
}
