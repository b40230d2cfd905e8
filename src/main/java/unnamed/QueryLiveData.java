/*
 * LiveData whose value comes from a Callable run on the database's query executor, or on its
 * transaction executor when inTransaction is set, and is recomputed when the invalidation tracker
 * reports a change to any of the given tables. h() adds it to the container's set and schedules
 * refreshRunnable, whose first run registers the table observer once through a weak wrapper.
 * Invalidations are handled on the main thread and queue another refresh only when e() returns
 * true. Three atomic flags hold the shared state: stale data, one computing thread at a time, and
 * one-time registration.
 */
package unnamed;

import android.annotation.SuppressLint;

import androidx.lifecycle.LiveData;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class QueryLiveData<T> extends LiveData<T> {
    public final QueryableDatabase database;
    /**
     * Starts true so the first refresh computes a value even before any invalidation.
     */
    public final AtomicBoolean computePending = new AtomicBoolean(true);
    public final AtomicBoolean computing = new AtomicBoolean(false);
    public final AtomicBoolean registeredObserver = new AtomicBoolean(false);
    public final boolean inTransaction;
    public final Runnable refreshRunnable;
    public final LiveDataContainer liveDataContainer;
    public final Callable<T> computeFunction;
    public final Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isActive = e();
            // Flipping false to true lets only one refresh be queued per stale period; when e() is
            // false the flag still ends up true, so the next refresh started by h() recomputes.
            if (computePending.compareAndSet(false, true) && isActive) {
                Executor executor;
                if (inTransaction) {
                    executor = database.getTransactionExecutor();
                } else {
                    executor = database.getQueryExecutor();
                }
                executor.execute(refreshRunnable);
            }
        }
    };
    public final InvalidationTracker.Observer observer;

    @SuppressLint("RestrictedApi")
    public QueryLiveData(final QueryableDatabase database,
                         final LiveDataContainer liveDataContainer, boolean inTransaction,
                         final Callable<T> computeFunction, String[] tableNames) {
        this.refreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (registeredObserver.compareAndSet(false, true)) {
                    // the observer is registered through a weak wrapper
                    InvalidationTracker invalidationTracker = database.getInvalidationTracker();
                    invalidationTracker.addObserver(new InvalidationTracker.WeakObserver(invalidationTracker, observer));
                }
                boolean computed;
                // The outer loop re-checks computePending after releasing the lock, because an
                // invalidation that arrived while another thread held computing could have had its
                // own refresh give up, and this pass picks it up.
                do {
                    computed = false;
                    // compute can happen only in 1 thread but no reason to lock others.
                    if (computing.compareAndSet(false, true)) {
                        // as long as it is invalid, keep computing.
                        try {
                            T value = null;
                            // Keeps recomputing while new invalidations arrive, so only the latest
                            // result reaches j(); a failure in the Callable is rethrown unchecked,
                            // and the finally block still resets computing.
                            while (computePending.compareAndSet(true, false)) {
                                computed = true;
                                try {
                                    value = computeFunction.call();
                                } catch (Exception e) {
                                    throw new RuntimeException("Exception while computing database live data.",
                                            e);
                                }
                            }
                            if (computed) {
                                j(value);
                            }
                        } finally {
                            // release compute lock
                            computing.set(false);
                        }
                    }
                } while (computed && computePending.get());
            }
        };
        this.database = database;
        this.inTransaction = inTransaction;
        this.computeFunction = computeFunction;
        this.liveDataContainer = liveDataContainer;
        observer = new InvalidationTracker.Observer(tableNames) {
            @Override
            public void onInvalidated(Set<String> tables) {
                AppExecutors executors = AppExecutors.getInstance();
                Runnable r = invalidateRunnable;
                // Runs the handler directly when already on the main thread and otherwise posts it
                // there, so the flag check and the e() call always happen on the main thread.
                if (executors.isMainThread()) {
                    r.run();
                } else {
                    executors.postToMainThread(r);
                }
            }
        };
    }

    @Override
    public void h() {
        liveDataContainer.liveDataSet.add(this);
        Executor executor;
        if (inTransaction) {
            executor = database.getTransactionExecutor();
        } else {
            executor = database.getQueryExecutor();
        }
        executor.execute(refreshRunnable);
    }

    @Override
    public void i() {
        // Only leaves the container's set; the table observer stays registered, and invalidations
        // still mark the data as stale.
        liveDataContainer.liveDataSet.remove(this);
    }
}
