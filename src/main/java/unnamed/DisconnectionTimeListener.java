/*
 * Saves a newly picked time preference, shows it as the preference summary and then starts the
 * band service with an action intent, on every change.
 */
package unnamed;

import android.content.Intent;

import androidx.preference.Preference;

import hu.selronia.mibandage.MiBandIntentService;

import java.text.DateFormat;

/**
 * "OnPreferenceChangeListener" for the disconnection time selection
 */

public class DisconnectionTimeListener implements Preference.OnPreferenceChangeListener {

    public final NotificationSettingsFragment fragment;
    public final DateFormat format;

    public DisconnectionTimeListener(
        NotificationSettingsFragment fragment, DateFormat dateFormat) {
        this.fragment = fragment;
        format = dateFormat;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The new value must be a Long. Any other type fails this cast with a ClassCastException
        // before anything is saved.
        final long time = (long) newValue;
        // commit() writes synchronously, so the value is stored before the service below is
        // started.
        fragment.preferences.edit().putLong(preference.getKey(), time).commit();
        preference.setSummary(format.format(UiUtils.toDate(time)));
        Intent intent = new Intent("hu.selronia.mibandage.action.MI_BAND_DISCONNECTION_SHOW_ON");
        // The explicit target is built from the activity's package name, so getActivity() must be
        // non-null here.
        intent.setClassName(fragment.getActivity().getPackageName(), fragment.getActivity().getPackageName() + ".MiBandIntentService");
        MiBandIntentService.startServiceOrForeground(fragment.getContext(), intent, false);
        // Returning true also lets the Preference keep the new value.
        return true;
    }
}
