package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds values stored under string keys.
 */
public abstract class KeyedCache {
    /**
     * Shared map; every read or write of it in this class holds its monitor.
     */
    public final Map<String, Object> cache = new HashMap<>();
    /**
     * Volatile so a change made on another thread is seen by later calls without taking the lock.
     */
    public volatile boolean closeDuplicates = false;

    public void onCleared() {
    }

    /**
     * Stores the value for the given key unless another value is already present, and returns the stored value.
     * <br>
     * If {@link #closeDuplicates} is true, the returned value is closed when it is {@link Closeable}.
     *
     * @param key   the key
     * @param value the value
     * @return the put value or the value that is already present
     */
    @SuppressWarnings("unchecked")
    public <T> T putIfAbsent(String key, T value) {
        Object old;
        // Lookup and insert share one lock, so two concurrent callers with the same key cannot
        // both store; the first value wins.
        synchronized (cache) {
            old = cache.get(key);
            // A key mapped to null counts as absent, so the next call replaces that entry.
            if (old == null) {
                cache.put(key, value);
            }
        }
        if (old != null) {
            value = (T) old;
        }
        if (closeDuplicates && value instanceof Closeable) {
            try {
                ((Closeable) value).close();
            } catch (IOException e) {
                // An IOException from close is rethrown unchecked, so callers need no throws
                // clause.
                throw new RuntimeException(e);
            }
        }
        return value;
    }
}
