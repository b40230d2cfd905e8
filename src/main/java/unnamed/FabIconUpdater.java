/*
 * Runnable that, when run, sets the host fragment's floating action button to the drawer_cancel
 * image and shows it; it does nothing while the host's fab field is null.
 */
package unnamed;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import hu.selronia.mibandage.R;

public final class FabIconUpdater implements Runnable {
    public final ReminderListFragment host;

    public FabIconUpdater(ReminderListFragment host) {
        this.host = host;
    }

    @Override
    public final void run() {
        ReminderListFragment host = this.host;
        FloatingActionButton fab = host.fab;
        if (fab != null) {
            fab.setImageResource(R.drawable.drawer_cancel);
            host.fab.show();
        }
    }
}
