/*
 * Snackbar action click for a time reminder. It dismisses the snackbar and writes the reminder to
 * the database. If the reminder is enabled but saveReminder returns false, it disables the
 * reminder and writes it again, then refreshes the adapter item.
 */
package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarActionListener2 implements View.OnClickListener {
    public final ReminderListFragment2.ReminderAdapter owner;
    public final Snackbar snackbar;
    public final TimeReminderEntry item;

    public SnackbarActionListener2(ReminderListFragment2.ReminderAdapter owner, Snackbar snackbar, TimeReminderEntry item) {
        this.owner = owner;
        this.snackbar = snackbar;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        this.snackbar.dismiss();

        // The first write stores the item as it stands, before saveReminder runs.
        this.owner.fragmentRef.get().activity.getDatabase().updateReminder(item);

        if (this.item.isEnabled() && !this.owner.saveReminder(this.item)) {
            this.item.setEnabled(false);
            this.owner.fragmentRef.get().activity.getDatabase().updateReminder(this.item);
        }

        // Runs in every case, so the list shows the final enabled state.
        this.owner.updateItem(this.item);
    }
}
