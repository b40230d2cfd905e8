/*
 * Waits for a FrameLayout to gain a parent, then passes the stored PlaceholderViewHolder to the
 * adapter's v method.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager2.adapter.FragmentStateAdapter;

public class FragmentAttachListener implements View.OnLayoutChangeListener {
    public final FragmentStateAdapter adapter;
    public final FrameLayout layout;
    public final PlaceholderViewHolder callback;

    public FragmentAttachListener(FragmentStateAdapter adapter, FrameLayout layout, PlaceholderViewHolder callback) {
        this.adapter = adapter;
        this.layout = layout;
        this.callback = callback;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Layout passes that run before the layout is attached are ignored, and the listener stays
        // registered for the next one.
        if (layout.getParent() != null) {
            // Removed before the call so later layout passes can't repeat it.
            layout.removeOnLayoutChangeListener(this);
            adapter.v(callback);
        }   // view is attached

    }
}
