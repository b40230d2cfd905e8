/*
 * Updates a preference's summary each time its value changes, choosing a plural string and
 * quantity from the new integer value, and always accepts the change.
 */
package unnamed;

import androidx.preference.Preference;

public class BatteryLowIntervalListener implements Preference.OnPreferenceChangeListener {
    public final NotificationSettingsFragment fragment;

    public BatteryLowIntervalListener(final NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // newValue must be an Integer or this cast throws. Values 1 and 2 map to fixed quantities
        // 15 and 30 of the first plural resource; any other value n uses the second resource with
        // quantity n - 2, so 5 gives 3.
        switch ((int) newValue) {
            case 1:
                preference.setSummary(fragment.getResources().getQuantityString(2131689475, 15, 15));
                break;
            case 2:
                preference.setSummary(fragment.getResources().getQuantityString(2131689475, 30, 30));
                break;
            default:
                preference.setSummary(fragment.getResources().getQuantityString(2131689474, (int) newValue - 2, (int) newValue - 2));
        }
        return true;
    }
}
