package unnamed;

import android.content.DialogInterface;

import hu.selronia.mibandage.ui.dialog.MiBandDatePickerDialogFragment;

/**
 * Reports a cancelled date picker to its target fragment, using the picker held by the observer's
 * reference.
 */
public final class DatePickerDismissListener implements DialogInterface.OnCancelListener {
    public final MiBandDatePickerDialogFragment.MaterialDatePickerObserver observer;

    public DatePickerDismissListener(MiBandDatePickerDialogFragment.MaterialDatePickerObserver observer) {
        this.observer = observer;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        MiBandDatePickerDialogFragment.sendCanceledResult(observer.dialogRef.get());
    }
}
