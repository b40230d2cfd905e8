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
        // The preference is written first so that updateClock sees the new value.
        fragment
                .getSettings()
                .putBoolean("pref_alarm_mi_band_clock", isChecked);

        // The clock is pushed only when getSettings().getLong() is nonzero. Otherwise only the
        // preference changes.
        if (fragment.getSettings().getLong() != 0) {
            MiBandIntentService.updateClock(fragment.getContext(), fragment.getSharedPrefs(), fragment.getSettings(),
                    fragment.device, null, true);
        }

    }
}
