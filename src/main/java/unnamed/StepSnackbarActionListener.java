/*
 * Re-adds a kept step goal when the snackbar action is clicked. It dismisses the snackbar, inserts
 * the goal into the activity's step database, appends it to the adapter's list, refreshes the
 * adapter and smoothly scrolls the fragment's recycler view to the saved position.
 */
package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.ui.StepActivity;

public class StepSnackbarActionListener implements View.OnClickListener {

    public final StepGoalFragment.StepGoalAdapter fragmentHolder;
    public final Snackbar snackbar;
    public final StepGoalEntry item;
    public final int position;

    public StepSnackbarActionListener(StepGoalFragment.StepGoalAdapter fragment, Snackbar snackbar, StepGoalEntry item, int position) {
        this.fragmentHolder = fragment;
        this.snackbar = snackbar;
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The fragment reference is read twice and its activity cast to StepActivity, so the
        // fragment must still be reachable and hosted by that activity.
        snackbar.dismiss();
        ((StepActivity) fragmentHolder.fragmentRef.get().getActivity())
                .stepDatabase.insertGoal(item);
        fragmentHolder.stepGoals.add(item);
        fragmentHolder.notifyDataSetChanged();
        fragmentHolder.fragmentRef.get().recyclerView.smoothScrollToPosition(position);
    }
}
