/*
 * Undo action for a removed alarm-list entry. It dismisses the snackbar, writes entries with a
 * positive id back through TimeDatabaseHelper, and calls sendDndOn for enabled ones. It then
 * appends the entry to the adapter's list and scrolls the list to the saved index.
 */
package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarUndoListener implements View.OnClickListener {
    public final AlarmListFragment.AlarmAdapter host;
    public final Snackbar snackbar;
    public final TimeDndEntry item;
    public final int index;

    public SnackbarUndoListener(AlarmListFragment.AlarmAdapter host, Snackbar snackbar, TimeDndEntry item, int index) {
        this.host = host;
        this.item = item;
        this.snackbar = snackbar;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        snackbar.dismiss();


        // Entries with an id are written back to the database
        if (item.getId() > 0) {
            TimeDatabaseHelper database = new TimeDatabaseHelper(host.fragmentRef.get().getContext());
            database.insertDndPeriod(item);
            database.close();


            // Only enabled entries trigger sendDndOn; a restored disabled entry is stored but not
            // sent.
            if (item.getEnabled()) {
                AlarmListFragment.sendDndOn(host.fragmentRef.get());
            }
        }

        host.alarms.add(item);
        host.fragmentRef.get().recyclerView.smoothScrollToPosition(index);

    }
}
