package unnamed;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Posted to run later, so the fragment's button may be unset by then. Shows the add button of the
 * one-time reminder page.
 */
public final class ShowFabRunnable implements Runnable {
    public final ReminderListFragment2 owner;

    public ShowFabRunnable(ReminderListFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        FloatingActionButton fab = this.owner.fab;
        // Does nothing when the fragment has no button.
        if (fab != null) {
            fab.setImageResource(2131231026);
            fab.show();
        }
    }
}
