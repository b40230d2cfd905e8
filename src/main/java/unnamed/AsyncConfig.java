/*
 * Bundles a background Executor with the DiffUtil.ItemCallback that compares list items. The
 * nested builder keeps the callback and a main executor, plus a static default executor and lock
 * that every builder instance shares.
 */
package unnamed;

import androidx.recyclerview.widget.DiffUtil;

import java.util.concurrent.Executor;

/**
 * Holds the executor for background work and the DiffUtil item callback.
 */
public final class AsyncConfig<T> {
    public final Executor backgroundExecutor;

    public final DiffUtil.ItemCallback<T> callback;

    public AsyncConfig(
            Executor mainThreadExecutor,
            Executor backgroundExecutor, DiffUtil.ItemCallback<T> callback) {
        this.backgroundExecutor = backgroundExecutor;
        this.callback = callback;
    }

    public static final class AsyncConfigBuilder<T> {

        /**
         * Static, so one default executor is shared by all builders of every item type.
         */
        public static Executor defaultExecutor;

        public static final Object lock = new Object();
        public Executor mainExecutor;
        public final DiffUtil.ItemCallback<T> callback;

        public AsyncConfigBuilder(DiffUtil.ItemCallback<T> diffCallback) {
            callback = diffCallback;
        }
    }
}
