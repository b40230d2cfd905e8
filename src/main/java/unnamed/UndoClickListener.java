/*
 * Undo action for the snackbar shown after a sleep record is removed from the history list. On the
 * first click it dismisses the snackbar, writes the saved item list back to the activity's sleep
 * database, puts the record back into the adapter at its old index or at the end, and scrolls to
 * it.
 */
package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.ui.SleepActivity;

import java.util.List;

public class UndoClickListener implements View.OnClickListener {
    public boolean clicked;
    public final List items;
    public final StepRecord item;
    public final int position;
    public final Snackbar snackbar;
    public final SleepHistoryFragment fragment;
    public UndoClickListener(SleepHistoryFragment f, Snackbar s, List sleepItemList, StepRecord oldSleepItem, int oldSleepItemPosition) {
        fragment = f;
        snackbar = s;
        items = sleepItemList;
        item = oldSleepItem;
        position = oldSleepItemPosition;
        clicked = false;
    }
    @Override
    public void onClick(View v) {
        // The flag makes every click after the first do nothing.
        if(!clicked)
        {
            clicked = true;
            snackbar.dismiss();
            ((SleepActivity)fragment.getActivity()).sleepDatabase.insertActivities(items);

            // Put the removed item back, at the end when it had no position
            if (position == -1) {
                fragment.adapter.days.add(item);
                fragment.adapter.notifyItemInserted(fragment.adapter.days.size() - 1);
            } else {
                fragment.adapter.days.add(position, item);
                fragment.adapter.notifyItemRangeInserted(position, 1);
            }
            // The row after the restored one is refreshed as well. For example, restoring at 2 in
            // a list that now has 5 rows also updates row 3; nothing extra happens for the last
            // row.
            if(position < fragment.adapter.days.size() - 1)
                fragment.adapter.notifyItemChanged(position+1);

            // Scrolls to wherever the record went back, which is the last row when it had no
            // position.
            fragment.recyclerView.smoothScrollToPosition(position == -1 ? fragment.adapter.days.size() - 1 : position);
        }
    }
}
