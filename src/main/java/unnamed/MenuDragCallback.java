package unnamed;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

/**
 * Drag reordering of the band's in-use menu and shortcut lists: rows move up and down by a long
 * press, nothing is swiped away. The subclass saves and sends the order when the drag ends.
 */
public abstract class MenuDragCallback extends ItemTouchHelper.Callback {

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    /**
     * Moves the dragged key to the target row in the adapter's list, so the order the user sees is
     * the order saved in clearView.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        if (!(recyclerView.getAdapter() instanceof MiBandMenuFragment.MenuListAdapter)) {
            return false;
        }
        MiBandMenuFragment.MenuListAdapter adapter = (MiBandMenuFragment.MenuListAdapter) recyclerView.getAdapter();
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        if (adapter.items == null || from < 0 || to < 0) {
            return false;
        }
        Collections.swap(adapter.items, from, to);
        adapter.notifyItemMoved(from, to);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // no swipe directions are offered
    }
}
