package hu.selronia.mibandage;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.format.DateUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.util.LongSparseArray;
import android.widget.Toast;

import androidx.collection.ArraySet;
import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;

import hu.selronia.mibandage.MiBandIntentService.AlertAction;
import hu.selronia.mibandage.ui.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import unnamed.MiBandSessionState;
import unnamed.MiBandPreferences;
import unnamed.MiBandageUtils;
import unnamed.BandConnection;
import unnamed.ContentObservers;
import unnamed.ThemeManager;
import unnamed.DeviceModel;
import unnamed.NotificationGroupEntry;
import unnamed.IntentDispatcher;
import unnamed.ExcludedApp;
import unnamed.NotificationSQLiteHelper;
import unnamed.CorrectionEntry;
import unnamed.Units;

/**
 * Android notification listener service.
 *
 * This notification listener scans the active notifications on request and sends alerts for them
 * to the band through MiBandIntentService. It also answers state queries, clears notifications by
 * band id and schedules the reminder alarm.
 *
 * Routes posted notifications to MiBandIntentService as alarms, call start and stop, or immediate
 * notifications. It also keeps the current call's answer and decline intents in
 * DeviceIntentService.
 */
public final class AndroidNotificationListenerService extends NotificationListenerService {

    /**
     * Set by onCreate, onBind, onRebind and onListenerConnected, and cleared by onUnbind,
     * onListenerDisconnected and onDestroy. Static helpers such as startServiceCompat,
     * getNotificationHandler and getPreferences read it without a lock, so it can turn null
     * between two reads; each caller checks it again before use. Being volatile, a value written
     * by a binding callback on one thread is seen by the next read on any other thread.
     */
    private static volatile AndroidNotificationListenerService instance;

    /**
     * True only while the system has the listener bound. getActiveNotifications is only called
     * while it is set; when it is false, onStartCommand, the reminder-on action and
     * ONGOING_NOTIFICATION_UPDATE ask for a rebind, and a scan shows a toast instead of reading
     * notifications. onCreate resets it to false, so a newly created instance waits for onBind,
     * onRebind or onListenerConnected before it scans.
     */
    private static volatile boolean listenerConnected;

    /** Connector to the MiBandIntentService. */
    private volatile IntentDispatcher intentServiceConnector;

    /**
     * Read once in onCreate from Telephony; handleNotificationIntent counts notifications from
     * this package under ALERT_MESSAGE. A change of the default SMS app only takes effect at the
     * next onCreate. When no default exists the value is null, and String.equals(null) is false
     * for every package, so no package matches through this field.
     */
    private String defaultSmsPackage;

    /** Shared preferences. */
    private SharedPreferences preferences;

    /**
     * Compiled once in onCreate and used only by the scan in handleNotificationIntent.
     * filterPattern collapses any whitespace run, newlines included, to a single space.
     * controlCharPattern turns tabs, vertical tabs, form feeds and carriage returns into spaces
     * but leaves newlines. multipleNewlinesPattern finds runs of two or more newlines and
     * newlinePattern finds single ones; the scan uses them to squeeze blank lines or to map
     * newlines to the device's line separator. A scan that ran before onCreate would find these
     * fields null.
     */
    private Pattern filterPattern;
    private Pattern controlCharPattern;
    private Pattern newlinePattern;
    private Pattern multipleNewlinesPattern;

    /**
     * ConcurrentHashMap accepts neither null keys nor null values, so every put into these maps
     * needs non-null arguments.
     */
    // This hashmap follows the active Notifications and their linked Tags
    private final Map<String, Set<String>> activeNotificationKeys = new ConcurrentHashMap<>(32);
    // This hashmap is used to set the notification counters for notification packages
    private final Map<String, NotificationCounter> notificationCounters = new ConcurrentHashMap<>(32);
    /** Last notification times (system millis by package name). */
    private final Map<String, Long> lastNotificationTimes = new ConcurrentHashMap<>(32);
    /** Last notification times (system millis by notification ID). */
    private final Map<Long, Long> lastNotifiedById = new ConcurrentHashMap<>(32);

    /**
     * Time in milliseconds of the last batch of band alerts sent by a scan. The pre-signal is only
     * sent when more than 10000 ms have passed since it: with lastAlertTime at 100000, a scan at
     * 108000 sends no pre-signal and one at 110001 does. It starts at 0, so the first alert after
     * creation always qualifies. It is written without a lock by whichever thread runs the scan.
     */
    private long lastAlertTime = 0L;

    /**
     * bandIds maps a notification key to the id the band reports for it, and notificationAlerts
     * maps the key to the entry it was sent with. HAVE_NOTIF_CLEAR looks up both and removes the
     * key from both.
     */
    // Mi Band notification ids by notification key
    private final Map<String, Integer> bandIds = new ConcurrentHashMap<>(32);
    // Mi Band notification settings by notification key
    private final Map<String, NotificationGroupEntry> notificationAlerts = new ConcurrentHashMap<>(32);

    /**
     * Delegates with forced set to false, so the broadcast goes out only when the
     * foreground-service setting is on. A null appSettings falls back to the application's
     * settings inside the delegate.
     */
    public static void requestOngoingUpdate(Context context,
                                            MiBandPreferences appSettings) {
        requestOngoingUpdateOptionally(context, appSettings, false);
    }

    /**
     * Sends ONGOING_NOTIFICATION_UPDATE to AndroidBroadcastReceiver when the foreground-service
     * setting is on or forced is true. handleNotificationIntent has a case for this action that
     * starts or stops ForegroundService according to the same setting, so forced only decides
     * whether the check is asked for, not its result. A null appSettings is replaced by
     * MiBandageApp.getSettings(), which must then return an object, since its getter is called
     * next.
     */
    public static void requestOngoingUpdateOptionally(Context context,
                                                      MiBandPreferences appSettings,
                                                      boolean forced) {
        if (appSettings == null) {
            appSettings = MiBandageApp.getSettings();
        }
        if (appSettings.getForegroundServiceNls() || forced) {
            // An explicit component intent, so only AndroidBroadcastReceiver receives it. Both the
            // intent and the broadcast go through the application context.
            Intent intentToUpdate = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
            intentToUpdate.setAction("hu.selronia.mibandage.action.ONGOING_NOTIFICATION_UPDATE");
            context.getApplicationContext().sendBroadcast(intentToUpdate);
        }
    }

    /**
     * Asks for the listener's connection state. The CHECK_NOTIFICATION_LISTENER_SERVICE case in
     * handleNotificationIntent reads the PendingIntent extra and sends through it an intent whose
     * NOTIFICATION_ACCESS_ENABLED extra holds listenerConnected. The answer therefore comes back
     * as a broadcast with the _RESULT action.
     */
    public static void requestNotificationListenerCheck(Context context) {
        Intent intentToUpdate = new Intent(context.getApplicationContext(), AndroidBroadcastReceiver.class);
        intentToUpdate.setAction("hu.selronia.mibandage.action.CHECK_NOTIFICATION_LISTENER_SERVICE");
        // Request code 0 with FLAG_UPDATE_CURRENT means each call reuses the same PendingIntent
        // for the _RESULT action and replaces its extras instead of creating another one.
        intentToUpdate.putExtra("hu.selronia.mibandage.extra.PENDING_INTENT", PendingIntent.getBroadcast(
                context, 0,
                new Intent("hu.selronia.mibandage.action.CHECK_NOTIFICATION_LISTENER_SERVICE_RESULT"), PendingIntent.FLAG_UPDATE_CURRENT));
        context.getApplicationContext().sendBroadcast(intentToUpdate);
    }

