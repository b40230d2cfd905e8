/*
 * Adapts two PagedStorage lists to the diff algorithm's position-based callback. Each method turns
 * a diff position into a storage index and reads both items. It then decides by reference equality
 * first, nulls second and itemCallback last. Old positions are shifted by the stored oldOffset,
 * while new positions use the offset field of the new list as it stands at call time.
 */
package unnamed;

import java.util.Objects;

public final class ListDiffCallback extends MyersDiff.DiffCallback {
    public final PagedStorage newList;
    public final int newOffset;
    public final PagedStorage oldList;
    public final int oldOffset;
    public final MyersDiff.ItemCallback itemCallback;
    public final int extraOffset;

    public ListDiffCallback(PagedStorage oldList, int oldOffset, PagedStorage newList, MyersDiff.ItemCallback itemCallback, int newOffset, int extraOffset) {
        this.oldList = oldList;
        this.oldOffset = oldOffset;
        this.newList = newList;
        this.itemCallback = itemCallback;
        this.newOffset = newOffset;
        this.extraOffset = extraOffset;
    }

    @Override
    public final boolean areItemsSame(int oldItemPosition, int newItemPosition) {
        // Example: with oldOffset 3, diff position 0 reads old storage index 3.
        Object oldItem = this.oldList.get(this.oldOffset + oldItemPosition);
        PagedStorage pagedStorage = this.newList;
        Object newItem = pagedStorage.get(newItemPosition + pagedStorage.offset);
        // The same reference, including two nulls, counts as the same item without consulting
        // itemCallback.
        if (oldItem == newItem) {
            return true;
        }
        if (oldItem != null && newItem != null) {
            return this.itemCallback.areItemsTheSame(oldItem, newItem);
        }
        return false;
    }

    @Override
    public final boolean areContentsSame(int oldItemPosition, int newItemPosition) {
        Object oldItem = this.oldList.get(this.oldOffset + oldItemPosition);
        PagedStorage pagedStorage = this.newList;
        Object newItem = pagedStorage.get(newItemPosition + pagedStorage.offset);
        if (oldItem == newItem) {
            return true;
        }
        // When exactly one side is null the contents count as different.
        if (oldItem == null || newItem == null) {
            return false;
        }
        return this.itemCallback.areContentsTheSame(oldItem, newItem);
    }

    @Override
    public final Object getChangePayload(int oldItemPosition, int newItemPosition) {
        Object oldItem = this.oldList.get(this.oldOffset + oldItemPosition);
        PagedStorage pagedStorage = this.newList;
        Object newItem = pagedStorage.get(newItemPosition + pagedStorage.offset);
        // No payload is produced in any case; when both items are present, the call only throws if
        // itemCallback is null.
        if (oldItem == null || newItem == null) {
            return null;
        }
        Objects.requireNonNull(this.itemCallback);
        return null;
    }
}
