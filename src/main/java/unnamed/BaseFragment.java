/*
 * Gives fragments access to their hosting activity's shared preferences and the app-wide settings,
 * returning null from both while no activity is attached; the host activity must be a
 * ThemeAwareBaseActivity.
 */
package unnamed;

import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import hu.selronia.mibandage.MiBandageApp;

public class BaseFragment extends Fragment {

    public SharedPreferences getSharedPrefs() {
        ThemeAwareBaseActivity activity = (ThemeAwareBaseActivity) getActivity();
        return (activity == null) ? null : activity.prefs;
    }

    public MiBandPreferences getSettings() {
        if ((ThemeAwareBaseActivity) getActivity() == null) {
            return null;
        } else {
            return MiBandageApp.getSettings();
        }
    }
}