    /**
     * Same request-reply pattern for the list of active notifications. The
     * ACTION_GET_ACTIVE_NOTIFICATIONS case in handleNotificationIntent replies with an
     * ACTIVE_NOTIFICATIONS string array of package names, but only while the listener is
     * connected; otherwise no reply is sent at all, so a caller must not wait for one.
     */
    public static void requestActiveNotifications(Context context) {
        Intent intent = new Intent(context, AndroidBroadcastReceiver.class);
        intent.setAction("hu.selronia.mibandage.action.ACTION_GET_ACTIVE_NOTIFICATIONS");
        intent.putExtra("hu.selronia.mibandage.extra.PENDING_INTENT", PendingIntent.getBroadcast(context, 0,
                new Intent("hu.selronia.mibandage.action.ACTION_GET_ACTIVE_NOTIFICATIONS_RESULT"), 0));
        context.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Asks for ACTION_UPDATE_THEME_LANGUAGE; the matching case in handleNotificationIntent calls
     * reapplySettings and refreshes ForegroundService when it is running.
     */
    public static void broadcastThemeLanguageUpdate(Context context) {
        Intent i = new Intent(context, AndroidBroadcastReceiver.class);
        i.setAction("hu.selronia.mibandage.action.ACTION_UPDATE_THEME_LANGUAGE");
        context.getApplicationContext().sendBroadcast(i);
    }

    /**
     * Returns null whenever no instance is bound or created, for example after onUnbind or
     * onDestroy and before the next bind.
     */
    public static AndroidNotificationListenerService getInstance() {
        return instance;
    }

    /**
     * ForegroundService's dispatcher wins when it exists; otherwise the listener's own dispatcher,
     * which is only created in onRebind and onListenerConnected, so it stays null until the
     * listener has connected at least once. Returns null when neither is available.
     */
    public static IntentDispatcher getNotificationHandler() {
        IntentDispatcher isc = ForegroundService.getNotificationHandler();
        // The foreground service's handler takes precedence
        if (isc != null) {
            return isc;
        }
        if (AndroidNotificationListenerService.getInstance() != null) {
            return AndroidNotificationListenerService.getInstance().intentServiceConnector;
        }
        return null;
    }

    /**
     * Removes every pending callback and message from both dispatchers' handlers; passing null to
     * removeCallbacksAndMessages matches all tokens. Queued work is discarded, not run. The method
     * always returns null.
     */
    static IntentDispatcher refreshHandlers() {
        IntentDispatcher isc = ForegroundService.getNotificationHandler();
        if (isc != null) {
            isc.handler.removeCallbacksAndMessages(null);
        }

        if (AndroidNotificationListenerService.getInstance() != null && getInstance().intentServiceConnector != null) {
            getInstance().intentServiceConnector.handler.removeCallbacksAndMessages(null);
        }
        return null;
    }

    /**
     * Null when there is no instance, and also after onDestroy has cleared the preferences field.
     */
    public static SharedPreferences getPreferences() {
        if (AndroidNotificationListenerService.getInstance() != null) {
            return getInstance().preferences;
        } else {
            return null;
        }
    }

    /**
     * Delivers an intent to this listener. On API 26 and later a running instance handles it at
     * once, on the caller's thread, through handleNotificationIntent. Without an instance a rebind
     * is requested; the second instance check only succeeds if a bind finished in the meantime,
     * and otherwise the service is started as a foreground service with FOREGROUND_SERVICE set.
     * Below API 26 a plain startService is used. Any exception is logged to Crashlytics and
     * swallowed, so callers get no failure signal.
     */
    public static void startServiceCompat(final Context context,
                                          Intent intent, boolean forcePermanent) {
        // Without an intent the listener is only started.
        if (intent == null) {
            intent = new Intent(context, AndroidNotificationListenerService.class);
        }
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                // Hand the intent to the running listener if possible, otherwise start it in the foreground
                if (instance != null) {
                    instance.handleNotificationIntent(intent, null);
                } else {
                    AndroidNotificationListenerService.rebindNotificationListener(context.getApplicationContext());
                    if (instance != null) {
                        instance.handleNotificationIntent(intent, null);
                    } else {
                        // onStartCommand reads this extra and calls startForeground, which a
                        // service started through startForegroundService has to do.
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


    /**
     * Runs on the main thread, as every onStartCommand does. A missing binding is answered with a
     * rebind request before the intent is handled. When FOREGROUND_SERVICE is set, the foreground
     * notification is shown around handleNotificationIntent and removed again by
     * stopForeground(true), so it is only visible while the intent is handled. A null intent is
     * passed on and ignored there. The superclass decides the return value.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        boolean forcePermanent = false;
        if (intent != null) {
            forcePermanent = intent.getBooleanExtra("hu.selronia.mibandage.extra.FOREGROUND_SERVICE", false);
        }
        if (!listenerConnected) {
            AndroidNotificationListenerService.rebindNotificationListener(getApplicationContext());
        }
        if (forcePermanent) {
            startForegroundNotification();
        }
        handleNotificationIntent(intent, null);
        // stopForeground(true) also removes the notification posted with id 9999 by
        // startForegroundNotification.
        if (forcePermanent) {
            stopForeground(true);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every resource lookup of the service, including the getString calls for toasts and band
     * texts, goes through the context that MiBandageApp.applySavedLocale returns.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(MiBandageApp.applySavedLocale(base));
    }

    /**
     * Prepares the state that the handlers rely on: preferences, theme, a ForegroundService state
     * that matches the setting, the static instance, the default SMS package and the text
     * patterns. listenerConnected is reset to false even though instance is set, so scans only
     * show a toast until onBind or onListenerConnected runs. ContentObservers, and Units when
     * weather auto-update is on, are started here and stopped again in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (this.preferences == null) {
            this.preferences = MiBandageApp.getPreferences(this);
        }
        ThemeManager.applyThemeFromPreferences(this, MiBandageApp.getSettings());
        if (MiBandageApp.getSettings().getForegroundServiceNls()) {
            ForegroundService.startServiceCompat(this, null);
        } else {
            ForegroundService.stopServiceCompat(this);
        }

        AndroidNotificationListenerService.instance = this;
        listenerConnected = false;
        defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);

        filterPattern = Pattern.compile("\\s+");
        controlCharPattern = Pattern.compile("[\\t\\x0B\\f\\r]");
        newlinePattern = Pattern.compile("\\n");
        multipleNewlinesPattern = Pattern.compile("\\n{2,}");

        // With no stored band address the null default fails the check, so nothing is broadcast.
        // When an address exists and the receiver reports no recent connection, a state broadcast
        // is sent.
        if (this.preferences.getString("pref_mi_band_mac_address", null) != null && !AndroidBroadcastReceiver.isRecentlyConnected(this.preferences)) {
            AndroidBroadcastReceiver.sendStateOnBroadcast(MiBandageApp.getInstance(), null, null, null, false, true);
        }

        ContentObservers.register(this, MiBandageApp.getSettings());
        if (MiBandageApp.getSettings().getWeather() && MiBandageApp.getSettings().getWeatherLocationAutoUpdate()) {
            Units.start(this);
        }
    }

    /**
     * Applies the current theme and language to the running instance. It does nothing when the
     * instance or the settings are missing. It is called for ACTION_UPDATE_THEME_LANGUAGE.
     */
    private static void reapplySettings() {
        if (AndroidNotificationListenerService.instance != null && MiBandageApp.getSettings() != null) {
            ThemeManager.applyThemeFromPreferences(AndroidNotificationListenerService.instance, MiBandageApp.getSettings());
            MiBandageApp.setLocale(AndroidNotificationListenerService.instance, MiBandageApp.getSettings().getLanguage());
        }
    }

    /**
     * Empties the tag, counter and cooldown maps and drops the preferences, unregisters the
     * content observers, stops Units, quits the dispatcher's thread and clears both statics. It
     * then asks for a rebind, so the system can bind the listener again after this instance is
     * gone. The null checks on the final maps always pass.
     */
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
        this.preferences = null;

        ContentObservers.unregister(this);
        Units.stop(this);

        // After quit the field is cleared, so getNotificationHandler no longer hands out this
        // dispatcher and falls back to null.
        if (this.intentServiceConnector != null) {
            intentServiceConnector.thread.quit();
            this.intentServiceConnector = null;
        }
        AndroidNotificationListenerService.instance = null;
        listenerConnected = false;
        AndroidNotificationListenerService.rebindNotificationListener(getApplicationContext());
        super.onDestroy();
    }

    /**
     * When the app's task is removed from recents, the listener asks to be bound again so that
     * notifications keep arriving.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        AndroidNotificationListenerService.rebindNotificationListener(getApplicationContext());
    }

    /**
     * Toggles the component's enabled state and, from API 24, also calls requestRebind with the
     * same component. The toggle sleeps about 200 ms on the calling thread, and callers include
     * onStartCommand, onDestroy, onListenerDisconnected and startServiceCompat, so each of them
     * blocks for that time. The rebind itself completes later, so instance is not yet set when
     * this returns.
     */
    private static void rebindNotificationListener(Context context) {
        AndroidNotificationListenerService.toggleNotificationListener(context);
        // requestRebind is only available from Android N
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            requestRebind(new ComponentName(context, AndroidNotificationListenerService.class));
        }
    }

    // Disables and re-enables the component so that the system binds the listener again
    private static void toggleNotificationListener(Context context) {
        // Disabling the component makes the system drop the listener binding; DONT_KILL_APP keeps
        // the app's process alive while the component is off.
        final PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(context,
                        AndroidNotificationListenerService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        // Twenty sleeps of 10 ms, about 200 ms in all, between disable and enable. An interrupt
        // only ends the wait early; the component is re-enabled below in every case.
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
        // Id 9999 is also the id isRelevantNotification uses to leave the app's own foreground
        // notification out of the relevant set, so the two values must stay equal.
        startForeground(9999, createForegroundNotification());
    }

    /**
     * Builds the notification needed to run in the foreground.
     */
    private Notification createForegroundNotification() {
        // The channel is created before the builder uses its id; from API 26 a notification on a
        // channel that does not exist is not shown. The importance and name resource are passed on
        // to MiBandageUtils as they are.
        MiBandageUtils.createNotificationChannel2(this,
                "CHANNEL_ID_NOTIFICATION",
                3,
                2131821217);

        // Title and text use the same string resource. Only-alert-once keeps updates silent,
        // local-only keeps the notification off bridged devices, and the empty vibration array
        // sets no pattern. setAutoCancel is called twice with the same value.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "CHANNEL_ID_NOTIFICATION");
        notificationBuilder.setAutoCancel(true)
                .setSmallIcon(2131231340)
                .setContentTitle((CharSequence) getString(2131820635))
                .setContentText((CharSequence) getString(2131820635))
                .setPriority(-1)
                .setOnlyAlertOnce(true)
                .setLocalOnly(true)
                .setColor(-1)
                .setCategory("service")
                .setShowWhen(false)
                .setAutoCancel(true)
                .setVibrate(new long[]{});

        // Opens the main activity when the notification is selected.
        Intent settingsActivityIntent = new Intent(this, MainActivity.class);
        // Request code 0 and flags 0: each build returns the same PendingIntent, which opens
        // MainActivity.
        PendingIntent pendingSettingsActivityIntent = PendingIntent.getActivity(this, 0, settingsActivityIntent, 0);
        notificationBuilder.setContentIntent(pendingSettingsActivityIntent);

        return notificationBuilder.build();
    }

    /**
     * One queued band alert built by the scan. The field packageName holds the alert text, usually
     * title and content joined by @%TEXT_SEPARATOR%@, which the sending stage later splits.
     * notificationId is the createSignature string and is sent as a notification id; key is the
     * system key from API 20 and null below, so the keys lists then carry nulls.
     */
    static final class NotificationEntry implements Serializable {
        private final String packageName;
        private final String notificationId;
        private final String key;

        public NotificationEntry(String packageName, StatusBarNotification statusBarNotification) {
            this.packageName = packageName;
            notificationId = AndroidNotificationListenerService.createSignature(statusBarNotification);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                key = statusBarNotification.getKey();
            } else {
                key = null;
            }
        }
    }

    /**
     * Repeat counter per notification signature. shouldNotify compares counter with the group
     * entry's repeat limit, and recordNotification increments it, starting a fresh counter when
     * lastNotificationTime is more than a day old. Counters are removed per signature in
     * onNotificationRemoved and all at once by HAVE_NOTIF_CLEAR_ALL.
     */
    final static class NotificationCounter {
        private int counter;
        private long lastNotificationTime;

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

   /**
    * Per-package flags gathered by the first pass of a scan: whether the package has any group
    * summary and any individual notification among the active ones. The scan reads individual to
    * drop a group summary when the same package also shows individual notifications, so the
    * summary and its children are not both alerted. The map holding these lives only for one scan.
    */
   static final class GroupSummaryState
   {
      private boolean groupSummary;
      private boolean individual;

      private GroupSummaryState()
      {
      }

      public final void setGroupSummary(boolean groupSummary)
      {
         this.groupSummary = groupSummary;
      }

      public final boolean getIndividual()
      {
         return individual;
      }

      public final void setIndividual(boolean individual)
      {
         this.individual = individual;
      }

      @Override
      public final String toString()
      {
         return "PackageHasGroupSummaryAndIndividual{groupSummary=" + groupSummary + ", individual=" + individual + "}";
      }
   }

   /**
    * Dispatches on the intent action. The four scan actions read the active notifications, or only
    * the notification passed in, match each against stored package entries and built-in rules, and
    * send band alerts. The other cases clear notifications, answer query PendingIntents, arm or
    * cancel the reminder alarm and reapply settings. A null intent or action returns at once, and
    * unknown actions do nothing. The method runs on whatever thread calls it: the main thread from
    * onStartCommand, a startServiceCompat caller, or the listener callback thread from
    * onNotificationPosted.
    */
   public void handleNotificationIntent(Intent intent, StatusBarNotification notification)
   {
      if (intent == null || intent.getAction() == null)
      {
         return;
      }
      String action = intent.getAction();
      switch (action)
      {
         case "android.bluetooth.device.action.ACL_CONNECTED":
         case "hu.selronia.mibandage.action.HAVE_NOTIF_REPEAT":
         case "hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE":
         case "hu.selronia.mibandage.action.HAVE_NOTIF_REMINDER_ALARM":
         {
            // While the band is not connected the scan is skipped entirely; break leaves the
            // switch without side effects.
            MiBandPreferences appSettings = MiBandageApp.getSettings();
            if (!appSettings.getConnected())
            {
               break;
            }
            // Each flag below is unboxed with booleanValue straight from the map, so every listed
            // key must be present in getNotifPrefs, or the scan throws before doing anything.
            DeviceModel deviceModel = MiBandSessionState.getBondedDevice(this.preferences);
            ArrayMap<String, Boolean> preferenceFlags = appSettings.getNotifPrefs();
            boolean appSettingsNoNotif = preferenceFlags.get("pref_connected_no_notif").booleanValue();
            boolean appSettingsNoNotifWakeLock = preferenceFlags.get("pref_connected_no_notif_wakelock").booleanValue();
            boolean appSettingsHaveNotif = preferenceFlags.get("pref_connected_have_notif").booleanValue();
            boolean appSettingsHaveNotifImmediate = preferenceFlags.get("pref_connected_have_notif_immediate").booleanValue();
            boolean appSettingsHaveNotifReminder = preferenceFlags.get("pref_connected_have_notif_reminder").booleanValue();
            boolean appSettingsHaveNotifWakelock = preferenceFlags.get("pref_connected_have_notif_wakelock").booleanValue();
            boolean appSettingsHaveNotifOngoing = preferenceFlags.get("pref_connected_have_notif_ongoing").booleanValue();
            boolean appSettingsHaveNotifDefaultApp = preferenceFlags.get("pref_connected_have_notif_default_app").booleanValue();
            boolean appSettingsCallMissed = preferenceFlags.get("pref_call_missed").booleanValue();
            boolean appSettingsCallMissedNet = preferenceFlags.get("pref_call_missed_net").booleanValue();
            boolean appSettingsHaveNotifScreenOff = preferenceFlags.get("pref_connected_have_notif_screen_off").booleanValue();
            String actionAlert = appSettings.getCallMissedAlert();
            String alertModeValue = appSettings.getConnectedHaveNotifCounter();
            // The counter setting must parse as an int. Values -1 and -2 choose the per-action
            // sending modes further down; any other value is sent as the counter of one ALERT_APP
            // intent.
            int alertMode = Integer.parseInt(alertModeValue);
            boolean appSettingsHaveNotifPreSignal = preferenceFlags.get("pref_connected_have_notif_pre_signal").booleanValue();
            String preSignalAction = appSettings.getConnectedHaveNotifPreSignalAlert();
            int deviceTextLength = deviceModel.getTextMaxLength();
            // On devices without icon-text support this is the user's text length; the slicing
            // that reads maxTextLength only runs on those devices, so there it always holds the
            // user's setting.
            int maxTextLength = !deviceModel.isSupportIconText() ? appSettings.getTextLength() : deviceTextLength;
            // The store is read into memory and closed at once: package entries by package name,
            // group entries by id, and correction lists by group id. All three collections are
            // cleared at the end of the scan, and a new store is opened for the next one.
            NotificationSQLiteHelper notificationStore = new NotificationSQLiteHelper(this);
            ArrayMap notificationPackages = notificationStore.getNotificationsByPackage();
            LongSparseArray notificationsAppAlerts = notificationStore.getGroupsById();
            LongSparseArray notificationsInNotification = notificationStore.getCorrectionsByGroup();
            notificationStore.close();

            /* own notifications of the app are sent with this default entry */
            String ownAlertAction = deviceModel.isSupportIconText() ? AlertAction.ALERT_APP.name()
                                                                    : AlertAction.ALERT_MESSAGE_TEXT.name();
            // Synthetic group entry with id -1 for the app's own notifications. Putting it into
            // notificationsAppAlerts lets the sending stage resolve the ExcludedApp with group id
            // -1 like any stored one. Its counter mode is BY_NOTIFICATION, so each own
            // notification adds one to the sent counter.
            NotificationGroupEntry ownDeviceNotification = new NotificationGroupEntry(-1L, "Mi Bandage", true, ownAlertAction, 100, 500, 2,
                  true, null, false, 100, 500, 2, null, false, false, true, true, false,
                  !deviceModel.isSupportIconText() ? 1 : 0, 0, true, true, true, false, false,
                  NotificationGroupEntry.CounterMode.BY_NOTIFICATION, 0, false,
                  NotificationGroupEntry.GroupDisplay.AUTO, NotificationGroupEntry.GroupOrder.NORMAL, true, true, false, true, true, false, "", "",
                  false, false, false, false);
            notificationsAppAlerts.put(-1L, ownDeviceNotification);
            // Key for the app's own alerts. The DISCONNECTED_AGENT_CHECK, BATTERY_ALARM and
            // REMINDER branches each put a new one-element list under this same object, replacing
            // the previous list, so a scan sends at most the last own notification that matched.
            ExcludedApp ownNotificationPackage = new ExcludedApp(-1L, getPackageName());
            // alertActionIntegerMap counts notifications per built-in alert action for packages
            // without stored entries. notificationTexts collects missed-call texts.
            // alertVectorsHaveNotif lists package names per action on icon-text devices.
            // sentNotifications groups queued entries by package entry, and actualNotifications is
            // per-notification scratch space holding the package entries that passed.
            Map<AlertAction, Integer> alertActionIntegerMap = new HashMap<>();
            List<String> notificationTexts = new ArrayList<>();
            Map<AlertAction, ArrayList<String>> alertVectorsHaveNotif = new HashMap<>();
            Map<ExcludedApp, ArrayList<NotificationEntry>> sentNotifications = new HashMap<>();
            Map<ExcludedApp, String> actualNotifications = new HashMap<>();
            // Null until a screen-off check needs it; isUserActive then fills it, and later checks
            // in the same scan reuse that value instead of asking the power and keyguard services
            // again.
            Boolean userActive = null;
            // Without a binding getActiveNotifications cannot be used, so the else branch only
            // shows a toast and every collection stays empty; the scan then ends up in the
            // nothing-to-send branch.
            if (listenerConnected)
            {
               Map<String, GroupSummaryState> packageHasGroupSummaryAndIndividualMap = new HashMap<>();
               StatusBarNotification[] activeSbns = null;
               try
               {
                  // First pass over every active notification records, per package, whether it has
                  // summaries and individual notifications. It runs even when a single
                  // notification was passed in, because the group decision for that notification
                  // depends on its siblings.
                  activeSbns = getActiveNotifications();
                  if (activeSbns != null && activeSbns.length > 0)
                  {
                     for (StatusBarNotification activeSbn : activeSbns)
                     {
                        String activeSbnPackageName = activeSbn.getPackageName();
                        GroupSummaryState groupSummaryState = packageHasGroupSummaryAndIndividualMap.get(activeSbnPackageName);
                        if (groupSummaryState == null)
                        {
                           groupSummaryState = new GroupSummaryState();
                           packageHasGroupSummaryAndIndividualMap.put(activeSbnPackageName, groupSummaryState);
                        }
                        /* 0x200: group summary flag */
                        if ((activeSbn.getNotification().flags & 0x200) > 0)
                        {
                           groupSummaryState.setGroupSummary(true);
                        }
                        else
                        {
                           groupSummaryState.setIndividual(true);
                        }
                     }
                  }
               }
               catch (SecurityException e)
               {
                  // getActiveNotifications throws SecurityException when the app has no
                  // notification access. A toast is posted to the main looper only for full scans,
                  // not for scans started by one posted notification; in every case the error is
                  // logged.
                  if (notification == null)
                  {
                     new Handler(getApplicationContext().getMainLooper()).post(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           int resourceId = Build.VERSION.SDK_INT < 22 ? 2131820795 : 2131820794;
                           Toast.makeText(AndroidNotificationListenerService.this.getApplicationContext(),
                                          AndroidNotificationListenerService.this.getString(resourceId), Toast.LENGTH_LONG).show();
                        }
                     });
                  }
                  Log.e("MiBandage", "handleIntent: ", e);
               }
               catch (Exception e)
               {
                  Log.e("MiBandage", "handleIntent: ", e);
               }
               // A passed-in notification replaces the scanned array, so an immediate scan handles
               // only that notification, while the group-state map still describes all active
               // ones.
               if (notification != null)
               {
                  activeSbns = new StatusBarNotification[]{notification};
               }
               if (activeSbns != null && activeSbns.length > 0)
               {
                  for (StatusBarNotification sbn : activeSbns)
                  {
                     String packageName = sbn.getPackageName();
                     // Category exists from API 21 and group from API 20; on older systems both
                     // stay null, and every rule below that tests them treats them as absent.
                     String notificationCategory = Build.VERSION.SDK_INT >= 21 ? sbn.getNotification().category : null;
                     String notificationGroup = Build.VERSION.SDK_INT >= 20 ? sbn.getNotification().getGroup() : null;
                     boolean groupSummary = (sbn.getNotification().flags & 0x200) > 0;
                     Bundle extras = sbn.getNotification().extras;

                     /* ongoing notifications of these apps are skipped */
                     if (((packageName.equals("com.facebook.orca") || packageName.equals("com.facebook.mlite")) && sbn.isOngoing())
                         || (packageName.equals("com.zing.zalo") && sbn.isOngoing() && notificationGroup == null &&
                             notificationCategory == null && sbn.getNotification().tickerText != null &&
                             sbn.getNotification().actions == null)
                         || (packageName.equals("com.whatsapp") && sbn.isOngoing() && sbn.getNotification().tickerText == null &&
                             notificationGroup == null && notificationCategory == null && sbn.getNotification().actions == null))
                     {
                        continue;
                     }
                     /* empty e-mail notifications are skipped */
                     if ((packageName.equals("com.android.email") || packageName.equals("com.google.android.gm") ||
                          packageName.equals("com.google.android.apps.inbox")) &&
                         sbn.getNotification().tickerText == null && sbn.getNotification().actions == null &&
                         extras != null && extras.get("android.title") == null && extras.get("android.text") == null)
                     {
                        continue;
                     }

                     /* missed calls of net apps are handled below, without the package entries */
                     boolean missedCall = appSettingsCallMissedNet && (
                           (packageName.equals("com.viber.voip") && "missed_call".equals(sbn.getTag()))
                           || (packageName.equals("com.facebook.orca") && !sbn.isOngoing() && sbn.getTag() != null &&
                               !sbn.getTag().startsWith("ONE_TO_ONE") && !"msg".equals(notificationCategory))
                           || (packageName.equals("com.skype.raider") && sbn.getNotification().actions != null &&
                               sbn.getNotification().actions.length == 1 &&
                               (notificationGroup == null || notificationGroup.equals("MissedCallCategoryIdentifier") &&
                                                             !notificationGroup.equals("CHAT_MESSAGE")))
                           || ((packageName.equals("jp.naver.line.android") || packageName.equals("com.linecorp.linelite")) &&
                               notificationGroup == null && sbn.getNotification().actions != null)
                           || (packageName.equals("com.whatsapp") && !sbn.isOngoing() && "call".equals(notificationCategory) &&
                               sbn.getNotification().tickerText != null && notificationGroup == null)
                           || (packageName.equals("com.zing.zalo") && "zalo_notify_misscall".equals(notificationGroup) &&
                               "msg".equals(notificationCategory) && sbn.getNotification().actions != null &&
                               sbn.getNotification().actions.length == 2)
                           || (packageName.equals("com.google.android.talk") && notificationCategory == null &&
                               notificationGroup == null && sbn.getNotification().actions == null)
                           || (packageName.equals("com.google.android.apps.tachyon") && notificationCategory == null &&
                               "MISSED_CALL_NOTIFICATION_GROUP".equals(notificationGroup) &&
                               sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2));
                     // Only notifications that are not net missed calls are matched against stored
                     // package entries. Missed calls fall through to the per-package counting
                     // below, where the same conditions send them to the missed-call alert or
                     // text.
                     if (!missedCall)
                     {
                        // Every stored ExcludedApp for this package; each points to a group entry
                        // by id. When a package has entries, the notification is handled
                        // completely inside this block and the continue at its end skips the
                        // built-in counting.
                        List packageEntries = (List) notificationPackages.get(packageName);
                        if (packageEntries != null && !packageEntries.isEmpty())
                        {
                           // Cleared for each notification, so package entries that passed for an
                           // earlier notification do not carry over into this one.
                           actualNotifications.clear();
                           for (Object packageEntry : packageEntries)
                           {
                              ExcludedApp notificationPackage = (ExcludedApp) packageEntry;
                              // The entry's group id has to exist in notificationsAppAlerts; a
                              // missing group would make the next method call throw.
                              NotificationGroupEntry deviceNotification = (NotificationGroupEntry) notificationsAppAlerts.get(notificationPackage.getGroupId());
                              boolean sentState;
                              // An entry takes part only when its trigger flag matches the action:
                              // connecting for ACL_CONNECTED, immediate for HAVE_NOTIF_IMMEDIATE,
                              // reminder for the reminder alarm, and any of the three for a
                              // repeat. Entries marked screen-off also need the user to be
                              // inactive.
                              if (action.equals("android.bluetooth.device.action.ACL_CONNECTED") && deviceNotification.isConnecting()
                                  || action.equals("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE") && deviceNotification.isImmediate()
                                  || action.equals("hu.selronia.mibandage.action.HAVE_NOTIF_REMINDER_ALARM") && deviceNotification.isReminder()
                                  || action.equals("hu.selronia.mibandage.action.HAVE_NOTIF_REPEAT") &&
                                     (deviceNotification.isConnecting() || deviceNotification.isImmediate() || deviceNotification.isReminder()))
                              {
                                 boolean screenOffOnly = deviceNotification.isScreenOff();
                                 if (screenOffOnly)
                                 {
                                    userActive = isUserActive(userActive);
                                 }
                                 // For example, a screen-off entry while the screen is on and
                                 // unlocked makes userActive true, so sentState becomes false;
                                 // with the screen off or locked it stays true.
                                 sentState = !screenOffOnly || !userActive;
                              }
                              else
                              {
                                 sentState = false;
                              }
                              // Ongoing notifications only pass entries that allow ongoing ones.
                              if (sentState && sbn.isOngoing() && !deviceNotification.isOngoing())
                              {
                                 sentState = false;
                              }
                              // Entries with monitoring off never send, whatever else they allow.
                              if (!sentState || !deviceNotification.isMonitoring())
                              {
                                 continue;
                              }
                              // alertVectorString stays null when the notification has no extras.
                              // The entry then skips the text and cooldown checks, still runs the
                              // filtered-entry logic below, and is finally not added, because only
                              // non-null texts go into actualNotifications.
                              String alertVectorString = null;
                              if (extras != null)
                              {
                                 boolean oncePerApp;
                                 // oncePerApp is only read by one package's group rule below,
                                 // where ONCE and BY_APP counters choose the group summary for
                                 // immediate scans.
                                 switch (deviceNotification.getCounter())
                                 {
                                    case ONCE:
                                    case BY_APP:
                                       oncePerApp = true;
                                       break;
                                    default:
                                       oncePerApp = false;
                                       break;
                                 }
                                 /* which of group summary and individual notifications are used per app */
                                 boolean rejected;
                                 // rejected decides whether this notification's role in its group
                                 // suits the package. For one package a notification without
                                 // ticker text is rejected; for some only individual notifications
                                 // count; for others the choice depends on the action, the counter
                                 // mode or icon-text support. Unlisted packages reject a group
                                 // summary only when the package also has individual notifications
                                 // active.
                                 if (packageName.equals("com.android.mms"))
                                 {
                                    rejected = sbn.getNotification().tickerText == null;
                                 }
                                 else if (packageName.equals("com.viber.voip"))
                                 {
                                    rejected = groupSummary;
                                 }
                                 else if (packageName.equals("com.whatsapp"))
                                 {
                                    // For HAVE_NOTIF_IMMEDIATE the inner value is !groupSummary,
                                    // so a summary is rejected and an individual notification
                                    // passes. For other actions on an icon-text device the inner
                                    // value is groupSummary, so only the summary passes; on other
                                    // devices only individual notifications pass.
                                    rejected = !(action.equals("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE")
                                                 ? !groupSummary
                                                 : deviceModel.isSupportIconText() ? groupSummary : !groupSummary);
                                 }
                                 else if (packageName.equals("org.telegram.messenger"))
                                 {
                                    // Immediate scans with a ONCE or BY_APP counter pass only the
                                    // summary; immediate scans with a per-notification counter
                                    // pass only individual notifications; every other action
                                    // passes only the summary.
                                    rejected = !(action.equals("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE")
                                                 ? oncePerApp ? groupSummary : !groupSummary
                                                 : groupSummary);
                                 }
                                 else if (packageName.equals("com.sonymobile.email"))
                                 {
                                    rejected = groupSummary;
                                 }
                                 else if (packageName.equals("com.android.dialer") || packageName.equals("com.google.android.dialer"))
                                 {
                                    rejected = groupSummary;
                                 }
                                 else
                                 {
                                    // Default rule: a summary is dropped when the first pass saw
                                    // individual notifications for this package, and kept
                                    // otherwise.
                                    GroupSummaryState groupSummaryState = packageHasGroupSummaryAndIndividualMap.get(packageName);
                                    rejected = groupSummary && groupSummaryState != null && groupSummaryState.getIndividual();
                                 }
                                 if (!rejected)
                                 {
                                    String alertText;
                                    // The title has whitespace runs collapsed and is trimmed; a
                                    // missing title gives an empty string, so later concatenations
                                    // always start from a string.
                                    if (extras.get("android.title") != null)
                                    {
                                       alertText = filterPattern.matcher(extras.get("android.title").toString()).replaceAll(" ").trim();
                                    }
                                    else
                                    {
                                       alertText = "";
                                    }
                                    // alertText always carries the title and is used for the
                                    // acceptance check. bodyText carries it only when the entry
                                    // enables the title, and it is what applyTextReplacements
                                    // receives.
                                    String bodyText = deviceNotification.isTextTitle() ? alertText : "";
                                    // For the immediate action on these messaging packages the
                                    // content source is text first, then big text, then text
                                    // lines; for every other case the order is text lines, then
                                    // big text, then text. Only the first available source is
                                    // used, always after @%TEXT_SEPARATOR%@, so alertText holds at
                                    // most one separator. A missing title still leaves the
                                    // separator, so the content stays at index 1 after a split.
                                    if (action.equals("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE") &&
                                        (packageName.equals("com.android.messaging") || packageName.equals("com.android.mms") ||
                                         packageName.equals("com.google.android.apps.messaging") ||
                                         packageName.equals("com.facebook.orca") || packageName.equals("com.viber.voip") ||
                                         packageName.equals("com.zing.zalo")))
                                    {
                                       if (extras.get("android.text") != null)
                                       {
                                          alertText = alertText + "@%TEXT_SEPARATOR%@" + extras.get("android.text");
                                       }
                                       else if (extras.get("android.bigText") != null &&
                                                !extras.get("android.bigText").toString().isEmpty())
                                       {
                                          alertText = alertText + "@%TEXT_SEPARATOR%@" + extras.get("android.bigText");
                                       }
                                       else if (extras.get("android.textLines") != null)
                                       {
                                          alertText = alertText + "@%TEXT_SEPARATOR%@";
                                          for (CharSequence line : (CharSequence[]) extras.get("android.textLines"))
                                          {
                                             if (line != null)
                                             {
                                                alertText = alertText + line + " ";
                                             }
                                          }
                                       }
                                       // bodyText gets the same source order, but only when the
                                       // entry enables content; on icon-text devices text lines
                                       // are joined with the device's line separator, elsewhere
                                       // with spaces.
                                       if (deviceNotification.isTextContent())
                                       {
                                          if (extras.get("android.text") != null)
                                          {
                                             bodyText = bodyText + "@%TEXT_SEPARATOR%@" + extras.get("android.text");
                                          }
                                          else if (extras.get("android.bigText") != null &&
                                                   !extras.get("android.bigText").toString().isEmpty())
                                          {
                                             bodyText = bodyText + "@%TEXT_SEPARATOR%@" + extras.get("android.bigText");
                                          }
                                          else if (extras.get("android.textLines") != null)
                                          {
                                             bodyText = bodyText + "@%TEXT_SEPARATOR%@";
                                             for (CharSequence line : (CharSequence[]) extras.get("android.textLines"))
                                             {
                                                if (deviceModel.isSupportIconText())
                                                {
                                                   bodyText = bodyText + line + deviceModel.SEPARATOR_NEW_LINE;
                                                }
                                                else
                                                {
                                                   bodyText = bodyText + line + " ";
                                                }
                                             }
                                          }
                                       }
                                    }
                                    else
                                    {
                                       if (extras.get("android.textLines") != null)
                                       {
                                          alertText = alertText + "@%TEXT_SEPARATOR%@";
                                          for (CharSequence line : (CharSequence[]) extras.get("android.textLines"))
                                          {
                                             if (line != null)
                                             {
                                                alertText = alertText + line + " ";
                                             }
                                          }
                                       }
                                       else if (extras.get("android.bigText") != null &&
                                                !extras.get("android.bigText").toString().isEmpty())
                                       {
                                          alertText = alertText + "@%TEXT_SEPARATOR%@" + extras.get("android.bigText");
                                       }
                                       else if (extras.get("android.text") != null)
                                       {
                                          alertText = alertText + "@%TEXT_SEPARATOR%@" + extras.get("android.text");
                                       }
                                       if (deviceNotification.isTextContent())
                                       {
                                          if (extras.get("android.textLines") != null)
                                          {
                                             bodyText = bodyText + "@%TEXT_SEPARATOR%@";
                                             for (CharSequence line : (CharSequence[]) extras.get("android.textLines"))
                                             {
                                                if (deviceModel.isSupportIconText())
                                                {
                                                   bodyText = bodyText + line + deviceModel.SEPARATOR_NEW_LINE;
                                                }
                                                else
                                                {
                                                   bodyText = bodyText + line + " ";
                                                }
                                             }
                                          }
                                          else if (extras.get("android.bigText") != null &&
                                                   !extras.get("android.bigText").toString().isEmpty())
                                          {
                                             bodyText = bodyText + "@%TEXT_SEPARATOR%@" + extras.get("android.bigText");
                                          }
                                          else if (extras.get("android.text") != null)
                                          {
                                             bodyText = bodyText + "@%TEXT_SEPARATOR%@" + extras.get("android.text");
                                          }
                                       }
                                    }
                                    // filteredText is what matchesFilter checks: every whitespace
                                    // run, newlines included, becomes a single space and the ends
                                    // are trimmed.
                                    String filteredText = filterPattern.matcher(alertText).replaceAll(" ").trim();
                                    String filteredBody;
                                    // filteredBody is the text that is displayed. On devices that
                                    // accept line breaks, runs of two or more newlines become one
                                    // device separator and single newlines stay. On icon-text
                                    // devices without that support, blank lines are squeezed and
                                    // then every newline becomes the separator. Other devices get
                                    // every whitespace run collapsed to a space.
                                    if (deviceModel.isSupportIconText())
                                    {
                                       if (deviceModel.isSupportEnter())
                                       {
                                          String cleaned = controlCharPattern.matcher(bodyText).replaceAll(" ");
                                          filteredBody = multipleNewlinesPattern.matcher(cleaned).replaceAll(deviceModel.SEPARATOR_NEW_LINE).trim();
                                       }
                                       else
                                       {
                                          String cleaned = controlCharPattern.matcher(bodyText).replaceAll(" ");
                                          String lines = multipleNewlinesPattern.matcher(cleaned).replaceAll("\n");
                                          filteredBody = newlinePattern.matcher(lines).replaceAll(deviceModel.SEPARATOR_NEW_LINE).trim();
                                       }
                                    }
                                    else
                                    {
                                       filteredBody = filterPattern.matcher(bodyText).replaceAll(" ").trim();
                                    }
                                    // A text failing matchesFilter clears sentState, so the
                                    // cooldowns below are never checked. applyTextReplacements gets
                                    // this entry's text filters, which may be null when it has none.
                                    if (matchesFilter(deviceNotification, filteredText))
                                    {
                                       alertVectorString = applyTextReplacements(filteredBody, deviceNotification,
                                                                        (List) notificationsInNotification.get(deviceNotification.getId()));
                                    }
                                    else
                                    {
                                       alertVectorString = null;
                                       sentState = false;
                                    }
                                 }
                                 else
                                 {
                                    sentState = false;
                                    alertVectorString = null;
                                 }
                                 // Cooldowns are checked last because both helpers record the
                                 // current time even when they return false. ONCE uses the group
                                 // entry's id and BY_APP the package name; for example, two
                                 // notifications of one package within 4000 ms under BY_APP send
                                 // only the first.
                                 if (sentState)
                                 {
                                    switch (deviceNotification.getCounter())
                                    {
                                       case ONCE:
                                          sentState = isIdCooldownElapsed(deviceNotification);
                                          break;
                                       case BY_APP:
                                          sentState = isPackageCooldownElapsed(packageName);
                                          break;
                                       default:
                                          break;
                                    }
                                 }
                              }
                              // A filtered entry (filter on, with title or content filtering)
                              // removes earlier passed entries of the same package whose group has
                              // filtering off. An unfiltered entry is skipped when an earlier
                              // same-package entry's group has filtering on, but only if its own
                              // title or content filter flag is set. This runs before the
                              // null-text check, so an entry without text can still remove others.
                              if (sentState)
                              {
                                 if (!deviceNotification.isFilter() ||
                                     !deviceNotification.isFilterTitle() && !deviceNotification.isFilterContent())
                                 {
                                    boolean bundled = false;
                                    for (ExcludedApp sentNotificationPackage : actualNotifications.keySet())
                                    {
                                       if (!notificationPackage.getPackageName().equals(sentNotificationPackage.getPackageName()))
                                       {
                                          continue;
                                       }
                                       NotificationGroupEntry sentDeviceNotification = (NotificationGroupEntry) notificationsAppAlerts.get(sentNotificationPackage.getGroupId());
                                       if (sentDeviceNotification != null && sentDeviceNotification.isFilter() &&
                                           (deviceNotification.isFilterTitle() || deviceNotification.isFilterContent()))
                                       {
                                          bundled = true;
                                          break;
                                       }
                                    }
                                    if (bundled)
                                    {
                                       continue;
                                    }
                                 }
                                 else
                                 {
                                    Iterator<ExcludedApp> sentIterator = actualNotifications.keySet().iterator();
                                    while (sentIterator.hasNext())
                                    {
                                       ExcludedApp sentNotificationPackage = sentIterator.next();
                                       if (notificationPackage.getPackageName().equals(sentNotificationPackage.getPackageName()))
                                       {
                                          NotificationGroupEntry sentDeviceNotification = (NotificationGroupEntry) notificationsAppAlerts.get(sentNotificationPackage.getGroupId());
                                          if (sentDeviceNotification != null && (!sentDeviceNotification.isFilter() ||
                                                                                 !deviceNotification.isFilterTitle() &&
                                                                                 !deviceNotification.isFilterContent()))
                                          {
                                             sentIterator.remove();
                                          }
                                       }
                                    }
                                 }
                                 // A null result from applyTextReplacements keeps the entry out even
                                 // though it passed every other test.
                                 if (alertVectorString != null)
                                 {
                                    actualNotifications.put(notificationPackage, alertVectorString);
                                 }
                              }
                           }
                           // Each passed entry becomes a NotificationEntry that carries the
                           // filtered text and this notification's signature. Entries with a
                           // repeat limit ask shouldNotify with that signature and are skipped
                           // once the limit is reached.
                           for (ExcludedApp notificationPackage : actualNotifications.keySet())
                           {
                              String alertVectorString = actualNotifications.get(notificationPackage);
                              NotificationEntry notificationEntry = new NotificationEntry(alertVectorString, sbn);
                              NotificationGroupEntry deviceNotification = (NotificationGroupEntry) notificationsAppAlerts.get(notificationPackage.getGroupId());
                              if (deviceNotification.getRepeat() > 0 &&
                                  !shouldNotify(notificationEntry.notificationId, deviceNotification))
                              {
                                 continue;
                              }
                              // Entries are grouped by the ExcludedApp that matched, so the
                              // sending stage can count packages and notifications per group
                              // entry.
                              ArrayList<NotificationEntry> notificationEntries = sentNotifications.get(notificationPackage);
                              if (notificationEntries == null)
                              {
                                 notificationEntries = new ArrayList<>();
                                 sentNotifications.put(notificationPackage, notificationEntries);
                              }
                              notificationEntries.add(notificationEntry);
                           }
                           // The stored entries have handled this notification, so the built-in
                           // counting below is skipped, even when no entry passed.
                           continue;
                        }
                     }

                     /* notifications without package entries are counted per alert action */
                     if (!appSettingsHaveNotifOngoing && sbn.isOngoing() && !packageName.equals(getPackageName()) ||
                         !isRelevantNotification(sbn, packageName))
                     {
                        continue;
                     }
                     boolean sentState;
                     // Only immediate scans apply the 4000 ms per-package cooldown here; scans
                     // from connect, repeat or reminder count every relevant notification. The
                     // cooldown shares lastNotificationTimes with the BY_APP check above, so both
                     // paths share one window per package.
                     if (action.equals("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE"))
                     {
                        sentState = isPackageCooldownElapsed(packageName);
                     }
                     else
                     {
                        sentState = true;
                     }
                     if (sentState)
                     {
                        // Same default group rule as above: a summary is dropped when the package
                        // also has individual notifications active.
                        GroupSummaryState groupSummaryState = packageHasGroupSummaryAndIndividualMap.get(packageName);
                        if (groupSummary && groupSummaryState != null && groupSummaryState.getIndividual())
                        {
                           sentState = false;
                        }
                     }
                     if (!sentState)
                     {
                        continue;
                     }
                     // From here each recognised package adds one to its own alert action's count
                     // and, on icon-text devices, its package name to that action's list. Packages
                     // that can report missed calls test the call shape first and, when it
                     // matches, send to the user's missed-call alert instead.
                     if (packageName.equals("com.facebook.orca") || packageName.equals("com.facebook.mlite"))
                     {
                        // Same test that marked this as a missed call earlier, repeated here
                        // because this counting path is also reached by packages without stored
                        // entries.
                        if (appSettingsCallMissedNet && !sbn.isOngoing() && sbn.getTag() != null &&
                            !sbn.getTag().startsWith("ONE_TO_ONE") && !"msg".equals(notificationCategory))
                        {
                           // AlertAction.valueOf throws IllegalArgumentException if the stored
                           // missed-call alert name is not a constant. On devices without icon
                           // text any alert except ALERT_MESSAGE_TEXT is counted; on icon-text
                           // devices only the two vibrate alerts are counted, and every other
                           // choice collects the caller text instead.
                           AlertAction alertActionEnum = AlertAction.valueOf(actionAlert);
                           if (alertActionEnum != AlertAction.ALERT_MESSAGE_TEXT &&
                               (!deviceModel.isSupportIconText() || alertActionEnum == AlertAction.ALERT_VIBRATE ||
                                alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED))
                           {
                              Integer alertActionMapValue = alertActionIntegerMap.get(alertActionEnum);
                              alertActionIntegerMap.put(alertActionEnum, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           }
                           else if (extras != null && extras.get("android.title") != null)
                           {
                              // Without text lines only the title is kept; with lines, the text
                              // when present and then every line are kept, in order.
                              CharSequence[] textLines = (CharSequence[]) extras.get("android.textLines");
                              if (textLines == null)
                              {
                                 notificationTexts.add(extras.get("android.title").toString());
                              }
                              else
                              {
                                 if (extras.get("android.text") != null)
                                 {
                                    notificationTexts.add(extras.get("android.text").toString());
                                 }
                                 if (textLines.length > 0)
                                 {
                                    for (CharSequence textLine : textLines)
                                    {
                                       notificationTexts.add(textLine.toString());
                                    }
                                 }
                              }
                           }
                        }
                        else if (!sbn.isOngoing() && (notificationCategory != null || sbn.getNotification().actions == null))
                        {
                           // A non-ongoing notification that has a category or has no actions
                           // counts under the package's own action; other shapes are not counted
                           // at all.
                           Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_MESSENGER);
                           alertActionIntegerMap.put(AlertAction.ALERT_MESSENGER, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           if (deviceModel.isSupportIconText())
                           {
                              ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_MESSENGER);
                              if (alertVector == null)
                              {
                                 alertVector = new ArrayList<>();
                                 alertVectorsHaveNotif.put(AlertAction.ALERT_MESSENGER, alertVector);
                              }
                              alertVector.add(packageName);
                           }
                        }
                     }
                     else if (packageName.equals("com.skype.raider") || packageName.equals("com.microsoft.office.lync15"))
                     {
                        // Missed calls of this package group are recognised by a single action and
                        // the group; the rest of the branch follows the same alert-or-text rule as
                        // the first package.
                        if (appSettingsCallMissedNet && sbn.getNotification().actions != null &&
                            sbn.getNotification().actions.length == 1 &&
                            (notificationGroup == null || notificationGroup.equals("MissedCallCategoryIdentifier") &&
                                                          !notificationGroup.equals("CHAT_MESSAGE")))
                        {
                           AlertAction alertActionEnum = AlertAction.valueOf(actionAlert);
                           if (alertActionEnum != AlertAction.ALERT_MESSAGE_TEXT &&
                               (!deviceModel.isSupportIconText() || alertActionEnum == AlertAction.ALERT_VIBRATE ||
                                alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED))
                           {
                              Integer alertActionMapValue = alertActionIntegerMap.get(alertActionEnum);
                              alertActionIntegerMap.put(alertActionEnum, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           }
                           else if (extras != null && extras.get("android.title") != null)
                           {
                              CharSequence[] textLines = (CharSequence[]) extras.get("android.textLines");
                              if (textLines == null)
                              {
                                 notificationTexts.add(extras.get("android.title").toString());
                              }
                              else
                              {
                                 notificationTexts.add(extras.get("android.text").toString());
                                 if (textLines.length > 0)
                                 {
                                    for (CharSequence textLine : textLines)
                                    {
                                       notificationTexts.add(textLine.toString());
                                    }
                                 }
                              }
                           }
                        }
                        else
                        {
                           // Every other notification of this package group counts under
                           // ALERT_SKYPE, plus the package name on icon-text devices.
                           Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_SKYPE);
                           alertActionIntegerMap.put(AlertAction.ALERT_SKYPE, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           if (deviceModel.isSupportIconText())
                           {
                              ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_SKYPE);
                              if (alertVector == null)
                              {
                                 alertVector = new ArrayList<>();
                                 alertVectorsHaveNotif.put(AlertAction.ALERT_SKYPE, alertVector);
                              }
                              alertVector.add(packageName);
                           }
                        }
                     }
                     else if (packageName.equals("com.viber.voip") || packageName.equals("com.viber.wink"))
                     {
                        // Only notifications tagged missed_call are missed calls for this package
                        // group; everything else counts under its own action.
                        if (appSettingsCallMissedNet && "missed_call".equals(sbn.getTag()))
                        {
                           AlertAction alertActionEnum = AlertAction.valueOf(actionAlert);
                           if (alertActionEnum != AlertAction.ALERT_MESSAGE_TEXT &&
                               (!deviceModel.isSupportIconText() || alertActionEnum == AlertAction.ALERT_VIBRATE ||
                                alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED))
                           {
                              Integer alertActionMapValue = alertActionIntegerMap.get(alertActionEnum);
                              alertActionIntegerMap.put(alertActionEnum, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           }
                           else if (extras != null && extras.get("android.title") != null)
                           {
                              CharSequence[] textLines = (CharSequence[]) extras.get("android.textLines");
                              // Without text lines the text is kept; with lines the title and
                              // every line are kept, the opposite choice from the first package.
                              if (textLines == null)
                              {
                                 notificationTexts.add(extras.get("android.text").toString());
                              }
                              else
                              {
                                 notificationTexts.add(extras.get("android.title").toString());
                                 if (textLines.length > 0)
                                 {
                                    for (CharSequence textLine : textLines)
                                    {
                                       notificationTexts.add(textLine.toString());
                                    }
                                 }
                              }
                           }
                        }
                        else
                        {
                           Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_VIBER);
                           alertActionIntegerMap.put(AlertAction.ALERT_VIBER, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           if (deviceModel.isSupportIconText())
                           {
                              ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_VIBER);
                              if (alertVector == null)
                              {
                                 alertVector = new ArrayList<>();
                                 alertVectorsHaveNotif.put(AlertAction.ALERT_VIBER, alertVector);
                              }
                              alertVector.add(packageName);
                           }
                        }
                     }
                     else if (packageName.equals("com.whatsapp"))
                     {
                        // Inverse of the missed-call shape, so every notification that is not a
                        // missed call counts under the package's own action.
                        if (!appSettingsCallMissedNet || sbn.isOngoing() || !"call".equals(notificationCategory) ||
                            sbn.getNotification().tickerText == null || notificationGroup != null)
                        {
                           Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_WHATSAPP);
                           alertActionIntegerMap.put(AlertAction.ALERT_WHATSAPP, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           if (deviceModel.isSupportIconText())
                           {
                              ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_WHATSAPP);
                              if (alertVector == null)
                              {
                                 alertVector = new ArrayList<>();
                                 alertVectorsHaveNotif.put(AlertAction.ALERT_WHATSAPP, alertVector);
                              }
                              alertVector.add(packageName);
                           }
                        }
                        else
                        {
                           // The missed-call alert for this package needs the text extra rather
                           // than the title before it collects any text.
                           AlertAction alertActionEnum = AlertAction.valueOf(actionAlert);
                           if (alertActionEnum != AlertAction.ALERT_MESSAGE_TEXT &&
                               (!deviceModel.isSupportIconText() || alertActionEnum == AlertAction.ALERT_VIBRATE ||
                                alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED))
                           {
                              Integer alertActionMapValue = alertActionIntegerMap.get(alertActionEnum);
                              alertActionIntegerMap.put(alertActionEnum, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           }
                           else if (extras != null && extras.get("android.text") != null)
                           {
                              CharSequence[] textLines = (CharSequence[]) extras.get("android.textLines");
                              if (textLines == null)
                              {
                                 notificationTexts.add(extras.get("android.text").toString());
                              }
                              else
                              {
                                 notificationTexts.add(extras.get("android.title").toString());
                                 if (textLines.length > 0)
                                 {
                                    for (CharSequence textLine : textLines)
                                    {
                                       notificationTexts.add(textLine.toString());
                                    }
                                 }
                              }
                           }
                        }
                     }
                     else if (packageName.equals("jp.naver.line.android") || packageName.equals("com.linecorp.linelite") ||
                              packageName.equals("com.linecorp.lineat.android") || packageName.equals("jp.naver.linecamera.android"))
                     {
                        // A missed call here is an ungrouped notification that has actions, and
                        // only while net missed calls are enabled.
                        if (appSettingsCallMissedNet && notificationGroup == null && sbn.getNotification().actions != null)
                        {
                           AlertAction alertActionEnum = AlertAction.valueOf(actionAlert);
                           if (alertActionEnum != AlertAction.ALERT_MESSAGE_TEXT &&
                               (!deviceModel.isSupportIconText() || alertActionEnum == AlertAction.ALERT_VIBRATE ||
                                alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED))
                           {
                              Integer alertActionMapValue = alertActionIntegerMap.get(alertActionEnum);
                              alertActionIntegerMap.put(alertActionEnum, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           }
                           else if (extras != null && extras.get("android.text") != null)
                           {
                              CharSequence[] textLines = (CharSequence[]) extras.get("android.textLines");
                              if (textLines == null)
                              {
                                 // Fixed phrases around the caller's name are removed with literal
                                 // replace calls, applied one after another in the listed order; a
                                 // phrase that is absent leaves the text unchanged.
                                 notificationTexts.add(extras.get("android.text").toString()
                                                             .replace("Missed call from ", "")
                                                             .replace(" :Perdida", "")
                                                             .replace(": \u043f\u0440\u043e\u043f\u0443\u0449\u0435\u043d", "")
                                                             .replace(": Llamada perdida", "")
                                                             .replace(":Cevaps\u0131z", "")
                                                             .replace(" : Manqu\u00e9", "")
                                                             .replace(":Verpasst", ""));
                              }
                              else
                              {
                                 notificationTexts.add(extras.get("android.title").toString());
                                 if (textLines.length > 0)
                                 {
                                    for (CharSequence textLine : textLines)
                                    {
                                       notificationTexts.add(textLine.toString());
                                    }
                                 }
                              }
                           }
                        }
                        else
                        {
                           // Every other notification of these packages counts under ALERT_LINE.
                           Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_LINE);
                           alertActionIntegerMap.put(AlertAction.ALERT_LINE, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           if (deviceModel.isSupportIconText())
                           {
                              ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_LINE);
                              if (alertVector == null)
                              {
                                 alertVector = new ArrayList<>();
                                 alertVectorsHaveNotif.put(AlertAction.ALERT_LINE, alertVector);
                              }
                              alertVector.add(packageName);
                           }
                        }
                     }
                     else if (packageName.equals("com.tencent.mm"))
                     {
                        // Packages without missed-call handling only count under their own action.
                        // The Integer count starts at 1 the first time an action is seen in a scan
                        // and rises by one for each further notification.
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_WECHAT);
                        alertActionIntegerMap.put(AlertAction.ALERT_WECHAT, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.isSupportIconText())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_WECHAT);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_WECHAT, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("org.telegram.messenger"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_TELEGRAM);
                        alertActionIntegerMap.put(AlertAction.ALERT_TELEGRAM, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.isSupportIconText())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_TELEGRAM);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_TELEGRAM, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.kakao.talk"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_KAKAOTALK);
                        alertActionIntegerMap.put(AlertAction.ALERT_KAKAOTALK, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.isSupportIconText())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_KAKAOTALK);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_KAKAOTALK, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.vkontakte.android"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_VK);
                        alertActionIntegerMap.put(AlertAction.ALERT_VK, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.isSupportIconText())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_VK);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_VK, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.facebook.katana") || packageName.equals("com.facebook.lite") ||
                              packageName.equals("com.facebook.Mentions"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_FACEBOOK);
                        alertActionIntegerMap.put(AlertAction.ALERT_FACEBOOK, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.isSupportIconText())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_FACEBOOK);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_FACEBOOK, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.twitter.android"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_TWITTER);
                        alertActionIntegerMap.put(AlertAction.ALERT_TWITTER, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.isSupportIconText())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_TWITTER);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_TWITTER, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.snapchat.android"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_SNAPCHAT);
                        alertActionIntegerMap.put(AlertAction.ALERT_SNAPCHAT, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.isSupportIconText())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_SNAPCHAT);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_SNAPCHAT, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.instagram.android"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_INSTAGRAM);
                        alertActionIntegerMap.put(AlertAction.ALERT_INSTAGRAM, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.isSupportIconText())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_INSTAGRAM);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_INSTAGRAM, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.immomo.momo"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_MOMO);
                        alertActionIntegerMap.put(AlertAction.ALERT_MOMO, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.isSupportIconText())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_MOMO);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_MOMO, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.taobao.qianniu"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_QIANNIU);
                        alertActionIntegerMap.put(AlertAction.ALERT_QIANNIU, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.isSupportIconText())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_QIANNIU);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_QIANNIU, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.tencent.mobileqq") || packageName.equals("com.tencent.mobileqqi") ||
                              packageName.equals("com.tencent.minihd.qq") || packageName.equals("com.tencent.qqlite"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_QQ);
                        alertActionIntegerMap.put(AlertAction.ALERT_QQ, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.isSupportIconText())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_QQ);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_QQ, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.sina.weibo"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_WEIBO);
                        alertActionIntegerMap.put(AlertAction.ALERT_WEIBO, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.isSupportIconText())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_WEIBO);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_WEIBO, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.eg.android.AlipayGphone"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_ALIPAY);
                        alertActionIntegerMap.put(AlertAction.ALERT_ALIPAY, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.isSupportIconText())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_ALIPAY);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_ALIPAY, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.qzone"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_QZONE);
                        alertActionIntegerMap.put(AlertAction.ALERT_QZONE, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.isSupportIconText())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_QZONE);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_QZONE, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.alibaba.android.rimet"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_DINGTALK);
                        alertActionIntegerMap.put(AlertAction.ALERT_DINGTALK, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.isSupportIconText())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_DINGTALK);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_DINGTALK, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.nianticlabs.pokemongo"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_POKEMONGO);
                        alertActionIntegerMap.put(AlertAction.ALERT_POKEMONGO, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.isSupportIconText())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_POKEMONGO);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_POKEMONGO, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (!packageName.equals(getPackageName()))
                     {
                        // Remaining foreign packages: some call apps get missed-call handling,
                        // calendars, video apps, messaging and email get their actions, system
                        // call notifications depend on the missed-call setting, and anything else
                        // counts as ALERT_APP only with the default-app setting on and a category
                        // other than call.
                        if (packageName.equals("com.zing.zalo") && "zalo_notify_misscall".equals(notificationGroup) &&
                            "msg".equals(notificationCategory) && sbn.getNotification().actions != null &&
                            sbn.getNotification().actions.length == 2)
                        {
                           AlertAction alertActionEnum = AlertAction.valueOf(actionAlert);
                           if (alertActionEnum != AlertAction.ALERT_MESSAGE_TEXT &&
                               (!deviceModel.isSupportIconText() || alertActionEnum == AlertAction.ALERT_VIBRATE ||
                                alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED))
                           {
                              Integer alertActionMapValue = alertActionIntegerMap.get(alertActionEnum);
                              alertActionIntegerMap.put(alertActionEnum, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           }
                           else if (extras != null && extras.get("android.text") != null)
                           {
                              CharSequence[] textLines = (CharSequence[]) extras.get("android.textLines");
                              if (textLines == null)
                              {
                                 notificationTexts.add(extras.get("android.text").toString());
                              }
                              else if (textLines.length > 0)
                              {
                                 for (CharSequence textLine : textLines)
                                 {
                                    notificationTexts.add(textLine.toString());
                                 }
                              }
                           }
                        }
                        else if (packageName.equals("com.google.android.apps.tachyon") && notificationCategory == null &&
                                 "MISSED_CALL_NOTIFICATION_GROUP".equals(notificationGroup) &&
                                 sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2)
                        {
                           AlertAction alertActionEnum = AlertAction.valueOf(actionAlert);
                           if (alertActionEnum != AlertAction.ALERT_MESSAGE_TEXT &&
                               (!deviceModel.isSupportIconText() || alertActionEnum == AlertAction.ALERT_VIBRATE ||
                                alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED))
                           {
                              Integer alertActionMapValue = alertActionIntegerMap.get(alertActionEnum);
                              alertActionIntegerMap.put(alertActionEnum, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           }
                           else if (extras != null && extras.get("android.text") != null)
                           {
                              CharSequence[] textLines = (CharSequence[]) extras.get("android.textLines");
                              if (textLines == null)
                              {
                                 notificationTexts.add(extras.get("android.text").toString());
                              }
                              else if (textLines.length > 0)
                              {
                                 for (CharSequence textLine : textLines)
                                 {
                                    notificationTexts.add(textLine.toString());
                                 }
                              }
                           }
                        }
                        else if (packageName.equals("com.google.android.talk"))
                        {
                           // A missed call here has no category, no group and no actions; other
                           // notifications of the package count under ALERT_HANGOUTS.
                           if (appSettingsCallMissedNet && notificationCategory == null && notificationGroup == null &&
                               sbn.getNotification().actions == null)
                           {
                              AlertAction alertActionEnum = AlertAction.valueOf(actionAlert);
                              if (alertActionEnum != AlertAction.ALERT_MESSAGE_TEXT &&
                                  (!deviceModel.isSupportIconText() || alertActionEnum == AlertAction.ALERT_VIBRATE ||
                                   alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED))
                              {
                                 Integer alertActionMapValue = alertActionIntegerMap.get(alertActionEnum);
                                 alertActionIntegerMap.put(alertActionEnum, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                              }
                              else if (extras != null && extras.get("android.title") != null)
                              {
                                 extras.get("android.textLines");
                                 notificationTexts.add(extras.get("android.title").toString());
                              }
                           }
                           else
                           {
                              Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_HANGOUTS);
                              alertActionIntegerMap.put(AlertAction.ALERT_HANGOUTS, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                              if (deviceModel.isSupportIconText())
                              {
                                 ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_HANGOUTS);
                                 if (alertVector == null)
                                 {
                                    alertVector = new ArrayList<>();
                                    alertVectorsHaveNotif.put(AlertAction.ALERT_HANGOUTS, alertVector);
                                 }
                                 alertVector.add(packageName);
                              }
                           }
                        }
                        else if (packageName.equals("com.google.android.calendar") || packageName.equals("com.android.calendar"))
                        {
                           // Both calendar packages share ALERT_CALENDAR.
                           Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_CALENDAR);
                           alertActionIntegerMap.put(AlertAction.ALERT_CALENDAR, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           if (deviceModel.isSupportIconText())
                           {
                              ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_CALENDAR);
                              if (alertVector == null)
                              {
                                 alertVector = new ArrayList<>();
                                 alertVectorsHaveNotif.put(AlertAction.ALERT_CALENDAR, alertVector);
                              }
                              alertVector.add(packageName);
                           }
                        }
                        else if (packageName.equals("com.google.android.youtube") ||
                                 packageName.equals("com.google.android.youtube.tv") ||
                                 packageName.equals("com.google.android.youtube.googletv"))
                        {
                           // All three video packages share ALERT_YOUTUBE.
                           Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_YOUTUBE);
                           alertActionIntegerMap.put(AlertAction.ALERT_YOUTUBE, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           if (deviceModel.isSupportIconText())
                           {
                              ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_YOUTUBE);
                              if (alertVector == null)
                              {
                                 alertVector = new ArrayList<>();
                                 alertVectorsHaveNotif.put(AlertAction.ALERT_YOUTUBE, alertVector);
                              }
                              alertVector.add(packageName);
                           }
                        }
                        else if (packageName.equals("com.android.server.telecom"))
                        {
                           // System call notifications only produce alerts while the missed-call
                           // setting is on; with it off they are dropped without being counted
                           // anywhere.
                           if (appSettingsCallMissed)
                           {
                              AlertAction alertActionEnum = AlertAction.valueOf(actionAlert);
                              if (alertActionEnum != AlertAction.ALERT_MESSAGE_TEXT &&
                                  (!deviceModel.isSupportIconText() || alertActionEnum == AlertAction.ALERT_VIBRATE ||
                                   alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED))
                              {
                                 Integer alertActionMapValue = alertActionIntegerMap.get(alertActionEnum);
                                 alertActionIntegerMap.put(alertActionEnum, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                              }
                              else if (extras != null && extras.get("android.title") != null)
                              {
                                 notificationTexts.add(extras.get("android.title").toString());
                                 CharSequence[] textLines = (CharSequence[]) extras.get("android.textLines");
                                 if (textLines != null && textLines.length > 0)
                                 {
                                    for (CharSequence textLine : textLines)
                                    {
                                       notificationTexts.add(textLine.toString());
                                    }
                                 }
                              }
                           }
                        }
                        else if (packageName.equals("com.android.dialer") || packageName.equals("com.google.android.dialer"))
                        {
                           // Dialer notifications use the text extra as caller text, while the
                           // telecom branch above uses the title.
                           if (appSettingsCallMissed)
                           {
                              AlertAction alertActionEnum = AlertAction.valueOf(actionAlert);
                              if (alertActionEnum != AlertAction.ALERT_MESSAGE_TEXT &&
                                  (!deviceModel.isSupportIconText() || alertActionEnum == AlertAction.ALERT_VIBRATE ||
                                   alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED))
                              {
                                 Integer alertActionMapValue = alertActionIntegerMap.get(alertActionEnum);
                                 alertActionIntegerMap.put(alertActionEnum, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                              }
                              else if (extras != null && extras.get("android.text") != null)
                              {
                                 notificationTexts.add(extras.get("android.text").toString());
                                 CharSequence[] textLines = (CharSequence[]) extras.get("android.textLines");
                                 if (textLines != null && textLines.length > 0)
                                 {
                                    for (CharSequence textLine : textLines)
                                    {
                                       notificationTexts.add(textLine.toString());
                                    }
                                 }
                              }
                           }
                        }
                        else if (packageName.equals("com.android.contacts") && !sbn.isOngoing())
                        {
                           // Only non-ongoing contacts notifications are considered, and only with
                           // the missed-call setting on.
                           if (appSettingsCallMissed)
                           {
                              AlertAction alertActionEnum = AlertAction.valueOf(actionAlert);
                              if (alertActionEnum != AlertAction.ALERT_MESSAGE_TEXT &&
                                  (!deviceModel.isSupportIconText() || alertActionEnum == AlertAction.ALERT_VIBRATE ||
                                   alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED))
                              {
                                 Integer alertActionMapValue = alertActionIntegerMap.get(alertActionEnum);
                                 alertActionIntegerMap.put(alertActionEnum, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                              }
                              else if (extras != null && extras.get("android.title") != null)
                              {
                                 notificationTexts.add(extras.get("android.title").toString());
                                 CharSequence[] textLines = (CharSequence[]) extras.get("android.textLines");
                                 if (textLines != null && textLines.length > 0)
                                 {
                                    for (CharSequence textLine : textLines)
                                    {
                                       notificationTexts.add(textLine.toString());
                                    }
                                 }
                              }
                           }
                        }
                        else if (packageName.equals("com.android.messaging") || packageName.equals("com.android.mms") ||
                                 packageName.equals("com.google.android.apps.messaging") ||
                                 packageName.equals("com.samsung.android.messaging") ||
                                 packageName.equals(defaultSmsPackage) || "msg".equals(notificationCategory))
                        {
                           // Matching is by package or by the msg category, so any app that posts
                           // message-category notifications counts under ALERT_MESSAGE, as does
                           // the default SMS package read in onCreate.
                           Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_MESSAGE);
                           alertActionIntegerMap.put(AlertAction.ALERT_MESSAGE, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           if (deviceModel.isSupportIconText())
                           {
                              ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_MESSAGE);
                              if (alertVector == null)
                              {
                                 alertVector = new ArrayList<>();
                                 alertVectorsHaveNotif.put(AlertAction.ALERT_MESSAGE, alertVector);
                              }
                              alertVector.add(packageName);
                           }
                        }
                        else if (packageName.equals("com.android.email") || packageName.equals("com.google.android.gm") ||
                                 packageName.equals("com.google.android.apps.inbox") || "email".equals(notificationCategory))
                        {
                           // Email is matched by package or by the email category, so any app
                           // using that category counts under ALERT_EMAIL.
                           Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_EMAIL);
                           alertActionIntegerMap.put(AlertAction.ALERT_EMAIL, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           if (deviceModel.isSupportIconText())
                           {
                              ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_EMAIL);
                              if (alertVector == null)
                              {
                                 alertVector = new ArrayList<>();
                                 alertVectorsHaveNotif.put(AlertAction.ALERT_EMAIL, alertVector);
                              }
                              alertVector.add(packageName);
                           }
                        }
                        else if (!"call".equals(notificationCategory) && appSettingsHaveNotifDefaultApp)
                        {
                           // Calls never fall back to the generic app alert, and other
                           // notifications only do so with the default-app setting on.
                           Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_APP);
                           alertActionIntegerMap.put(AlertAction.ALERT_APP, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           if (deviceModel.isSupportIconText())
                           {
                              ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_APP);
                              if (alertVector == null)
                              {
                                 alertVector = new ArrayList<>();
                                 alertVectorsHaveNotif.put(AlertAction.ALERT_APP, alertVector);
                              }
                              alertVector.add(packageName);
                           }
                        }
                     }
                     else if (sbn.getTag() != null)
                     {
                        /* own notifications of the app */
                        if (sbn.getTag().equals("hu.selronia.mibandage.action.DISCONNECTED_AGENT_CHECK"))
                        {
                           // Not sent on immediate scans. The text uses the same preference of
                           // text, then big text, then text lines, with a fixed string resource
                           // and a separator as title on icon-text devices. extras must be present
                           // here.
                           if (!action.equals("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE"))
                           {
                              String alertText;
                              if (deviceModel.isSupportIconText())
                              {
                                 alertText = getApplicationContext().getString(2131820635) + "@%TEXT_SEPARATOR%@";
                              }
                              else
                              {
                                 alertText = "";
                              }
                              if (extras.get("android.text") != null)
                              {
                                 alertText = alertText + extras.get("android.text");
                              }
                              else if (extras.get("android.bigText") != null &&
                                       !extras.get("android.bigText").toString().isEmpty())
                              {
                                 alertText = alertText + extras.get("android.bigText");
                              }
                              else if (extras.get("android.textLines") != null)
                              {
                                 for (CharSequence line : (CharSequence[]) extras.get("android.textLines"))
                                 {
                                    if (deviceModel.isSupportIconText())
                                    {
                                       alertText = alertText + line + deviceModel.SEPARATOR_NEW_LINE;
                                    }
                                    else
                                    {
                                       alertText = alertText + line + " ";
                                    }
                                 }
                              }
                              NotificationEntry notificationEntry = new NotificationEntry(alertText, sbn);
                              ArrayList<NotificationEntry> notificationEntries = new ArrayList<>(1);
                              notificationEntries.add(notificationEntry);
                              sentNotifications.put(ownNotificationPackage, notificationEntries);
                           }
                        }
                        else if (sbn.getTag().equals("hu.selronia.mibandage.action.BATTERY_ALARM") && sbn.getId() == 9000)
                        {
                           // Only with the band battery setting on; the text is a string resource
                           // formatted with the configured percentage level.
                           if (appSettings.getBatteryNotificationMiBand())
                           {
                              String alertText;
                              if (deviceModel.isSupportIconText())
                              {
                                 String titleText = getApplicationContext().getString(2131820635) + "@%TEXT_SEPARATOR%@";
                                 alertText = titleText + getApplicationContext().getString(2131820844,
                                                                                           Long.valueOf(appSettings.getBatteryNotificationLevelInPercent()));
                              }
                              else
                              {
                                 alertText = getString(2131820844, Long.valueOf(appSettings.getBatteryNotificationLevelInPercent()));
                              }
                              NotificationEntry notificationEntry = new NotificationEntry(alertText, sbn);
                              ArrayList<NotificationEntry> notificationEntries = new ArrayList<>(1);
                              notificationEntries.add(notificationEntry);
                              sentNotifications.put(ownNotificationPackage, notificationEntries);
                           }
                        }
                        else if (!action.equals("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE") &&
                                 sbn.getTag().equals("hu.selronia.mibandage.action.REMINDER") && sbn.getId() == 8996)
                        {
                           // REMINDER notifications must carry title and text extras, since both
                           // are read with toString; devices without icon text get only the title.
                           String alertText = deviceModel.isSupportIconText()
                                              ? extras.get("android.title").toString() + "@%TEXT_SEPARATOR%@" +
                                                extras.get("android.text").toString()
                                              : extras.get("android.title").toString();
                           NotificationEntry notificationEntry = new NotificationEntry(alertText, sbn);
                           ArrayList<NotificationEntry> notificationEntries = new ArrayList<>(1);
                           notificationEntries.add(notificationEntry);
                           sentNotifications.put(ownNotificationPackage, notificationEntries);
                        }
                        else if (sbn.getTag().equals("CHANNEL_ID_NOTIFICATION_CALL"))
                        {
                           // A second synthetic entry, id -2, with a call alert on icon-text
                           // devices. It only lives for this scan, because notificationsAppAlerts
                           // is cleared at the end. The text goes before the title here, the
                           // reverse of the reminder.
                           String alertText = deviceModel.isSupportIconText()
                                              ? extras.get("android.text").toString() + "@%TEXT_SEPARATOR%@" +
                                                extras.get("android.title").toString()
                                              : extras.get("android.text").toString();
                           String callActionAlert = deviceModel.isSupportIconText() ? AlertAction.ALERT_CALL_MESSAGE.name()
                                                                                    : AlertAction.ALERT_MESSAGE_TEXT.name();
                           notificationsAppAlerts.put(-2L, new NotificationGroupEntry(-2L, "Mi Bandage", true, callActionAlert, 100, 500, 2,
                                 true, null, false, 100, 500, 2, null, false, false, true, true, false,
                                 !deviceModel.isSupportIconText() ? 1 : 0, 0, true, true, true, false, false,
                                 NotificationGroupEntry.CounterMode.BY_NOTIFICATION, 0, false,
                                 NotificationGroupEntry.GroupDisplay.AUTO, NotificationGroupEntry.GroupOrder.NORMAL, true, true, false, true, true, false, "", "",
                                 false, false, false, false));
                           ExcludedApp callNotificationPackage = new ExcludedApp(-2L, getPackageName());
                           NotificationEntry notificationEntry = new NotificationEntry(alertText, sbn);
                           ArrayList<NotificationEntry> notificationEntries = new ArrayList<>(1);
                           notificationEntries.add(notificationEntry);
                           sentNotifications.put(callNotificationPackage, notificationEntries);
                        }
                     }
                  }
               }
               // The group state belongs to this scan only; the next scan rebuilds it from the
               // active list.
               packageHasGroupSummaryAndIndividualMap.clear();
            }
            else
            {
               // Scans without a binding only show this toast; nothing is read or sent.
               showToast();
            }

            // Whether the global settings enable alerts for this trigger, mirroring the per-entry
            // trigger test. It gates only the built-in counts: missed-call texts and stored-entry
            // alerts are sent even when it is false.
            boolean highFiguredOutEnabled =
                  action.equals("android.bluetooth.device.action.ACL_CONNECTED") && appSettingsHaveNotif
                  || action.equals("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE") && appSettingsHaveNotifImmediate
                  || action.equals("hu.selronia.mibandage.action.HAVE_NOTIF_REMINDER_ALARM") && appSettingsHaveNotifReminder
                  || action.equals("hu.selronia.mibandage.action.HAVE_NOTIF_REPEAT") &&
                     (appSettingsHaveNotif || appSettingsHaveNotifImmediate || appSettingsHaveNotifReminder);
            if (!alertActionIntegerMap.isEmpty() && highFiguredOutEnabled || !notificationTexts.isEmpty() ||
                !sentNotifications.isEmpty())
            {
               long currentTime = System.currentTimeMillis();
               boolean wakeLockAcquired = false;
               boolean preSignalSent = false;
               // Built-in counts honour the global screen-off setting. screenUserActive is only
               // computed when that setting is on, and the short-circuit keeps a null value from
               // being unboxed when it is off.
               if (!alertActionIntegerMap.isEmpty())
               {
                  Boolean screenUserActive = appSettingsHaveNotifScreenOff ? isUserActive(userActive) : userActive;
                  if ((!appSettingsHaveNotifScreenOff || !screenUserActive) && highFiguredOutEnabled)
                  {
                     if (appSettingsHaveNotifWakelock)
                     {
                        acquireWakeLock();
                        wakeLockAcquired = true;
                     }
                     // The global pre-signal is started before the counted alerts, at most once
                     // per scan through preSignalSent, and never within 10000 ms of the last alert
                     // batch.
                     if (appSettingsHaveNotifPreSignal && currentTime - lastAlertTime > 10000L)
                     {
                        Intent improvedService = new Intent(this, MiBandIntentService.class);
                        improvedService.putExtra("hu.selronia.mibandage.extra.NOTIFICATION_COUNTER", 1);
                        improvedService.setAction(preSignalAction);
                        if (AlertAction.ALERT_VIBRATE_DEFINED == AlertAction.valueOf(preSignalAction))
                        {
                           improvedService.putExtra("hu.selronia.mibandage.extra.VIBRATE_DEFINED_VALUE",
                                                    new int[]{appSettings.getConnectedHaveNotifPreSignalVibrationIntensity(), appSettings.getConnectedHaveNotifPreSignalVibrationPause(),
                                                              appSettings.getConnectedHaveNotifPreSignalVibrationTimes()});
                        }
                        MiBandIntentService.start(this, improvedService);
                        preSignalSent = true;
                     }
                     PackageManager pm = getApplicationContext().getPackageManager();
                     // Mode -1 sends one intent per action with its count. On icon-text devices
                     // the intent is started once per listed package, each time with that
                     // package's label as TEXT, so an action with two packages sends two intents
                     // that carry the full count. A label that cannot be resolved skips that
                     // package silently.
                     if (alertMode == -1)
                     {
                        /* one alert per app */
                        for (Map.Entry<AlertAction, Integer> aaS : alertActionIntegerMap.entrySet())
                        {
                           Intent improvedService = new Intent(this, MiBandIntentService.class);
                           improvedService.setAction(aaS.getKey().toString());
                           improvedService.putExtra("hu.selronia.mibandage.extra.NOTIFICATION_COUNTER", aaS.getValue());
                           if (!alertVectorsHaveNotif.isEmpty())
                           {
                              ArrayList<String> packageNamesList = alertVectorsHaveNotif.get(aaS.getKey());
                              if (packageNamesList == null || packageNamesList.isEmpty())
                              {
                                 MiBandIntentService.start(this, improvedService);
                                 continue;
                              }
                              for (String packageNamesForAlert : packageNamesList)
                              {
                                 try
                                 {
                                    String pkgAppName = pm.getApplicationLabel(pm.getApplicationInfo(packageNamesForAlert,
                                                                                                      PackageManager.GET_META_DATA)).toString();
                                    // TEXT has three fields ended by nullChar: an empty title, a
                                    // fixed string resource, and the app label, the same layout
                                    // buildMiBandText produces.
                                    improvedService.putExtra("hu.selronia.mibandage.extra.TEXT",
                                                             DeviceModel.nullChar + getString(2131820806) +
                                                             DeviceModel.nullChar + pkgAppName + DeviceModel.nullChar);
                                    MiBandIntentService.start(this, improvedService);
                                 }
                                 catch (Exception ignored)
                                 {
                                 }
                              }
                           }
                           else
                           {
                              MiBandIntentService.start(this, improvedService);
                           }
                        }
                     }
                     else if (alertMode == -2)
                     {
                        /* one alert per alert action, named after the first resolvable app */
                        for (Map.Entry<AlertAction, Integer> aaS : alertActionIntegerMap.entrySet())
                        {
                           // Mode -2 sends a count of 1 per action. The first package whose label
                           // resolves names the alert and the loop stops; if no label resolves,
                           // the continue skips the fallback start, so nothing is sent for that
                           // action.
                           Intent improvedService = new Intent(this, MiBandIntentService.class);
                           improvedService.setAction(aaS.getKey().toString());
                           improvedService.putExtra("hu.selronia.mibandage.extra.NOTIFICATION_COUNTER", 1);
                           if (!alertVectorsHaveNotif.isEmpty())
                           {
                              ArrayList<String> packageNamesList = alertVectorsHaveNotif.get(aaS.getKey());
                              if (packageNamesList != null && !packageNamesList.isEmpty())
                              {
                                 for (String packageNamesForAlert : packageNamesList)
                                 {
                                    try
                                    {
                                       String pkgAppName = pm.getApplicationLabel(pm.getApplicationInfo(packageNamesForAlert,
                                                                                                         PackageManager.GET_META_DATA)).toString();
                                       improvedService.putExtra("hu.selronia.mibandage.extra.TEXT",
                                                                DeviceModel.nullChar + getString(2131820806) +
                                                                DeviceModel.nullChar + pkgAppName + DeviceModel.nullChar);
                                       MiBandIntentService.start(this, improvedService);
                                       break;
                                    }
                                    catch (Exception ignored)
                                    {
                                    }
                                 }
                                 continue;
                              }
                           }
                           MiBandIntentService.start(this, improvedService);
                        }
                     }
                     else
                     {
                        // Any other mode sends one ALERT_APP intent whose counter is the mode
                        // value itself, for example 3, however many notifications were counted.
                        // Its label comes from the first ALERT_APP package; when only other
                        // actions have lists, get(ALERT_APP) returns null, the exception is
                        // swallowed and no TEXT is set.
                        Intent improvedService = new Intent(this, MiBandIntentService.class);
                        improvedService.setAction(AlertAction.ALERT_APP.toString());
                        improvedService.putExtra("hu.selronia.mibandage.extra.NOTIFICATION_COUNTER", alertMode);
                        if (!alertVectorsHaveNotif.isEmpty())
                        {
                           try
                           {
                              String pkgAppName = pm.getApplicationLabel(pm.getApplicationInfo(
                                    alertVectorsHaveNotif.get(AlertAction.ALERT_APP).get(0), PackageManager.GET_META_DATA)).toString();
                              improvedService.putExtra("hu.selronia.mibandage.extra.TEXT",
                                                       DeviceModel.nullChar + getString(2131820806) +
                                                       DeviceModel.nullChar + pkgAppName + DeviceModel.nullChar);
                           }
                           catch (Exception ignored)
                           {
                           }
                        }
                        MiBandIntentService.start(this, improvedService);
                     }
                     // Only set when the built-in alerts were actually sent, so a scan blocked by
                     // screen-off or settings leaves the pre-signal window untouched.
                     this.lastAlertTime = currentTime;
                  }
               }

               // Devices without icon text get one array element per collected text, each
               // prefixed, sent as ALERT_MESSAGE_TEXT. Icon-text devices get one three-field
               // string: nullChar, all texts each followed by the device separator, nullChar, the
               // prefix (empty when null) and a final nullChar, sent with the user's missed-call
               // alert. Texts A and B give nullChar A sep B sep nullChar prefix nullChar.
               if (!notificationTexts.isEmpty())
               {
                  String preText = appSettings.getCallMissedTextPrefix();
                  Intent improvedService = new Intent(this, MiBandIntentService.class);
                  String[] textArray;
                  if (!deviceModel.isSupportIconText())
                  {
                     textArray = new String[notificationTexts.size()];
                     for (int i = 0, notificationTextsSize = notificationTexts.size(); i < notificationTextsSize; i++)
                     {
                        textArray[i] = preText + notificationTexts.get(i);
                     }
                     improvedService.setAction(AlertAction.ALERT_MESSAGE_TEXT.toString());
                  }
                  else
                  {
                     String allInOne = DeviceModel.nullChar;
                     for (int i = 0, notificationTextsSize = notificationTexts.size(); i < notificationTextsSize; i++)
                     {
                        allInOne = allInOne + notificationTexts.get(i) + deviceModel.SEPARATOR_NEW_LINE;
                     }
                     textArray = new String[]{allInOne + DeviceModel.nullChar + (preText == null ? "" : preText) +
                                              DeviceModel.nullChar};
                     improvedService.setAction(actionAlert);
                  }
                  improvedService.putExtra("hu.selronia.mibandage.extra.TEXT_ARRAY", textArray);
                  MiBandIntentService.start(this, improvedService);
               }

               if (!sentNotifications.isEmpty())
               {
                  // Counts are kept per NotificationGroupEntry, so packages that resolve to the same
                  // entry share one intent. groupEntryCounts counts packages and
                  // notificationCounts counts notifications. An entry used by two packages with 2
                  // and 1 notifications gets 2 and 3.
                  Map<NotificationGroupEntry, Integer> groupEntryCounts = new HashMap<>();
                  Map<NotificationGroupEntry, Integer> notificationCounts = new HashMap<>();
                  // Three text snapshots per group entry. boundaryAppTextsMap is taken after the
                  // entry's first notification and feeds ONCE. boundaryAlbumTextsMap is retaken at
                  // the first notification of each new package, so the last package seen decides
                  // it, and feeds BY_APP. appTextsMap keeps every text and feeds BY_NOTIFICATION.
                  Map<NotificationGroupEntry, List<String>> boundaryAppTextsMap = new HashMap<>();
                  Set<ExcludedApp> processedPackagesMap = new HashSet<>();
                  Map<NotificationGroupEntry, List<String>> boundaryAlbumTextsMap = new HashMap<>();
                  Map<NotificationGroupEntry, List<String>> appTextsMap = new HashMap<>();
                  Map<NotificationGroupEntry, List<String>> appNotificationIdsMap = new HashMap<>();
                  Map<NotificationGroupEntry, List<String>> appNotificationKeysMap;
                  // Keys are only collected when the device can use them; otherwise the keys map
                  // stays null, no keys are sent and notificationAlerts is not filled.
                  if (deviceModel.supportsNotificationKeys())
                  {
                     appNotificationKeysMap = new HashMap<>();
                  }
                  else
                  {
                     appNotificationKeysMap = null;
                  }

                  for (ExcludedApp notificationPackage : sentNotifications.keySet())
                  {
                     // ExcludedApp keys from the app's own branches resolve to the default
                     // entries under -1 and -2.
                     NotificationGroupEntry deviceNotificationKey = (NotificationGroupEntry) notificationsAppAlerts.get(notificationPackage.getGroupId());
                     Integer entryCount = groupEntryCounts.get(deviceNotificationKey);
                     groupEntryCounts.put(deviceNotificationKey, entryCount == null ? 1 : entryCount + 1);
                     int addCounter = sentNotifications.get(notificationPackage).size();
                     Integer currAdders = notificationCounts.get(deviceNotificationKey);
                     if (currAdders != null)
                     {
                        addCounter = currAdders + addCounter;
                     }
                     notificationCounts.put(deviceNotificationKey, addCounter);

                     // Devices without icon text: ALERT_MESSAGE_TEXT entries have their text cut
                     // into band-sized pieces, while other alerts only record ids and keys.
                     if (!deviceModel.isSupportIconText())
                     {
                        if (AlertAction.valueOf(deviceNotificationKey.getAlert()) == AlertAction.ALERT_MESSAGE_TEXT)
                        {
                           // The entry's prefix goes only in front of the first piece of each
                           // notification; preSignal is emptied after the first piece is added.
                           String prefixText = deviceNotificationKey.getPrefix() != null ? deviceNotificationKey.getPrefix() : "";
                           List<String> appTextList = appTextsMap.get(deviceNotificationKey);
                           List<String> appNotificationIdsList = appNotificationIdsMap.get(deviceNotificationKey);
                           List<String> appNotificationKeysList = appNotificationKeysMap != null
                                                                  ? appNotificationKeysMap.get(deviceNotificationKey) : null;
                           if (appTextList == null)
                           {
                              appTextList = new ArrayList<>();
                              appTextsMap.put(deviceNotificationKey, appTextList);
                           }
                           if (appNotificationIdsList == null)
                           {
                              appNotificationIdsList = new ArrayList<>();
                              appNotificationIdsMap.put(deviceNotificationKey, appNotificationIdsList);
                           }
                           if (appNotificationKeysMap != null && appNotificationKeysList == null)
                           {
                              appNotificationKeysList = new ArrayList<>();
                              appNotificationKeysMap.put(deviceNotificationKey, appNotificationKeysList);
                           }
                           ArrayList<NotificationEntry> notificationEntries = sentNotifications.get(notificationPackage);
                           for (int i = 0; i < notificationEntries.size(); i++)
                           {
                              NotificationEntry notificationEntry = notificationEntries.get(i);
                              // Splitting the stored text gives the title at index 0 and, when
                              // present, the content at index 1.
                              String[] textLines = notificationEntry.packageName.split("@%TEXT_SEPARATOR%@");
                              String preSignal = prefixText;
                              boolean isFirstFragmentPartNotification = false;
                              for (int o = 0; o < textLines.length; o++)
                              {
                                 String textLine = textLines[o];
                                 // Content pieces are cut only when the slice count is above 1;
                                 // the title at index 0 is never cut. With maxTextLength 10, a
                                 // 25-character content and slice count 2, the pieces are
                                 // characters 0 to 9 and 10 to 19, and the last 5 are dropped
                                 // because partCounter reaches 3. A slice count of 1 or less adds
                                 // the content whole.
                                 if (o > 0 && deviceNotificationKey.getTextContentSlice() > 1)
                                 {
                                    /* longer texts are split into parts of the maximal text length */
                                    int partCounter = 1;
                                    while (textLine.length() > 0 && partCounter <= deviceNotificationKey.getTextContentSlice())
                                    {
                                       if (textLine.length() > maxTextLength)
                                       {
                                          appTextList.add(preSignal + textLine.substring(0, maxTextLength));
                                          // Only the first piece of a notification carries its id
                                          // and later pieces add null, so appTextList, the ids
                                          // list and the keys list each grow by one per piece and
                                          // stay index-aligned.
                                          if (!isFirstFragmentPartNotification)
                                          {
                                             appNotificationIdsList.add(notificationEntry.notificationId);
                                             if (appNotificationKeysList != null)
                                             {
                                                appNotificationKeysList.add(notificationEntry.key);
                                             }
                                             isFirstFragmentPartNotification = true;
                                          }
                                          else
                                          {
                                             appNotificationIdsList.add(null);
                                             if (appNotificationKeysList != null)
                                             {
                                                appNotificationKeysList.add(notificationEntry.key);
                                             }
                                          }
                                          textLine = textLine.substring(maxTextLength);
                                       }
                                       else
                                       {
                                          appTextList.add(preSignal + textLine.substring(0, textLine.length()));
                                          if (!isFirstFragmentPartNotification)
                                          {
                                             appNotificationIdsList.add(notificationEntry.notificationId);
                                             if (appNotificationKeysList != null)
                                             {
                                                appNotificationKeysList.add(notificationEntry.key);
                                             }
                                             isFirstFragmentPartNotification = true;
                                          }
                                          else
                                          {
                                             appNotificationIdsList.add(null);
                                             if (appNotificationKeysList != null)
                                             {
                                                appNotificationKeysList.add(null);
                                             }
                                          }
                                          textLine = "";
                                       }
                                       partCounter++;
                                       preSignal = "";
                                    }
                                 }
                                 else if (!textLine.isEmpty())
                                 {
                                    // The title, and the content when it is not sliced, is added
                                    // whole; an empty part adds nothing and leaves the prefix for
                                    // the next part.
                                    appTextList.add(preSignal + textLine);
                                    if (!isFirstFragmentPartNotification)
                                    {
                                       appNotificationIdsList.add(notificationEntry.notificationId);
                                       if (appNotificationKeysList != null)
                                       {
                                          appNotificationKeysList.add(notificationEntry.key);
                                       }
                                       isFirstFragmentPartNotification = true;
                                    }
                                    else
                                    {
                                       appNotificationIdsList.add(null);
                                       if (appNotificationKeysList != null)
                                       {
                                          appNotificationKeysList.add(null);
                                       }
                                    }
                                    preSignal = "";
                                 }
                              }
                              if (!boundaryAppTextsMap.containsKey(deviceNotificationKey))
                              {
                                 boundaryAppTextsMap.put(deviceNotificationKey, new ArrayList<>(appTextList));
                              }
                              if (!processedPackagesMap.contains(notificationPackage))
                              {
                                 processedPackagesMap.add(notificationPackage);
                                 boundaryAlbumTextsMap.put(deviceNotificationKey, new ArrayList<>(appTextList));
                              }
                           }
                        }
                        else
                        {
                           // Other alerts on these devices send only ids and keys, one per
                           // notification, and no text array.
                           List<String> appNotificationIdsList = appNotificationIdsMap.get(deviceNotificationKey);
                           List<String> appNotificationKeysList = appNotificationKeysMap != null
                                                                  ? appNotificationKeysMap.get(deviceNotificationKey) : null;
                           if (appNotificationIdsList == null)
                           {
                              appNotificationIdsList = new ArrayList<>();
                              appNotificationIdsMap.put(deviceNotificationKey, appNotificationIdsList);
                           }
                           if (appNotificationKeysMap != null && appNotificationKeysList == null)
                           {
                              appNotificationKeysList = new ArrayList<>();
                              appNotificationKeysMap.put(deviceNotificationKey, appNotificationKeysList);
                           }
                           ArrayList<NotificationEntry> notificationEntries = sentNotifications.get(notificationPackage);
                           for (int i = 0; i < notificationEntries.size(); i++)
                           {
                              NotificationEntry notificationEntry = notificationEntries.get(i);
                              appNotificationIdsList.add(notificationEntry.notificationId);
                              if (appNotificationKeysList != null)
                              {
                                 appNotificationKeysList.add(notificationEntry.key);
                              }
                           }
                        }
                     }
                     else
                     {
                        // Icon-text devices format each notification once with buildMiBandText
                        // into the three-field layout; there is no slicing, and the texts, ids and
                        // keys lists grow by one per notification.
                        List<String> appTextList = appTextsMap.get(deviceNotificationKey);
                        List<String> appNotificationIdsList = appNotificationIdsMap.get(deviceNotificationKey);
                        List<String> appNotificationKeysList = appNotificationKeysMap != null
                                                               ? appNotificationKeysMap.get(deviceNotificationKey) : null;
                        if (appTextList == null)
                        {
                           appTextList = new ArrayList<>();
                           appTextsMap.put(deviceNotificationKey, appTextList);
                        }
                        if (appNotificationIdsList == null)
                        {
                           appNotificationIdsList = new ArrayList<>();
                           appNotificationIdsMap.put(deviceNotificationKey, appNotificationIdsList);
                        }
                        if (appNotificationKeysMap != null && appNotificationKeysList == null)
                        {
                           appNotificationKeysList = new ArrayList<>();
                           appNotificationKeysMap.put(deviceNotificationKey, appNotificationKeysList);
                        }
                        ArrayList<NotificationEntry> notificationEntries = sentNotifications.get(notificationPackage);
                        for (int i = 0; i < notificationEntries.size(); i++)
                        {
                           NotificationEntry notificationEntry = notificationEntries.get(i);
                           String[] textLines = notificationEntry.packageName.split("@%TEXT_SEPARATOR%@");
                           appTextList.add(buildMiBandText(this, deviceModel, textLines, deviceNotificationKey, notificationPackage));
                           appNotificationIdsList.add(notificationEntry.notificationId);
                           if (appNotificationKeysList != null)
                           {
                              appNotificationKeysList.add(notificationEntry.key);
                           }
                           if (!boundaryAppTextsMap.containsKey(deviceNotificationKey))
                           {
                              boundaryAppTextsMap.put(deviceNotificationKey, new ArrayList<>(appTextList));
                           }
                           if (!processedPackagesMap.contains(notificationPackage))
                           {
                              processedPackagesMap.add(notificationPackage);
                              boundaryAlbumTextsMap.put(deviceNotificationKey, new ArrayList<>(appTextList));
                           }
                        }
                     }
                  }

                  // One intent per group entry: its action is the entry's alert, the entry itself
                  // is attached as an extra, and ids and keys follow when present. Each key is
                  // mapped to the entry in notificationAlerts, which onNotificationRemoved and
                  // HAVE_NOTIF_CLEAR use to decide whether to remove the notification on the band
                  // or on the phone.
                  for (NotificationGroupEntry deviceNotification1 : groupEntryCounts.keySet())
                  {
                     Intent improvedService = new Intent(this, MiBandIntentService.class);
                     AlertAction alertActionEnum = AlertAction.valueOf(deviceNotification1.getAlert());
                     improvedService.setAction(alertActionEnum.name());
                     improvedService.putExtra("hu.selronia.mibandage.extra.NOTIFICATION_GROUP_ENTRY", deviceNotification1);
                     List<String> ids = appNotificationIdsMap.get(deviceNotification1);
                     if (ids != null && !ids.isEmpty())
                     {
                        improvedService.putExtra("hu.selronia.mibandage.extra.NOTIFICATION_IDS", ids.toArray(new String[ids.size()]));
                     }
                     List<String> keys;
                     if (appNotificationKeysMap != null && (keys = appNotificationKeysMap.get(deviceNotification1)) != null &&
                         !keys.isEmpty())
                     {
                        improvedService.putExtra("hu.selronia.mibandage.extra.NOTIFICATION_KEYS", keys.toArray(new String[keys.size()]));
                        for (String key : keys)
                        {
                           notificationAlerts.put(key, deviceNotification1);
                        }
                     }
                     // ONCE sends a count of 1 with the first notification's texts, BY_APP the
                     // number of packages with the last package snapshot, and BY_NOTIFICATION the
                     // number of notifications with every text. With two packages holding 2 and 1
                     // notifications that is 1, 2 and 3. ALERT_VIBRATE_DEFINED sends its vibration
                     // pattern instead, and texts go only to ALERT_MESSAGE_TEXT or to icon-text
                     // devices.
                     switch (deviceNotification1.getCounter())
                     {
                        case ONCE:
                           improvedService.putExtra("hu.selronia.mibandage.extra.NOTIFICATION_COUNTER", 1);
                           if (alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED)
                           {
                              improvedService.putExtra("hu.selronia.mibandage.extra.VIBRATE_DEFINED_VALUE",
                                                       new int[]{deviceNotification1.getVibrationIntensity(), deviceNotification1.getVibrationPause(),
                                                                 deviceNotification1.getVibrationTimes()});
                           }
                           else if ((alertActionEnum == AlertAction.ALERT_MESSAGE_TEXT || deviceModel.isSupportIconText()) &&
                                    boundaryAppTextsMap.get(deviceNotification1) != null)
                           {
                              improvedService.putExtra("hu.selronia.mibandage.extra.TEXT_ARRAY",
                                                       boundaryAppTextsMap.get(deviceNotification1).toArray(new String[0]));
                           }
                           break;
                        case BY_APP:
                           improvedService.putExtra("hu.selronia.mibandage.extra.NOTIFICATION_COUNTER",
                                                    (Serializable) groupEntryCounts.get(deviceNotification1));
                           if (alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED)
                           {
                              improvedService.putExtra("hu.selronia.mibandage.extra.VIBRATE_DEFINED_VALUE",
                                                       new int[]{deviceNotification1.getVibrationIntensity(), deviceNotification1.getVibrationPause(),
                                                                 deviceNotification1.getVibrationTimes()});
                           }
                           else if ((alertActionEnum == AlertAction.ALERT_MESSAGE_TEXT || deviceModel.isSupportIconText()) &&
                                    boundaryAlbumTextsMap.get(deviceNotification1) != null)
                           {
                              improvedService.putExtra("hu.selronia.mibandage.extra.TEXT_ARRAY",
                                                       boundaryAlbumTextsMap.get(deviceNotification1).toArray(new String[0]));
                           }
                           break;
                        case BY_NOTIFICATION:
                           improvedService.putExtra("hu.selronia.mibandage.extra.NOTIFICATION_COUNTER",
                                                    (Serializable) notificationCounts.get(deviceNotification1));
                           if (alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED)
                           {
                              improvedService.putExtra("hu.selronia.mibandage.extra.VIBRATE_DEFINED_VALUE",
                                                       new int[]{deviceNotification1.getVibrationIntensity(), deviceNotification1.getVibrationPause(),
                                                                 deviceNotification1.getVibrationTimes()});
                           }
                           else if ((alertActionEnum == AlertAction.ALERT_MESSAGE_TEXT || deviceModel.isSupportIconText()) &&
                                    appTextsMap.get(deviceNotification1) != null)
                           {
                              improvedService.putExtra("hu.selronia.mibandage.extra.TEXT_ARRAY",
                                                       appTextsMap.get(deviceNotification1).toArray(new String[0]));
                           }
                           break;
                        default:
                           break;
                     }
                     // An entry's pre-signal is sent only if the entry asks for it, none was sent
                     // in this scan and more than 10000 ms have passed. lastAlertTime is set after
                     // the first entry's intent, so later entries in the same loop fail the time
                     // test.
                     if (deviceNotification1.isPreSignal() && !preSignalSent && appSettingsHaveNotifPreSignal &&
                         currentTime - lastAlertTime > 10000L)
                     {
                        Intent preSignalIntent = new Intent(this, MiBandIntentService.class);
                        preSignalIntent.putExtra("hu.selronia.mibandage.extra.NOTIFICATION_COUNTER", 1);
                        preSignalIntent.setAction(preSignalAction);
                        if (AlertAction.ALERT_VIBRATE_DEFINED == AlertAction.valueOf(preSignalAction))
                        {
                           preSignalIntent.putExtra("hu.selronia.mibandage.extra.VIBRATE_DEFINED_VALUE",
                                                    new int[]{appSettings.getConnectedHaveNotifPreSignalVibrationIntensity(), appSettings.getConnectedHaveNotifPreSignalVibrationPause(),
                                                              appSettings.getConnectedHaveNotifPreSignalVibrationTimes()});
                        }
                        MiBandIntentService.start(this, preSignalIntent);
                        preSignalSent = true;
                     }
                     // The pre-vibration intent is started before the main alert, with the entry's
                     // own pre-vibration values.
                     if (deviceNotification1.isPreVibration())
                     {
                        Intent postSignalIntent = new Intent(this, MiBandIntentService.class);
                        postSignalIntent.setAction(AlertAction.ALERT_VIBRATE_DEFINED.toString());
                        postSignalIntent.putExtra("hu.selronia.mibandage.extra.VIBRATE_DEFINED_VALUE",
                                                  new int[]{deviceNotification1.getPreVibrationIntensity(), deviceNotification1.getPreVibrationPause(),
                                                            deviceNotification1.getPreVibrationTimes()});
                        MiBandIntentService.start(this, postSignalIntent);
                     }
                     // For text alerts the entry's pre-alert action is started before the text
                     // intent.
                     if (alertActionEnum == AlertAction.ALERT_MESSAGE_TEXT && deviceNotification1.getPreAlert() != null)
                     {
                        Intent afterAlertIntent = new Intent(this, MiBandIntentService.class);
                        afterAlertIntent.setAction(AlertAction.valueOf(deviceNotification1.getPreAlert()).name());
                        MiBandIntentService.start(this, afterAlertIntent);
                     }
                     this.lastAlertTime = currentTime;
                     MiBandIntentService.start(this, improvedService);
                     // At most one wake lock per scan, whether the global setting or an entry
                     // asked for it.
                     if (!wakeLockAcquired && deviceNotification1.isWakelock())
                     {
                        acquireWakeLock();
                        wakeLockAcquired = true;
                     }
                  }
                  groupEntryCounts.clear();
                  notificationCounts.clear();
                  boundaryAppTextsMap.clear();
                  processedPackagesMap.clear();
                  boundaryAlbumTextsMap.clear();
                  appTextsMap.clear();
                  appNotificationIdsMap.clear();
                  if (appNotificationKeysMap != null)
                  {
                     appNotificationKeysMap.clear();
                  }
               }

               // Ten seconds after any alert, HAVE_NOTIF_REMINDER_ALARM_ON goes through
               // startServiceCompat to arm the repeating reminder, which then checks whether
               // relevant notifications remain.
               new Handler(getApplicationContext().getMainLooper()).postDelayed(new Runnable()
               {
                  @Override
                  public final void run()
                  {
                     Intent alarmIntent = new Intent(MiBandageApp.getInstance(), AndroidNotificationListenerService.class);
                     alarmIntent.setAction("hu.selronia.mibandage.action.HAVE_NOTIF_REMINDER_ALARM_ON");
                     AndroidNotificationListenerService.startServiceCompat(MiBandageApp.getInstance(), alarmIntent, false);
                  }
               }, 10000L);
            }
            else
            {
               // Nothing to report. On a connect event, an optional wake lock and a defined
               // vibration from the no-notification settings follow; in every case the reminder
               // alarm is switched off five seconds later when no relevant notification is active.
               if ("android.bluetooth.device.action.ACL_CONNECTED".equals(action))
               {
                  if (appSettingsNoNotifWakeLock)
                  {
                     acquireWakeLock();
                  }
                  if (appSettingsNoNotif)
                  {
                     Intent improvedService = new Intent(this, MiBandIntentService.class);
                     improvedService.setAction(AlertAction.ALERT_VIBRATE_DEFINED.toString());
                     improvedService.putExtra("hu.selronia.mibandage.extra.VIBRATE_DEFINED_VALUE",
                                              new int[]{appSettings.getConnectedNoNotifVibrationIntensity(), appSettings.getConnectedNoNotifVibrationPause(),
                                                        appSettings.getConnectedNoNotifVibrationTimes()});
                     MiBandIntentService.start(this, improvedService);
                  }
               }
               try
               {
                  if (!hasNotifiableActiveNotification())
                  {
                     new Handler(getApplicationContext().getMainLooper()).postDelayed(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           Intent alarmIntent = new Intent(MiBandageApp.getInstance(), AndroidNotificationListenerService.class);
                           alarmIntent.setAction("hu.selronia.mibandage.action.HAVE_NOTIF_REMINDER_ALARM_OFF");
                           AndroidNotificationListenerService.startServiceCompat(MiBandageApp.getInstance(), alarmIntent, false);
                        }
                     }, 5000L);
                  }
               }
               catch (RuntimeException ignored)
               {
               }
            }
            // notificationsAppAlerts holds the synthetic -1 and -2 entries as well, so they are
            // rebuilt on every scan.
            notificationsAppAlerts.clear();
            notificationPackages.clear();
            notificationsInNotification.clear();
            alertActionIntegerMap.clear();
            notificationTexts.clear();
            alertVectorsHaveNotif.clear();
            sentNotifications.clear();
            actualNotifications.clear();
            // After a repeat scan, the touch-repeat setting clears every clearable notification,
            // which makes the system call onNotificationRemoved for each one.
            if (action.equals("hu.selronia.mibandage.action.HAVE_NOTIF_REPEAT") && appSettings.getTouchRepeatNotifClearAll())
            {
               cancelAllNotifications();
            }
            return;
         }
         // Tags and repeat counters are reset before cancelling, so notifications posted
         // afterwards are treated as new. bandIds and notificationAlerts are pruned one by one as
         // onNotificationRemoved runs for each cancelled notification.
         case "hu.selronia.mibandage.action.HAVE_NOTIF_CLEAR_ALL":
            activeNotificationKeys.clear();
            notificationCounters.clear();
            try
            {
               cancelAllNotifications();
               return;
            }
            catch (Exception e)
            {
               Log.e("MiBandage", "NLShandleIntent().ACTION_CONNECTED_HAVE_NOTIF_CLEAR_ALL", e);
               // Posting to the main looper lets the toast be shown from whatever thread
               // handleNotificationIntent runs on. The resource is chosen by whether the API level
               // is below 22.
               new Handler(getApplicationContext().getMainLooper()).post(new Runnable()
               {
                  @Override
                  public final void run()
                  {
                     int resourceId = Build.VERSION.SDK_INT < 22 ? 2131820795 : 2131820794;
                     Toast.makeText(AndroidNotificationListenerService.this.getApplicationContext(),
                                    AndroidNotificationListenerService.this.getString(resourceId), Toast.LENGTH_LONG).show();
                  }
               });
               return;
            }
         case "hu.selronia.mibandage.action.HAVE_NOTIF_CLEAR":
         {
            // The band reports the cleared notification as a byte array whose first byte is the id
            // getBandId gave out; the reverse lookup scans bandIds for that value. For example,
            // bandIds of k1 to 3 and k2 to 4 with a first byte of 4 selects k2. A null array
            // leaves through break; an empty one throws inside the try and shows the toast.
            byte[] band = intent.getByteArrayExtra("hu.selronia.mibandage.extra.HAVE_NOTIF_CLEAR_ID");
            if (band != null)
            {
               try
               {
                  byte interestingBand = band[0];
                  Map.Entry<String, Integer> bandIdEntry = null;
                  for (Map.Entry<String, Integer> sbnIntegerEntry : bandIds.entrySet())
                  {
                     if (sbnIntegerEntry.getValue().intValue() == interestingBand)
                     {
                        bandIdEntry = sbnIntegerEntry;
                        break;
                     }
                  }
                  if (bandIdEntry == null)
                  {
                     return;
                  }
                  NotificationGroupEntry deviceNotification = null;
                  for (Map.Entry<String, NotificationGroupEntry> alert : notificationAlerts.entrySet())
                  {
                     if (alert.getKey().equals(bandIdEntry.getKey()))
                     {
                        deviceNotification = alert.getValue();
                        break;
                     }
                  }
                  // The phone notification is cancelled by key (API 21 and later) only for entries
                  // marked for removal; the key's mappings are dropped in either case.
                  if (deviceNotification != null && deviceNotification.isRemoveDevice())
                  {
                     new StringBuilder("NLS.clearNotificationKey() key:").append(bandIdEntry.getKey())
                           .append(" miBandId: ").append(bandIdEntry.getValue()).append(", entry: ")
                           .append(deviceNotification);
                     if (Build.VERSION.SDK_INT >= 21)
                     {
                        cancelNotification(bandIdEntry.getKey());
                     }
                  }
                  bandIds.remove(bandIdEntry.getKey());
                  notificationAlerts.remove(bandIdEntry.getKey());
                  return;
               }
               catch (Exception e)
               {
                  Log.e("MiBandage", "NLS.handleIntent().ACTION_CONNECTED_HAVE_NOTIF_CLEAR", e);
                  new Handler(getApplicationContext().getMainLooper()).post(new Runnable()
                  {
                     @Override
                     public final void run()
                     {
                        int resourceId = Build.VERSION.SDK_INT < 22 ? 2131820795 : 2131820794;
                        Toast.makeText(AndroidNotificationListenerService.this.getApplicationContext(),
                                       AndroidNotificationListenerService.this.getString(resourceId), Toast.LENGTH_LONG).show();
                     }
                  });
                  return;
               }
            }
            break;
         }
         // Replies through the caller's PendingIntent with the current binding state; a missing
         // extra or a cancelled PendingIntent throws, is logged and sends nothing.
         case "hu.selronia.mibandage.action.CHECK_NOTIFICATION_LISTENER_SERVICE":
            try
            {
               PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("hu.selronia.mibandage.extra.PENDING_INTENT");
               Intent clientReplyIntent = new Intent();
               clientReplyIntent.putExtra("hu.selronia.mibandage.extra.NOTIFICATION_ACCESS_ENABLED", listenerConnected);
               pendingIntent.send(this, 0, clientReplyIntent);
               return;
            }
            catch (Exception e)
            {
               Log.e("MiBandage", "handleIntent() ", e);
               return;
            }
         // Replies with the distinct package names of the active notifications, leaving out four
         // system packages; ArraySet removes duplicates. When the listener is not bound nothing is
         // sent and break ends the case.
         case "hu.selronia.mibandage.action.ACTION_GET_ACTIVE_NOTIFICATIONS":
            if (listenerConnected)
            {
               try
               {
                  PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("hu.selronia.mibandage.extra.PENDING_INTENT");
                  StatusBarNotification[] activeNotifications = getActiveNotifications();
                  if (activeNotifications != null)
                  {
                     Intent clientReplyIntent = new Intent();
                     ArraySet<String> packageSet = new ArraySet<>();
                     for (StatusBarNotification sbn : activeNotifications)
                     {
                        String pkg = sbn.getPackageName();
                        if (!pkg.equals("android") && !pkg.equals("com.google.android.googlequicksearchbox") &&
                            !pkg.equals("com.android.systemui") && !pkg.equals("com.android.providers.contacts"))
                        {
                           packageSet.add(pkg);
                        }
                     }
                     clientReplyIntent.putExtra("hu.selronia.mibandage.extra.ACTIVE_NOTIFICATIONS",
                                                (String[]) packageSet.toArray(new String[packageSet.size()]));
                     pendingIntent.send(this, 0, clientReplyIntent);
                  }
                  return;
               }
               catch (Exception e)
               {
                  Log.e("MiBandage", "handleIntent: ", e);
                  return;
               }
            }
            break;
         // With the listener bound, the band connected and a relevant notification active, the
         // reminder PendingIntent is rescheduled as an inexact repeating RTC_WAKEUP alarm. An
         // interval setting of 5 gives 5 times 60000, that is 300000 ms, for both the first delay
         // and the period. Without a relevant notification HAVE_NOTIF_REMINDER_ALARM_OFF is sent
         // instead, and without a binding a rebind is requested.
         case "hu.selronia.mibandage.action.HAVE_NOTIF_REMINDER_ALARM_ON":
            if (listenerConnected)
            {
               if (MiBandageApp.getSettings().getConnected())
               {
                  try
                  {
                     if (hasNotifiableActiveNotification())
                     {
                        long reminderMinutes = Long.parseLong(MiBandageApp.getSettings().getConnectedHaveNotifInterval());
                        AlarmManager alarmManager = (AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE);
                        PendingIntent alarmPendingIntent = DeviceIntentService.getReminderPendingIntent(this);
                        long reminderAlarmInterval = reminderMinutes * 60000L;
                        alarmManager.cancel(alarmPendingIntent);
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                                                         System.currentTimeMillis() + reminderAlarmInterval,
                                                         reminderAlarmInterval, alarmPendingIntent);
                        return;
                     }
                     Intent alarmIntent = new Intent(MiBandageApp.getInstance(), AndroidNotificationListenerService.class);
                     alarmIntent.setAction("hu.selronia.mibandage.action.HAVE_NOTIF_REMINDER_ALARM_OFF");
                     startServiceCompat(getApplicationContext(), alarmIntent, false);
                  }
                  catch (RuntimeException ignored)
                  {
                  }
                  return;
               }
               // Band not connected: nothing is scheduled or cancelled.
               break;
            }
            rebindNotificationListener(getApplicationContext());
            return;
         // Cancelling matches the PendingIntent that DeviceIntentService returns, the same one
         // ALARM_ON schedules, so the repeating reminder stops.
         case "hu.selronia.mibandage.action.HAVE_NOTIF_REMINDER_ALARM_OFF":
         {
            PendingIntent alarmPendingIntent = DeviceIntentService.getReminderPendingIntent(this);
            ((AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE)).cancel(alarmPendingIntent);
            return;
         }
         // Keeps ForegroundService in line with the foreground setting, and asks for a rebind
         // first when the listener is not bound.
         case "hu.selronia.mibandage.action.ONGOING_NOTIFICATION_UPDATE":
         case "hu.selronia.mibandage.action.READ_BATTERY_AND_TRACKER_RESULT":
            if (!listenerConnected)
            {
               rebindNotificationListener(getApplicationContext());
            }
            if (MiBandageApp.getSettings().getForegroundServiceNls())
            {
               ForegroundService.startServiceCompat(this, null);
               return;
            }
            ForegroundService.stopServiceCompat(this);
            return;
         // Reapplies theme and locale, then refreshes the foreground service's notification when
         // that service is running.
         case "hu.selronia.mibandage.action.ACTION_UPDATE_THEME_LANGUAGE":
            reapplySettings();
            if (ForegroundService.getInstance() != null)
            {
               ForegroundService.refreshService();
            }
            break;
         default:
            break;
      }
   }

    /** The notification cooldown time. */
    private static final long NOTIFICATION_COOLDOWN_MILLISECONDS = 4000L; // 4 seconds

    /**
     * If there is an active notification.
     *
     * @return Whether there's a relevant active notification.
     */
    private boolean hasNotifiableActiveNotification() {
        // Returns true at the first relevant notification. Any failure while reading the list
        // counts as none, and an unbound listener always gives false.
        if (listenerConnected) {
            try {
                final StatusBarNotification[] sbns = getActiveNotifications();
                if (sbns != null) {
                    for (StatusBarNotification sbn : sbns) {
                        if (isRelevantNotification(sbn, sbn.getPackageName())) {
                            return true;
                        }
                    }
                }
            } catch (Exception ignored) {
                // Any failure while reading active notifications counts as none.
            }
        }

        return false;
    }

    /**
     * Check if notification is relevant.
     *
     * @param sbn the notification status bar notification
     * @param packageName the package name of the notification
     * @return if notification is relevant
     */
    private boolean isRelevantNotification(final StatusBarNotification sbn, final String packageName) {
        // Relevant means one of three cases: a telecom missed call; a dialer missed call that is
        // not a group summary; or a notification of a specific user outside the excluded system
        // packages, with ongoing ones allowed only by the ongoing setting and the app's own
        // foreground notification (id 9999) left out. For example, an ongoing download
        // notification is never relevant, and an ongoing notification of another app is relevant
        // only with the ongoing preference on.
        final String androidPackage = "com.android.server.telecom";

        final String category = Build.VERSION.SDK_INT >= 21 ? sbn.getNotification().category : null;
        final String group = Build.VERSION.SDK_INT >= 20 ? sbn.getNotification().getGroup() : null;

        // Telecom package: only missed calls
        return (packageName.equals(androidPackage) && "missed_call".equals(sbn.getTag())) ||
                // Dialer apps: only missed calls that are not group summaries
                ((packageName.equals("com.android.dialer") || packageName.equals("com.google.android.dialer")) &&
                        ((sbn.getTag() != null && sbn.getTag().contains("MissedCall")) || (group != null && group.contains("MissedCall"))) &&
                        (sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == 0
                ) ||
                // Other notifications of a specific user, except the excluded packages and ongoing ones
                // that the ongoing setting does not allow
                (sbn.getUserId() != -1 &&
                        !packageName.equals(androidPackage) && !packageName.equals("com.android.dialer") && !packageName.equals("com.google.android.dialer") &&
                        !packageName.equals("com.android.providers.downloads") && !packageName.equals("com.android.deskclock") &&
                        !packageName.equals("android") &&
                        (!packageName.equals("com.android.vending") ||
                                // Ignore store progress notifications
                                (packageName.equals("com.android.vending") && !sbn.isOngoing() && !Notification.CATEGORY_PROGRESS.equals(category))) &&
                        !packageName.equals("com.google.android.googlequicksearchbox") &&
                        (!packageName.equals("com.xiaomi.hm.health") ||
                                (packageName.equals("com.xiaomi.hm.health") && !sbn.isOngoing())) &&
                        !packageName.equals("com.android.systemui") && !packageName.equals("com.android.providers.contacts") &&
                        !packageName.equals("com.miui.home") && !packageName.equals("com.miui.securitycenter") &&
                        !packageName.equals("com.xiaomi.joyose") &&
                        (!sbn.isOngoing() || isOngoingAllowed())
                        // Own notification with ID 9999 is not relevant
                        && (!packageName.equals(this.getPackageName()) ||
                        (packageName.equals(this.getPackageName()) && sbn.getId() != 9999)
                )
                );
    }

    /**
     * Missing settings or a missing preference key count as not allowed.
     */
    private static boolean isOngoingAllowed() {
        final MiBandPreferences settings = MiBandageApp.getSettings();
        if (settings == null) {
            return false;
        }
        final Boolean ongoing = settings.getNotifPrefs().get("pref_connected_have_notif_ongoing");
        return ongoing != null && ongoing;
    }

    /**
     * If the package cooldown has elapsed; records the current time for the package.
     *
     * @param packageName The package name to check for if cooldown has elapsed.
     * @return Returns if cooldown has elapsed.
     */
    private boolean isPackageCooldownElapsed(final String packageName) {
        // Records the current time on every call, even when it returns false. Calls at 10000,
        // 12000 and 15000 ms give true (0 plus 4000 is at most 10000), then false (14000 is later
        // than 12000), then false again (16000 is later than 15000), because each call pushes the
        // window forward.
        final Long lastNotificationByPackage = this.lastNotificationTimes.get(packageName);
        final long lastNotification = lastNotificationByPackage != null ? lastNotificationByPackage : 0L;
        final long now = System.currentTimeMillis();
        this.lastNotificationTimes.put(packageName, now);
        return (lastNotification + NOTIFICATION_COOLDOWN_MILLISECONDS) <= now;
    }

    /**
     * If the notification ID cooldown has elapsed; records the current time for the ID.
     *
     * @param deviceNotification deviceNotification;
     * @return Returns if cooldown has elapsed.
     */
    private boolean isIdCooldownElapsed(final NotificationGroupEntry deviceNotification) {
        // Works like the package cooldown, but keyed by the group entry's id, so every package
        // sharing one ONCE entry shares one 4000 ms window.
        final Long lastNotificationById = this.lastNotifiedById.get(deviceNotification.getId());
        final long lastNotification = lastNotificationById != null ? lastNotificationById : 0L;
        final long now = System.currentTimeMillis();
        this.lastNotifiedById.put(deviceNotification.getId(), now);
        return (lastNotification + NOTIFICATION_COOLDOWN_MILLISECONDS) <= now;
    }

    /**
     * Get if the user is currently active (screen on and device unlocked).
     *
     * @param lastInteractive A known interactive status; if null, it is determined from the device.
     * @return True if the user is currently interacting with the device.
     */
    @SuppressWarnings("deprecation")
    private Boolean isUserActive(final Boolean lastInteractive) {
        // A known value is returned unchanged. Otherwise the user counts as active only with an
        // interactive screen (isScreenOn below API 20), no keyguard and, from API 22, no device
        // lock; a screen that is on at the lock screen gives false.
        Boolean isUserInteracting = lastInteractive;

        if (isUserInteracting == null) {
            final PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

            isUserInteracting = (Build.VERSION.SDK_INT >= 20 && pm.isInteractive()) || (Build.VERSION.SDK_INT < 20 && pm.isScreenOn());

            if (isUserInteracting) {
                final KeyguardManager keyguardManager =
                        (KeyguardManager) this.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
                final boolean keyboardLocked = keyguardManager.isKeyguardLocked();
                final boolean deviceLocked = Build.VERSION.SDK_INT >= 22 && keyguardManager.isDeviceLocked();
                isUserInteracting = !(keyboardLocked || deviceLocked);
            }
        }

        return isUserInteracting;
    }

    /**
     * Marks the listener connected as soon as the system binds and makes this the instance; the
     * dispatcher is created in onRebind and onListenerConnected.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        listenerConnected = true;
        if (this.preferences == null) {
            this.preferences = MiBandageApp.getPreferences(this);
        }
        instance = this;
        return super.onBind(intent);
    }

    /**
     * Returning true asks the system to call onRebind instead of onBind on the next bind.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        listenerConnected = false;
        instance = null;
        return true;
    }

    /**
     * Restores the same state as onListenerConnected for a rebind, including the dispatcher that
     * getNotificationHandler hands out.
     */
    @Override
    public void onRebind(final Intent intent) {
        instance = this;
        listenerConnected = true;
        if (this.preferences == null) {
            this.preferences = MiBandageApp.getPreferences(this);
        }
        if (this.intentServiceConnector == null) {
            this.intentServiceConnector = new IntentDispatcher(MiBandIntentService.class.getName());
        }
        super.onRebind(intent);
    }

    /**
     * getActiveNotifications and the cancel calls work only after this callback, so the flag set
     * here is what the scan checks.
     */
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        instance = this;
        listenerConnected = true;

        if (this.preferences == null) {
            this.preferences = MiBandageApp.getPreferences(this);
        }
        if (this.intentServiceConnector == null) {
            this.intentServiceConnector = new IntentDispatcher(MiBandIntentService.class.getName());
        }
    }

    /**
     * Clears the statics and asks for a rebind at once, which blocks this callback for about 200
     * ms in toggleNotificationListener.
     */
    @Override
    public void onListenerDisconnected() {
        instance = null;
        listenerConnected = false;
        super.onListenerDisconnected();
        rebindNotificationListener(this.getApplicationContext());
    }

    /**
     * Routes each posted notification. Clock alarms ring the band; recognised call shapes start or
     * stop call alerts and store answer and decline intents; pulse markers start continuous pulse;
     * other notifications trigger an immediate scan of only this notification. Each package's tag
     * set in activeNotificationKeys holds createSignature values and keeps one notification from
     * being handled twice while it stays posted; onNotificationRemoved empties the package's set.
     */
    @Override
    public final void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);

        MiBandPreferences settings = MiBandageApp.getSettings();

        if (sbn == null || settings == null) {
            return;
        }
        // With Bluetooth off only the clock alarm branches run; a device without an adapter counts
        // as enabled.
        BluetoothAdapter btAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        String packageName = sbn.getPackageName();

        final String notificationid = createSignature(sbn);

        // The verbose dump runs only with the log setting on and does not affect routing.
        boolean debugMode = settings.getLog();
        if (debugMode) {
            Log.i("MiBandage", "onNotificationPosted notificationid: " + notificationid);
            Log.i("MiBandage", "onNotificationPosted: " + sbn);
            Log.i("MiBandage", "onNotificationPosted packageName: " + sbn.getPackageName());
            Log.i("MiBandage", "onNotificationPosted getNotification: " + sbn.getNotification());
            Log.i("MiBandage", "onNotificationPosted tag: " + sbn.getTag() + " id: " + sbn.getId() + " ongoing: " + sbn.isOngoing() + " userId: " + sbn.getUserId());
            Log.i("MiBandage", "onNotificationPosted tickerText: " + sbn.getNotification().tickerText);
            Log.i("MiBandage", "onNotificationPosted isClearable: " + sbn.isClearable());
            Log.i("MiBandage", "onNotificationPosted flags: " + sbn.getNotification().flags);
            Log.i("MiBandage", "onNotificationPosted FLAG_GROUP_SUMMARY: " + (sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY));
            Log.i("MiBandage", "onNotificationPosted getPostTime: " + sbn.getPostTime());
            Log.i("MiBandage", "onNotificationPosted number: " + sbn.getNotification().number);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                Log.i("MiBandage", "onNotificationPosted group: " + sbn.getNotification().getGroup());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.i("MiBandage", "onNotificationPosted getGroupKey: " + sbn.getGroupKey());
                Log.i("MiBandage", "onNotificationPosted category: " + sbn.getNotification().category);
                Log.i("MiBandage", "onNotificationPosted getKey: " + sbn.getKey());
            }
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
               Log.i("MiBandage", "onNotificationPosted isGroup: " + sbn.isGroup());
            }
            if (sbn.getNotification().actions != null) {
                Log.i("MiBandage", "onNotificationPosted actions length: " + sbn.getNotification().actions.length);
                for (Notification.Action action : sbn.getNotification().actions) {
                    Log.i("MiBandage", "onNotificationPosted action: " + action.title);
                    Log.i("MiBandage", "onNotificationPosted action: " + action);
                }
            } else Log.i("MiBandage", "onNotificationPosted actions: null");

            Log.i("MiBandage", "onNotificationPosted: title: " + sbn.getNotification().extras.get(Notification.EXTRA_TITLE));
            Log.i("MiBandage", "onNotificationPosted: text: " + sbn.getNotification().extras.get(Notification.EXTRA_TEXT));
            Log.i("MiBandage", "onNotificationPosted: bigText: " + sbn.getNotification().extras.get(Notification.EXTRA_BIG_TEXT));

            CharSequence[] textLines = (CharSequence[]) sbn.getNotification().extras.get(Notification.EXTRA_TEXT_LINES);
            if (textLines != null) {
                for (CharSequence s : textLines) {
                    StringBuilder b = new StringBuilder("onNotificationPosted: textLines: ").append(s.toString());
                }
            }
            Parcelable[] messages = (Parcelable[]) sbn.getNotification().extras.get(Notification.EXTRA_MESSAGES);
            if (messages != null) {
                for (Parcelable s : messages) {
                    StringBuilder b = new StringBuilder("onNotificationPosted: messages: ").append(s.toString());
                }
            }
            for (String key : sbn.getNotification().extras.keySet()) {
                StringBuilder b = new StringBuilder("    extra value: ").append(sbn.getNotification().extras.get(key));

                if (key.equals("android.people")) {
                    b = new StringBuilder("android.people: ").append(Arrays.toString((String[]) sbn.getNotification().extras.get(key)));
                }
                if (key.equals("android.rebuild.applicationInfo")) {
                    b = new StringBuilder("android.rebuild.applicationInfo: ").append(((ApplicationInfo) sbn.getNotification().extras.get(key)).packageName);
                }
            }
        }
        String category = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            category = sbn.getNotification().category;
        }
        String group = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            group = sbn.getNotification().getGroup();
        }
        // immediate gates the immediate scans below; enableAlerts gates the three clock alarm
        // branches.
        boolean immediate = settings.getConnectedHaveNotifImmediate();
        boolean enableAlerts = settings.getTimeAlarmMiBandSignal();
        // Clock alarm branches: each tests its own alarm shape, then rings the band, optionally
        // switching Bluetooth on and waiting for a touch through TouchReceiver.
        if (enableAlerts && packageName.equals("com.sonyericsson.organizer") && sbn.getNotification().tickerText != null) {
            boolean shortVibration = settings.getTimeAlarmMiBandSignalAlarmOff();
            if (enableAlerts && sbn.isOngoing()) {
                alertMiBand(packageName, shortVibration, settings.getTimeAlarmMiBandSignalEnableBluetooth(), null);
            }
        } else if (enableAlerts && packageName.equals("com.sec.android.app.clockpackage")) {
            boolean shortVibration = settings.getTimeAlarmMiBandSignalAlarmOff();
            if (enableAlerts && "alarm".equals(category)) {
                alertMiBand(packageName, shortVibration, settings.getTimeAlarmMiBandSignalEnableBluetooth(), null);
            }
        } else if (enableAlerts && (packageName.equals("com.android.deskclock") || packageName.equals("com.google.android.deskclock"))) {
            boolean shortVibration = settings.getTimeAlarmMiBandSignalAlarmOff();
            // Recognised as ongoing with a non-negative id and either two actions or only the
            // lights default. Its actions are passed on, so a touch can fire the second action.
            if (sbn.isOngoing() && sbn.getId() >= 0 && (sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2 || sbn.getNotification().defaults == Notification.DEFAULT_LIGHTS)) {
                alertMiBand(packageName, shortVibration, settings.getTimeAlarmMiBandSignalEnableBluetooth(), sbn.getNotification().actions);
            }
        } else if ((btAdapter == null || btAdapter.isEnabled())
                && (sbn.getUserId() != -1 || packageName.equals("com.android.server.telecom") && "missed_call".equals(sbn.getTag()))) {
            // -1 is the "all users" id; only the telecom missed call notification is accepted from it
            boolean callEnabled = settings.getCall();
            // When getDndInTime is on and getDndCall is off, every call-start branch below returns
            // without alerting.
            boolean callFiltered = settings.getDndInTime();
            if (packageName.equals("com.viber.voip")) {
                // An incoming call: the signature is tagged so the later untagged end notification
                // is told apart, then ALERT_CALL_TEXT goes out with the title as caller text.
                // pref_incoming_call is written as the package, the title and the title again,
                // joined by a pipe.
                if (callEnabled && sbn.getTag() == null && "call".equals(category) && sbn.getNotification().actions == null) {
                    if (callFiltered && !settings.getDndCall()) {
                        return;
                    }
                    addTag(packageName, notificationid);
                    Intent intent = new Intent(this,
                            MiBandIntentService.class);
                    intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT.toString());
                    String extraTitle = "";
                    if (sbn.getNotification().extras != null) {
                        Object t = sbn.getNotification().extras.get(Notification.EXTRA_TITLE);
                        if (t != null) {
                            String tString = t.toString();
                            extraTitle = tString;
                            intent.putExtra("hu.selronia.mibandage.extra.TEXT",
                                    tString);
                        }
                    }
                    MiBandIntentService.start(this, intent);
                    preferences.edit().putString("pref_incoming_call", packageName + "|" + extraTitle + "|" + extraTitle).apply();
                    return;
                } else if (sbn.getTag() == null && category == null && sbn.getNotification().actions == null) { // call ended?
                    // A call-end notification is handled once per signature; a repeat with the
                    // same content returns here.
                    if (hasTag(packageName, notificationid))  {
                        return;
                    }
                    addTag(packageName, notificationid);
                    Intent intent = new Intent(this,
                            MiBandIntentService.class);
                    intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                    MiBandIntentService.start(this, intent);
                    return;
                } else if (immediate && !hasTag(packageName, notificationid) && (sbn.getTag() != null && ("message".equals(sbn.getTag()) || "missed_call".equals(sbn.getTag())) || "msg".equals(category))) {
                    addTag(packageName, notificationid);
                    Intent intent2 = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                    handleNotificationIntent(intent2, sbn);
                    return;
                }
            } else if (packageName.equals("jp.naver.line.android") || packageName.equals("com.linecorp.linelite")) {
                // An ongoing ungrouped notification with one action stops the call alert; one with
                // two or more actions starts it.
                if (callEnabled && group == null && sbn.isOngoing() && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 1) {
                    Intent intent = new Intent(this, MiBandIntentService.class);
                    intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                    MiBandIntentService.start(this, intent);
                    return;
                } else if (callEnabled && group == null && sbn.isOngoing() && sbn.getNotification().actions != null && sbn.getNotification().actions.length >= 2) {
                    if (callFiltered && !settings.getDndCall()) {
                        return;
                    }
                    if (packageName.equals("com.linecorp.linelite") && "msg".equals(category)) {
                        return;
                    }
                    if (!hasTag(packageName, notificationid)) {
                        addTag(packageName, notificationid);
                        Intent intent = new Intent(this,
                                MiBandIntentService.class);
                        intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT.toString());
                        String extraTitle = "";
                        if (sbn.getNotification().extras != null) {
                            Object t = sbn.getNotification().extras.get(Notification.EXTRA_TITLE);
                            if (t != null) {
                                String tString = t.toString();
                                extraTitle = tString;
                                intent.putExtra("hu.selronia.mibandage.extra.TEXT",
                                        tString);
                            }
                        }
                        MiBandIntentService.start(this, intent);
                        preferences.edit().putString("pref_incoming_call", packageName + "|" + extraTitle + "|" + extraTitle).apply();
                    }
                    // With three or more actions the third is stored as decline, otherwise the
                    // second; the first is always answer. DeviceIntentService.clearCallIntents
                    // empties these fields again when a call ends.
                    if (sbn.getNotification().actions.length > 2) {
                        DeviceIntentService.callDeclineIntent = sbn.getNotification().actions[2].actionIntent;
                    } else {
                        DeviceIntentService.callDeclineIntent = sbn.getNotification().actions[1].actionIntent;
                    }
                    DeviceIntentService.callAnswerIntent = sbn.getNotification().actions[0].actionIntent;
                    return;
                } else if (immediate && !hasTag(packageName, notificationid) && sbn.getId() != 16880000) {
                    addTag(packageName, notificationid);
                    Intent intent2 = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                    handleNotificationIntent(intent2, sbn);
                    return;
                }
            } else if (packageName.equals("com.facebook.orca")) {
                // An ongoing untagged notification without ticker text stops the call alert with
                // one action and starts it with two.
                if (category == null && sbn.getTag() == null && sbn.isOngoing() && sbn.getNotification().tickerText == null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 1) {
                    Intent intent = new Intent(this, MiBandIntentService.class);
                    intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                    MiBandIntentService.start(this, intent);
                    DeviceIntentService.clearCallIntents();
                    return;
                } else if (sbn.getTag() == null && sbn.isOngoing() && sbn.getNotification().tickerText == null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                    if (callFiltered && !settings.getDndCall()) {
                        return;
                    }
                    if (!hasTag(packageName, notificationid)) {
                        addTag(packageName, notificationid);
                        Intent intent = new Intent(this,
                                MiBandIntentService.class);
                        intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT.toString());
                        String extraTitle = "";
                        if (sbn.getNotification().extras != null) {
                            Object t = sbn.getNotification().extras.get(Notification.EXTRA_TITLE);
                            if (t != null) {
                                String tString = t.toString();
                                extraTitle = tString;
                                intent.putExtra("hu.selronia.mibandage.extra.TEXT",
                                        tString);
                            }
                        }
                        MiBandIntentService.start(this, intent);
                        preferences.edit().putString("pref_incoming_call", packageName + "|" + extraTitle + "|" + extraTitle).apply();
                    }
                    DeviceIntentService.callDeclineIntent = sbn.getNotification().actions[1].actionIntent;
                    DeviceIntentService.callAnswerIntent = sbn.getNotification().actions[0].actionIntent;
                    return;
                } else if (immediate && sbn.getNotification().priority >= 0 && !hasTag(packageName, notificationid)) {
                    addTag(packageName, notificationid);
                    Intent intent2 = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                    handleNotificationIntent(intent2, sbn);
                    return;
                }
            } else if (packageName.equals("com.whatsapp")) {
                // This exact shape is deliberately left without any action: the empty block skips
                // the later branches and the method ends.
                if ("call".equals(category) && sbn.getTag() == null && group == null && sbn.isOngoing() && sbn.getNotification().tickerText == null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 1) {
                    // ongoing call notification is ignored
                } else if (callEnabled && "call".equals(category) && group != null && "call_notification_group".equals(group) && sbn.isOngoing() && sbn.getNotification().tickerText == null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                    // The same call shape without ticker text returns silently; only the variant
                    // with ticker text starts the alert.
                    return;
                } else if (callEnabled && "call".equals(category) && group != null && "call_notification_group".equals(group) && sbn.isOngoing() && sbn.getNotification().tickerText != null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                    if (callFiltered && !settings.getDndCall()) {
                        return;
                    }
                    // hasTags instead of hasTag: any tracked notification of the package blocks a
                    // new call alert, so one call sends one alert even when its content and
                    // signature change.
                    if (!hasTags(packageName)) {
                        addTag(packageName, notificationid);
                        Intent intent = new Intent(this,
                                MiBandIntentService.class);
                        intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT.toString());
                        String extraTitle = "";
                        if (sbn.getNotification().extras != null) {
                            Object t = sbn.getNotification().extras.get(Notification.EXTRA_TITLE);
                            if (t != null) {
                                String tString = t.toString();
                                extraTitle = tString;
                                intent.putExtra("hu.selronia.mibandage.extra.TEXT",
                                        tString);
                            }
                        }
                        MiBandIntentService.start(this, intent);
                        preferences.edit().putString("pref_incoming_call", packageName + "|" + extraTitle + "|" + extraTitle).apply();
                    }
                    // For this package the first action is stored as decline and the second as
                    // answer, the reverse of the other packages.
                    DeviceIntentService.callDeclineIntent = sbn.getNotification().actions[0].actionIntent;
                    DeviceIntentService.callAnswerIntent = sbn.getNotification().actions[1].actionIntent;
                    return;
                } else if (immediate && sbn.getNotification().priority >= 0 && !hasTag(packageName, notificationid)) {
                    addTag(packageName, notificationid);
                    Intent intent2 = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                    handleNotificationIntent(intent2, sbn);
                    return;
                }
            } else if (packageName.equals("org.telegram.messenger")) {
                // A non-clearable ongoing notification with one action is dropped. The two-action
                // call shape starts the alert with the text extra as caller. Any other new
                // signature is scanned at once, without checking the immediate setting.
                if (sbn.isOngoing() && group == null && category == null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 1 && !sbn.isClearable()) {
                    return;
                } else if (callEnabled && sbn.isOngoing() && group == null && "call".equals(category) && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2 && !sbn.isClearable()) {
                    if (callFiltered && !settings.getDndCall()) {
                        return;
                    }
                    if (!hasTag(packageName, notificationid)) {
                        addTag(packageName, notificationid);
                        Intent intent = new Intent(this,
                                MiBandIntentService.class);
                        intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT.toString());
                        String extraText = "";
                        if (sbn.getNotification().extras != null) {
                            Object t = sbn.getNotification().extras.get(Notification.EXTRA_TEXT);
                            if (t != null) {
                                String tString = t.toString();
                                extraText = tString;
                                intent.putExtra("hu.selronia.mibandage.extra.TEXT",
                                        tString);
                            }
                        }
                        MiBandIntentService.start(this, intent);
                        preferences.edit().putString("pref_incoming_call", packageName + "|" + extraText + "|" + extraText).apply();
                    }
                    DeviceIntentService.callDeclineIntent = sbn.getNotification().actions[1].actionIntent;
                    DeviceIntentService.callAnswerIntent = sbn.getNotification().actions[0].actionIntent;
                    return;
                } else if (!hasTag(packageName, notificationid)) {
                    addTag(packageName, notificationid);
                    Intent intent2 = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                    handleNotificationIntent(intent2, sbn);
                    return;
                }
            } else if (packageName.equals("org.thunderdog.challegram")) {
                // Same rules as the previous package, including the scan without the immediate
                // check.
                if (sbn.isOngoing() && group == null && category == null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 1 && !sbn.isClearable()) {
                    return;
                } else if (callEnabled && sbn.isOngoing() && group == null && "call".equals(category) && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2 && !sbn.isClearable()) {
                    if (callFiltered && !settings.getDndCall()) {
                        return;
                    }
                    if (!hasTag(packageName, notificationid)) {
                        addTag(packageName, notificationid);
                        Intent intent = new Intent(this,
                                MiBandIntentService.class);
                        intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT.toString());
                        String extraText = "";
                        if (sbn.getNotification().extras != null) {
                            Object t = sbn.getNotification().extras.get(Notification.EXTRA_TEXT);
                            if (t != null) {
                                String tString = t.toString();
                                extraText = tString;
                                intent.putExtra("hu.selronia.mibandage.extra.TEXT",
                                        tString);
                            }
                        }
                        MiBandIntentService.start(this, intent);
                        preferences.edit().putString("pref_incoming_call", packageName + "|" + extraText + "|" + extraText).apply();
                    }
                    DeviceIntentService.callDeclineIntent = sbn.getNotification().actions[1].actionIntent;
                    DeviceIntentService.callAnswerIntent = sbn.getNotification().actions[0].actionIntent;
                    return;
                } else if (!hasTag(packageName, notificationid)) {
                    addTag(packageName, notificationid);
                    Intent intent2 = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                    handleNotificationIntent(intent2, sbn);
                    return;
                }
            } else if (packageName.equals("com.zing.zalo")) {
                // The outer test drops notifications that have none of the checked attributes, and
                // the bare ongoing call shape with no ticker and no actions.
                if ((sbn.isOngoing() || group != null || category != null || sbn.getNotification().tickerText != null || sbn.getNotification().actions != null)
                        && (!sbn.isOngoing() || group != null || !"call".equals(category) || sbn.getNotification().tickerText != null || sbn.getNotification().actions != null)) {
                    // An ongoing one-action call stops the alert only when an answer intent is
                    // stored, that is after a call alert was started.
                    if (sbn.isOngoing() && "call".equals(category) && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 1) {
                        if (DeviceIntentService.callAnswerIntent != null) {
                            Intent intent = new Intent(this, MiBandIntentService.class);
                            intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                            MiBandIntentService.start(this, intent);
                            DeviceIntentService.clearCallIntents();
                            return;
                        }
                    } else if (callEnabled && sbn.isOngoing() && group == null && "call".equals(category) && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                        if (callFiltered && !settings.getDndCall()) {
                            return;
                        }
                        if (!hasTags(packageName)) {
                            addTag(packageName, notificationid);
                            Intent intent = new Intent(this,
                                    MiBandIntentService.class);
                            intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT.toString());
                            String extraTitle = "";
                            if (sbn.getNotification().extras != null) {
                                Object t = sbn.getNotification().extras.get(Notification.EXTRA_TITLE);
                                if (t != null) {
                                    String tString = t.toString();
                                    extraTitle = tString;
                                    intent.putExtra("hu.selronia.mibandage.extra.TEXT",
                                            tString);
                                }
                            }
                            MiBandIntentService.start(this, intent);
                            preferences.edit().putString("pref_incoming_call", packageName + "|" + extraTitle + "|" + extraTitle).apply();
                        }
                        DeviceIntentService.callDeclineIntent = sbn.getNotification().actions[1].actionIntent;
                        DeviceIntentService.callAnswerIntent = sbn.getNotification().actions[0].actionIntent;
                        return;
                    } else if (!hasTag(packageName, notificationid)) {
                        addTag(packageName, notificationid);
                        Intent intent2 = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                        handleNotificationIntent(intent2, sbn);
                        return;
                    }
                }
            } else if (packageName.equals("com.google.android.talk")) {
                // A non-clearable notification with one action and no category or group is
                // dropped; the two-action call shape with ticker text starts the alert.
                if (category == null && group == null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 1 && !sbn.isClearable()) {
                    return;
                } else if (callEnabled && "call".equals(category) && sbn.getNotification().tickerText != null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                    if (callFiltered && !settings.getDndCall()) {
                        return;
                    }
                    if (!hasTag(packageName, notificationid)) {
                        addTag(packageName, notificationid);
                        Intent intent = new Intent(this,
                                MiBandIntentService.class);
                        intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT.toString());
                        String extraTitle = "";
                        if (sbn.getNotification().extras != null) {
                            Object t = sbn.getNotification().extras.get(Notification.EXTRA_TITLE);
                            if (t != null) {
                                String tString = t.toString();
                                extraTitle = tString;
                                intent.putExtra("hu.selronia.mibandage.extra.TEXT",
                                        tString);
                            }
                        }
                        MiBandIntentService.start(this, intent);
                        preferences.edit().putString("pref_incoming_call", packageName + "|" + extraTitle + "|" + extraTitle).apply();
                    }
                    DeviceIntentService.callDeclineIntent = sbn.getNotification().actions[1].actionIntent;
                    DeviceIntentService.callAnswerIntent = sbn.getNotification().actions[0].actionIntent;
                    return;
                } else if (immediate && !hasTag(packageName, notificationid)) {
                    addTag(packageName, notificationid);
                    Intent intent2 = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                    handleNotificationIntent(intent2, sbn);
                    return;
                }
            } else if (packageName.equals("com.google.android.apps.tachyon")) {
                // A non-clearable ongoing notification with one action stops the alert and clears
                // the call intents; an ongoing ungrouped one with two actions starts it.
                if (sbn.isOngoing() && !sbn.isClearable() && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 1) {
                    Intent intent = new Intent(this, MiBandIntentService.class);
                    intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                    MiBandIntentService.start(this, intent);
                    DeviceIntentService.clearCallIntents();
                    return;
                } else if (callEnabled && sbn.isOngoing() && group == null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                    if (callFiltered && !settings.getDndCall()) {
                        return;
                    }
                    if (!hasTag(packageName, notificationid)) {
                        addTag(packageName, notificationid);
                        Intent intent = new Intent(this,
                                MiBandIntentService.class);
                        intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT.toString());
                        String extraText = "";
                        if (sbn.getNotification().extras != null) {
                            Object t = sbn.getNotification().extras.get(Notification.EXTRA_TEXT);
                            if (t != null) {
                                String tString = t.toString();
                                extraText = tString;
                                intent.putExtra("hu.selronia.mibandage.extra.TEXT",
                                        tString);
                            }
                        }
                        MiBandIntentService.start(this, intent);
                        preferences.edit().putString("pref_incoming_call", packageName + "|" + extraText + "|" + extraText).apply();
                    }
                    DeviceIntentService.callDeclineIntent = sbn.getNotification().actions[1].actionIntent;
                    DeviceIntentService.callAnswerIntent = sbn.getNotification().actions[0].actionIntent;
                    return;
                } else if (immediate && !hasTag(packageName, notificationid)) {
                    addTag(packageName, notificationid);
                    Intent intent2 = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                    handleNotificationIntent(intent2, sbn);
                    return;
                }
            } else if (packageName.equals("com.kakao.talk")) {
                // call notifications (voice and video, English and Korean texts) are skipped
                if ((category != null || group != null || sbn.isOngoing() || sbn.getTag() != null || sbn.getNotification().tickerText != null || sbn.getNotification().actions != null)
                        && (sbn.getNotification().extras == null || !"Calling...".equals(sbn.getNotification().extras.get("android.text")) || sbn.getNotification().tickerText == null || !sbn.getNotification().tickerText.toString().endsWith("Calling..."))
                        && (sbn.getNotification().extras == null || !"보이스톡 해요".equals(sbn.getNotification().extras.get("android.text")) || sbn.getNotification().tickerText == null || !sbn.getNotification().tickerText.toString().endsWith("보이스톡 해요"))
                        && (sbn.getNotification().extras == null || !"Video Calling...".equals(sbn.getNotification().extras.get("android.text")) || sbn.getNotification().tickerText == null || !sbn.getNotification().tickerText.toString().endsWith("Video Calling..."))
                        && (sbn.getNotification().extras == null || !"페이스톡 해요".equals(sbn.getNotification().extras.get("android.text")) || sbn.getNotification().tickerText == null || !sbn.getNotification().tickerText.toString().endsWith("페이스톡 해요"))
                        && (!"msg".equals(category) || group == null || !"chat_message".equals(group) || sbn.getTag() != null || sbn.getNotification().tickerText != null || sbn.getNotification().actions != null)
                        && (!callEnabled || !sbn.isOngoing() || sbn.getNotification().actions != null)
                        && immediate && sbn.getNotification().priority >= 0 && !hasTag(packageName, notificationid)) {
                    // Every condition must hold: some attribute present, none of the four call
                    // texts matched by both the text extra and the ticker ending, not the bare
                    // chat message shape, not an ongoing action-less notification while calls are
                    // enabled, the immediate setting on, non-negative priority and a new
                    // signature.
                    Intent intent2 = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                    handleNotificationIntent(intent2, sbn);
                    return;
                }
            } else if (packageName.equals("com.android.incallui") && sbn.isOngoing() && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                // Only stores the answer and decline intents when the touch-call setting is on; no
                // alert is sent from this branch.
                if (settings.getTouchCall()) {
                    DeviceIntentService.callAnswerIntent = sbn.getNotification().actions[0].actionIntent;
                    DeviceIntentService.callDeclineIntent = sbn.getNotification().actions[1].actionIntent;
                    return;
                }
            } else if ((packageName.equals("com.android.dialer") || packageName.equals("com.google.android.dialer")) && sbn.isOngoing() && "call".equals(category) && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                if (settings.getTouchCall()) {
                    DeviceIntentService.callAnswerIntent = sbn.getNotification().actions[0].actionIntent;
                    DeviceIntentService.callDeclineIntent = sbn.getNotification().actions[1].actionIntent;
                    return;
                }
            } else if (packageName.equals("com.xiaomi.hm.health") && sbn.isOngoing() && (sbn.getId() == 98888 || (sbn.getNotification().extras != null && sbn.getNotification().extras.get(Notification.EXTRA_TITLE) == null && sbn.getNotification().extras.get(Notification.EXTRA_TEXT) == null))) {
                // running is set before the service starts, so repeated posts do not start it
                // again; onNotificationRemoved resets it when the marker goes away.
                if (!PulseContinuousService.running && (settings.getPulseContinuous() || settings.getPulse())) {
                    PulseContinuousService.running = true;
                    MiBandIntentService.startPulseContinuousService(this);
                    return;
                }
            } else if ((!packageName.equals("com.instagram.android") || sbn.getNotification().priority >= 0 || !sbn.isOngoing() || sbn.getTag() != null)
                    && immediate && sbn.getNotification().priority > -2 && !hasTag(packageName, notificationid)) {
                // Any other package is scanned at once when the immediate setting is on, priority
                // is above -2 and the signature is new, except for the low-priority, ongoing,
                // untagged shape of one listed package.
                addTag(packageName, notificationid);
                Intent intent2 = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                handleNotificationIntent(intent2, sbn);
            }
        }
    }

    /**
     * Removal event
     *
     * @param sbn Status Bar Notification
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Undoes what posting set up: clears the package's tags and this signature's repeat
        // counter, tells the band to drop its copy when the entry asks for it, stops call alerts
        // for recognised call shapes, stops the continuous pulse, clears stored call intents, and
        // turns the reminder alarm off when nothing relevant remains.
        super.onNotificationRemoved(sbn);
        if (sbn != null) {
            final String pkg = sbn.getPackageName();
            final String notificationId = createSignature(sbn);
            // clearTags empties the package's whole set, not only this signature, so the package's
            // other posted notifications can trigger again.
            clearTags(pkg, notificationId);
            // Counters are keyed by signature, so only the counter for the notification's current
            // content is removed.
            removeCounter(pkg, notificationId);

            // Mi Band Notification removal
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                // bandIds is filled by getBandId with the notification key. When a band id exists
                // and the entry's isRemoveMiBand is set, a remove command with the id as a byte
                // goes to the band; both mappings are then dropped.
                Integer bandId = bandIds.get(sbn.getKey());
                if (bandId != null) {
                    NotificationGroupEntry deviceNotification = notificationAlerts.get(sbn.getKey());
                    if (deviceNotification != null && deviceNotification.isRemoveMiBand()) {
                        final Intent alertIntent = new Intent(MiBandageApp.getInstance(), MiBandIntentService.class);
                        alertIntent.setAction("hu.selronia.mibandage.action.MI_BAND_REMOVE_NOTIFICATION");
                        alertIntent.putExtra("hu.selronia.mibandage.extra.MI_BAND_REMOVE_NOTIFICATION_ID", bandId.byteValue());
                        MiBandIntentService.start(MiBandageApp.getInstance(), alertIntent);
                    }
                    bandIds.remove(sbn.getKey());
                    notificationAlerts.remove(sbn.getKey());
                }
            }

            final MiBandPreferences appSettings = MiBandageApp.getSettings();
            if (appSettings != null) {
                if (appSettings.getLog()) {
                    Log.i("MiBandage", "onNotificationRemoved notificationid: " + notificationId);
                    Log.i("MiBandage", "onNotificationRemoved: " + sbn);
                    Log.i("MiBandage", "onNotificationRemoved packageName: " + sbn.getPackageName());
                    Log.i("MiBandage", "onNotificationRemoved getNotification: " + sbn.getNotification());
                    Log.i("MiBandage", "onNotificationRemoved tag: " + sbn.getTag() + " id: " + sbn.getId() + " ongoing: " + sbn.isOngoing() + " userId: " + sbn.getUserId());
                    Log.i("MiBandage", "onNotificationRemoved tickerText: " + sbn.getNotification().tickerText);
                    Log.i("MiBandage", "onNotificationRemoved isClearable: " + sbn.isClearable());
                    Log.i("MiBandage", "onNotificationRemoved flags: " + sbn.getNotification().flags);
                    Log.i("MiBandage", "onNotificationRemoved FLAG_GROUP_SUMMARY: " + (sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY));

                    Log.i("MiBandage", "onNotificationRemoved getPostTime: " + sbn.getPostTime());
                    Log.i("MiBandage", "onNotificationRemoved number: " + sbn.getNotification().number);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                        Log.i("MiBandage", "onNotificationRemoved group: " + sbn.getNotification().getGroup());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Log.i("MiBandage", "onNotificationRemoved category: " + sbn.getNotification().category);
                        Log.i("MiBandage", "onNotificationRemoved getKey: " + sbn.getKey());
                        Log.i("MiBandage", "onNotificationRemoved getGroupKey: " + sbn.getGroupKey());
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Log.i("MiBandage", "onNotificationRemoved isGroup: " + sbn.isGroup());
                    }
                    if (sbn.getNotification().actions != null) {
                        Log.i("MiBandage", "onNotificationRemoved actions length: " + sbn.getNotification().actions.length);
                        for (Notification.Action action : sbn.getNotification().actions) {
                            Log.i("MiBandage", "onNotificationRemoved action: " + action.title);
                            Log.i("MiBandage", "onNotificationRemoved action: " + action);

                        }
                    } else {
                        Log.i("MiBandage", "onNotificationRemoved actions: null");
                    }
                }
            }
            // Mi Band Call Alert Stopper
            String category = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                category = sbn.getNotification().category;
            }

            String group = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                group = sbn.getNotification().getGroup();

            }
            Intent alertIntent;
            // The call-stop shapes mirror the start shapes in onNotificationPosted, so removing
            // the ringing notification ends the band's call alert. Missing settings count as
            // enabled.
            if (appSettings == null || appSettings.getCallNetText()) {
                // Workaround for switching off the Call Alert method
                if (pkg.equals("com.viber.voip")) {
                    if (sbn.getTag() == null && "call".equals(category) && sbn.getNotification().actions == null) {
                        // STOP Call Alert
                        alertIntent = new Intent(this, MiBandIntentService.class);
                        alertIntent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                        MiBandIntentService.start(this, alertIntent);
                        DeviceIntentService.clearCallIntents();
                    }
                } else if (pkg.equals("com.linecorp.linelite") || pkg.equals("jp.naver.line.android")) {
                    if (group == null && sbn.isOngoing() && sbn.getNotification().actions != null && sbn.getNotification().actions.length >= 2) {
                        if (pkg.equals("jp.naver.line.android") || (pkg.equals("com.linecorp.linelite") && !"msg".equals(category))) {
                            // STOP Call Alert
                            alertIntent = new Intent(this, MiBandIntentService.class);
                            alertIntent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                            MiBandIntentService.start(this, alertIntent);
                            DeviceIntentService.clearCallIntents();
                        }
                    }
                } else if (pkg.equals("com.whatsapp")) {
                    if ("call".equals(category) && group != null && "call_notification_group".equals(group) &&
                            sbn.isOngoing() && sbn.getNotification().tickerText != null
                            && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                        // STOP Call Alert
                        alertIntent = new Intent(this, MiBandIntentService.class);
                        alertIntent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                        MiBandIntentService.start(this, alertIntent);
                        DeviceIntentService.clearCallIntents();
                    }
                } else if (pkg.equals("com.facebook.orca")) {
                    if (sbn.getTag() == null && sbn.isOngoing() && sbn.getNotification().tickerText == null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                        // STOP Call Alert
                        alertIntent = new Intent(this, MiBandIntentService.class);
                        alertIntent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                        MiBandIntentService.start(this, alertIntent);
                        DeviceIntentService.clearCallIntents();
                    }
                }  else if (pkg.equals("org.telegram.messenger")) {
                    if (sbn.isOngoing() && group == null && "call".equals(category) && sbn.getNotification().actions != null &&
                            sbn.getNotification().actions.length == 2 && !sbn.isClearable()) {
                        // STOP Call Alert
                        alertIntent = new Intent(this, MiBandIntentService.class);
                        alertIntent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                        MiBandIntentService.start(this, alertIntent);
                        DeviceIntentService.clearCallIntents();
                    }
                } else if (pkg.equals("org.thunderdog.challegram")) {
                    if (sbn.isOngoing() && group == null && "call".equals(category) && sbn.getNotification().actions != null &&
                            sbn.getNotification().actions.length == 2 && !sbn.isClearable()) {
                        // STOP Call Alert
                        alertIntent = new Intent(this, MiBandIntentService.class);
                        alertIntent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                        MiBandIntentService.start(this, alertIntent);
                        DeviceIntentService.clearCallIntents();
                    }
                } else if (pkg.equals("com.zing.zalo")) {
                    if (sbn.isOngoing() && group == null && "call".equals(category) && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                        // STOP Call Alert
                        alertIntent = new Intent(this, MiBandIntentService.class);
                        alertIntent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                        MiBandIntentService.start(this, alertIntent);
                        DeviceIntentService.clearCallIntents();
                    }
                } else if (pkg.equals("com.google.android.talk")) {
                    if ("call".equals(category) && sbn.getNotification().tickerText != null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                        // STOP Call Alert
                        alertIntent = new Intent(this, MiBandIntentService.class);
                        alertIntent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                        MiBandIntentService.start(this, alertIntent);
                        DeviceIntentService.clearCallIntents();
                    }
                } else if (pkg.equals("com.google.android.apps.tachyon")) {
                    if (sbn.isOngoing() && group == null && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                        // STOP Call Alert
                        alertIntent = new Intent(this, MiBandIntentService.class);
                        alertIntent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                        MiBandIntentService.start(this, alertIntent);
                        DeviceIntentService.clearCallIntents();
                    }
                } else if (pkg.equals("com.kakao.talk")) {
                    if (sbn.isOngoing() && sbn.getNotification().actions == null) {
                        // STOP Call Alert
                        alertIntent = new Intent(this, MiBandIntentService.class);
                        alertIntent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
                        MiBandIntentService.start(this, alertIntent);
                        DeviceIntentService.clearCallIntents();
                    }
                }
            }

            // running is reset on removal even when the continuous setting is off, but the service
            // is stopped only when that setting is on.
            if (pkg.equals("com.xiaomi.hm.health") && sbn.isOngoing() && (sbn.getId() == 98888 || (sbn.getNotification().extras != null
                    && sbn.getNotification().extras.get(Notification.EXTRA_TITLE) == null && sbn.getNotification().extras.get(Notification.EXTRA_TEXT) == null))) {
                if (PulseContinuousService.running) {
                    PulseContinuousService.running = false;
                    // If Pulse active, stop it
                    if (appSettings != null && appSettings.getPulseContinuous()) {
                        MiBandIntentService.stopPulseContinuousService(this);
                    }
                }
            } else if (pkg.equals("com.android.incallui") && sbn.isOngoing()) {
                //Mi Band alarm stopper
                if (sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                    // STOP Call Alert
                    DeviceIntentService.clearCallIntents();
                }
            } else if ((pkg.equals("com.android.dialer") || pkg.equals("com.google.android.dialer")) && sbn.isOngoing()) {
                //Mi Band alarm stopper
                if ("call".equals(category) && sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2) {
                    // STOP Call Alert
                    DeviceIntentService.clearCallIntents();
                }
            }

            // Cleaning the periodic notification alarm manager
            if (listenerConnected) {
                // Switches the reminder alarm off through startServiceCompat once no relevant
                // notification is left; runtime errors while reading the list are ignored.
                try {
                    // the alarm is switched off when no notifiable notification is left
                    if (!hasNotifiableActiveNotification()) {
                        alertIntent = new Intent(this, AndroidNotificationListenerService.class);
                        alertIntent.setAction("hu.selronia.mibandage.action.HAVE_NOTIF_REMINDER_ALARM_OFF");
                        startServiceCompat(MiBandageApp.getInstance(), alertIntent, false);
                    }
                } catch (RuntimeException re) {

                }
            }
        }
    }

    /**
     * Builds an identity string from package, id, tag, category, flags, ticker and the title,
     * text, big text and text-line extras, joined without separators. Any change in content gives
     * a new signature, so the tag and counter maps treat an updated notification as new. Package
     * p, id 5, no tag, category or ticker, flags 0, title Hi and no other text gives
     * p5nullnull0nullHinull.
     */
    private static String createSignature(StatusBarNotification sbn) {
        String title = null;
        String text = null;
		String bigText = null;
        String textLines = null;

        final Bundle extras = sbn.getNotification().extras;
        final String category = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? sbn.getNotification().category : null;
        if (extras != null) {
            final Object titleObject = extras.get(Notification.EXTRA_TITLE);
            title = titleObject != null ? titleObject.toString() : "";
            final Object textObject = extras.get(Notification.EXTRA_TEXT);
            text = textObject != null ? textObject.toString() : "";
            final Object bigTextObject = extras.get(Notification.EXTRA_BIG_TEXT);
            bigText = bigTextObject != null ? bigTextObject.toString() : "";
            final CharSequence[] textLinesObject = (CharSequence[]) extras.get(Notification.EXTRA_TEXT_LINES);
            textLines = textLinesObject != null ? Arrays.toString(textLinesObject) : null;
        }
        return sbn.getPackageName() + sbn.getId() + sbn.getTag() + category + sbn.getNotification().flags +
                sbn.getNotification().tickerText + title + text + bigText + textLines;
    }

    /**
     * The package's set is created on first use and wrapped with Collections.synchronizedSet, so
     * each add, contains or clear holds the set's lock.
     */
    private void addTag(String packageName, String tag) {
        Set<String> tags = activeNotificationKeys.get(packageName);
        if (tags == null) {
            tags = Collections.synchronizedSet(new HashSet<String>());
            activeNotificationKeys.put(packageName, tags);
        }
        tags.add(tag);
    }

    /**
     * Empties the package's whole set; the empty set stays in the map for the next addTag.
     */
    private void clearTags(String packageName, String tag) {
        Set<String> tags = activeNotificationKeys.get(packageName);
        if (tags != null) {
            tags.clear();
        }
    }

    /**
     * True only when this exact signature was tagged for the package.
     */
    private boolean hasTag(String packageName, String tag) {
        Set<String> tags = activeNotificationKeys.get(packageName);
        if (tags != null) {
            return tags.contains(tag);
        }
        return false;
    }

    /**
     * True when the package has any tagged signature; the call branches use it to allow one alert
     * per call.
     */
    private boolean hasTags(String packageName) {
        Set<String> tags = activeNotificationKeys.get(packageName);
        if (tags != null) {
            return tags.isEmpty() == false;
        }
        return false;
    }

    /**
     * @return true if we can notify based on the number of notification already
     *         received
     */
    final boolean shouldNotify(String notificationId, NotificationGroupEntry deviceNotification) {
        // A counter that is not yet in the map is created with count 0 but not stored, so an
        // unseen signature always passes. Repeat 0 never limits, repeat 1 allows only while the
        // count is 0, and repeat n allows while the count is below n: repeat 3 with count 3 gives
        // false. Counts only rise through recordNotification, and a null signature always passes.
        boolean shouldNotify = true;
        if (notificationId != null) {
            NotificationCounter notificationCounter = notificationCounters.get(notificationId);

            if (notificationCounter == null) {
                notificationCounter = new NotificationCounter(System.currentTimeMillis());
            }
            int counter = notificationCounter.counter;
            if (deviceNotification.getRepeat() == 0) {
                // Unlimited
            } else if (deviceNotification.getRepeat() == 1) {
                if (counter != 0) {
                    shouldNotify = false;
                }
            } else if (counter != 0 && counter >= deviceNotification.getRepeat()) {
                shouldNotify = false;
            }
        }
        return shouldNotify;
    }

    /**
     * Counts one sent alert for a signature when the entry has a repeat limit. A counter whose
     * last alert is more than DAY_IN_MILLIS (86400000 ms) old restarts, so after a day without
     * alerts the count starts again at 1.
     */
    final void recordNotification(String notificationId, NotificationGroupEntry deviceNotification, long now) {
        if (deviceNotification.getRepeat() > 0) {
            NotificationCounter notificationCounter = notificationCounters.get(notificationId);
            // If there is no item for the notification or timeslot is expired we create it
            if (notificationCounter == null || notificationCounter.lastNotificationTime < (now - DateUtils.DAY_IN_MILLIS)) {
                notificationCounter = new NotificationCounter(now);
                notificationCounters.put(notificationId, notificationCounter);
            } else {
                notificationCounter.lastNotificationTime = now;
            }
            notificationCounter.counter++;
        }
    }

    /**
     * Hands out an id per notification key, persisted as notification_mi_band_id so the sequence
     * continues after a restart: unset (-1) gives 0, 5 gives 6 and 20 wraps to 0. A key keeps its
     * id until onNotificationRemoved or HAVE_NOTIF_CLEAR removes it. A null key returns 0 without
     * storing anything. commit writes synchronously on the calling thread.
     */
    final byte getBandId(final String key) {
        if (key == null) {
            return 0;
        }
        Integer id = bandIds.get(key);
        if (id == null) {
            // Ids cycle from 0 to 20; the last one given out is kept in the preferences
            final int lastId = preferences.getInt("notification_mi_band_id", -1);
            id = lastId < 20 ? lastId + 1 : 0;
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("notification_mi_band_id", id);
            editor.commit();
            bandIds.put(key, id);
        }
        return id.byteValue();
    }

    private void removeCounter(String packageName, String packageKey) {
        if (packageKey == null) {
            return;
        }
        notificationCounters.remove(packageKey);
    }

    public static boolean matchesFilter(final NotificationGroupEntry deviceNotification, String title) {
        if (!deviceNotification.isFilter() || (!deviceNotification.isFilterTitle() && !deviceNotification.isFilterContent())) {
            return true; //No filters set - pass through filter
        }
        final String[] titleAndContent = title.split("@%TEXT_SEPARATOR%@");
        title = "";
        if (deviceNotification.isFilterTitle() && titleAndContent.length > 0) {
            title = titleAndContent[0];
        }
        if (deviceNotification.isFilterContent() && titleAndContent.length > 1) {
            if (!title.isEmpty()) {
                title += " ";
            }
            title += titleAndContent[1];
        }

        boolean checkPassed = true;

        // A non-empty contains list has one pattern per line and passes when any pattern is found;
        // an empty line is an empty pattern and matches any text. An invalid regex throws from
        // compile, is logged, and leaves checkPassed false.
        if (!deviceNotification.getFilterContainsText().isEmpty()) {
            checkPassed = false;
            final String[] patternArray = deviceNotification.getFilterContainsText().split("\n");
            try {
                for (final String pattern : patternArray) {
                    Pattern p;
                    if (deviceNotification.isFilterRegex()) {
                        p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                    } else {
                        p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
                    }
                    if (checkPassed = p.matcher(title).find()) {
                        break;
                    }
                }
            } catch (final Exception e) {
                Crashlytics.log(Log.ERROR, "NLS", ".isFilterChecked() - title find: " + e.getMessage());
                Crashlytics.logException(e);
            }
        }
        // Any match from the not-contains list fails the check; an invalid regex is logged and
        // counts as no match for the remaining lines.
        if (!deviceNotification.getFilterNotContainsText().isEmpty()) {
            boolean ok = true;
            final String[] patternArray = deviceNotification.getFilterNotContainsText().split("\n");
            try {
                for (final String pattern : patternArray) {
                    Pattern p;
                    if (deviceNotification.isFilterRegex()) {
                        p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                    } else {
                        p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
                    }
                    if (p.matcher(title).find()) {
                        ok = false;
                        break;
                    }
                }
            } catch (final Exception e) {
                Crashlytics.log(Log.ERROR, "NLS", ".isFilterChecked() - title find: " + e.getMessage());
                Crashlytics.logException(e);
            }
            checkPassed &= ok;
        }

        return checkPassed;
    }

    public static String applyTextReplacements(String title, final NotificationGroupEntry deviceNotification, final List<CorrectionEntry> textReplacements) {
        if (!deviceNotification.isCorrection() || (!deviceNotification.isCorrectionTitle() && !deviceNotification.isCorrectionContent())) {
            return title; //No replacements set - return the text unchanged
        }
        final String[] titleAndContent = title.split("@%TEXT_SEPARATOR%@");
        if (titleAndContent.length == 0) {
            return title;
        }
        title = titleAndContent[0];
        if (titleAndContent.length > 0 && deviceNotification.isCorrectionTitle()) {
            String text = title;
            try {
                for (final CorrectionEntry textReplacement : textReplacements) {
                    final String pattern = textReplacement.getFind();
                    final String replacement = textReplacement.getReplace();
                    if (deviceNotification.isCorrectionRegex()) {
                        // In regex mode a written backslash-n in the replacement becomes a real
                        // newline first. An exception keeps the corrections applied so far; a null
                        // list throws at once, so the text stays unchanged and the error is
                        // logged.
                        text = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(text).replaceAll(replacement.replace("\\n", "\n"));
                    } else {
                        text = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.LITERAL).matcher(text).replaceAll(replacement);
                    }
                }
            } catch (final Exception e) {
                Crashlytics.log(Log.ERROR, "NLS", ".getCorrectedText() - title find: " + e.getMessage());
                Crashlytics.logException(e);
            }
            title = text;
        }
        if (titleAndContent.length > 1) {
            String content = titleAndContent[1];
            if (deviceNotification.isCorrectionContent()) {
                String text = content;
                try {
                    for (final CorrectionEntry textReplacement : textReplacements) {
                        final String pattern = textReplacement.getFind();
                        final String replacement = textReplacement.getReplace();
                        if (deviceNotification.isCorrectionRegex()) {
                            text = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(text).replaceAll(replacement.replace("\\n", "\n"));
                        } else {
                            text = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.LITERAL).matcher(text).replaceAll(replacement);
                        }
                    }
                } catch (final Exception e) {
                    Crashlytics.log(Log.ERROR, "NLS", ".getCorrectedText() - content find: " + e.getMessage());
                    Crashlytics.logException(e);
                }
                content = text;
            }
            title += "@%TEXT_SEPARATOR%@" + content;
        }
        return title;
    }

    /**
     * Returns the three-field band text for icon-text devices: title, text and logo, each ended by
     * nullChar. With title max 10 and text max 60, the parts Conversation title and Hello give
     * Conversati in the title slot and Hello in the text slot, the text being allowed up to 80
     * characters. The logo slot is filled only on devices that support a sender.
     */
    public static String buildMiBandText(final Context context, final DeviceModel deviceModel, final String[] texts, final NotificationGroupEntry deviceNotification, final ExcludedApp notificationPackageData) {
        final int logoLength = 20;
        // The result always has three fields (title, text, logo), each followed by
        // DeviceModel.nullChar. An empty field keeps its place.
        final String[] formattedText = {"", "", ""};
        String arbitraryText = "";
        final PackageManager packageManager = context.getPackageManager();
        // No text, or neither title nor content enabled, sends a fixed string resource. One part
        // fills only the text slot; two parts fill title and text; more than two leave both empty,
        // although the logo slot may still be filled.
        if (texts.length == 0 || (!deviceNotification.isTextTitle() && !deviceNotification.isTextContent())) { //send arbitrary message if there is no text or neither title nor content is enabled
            arbitraryText = context.getString(R.string.arbitrary_message);
            formattedText[1] = arbitraryText;
        } else if (texts.length == 1) {
            formattedText[1] = texts[0];
        } else if (texts.length == 2) {
            if (!texts[0].isEmpty()) {
                formattedText[0] = texts[0].substring(0, Math.min(texts[0].length(), deviceModel.getTitleMaxLength()));
            }
            formattedText[1] = texts[1].substring(0, Math.min(texts[1].length(), deviceModel.getTextMaxLength() + logoLength));
        }
        // The logo is the app label (falling back to a string resource), the entry's custom name
        // (falling back to another resource), or the title moved out of the title slot, in that
        // order, each cut to getSenderMaxLength.
        if (deviceModel.isSupportSender()) { //custom logo enabled
            String customLogo = "";
            if (deviceNotification.isTextAppName()) { //APP_LOGO
                if (notificationPackageData != null) {
                    try {
                        customLogo = packageManager.getApplicationLabel(packageManager.getApplicationInfo(notificationPackageData.getPackageName(), PackageManager.GET_META_DATA)).toString();
                    } catch (final Exception ignored) {
                    }
                }
                if (customLogo.isEmpty()) {
                    customLogo = context.getString(R.string.notification_listener_title);
                }
                customLogo = customLogo.substring(0, Math.min(customLogo.length(), deviceModel.getSenderMaxLength()));
            } else if (deviceNotification.isTextName()) { //CUSTOM
                customLogo = deviceNotification.getName();
                if (customLogo.isEmpty()) {
                    customLogo = context.getString(R.string.popup_activity_app_name);
                }
                customLogo = customLogo.substring(0, Math.min(customLogo.length(), deviceModel.getSenderMaxLength()));
            } else if (deviceNotification.isTextTitle() && (texts.length == 2) && (!texts[0].isEmpty())) { //TITLE_AS_LOGO
                customLogo = texts[0].substring(0, Math.min(texts[0].length(), deviceModel.getSenderMaxLength()));
                formattedText[0] = "";
            }
            formattedText[2] = customLogo;
        }
        return formattedText[0] + DeviceModel.nullChar + formattedText[1] + DeviceModel.nullChar + formattedText[2] + DeviceModel.nullChar;
    }

    /**
     * A screen-dim wake lock that also turns the screen on. The timed acquire releases it by
     * itself after 15000 ms; it is released explicitly only if acquire throws.
     */
    private void acquireWakeLock() {
        // Wakes the screen for up to 15 seconds
        PowerManager.WakeLock wl = null;
        try {
            final int wakeFlags;
            wakeFlags = PowerManager.SCREEN_DIM_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP;
            final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(wakeFlags, "AndroidNotificationListenerService");
            wl.acquire(15000);
        } catch (final Exception ignored) {
            if (wl != null) {
                wl.release();
            }
        }
    }

    /**
     * Optionally switches Bluetooth on, sends ALERT_BELL, and with touch enabled creates a
     * TouchReceiver holding the second action, or the only one, to dismiss the alarm. The receiver
     * registers itself in its constructor and unregisters after a touch or after 20 s, so no
     * reference to it is kept here.
     */
    private void alertMiBand(final String packageName, final boolean touch_enabled, final boolean remove_alarms, final Notification.Action[] actions) {
        // Ring the Mi Band; if touch is enabled, wait for a touch on the band to dismiss the notification

        if (remove_alarms) {
            MiBandageUtils.enableBluetooth(preferences);
        }

        final Intent intent = new Intent(this, MiBandIntentService.class)
                .setAction(MiBandIntentService.AlertAction.ALERT_BELL.toString());
        MiBandIntentService.start(getApplicationContext(), intent);

        if (touch_enabled) {
            if (actions != null && actions.length > 1) {
                new TouchReceiver(packageName, actions[1].actionIntent);
            } else if (actions != null && actions.length == 1) {
                new TouchReceiver(packageName, actions[0].actionIntent);
            } else {
                new TouchReceiver(packageName);
            }
        }
    }

    /**
     * Posted to the main looper, so it can be called from any thread; the string is chosen by
     * whether the API level is below 22.
     */
    private void showToast() {
        new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final int arbitrary_message = Build.VERSION.SDK_INT < 22 ? R.string.arbitrary_messageoff : R.string.arbitrary_messageon;
                Toast.makeText(getApplicationContext(), getString(arbitrary_message), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Waits up to 20 s for a band touch after a clock alarm alert, then dismisses that alarm and
     * shows a short text on the band. Each instance works once: UnregisterTask clears its fields
     * after a touch or a timeout.
     */
    static final class TouchReceiver extends BroadcastReceiver {

        /* Waits for a touch on the Mi Band and then dismisses the notification that caused the alert */

        private byte tapCount = 0;
        /**
         * Long.MAX_VALUE until the first tap; then the time of that first tap, which the tap
         * filter measures later taps against.
         */
        private long lastTapTime = Long.MAX_VALUE;
        String packageName;
        PendingIntent pendingIntent;

        Handler handler;
        Runnable timeoutTask;

        /* Constructors */

        TouchReceiver(final String packageName) {
            // Used when the alarm has no action to fire; the dismissal then relies on the
            // package's own broadcasts.
            this(packageName, null);
        }

        /**
         * In order: stores the target, creates a main-looper handler and the timeout task, turns
         * touch on with errors ignored, schedules the timeout for 20 s, and registers for
         * MI_BAND_TOUCH_EVENT.
         */
        TouchReceiver(final String packageName, final PendingIntent pendingIntent) {

            this.packageName = packageName;
            this.pendingIntent = pendingIntent;

            final MiBandageApp mba = MiBandageApp.getInstance();
            this.handler = new Handler(mba.getMainLooper());
            this.timeoutTask = new UnregisterTask(mba, this);

            try {
                final MiBandPreferences appSettings = MiBandageApp.getSettings();
                BandConnection.enableTouch(MiBandageApp.getPreferences(mba), appSettings);
            } catch (final Exception e) {
            }

            // Kill this broadcast listener in 20 seconds if the touch event doesn't happen
            this.handler.postDelayed(timeoutTask, 20000L);

            // Set up our broadcast listener
            final IntentFilter filter = new IntentFilter("hu.selronia.mibandage.action.MI_BAND_TOUCH_EVENT");
            MiBandageUtils.registerAppReceiver(mba, this, filter);
        }

        /**
         * With the tap filter on, the first tap only records its time and a later tap acts once
         * more than 1200 ms have passed since it: taps at 0, 500 and 1500 ms act on the third.
         * Without the filter the first tap acts. Intents with other actions are ignored.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Filter in only the touch broadcast event
            switch (intent.getAction()) {
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_EVENT":
                    break;
                default:
                    return;
            }

            boolean filterTap = false;
            final DeviceModel am = MiBandSessionState.getBondedDevice(MiBandageApp.getPreferences(context));

            this.tapCount++;
            if (am.isTapFilterEnabled()) {
                if (tapCount == 1) {
                    lastTapTime = System.currentTimeMillis();
                } else if (tapCount > 1) {
                    if ((System.currentTimeMillis() - lastTapTime) > 1200L) { // count a later tap only if more than 1200 ms have passed since the first one
                        filterTap = true;
                    }
                }
            } else {
                filterTap = true;
            }

            // Once the timeout task has run, handler, timeoutTask and packageName are null, so
            // late taps are ignored.
            if (!filterTap || (handler == null) || (timeoutTask == null) || (packageName == null)) {
                return;
            }

            try {

                // The two clock packages are stopped with their own dismiss broadcasts; other
                // packages fire the stored action's PendingIntent, when there is one.
                switch (packageName) {
                    case "com.sec.android.app.clockpackage":
                        // Stop the alarm and alarm notification
                        final Intent dismissIntent0 = new Intent("android.intent.action.DISMISS_ALARM");
                        dismissIntent0.setPackage(packageName);
                        context.sendBroadcast(dismissIntent0);

                        final Intent dismissIntent = new Intent("com.samsung.sec.android.clockpackage.alarm.ALARM_NOTIFICATION_DISMISS");
                        dismissIntent.setPackage(packageName);
                        context.sendBroadcast(dismissIntent);

                        final Intent dismissIntent2 = new Intent("com.samsung.sec.android.clockpackage.DIRECT_ALARM_STOP");
                        dismissIntent2.setPackage(packageName);
                        context.sendBroadcast(dismissIntent2);
                        break;
                    case "com.sonyericsson.organizer":
                        final Intent stopSonyIntent = new Intent("android.intent.action.DISMISS_ALARM");
                        stopSonyIntent.setPackage(packageName);
                        context.sendBroadcast(stopSonyIntent);
                        break;
                    default:
                        if (pendingIntent != null) {
                            pendingIntent.send(-1); // Dismiss
                        }
                        break;
                }

                // Manually kill this timeout event now
                handler.removeCallbacks(timeoutTask);
                // Running the task directly unregisters now and clears the references, as the
                // timeout would have.
                timeoutTask.run();

                // Text shown on the band after the touch
                final String customBandageText = !am.isDoneMessageEnabled() ? context.getString(R.string.fw_activity_info_app_name) :
                        context.getString(R.string.done_message) + DeviceModel.nullChar +
                                context.getString(R.string.fw_activity_info_app_name);

                // Send the text after a short delay
                new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Sent 500 ms after the touch as a text alert; with the done message
                        // enabled it is joined to the fixed text by nullChar.
                        final Intent textIntent = new Intent(context, MiBandIntentService.class)
                                .setAction(MiBandIntentService.AlertAction.ALERT_MESSAGE_TEXT.toString());
                        textIntent.putExtra("hu.selronia.mibandage.extra.TEXT", customBandageText);
                        MiBandIntentService.start(context, textIntent);
                    }
                }, 500L);

                final Intent touchIntent = new Intent(context, MiBandIntentService.class)
                        .setAction("hu.selronia.mibandage.action.TOUCH_ON");
                MiBandIntentService.start(context, touchIntent);

            } catch (final Exception e) {
                // A failure while dismissing ends the handling quietly, and the band gets no text.
                return;
            }
        }

        /**
         * Unregisters the receiver, on timeout or after a touch
         */
        static final class UnregisterTask implements Runnable {

            /**
             * Used both as the 20 s timeout and directly after a touch; after its first run
             * context and receiver are null.
             */
            private Context context;
            private TouchReceiver receiver;

            /**
             * Holds the application context and the receiver it will unregister.
             */
            public UnregisterTask(final Context context, final TouchReceiver receiver) {
                this.context = context;
                this.receiver = receiver;
            }

            /**
             * Unregisters the receiver, asks the service to turn touch detection back on, and
             * clears the receiver's fields.
             */
            @Override
            public void run() {
                if (receiver != null) {
                    context.unregisterReceiver(receiver);
                }
                // Ask the service to turn touch detection back on
                Intent resetTouchIntent = new Intent(context, MiBandIntentService.class)
                        .setAction("hu.selronia.mibandage.action.TOUCH_ON");
                MiBandIntentService.start(context, resetTouchIntent);

                // Dereference variables and return
                context = null;
                // With handler and timeoutTask cleared, the receiver's onReceive returns early for
                // any tap that still arrives.
                receiver.handler = null;
                receiver.timeoutTask = null;
                receiver.pendingIntent = null;
                receiver.packageName = null;
                receiver = null;
            }
        }

    }

}
