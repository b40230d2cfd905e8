package unnamed;

import hu.selronia.mibandage.ui.dialog.MiBandDatePickerDialogFragment;

/**
 * Starts the observer's window animator when run, so it can be posted to run after the date
 * picker's window is laid out.
 */
public final class DatePickerStarter implements Runnable {
    public final MiBandDatePickerDialogFragment.MaterialDatePickerObserver observer;

    public DatePickerStarter(MiBandDatePickerDialogFragment.MaterialDatePickerObserver observer) {
        this.observer = observer;
    }

    @Override
    public final void run() {
        observer.animator.start();
    }
}
