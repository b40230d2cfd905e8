package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Snackbar action that undoes the deletion of one lap on the lap details screen: writes the lap
 * back to time.db and reloads the list and the chart. It acts only once.
 */
public class TimeLapUndoDeleteListener implements View.OnClickListener {

    public final TimeLapDetailsFragment fragment;
    public final Snackbar snackbar;
    public final TimeLap lap;
    public final int position;
    public boolean clicked;

    public TimeLapUndoDeleteListener(TimeLapDetailsFragment fragment, Snackbar snackbar, TimeLap lap, int position) {
        this.fragment = fragment;
        this.snackbar = snackbar;
        this.lap = lap;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (clicked || fragment.adapter == null) {
            return;
        }
        clicked = true;
        snackbar.dismiss();
        TimeDatabaseHelper database = new TimeDatabaseHelper(fragment.getContext());
        database.insertTimeLap(lap);
        database.close();
        // Reloading rebuilds each lap's link to the one before it, which the deletion changed.
        fragment.updateDetails();
        fragment.recyclerView.scrollToPosition(Math.min(position, fragment.adapter.getItemCount() - 1));
    }
}
