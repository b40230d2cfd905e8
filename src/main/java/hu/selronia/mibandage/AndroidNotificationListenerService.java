package hu.selronia.mibandage;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import hu.selronia.mibandage.ui.MainActivity;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import unnamed.AlarmScheduler;
import unnamed.AppSettings;
import unnamed.ContentObservers;
import unnamed.DateUtils2;
import unnamed.DeviceNotification;
import unnamed.IntentServiceConnector;
import unnamed.Units;
import unnamed.fl;

public final class AndroidNotificationListenerService extends NotificationListenerService {

    /**
     * Volatile, so static callers on other threads see the current service, or null once it is
     * destroyed.
     */
    private static volatile AndroidNotificationListenerService instance;

    private static volatile boolean listenerConnected;

    private volatile IntentServiceConnector intentServiceConnector;

    private String defaultSmsPackage;

    private SharedPreferences preferences;

    private Pattern filterPattern;
    private Pattern controlCharPattern;
    private Pattern newlinePattern;
    private Pattern multipleNewlinesPattern;

    /**
     * ConcurrentHashMap accepts neither null keys nor null values, so every put into these maps
     * needs non-null arguments.
     */
    private final Map<String, Set<String>> activeNotificationKeys = new ConcurrentHashMap<>(32);
    private final Map<String, NotificationCounter> notificationCounters = new ConcurrentHashMap<>(32);
    private final Map<String, Long> lastNotificationTimes = new ConcurrentHashMap<>(32);
    private final Map<Long, Long> lastNotifiedById = new ConcurrentHashMap<>(32);

    private long lastAlertTime = 0L;

    private final Map<String, Integer> bandIds = new ConcurrentHashMap<>(32);
    private final Map<String, DeviceNotification> notificationAlerts = new ConcurrentHashMap<>(32);

    public static void requestOngoingUpdate(Context context,
                                            AppSettings appSettings) {
        requestOngoingUpdateOptionally(context, appSettings, false);
    }

    public static void requestOngoingUpdateOptionally(Context context,
                                                      AppSettings appSettings,
                                                      boolean forced) {
        // A null settings argument falls back to the app-wide settings.
        if (appSettings == null) {
            appSettings = MiBandageApp.getSettings();
        }
        // With forced set, the update is sent even when the ongoing notification is disabled.
        if (appSettings.isOngoingNotificationEnabled() || forced) {
            Intent intentToUpdate = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
            intentToUpdate.setAction("hu.selronia.mibandage.action.ONGOING_NOTIFICATION_UPDATE");
            context.getApplicationContext().sendBroadcast(intentToUpdate);
        }
    }

    public static void requestNotificationListenerCheck(Context context) {
        Intent intentToUpdate = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
        intentToUpdate.setAction("hu.selronia.mibandage.action.CHECK_NOTIFICATION_LISTENER_SERVICE");
        // Both helper methods use request code 0, but their inner intents have different actions,
        // so they produce separate PendingIntents.
        intentToUpdate.putExtra("hu.selronia.mibandage.extra.PENDING_INTENT", PendingIntent.getBroadcast(
                context, 0,
                new Intent("hu.selronia.mibandage.action.CHECK_NOTIFICATION_LISTENER_SERVICE_RESULT"), PendingIntent.FLAG_UPDATE_CURRENT));
        context.getApplicationContext().sendBroadcast(intentToUpdate);
    }

    public static void requestActiveNotifications(Context context) {
        Intent intent = new Intent(context, AndroidBroadcastReceiver.class);
        intent.setAction("hu.selronia.mibandage.action.ACTION_GET_ACTIVE_NOTIFICATIONS");
        intent.putExtra("hu.selronia.mibandage.extra.PENDING_INTENT", PendingIntent.getBroadcast(context, 0,
                new Intent("hu.selronia.mibandage.action.ACTION_GET_ACTIVE_NOTIFICATIONS_RESULT"), 0));
        context.getApplicationContext().sendBroadcast(intent);
    }

    public static void broadcastThemeLanguageUpdate(Context context) {
        Intent i = new Intent(context, AndroidBroadcastReceiver.class);
        i.setAction("hu.selronia.mibandage.action.ACTION_UPDATE_THEME_LANGUAGE");
        context.getApplicationContext().sendBroadcast(i);
    }

    public static AndroidNotificationListenerService getInstance() {
        return instance;
    }

    public static IntentServiceConnector getNotificationHandler() {
        IntentServiceConnector isc = ForegroundService.getNotificationHandler();
        // The foreground service's handler takes precedence
        if (isc != null) {
            return isc;
        }
        // Falls back to the listener's own connector. Returns null when neither service has one.
        if (AndroidNotificationListenerService.getInstance() != null) {
            return AndroidNotificationListenerService.getInstance().intentServiceConnector;
        }
        return null;
    }

