package unnamed;

import android.content.DialogInterface;

import hu.selronia.mibandage.ui.dialog.MiBandTimePickerDialogFragment;

/**
 * Reports a closed time picker to its target fragment as cancelled. After OK the target has
 * already received the time, and targets ignore a cancel.
 */
public final class TimePickerDismissListener implements DialogInterface.OnDismissListener {
    public final MiBandTimePickerDialogFragment.MaterialTimePickerObserver observer;

    public TimePickerDismissListener(MiBandTimePickerDialogFragment.MaterialTimePickerObserver observer) {
        this.observer = observer;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        MiBandTimePickerDialogFragment.sendCanceledResult(observer.dialogRef.get());
    }
}
