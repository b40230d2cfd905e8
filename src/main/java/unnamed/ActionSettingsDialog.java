/*
 * Builds a modal settings dialog with three seek bars, each mirrored into its own text field, an
 * enable switch that gates a dependent checkbox, and a separate option switch. onCreateDialog
 * inflates the layout, wires the listeners and hands OK and Cancel to separate listener objects
 * that receive this fragment. On its first onStart it reads stored values from the target
 * fragment's settings and applies them after a short delay. onProgressChanged keeps the labels in
 * step with the bars, and onDestroy drops every view reference.
 */
package unnamed;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import hu.selronia.mibandage.R;

public class ActionSettingsDialog extends AppCompatDialogFragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Read from the arguments bundle; it stays 0 when the fragment was created without arguments.
     */
    public int requestCode;
    public TextInputEditText firstValueText;
    public TextInputEditText secondValueText;
    public TextInputEditText thirdValueText;
    public AppCompatSeekBar firstSeekBar;
    public AppCompatSeekBar secondSeekBar;
    public AppCompatSeekBar thirdSeekBar;
    public SwitchMaterial enableSwitch;
    public MaterialCheckBox dependentCheckBox;
    public SwitchMaterial optionSwitch;
    /**
     * Set on the first onStart so that stored values are loaded only once for each fragment
     * instance.
     */
    private boolean valuesLoaded;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog built by the superclass is discarded; the one returned comes from the builder
        // below.
        super.onCreateDialog(savedInstanceState);
        View content;

        if (getArguments() != null) {
            requestCode = getArguments().getInt("hu.selronia.mibandage.action.REQUEST_CODE");
        }

        final LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with no parent because the alert dialog supplies the container once the view is
        // set on the builder.
        content = inflater.inflate(2131492998, null);

        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());

        builder.setTitle(getString(2131820912));
        builder.setIcon(AppCompatResources.getDrawable(getContext(), 2131230979));
        builder.setView(content);

        builder.setPositiveButton(android.R.string.ok, new PositiveButtonListener(this));

        builder.setNegativeButton(android.R.string.cancel, new NegativeButtonListener(this));

        firstValueText = content.findViewById(R.id.first_value_text);
        firstSeekBar = content.findViewById(R.id.first_seek_bar);
        // The fragment listens to all three bars, and onProgressChanged tells them apart by view
        // id.
        firstSeekBar.setOnSeekBarChangeListener(this);
        secondValueText = content.findViewById(R.id.second_value_text);
        secondSeekBar = content.findViewById(R.id.second_seek_bar);
        secondSeekBar.setOnSeekBarChangeListener(this);
        thirdValueText = content.findViewById(R.id.third_value_text);
        thirdSeekBar = content.findViewById(R.id.third_seek_bar);
        thirdSeekBar.setOnSeekBarChangeListener(this);

        enableSwitch = content.findViewById(R.id.enable_switch);
        dependentCheckBox = content.findViewById(R.id.dependent_check_box);
        // The checkbox can only be used while the enable switch is on, and this includes changes
        // made from code in onStart.
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dependentCheckBox.setEnabled(isChecked);
            }
        });
        // The listener fires only on later changes, so the starting state is copied here.
        dependentCheckBox.setEnabled(enableSwitch.isChecked());

        optionSwitch = content.findViewById(R.id.option_switch);

        final Dialog dialog = builder.create();
        // Touching outside the dialog does not dismiss it.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Clearing the fields also turns the delayed runnable posted in onStart into a no-op if it
     * runs after destruction, because it checks firstValueText first.
     */
    @Override
    public void onDestroy() {
        firstValueText = null;
        if (firstSeekBar != null) {
            firstSeekBar.setOnSeekBarChangeListener(null);
            firstSeekBar = null;
        }
        secondValueText = null;
        if (secondSeekBar != null) {
            secondSeekBar.setOnSeekBarChangeListener(null);
            secondSeekBar = null;
        }
        thirdValueText = null;
        if (thirdSeekBar != null) {
            thirdSeekBar.setOnSeekBarChangeListener(null);
            thirdSeekBar = null;
        }
        enableSwitch = null;
        dependentCheckBox = null;
        optionSwitch = null;
        super.onDestroy();
    }

    /**
     * The first two bars show a percentage. The third shows a count that is one higher than its
     * progress, so progress 0 reads as 1 and progress 5 reads as 6.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.first_seek_bar: {
                firstValueText.setText(progress + "%");
                break;
            }
            case R.id.second_seek_bar: {
                secondValueText.setText(progress + "%");
                break;
            }
            case R.id.third_seek_bar: {
                // The count progress + 1 is used both to pick the plural form and as its format
                // argument.
                thirdValueText.setText(getResources().getQuantityString(2131689474, progress + 1, progress + 1));
                break;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Unused
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Unused
    }

    @Override
    public void onStart() {
        super.onStart();

        // Stored values are applied only on the first start, so edits survive a stop and start.
        if (valuesLoaded) {
            return;
        }
        valuesLoaded = true;

        // The target fragment must implement ClickHandler; any other type throws
        // ClassCastException.
        final ClickHandler handler = (ClickHandler) getTargetFragment();
        final MiBandPreferences prefs = handler.getSettings();

        // The platform's short animation time is used as the delay, so the bars start to move
        // after the dialog has appeared.
        final int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        final int firstProgress = (int) prefs.getBatteryEstimatedLevelInPercent();
        final int secondProgress = (int) prefs.getBatteryNotificationLevelInPercent();
        // Repeat interval in milliseconds to hours, shifted to a zero-based progress
        final int thirdProgress = (int) prefs.getBatteryNotificationRepeatInterval() / 3600000 - 1;
        firstSeekBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (firstValueText != null) {
                    // Below API 24 the bars jump without animation, because the animated
                    // setProgress overload is not available there.
                    if (Build.VERSION.SDK_INT >= 24) {
                        firstSeekBar.setProgress(firstProgress, true);
                        secondSeekBar.setProgress(secondProgress, true);
                        thirdSeekBar.setProgress(thirdProgress, true);
                    } else {
                        firstSeekBar.setProgress(firstProgress);
                        secondSeekBar.setProgress(secondProgress);
                        thirdSeekBar.setProgress(thirdProgress);
                    }
                    // A stored value of 0 may equal the bar's current progress, and then no change
                    // callback fills the label, so the label is written directly.
                    if (secondProgress == 0) {
                        secondValueText.setText(secondProgress + "%");
                    }
                    if (firstProgress == 0) {
                        firstValueText.setText(firstProgress + "%");
                    }
                    if (thirdProgress == 0) {
                        // Quantity 1 matches the label that onProgressChanged would produce for
                        // progress 0.
                        thirdValueText.setText(getResources().getQuantityString(2131689474, 1, 1));
                    }
                    // Setting the switch before the checkbox triggers its listener, which updates
                    // whether the checkbox is enabled.
                    enableSwitch.setChecked(prefs.getBatteryNotificationShade());
                    dependentCheckBox.setChecked(prefs.getBatteryNotificationShadeOngoing());
                    optionSwitch.setChecked(prefs.getBatteryNotificationMiBand());
                }
            }
        }, duration);
    }
}
