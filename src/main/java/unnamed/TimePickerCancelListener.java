package unnamed;

import android.content.DialogInterface;

import hu.selronia.mibandage.ui.dialog.MiBandTimePickerDialogFragment;

/**
 * Cancelling the picker is reported through sendCanceledResult like a result, using the dialog held by
 * the observer's reference.
 */
public final class TimePickerCancelListener implements DialogInterface.OnCancelListener {
    public final MiBandTimePickerDialogFragment.MaterialTimePickerObserver observer;

    public TimePickerCancelListener(MiBandTimePickerDialogFragment.MaterialTimePickerObserver observer) {
        this.observer = observer;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        MiBandTimePickerDialogFragment
                .sendCanceledResult(observer.dialogRef.get());
    }
}
