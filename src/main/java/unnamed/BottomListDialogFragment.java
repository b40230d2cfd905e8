package unnamed;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

/**
 * Bottom sheet that edits the band's custom vibration for one kind of alert (GOAL, REMINDER,
 * CALL, IDLE, ALARM, NOTIFICATION): a comma separated list of durations in milliseconds, stored
 * under "pref_custom_vibration_" plus the lower case kind. An empty list removes the setting, so
 * the band vibrates its default way. The target re-reads the setting after the result.
 */
public final class BottomListDialogFragment extends BottomEditorDialogFragment {

    public TextInputLayout patternLayout;
    public TextInputEditText patternInput;

    /**
     * A null title shows the general custom vibration title. pattern is the current custom
     * pattern, or null for the default vibration.
     */
    public static BottomListDialogFragment newInstance(Fragment target, int requestCode, String title,
                                                       String type, int[] pattern) {
        BottomListDialogFragment fragment = new BottomListDialogFragment();
        Bundle args = new Bundle();
        args.putInt("hu.selronia.mibandage.action.REQUEST_CODE", requestCode);
        args.putCharSequence("hu.selronia.mibandage.extra.ARGUMENT_BOTTOM_EDITOR_TITLE",
                title != null ? title : MiBandageApp.instance.getString(R.string.custom_vibration_title));
        args.putString("hu.selronia.mibandage.extra.ARGUMENT_VIBRATION_TYPE", type);
        args.putIntArray("hu.selronia.mibandage.extra.ARGUMENT_VIBRATION_PATTERN", pattern);
        fragment.setArguments(args);
        fragment.setTargetFragment(target, requestCode);
        return fragment;
    }

    /**
     * The setting key of the edited kind, for example "pref_custom_vibration_goal".
     */
    public String getPreferenceKey() {
        return "pref_custom_vibration_"
                + getArguments().getString("hu.selronia.mibandage.extra.ARGUMENT_VIBRATION_TYPE").toLowerCase(Locale.ROOT);
    }

    @Override
    public String getResultValue() {
        return patternInput != null ? patternInput.getText().toString().trim() : "";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.bottom_editor_vibration_layout;
    }

    @Override
    public void configureDialog(BottomSheetDialog dialog) {
        patternLayout = contentView.findViewById(R.id.vibration_pattern_layout);
        patternInput = contentView.findViewById(R.id.vibration_pattern_input);
        int[] pattern = getArguments().getIntArray("hu.selronia.mibandage.extra.ARGUMENT_VIBRATION_PATTERN");
        if (pattern != null) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < pattern.length; i++) {
                if (i > 0) {
                    text.append(',');
                }
                text.append(pattern[i]);
            }
            patternInput.setText(text);
        }
    }

    @Override
    public void setupContent(BottomSheetDialog dialog) {
        if (patternInput != null) {
            patternInput.setSelection(patternInput.length());
        }
    }

    /**
     * Confirm stores the pattern first; an entry that is not a list of positive whole numbers is
     * marked as an error and keeps the sheet open.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_confirm) {
            String value = getResultValue();
            if (value.isEmpty()) {
                MiBandageApp.getSettings().removeKey(getPreferenceKey());
            } else if (isValidPattern(value)) {
                MiBandageApp.getSettings().setString(getPreferenceKey(), value);
            } else {
                patternLayout.setError(getString(R.string.custom_vibration_error));
                return;
            }
        }
        super.onClick(v);
    }

    /**
     * Whether text is a comma separated list of positive whole numbers, like "300,200,300".
     */
    public static boolean isValidPattern(String text) {
        for (String part : TextUtils.split(text, ",")) {
            if (!TextUtils.isDigitsOnly(part) || part.isEmpty() || part.length() > 5 || Integer.parseInt(part) == 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        patternLayout = null;
        patternInput = null;
        super.onDestroy();
    }
}
