/*
 * Reverses a removal from the sleep list when the Snackbar's undo action is clicked. onClick
 * dismisses the Snackbar and writes removedItems back through the SleepActivity's sleepDatabase.
 * It then puts item back into the fragment adapter's ranges at position, or appends it when
 * position is -1. The adapter is told about the insert, the row after it is refreshed if one
 * exists, and the list scrolls to the restored row. The fragment's activity must be a
 * SleepActivity, because the cast requires it.
 */
package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.ui.SleepActivity;

import java.util.List;

/**
 * Pass on anything to the undo click listener that's needed to reverse a removal
 */
public class SleepUndoClickListener implements View.OnClickListener {
    public final TimePeriod item;
    public final List removedItems;
    public final Snackbar snackbar;
    public final int position;
    public final ListFragment fragment;

    public SleepUndoClickListener(
            final ListFragment fragment,
            final Snackbar snackbar,
            final List removedItems,
            final TimePeriod item,
            final int position) {
        this.fragment = fragment;
        this.snackbar = snackbar;
        this.removedItems = removedItems;
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(final View v) {
        snackbar.dismiss();

        ((SleepActivity) fragment.getActivity()).sleepDatabase.insertActivities(removedItems);

        if (position == -1) {
            fragment.adapter.ranges.add(item);
            fragment.adapter.notifyItemInserted(fragment.adapter.ranges.size() - 1);
        } else {
            fragment.adapter.ranges.add(position, item);

            // Notify adapter of the item insert
            fragment.adapter.notifyItemRangeInserted(position, 1);
        }

        // For example, with position -1 and 5 ranges after the add, index is 4, the last row, so
        // no following row is refreshed.
        final int index = position == -1 ? fragment.adapter.ranges.size() - 1 : position;

        if (index < fragment.adapter.ranges.size() - 1) {
            // Refresh the following item
            fragment.adapter.notifyItemChanged(index + 1);
        }

        // Scroll to the added item
        fragment.recyclerView.smoothScrollToPosition(index);
    }
}
