/*
 * Base activity that applies the app's chosen locale and theme before subclass content is created.
 * attachBaseContext wraps the context with the saved locale, then rewrites the resources'
 * configuration to the app locale. onCreate reads the default preferences, applies the stored
 * theme and window background, and only then calls the superclass. Subclasses share the prefs
 * field while the activity lives, and onDestroy clears it.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import hu.selronia.mibandage.MiBandageApp;

public abstract class ThemeAwareBaseActivity extends AppCompatActivity {

    public SharedPreferences prefs;

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(MiBandageApp.applySavedLocale(context));

        Resources r = getResources();
        Configuration c = r.getConfiguration();
        c.setLocale(MiBandageApp.instance.appLocale);
        // On API 24 and later, a one-entry list of the same locale also becomes the default
        // LocaleList and is set on the configuration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = new LocaleList(MiBandageApp.instance.appLocale);
            LocaleList.setDefault(localeList);
            c.setLocales(localeList);
        }
        r.updateConfiguration(c, r.getDisplayMetrics());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Theme and background are set before super.onCreate so that views created during creation
        // already use them.
        prefs = PrefsHelper.getDefaultSharedPreferences(this);
        ThemeManager.applyTheme(this, ThemeManager.getThemeName(prefs));

        int res = 0;
        final String resStringID = prefs.getString("pref_theme_window_background", null);
        // A stored palette name wins; otherwise UiUtils supplies the colour, and a result of 0
        // leaves the window background untouched.
        if (resStringID != null) {
            res = ColorPalette.getColorId(resStringID);
        } else {
            res = UiUtils.getWindowBackgroundColor(this, prefs);
        }
        if (res != 0) {
            getWindow().setBackgroundDrawable(new ColorDrawable(res));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        prefs = null;
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Failures to apply the orientation are logged instead of thrown
        try {
            super.setRequestedOrientation(requestedOrientation);
        } catch (Exception e) {
            Log.e("MiBandage", "BaseActivityAbstract.setRequestedOrientation: ", e);
        }
    }
}
