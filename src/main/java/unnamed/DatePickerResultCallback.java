/*
 * Relays a positive-button click from a MaterialDatePicker to the fragment that asked for it. The
 * observer's dialogRef supplies the picker, whose arguments give the picker id and the request
 * code. The picked Long is sent to the picker's target fragment through onActivityResult, with
 * result code -1 (Activity.RESULT_OK).
 */
package unnamed;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import hu.selronia.mibandage.ui.dialog.MiBandDatePickerDialogFragment;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

public final class DatePickerResultCallback implements MaterialPickerOnPositiveButtonClickListener<Long> {
    public final MiBandDatePickerDialogFragment.MaterialDatePickerObserver observer;

    public DatePickerResultCallback(final MiBandDatePickerDialogFragment.MaterialDatePickerObserver observer) {
        this.observer = observer;
    }

    @Override
    public final void onPositiveButtonClick(final Long o) {
        final MiBandDatePickerDialogFragment.MaterialDatePickerObserver materialDatePickerObserver = this.observer;
        final Long n = (Long) o;
        // dialogRef must still hold the picker when the button is pressed, and the picker needs
        // both arguments and a target fragment for the lines below.
        final Fragment instance = (MaterialDatePicker) materialDatePickerObserver.dialogRef.get();

        final Intent intent = new Intent();
        // The picker id from the arguments is echoed back, so one target fragment can tell the
        // results of several pickers apart.
        intent.putExtra("hu.selronia.mibandage.extra.RESULT_DATE_PICKER_ID", instance.getArguments().getSerializable("hu.selronia.mibandage.extra.ARGUMENT_DATE_PICKER_ID"));
        intent.putExtra("hu.selronia.mibandage.extra.RESULT_DATE_PICKER_VALUE", n);

        instance.getTargetFragment().onActivityResult(instance.getArguments().getInt("hu.selronia.mibandage.action.REQUEST_CODE"), -1, intent);
    }
}
