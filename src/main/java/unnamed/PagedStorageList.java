/*
 * Presents the items of a PagedStorage as a List and records which positions are used so that
 * subclasses can load more. get and size read straight through to the storage. loadAround stores
 * the last absolute position and widens the lowest and highest indices accessed, then passes the
 * index to the subclass's onIndexAccessed. Listeners are held as weak references and told of
 * inserted or changed ranges, newest registration first. detach sets an atomic flag that
 * isDetached reads.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PagedStorageList<T> extends AbstractList<T> {
    public static final int UNSET_INDEX = 0;
    public final ArrayList<WeakReference<PagedListCallback>> callbacks = new ArrayList();
    public final Executor mainThreadExecutor;
    public final Executor backgroundExecutor;
    public final PagedListConfig config;
    public final PagedStorage<T> storage;
    public final AtomicBoolean detached = new AtomicBoolean(false);
    /**
     * Holds storage.positionOffset plus the list index from the last valid loadAround call, and
     * stays 0 until that first call.
     */
    public int lastItemIndex = UNSET_INDEX;
    public T lastItem = null;
    /**
     * These start at the extreme int values, so the first loadAround sets both bounds to its
     * index; e.g. after loadAround(5) and then loadAround(2), the lowest is 2 and the highest is
     * 5.
     */
    public int lowestIndexAccessed = Integer.MAX_VALUE;
    public int highestIndexAccessed = Integer.MIN_VALUE;
    public final int bufferSize;

    public PagedStorageList(PagedStorage<T> storage, Executor mainThreadExecutor, Executor backgroundExecutor, PagedListConfig config) {
        this.storage = storage;
        this.mainThreadExecutor = mainThreadExecutor;
        this.backgroundExecutor = backgroundExecutor;
        this.config = config;
        // One page plus the prefetch distance on each side; e.g. a page size of 20 and a prefetch
        // distance of 10 give 40.
        this.bufferSize = config.prefetchDistance * 2 + config.pageSize;
    }

    /**
     * Brings the callback up to date before registering it. An empty previous snapshot is reported
     * as a single insert covering every stored item, a non-empty one is diffed by the subclass,
     * and a null snapshot or this list itself sends nothing.
     */
    public void addWeakCallback(List<T> previousSnapshot, PagedListCallback callback) {
        if (previousSnapshot != null && previousSnapshot != this) {
            if (previousSnapshot.isEmpty()) {
                if (!this.storage.isEmpty()) {
                    callback.onInserted(0, this.storage.size());
                }
            } else {
                // A non-empty previous snapshot must be a PagedStorageList, or this cast throws
                // ClassCastException.
                this.dispatchUpdatesSince((PagedStorageList) previousSnapshot, callback);
            }
        }

        // Drops references whose callbacks have been collected, so dead entries do not pile up as
        // callbacks are added.
        for (int i = this.callbacks.size() - 1; i >= 0; --i) {
            PagedListCallback currentCallback = this.callbacks.get(i).get();
            if (currentCallback == null) {
                this.callbacks.remove(i);
            }
        }

        this.callbacks.add(new WeakReference<>(callback));
    }

    public void detach() {
        this.detached.set(true);
    }

    public abstract void dispatchUpdatesSince(PagedStorageList<T> snapshot, PagedListCallback callback);

    public abstract DataSource<?, T> getDataSource();

    public abstract Object getLastKey();

    @Override
    public T get(int index) {
        T item = this.storage.get(index);
        // Only non-null items replace lastItem, so reading a null slot keeps the previous one.
        if (item != null) {
            this.lastItem = item;
        }

        return item;
    }

    public abstract boolean isContiguous();

    public boolean isDetached() {
        return this.detached.get();
    }

    public boolean isDetachedSafe() {
        return this.isDetached();
    }

    public void loadAround(int index) {
        // The index must lie in 0 to size() - 1; any other value records nothing and throws
        // IndexOutOfBoundsException.
        if (index >= 0 && index < this.size()) {
            this.lastItemIndex = this.storage.positionOffset + index;
            // onIndexAccessed runs before the bounds are widened, so the subclass still sees the
            // previous lowest and highest indices.
            this.onIndexAccessed(index);
            this.lowestIndexAccessed = Math.min(this.lowestIndexAccessed, index);
            this.highestIndexAccessed = Math.max(this.highestIndexAccessed, index);
        } else {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + this.size());
        }
    }

    public abstract void onIndexAccessed(int index);

    public void notifyChanged(int position, int count) {
        // A zero count is skipped, so callbacks never receive empty ranges; cleared references are
        // passed over but not removed here.
        if (count != 0) {
            for (int i = this.callbacks.size() - 1; i >= 0; --i) {
                PagedListCallback callback = this.callbacks.get(i).get();
                if (callback != null) {
                    callback.onChanged(position, count);
                }
            }

        }
    }

    public void notifyInserted(int position, int count) {
        if (count != 0) {
            for (int i = this.callbacks.size() - 1; i >= 0; --i) {
                PagedListCallback callback = this.callbacks.get(i).get();
                if (callback != null) {
                    callback.onInserted(position, count);
                }
            }

        }
    }

    /**
     * Also prunes cleared references along the way. A callback that was never added leaves the
     * list unchanged apart from that pruning.
     */
    public void removeWeakCallback(PagedListCallback callback) {
        for (int i = this.callbacks.size() - 1; i >= 0; --i) {
            PagedListCallback currentCallback = this.callbacks.get(i).get();
            if (currentCallback == null || currentCallback == callback) {
                this.callbacks.remove(i);
            }
        }

    }

    @Override
    public int size() {
        return this.storage.size();
    }

    public abstract static class PagedListCallback {
        public abstract void onChanged(int position, int count);

        public abstract void onInserted(int position, int count);
    }

    public static class PagedListConfig {
        public final int pageSize;
        public final int prefetchDistance;
        public final boolean placeholdersEnabled;
        public final int initialLoadSizeHint;

        /**
         * maxSize is accepted but not stored.
         */
        public PagedListConfig(int pageSize, int prefetchDistance, boolean placeholdersEnabled, int initialLoadSizeHint, int maxSize) {
            this.pageSize = pageSize;
            this.prefetchDistance = prefetchDistance;
            this.placeholdersEnabled = placeholdersEnabled;
            this.initialLoadSizeHint = initialLoadSizeHint;
        }
    }
}
