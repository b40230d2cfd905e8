/*
 * Handles the popup menu of a step-chart row. Remove reads that day's step records, deletes them
 * from the activity's repository and drops the row from the adapter. It then refreshes the chart
 * and shows a snackbar whose action hands the saved records and row position to
 * UndoDeleteListener. The other item just clicks the holder's menu button. Returns true for these
 * two items and false for any other.
 */
package unnamed;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.StepActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class DeleteItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final StepChartFragment.StepChartAdapter.StepViewHolder owner;

    public DeleteItemClickListener(StepChartFragment.StepChartAdapter.StepViewHolder owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        StepChartFragment.StepChartAdapter.StepViewHolder holder = this.owner;
        Objects.requireNonNull(holder);
        switch(item.getItemId()) {
            case R.id.action_menu_remove: {
                // getPosition is -1 when the holder no longer has an adapter position, so a click
                // on a stale row does nothing.
                if(holder.getPosition() > -1) {
                    StepChartFragment fragment = holder.chartAdapter.fragmentRef.get();
                    List days = holder.chartAdapter.days;
                    int position = holder.getPosition();
                    Objects.requireNonNull(fragment);
                    DailyPeriod stepDay = (DailyPeriod) days.get(position);
                    // keep the removed records so the deletion can be undone
                    ArrayList<StepRecord> removed = ((StepActivity) fragment.getActivity()).stepRepository.getActivitiesOnDate(stepDay.year, stepDay.month, stepDay.day);
                    ((StepActivity) fragment.getActivity()).stepRepository.deleteActivitiesOnDate(stepDay.year, stepDay.month, stepDay.day);
                    // The entry is removed from the list before the notification so that the
                    // adapter's item count already matches the removal.
                    fragment.adapter.days.remove(position);
                    fragment.adapter.notifyItemRangeRemoved(position, 1);
                    StepChartFragment.StepChartAdapter adapter = fragment.adapter;
                    adapter.dataChanged = true;
                    adapter.refreshViews();
                    // A duration of 0 is Snackbar.LENGTH_LONG.
                    Snackbar snackbar = Snackbar.make(fragment.getView(), 2131820842, 0);
                    // The undo listener gets the records read before deletion and the index the
                    // row had.
                    snackbar.setAction(2131820896, new UndoDeleteListener(fragment, snackbar, removed, position));
                    snackbar.show();
                }
                break;
            }
            case R.id.action_menu_visit_original: {
                holder.menuButton.callOnClick();
                break;
            }
            default:
                return false;
        }

        return true;
    }
}
