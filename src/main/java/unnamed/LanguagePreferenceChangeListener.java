/*
 * Applies a language chosen in the notification settings and logs the choice as a select_content
 * event. It then posts work to a Handler on the current thread that broadcasts the theme/language
 * update and relaunches the app's launch activity in a fresh task.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.preference.Preference;

import hu.selronia.mibandage.AndroidNotificationListenerService;
import hu.selronia.mibandage.MiBandageApp;

public class LanguagePreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    public final NotificationSettingsFragment fragment;

    public LanguagePreferenceChangeListener(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        MiBandageApp.changeLanguage(newValue.toString());
        Bundle params = new Bundle();
        params.putString("item_id", newValue.toString());
        params.putString("content_type", "settings.language");
        MiBandageApp.logEvent("select_content", params);
        // Relaunch the app after the language change
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Context context = LanguagePreferenceChangeListener.this.fragment.getContext().getApplicationContext();
                AndroidNotificationListenerService.broadcastThemeLanguageUpdate(context);
                Intent intent = LanguagePreferenceChangeListener.this.fragment.getActivity().getPackageManager().getLaunchIntentForPackage(LanguagePreferenceChangeListener.this.fragment.getActivity().getPackageName());
                // CLEAR_TASK together with NEW_TASK removes the current activities and starts the
                // launch activity fresh, so its screens are recreated with the new language.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LanguagePreferenceChangeListener.this.fragment.startActivity(intent);
            }
        });
        return true;
    }
}
