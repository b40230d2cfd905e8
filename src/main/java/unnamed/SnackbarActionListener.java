/*
 * Undoes the removal of a pulse reading when the snackbar action is tapped. It dismisses the
 * snackbar, writes the reading back to storage, re-adds it to the adapter's lists, and redraws
 * both charts with the reading selected.
 */
package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

/**
 * Snackbar action that puts a removed pulse entry back and refreshes the list and the charts.
 */
public class SnackbarActionListener implements View.OnClickListener {

    public final PulseDetailsFragment.PulseAdapter selection;
    public final Snackbar snackbar;
    public final PulseReading item;
    public final int position;

    public SnackbarActionListener(PulseDetailsFragment.PulseAdapter selection, Snackbar snackbar, PulseReading item, int position) {
        this.selection = selection;
        this.snackbar = snackbar;
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(View v) {

        snackbar.dismiss();

        // undo
        if (!item.offline) {
            PulseDatabase pulseDatabase = new PulseDatabase(selection.owner().getContext());
            pulseDatabase.insertPulse(item);
            pulseDatabase.close();
            selection.selectedPosition = position;
        } else {
            ActivityDatabase db = new ActivityDatabase(selection.owner().getContext());
            db.updateHeart(item.getId(), item.getPulse());
            db.close();
        }

        // manually set sortedEntries list for new added item
        selection.sortedEntries.add(item);
        // The reading is appended to both lists without re-sorting them.
        selection.timeSortedEntries.add(item);

        selection.owner().adapter.notifyDataSetChanged();
        selection.owner().recyclerView.invalidateItemDecorations();

        // update graph
        int[] minMaxTime = selection.owner().getMinMax();
        ArrayList<PulseReading> undoneList = selection.owner().getPulseEntries();
        selection.owner().dailyChart.setData(undoneList, selection.normalize, selection.showPulse,
                selection.minPulse, selection.maxPulse, minMaxTime[0], minMaxTime[1]);
        selection.owner().detailsChart.setData(undoneList, selection.normalize, selection.showPulse,
                selection.minPulse, selection.maxPulse, minMaxTime[0], minMaxTime[1]);
        selection.owner().detailsChart.setSelectedPulseEntry(item);
    }

}
