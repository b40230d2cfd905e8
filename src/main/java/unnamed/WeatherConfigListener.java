/*
 * When the remote config task succeeds and app settings exist, copies five weather values from
 * FirebaseRemoteConfig into MiBandPreferences as longs: refresh intervals for free and premium
 * users, GPS message intervals for both, and a refresh distance in meters. A failed task or null
 * settings leave the stored preferences unchanged.
 */
package unnamed;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.ui.WeatherActivity;

public final class WeatherConfigListener implements OnCompleteListener {

    public final WeatherActivity activity;

    public final FirebaseRemoteConfig remoteConfig;

    public WeatherConfigListener(final WeatherActivity activity, final FirebaseRemoteConfig remoteConfig) {
        this.activity = activity;
        this.remoteConfig = remoteConfig;
    }

    @Override
    public final void onComplete(final Task pTask) {
        if (pTask.isSuccessful()) {
            MiBandPreferences prefs = MiBandageApp.getSettings();
            if (prefs != null) {
                // fetchAndActivate returns a Task that is not awaited here, so the getLong reads
                // below see the values active at this moment, not the ones this call fetches.
                remoteConfig.fetchAndActivate();
                // getLong returns 0 for a key that has no remote or default value.
                prefs.setLong("pref_weather_refresh_interval_free", remoteConfig.getLong("weather_refresh_interval_free"));
                prefs.setLong("pref_weather_refresh_interval_premium", remoteConfig.getLong("weather_refresh_interval_premium"));
                prefs.setLong("pref_weather_refresh_interval_gps_message_free",
                        remoteConfig.getLong("weather_refresh_interval_gps_message_free"));
                prefs.setLong("pref_weather_refresh_interval_gps_message_premium",
                        remoteConfig.getLong("weather_refresh_interval_gps_message_premium"));
                prefs.setLong("pref_weather_refresh_distance_in_meter", remoteConfig.getLong("weather_refresh_distance_in_meter"));
            }
        }
    }
}
