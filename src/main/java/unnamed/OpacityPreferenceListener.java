/*
 * Preference listener that, on an opacity change, rewrites the summary as a percentage and picks
 * one of six icons by bands of ten.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.preference.Preference;

public class OpacityPreferenceListener implements Preference.OnPreferenceChangeListener {
    public final NotificationSettingsFragment fragment;

    public OpacityPreferenceListener(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // Unboxing cast: the new value must be an Integer, or this throws ClassCastException.
        int opacity = (int) newValue;
        // For example, 45 becomes the summary "45%"; the comma flag adds a locale grouping
        // separator from 1000 up.
        preference.setSummary(String.format("%1$,d%%", newValue));
        final Drawable drawable;
        // The checks run from the top down, so 35 fails 50 and 40, matches 30 and gets the third
        // icon; anything below 10, negatives included, falls to the last branch.
        if (opacity >= 50) {
            drawable = AppCompatResources.getDrawable(fragment.getActivity(), 2131230971);
        } else if (opacity >= 40) {
            drawable = AppCompatResources.getDrawable(fragment.getActivity(), 2131230970);
        } else if (opacity >= 30) {
            drawable = AppCompatResources.getDrawable(fragment.getActivity(), 2131230969);
        } else if (opacity >= 20) {
            drawable = AppCompatResources.getDrawable(fragment.getActivity(), 2131230968);
        } else if (opacity >= 10) {
            drawable = AppCompatResources.getDrawable(fragment.getActivity(), 2131230967);
        } else {
            drawable = AppCompatResources.getDrawable(fragment.getActivity(), 2131230978);
        }
        preference.setIcon(drawable);
        // Returning true accepts the change so the preference stores the value.
        return true;
    }
}
