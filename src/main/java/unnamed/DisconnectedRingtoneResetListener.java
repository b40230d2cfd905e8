/*
 * Resets the disconnected-ringtone setting when its reset preference is clicked. The key is
 * removed from the fragment's shared preferences and from the app settings, and the ringtone
 * preference's summary is cleared.
 */
package unnamed;

import androidx.preference.Preference;

import hu.selronia.mibandage.MiBandageApp;

public final class DisconnectedRingtoneResetListener implements Preference.OnPreferenceClickListener {

    public final NotificationSettingsFragment settingsFragment;

    public DisconnectedRingtoneResetListener(NotificationSettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference Preference) {
        NotificationSettingsFragment fragment = this.settingsFragment;
		
		// Remove "pref_disconnected_ringtone" from shared preferences
        fragment.preferences.edit().remove("pref_disconnected_ringtone").apply();
		
        // remove "pref_disconnected_ringtone" from the app settings
		MiBandageApp.getSettings().removeKey("pref_disconnected_ringtone");
		fragment.findPreference("pref_disconnected_ringtone").setSummary(null);
		
        // The clicked reset preference is disabled, not the ringtone one. Returning true marks the
        // click as handled.
        Preference.setEnabled(false);
        return true;
    }
}
