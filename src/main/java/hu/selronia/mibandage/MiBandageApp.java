/*
 * Application class that keeps process-wide objects on the static instance and creates them on
 * first use: settings, the notification database helper, and the Firebase auth, analytics,
 * crashlytics and functions clients, each after setting up a default FirebaseApp if none exists.
 * attachBaseContext sets instance and applies the saved language first. When this process creates
 * MiBandageContentProvider, its onCreate sets contentProviderAttached before Application.onCreate
 * runs. That flag chooses the branch in onCreate, either shortcuts, MiBandIntentService and a
 * Bluetooth UI receiver, or the system-event receiver and a service restart broadcast, and it also
 * chooses the preferences file in getDefaultPreferences.
 */
package hu.selronia.mibandage;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.util.Log;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.work.Configuration;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.functions.FirebaseFunctions;

import java.util.Collections;
import java.util.Locale;

import unnamed.NotificationSQLiteHelper;
import unnamed.BaseApplication;
import unnamed.PrefsHelper;
import unnamed.DeviceModel;
import unnamed.CrashHandler;
import unnamed.MiBandSessionState;
import unnamed.MiBandageUtils;
import unnamed.MiBandPreferences;
import unnamed.MainActivity2;
import unnamed.ThemeManager;
import unnamed.IntentDispatcher;

/**
 * Mi Band application class.
 */
