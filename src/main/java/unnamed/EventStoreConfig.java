/*
 * Immutable holder for five storage and loading limits, exposed through overriding accessors of
 * its parent type, with value-based equality, hashing and a readable string form.
 */
package unnamed;

public final class EventStoreConfig extends zt {

    public final long maxStorageSizeInBytes;
    public final int loadBatchSize;
    public final int criticalSectionEnterTimeoutMs;
    public final long eventCleanUpAge;
    public final int maxBlobByteSizePerRow;

    public EventStoreConfig(
            long maxStorageSizeInBytes,
            int loadBatchSize,
            int criticalSectionEnterTimeoutMs,
            long eventCleanUpAge,
            int maxBlobByteSizePerRow,
            EventStoreConfigBuilder builder) {
        this.maxStorageSizeInBytes = maxStorageSizeInBytes;
        this.loadBatchSize = loadBatchSize;
        this.criticalSectionEnterTimeoutMs = criticalSectionEnterTimeoutMs;
        this.eventCleanUpAge = eventCleanUpAge;
        this.maxBlobByteSizePerRow = maxBlobByteSizePerRow;
    }

    @Override
    public long maxStorageSizeInBytes() {
        return maxStorageSizeInBytes;
    }

    @Override
    public int loadBatchSize() {
        return loadBatchSize;
    }

    @Override
    public int criticalSectionEnterTimeoutMs() {
        return criticalSectionEnterTimeoutMs;
    }

    @Override
    public long eventCleanUpAge() {
        return eventCleanUpAge;
    }

    @Override
    public int maxBlobByteSizePerRow() {
        return maxBlobByteSizePerRow;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any object of the parent type can be equal, not only this class: each of the five values
        // is compared through the other object's accessors, and a different type or the first
        // mismatch yields false.
        return (!(o instanceof zt) || maxStorageSizeInBytes != ((zt) o).maxStorageSizeInBytes() || loadBatchSize != ((zt) o).loadBatchSize() || criticalSectionEnterTimeoutMs != ((zt) o).criticalSectionEnterTimeoutMs() || eventCleanUpAge != ((zt) o).eventCleanUpAge() || maxBlobByteSizePerRow != ((zt) o).maxBlobByteSizePerRow()) ? false : true;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, for each field in declaration order, multiplies by 1000003 and then
        // XORs the field in, so field order affects the result.
        int h = 1;
        h *= 1000003;
        // Longs are folded to 32 bits by XORing the high half into the low half; for example
        // 0x100000002 gives 1 ^ 0x100000002 = 0x100000003, which truncates to 3.
        h ^= (int) ((maxStorageSizeInBytes >>> 32) ^ maxStorageSizeInBytes);
        h *= 1000003;
        h ^= loadBatchSize;
        h *= 1000003;
        h ^= criticalSectionEnterTimeoutMs;
        h *= 1000003;
        h ^= (int) ((eventCleanUpAge >>> 32) ^ eventCleanUpAge);
        h *= 1000003;
        h ^= maxBlobByteSizePerRow;
        return h;
    }

    @Override
    public String toString() {
        // The chained builder holds everything up to the last label; the final value and the
        // closing brace are handed to appendAndBuild separately.
        return LayoutUtils.appendAndBuild(LayoutUtils.newBuilder("EventStoreConfig{maxStorageSizeInBytes=")
                .append(maxStorageSizeInBytes).append(", loadBatchSize=")
                .append(loadBatchSize)
                .append(", criticalSectionEnterTimeoutMs=")
                .append(criticalSectionEnterTimeoutMs)
                .append(", eventCleanUpAge=").append(eventCleanUpAge)
                .append(", maxBlobByteSizePerRow="), maxBlobByteSizePerRow, "}");
    }

}
