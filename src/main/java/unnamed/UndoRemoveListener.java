/*
 * Undo action for a removed time lap. A click dismisses the snackbar, writes removedItems back to
 * the database, reinserts the lap in the fragment's adapter and scrolls the list to it.
 */
package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class UndoRemoveListener implements View.OnClickListener {
    public final TimeLapListFragment adapter;
    public final Snackbar undoSnackbar;
    public final List removedItems;
    public final TimeLap removedItem;
    public final int removedPosition;

    public UndoRemoveListener(TimeLapListFragment adapter, Snackbar undoSnackbar, List list, TimeLap removedItem, int removedPosition) {
        this.adapter = adapter;
        this.undoSnackbar = undoSnackbar;
        removedItems = list;
        this.removedItem = removedItem;
        this.removedPosition = removedPosition;
    }

    @Override
    public void onClick(View view) {
        undoSnackbar.dismiss();
        TimeDatabaseHelper database = new TimeDatabaseHelper(adapter.getContext());
        database.insertTimeLaps(removedItems);
        database.close();
        TimeLapListFragment.TimeLapAdapter adapter2 = adapter.adapter;
        TimeLap timeLap = removedItem;
        int position = removedPosition;
        // A position of -1 means the original place is unknown, so the lap is appended and the
        // last index is used for both the insert notification and the scroll; any other value puts
        // it back at its old index.
        if (position == -1) {
            adapter2.entries.add(timeLap);
            adapter2.notifyItemInserted(adapter2.entries.size() - 1);
        } else {
            adapter2.entries.add(position, timeLap);
            adapter2.notifyItemInserted(position);
        }
        adapter.recyclerView.smoothScrollToPosition(position == -1 ? adapter2.entries.size() - 1 : position);
    }
}
