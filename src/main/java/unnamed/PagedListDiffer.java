/*
 * Connects a RecyclerView adapter to paged lists. The constructor wraps the adapter in an
 * AdapterUpdateCallback and builds an AsyncConfig around the diff callback, and updateCallback
 * forwards each inserted, removed or changed range to that wrapper. getItemCount prefers
 * currentList and falls back to pendingList. dispatchCurrentListChange tells every registered
 * listener about a swap before it runs the commit callback. currentList, pendingList, generation
 * and submitting are public fields that this class never assigns.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PagedListDiffer<T> {

	public final ListUpdateListener adapterUpdateCallback;
	public Executor backgroundExecutor = TaskExecutors.diskIO;

	/**
	 * A copy-on-write list lets listeners be added or removed while a dispatch is iterating,
	 * because the loop walks a snapshot.
	 */
	public final List<ListListener<T>> listeners = new CopyOnWriteArrayList<>();

	public PagedStorageList<T> currentList;

	public PagedStorageList<T> pendingList;

	public int generation;

	public boolean submitting;

	public PagedStorageList.PagedListCallback updateCallback = new PagedStorageList.PagedListCallback() {
		@Override
		public void onInserted(int position, int count) {
			PagedListDiffer.this.adapterUpdateCallback.onItemRangeInserted(position, count);
		}

		public void onRemoved(int position, int count) {
			PagedListDiffer.this.adapterUpdateCallback.onItemRangeRemoved(position, count);
		}

		@Override
		public void onChanged(int position, int count) {
			// A null payload asks the adapter to rebind the whole range rather than apply a
			// partial update.
			PagedListDiffer.this.adapterUpdateCallback.onItemRangeChanged(position, count, null);
		}
	};

	public interface ListListener<T> {
		void onCurrentListChanged(PagedStorageList<T> previousList, PagedStorageList<T> currentList);
	}

	public PagedListDiffer(RecyclerView.Adapter adapter, DiffCalculator.ItemDiffCallback<T> mDiffCallback) {
		adapterUpdateCallback = new AdapterUpdateCallback(adapter);
		AsyncConfig.AsyncConfigBuilder<T> builder = new AsyncConfig.AsyncConfigBuilder<>(mDiffCallback);
		// Without an explicit executor, the builder shares one lazily created pool
		if (builder.backgroundThreadExecutor == null) {
			// Checking and creating the pool under EXECUTOR_LOCK makes concurrent constructors
			// agree on a single two-thread pool instead of each starting its own.
			synchronized (AsyncConfig.AsyncConfigBuilder.EXECUTOR_LOCK) {
				if (AsyncConfig.AsyncConfigBuilder.sharedExecutor == null) {
					AsyncConfig.AsyncConfigBuilder.sharedExecutor = Executors.newFixedThreadPool(2);
				}
			}
			builder.backgroundThreadExecutor = AsyncConfig.AsyncConfigBuilder.sharedExecutor;
		}
		config = new AsyncConfig<>(null, builder.backgroundThreadExecutor, builder.diffCallback);
	}


	public int getItemCount() {
		if (currentList != null) {
			return currentList.size();
		}
		// With no current list, the pending list's size is reported: for example 20 while a
		// 20-item list waits to be committed, and 0 when neither list exists.
		return pendingList == null ? 0 : pendingList.size();
	}

	public final void dispatchCurrentListChange(PagedStorageList<T> previousList, PagedStorageList<T> currentList, Runnable commitCallback) {
		// Listeners run before commitCallback, so the callback runs only after every listener has
		// seen the swap.
		for (ListListener<T> listener : listeners) {
			listener.onCurrentListChanged(previousList, currentList);
		}
		if (commitCallback != null) {
			commitCallback.run();
		}
	}

	public final AsyncConfig<T> config;
}
