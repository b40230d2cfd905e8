package unnamed;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FabRefreshRunnable implements Runnable {
    @Override
    public void run() {
        // Reads holder.fab when the runnable runs, so a button removed after posting is skipped.
        FloatingActionButton btn = this.owner.holder.fab;
        if (btn != null) {
            btn.p();
        }
    }

    public final FabOwner owner;

    public FabRefreshRunnable(FabOwner keyVal) {
        this.owner = keyVal;
    }
}
