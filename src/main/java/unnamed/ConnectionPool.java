package unnamed;

import java.lang.ref.Reference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Keeps at most 5 idle connections, each for up to 5 minutes of idleness.
 */
public final class ConnectionPool {
    public final int maxIdleConnections;

    public final long keepAliveDurationNs;
    public final RouteFailureSet routeDatabase;
    public boolean cleanupScheduled;
    public final Deque<PooledConnection> connections;

    public static final Executor EXECUTOR;

    static {
        SynchronousQueue<Runnable> queue = new SynchronousQueue<>();
        // Loads the utility class before the thread factory is created.
        byte[] emptyBytes = NetUtils.EMPTY_BYTES;
        // With zero core threads and a SynchronousQueue, each execute reuses an idle thread or
        // starts a new one. Threads die after 60 s unused, so an empty pool holds no thread.
        EXECUTOR = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L,
                TimeUnit.SECONDS,
                queue,
                new NamedThreadFactory("OkHttp ConnectionPool", true));
    }

    public final Runnable cleanupRunnable = new Runnable() {
        @Override
        public void run() {
            // Evicts one connection per pass and loops. It returns only when no connections
            // remain, clearing cleanupScheduled under the lock.
            while (true) {
                long now = System.nanoTime();
                long waitNanos;
                cleanup:
                {
                    PooledConnection longestIdleConnection = null;

                    // Find either a connection to evict, or the time that the next eviction is due.
                    synchronized (ConnectionPool.this) {
                        // MIN_VALUE makes the first idle connection always the longest-idle
                        // candidate.
                        long longestIdleDurationNs = Long.MIN_VALUE;
                        int idleConnectionCount = 0;
                        int inUseConnectionCount = 0;
                        for (PooledConnection connection : connections) {
                            // If the connection is in use, keep searching.
                            if (pruneAndGetAllocationCount(connection, now) > 0) {
                                inUseConnectionCount++;
                                continue;
                            }

                            idleConnectionCount++;

                            long idleDurationNs = now - connection.idleAtNanos;
                            if (idleDurationNs > longestIdleDurationNs) {
                                longestIdleConnection = connection;
                                longestIdleDurationNs = idleDurationNs;
                            }
                        }

                        waitNanos = keepAliveDurationNs;
                        // Eviction happens once the longest idle time reaches keep-alive or idle
                        // connections exceed 5. Example: keep-alive 300 s, longest idle 120 s, 3
                        // idle gives a 180 s wait.
                        if (longestIdleDurationNs < waitNanos && idleConnectionCount <= maxIdleConnections) {
                            if (idleConnectionCount > 0) {
                                // A connection will be ready to evict soon.
                                waitNanos -= longestIdleDurationNs;
                                break cleanup;
                            }
                            if (inUseConnectionCount > 0) {
                                // All connections are in use. It'll be at least the keep alive duration 'til we run again.
                                break cleanup;
                            }
                            // No connections, idle or in use.
                            cleanupScheduled = false;
                            waitNanos = -1L;
                            break cleanup;
                        }

                        // We've found a connection to evict. Remove it from the list, then close it below (outside
                        // of the synchronized block).
                        connections.remove(longestIdleConnection);
                    }

                    // Closed outside the lock so a slow close does not block other pool users.
                    NetUtils.closeQuietly(longestIdleConnection.socket);

                    // Cleanup again immediately.
                    waitNanos = 0L;
                }

                if (waitNanos == -1L) return;
                if (waitNanos > 0L) {
                    // wait takes millis plus nanos: 1,500,000 ns becomes 1 ms and 500,000 ns.
                    long waitMillis = waitNanos / 1000000L;
                    waitNanos -= (waitMillis * 1000000L);
                    synchronized (ConnectionPool.this) {
                        try {
                            // wait releases the monitor, so the list may change meanwhile. An
                            // interrupt just recomputes on the next pass.
                            ConnectionPool.this.wait(waitMillis, (int) waitNanos);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }
        }
    };

    public ConnectionPool() {
        this.connections = new ArrayDeque<>();
        this.routeDatabase = new RouteFailureSet();
        this.maxIdleConnections = 5;
        this.keepAliveDurationNs = TimeUnit.MINUTES.toNanos(5); // to ns
    }

    /**
     * Counts live allocations and drops those whose owner was garbage collected.
     */
    public final int pruneAndGetAllocationCount(PooledConnection connection, long now) {
        List<Reference<ConnectionAllocation>> references = connection.allocations;
        // i advances only when an entry is kept, because remove shifts the later entries down.
        for (int i = 0; i < references.size(); ) {
            Reference<ConnectionAllocation> reference = references.get(i);

            if (reference.get() != null) {
                i++;
                continue;
            }

            // We've discovered a leaked allocation. This is an application bug.
            ConnectionAllocation.AllocationReference streamAllocRef = (ConnectionAllocation.AllocationReference) reference;
            String message = "A connection to " + connection.route.address.url
                    + " was leaked. Did you forget to close a response body?";
            ConnectionLogger.INSTANCE.logCloseableLeak(message, streamAllocRef.callStackTrace);

            references.remove(i);
            connection.noNewStreams = true;

            // If this was the last allocation, the connection is eligible for immediate eviction.
            if (references.isEmpty()) {
                // Backdating by the keep-alive makes its idle time equal keep-alive, so the next
                // scan evicts it at once.
                connection.idleAtNanos = now - keepAliveDurationNs;
                return 0;
            }
        }

        return references.size();
    }
}
