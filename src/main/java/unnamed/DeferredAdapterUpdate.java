/*
 * A Runnable that, when run, clears the adapter's b_3 flag and then calls its s() method, in that
 * order.
 */
package unnamed;

import androidx.viewpager2.adapter.FragmentStateAdapter;

public class DeferredAdapterUpdate implements Runnable {
    public final FragmentStateAdapter adapter;

    public DeferredAdapterUpdate(FragmentStateAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.b_3 = false;
        adapter.s();
    }
}
