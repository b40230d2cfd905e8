package unnamed;

import com.google.auto.value.AutoValue;

/**
 * Outcome of a backend call: a {@link Status} and a wait time in milliseconds.
 */
@AutoValue
public abstract class BackendResponse {

    /** Result status of a backend call. */
    public enum Status {
        OK,

        TRANSIENT_ERROR,

        FATAL_ERROR
    }

    public abstract Status status();

    /**
     * Milliseconds to wait before the next request. The fatal factory sets this to -1.
     */
    public abstract long nextRequestWaitMillis();

    /**
     * Returns a {@link Status#FATAL_ERROR} response with a wait time of -1.
     */
    public static BackendResponse createFatalError() {
        return new BackendResponseValue(Status.FATAL_ERROR, -1L);
    }
}
