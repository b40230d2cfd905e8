package unnamed;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.preference.Preference;

/**
 * A listener for a percentage preference
 * <p>
 * Changes the percentage text and the icon based on the current value
 */
public class ProgressPreferenceListener implements Preference.OnPreferenceChangeListener {

    public final NotificationSettingsFragment fragment;

    /**
     * @param fragment the preference fragment
     */
    public ProgressPreferenceListener(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // The value must be a boxed Integer, or this cast throws. Only exactly 100 gets the first
        // icon. Then come 90-99, 80-89, 70-79 and 60-69, and anything below 60 shares the last
        // icon. Values above 100 fall into the 90 band. The text uses locale grouping, so 85 shows
        // "85%" and 1234 shows "1,234%".
        int percentValue = (int) value;
        // Show the current value as percentage text
        preference.setSummary(String.format("%1$,d%%", value));
        // Pick the icon based on the value
        preference.setIcon(
            percentValue == 100 ?
                AppCompatResources.getDrawable(fragment.getActivity(), 2131230979) :
                percentValue >= 90 ?
                    AppCompatResources.getDrawable(fragment.getActivity(), 2131230975) :
                    percentValue >= 80 ?
                        AppCompatResources.getDrawable(fragment.getActivity(), 2131230974) :
                        percentValue >= 70 ?
                            AppCompatResources.getDrawable(fragment.getActivity(), 2131230973) :
                            percentValue >= 60 ?
                                AppCompatResources.getDrawable(fragment.getActivity(), 2131230972) :
                                AppCompatResources.getDrawable(fragment.getActivity(), 2131230971)
        );
        // Returning true lets the preference keep the new value.
        return true;
    }
}
