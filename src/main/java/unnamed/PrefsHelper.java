package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import hu.selronia.mibandage.MiBandageApp;

/**
 * Access to the app's default SharedPreferences file, "&lt;package&gt;_preferences", which the UI
 * process and the preference screens share.
 */
public final class PrefsHelper {

    private PrefsHelper() {
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return MiBandageApp.getPreferences(context);
    }
}
