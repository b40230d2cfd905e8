package unnamed;

import hu.selronia.mibandage.R;

/**
 * Posted by AlarmEditFragment once its views are set up: shows the edited alarm's stored values in
 * the editor's widgets, then makes the day toggles and option switches live by attaching the
 * fragment as their listener, so setting the stored values is not taken for the user's changes.
 */
public class ApplyDaysRunnable implements Runnable {

    public final AlarmEditFragment fragment;
    public final TimeAlarmEntry entry;

    public ApplyDaysRunnable(AlarmEditFragment fragment, TimeAlarmEntry entry) {
        this.fragment = fragment;
        this.entry = entry;
    }

    @Override
    public void run() {
        // onDestroy clears the views; a fragment gone during the delay has nothing to fill.
        if (fragment.nameEdit == null || fragment.getView() == null) {
            return;
        }
        fragment.nameEdit.setText(entry.getTitle());
        fragment.enabledSwitch.setChecked(entry.isEnabled());
        fragment.alertTypeGroup.check(entry.getAlert() == TimeAlarmEntry.AlertType.BELL ? R.id.buttonBell : R.id.buttonAlarm);
        fragment.extraSwitchB.setChecked(entry.isShowMessage());
        fragment.extraSwitchC.setChecked(entry.isPreAlarm());
        fragment.extraSwitchD.setChecked(entry.isEnableBluetooth());
        fragment.alertModeGroup.check(entry.getPreAlarmType() == TimeAlarmEntry.PreAlarmType.VIBRATION ? R.id.radioVibration : R.id.radioAlertRemains);
        // The seek bar counts minutes from 1, as saveSettings stores them.
        int progress = (int) Math.max(0, entry.getPreAlarmInterval() / 60000L - 1);
        fragment.durationSeekBar.setProgress(progress);
        fragment.onProgressChanged(fragment.durationSeekBar, progress, false);
        fragment.timeEdit.setText(fragment.timeFormat.format(UiUtils.toDate(entry.getTime())));
        // Enables or disables the pre-alarm controls as the switch stands.
        fragment.onCheckedChanged(fragment.extraSwitchC, entry.isPreAlarm());

        fragment.dayToggle1.setOnCheckedChangeListener(fragment);
        fragment.dayToggle2.setOnCheckedChangeListener(fragment);
        fragment.dayToggle3.setOnCheckedChangeListener(fragment);
        fragment.dayToggle4.setOnCheckedChangeListener(fragment);
        fragment.dayToggle5.setOnCheckedChangeListener(fragment);
        fragment.dayToggle6.setOnCheckedChangeListener(fragment);
        fragment.dayToggle7.setOnCheckedChangeListener(fragment);
        fragment.extraSwitchB.setOnCheckedChangeListener(fragment);
        fragment.extraSwitchC.setOnCheckedChangeListener(fragment);
        fragment.extraSwitchD.setOnCheckedChangeListener(fragment);
    }
}
