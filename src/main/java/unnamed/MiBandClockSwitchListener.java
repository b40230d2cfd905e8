package unnamed;

import android.widget.CompoundButton;

import hu.selronia.mibandage.MiBandIntentService;

public final class MiBandClockSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final AlarmSettingsFragment fragment;

    public MiBandClockSwitchListener(AlarmSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        AlarmSettingsFragment fragment = this.fragment;
        // The preference is written first so that setAlarm sees the new value.
        fragment
                .getSettings()
                .setBoolean("pref_alarm_mi_band_clock", isChecked);

        // The clock is pushed only while the alarm is armed (a next set time is stored). Otherwise
        // only the preference changes.
        if (fragment.getSettings().getAlarmMiBandTimeSetNext() != 0) {
            MiBandIntentService.setAlarm(fragment.getContext(), fragment.getSharedPrefs(), fragment.getSettings(),
                    fragment.device, null, true);
        }

    }
}
