package unnamed;

import android.content.Intent;

import androidx.preference.Preference;

import hu.selronia.mibandage.MiBandIntentService;

import java.text.DateFormat;

/**
 * "OnPreferenceChangeListener" of the switch that shows the disconnection on the band: the show
 * times can be set only while it is on and the model takes them, and the band is told of the
 * change.
 */
public class DisconnectedSignalPreferenceListener implements Preference.OnPreferenceChangeListener {

    public final NotificationSettingsFragment fragment;
    /**
     * Whether the band model takes a start and end time for showing the disconnection.
     */
    public final boolean scheduleShowEnabled;
    public final DateFormat format;

    public DisconnectedSignalPreferenceListener(NotificationSettingsFragment fragment,
                                                boolean scheduleShowEnabled, DateFormat format) {
        this.fragment = fragment;
        this.scheduleShowEnabled = scheduleShowEnabled;
        this.format = format;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final boolean enabled = (boolean) newValue;
        fragment.preferences.edit().putBoolean(preference.getKey(), enabled).commit();
        fragment.findPreference("pref_disconnected_mi_band_time_start")
                .setEnabled(scheduleShowEnabled && enabled);
        fragment.findPreference("pref_disconnected_mi_band_time_end")
                .setEnabled(scheduleShowEnabled && enabled);
        Intent intent = new Intent("hu.selronia.mibandage.action.MI_BAND_DISCONNECTION_SHOW_ON");
        intent.setClassName(fragment.getActivity().getPackageName(), fragment.getActivity().getPackageName() + ".MiBandIntentService");
        MiBandIntentService.startServiceOrForeground(fragment.getContext(), intent, false);
        return true;
    }
}
