package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.material.timepicker.MaterialTimePicker;

import hu.selronia.mibandage.ui.dialog.MiBandTimePickerDialogFragment;

/**
 * On OK, passes the picked time back to the picker's target fragment as an activity result: the
 * value is milliseconds since midnight, so 14:05 gives 50,700,000.
 */
public final class TimePickerResultCallback implements View.OnClickListener {
    public final MiBandTimePickerDialogFragment.MaterialTimePickerObserver observer;

    public TimePickerResultCallback(MiBandTimePickerDialogFragment.MaterialTimePickerObserver observer) {
        this.observer = observer;
    }

    @Override
    public final void onClick(View view) {
        MaterialTimePicker picker = observer.dialogRef.get();
        long value = picker.getHour() * 60L * 60L * 1000L + picker.getMinute() * 60L * 1000L;
        Intent intent = new Intent();
        // The picker's id is sent back so the target can tell which picker answered.
        intent.putExtra("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_ID",
                picker.getArguments().getSerializable("hu.selronia.mibandage.extra.ARGUMENT_TIME_PICKER_ID"));
        intent.putExtra("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE", value);
        picker.getTargetFragment().onActivityResult(
                picker.getArguments().getInt("hu.selronia.mibandage.action.REQUEST_CODE"), Activity.RESULT_OK, intent);
    }
}
