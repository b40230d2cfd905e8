package unnamed;

import android.content.Intent;

import androidx.preference.Preference;

import hu.selronia.mibandage.AndroidBroadcastReceiver;

/**
 * "OnPreferenceChangeListener" of the phone battery low and full switches and of the charging
 * sources (AC, USB, wireless) the full alert watches: once the new value is stored, the service
 * side registers or drops its battery receivers for it.
 */
public class BatteryLowToggleListener implements Preference.OnPreferenceChangeListener {

    public final NotificationSettingsFragment fragment;

    public BatteryLowToggleListener(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Stored (and mirrored into the settings) before the service side reads it.
        fragment.preferences.edit().putBoolean(preference.getKey(), (boolean) newValue).commit();
        Intent intent = new Intent(fragment.getContext(), AndroidBroadcastReceiver.class);
        intent.setAction("hu.selronia.mibandage.action.APP_SET_BROADCAST_RECEIVER");
        fragment.getContext().sendBroadcast(intent);
        return true;
    }
}
