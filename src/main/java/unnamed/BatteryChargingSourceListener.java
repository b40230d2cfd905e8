package unnamed;

import android.content.Intent;

import androidx.preference.Preference;

import hu.selronia.mibandage.AndroidBroadcastReceiver;

/**
 * "OnPreferenceChangeListener" of the charging sources (AC, USB, wireless) the battery full alert
 * watches: once stored, the service side re-registers its battery receivers.
 */
public class BatteryChargingSourceListener implements Preference.OnPreferenceChangeListener {

    public final NotificationSettingsFragment fragment;

    public BatteryChargingSourceListener(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        fragment.preferences.edit().putBoolean(preference.getKey(), (boolean) newValue).commit();
        Intent intent = new Intent(fragment.getContext(), AndroidBroadcastReceiver.class);
        intent.setAction("hu.selronia.mibandage.action.APP_SET_BROADCAST_RECEIVER");
        fragment.getContext().sendBroadcast(intent);
        return true;
    }
}
