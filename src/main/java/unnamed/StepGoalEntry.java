/*
 * Holds one step goal as an id, an active flag and a value; equality and hashing depend on id
 * alone, so two entries with the same id but different values compare equal.
 */
package unnamed;

import android.provider.BaseColumns;

import java.io.Serializable;

public class StepGoalEntry implements BaseColumns, Serializable {
    private long id;
    private boolean active;
    private long value;

    public StepGoalEntry(long id, boolean active, long value) {
        super();
        this.id = id;
        this.active = active;
        this.value = value;
    }


    /**
     * Leaves id at 0, so entries built this way all equal one another until setId gives each one
     * its own id.
     */
    public StepGoalEntry(boolean active, long value) {
        super();
        this.active = active;
        this.value = value;
    }

    public long getId() {
        return id;
    }

    public long getValue() {
        return value;
    }

    public boolean isActive() {
        return active;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setValue(long value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StepGoalEntry that = (StepGoalEntry) o;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of the long id into the low 32, consistent with equals, which
        // also uses only id.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return LayoutUtils.newBuilder("StepGoalEntry{id=")
                .append(id)
                .append(", active=")
                .append(active)
                .append(", value=")
                .append(value)
                .append('}').toString();
    }
}
