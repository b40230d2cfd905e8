package unnamed;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import hu.selronia.mibandage.R;

/**
 * Posted to run later, so the fragment's button may be unset by then. Shows the calendar sync
 * button on the calendar settings page.
 */
public final class FabRunnable implements Runnable {
    public final CalendarReminderFragment owner;

    public FabRunnable(CalendarReminderFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        FloatingActionButton fab = this.owner.fab;
        // Does nothing when the fragment has no button.
        if (fab != null) {
            fab.setImageResource(R.drawable.drawer_cancel);
            fab.show();
        }
    }
}
