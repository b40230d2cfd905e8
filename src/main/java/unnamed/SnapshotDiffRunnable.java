/*
 * Computes a diff between two paged-list snapshots, then posts a Runnable to the main-thread
 * executor that commits the result on the owning PagedListDiffer. run() counts only the loaded
 * items of each storage, leaving out the leading and trailing null placeholders, and passes those
 * counts to MyersDiff. The commit goes ahead only if the differ's generation still equals
 * runGeneration, so a newer submission discards this result. It then swaps the snapshot for the
 * new list and reports padding changes and item changes to the update listener. Finally it replays
 * updates made since the snapshot and loads around the item nearest the last access.
 */
package unnamed;

import java.util.Objects;

public class SnapshotDiffRunnable implements Runnable {
    public final PagedListDiffer holder;
    public final PagedStorageList from;
    public final PagedStorageList to;
    public final int runGeneration;
    public final PagedStorageList next;
    public final Runnable callback;


    public SnapshotDiffRunnable(PagedListDiffer holder, PagedStorageList from, PagedStorageList to, int runGeneration, PagedStorageList next, Runnable callback) {
        this.holder = holder;
        this.from = from;
        this.to = to;
        this.runGeneration = runGeneration;
        this.next = next;
        this.callback = callback;
    }

    @Override
    public void run() {
        final PagedItemStorage fromStorage = this.from.storage;
        final PagedItemStorage toStorage = this.to.storage;
        final MyersDiff.ItemComparator diffCallback = this.holder.config.diffCallback;
        int leadingNullCount = fromStorage.leadingNullCount();
        int leadingNullCount2 = toStorage.leadingNullCount();
        // The loaded item count leaves out both null paddings; for example, size 100 with 10
        // leading and 20 trailing nulls gives 70 items for the diff.
        int oldItemCount = (fromStorage.size() - leadingNullCount) - fromStorage.trailingNullCount();
        int newItemCount = (toStorage.size() - leadingNullCount2) - toStorage.trailingNullCount();
        // The diff is sized by loaded item counts, so placeholder changes are handled separately
        // by the padding logic in the commit step.
        final MyersDiff.Result diffResult = MyersDiff.calculateDiff(new ListDiffCallback(fromStorage, leadingNullCount, toStorage, diffCallback, oldItemCount, newItemCount), true);
        Objects.requireNonNull(this.holder);
        Runnable latchRunnable = new Runnable() {
            @Override
            public void run() {
                SnapshotDiffRunnable outer = SnapshotDiffRunnable.this;
                PagedListDiffer differ = outer.holder;
                // only apply the diff if no newer list was submitted meanwhile
                if (differ.generation == outer.runGeneration) {
                    PagedStorageList newList = outer.next;
                    PagedStorageList diffSnapshot = outer.to;
                    MyersDiff.Result result = diffResult;
                    int lastAccessIndex = outer.from.lastItemIndex;
                    Runnable commitCallback = outer.callback;
                    PagedStorageList previousSnapshot = differ.snapshot;
                    // The differ must be holding a snapshot with no live list; any other state is
                    // inconsistent, and the commit stops with an exception.
                    if (previousSnapshot == null || differ.pagedList != null) {
                        throw new IllegalStateException("must be in snapshot state to apply diff");
                    }
                    differ.pagedList = newList;
                    differ.snapshot = null;
                    ListUpdateListener updateCallback = differ.updateCallback;
                    PagedItemStorage oldStorage = previousSnapshot.storage;
                    PagedItemStorage newStorage = newList.storage;
                    int oldTrailing = oldStorage.trailingNullCount();
                    int newTrailing = newStorage.trailingNullCount();
                    int oldLeading = oldStorage.leadingNullCount();
                    int newLeading = newStorage.leadingNullCount();
                    // With no null padding on either side, diff positions already match list
                    // positions and are dispatched unchanged.
                    if (oldTrailing == 0 && newTrailing == 0 && oldLeading == 0 && newLeading == 0) {
                        result.dispatchUpdatesTo(updateCallback);
                    } else {
                        // Trailing padding changes are reported first, at the old end of the list,
                        // so later leading and diff events keep positions counted from the front.
                        // For example, old size 50 with 8 trailing nulls and 5 new trailing nulls
                        // gives onRemoved(47, 3).
                        if (oldTrailing > newTrailing) {
                            int count = oldTrailing - newTrailing;
                            updateCallback.onRemoved(oldStorage.size() - count, count);
                        } else if (oldTrailing < newTrailing) {
                            updateCallback.onInserted(oldStorage.size(), newTrailing - oldTrailing);
                        }
                        if (oldLeading > newLeading) {
                            updateCallback.onRemoved(0, oldLeading - newLeading);
                        } else if (oldLeading < newLeading) {
                            updateCallback.onInserted(0, newLeading - oldLeading);
                        }
                        // Diff positions count only loaded items, so when leading nulls exist the
                        // events go through OffsetUpdateCallback with newLeading as its offset.
                        if (newLeading != 0) {
                            result.dispatchUpdatesTo(new OffsetUpdateCallback(newLeading, updateCallback));
                        } else {
                            result.dispatchUpdatesTo(updateCallback);
                        }
                    }
                    // Replays changes the new list received after the diff snapshot was taken, so
                    // callbacks also see updates that arrived while the diff ran.
                    newList.dispatchUpdatesSinceSnapshot(diffSnapshot, differ.pagedListCallback);
                    if (!differ.pagedList.isEmpty()) {
                        PagedItemStorage previousStorage = previousSnapshot.storage;
                        PagedItemStorage snapshotStorage = diffSnapshot.storage;
                        int previousLeading = previousStorage.leadingNullCount();
                        // The last accessed index becomes a position among the old loaded items; a
                        // negative value, or one at or past previousLoaded, means the access fell
                        // in null padding and the search below is skipped.
                        int oldPosition = lastAccessIndex - previousLeading;
                        int previousLoaded = previousStorage.size() - previousLeading - previousStorage.trailingNullCount();
                        int newPosition;
                        transform: {
                            // look for a nearby old position that survived the diff, alternating around the last access
                            if (oldPosition >= 0 && oldPosition < previousLoaded) {
                                for (int step = 0; step < 30; step++) {
                                    // Steps 0 to 29 give offsets 0, 0, +1, -1, +2, -2 and so on,
                                    // up to -14, so candidates alternate around oldPosition;
                                    // oldPosition 10 tries 10, 10, 11, 9, 12, 8.
                                    int candidate = step / 2 * (step % 2 == 1 ? -1 : 1) + oldPosition;
                                    if (candidate >= 0 && candidate < previousStorage.storageCount) {
                                        try {
                                            int converted = result.convertOldPositionToNew(candidate);
                                            // A result of -1 means the candidate did not survive
                                            // into the new list, so the next candidate is tried.
                                            if (converted != -1) {
                                                newPosition = converted + snapshotStorage.positionOffset;
                                                break transform;
                                            }
                                        } catch (IndexOutOfBoundsException e) {
                                            // This break leaves only the for loop, so an
                                            // out-of-range conversion falls through to the clamped
                                            // fallback below.
                                            break;
                                        }
                                    }
                                }
                            }
                            // Fallback when no nearby item survived: lastAccessIndex is clamped
                            // into the snapshot's range, so index 120 on a snapshot of size 100
                            // gives 99, and an empty snapshot gives 0.
                            newPosition = Math.max(0, Math.min(lastAccessIndex, snapshotStorage.size() - 1));
                        }
                        PagedStorageList current = differ.pagedList;
                        // Clamped again against the current list, whose size can differ from the
                        // snapshot's, before loading is triggered around that position.
                        current.loadAround(Math.max(0, Math.min(current.size() - 1, newPosition)));
                    }
                    // Called only after every update event has been dispatched and loading has
                    // been requested, with the replaced snapshot as the previous list.
                    differ.onCurrentListChanged(previousSnapshot, differ.pagedList, commitCallback);
                }
            }
        };
        // The commit is posted rather than run inline, so differ state and listener callbacks are
        // only touched through the main-thread executor.
        AppExecutors.getInstance().mainThread.execute(latchRunnable);
    }
}
