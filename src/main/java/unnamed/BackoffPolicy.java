/*
 * Mutable timeout and retry count; the timeout starts at 2500 ms and the retry count at zero.
 */
package unnamed;

public class BackoffPolicy {
    public int timeoutMs;
    public int retryCount;

    public BackoffPolicy() {
        timeoutMs = 2500;
    }
}
