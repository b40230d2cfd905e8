package unnamed;

import java.io.Serializable;

/**
 * A phone calendar whose events are synced as reminders: a row of the "time_calendar" table in
 * time.db, whose _id is the calendar's id in the calendar provider.
 */
public class CalendarEntry implements Serializable {

    private long id;
    /**
     * The calendar's display name, shown on its chip; not stored in the table.
     */
    public String accountName;

    public CalendarEntry(long id) {
        this.id = id;
    }

    public CalendarEntry(Long id, String accountName) {
        this.id = id;
        this.accountName = accountName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