    static IntentServiceConnector refreshHandlers() {
        IntentServiceConnector isc = ForegroundService.getNotificationHandler();
        if (isc != null) {
            isc.refresh();
        }

        if (AndroidNotificationListenerService.getInstance() != null && getInstance().intentServiceConnector != null) {
            getInstance().intentServiceConnector.refresh();
        }
        return null;
    }

    public static SharedPreferences getPreferences() {
        if (AndroidNotificationListenerService.getInstance() != null) {
            return getInstance().preferences;
        } else {
            return null;
        }
    }

    public static void startServiceCompat(final Context context,
                                          Intent intent, boolean forcePermanent) {
        try {
            // From API 26, a background app has to start a service with startForegroundService,
            // and that service must then call startForeground. onStartCommand does this when the
            // FOREGROUND_SERVICE extra is set.
            if (Build.VERSION.SDK_INT >= 26) {
                // Hand the intent to the running listener if possible, otherwise start it in the foreground
                if (instance != null) {
                    instance.handleIntent2(intent, null);
                } else {
                    AndroidNotificationListenerService.rebindNotificationListener(context.getApplicationContext());
                    // Checked again after the rebind. If there is still no instance, the intent
                    // takes the foreground start path instead.
                    if (instance != null) {
                        instance.handleIntent2(intent, null);
                    } else {
                        // This extra makes onStartCommand enter the foreground before it handles
                        // the intent.
                        intent.putExtra("hu.selronia.mibandage.extra.FOREGROUND_SERVICE", true);
                        context.getApplicationContext().startForegroundService(intent);
                    }
                }
            } else {
                context.getApplicationContext().startService(intent);
            }
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "NLS", ".startServiceOrStartForegroundService() ");
            Crashlytics.logException(e);
        }
    }

    @Override
    public ComponentName startService(Intent service) {
        return super.startService(service);
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        return super.startForegroundService(service);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        boolean forcePermanent = false;
        if (intent != null) {
            forcePermanent = intent.getBooleanExtra("hu.selronia.mibandage.extra.FOREGROUND_SERVICE", false);
        }
        // When the listener is not connected, a rebind is requested before the intent is handled.
        if (!listenerConnected) {
            AndroidNotificationListenerService.rebindNotificationListener(getApplicationContext());
        }
        // The order matters: enter the foreground first, then handle the intent, then leave the
        // foreground and remove the notification (true).
        if (forcePermanent) {
            startForegroundNotification();
        }
        handleIntent2(intent, null);
        if (forcePermanent) {
            stopForeground(true);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(MiBandageApp.wrapContext(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (this.preferences == null) {
            this.preferences = MiBandageApp.getPreferences(this);
        }
        DateUtils2.init(this, MiBandageApp.getSettings());
        if (MiBandageApp.getSettings().isOngoingNotificationEnabled()) {
            ForegroundService.start(this, null);
        } else {
            ForegroundService.stop(this);
        }

        // Static helpers read this field, so getPreferences and getNotificationHandler start
        // returning this service's values from here on.
        AndroidNotificationListenerService.instance = this;
        // Starts out as not connected for each new service instance.
        listenerConnected = false;
        defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);

        // Matches any run of whitespace, line feeds included.
        filterPattern = Pattern.compile("\\s+");
        // Covers tab, vertical tab, form feed and carriage return but not \n, because line feeds
        // are handled by the two newline patterns.
        controlCharPattern = Pattern.compile("[\\t\\x0B\\f\\r]");
        newlinePattern = Pattern.compile("\\n");
        // Matches runs of two or more line feeds, e.g. the whole "\n\n\n" in "a\n\n\nb".
        multipleNewlinesPattern = Pattern.compile("\\n{2,}");

        // Reconnects only when a band address is stored and the band is not already connected.
        if (this.preferences.getString("pref_mi_band_mac_address", null) != null && !MiBandageApp.getSettings().isConnected()) {
            AndroidBroadcastReceiver.connectDevice(MiBandageApp.getContext(), null, null, null, false, true);
        }

        ContentObservers.register(this, MiBandageApp.getSettings());
        if (MiBandageApp.getSettings().isUnitsEnabled() && MiBandageApp.getSettings().isUnitsAutoStartEnabled()) {
            Units.start(this);
        }
    }

    /**
     * Does nothing unless both the service and the settings are present.
     */
    private static void reapplySettings() {
        if (AndroidNotificationListenerService.instance != null && MiBandageApp.getSettings() != null) {
            DateUtils2.init(AndroidNotificationListenerService.instance, MiBandageApp.getSettings());
            MiBandageApp.applyLanguage(AndroidNotificationListenerService.instance, MiBandageApp.getSettings().getLanguage());
        }
    }

    @Override
    public void onDestroy() {
        if (activeNotificationKeys != null){
            activeNotificationKeys.clear();
        }
        if (notificationCounters != null){
            notificationCounters.clear();
        }
        if (lastNotificationTimes != null){
            lastNotificationTimes.clear();
        }
        if (lastNotifiedById != null){
            lastNotifiedById.clear();
        }
        // From here until instance is cleared, getPreferences returns null.
        this.preferences = null;

        ContentObservers.unregister(this);
        Units.stop(this);

        if (this.intentServiceConnector != null) {
            intentServiceConnector.onDestroy();
            this.intentServiceConnector = null;
        }
        // Once this is cleared, startServiceCompat no longer hands intents to this service and
        // takes the rebind or foreground path instead.
        AndroidNotificationListenerService.instance = null;
        listenerConnected = false;
        // A rebind is requested even while the service is being destroyed, so the system binds a
        // fresh listener.
        AndroidNotificationListenerService.rebindNotificationListener(getApplicationContext());
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        AndroidNotificationListenerService.rebindNotificationListener(getApplicationContext());
    }

    /**
     * Toggles the component on every version, then also asks for a rebind on N and later.
     */
    private static void rebindNotificationListener(Context context) {
        AndroidNotificationListenerService.toggleNotificationListener(context);
        // requestRebind is only available from Android N
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Before N, only the disable/enable toggle above prompts the system to bind again.
            requestRebind(new ComponentName(context, AndroidNotificationListenerService.class));
        }
    }

    // Disables and re-enables the component so that the system binds the listener again
    private static void toggleNotificationListener(Context context) {
        final PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the app process alive while the component state is flipped.
        pm.setComponentEnabledSetting(new ComponentName(context,
                        AndroidNotificationListenerService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        // The component stays disabled for about 200 ms (20 × 10 ms) on the calling thread before
        // it is enabled again. An interrupt only cuts the wait short; the re-enable below still
        // runs.
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(10);
            } catch (final InterruptedException e) {
                Log.e("MiBandage", "NLStoggleNotificationListenerService()");
                break;
            }
        }

        pm.setComponentEnabledSetting(new ComponentName(context,
                        AndroidNotificationListenerService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Runs the service in the foreground with its notification.
     */
    private void startForegroundNotification() {
        // Reusing the fixed id 9999 means repeated calls replace this one notification instead of
        // adding new ones.
        startForeground(9999, createForegroundNotification());
    }

    /**
     * Builds the notification needed to run in the foreground.
     */
    private Notification createForegroundNotification() {
        AlarmScheduler.createNotificationChannel(this,
                "CHANNEL_ID_NOTIFICATION",
                3,
                2131821217);

        fl.c notificationBuilder = new fl.c(getApplicationContext(), "CHANNEL_ID_NOTIFICATION");
        notificationBuilder.e(true)
                .a(2131231340)
                .a((CharSequence) getString(2131820635))
                .c((CharSequence) getString(2131820635))
                .d(-1)
                .d(true)
                .f(true)
                .f(-1)
                .a("service")
                .a(false)
                .e(true)
                .a(new long[]{});

        // Opens the main activity when the notification is selected.
        Intent settingsActivityIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingSettingsActivityIntent = PendingIntent.getActivity(this, 0, settingsActivityIntent, 0);
        notificationBuilder.a(pendingSettingsActivityIntent);

        return notificationBuilder.build();
    }

    static final class NotificationEntry implements Serializable {
        private final String packageName;
        private final String notificationId;
        private final String key;

        public NotificationEntry(String packageName, StatusBarNotification statusBarNotification) {
            this.packageName = packageName;
            notificationId = AndroidNotificationListenerService.createSignature(statusBarNotification);
            // getKey exists only from API 20 (KITKAT_WATCH). On older versions key stays null, so
            // readers of it must allow null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                key = statusBarNotification.getKey();
            } else {
                key = null;
            }
        }
    }

    final static class NotificationCounter {
        private int counter;
        private long lastNotificationTime;

        /**
         * The counter always starts at zero for a new entry.
         */
        public NotificationCounter(long lastNotificationTime) {
            this.lastNotificationTime = lastNotificationTime;
            this.counter = 0;
        }

        @Override
        public final String toString() {
            return "NotificationCounterAndLastTime{" +
                    "counter=" + counter +
                    ", lastNotificationTime=" + new Date(lastNotificationTime) +
                    '}';
        }
    }

}
