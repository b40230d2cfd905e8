package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Forwards each list update to the adapter, passing position, count and payload through unchanged.
 */
public final class AdapterUpdateCallback implements ListUpdateListener {

    public final RecyclerView.e adapter;

    public AdapterUpdateCallback(RecyclerView.e eVar) {
        this.adapter = eVar;
    }

    @Override
    public void onInserted(int i, int i2) {
        this.adapter.a_9.f(i, i2);
    }

    @Override
    public void onRemoved(int i, int i2) {
        this.adapter.a_9.c(i, i2);
    }

    @Override
    public void onChanged(int i, int i2, Object obj) {
        this.adapter.a_9.d(i, i2, obj);
    }

    @Override
    public void onMoved(int i, int i2) {
        this.adapter.a_9.e(i, i2);
    }
}
