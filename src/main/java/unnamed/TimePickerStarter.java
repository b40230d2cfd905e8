/*
 * Wraps a time picker observer so that its animator starts only when this Runnable is run.
 */
package unnamed;

import hu.selronia.mibandage.ui.dialog.MiBandTimePickerDialogFragment;

public final class TimePickerStarter implements Runnable {
    public final MiBandTimePickerDialogFragment.MaterialTimePickerObserver observer;

    public TimePickerStarter(MiBandTimePickerDialogFragment.MaterialTimePickerObserver observer) {
        this.observer = observer;
    }

    @Override
    public final void run() {
        observer.animator.start();
    }
}
