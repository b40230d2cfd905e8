package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OK of the band battery settings dialog: stores the three seek bars and three toggles in the
 * battery preferences and answers the target fragment with RESULT_OK under the dialog's request
 * code.
 */
public final class PositiveButtonListener implements DialogInterface.OnClickListener {
    public final ActionSettingsDialog dialog;

    public PositiveButtonListener(ActionSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        final ClickHandler handler = (ClickHandler) dialog.getTargetFragment();
        final MiBandPreferences prefs = handler.getSettings();
        prefs.setLong("pref_battery_estimated_level_in_percent", dialog.firstSeekBar.getProgress());
        prefs.setLong("pref_battery_notification_level_in_percent", dialog.secondSeekBar.getProgress());
        // Progress is zero-based hours: progress 1 stores 2 h.
        prefs.setLong("pref_battery_notification_repeat_interval", (dialog.thirdSeekBar.getProgress() + 1) * 3600000L);
        prefs.setBoolean("pref_battery_notification_shade", dialog.enableSwitch.isChecked());
        prefs.setBoolean("pref_battery_notification_shade_ongoing", dialog.dependentCheckBox.isChecked());
        prefs.setBoolean("pref_battery_notification_mi_band", dialog.optionSwitch.isChecked());
        handler.onActivityResult(dialog.requestCode, Activity.RESULT_OK, null);
    }
}
