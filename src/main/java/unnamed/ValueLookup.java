package unnamed;

import com.google.android.datatransport.runtime.backends.TransportBackend;

/**
 * Looks up a {@link TransportBackend} by name.
 */
public interface ValueLookup {

    /**
     * Name matching and the result for an unknown name are left to the implementation.
     */
    TransportBackend lookup(String name);

}
