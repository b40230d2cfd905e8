package unnamed;

import android.view.View;

import hu.selronia.mibandage.ui.dialog.MiBandDatePickerDialogFragment;

/**
 * On click, hands the dialog held by the observer's dialogRef to
 * MiBandDatePickerDialogFragment.returnResult.
 */
public final class DatePickerClickListener implements View.OnClickListener {
	public final MiBandDatePickerDialogFragment.MaterialDatePickerObserver mMaterialDatePickerObserver;

	public DatePickerClickListener(MiBandDatePickerDialogFragment.MaterialDatePickerObserver materialDatePickerObserver) {
		this.mMaterialDatePickerObserver = materialDatePickerObserver;
	}

	@Override
	public final void onClick(View view) {
		final MiBandDatePickerDialogFragment.MaterialDatePickerObserver materialDatePickerObserver = mMaterialDatePickerObserver;
		MiBandDatePickerDialogFragment.returnResult(materialDatePickerObserver.dialogRef.get());
	}
}
