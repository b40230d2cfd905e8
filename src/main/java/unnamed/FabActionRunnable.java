/*
 * When run, shows the restore floating action button of the owning BackupSettingsFragment, and
 * does nothing if that button field is still null.
 */
package unnamed;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FabActionRunnable implements Runnable {
    public final BackupSettingsFragment owner;

    public FabActionRunnable(BackupSettingsFragment backupSettingsFragment) {
        super();
        this.owner = backupSettingsFragment;
    }

    @Override
    public final void run() {
        FloatingActionButton restoreButton = this.owner.restoreButton;
        if (restoreButton != null) {
            restoreButton.show();
        }

    }

}
