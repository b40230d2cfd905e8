package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.ui.StepActivity;

import java.util.ArrayList;

/**
 * Snackbar action that undoes the deletion of a day on the daily step tab: writes the day's
 * records back to the activity database and puts the day back at its row. It acts only once.
 */
public class UndoDeleteListener implements View.OnClickListener {

    public final StepChartFragment fragment;
    public final Snackbar snackbar;
    public final ArrayList<StepRecord> records;
    public final int position;
    public boolean clicked;

    public UndoDeleteListener(StepChartFragment fragment, Snackbar snackbar, ArrayList<StepRecord> records, int position) {
        this.fragment = fragment;
        this.snackbar = snackbar;
        this.records = records;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (clicked || records.isEmpty() || fragment.adapter == null) {
            return;
        }
        clicked = true;
        snackbar.dismiss();
        ((StepActivity) fragment.getActivity()).stepRepository.insertActivities(records);
        final StepRecord first = records.get(0);
        // Back at the position it was removed from, or at the end when the list got shorter.
        final int row = Math.min(position, fragment.adapter.days.size());
        fragment.adapter.days.add(row, new DailyPeriod(first.getYear(), first.getWeek(), first.getMonth(), first.getDay()));
        fragment.adapter.notifyItemInserted(row);
        fragment.adapter.dataChanged = true;
        fragment.adapter.refreshViews();
        fragment.recyclerView.smoothScrollToPosition(row);
    }
}
