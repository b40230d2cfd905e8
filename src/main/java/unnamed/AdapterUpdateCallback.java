/*
 * Forwards list-diff events to a RecyclerView adapter. Each inserted, removed, changed or moved
 * report from ListUpdateListener becomes the matching notify call, so the adapter redraws only the
 * affected rows.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public final class AdapterUpdateCallback implements ListUpdateListener {

    public final RecyclerView.Adapter adapter;

    public AdapterUpdateCallback(RecyclerView.Adapter eVar) {
        this.adapter = eVar;
    }

    @Override
    public void onItemRangeInserted(int i, int i2) {
        this.adapter.notifyItemRangeInserted(i, i2);
    }

    @Override
    public void onItemRangeRemoved(int i, int i2) {
        this.adapter.notifyItemRangeRemoved(i, i2);
    }

    @Override
    public void onItemRangeChanged(int i, int i2, Object obj) {
        this.adapter.notifyItemRangeChanged(i, i2, obj);
    }

    @Override
    public void onItemRangeMoved(int i, int i2) {
        // The two arguments are passed on as the from and to positions of a single item, so a move
        // maps to notifyItemMoved rather than to a range call.
        this.adapter.notifyItemMoved(i, i2);
    }
}
