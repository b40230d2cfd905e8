/*
 * Records animation data per ViewHolder for a layout pass. Each holder maps to a pooled InfoRecord
 * whose bits say whether it was marked in pre-layout and whether pre or post info is stored. The
 * setters create a record on demand. popInfo takes out one info and returns the record to the pool
 * once neither info is left. removeInfo drops a holder from both the map and the changedHolders
 * set.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public class ItemInfoRegistry {
    public final ArrayMapCompat<RecyclerView.ViewHolder, InfoRecord> infoMap = new ArrayMapCompat<>();
    public final ArraySetCompat<RecyclerView.ViewHolder> changedHolders = new ArraySetCompat<>();

    public void markPreLayout(RecyclerView.ViewHolder holder) {
        // Each setter looks up or creates the record, so marks and infos can arrive in any order
        // for a holder.
        InfoRecord record = infoMap.getOrDefault(holder, null);
        if (record == null) {
            record = InfoRecord.obtain();
            infoMap.put(holder, record);
        }

        int flags = record.flags;
        record.flags = flags | 1;
    }

    public void setPostInfo(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo info) {
        InfoRecord record = infoMap.getOrDefault(holder, null);
        if (record == null) {
            record = InfoRecord.obtain();
            infoMap.put(holder, record);
        }

        record.postInfo = info;
        int flags = record.flags;
        record.flags = flags | 8;
    }

    public void setPreInfo(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo info) {
        InfoRecord record = infoMap.getOrDefault(holder, null);
        if (record == null) {
            record = InfoRecord.obtain();
            infoMap.put(holder, record);
        }

        record.preInfo = info;
        int flags = record.flags;
        record.flags = flags | 4;
    }

    public boolean isPreLayout(RecyclerView.ViewHolder holder) {
        InfoRecord record = infoMap.getOrDefault(holder, null);
        // Returns false for a holder with no record.
        return record != null && (record.flags & 1) != 0;
    }

    public final RecyclerView.ItemAnimator.ItemHolderInfo popInfo(RecyclerView.ViewHolder holder, int flag) {
        int index = infoMap.indexOfKey(holder);
        if (index < 0) {
            return null;
        }
        InfoRecord record = infoMap.valueAt(index);
        if (record != null && (record.flags & flag) != 0) {
            // Clearing the bit makes a second pop with the same flag return null. For example,
            // flags 13 popped with 4 become 9; 9 & 12 is 8, so the record stays.
            int flags = record.flags = record.flags & ~flag;
            RecyclerView.ItemAnimator.ItemHolderInfo info;
            if (flag == 4) {
                info = record.preInfo;
            } else {
                // Only 4 or 8 are accepted here; a combined value such as 12 throws.
                if (flag != 8) {
                    throw new IllegalArgumentException("Must provide flag PRE or POST");
                }
                info = record.postInfo;
            }
            // the record is recycled once neither pre nor post info remains
            if ((flags & 12) == 0) {
                // For example, a record with flags 9 popped with 8 leaves 1; 1 & 12 is 0, so the
                // record is removed and recycled despite its pre-layout mark.
                infoMap.removeAt(index);
                InfoRecord.recycle(record);
            }
            return info;
        }
        return null;
    }

    public void clearPreLayout(RecyclerView.ViewHolder holder) {
        InfoRecord record = infoMap.getOrDefault(holder, null);
        if (record == null) {
            return;
        }
        int flags = record.flags;
        // This leaves pre and post info untouched. A record holding only the mark stays in the map
        // with flags 0.
        record.flags = flags & ~1;
    }

    public void removeInfo(RecyclerView.ViewHolder holder) {
        // The scan runs from the end and compares by reference, stopping at the first match.
        int index = changedHolders.size() - 1;
        while (index >= 0) {
            if (holder == changedHolders.valueAt(index)) {
                // mark the slot as removed; the array is compacted later
                Object[] objects = changedHolders.array;
                Object object = objects[index];
                if (object != ArraySetCompat.REMOVED) {
                    objects[index] = ArraySetCompat.REMOVED;
                    changedHolders.garbage = true;
                }
                break;
            } else {
                --index;
            }
        }

        // A holder missing from the set, the map or both is handled without error.
        InfoRecord record = infoMap.remove(holder);
        if (record != null) {
            InfoRecord.recycle(record);
        }
    }

    public static class InfoRecord {
        /**
         * obtain takes a record from this pool of capacity 20 and falls back to a new one when the
         * pool is empty.
         */
        public static ObjectPool<InfoRecord> pool = new ObjectPool<>(20);

        // 1 = pre-layout mark, 4 = pre info set, 8 = post info set
        public int flags;
        public RecyclerView.ItemAnimator.ItemHolderInfo preInfo;
        public RecyclerView.ItemAnimator.ItemHolderInfo postInfo;

        public static InfoRecord obtain() {
            InfoRecord record = pool.acquire();
            return record == null ? new InfoRecord() : record;
        }

        public static void recycle(InfoRecord record) {
            // Fields are reset before release so a reused record starts with no flags and no info.
            record.flags = 0;
            record.preInfo = null;
            record.postInfo = null;
            pool.release(record);
        }
    }

    public interface InfoCallback {
    }
}
