/*
 * Snackbar action that dismisses the snackbar, writes the held reminder back to the database and
 * then puts it back into the adapter's list.
 */
package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarActionListener3 implements View.OnClickListener {
    public final Snackbar snackbar;
    public final TimeReminderEntry item;
    public final ReminderListFragment3.ReminderAdapter holder;

    public SnackbarActionListener3(ReminderListFragment3.ReminderAdapter holder,
                                   Snackbar snackbar, TimeReminderEntry item) {
        this.holder = holder;
        this.snackbar = snackbar;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        snackbar.dismiss();
        holder.fragmentRef.get().reminderActivity.getDatabase().updateReminder(item);
        if (item.isEnabled()) {
            // Enabled reminders are also sent to the band. If that fails, the item is saved again
            // as disabled, so neither the database nor the list shows a reminder as enabled when
            // it did not reach the band.
            boolean success = holder.saveToBand(item);
            if (!success) {
                item.setEnabled(false);
                holder.fragmentRef.get().reminderActivity.getDatabase().updateReminder(item);
            }
        }
        holder.insertOrReplace(item);
    }
}
