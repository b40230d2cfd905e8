/*
 * Undoes removal of a time interval entry: a tap dismisses the snackbar, writes the entry back to
 * the database, re-adds it to the adapter's list, refreshes the list, recomputes the total time
 * and scrolls to the position it was removed from.
 */
package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class NotificationRemoveListener implements View.OnClickListener {

    public final TimeIntervalFragment.TimeIntervalAdapter viewHolder;
    public final Snackbar snackbar;
    public final TimeIntervalEntry item;
    public final int position;

    public NotificationRemoveListener(final TimeIntervalFragment.TimeIntervalAdapter viewHolder, final Snackbar snackbar, final TimeIntervalEntry item, int position) {
        this.viewHolder = viewHolder;
        this.snackbar = snackbar;
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        snackbar.dismiss();
        // A fresh database helper is opened for this single insert and closed right after it, so
        // no connection stays open.
        final TimeDatabaseHelper db = new TimeDatabaseHelper(viewHolder.fragment.get().getContext());
        db.insertInterval(item);
        db.close();
        viewHolder.items.add(item);
        viewHolder.helper.refresh();
        viewHolder.fragment.get().updateTotalTime();
        viewHolder.fragment.get().recyclerView.smoothScrollToPosition(position);
    }
}
