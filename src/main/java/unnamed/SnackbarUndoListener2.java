package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.ui.TimeActivity;

/**
 * Handles a click for a removed reminder by updating the database, the listener and the adapter
 * list.
 */
public class SnackbarUndoListener2 implements View.OnClickListener {

    public final AlarmListAdapter.AlarmViewHolder holder;
    public final Snackbar snackbar;
    public final TimeAlarmEntry reminder;
    public final int position;

    public SnackbarUndoListener2(
        AlarmListAdapter.AlarmViewHolder holder, Snackbar snackbar, TimeAlarmEntry reminder,
        int position) {
        this.holder = holder;
        this.snackbar = snackbar;
        this.reminder = reminder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        snackbar.b(3);
        // The database delete and alarm action need a positive id; otherwise only the listener and
        // the list are updated.
        if (reminder.getId() > 0) {
            ((TimeActivity) holder.adapterRef.get().getActivity()).dbHelper.delete(reminder);
            MiBandIntentService.sendAlarmAction(holder.adapterRef.get().getContext(), holder.adapterRef.get().getDeviceAddress(), null, reminder, 0, true);
        }
        holder.listener.onAlarmRemoved(reminder);
        // position must still be reminder's index in reminders, or another item is removed.
        holder.adapterRef.get().reminders.removeAt(position);
    }
}
