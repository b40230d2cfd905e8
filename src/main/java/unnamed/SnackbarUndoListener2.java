package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.ui.TimeActivity;

/**
 * Undo action of a removed band alarm: writes the alarm back to the database and to the band and
 * puts it back into the adapter list.
 */
public class SnackbarUndoListener2 implements View.OnClickListener {

    public final MiBandTimeAlarmFragment.TimeAlarmAdapter holder;
    public final Snackbar snackbar;
    public final TimeAlarmEntry reminder;
    public final int position;

    public SnackbarUndoListener2(
        MiBandTimeAlarmFragment.TimeAlarmAdapter holder, Snackbar snackbar, TimeAlarmEntry reminder,
        int position) {
        this.holder = holder;
        this.snackbar = snackbar;
        this.reminder = reminder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        snackbar.dismiss();
        // The database insert and alarm action need a positive id; otherwise only the list is
        // updated.
        if (reminder.getId() > 0) {
            ((TimeActivity) holder.fragment.get().getActivity()).dbHelper.insertAlarm(reminder);
            MiBandIntentService.setTimeAlarm2(holder.fragment.get().getContext(), holder.fragment.get().getSharedPrefs(), null, reminder, 0, true);
        }
        // The sorted list puts the alarm back where its sort order says; position was its place.
        holder.alarmEntries.add(reminder);
        holder.fragment.get().alarmList.smoothScrollToPosition(position);
    }
}
