package unnamed;

import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import hu.selronia.mibandage.R;

/**
 * Bottom sheet for picking a whole number between a minimum and a maximum. Each number is shown
 * through a format such as "%d bpm"; the result is the picked number as text.
 */
public final class NumberPickerDialogFragment extends BottomEditorDialogFragment {

    public NumberPicker numberPicker;

    /**
     * The request code is stored in the arguments and passed with the target fragment; value is
     * kept inside min..max.
     */
    public static NumberPickerDialogFragment newInstance(Fragment target, int requestCode, String title,
                                                         int min, int max, int value, String format) {
        NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("hu.selronia.mibandage.action.REQUEST_CODE", requestCode);
        args.putCharSequence("hu.selronia.mibandage.extra.ARGUMENT_BOTTOM_EDITOR_TITLE", title);
        args.putInt("hu.selronia.mibandage.extra.ARGUMENT_NUMBER_MIN", min);
        args.putInt("hu.selronia.mibandage.extra.ARGUMENT_NUMBER_MAX", max);
        args.putInt("hu.selronia.mibandage.extra.ARGUMENT_NUMBER_VALUE", Math.max(min, Math.min(max, value)));
        args.putString("hu.selronia.mibandage.extra.ARGUMENT_NUMBER_FORMAT", format);
        fragment.setArguments(args);
        fragment.setTargetFragment(target, requestCode);
        return fragment;
    }

    @Override
    public String getResultValue() {
        return String.valueOf(numberPicker.getValue());
    }

    @Override
    public int getLayoutResId() {
        return R.layout.bottom_editor_number_layout;
    }

    @Override
    public void configureDialog(BottomSheetDialog dialog) {
        final String format = getArguments().getString("hu.selronia.mibandage.extra.ARGUMENT_NUMBER_FORMAT");
        numberPicker = contentView.findViewById(R.id.number_picker);
        numberPicker.setMinValue(getArguments().getInt("hu.selronia.mibandage.extra.ARGUMENT_NUMBER_MIN"));
        numberPicker.setMaxValue(getArguments().getInt("hu.selronia.mibandage.extra.ARGUMENT_NUMBER_MAX"));
        numberPicker.setWrapSelectorWheel(false);
        if (format != null) {
            numberPicker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return String.format(format, value);
                }
            });
        }
        numberPicker.setValue(getArguments().getInt("hu.selronia.mibandage.extra.ARGUMENT_NUMBER_VALUE"));
    }

    @Override
    public void setupContent(BottomSheetDialog dialog) {
        // The picker keeps its own value across recreation; nothing to restore here.
    }

    @Override
    public void onDestroy() {
        numberPicker = null;
        super.onDestroy();
    }
}
