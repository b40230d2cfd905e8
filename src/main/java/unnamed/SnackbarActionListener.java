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

        snackbar.b(3);

        // undo
        if (!item.offline) {
            PulseDatabase pulseDatabase = new PulseDatabase(selection.fragment.getContext());
            pulseDatabase.insertPulse(item);
            pulseDatabase.close();
            // The selected position is restored only on the non-offline path.
            selection.selectedPosition = position;
        } else {
            ActivityDatabase db = new ActivityDatabase(selection.fragment.getContext());
            db.updateHeart(item.getTimestamp(), item.getHeartRate());
            db.close();
        }

        // manually set sortedEntries list for new added item
        selection.sortedEntries.a(item);
        selection.timeSortedEntries.a(item);

        selection.fragment.adapter.a_9.b();
        selection.fragment.recyclerView.Q();

        // update graph
        int[] minMaxTime = selection.fragment.getMinMax();
        ArrayList<PulseReading> undoneList = selection.fragment.getPulseEntries();
        selection.fragment.dailyChart.setPulseData(undoneList, selection.normalize, selection.showPulse,
                selection.minPulse, selection.maxPulse, minMaxTime[0], minMaxTime[1]);
        selection.fragment.detailsChart.setPulseData(undoneList, selection.normalize, selection.showPulse,
                selection.minPulse, selection.maxPulse, minMaxTime[0], minMaxTime[1]);
        selection.fragment.detailsChart.setSelectedPulseEntry(item);
    }

}