public final class MiBandageApp extends BaseApplication
        implements Configuration.Provider {

    /**
     * Application context instance reference.
     */
    public static MiBandageApp instance;

    /**
     * Fallback dispatcher that getLogger creates on demand when the notification listener has
     * none.
     */
    public IntentDispatcher logger;
    /**
     * Created by getSettings; MiBandageContentProvider may fill it before onCreate runs.
     */
    public MiBandPreferences settings;
    public NotificationSQLiteHelper appComponent;
    /**
     * Device locale, refreshed in attachBaseContext and onConfigurationChanged; setLocale compares
     * the requested language against it.
     */
    public Locale systemLocale;
    /**
     * Locale currently applied to the app, set by setLocale and read back by applySavedLocale and
     * changeLanguage.
     */
    public Locale appLocale;
    /**
     * Firebase clients, each created once by its static getter while holding the lock on instance.
     */
    public FirebaseAuth auth;
    public FirebaseFunctions functions;
    public FirebaseAnalytics analytics;
    public FirebaseCrashlytics crashlytics;
    /**
     * System-event receiver that registerServiceReceiver replaces on every call.
     */
    public AndroidBroadcastReceiver androidReceiver;

    public UIBroadcastReceiver uiReceiver;

    /**
     * Set by MiBandageContentProvider.onCreate; chooses the onCreate branch and the file that
     * getDefaultPreferences returns.
     */
    public boolean contentProviderAttached = false;
    public MiBandSessionState deviceState;

    /**
     * Returns the anonymous sign-in task only when no user is signed in; it returns null when a
     * user already exists and also when the client could not be created, so callers must handle
     * null.
     */
    public static Task<AuthResult> getFirebaseAuth() {
        FirebaseAuth auth;
        try {
            if (instance.auth == null) {
                synchronized (instance) {
                    final Context context = instance.getApplicationContext();
                    // The default FirebaseApp is initialised from resources only when the process
                    // has none yet, because getInstance needs one.
                    if (com.google.firebase.FirebaseApp.getApps(context).isEmpty()) {
                        FirebaseApp.initializeApp(
                                context,
                                FirebaseOptions.fromResource(context)
                        );
                    }
                    instance.auth = FirebaseAuth.getInstance();
                }
            }
            auth = instance.auth;
        } catch (final Exception e) {
            // Errors go to Logcat when isConnected reports true, and to logError otherwise.
            if (MiBandSessionState.isConnected()) {
                Log.e("MiBandage", "getFirebaseAuth: ", e);
            } else {
                MiBandageApp.logError(
                        "MiBandageApp.getFirebaseAuth()",
                        e
                );
            }
            auth = null;
        }
        // The completion listener runs on the IO executor and records only failures that carry an
        // exception.
        return auth != null && auth.getCurrentUser() == null ? auth
                .signInAnonymously()
                .addOnCompleteListener(ArchTaskExecutor.getIOThreadExecutor(),
                        new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(
                                    final Task<AuthResult> task
                            ) {
                                if (!task.isSuccessful() && task.getException() != null) {
                                    logError(
                                            "MiBandageAppfirebaseAuth.signInAnonymously()",
                                            task.getException()
                                    );
                                }
                            }
                        })
                : null;
    }

    /**
     * Creates analytics once, turns collection on and tags the user with the bonded device name
     * and the checkProbeKey result; any exception is logged and null is returned.
     */
    public static final FirebaseAnalytics getFirebaseAnalytics() {
        try {
            if (instance.analytics == null) {
                synchronized (instance) {
                    final Context context = instance;
                    if (com.google.firebase.FirebaseApp.getApps(context).isEmpty()) {
                        FirebaseApp.initializeApp(
                                context,
                                FirebaseOptions.fromResource(context)
                        );
                    }
                    instance.analytics = FirebaseAnalytics.getInstance(context);
                    final FirebaseAnalytics analytics = instance.analytics;
                    if (analytics != null) {
                        analytics.setAnalyticsCollectionEnabled(true);
                        analytics.setUserProperty(
                                "device_name",
                                MiBandSessionState.getBondedDevice(getDefaultPreferences(instance))
                                        .name()
                        );
                        analytics.setUserProperty(
                                MainActivity2.probeKeyProperty,
                                Boolean.toString(getSettings()
                                        .checkProbeKey())
                        );
                    }
                }
            }
            return instance.analytics;
        } catch (final Exception e) {
            // logError reports through Crashlytics, not through this getter, so logging here does
            // not call back into this method.
            MiBandageApp.logError("MiBandageApp.getFirebaseAnalytics()", e);
            return null;
        }
    }

    /**
     * The event is dropped without notice when analytics is unavailable.
     */
    public static final void logEvent(final String name, final Bundle params) {
        final FirebaseAnalytics analytics = getFirebaseAnalytics();
        if (analytics != null) {
            analytics.logEvent(name, params);
        }
    }

    /**
     * Creates Crashlytics once, turns collection on and sets the same two custom keys as
     * analytics.
     */
    public static final FirebaseCrashlytics getFirebaseCrashlytics2() {
        try {
            if (instance.crashlytics == null) {
                synchronized (instance) {
                    final Context context = instance.getApplicationContext();
                    if (com.google.firebase.FirebaseApp.getApps(context).isEmpty()) {
                        FirebaseApp.initializeApp(
                                context,
                                FirebaseOptions.fromResource(context)
                        );
                    }
                    instance.crashlytics = FirebaseCrashlytics.getInstance();
                    final FirebaseCrashlytics crashlytics = instance.crashlytics;
                    if (crashlytics != null) {
                        crashlytics.setCrashlyticsCollectionEnabled(true);
                        crashlytics.setCustomKey(
                                "device_name",
                                MiBandSessionState.getBondedDevice(getDefaultPreferences(instance))
                                        .name()
                        );
                        crashlytics.setCustomKey(
                                MainActivity2.probeKeyProperty,
                                getSettings()
                                        .checkProbeKey()
                        );
                    }
                }
            }
            return instance.crashlytics;
        } catch (final Exception e) {
            // Failures here go only to Logcat, because logError calls this getter and routing them
            // there would recurse.
            Log.e("MiBandage", ".getFirebaseCrashlytics()", e);
            return null;
        }
    }

    /**
     * Writes to Logcat only when isConnected reports true. Whenever a Crashlytics client exists,
     * the message is added to its log and the throwable is recorded as a non-fatal exception; null
     * parts are skipped.
     */
    public static final void logError(final String message, final Throwable throwable) {
        if (MiBandSessionState.isConnected()) {
            if (throwable != null) {
                Log.e("MiBandage", message, throwable);
            } else {
                Log.e("MiBandage", message);
            }
        }
        final FirebaseCrashlytics crashlytics = getFirebaseCrashlytics2();
        if (crashlytics != null) {
            if (message != null) {
                crashlytics.log(message);
            }
            if (throwable != null) {
                crashlytics.recordException(throwable);
            }
        }
    }

    public static final FirebaseFunctions getFirebaseFunctions() {
        try {
            if (instance.functions == null) {
                synchronized (instance) {
                    final Context context = instance.getApplicationContext();
                    if (com.google.firebase.FirebaseApp.getApps(context).isEmpty()) {
                        FirebaseApp.initializeApp(
                                context,
                                FirebaseOptions.fromResource(context)
                        );
                    }
                    instance.functions = FirebaseFunctions.getInstance();
                    // The weather server in use when one is set ("host:port"), such as a local one.
                    final String weatherServer = PrefsHelper.getDefaultSharedPreferences(context)
                            .getString("pref_weather_server", null);
                    if (weatherServer != null) {
                        final int colon = weatherServer.lastIndexOf(':');
                        instance.functions.useEmulator(weatherServer.substring(0, colon),
                                Integer.parseInt(weatherServer.substring(colon + 1)));
                    }
                }
            }
            return instance.functions;
        } catch (final Exception e) {
            if (MiBandSessionState.isConnected()) {
                Log.e("MiBandage", "getFirebaseFunction: ", e);
            } else {
                MiBandageApp.logError(
                        "MiBandageApp.getFirebaseFunction()",
                        e
                );
            }
            return null;
        }
    }

    /**
     * Returns the application context instance.
     *
     * @return the application context instance
     */
    public static MiBandageApp getInstance() {
        return instance;
    }

    /**
     * Prefers the notification listener's handler; otherwise the app creates its own once. The
     * method returns null only while instance is unset.
     */
    public static IntentDispatcher getLogger() {
        IntentDispatcher dispatcher = AndroidNotificationListenerService.getNotificationHandler();
        if (dispatcher != null) {
            return dispatcher;
        } else if (instance != null) {
            if (instance.logger == null) {
                instance.logger = new IntentDispatcher(MiBandageApp.class.getName());
            }
            return instance.logger;
        }
        return null;
    }

    /**
     * Creation is checked again inside the lock so only one MiBandPreferences is built. Calling
     * this before attachBaseContext sets instance throws NullPointerException.
     */
    public static MiBandPreferences getSettings() {
        if (instance.settings == null) {
            synchronized (instance) {
                if (instance.settings == null) {
                    instance.settings = new MiBandPreferences(instance);
                }
            }
        }
        return instance.settings;
    }

    /**
     * Same double-checked, lock-on-instance creation as getSettings.
     */
    public static NotificationSQLiteHelper getAppComponent() {
        if (instance.appComponent == null) {
            synchronized (instance) {
                if (instance.appComponent == null) {
                    instance.appComponent = new NotificationSQLiteHelper(instance);
                }
            }
        }
        return instance.appComponent;
    }

    /**
     * From API 24 the first entry of the system LocaleList is used; an empty list makes get(0)
     * return null, which falls back to the older locale field.
     */
    public static Locale getSystemLocale() {
        final Locale systemLocale;
        if (Build.VERSION.SDK_INT >= 24) {
            systemLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
            if (systemLocale == null) {
                return Resources.getSystem().getConfiguration().locale;
            }
        } else {
            systemLocale = Resources.getSystem().getConfiguration().locale;
        }
        return systemLocale;
    }

    /**
     * A null context falls back to instance. Where the content provider attached, reads go through
     * PrefsHelper.getDefaultSharedPreferences; elsewhere they use the private _preferences_service
     * file.
     */
    public static SharedPreferences getDefaultPreferences(Context context) {
        if (context == null) {
            context = instance;
        }
        if (instance.contentProviderAttached) {
            return PrefsHelper.getDefaultSharedPreferences(context);
        }
        return getServicePreferences(context);
    }

    /**
     * MODE_MULTI_PROCESS makes the platform check the file for changes made by other processes
     * each time it is opened.
     */
    public static SharedPreferences getPreferences(final Context context) {
        return context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    public static SharedPreferences getServicePreferences(final Context context) {
        return context.getSharedPreferences(context.getPackageName() +
                        "_preferences_service", Context.MODE_PRIVATE);
    }

    /**
     * Reapplies the app's current language to a new base context, as
     * LostAlarmService.attachBaseContext does; while instance is null the target is returned
     * unchanged.
     */
    public static Context applySavedLocale(Context target) {
        final String language = instance != null ? instance.appLocale.getLanguage() : null;
        if (language != null) {
            target = setLocale(target, language);
        }
        return target;
    }

    /**
     * DEFAULT or the system language maps appLocale back to systemLocale. Any other code builds a
     * Locale from that language plus the system country and variant, so "hu" on an en_US device
     * gives hu_US. A language equal to the current one keeps the existing object.
     */
    public static Context setLocale(final Context target, final String language) {
        if (language.equals("DEFAULT")
                || language.equals(instance.systemLocale.getLanguage())) {
            instance.appLocale = instance.systemLocale;
        } else if (instance.appLocale == null ||
                !language.equals(instance.appLocale.getLanguage())) {
            instance.appLocale = new Locale(
                    language,
                    instance.systemLocale.getCountry(),
                    instance.systemLocale.getVariant()
            );
        }
        // Changes the JVM default locale for the whole process, which affects formatting
        // everywhere in it.
        Locale.setDefault(instance.appLocale);
        final Resources res = target.getResources();
        final Context result;
        final android.content.res.Configuration config = res.getConfiguration();
        // On O and later the changed configuration produces a new context through
        // createConfigurationContext. Older versions update the target's resources in place and
        // return the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            config.locale = instance.appLocale;
            config.setLocale(instance.appLocale);
            final LocaleList localeList = new LocaleList(instance.appLocale);
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
            result = target.createConfigurationContext(config);
        } else {
            config.locale = instance.appLocale;
            config.setLocale(instance.appLocale);
            res.updateConfiguration(config, res.getDisplayMetrics());
            result = target;
        }
        return result;
    }

    /**
     * A null language reapplies the language stored in settings. Either way the value is saved to
     * pref_language with an asynchronous apply, applied through setLocale, and pushed into the app
     * resources through a copied configuration.
     */
    public static void changeLanguage(final String language) {
        final MiBandPreferences settings = getSettings();
        ThemeManager.applyThemeFromPreferences(instance, settings);
        if (language != null) {
            final SharedPreferences prefs = getDefaultPreferences(instance);
            prefs.edit().putString("pref_language", language).apply();
            setLocale(instance, language);
        } else {
            final String prefsLanguage = settings.getLanguage();
            final SharedPreferences prefs = getDefaultPreferences(instance);
            prefs.edit().putString("pref_language", prefsLanguage).apply();
            setLocale(instance, prefsLanguage);
        }
        final android.content.res.Configuration config =
                new android.content.res.Configuration(instance.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            config.locale = instance.appLocale;
            config.setLocale(instance.appLocale);
            final LocaleList localeList = new LocaleList(instance.appLocale);
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
        } else {
            config.locale = instance.appLocale;
            config.setLocale(instance.appLocale);
        }
        instance.getResources().updateConfiguration(
                config,
                instance.getResources().getDisplayMetrics()
        );
    }

    @Override
    public void attachBaseContext(final Context base) {
        // instance must be set first, because getDefaultPreferences and setLocale read it.
        // contentProviderAttached is still false at this point, so pref_language comes from the
        // _preferences_service file, and DEFAULT means follow the system.
        instance = this;
        systemLocale = getSystemLocale();
        super.attachBaseContext(setLocale(base, settings == null ?
                getDefaultPreferences(base).getString("pref_language", "DEFAULT") :
                settings.getLanguage()));
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        final Configuration.Builder builder = new Configuration.Builder();
        builder.setMinimumLoggingLevel(Log.WARN);
        return builder.build();
    }

    public void registerServiceReceiver(
            final MiBandPreferences settings,
            final SharedPreferences prefs) {
        // Rebuilds the system-event receiver so its filter matches the current settings. A failed
        // unregister is logged, and a new receiver is registered anyway.
        final DeviceModel deviceName = MiBandSessionState
                .getBondedDevice(prefs);
        // unregister android service receiver
        if (androidReceiver != null) {
            try {
                getApplicationContext().unregisterReceiver(androidReceiver);
                androidReceiver = null;
            } catch (final Exception e) {
                MiBandageApp.logError(
                        "MiBandageApp.setBroadcastReceiverServices()",
                        e
                );
            }
        }
        // register android service receiver
        final IntentFilter filter = new IntentFilter();
        // Screen-on and unlock events are always included.
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Matches when auto DND is on, or when the bonded model supports the silent menu and
        // either the press function is FUNCTION or, without isMiFitAuth, a mute-toggle pattern is
        // set.
        if (settings.getDndAuto() ||
                (deviceName.isSupportMenuSilent() && ("FUNCTION"
                        .equals(settings.getTouchCallMuteToggleFunctionPress()) ||
                        !settings.isMiFitAuth() &&
                                settings.getTouchCallMuteTogglePattern() != null))) {
            filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            filter.addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED);
        }
        if (settings.getBatteryPhoneLow() || settings.getBatteryPhoneFull()) {
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            // Battery-level updates are added only when this extra pref is true; it defaults to
            // false.
            if (prefs.getBoolean("pref_battery_phone_broadcast_enabled_action_battery_changed",
                    false)) {
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        }

        // Connectivity changes are needed for weather, or for automatic backup once a cloud
        // account email is set.
        if (settings.getWeather() ||
                (settings.getBackupAuto() && settings.getBackupCloudAccountEmail() != null)) {
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        androidReceiver = new AndroidBroadcastReceiver();
        getApplicationContext().registerReceiver(androidReceiver, filter);
    }

    @Override
    public void onConfigurationChanged(final android.content.res.Configuration newConfig) {
        // systemLocale is refreshed first so setLocale sees a device language change, then the
        // chosen app language is applied over the new configuration; errors are logged only when
        // isConnected reports true.
        systemLocale = getSystemLocale();
        try {
            setLocale(this, getSettings().getLanguage());
        } catch (final Exception e) {
            if (MiBandSessionState.isConnected()) {
                Log.e("MiBandage", "onConfigurationChanged: ", e);
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        final int sdkVersion = Build.VERSION.SDK_INT;
        super.onCreate();
        // The crash handler wraps the existing default handler.
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
        instance = this;
        // reading the static field makes sure MiBandageUtils is initialized
        final String tempDir = MiBandageUtils.tempDir;
        // Reuses the settings and helper the content provider may already have built, and creates
        // them otherwise.
        settings = getSettings();
        appComponent = getAppComponent();
        deviceState = new MiBandSessionState();
        final MiBandSessionState state = instance.deviceState;
        final SharedPreferences statePrefs = getDefaultPreferences(this);
        // Restores the session state from preferences: the bonded model, two timestamps that
        // default to 0, and the connected flag taken from the pref_log setting.
        state.bondedDevice = DeviceModel.fromName(
                statePrefs.getString("pref_mi_band_bonded_device_name", null));
        state.lastNotifyTime = statePrefs.getLong("pref_mi_band_state_connected_last_time", 0L);
        state.lastSyncTime = statePrefs.getLong("pref_mi_band_state_disconnected_last_time", 0L);
        state.connected = getSettings()
                .getBoolean("pref_log", false);
        ThemeManager
                .applyThemeFromPreferences(this, settings);
        // Only processes that created MiBandageContentProvider take this branch; all others take
        // the else branch.
        if (contentProviderAttached) {
            // reading the shared handler makes sure MiBandIntentService is initialized
            final Handler handler = MiBandIntentService.handler;
            // ShortcutManager exists from API 25 (N_MR1).
            if (sdkVersion >= Build.VERSION_CODES.N_MR1) {
                boolean hasIcon = false;
                final ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                try {
                    // A pinned immutable shortcut_touch, which comes from the manifest, means
                    // nothing needs doing; otherwise the dynamic shortcut is updated if it exists
                    // or added if it does not.
                    for (ShortcutInfo shortcutInfo : shortcutManager.getPinnedShortcuts()) {
                        if (shortcutInfo.getId().equals("shortcut_touch") &&
                                shortcutInfo.isImmutable()) {
                            hasIcon = true;
                            break;
                        }
                    }
                    if (!hasIcon) {
                        boolean hasDynamic = false;
                        for (ShortcutInfo shortcutInfo : shortcutManager.getDynamicShortcuts()) {
                            if (shortcutInfo.getId().equals("shortcut_touch")) {
                                hasDynamic = true;
                                break;
                            }
                        }
                        final Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
                        shortcutIntent.setPackage(getPackageName());
                        shortcutIntent.setClassName(getPackageName(), getPackageName() +
                                ".ui.TouchActivity");
                        shortcutIntent.addCategory(ShortcutInfo.SHORTCUT_CATEGORY_CONVERSATION);
                        final Icon shortcutIcon = Icon.createWithResource(this, R.drawable.touch);
                        final String shortcutLabel = getString(R.string.button_touch);
                        final ShortcutInfo info = new ShortcutInfo.Builder(this,
                                "shortcut_touch")
                                .setShortLabel(shortcutLabel)
                                .setLongLabel(shortcutLabel)
                                .setDisabledMessage(shortcutLabel)
                                .setIcon(shortcutIcon)
                                .setIntent(shortcutIntent)
                                .setRank(1)
                                .build();
                        if (hasDynamic) {
                            shortcutManager.updateShortcuts(Collections.singletonList(info));
                        } else {
                            shortcutManager.addDynamicShortcuts(Collections.singletonList(info));
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            MiBandIntentService.initialize(this);
            MiBandIntentService.initializeState(this);
            // On O and later the Bluetooth-state UI receiver is registered at runtime, and any
            // earlier instance is unregistered first.
            if (sdkVersion >= Build.VERSION_CODES.O) {
                if (uiReceiver != null) {
                    // unregister ui receiver
                    try {
                        getApplicationContext().unregisterReceiver(uiReceiver);
                        uiReceiver = null;
                    } catch (final Exception e) {
                        MiBandageApp.logError(
                                "MiBandageApp.setBroadcastReceiver()",
                                e
                        );
                    }
                }
                // register ui receiver
                final IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                uiReceiver = new UIBroadcastReceiver();
                getApplicationContext().registerReceiver(uiReceiver, filter);
            }
        } else {
            final SharedPreferences prefs = getDefaultPreferences(this);
            // commit writes synchronously, so the last phone-battery notification time is cleared
            // before the receiver below is registered.
            prefs.edit().remove("pref_battery_phone_last_notification_time")
                    .commit();
            registerServiceReceiver(settings, prefs);
            boolean nlsForegroundService = settings.getForegroundServiceNls();
            // Explicit SERVICE_RESTART broadcast to AndroidBroadcastReceiver.
            final Intent restartIntent = new Intent(this,
                    AndroidBroadcastReceiver.class);
            restartIntent.setAction("hu.selronia.mibandage.action.SERVICE_RESTART");
            sendBroadcast(restartIntent);
            // The notification listener service is started only when a band MAC address is stored
            // and the foreground NLS setting is on.
            if (prefs.getString("pref_mi_band_mac_address", null) !=
                    null && nlsForegroundService) {
                AndroidNotificationListenerService.startServiceCompat(this, null, false);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        if (MiBandSessionState.isConnected()) {
            Log.e(
                    "MiBandage",
                    "MiBandageApp.onTerminate()"
            );
        }
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(final int level) {
        super.onTrimMemory(level);
    }

}
