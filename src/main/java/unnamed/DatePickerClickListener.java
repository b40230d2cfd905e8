/*
 * Dismiss listener built with one observer. When the picker closes, it routes to the fragment's
 * cancel-result path.
 */
package unnamed;

import android.content.DialogInterface;

import hu.selronia.mibandage.ui.dialog.MiBandDatePickerDialogFragment;

/**
 * When the picker closes, hands the dialog held by the observer's dialogRef to
 * MiBandDatePickerDialogFragment.sendCanceledResult.
 */
public final class DatePickerClickListener implements DialogInterface.OnDismissListener {
	public final MiBandDatePickerDialogFragment.MaterialDatePickerObserver mMaterialDatePickerObserver;

	public DatePickerClickListener(MiBandDatePickerDialogFragment.MaterialDatePickerObserver materialDatePickerObserver) {
		this.mMaterialDatePickerObserver = materialDatePickerObserver;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		final MiBandDatePickerDialogFragment.MaterialDatePickerObserver materialDatePickerObserver = mMaterialDatePickerObserver;
		// The dialog is read from the observer when the dismiss happens, not when this listener is
		// built, so it reflects whatever dialogRef holds at that moment.
		MiBandDatePickerDialogFragment.sendCanceledResult(materialDatePickerObserver.dialogRef.get());
	}
}
