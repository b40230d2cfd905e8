package unnamed;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FabRefreshRunnable implements Runnable {
    @Override
    public void run() {
        // Reads views.fab when the runnable runs, so a button removed after posting is skipped.
        FloatingActionButton btn = this.owner.views.fab;
        if (btn != null) {
            btn.show();
        }
    }

    public final BandSettingsFragment owner;

    public FabRefreshRunnable(BandSettingsFragment keyVal) {
        this.owner = keyVal;
    }
}
