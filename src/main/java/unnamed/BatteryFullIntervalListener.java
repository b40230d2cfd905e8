package unnamed;

import androidx.preference.Preference;

/**
 * "OnPreferenceChangeListener" of the battery full repeat interval seek bar: shows the value in
 * minutes.
 */
public class BatteryFullIntervalListener implements Preference.OnPreferenceChangeListener {

    public final NotificationSettingsFragment fragment;

    public BatteryFullIntervalListener(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // newValue must be an Integer, as the seek bar gives it.
        final int minutes = (int) newValue;
        preference.setSummary(fragment.getResources().getQuantityString(2131689475, minutes, minutes));
        return true;
    }
}
