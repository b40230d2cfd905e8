package unnamed;

import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.SleepActivity;

import java.util.ArrayList;

/**
 * Handles the popup menu of one night card on the sleep history tab: removing the day's activity
 * rows with undo, or opening the night's details.
 */
public final class SleepMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final SleepHistoryFragment.SleepAdapter.SleepViewHolder owner;

    public SleepMenuListener(SleepHistoryFragment.SleepAdapter.SleepViewHolder owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_menu_remove) {
            final int position = owner.getAdapterPosition();
            // A holder no longer bound has nothing to remove.
            if (position < 0 || !(owner.itemView.getParent() instanceof RecyclerView)) {
                return true;
            }
            final SleepHistoryFragment.SleepAdapter adapter =
                    (SleepHistoryFragment.SleepAdapter) ((RecyclerView) owner.itemView.getParent()).getAdapter();
            if (adapter == null || adapter.fragmentRef.get() == null) {
                return true;
            }
            final SleepHistoryFragment fragment = adapter.fragmentRef.get();
            final ActivityDatabase database = ((SleepActivity) fragment.getActivity()).sleepDatabase;
            final StepRecord day = adapter.days.get(position);
            // The day's rows are kept so that the removal can be undone.
            final ArrayList<StepRecord> removed = database.getActivitiesOnDate(day.getYear(), day.getMonth(), day.getDay());
            database.deleteActivitiesOnDate(day.getYear(), day.getMonth(), day.getDay());
            // Each night is built with its neighbouring days' times, so the whole list reloads.
            fragment.reloadData(true);
            final Snackbar snackbar = Snackbar.make(fragment.getView(), R.string.item_removed, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.undo, v -> {
                database.insertActivities(removed);
                fragment.reloadData(true);
            });
            snackbar.show();
            return true;
        } else if (id == R.id.action_menu_visit_original) {
            // The same as tapping the card: the night's details open.
            owner.card.callOnClick();
            return true;
        }
        return false;
    }
}
