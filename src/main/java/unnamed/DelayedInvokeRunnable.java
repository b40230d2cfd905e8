/*
 * Runnable that, when run, calls refreshSwitches(true) on the MiBandCallSettingsFragment it was
 * built with.
 */
package unnamed;

public final class DelayedInvokeRunnable implements Runnable {
    public final MiBandCallSettingsFragment target;

    public DelayedInvokeRunnable(MiBandCallSettingsFragment target) {
        this.target = target;
    }

    @Override
    public final void run() {
        target.refreshSwitches(true);
    }
}
