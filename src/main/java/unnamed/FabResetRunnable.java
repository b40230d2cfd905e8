/*
 * Sets a fixed image resource on the owner fragment's add button and shows it, reading the field
 * when run so a null button is skipped.
 */
package unnamed;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FabResetRunnable implements Runnable {
    public final ReminderListFragment3 owner;

    public FabResetRunnable(ReminderListFragment3 keyVal) {
        this.owner = keyVal;
    }

    @Override
    public final void run() {
        FloatingActionButton btn = this.owner.addButton;
        if (btn != null) {
            btn.setImageResource(2131231026);
            this.owner.addButton.show();
        }
    }
}
