/*
 * Frozen copy of a paged list. The constructor builds a new GapList from the original's storage,
 * reuses its executors and config, and captures its data source, contiguity flag, last item index
 * and last key. The snapshot always reports itself detached and returns only the captured values.
 * Its onIndexAccessed and dispatchUpdatesSince do nothing, so accesses and comparisons on it start
 * no work here.
 */
package unnamed;

import java.util.Objects;

public class SnapshotPagedList<T> extends PagedStorageList<T> {
    public final DataSource<?, T> source;

    public final boolean contiguous;

    public final Object lastKey;

    public SnapshotPagedList(PagedStorageList<T> pagedStorageList) {
        // requireNonNull makes a snapshot of a list with null storage fail at once with
        // NullPointerException.
        super(new GapList<>(Objects.requireNonNull(pagedStorageList.storage)), pagedStorageList.mainThreadExecutor, pagedStorageList.backgroundExecutor, pagedStorageList.config);
        this.source = pagedStorageList.getDataSource();
        this.contiguous = pagedStorageList.isContiguous();
        this.lastItemIndex = pagedStorageList.lastItemIndex;
        this.lastKey = pagedStorageList.getLastKey();
    }

    @Override
    public DataSource<?, T> getDataSource() {
        return this.source;
    }

    @Override
    public boolean isContiguous() {
        return this.contiguous;
    }

    @Override
    public boolean isDetachedSafe() {
        return true;
    }

    @Override
    public boolean isDetached() {
        return true;
    }

    @Override
    public Object getLastKey() {
        return this.lastKey;
    }

    @Override
    public void dispatchUpdatesSince(PagedStorageList<T> pagedStorageList, PagedStorageList.PagedListCallback pagedListCallback) {
    }

    @Override
    public void onIndexAccessed(int i) {
    }
}
