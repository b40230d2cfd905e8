/*
 * Snackbar action that writes a batch of pulse readings to the pulse table in one transaction,
 * then reloads the owning fragment's chart and scrolls its list to a given position. The clicked
 * flag means the save runs at most once per listener, and the snackbar is dismissed before the
 * write begins.
 */
package unnamed;

import android.content.ContentValues;
import android.view.View;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.ui.PulseActivity;

import java.util.List;

public class PulseSaveClickListener implements View.OnClickListener {

    public final PulseFragment owner;
    public final Snackbar snackbar;
    public final List pulses;
    /**
     * The list position to scroll to once the chart has reloaded.
     */
    public final int index;
    /**
     * Set on the first click so repeated taps cannot insert the batch twice.
     */
    public boolean clicked;

    public PulseSaveClickListener(PulseFragment owner, Snackbar snackbar, List pulses, int index) {
        this.owner = owner;
        this.snackbar = snackbar;
        this.pulses = pulses;
        this.index = index;
        this.clicked = false;
    }

    @Override
    public void onClick(View v) {
        if (this.clicked) return;
        this.clicked = true;
        this.snackbar.dismiss();
        // The database comes from the hosting activity, so the owner must still be attached to a
        // PulseActivity when the click arrives.
        SupportSQLiteDatabase database = ((PulseActivity) owner.getActivity()).pulseDatabase.database.getWritableDatabase();
        // endTransaction in finally commits only if setTransactionSuccessful ran; an exception
        // from any insert rolls back the whole batch.
        try {
            database.beginTransactionNonExclusive();
            // A single ContentValues is reused, and each pass overwrites all nine keys, so no
            // value carries over from the previous record.
            ContentValues values = new ContentValues();
            // The list is raw and cast here, so every element must be a PulseReading. Each returned
            // row id is written back to its record.
            for (PulseReading record : (List<PulseReading>) pulses) {
                values.put("time", Long.valueOf(record.getTimestamp()));
                values.put("year", Integer.valueOf(record.getYear()));
                values.put("week", Integer.valueOf(record.getWeek()));
                values.put("month", Integer.valueOf(record.getMonth()));
                values.put("day", Integer.valueOf(record.getDay()));
                values.put("hour", Integer.valueOf(record.getHour()));
                values.put("minute", Integer.valueOf(record.getMinute()));
                values.put("value", Integer.valueOf(record.getPulse()));
                values.put("synchronized", Boolean.valueOf(record.isSynchronized()));
                // 5: replace the existing row on conflict
                record.setId(database.insert("pulse", 5, values));
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // The chart is refreshed only after the transaction has ended, so it sees the committed
        // rows.
        PulseFragment.PulseChartAdapter adapter = owner.adapter;
        adapter.needsReload = true;
        adapter.reloadData();
        owner.recyclerView.smoothScrollToPosition(index);
    }
}
