/*
 * Keeps a foreground service alive and builds its ongoing status notification from the app's
 * settings, session state and local databases. `createNotification` picks one of two custom
 * layouts: a rich collapsed/expanded pair when the band connected recently, or a single simple
 * view otherwise. Helper methods such as `updateReminders`, `updateExpiryViews` and
 * `updateBatteryView` write into the same view fields, so they must run after `createNotification`
 * has inflated those views and before it clears them. `onStartCommand` builds the notification on
 * each start request and promotes the service to the foreground with it. The static `instance`
 * lets other components reach the running service and its `IntentDispatcher`.
 */
package hu.selronia.mibandage;

import androidx.core.app.NotificationCompat;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.util.ArrayMap;
import android.view.View;
import android.widget.RemoteViews;

import hu.selronia.mibandage.R;

import hu.selronia.mibandage.ui.MainActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.DeviceModel;
import unnamed.IntentDispatcher;
import unnamed.PulseReading;
import unnamed.UiUtils;
import unnamed.PulseDatabase;
import unnamed.MiBandSessionState;
import unnamed.MiBandageUtils;
import unnamed.MiBandPreferences;
import unnamed.TimeAlarmEntry;
import unnamed.TimeReminderEntry;
import unnamed.TimeDatabaseHelper;
import unnamed.ColorPalette;
import unnamed.ThemeManager;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Started-only service; `onBind` returns null. Notification state lives in the three `RemoteViews`
 * fields only while one `createNotification` call is running. After `build()` the fields are reset
 * to null, so nothing outside that call should read them.
 */
public class ForegroundService extends Service {

    /**
     * Set in `onCreate` and cleared in `onDestroy`, so it is non-null only while the service
     * exists. `volatile` makes those writes visible to static callers on other threads.
     */
    public static volatile ForegroundService instance;
    /**
     * Compact custom layout of the rich notification. It is created at the start of the
     * recently-connected branch of `createNotification` and nulled again before that method
     * returns.
     */
    public RemoteViews collapsedView;
    /**
     * Expanded counterpart of `collapsedView`. It is filled alongside it, and it is attached as
     * the big content view only when at least one function, timer or interval entry is shown.
     */
    public RemoteViews expandedView;
    /**
     * Layout used when the band was not recently connected. Its lifetime matches the other two
     * view fields: created, filled by the helper methods with `expanded == false`, then nulled.
     */
    public RemoteViews simpleView;
    /**
     * Runs the services' intents on its own thread while this service is up.
     */
    public IntentDispatcher intentServiceConnector;

    /**
     * Returns null before `onCreate` and after `onDestroy`; callers must check.
     */
    public static ForegroundService getInstance() {
        return instance;
    }

    /**
     * The dispatcher of the running service, which the notification listener prefers to its own;
     * null when the service is not running.
     */
    public static IntentDispatcher getNotificationHandler() {
        // Reads the volatile field once into a local. This way the null check and the field access
        // see the same instance even if `onDestroy` runs in between.
        ForegroundService service = instance;
        return service != null ? service.intentServiceConnector : null;
    }

    /**
     * May return null. `createNotification` handles that by falling back to
     * `MiBandageApp.getServicePreferences(this)`.
     */
    public static SharedPreferences getPreferences() {
        return AndroidNotificationListenerService.getPreferences();
    }

    /**
     * Re-applies the saved theme using the current instance. That instance is null whenever the
     * service is not running.
     */
    public static void refreshService() {
        ThemeManager.applyThemeFromPreferences(instance, MiBandageApp.getSettings());
    }

    /**
     * Only the service class is used for the intent, and the `intent` argument is not read. On API
     * 26 and above the service is started with `startForegroundService`, which obliges it to call
     * `startForeground` soon. `onStartCommand` does this with the built notification. The boolean
     * extra records which start path was taken.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        Intent startIntent = new Intent(context, ForegroundService.class);
        try {
            if (Build.VERSION.SDK_INT < 26) {
                startIntent.putExtra("hu.selronia.mibandage.extra.FOREGROUND_SERVICE", false);
                context.startService(startIntent);
            } else {
                startIntent.putExtra("hu.selronia.mibandage.extra.FOREGROUND_SERVICE", true);
                context.startForegroundService(startIntent);
            }
        } catch (Exception e) {
            // Any failure to start is logged and swallowed, so callers get no result and must not
            // assume the service is running afterwards.
            MiBandageApp.logError("ForegroundService.startServiceOrStartForegroundService()", e);
        }
    }

    public static void stopServiceCompat(Context context) {
        // Stopping leads to `onDestroy`, which clears `instance`, quits the dispatcher thread and
        // removes the foreground notification.
        context.stopService(new Intent(context, ForegroundService.class));
    }

    /**
     * Builds the whole ongoing notification from scratch on every call. It inflates new
     * `RemoteViews`, fills them from preferences, session state and databases, attaches them to a
     * builder and returns the built `Notification`. Any exception anywhere in the build is logged
     * and turns into a null return. `onStartCommand` treats that null as "leave the foreground".
     * Each call replaces the view fields, so it must not run concurrently with itself.
     */
    public final Notification createNotification() {
        //--- preferences ---
        MiBandPreferences miBandagePreferences = MiBandageApp.getSettings();
        SharedPreferences servicePreferences = getPreferences();
        try {
            // Falls back to the app's own service preferences when the listener service has none
            // to offer. Every later read of `servicePreferences` relies on this being non-null.
            if (servicePreferences == null) {
                servicePreferences = MiBandageApp.getServicePreferences(this);
            }
            // Both colours come from user settings mapped through `ColorPalette`. `bgColor` is
            // used as the builder's accent colour and as the tint of every icon below; `textColor`
            // colours every text view.
            int bgColor = ColorPalette.getColorId(miBandagePreferences.getForegroundServiceNlsColor());
            int textColor = ColorPalette.getColorId(miBandagePreferences.getForegroundServiceNlsTextColor());

            // `getTimeFormat` follows the device's 12/24-hour setting. Both last-time labels below
            // use it, so the times match the system clock style.
            final DateFormat tf = android.text.format.DateFormat.getTimeFormat(this);
            //--- notification builder ---
            String NOTIFICATION_CHANNEL_ID = "CHANNEL_ID_NOTIFICATION";
            // The channel is (re)created before the builder uses its id, because on API 26 and
            // above a notification posted to a channel that does not exist is not shown.
            MiBandageUtils.createNotificationChannel2(this, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT, 2131821344);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
            // `setOngoing(true)` keeps the notification from being swiped away while the service
            // runs.
            mBuilder.setAutoCancel(true);
            mBuilder.setColor(bgColor);
            mBuilder.setSmallIcon(2131231413);
            mBuilder.setContentTitle(getString(R.string.app_name));
            mBuilder.setTicker(getString(R.string.app_name));
            mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            mBuilder.setOngoing(true);
            mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            mBuilder.setCategory(Notification.CATEGORY_SERVICE);
            // `setOnlyAlertOnce(true)` keeps rebuilds of this notification from re-alerting on
            // each update.
            mBuilder.setOnlyAlertOnce(true);
            // `DecoratedCustomViewStyle` keeps the system header (icon, app name) around the
            // custom views supplied below.
            mBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            mBuilder.setShowWhen(false);
            mBuilder.setSortKey("1");
            //--- clicking on notification body ---
            PendingIntent stackBuilderPendingIntent = PendingIntent
                    .getActivity(this, 0, new Intent(this, MainActivity.class), 0);
            mBuilder.setContentIntent(stackBuilderPendingIntent);
            //--- expanded or simple notification view ---
            if (AndroidBroadcastReceiver.isRecentlyConnected(servicePreferences)) {
                collapsedView = new RemoteViews(getPackageName(), 2131493111);
                expandedView = new RemoteViews(getPackageName(), 2131493112);
                // One tinted bitmap is shared by both views, so the icon is rendered once per
                // build.
                Bitmap bmp = getTintedBitmap(2131231180, bgColor);
                collapsedView.setImageViewBitmap(2131297238, bmp);
                expandedView.setImageViewBitmap(2131297238, bmp);
                /* sync time */
                long lastSyncTime = MiBandSessionState.getLastNotifyTime();
                if (lastSyncTime > 0) {
                    String lastSyncTimeText = tf.format(new Date(lastSyncTime));
                    collapsedView.setTextViewText(2131297239, lastSyncTimeText);
                    collapsedView.setTextColor(2131297239, textColor);
                    expandedView.setTextViewText(2131297239, lastSyncTimeText);
                    expandedView.setTextColor(2131297239, textColor);
                }

                /* silent mode */
                collapsedView.setViewVisibility(2131297237, View.GONE);
                expandedView.setViewVisibility(2131297237, View.GONE);
                collapsedView.setViewVisibility(2131297247, View.GONE);
                expandedView.setViewVisibility(2131297247, View.GONE);
                // `getConnected()` gates both icons in this block. When it is false they stay
                // hidden regardless of the sub-settings.
                boolean isSilentModeEnabled = miBandagePreferences.getConnected();
                if (isSilentModeEnabled) {
                    boolean noNotification = miBandagePreferences.getConnectedNoNotif();
                    boolean noWakeLockNotification = miBandagePreferences.getConnectedNoNotifWakelock();
                    boolean noVolumeNotification = miBandagePreferences.getConnectedVolume();
                    // The first icon shows if any one of the three sub-settings is on.
                    if (noNotification || noWakeLockNotification || noVolumeNotification) {
                        Bitmap bmp2 = getTintedBitmap(2131231172, bgColor);
                        collapsedView.setViewVisibility(2131297237, View.VISIBLE);
                        collapsedView.setImageViewBitmap(2131297237, bmp2);
                        expandedView.setViewVisibility(2131297237, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297237, bmp2);
                    }

                    boolean autoReplyReal = miBandagePreferences.getConnectedHaveNotif();
                    boolean autoReplyImmediate = miBandagePreferences.getConnectedHaveNotifImmediate();
                    boolean autoReplyReminder = miBandagePreferences.getConnectedHaveNotifReminder();
                    boolean autoReply = autoReplyReal || autoReplyImmediate || autoReplyReminder;
                    // With no auto-reply setting on, the icon can still show when the app
                    // component reports at least one active group. For example, a count of 2 sets
                    // `autoReply` to true.
                    if (!autoReply) {
                        boolean alwaysAck = MiBandageApp.getAppComponent().getActiveGroupCount() > 0;
                        autoReply = alwaysAck;
                    }
                    if (autoReply) {
                        Bitmap bmp2 = getTintedBitmap(2131231075, bgColor);
                        collapsedView.setViewVisibility(2131297247, View.VISIBLE);
                        collapsedView.setImageViewBitmap(2131297247, bmp2);
                        expandedView.setViewVisibility(2131297247, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297247, bmp2);
                    }
                }

                /* alerts */
                collapsedView.setViewVisibility(2131297240, View.GONE);
                expandedView.setViewVisibility(2131297240, View.GONE);
                collapsedView.setViewVisibility(2131297228, View.GONE);
                expandedView.setViewVisibility(2131297228, View.GONE);
                boolean isAlertsEnabled = miBandagePreferences.getDisconnected();
                if (isAlertsEnabled) {
                    boolean autoLock = miBandagePreferences.getDisconnectedMiBand();
                    String incomingCallNotificationRingtone = miBandagePreferences.getDisconnectedRingtone();
                    boolean incomingCallVibrate = miBandagePreferences.getDisconnectedVibration();
                    boolean incomingCallKeepWifiOn = miBandagePreferences.getDisconnectedWakelock();
                    boolean incomingCallVolumeControl = miBandagePreferences.getDisconnectedVolume();
                    // A non-null ringtone string counts as enabled on its own, alongside the four
                    // boolean sub-settings.
                    if (autoLock ||
                            incomingCallNotificationRingtone != null ||
                            incomingCallVibrate || incomingCallKeepWifiOn || incomingCallVolumeControl) {
                        Bitmap bmp2 = getTintedBitmap(2131231173, bgColor);
                        collapsedView.setViewVisibility(2131297240, View.VISIBLE);
                        collapsedView.setImageViewBitmap(2131297240, bmp2);
                        expandedView.setViewVisibility(2131297240, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297240, bmp2);
                    }
                    //--- call agent ---
                    boolean agentEnadled = miBandagePreferences.getDisconnectedAgent();
                    boolean agentActiveAndUserPresent = miBandagePreferences.getDisconnectedAgentUserPresent();
                    boolean agentActiveAndScreenOn = miBandagePreferences.getDisconnectedAgentScreenOnAndMotion();
                    // Needs the agent flag plus at least one of its two activation conditions. The
                    // agent flag alone does not show the icon.
                    if (agentEnadled && (agentActiveAndUserPresent || agentActiveAndScreenOn)) {
                        Bitmap bmp2 = getTintedBitmap(2131231088, bgColor);
                        collapsedView.setViewVisibility(2131297228, View.VISIBLE);
                        collapsedView.setImageViewBitmap(2131297228, bmp2);
                        expandedView.setViewVisibility(2131297228, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297228, bmp2);
                    }
                }

                /* alarms */
                long alarmNextTimestamp = miBandagePreferences.getAlarmMiBandTimeSetNext();
                boolean alarmEnabled = miBandagePreferences.getAlarmMiBandInTime();
                if (alarmNextTimestamp != 0 && alarmEnabled) {
                    Bitmap bmp2 = getTintedBitmap(2131231078, bgColor);
                    collapsedView.setViewVisibility(2131297227, View.VISIBLE);
                    collapsedView.setImageViewBitmap(2131297227, bmp2);
                    expandedView.setViewVisibility(2131297227, View.VISIBLE);
                    expandedView.setImageViewBitmap(2131297227, bmp2);
                } else {
                    collapsedView.setViewVisibility(2131297227, View.GONE);
                    expandedView.setViewVisibility(2131297227, View.GONE);
                }

                // This icon depends on the single `getDndInTime` flag only; its views are set to
                // visible or gone explicitly in both cases.
                boolean enterpriseEnabled = miBandagePreferences.getDndInTime();
                if (enterpriseEnabled) {
                    Bitmap bmp2 = getTintedBitmap(2131231187, bgColor);
                    collapsedView.setViewVisibility(2131297226, View.VISIBLE);
                    collapsedView.setImageViewBitmap(2131297226, bmp2);
                    expandedView.setViewVisibility(2131297226, View.VISIBLE);
                    expandedView.setImageViewBitmap(2131297226, bmp2);
                } else {
                    collapsedView.setViewVisibility(2131297226, View.GONE);
                    expandedView.setViewVisibility(2131297226, View.GONE);
                }

                /* reminders */
                TimeDatabaseHelper databaseHelper = new TimeDatabaseHelper(this);
                updateReminders(databaseHelper, true, bgColor, textColor);
                updateExpiryViews(databaseHelper, true, bgColor, textColor);
                databaseHelper.close();

                // The four control icons are set unconditionally in both views; only their tint
                // follows the settings.
                Bitmap icon_prev = getTintedBitmap(2131231185, bgColor);
                collapsedView.setImageViewBitmap(2131297287, icon_prev);
                expandedView.setImageViewBitmap(2131297287, icon_prev);

                Bitmap icon_next = getTintedBitmap(2131231184, bgColor);
                collapsedView.setImageViewBitmap(2131297278, icon_next);
                expandedView.setImageViewBitmap(2131297278, icon_next);

                Bitmap icon_pause = getTintedBitmap(2131231183, bgColor);
                collapsedView.setImageViewBitmap(2131297276, icon_pause);
                expandedView.setImageViewBitmap(2131297276, icon_pause);

                Bitmap icon_settings = getTintedBitmap(2131231179, bgColor);
                collapsedView.setImageViewBitmap(2131297281, icon_settings);
                expandedView.setImageViewBitmap(2131297281, icon_settings);

                /* user activity tracking */
                ArrayMap<String, Long> trackerData = miBandagePreferences.getTrackerStats();
                long steps = trackerData.get("pref_tracker_step");
                long distanceMeter = trackerData.get("pref_tracker_distance");
                long calories = trackerData.get("pref_tracker_calorie");

                String stepsText = getString(2131820968, steps);
                collapsedView.setTextViewText(2131297288, stepsText);
                collapsedView.setTextColor(2131297288, textColor);
                expandedView.setTextViewText(2131297288, stepsText);
                expandedView.setTextColor(2131297288, textColor);

                // Starts with the metric text so that any unit value other than the two cases
                // keeps a usable label.
                String distanceMeterText = getString(2131820704, distanceMeter);
                String formatModeName = miBandagePreferences.getUserDistanceUnit();
                switch (formatModeName) {
                    case "METRIC": {
                        distanceMeterText = getString(2131820704, distanceMeter);
                    }
                    break;
                    case "IMPERIAL": {
                        // The imperial value is formatted with grouping and two decimals in the
                        // default locale. For example, a converted 1234.5 becomes "1,234.50".
                        float feet = UiUtils.toImperialDistance(distanceMeter);
                        distanceMeterText = String.format("%1$,.2f", feet);
                    }
                    break;
                    default:
                        break;
                }

                collapsedView.setTextViewText(2131297279, distanceMeterText);
                collapsedView.setTextColor(2131297279, textColor);
                expandedView.setTextViewText(2131297279, distanceMeterText);
                expandedView.setTextColor(2131297279, textColor);

                // Calories are formatted with the same string resource used for metric distance
                // and heart rate.
                String caloriesText = getString(2131820704, calories);
                collapsedView.setTextViewText(2131297277, caloriesText);
                collapsedView.setTextColor(2131297277, textColor);
                expandedView.setTextViewText(2131297277, caloriesText);
                expandedView.setTextColor(2131297277, textColor);

                int stepsGoal = miBandagePreferences.getStepGoalDefaultValue();
                // Skips the percentage when the goal is 0. `100f * steps / 0` would give Infinity,
                // and casting that to `int` yields `Integer.MAX_VALUE`. Otherwise, for example,
                // 7500 steps against a goal of 10000 gives 75.0, cast to 75, shown as "75%"; 25000
                // steps gives "250%".
                if (stepsGoal != 0) {
                    String finished = String.format(Locale.getDefault(), "%1$,d%%", (int) (100f * steps / stepsGoal));
                    collapsedView.setTextViewText(2131297282, finished);
                    collapsedView.setTextColor(2131297282, textColor);
                    expandedView.setTextViewText(2131297282, finished);
                    expandedView.setTextColor(2131297282, textColor);
                }

                /* user heart-rate */
                boolean isPulseMonitorEnabled = miBandagePreferences.getPulse();
                boolean isPulseScreenEnabled = miBandagePreferences.getPulseInTime();
                // Heart rate appears only when both pulse settings are on and the database holds
                // at least one reading. Every other case hides the same three views.
                if (isPulseMonitorEnabled && isPulseScreenEnabled) {
                    PulseDatabase pulseDatabase = new PulseDatabase(this);
                    // The database is closed right after reading the single latest entry, before
                    // any view work.
                    PulseReading pulseEntityLatest = pulseDatabase.getLatestPulse();
                    pulseDatabase.close();

                    if (pulseEntityLatest != null) {
                        Bitmap bmp2 = getTintedBitmap(2131231080, bgColor);
                        String heart_rateText = getString(2131820704, pulseEntityLatest.getPulse());

                        collapsedView.setViewVisibility(2131297248, View.VISIBLE);
                        collapsedView.setImageViewBitmap(2131297248, bmp2);
                        collapsedView.setViewVisibility(2131297285, View.VISIBLE);
                        collapsedView.setImageViewBitmap(2131297285, bmp2);
                        collapsedView.setViewVisibility(2131297286, View.VISIBLE);
                        collapsedView.setTextViewText(2131297286, heart_rateText);
                        collapsedView.setTextColor(2131297286, textColor);

                        expandedView.setViewVisibility(2131297248, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297248, bmp2);
                        expandedView.setViewVisibility(2131297285, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297285, bmp2);
                        expandedView.setViewVisibility(2131297286, View.VISIBLE);
                        expandedView.setTextViewText(2131297286, heart_rateText);
                        expandedView.setTextColor(2131297286, textColor);
                    } else {
                        collapsedView.setViewVisibility(2131297248, View.GONE);
                        expandedView.setViewVisibility(2131297248, View.GONE);
                        collapsedView.setViewVisibility(2131297285, View.GONE);
                        expandedView.setViewVisibility(2131297285, View.GONE);
                        collapsedView.setViewVisibility(2131297286, View.GONE);
                        expandedView.setViewVisibility(2131297286, View.GONE);
                    }
                } else {
                    collapsedView.setViewVisibility(2131297248, View.GONE);
                    expandedView.setViewVisibility(2131297248, View.GONE);
                    collapsedView.setViewVisibility(2131297285, View.GONE);
                    expandedView.setViewVisibility(2131297285, View.GONE);
                    collapsedView.setViewVisibility(2131297286, View.GONE);
                    expandedView.setViewVisibility(2131297286, View.GONE);
                }

                /* battery level */
                updateBatteryView(servicePreferences, miBandagePreferences, bgColor, textColor);

                /* hide all functions */
                expandedView.setViewVisibility(2131297256, View.GONE);
                expandedView.setViewVisibility(2131297255, View.GONE);
                expandedView.setViewVisibility(2131297257, View.GONE);
                expandedView.setViewVisibility(2131297258, View.GONE);
                expandedView.setViewVisibility(2131297259, View.GONE);
                expandedView.setViewVisibility(2131297263, View.GONE);
                expandedView.setViewVisibility(2131297264, View.GONE);
                expandedView.setViewVisibility(2131297266, View.GONE);
                expandedView.setViewVisibility(2131297265, View.GONE);
                expandedView.setViewVisibility(2131297268, View.GONE);
                expandedView.setViewVisibility(2131297267, View.GONE);
                expandedView.setViewVisibility(2131297274, View.GONE);
                expandedView.setViewVisibility(2131297272, View.GONE);
                expandedView.setViewVisibility(2131297273, View.GONE);
                expandedView.setViewVisibility(2131297275, View.GONE);
                expandedView.setViewVisibility(2131297261, View.GONE);
                expandedView.setViewVisibility(2131297269, View.GONE);
                expandedView.setViewVisibility(2131297260, View.GONE);
                expandedView.setViewVisibility(2131297244, View.GONE);
                expandedView.setViewVisibility(2131297243, View.GONE);
                expandedView.setViewVisibility(2131297236, View.GONE);
                expandedView.setViewVisibility(2131297231, View.GONE);
                expandedView.setViewVisibility(2131297235, View.GONE);
                expandedView.setViewVisibility(2131297245, View.GONE);
                expandedView.setViewVisibility(2131297246, View.GONE);
                expandedView.setViewVisibility(2131297270, View.GONE);
                expandedView.setViewVisibility(2131297271, View.GONE);

                /* show functions linked to touch actions/patterns */
                boolean isTouchActionsEnabled = miBandagePreferences.getTouch();

                // Each category key read here must exist in the map, for the same unboxing reason
                // as the tracker stats.
                ArrayMap<String, Boolean> mapCategorylist = miBandagePreferences.getTouchGroups();
                boolean isPhoneCallCategoryEnabled = mapCategorylist.get("pref_touch_call");
                boolean isAppslauncherCategoryEnabled = mapCategorylist.get("pref_touch_other_functions");
                boolean isTasjersCategoryEnabled = mapCategorylist.get("pref_touch_call_other");
                boolean isMusicnnectedCategoryEnabled = mapCategorylist.get("pref_touch_music");
                boolean isTimeCategoryEnabled = mapCategorylist.get("pref_touch_time");
                boolean isOtherAppsFlaremellCategoryEnabled = mapCategorylist.get("pref_touch_other");

                // The pattern and press flags likewise must all be present; one missing key aborts
                // the whole build through the outer catch.
                ArrayMap<String, Boolean> mapList = miBandagePreferences.getTouchPatternFlags();
                boolean answerPatternEnabled = mapList.get("pref_touch_call_answer_pattern");
                boolean answerPressEnabled = mapList.get("pref_touch_call_answer_press");

                boolean endPatternEnabled = mapList.get("pref_touch_call_end_pattern");
                boolean endPressEnabled = mapList.get("pref_touch_call_end_press");

                boolean mutePatternEnabled = mapList.get("pref_touch_call_mute_pattern");
                boolean mutePressEnabled = mapList.get("pref_touch_call_mute_press");
                boolean deviceLocationFunctionPattern = mapList.get("pref_touch_device_location_function_press");
                boolean callmutetoggleFunctionPattern = mapList.get("pref_touch_call_mute_toggle_function_press");
                boolean musicFunctionPattern = mapList.get("pref_touch_music_function_press");

                boolean callmutetogglePattern = mapList.get("pref_touch_call_mute_toggle_pattern");
                boolean callOutPattern = mapList.get("pref_touch_call_out_pattern");
                boolean musicPlyPausePattern = mapList.get("pref_touch_music_ply_pause_pattern");
                boolean musicSkipPreviousPattern = mapList.get("pref_touch_music_skip_previous_pattern");
                boolean musicSkipNextPattern = mapList.get("pref_touch_music_skip_next_pattern");
                boolean musicVolumeUpPattern = mapList.get("pref_touch_music_volume_up_pattern");
                boolean musicVolumeDownPattern = mapList.get("pref_touch_music_volume_down_pattern");
                boolean otherPatternEnabled = mapList.get("pref_touch_music_volume_track_info_pattern");
                boolean timeLaunchPatternEnabled = mapList.get("pref_touch_time_launch_pattern");
                boolean timeReminderPatternEnabled = mapList.get("pref_touch_time_reminder_pattern");
                boolean weatherPatternEnabled = mapList.get("pref_touch_weather_pattern");
                boolean deviceLocationPatternEnabled = mapList.get("pref_touch_device_location_pattern");
                boolean repeatNotificationEnabled = mapList.get("pref_touch_repeat_notif_pattern");
                boolean clearNotificationEnabled = mapList.get("pref_touch_clear_notif_pattern");
                boolean changetunrtcalflashlightPatternEnabled = mapList.get("pref_touch_flashlight_pattern");
                boolean googleAssistantEnabled = mapList.get("pref_touch_google_assistant_pattern");
                boolean cameraPatternEnabled = mapList.get("pref_touch_camera_pattern");
                boolean launchApps1PatternEnabled = mapList.get("pref_touch_app_launcher1_pattern");
                boolean sendBroadcastPatternEnabled = mapList.get("pref_touch_broadcast1_pattern");
                boolean httpRequestPatternEnabled = mapList.get("pref_touch_http_request1_pattern");
                boolean httpRequestPattern2Enabled = mapList.get("pref_touch_http_request2_pattern");
                boolean launchTask1PatternEnabled = mapList.get("pref_touch_tasker_task_launcher1_pattern");
                boolean launchTask2PatternEnabled = mapList.get("pref_touch_tasker_task_launcher2_pattern");

                // call functions linked to touch patterns and presses
                boolean showCounter = false;

                // The call icons depend on the call setting and the call category only, not on
                // `isTouchActionsEnabled`. Each of the three shows when either its pattern or its
                // press flag is set.
                if (MiBandageApp.getSettings().getCall()) {
                    if (isPhoneCallCategoryEnabled) {
                        if (answerPatternEnabled || answerPressEnabled) {
                            Bitmap callBmp = getTintedBitmap(2131230994, bgColor);
                            expandedView.setViewVisibility(2131297256, View.VISIBLE);
                            expandedView.setImageViewBitmap(2131297256, callBmp);
                            showCounter = true;
                        }

                        if (endPatternEnabled || endPressEnabled) {
                            Bitmap callBmp = getTintedBitmap(2131230995, bgColor);
                            expandedView.setViewVisibility(2131297255, View.VISIBLE);
                            expandedView.setImageViewBitmap(2131297255, callBmp);
                            showCounter = true;
                        }

                        if (mutePatternEnabled || mutePressEnabled) {
                            Bitmap callBmp = getTintedBitmap(2131231218, bgColor);
                            expandedView.setViewVisibility(2131297257, View.VISIBLE);
                            expandedView.setImageViewBitmap(2131297257, callBmp);
                            showCounter = true;
                        }
                    }
                }

                // `&&` binds tighter than `||`, so this reads as (category and function press) or
                // (touch on, category and pattern). Either half alone shows the icon.
                if (isAppslauncherCategoryEnabled && callmutetoggleFunctionPattern || isTouchActionsEnabled && isTasjersCategoryEnabled && callmutetogglePattern) {
                    Bitmap newbg = getTintedBitmap(2131231344, bgColor);
                    expandedView.setViewVisibility(2131297258, View.VISIBLE);
                    expandedView.setImageViewBitmap(2131297258, newbg);
                    showCounter = true;
                }

                // Same precedence. The first half also needs the device-location press setting to
                // equal "FUNCTION"; the second half needs touch actions, the other-apps category
                // and the pattern flag.
                if (isAppslauncherCategoryEnabled && deviceLocationFunctionPattern && "FUNCTION".equals(MiBandageApp.getSettings().getTouchDeviceLocationFunctionPress()) || isTouchActionsEnabled && isOtherAppsFlaremellCategoryEnabled && deviceLocationPatternEnabled) {
                    Bitmap newbg2 = getTintedBitmap(2131231190, bgColor);
                    expandedView.setViewVisibility(2131297261, View.VISIBLE);
                    expandedView.setImageViewBitmap(2131297261, newbg2);
                    showCounter = true;
                }

                // Needs only the function category and the music press flag, independent of
                // `isTouchActionsEnabled`.
                if (isAppslauncherCategoryEnabled && musicFunctionPattern) {
                    Bitmap newbg4 = getTintedBitmap(2131231152, bgColor);
                    expandedView.setViewVisibility(2131297263, View.VISIBLE);
                    expandedView.setImageViewBitmap(2131297263, newbg4);
                    showCounter = true;
                }

                // Shown only with touch actions on, the category that also governs the mute-toggle
                // pattern, and the call-out pattern flag.
                if (isTouchActionsEnabled && isTasjersCategoryEnabled && callOutPattern) {
                    Bitmap newbg5 = getTintedBitmap(2131231189, bgColor);
                    expandedView.setViewVisibility(2131297259, View.VISIBLE);
                    expandedView.setImageViewBitmap(2131297259, newbg5);
                    showCounter = true;
                }

                // Each music pattern flag shows its own icon, but only when touch actions and the
                // music category are both on.
                if (isTouchActionsEnabled && isMusicnnectedCategoryEnabled) {
                    if (musicPlyPausePattern) {
                        Bitmap newbg8 = getTintedBitmap(2131231192, bgColor);
                        expandedView.setViewVisibility(2131297264, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297264, newbg8);
                        showCounter = true;
                    }

                    if (musicSkipPreviousPattern) {
                        Bitmap newbg9 = getTintedBitmap(2131231252, bgColor);
                        expandedView.setViewVisibility(2131297266, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297266, newbg9);
                        showCounter = true;
                    }

                    if (musicSkipNextPattern) {
                        Bitmap newbg10 = getTintedBitmap(2131231251, bgColor);
                        expandedView.setViewVisibility(2131297265, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297265, newbg10);
                        showCounter = true;
                    }

                    if (musicVolumeUpPattern) {
                        Bitmap newbg14 = getTintedBitmap(2131231340, bgColor);
                        expandedView.setViewVisibility(2131297268, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297268, newbg14);
                        showCounter = true;
                    }

                    if (musicVolumeDownPattern) {
                        Bitmap newbg12 = getTintedBitmap(2131231342, bgColor);
                        expandedView.setViewVisibility(2131297267, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297267, newbg12);
                        showCounter = true;
                    }

                    if (otherPatternEnabled) {
                        Bitmap newbg13 = getTintedBitmap(2131230953, bgColor);
                        expandedView.setViewVisibility(2131297274, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297274, newbg13);
                        showCounter = true;
                    }
                }

                // Both time-related icons require touch actions and the time category in addition
                // to their own flag.
                if (isTouchActionsEnabled && isTimeCategoryEnabled) {
                    if (timeLaunchPatternEnabled) {
                        Bitmap newbg15 = getTintedBitmap(2131231302, bgColor);
                        expandedView.setViewVisibility(2131297272, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297272, newbg15);
                        showCounter = true;
                    }

                    if (timeReminderPatternEnabled) {
                        Bitmap newbg16 = getTintedBitmap(2131231317, bgColor);
                        expandedView.setViewVisibility(2131297273, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297273, newbg16);
                        showCounter = true;
                    }
                }

                // The remaining pattern icons all share the other-apps category gate. Inside it,
                // each flag controls exactly one icon.
                if (isTouchActionsEnabled && isOtherAppsFlaremellCategoryEnabled) {
                    if (weatherPatternEnabled) {
                        Bitmap newbg17 = getTintedBitmap(2131231351, bgColor);
                        expandedView.setViewVisibility(2131297275, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297275, newbg17);
                        showCounter = true;
                    }

                    if (repeatNotificationEnabled) {
                        Bitmap newbg18 = getTintedBitmap(2131231214, bgColor);
                        expandedView.setViewVisibility(2131297269, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297269, newbg18);
                        showCounter = true;
                    }

                    if (clearNotificationEnabled) {
                        Bitmap newbg19 = getTintedBitmap(2131231157, bgColor);
                        expandedView.setViewVisibility(2131297260, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297260, newbg19);
                        showCounter = true;
                    }

                    if (changetunrtcalflashlightPatternEnabled) {
                        Bitmap newbg20 = getTintedBitmap(2131231043, bgColor);
                        expandedView.setViewVisibility(2131297243, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297243, newbg20);
                        showCounter = true;
                    }

                    if (googleAssistantEnabled) {
                        Bitmap newbg21 = getTintedBitmap(2131231047, bgColor);
                        expandedView.setViewVisibility(2131297244, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297244, newbg21);
                        showCounter = true;
                    }

                    if (cameraPatternEnabled) {
                        Bitmap newbg22 = getTintedBitmap(2131230998, bgColor);
                        expandedView.setViewVisibility(2131297236, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297236, newbg22);
                        showCounter = true;
                    }

                    if (launchApps1PatternEnabled) {
                        Bitmap newbg23 = getTintedBitmap(2131231060, bgColor);
                        expandedView.setViewVisibility(2131297231, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297231, newbg23);
                        showCounter = true;
                    }

                    if (sendBroadcastPatternEnabled) {
                        Bitmap newbg24 = getTintedBitmap(2131231226, bgColor);
                        expandedView.setViewVisibility(2131297235, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297235, newbg24);
                        showCounter = true;
                    }

                    if (httpRequestPatternEnabled) {
                        Bitmap newbg25 = getTintedBitmap(2131231054, bgColor);
                        expandedView.setViewVisibility(2131297245, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297245, newbg25);
                        showCounter = true;
                    }

                    if (httpRequestPattern2Enabled) {
                        Bitmap newbg26 = getTintedBitmap(2131231055, bgColor);
                        expandedView.setViewVisibility(2131297246, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297246, newbg26);
                        showCounter = true;
                    }

                    if (launchTask1PatternEnabled) {
                        Bitmap newbg28 = getTintedBitmap(2131231262, bgColor);
                        expandedView.setViewVisibility(2131297270, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297270, newbg28);
                        showCounter = true;
                    }

                    if (launchTask2PatternEnabled) {
                        Bitmap newbg29 = getTintedBitmap(2131231263, bgColor);
                        expandedView.setViewVisibility(2131297271, View.VISIBLE);
                        expandedView.setImageViewBitmap(2131297271, newbg29);
                        showCounter = true;
                    }
                }

                // The counter icon also requires touch actions. So icons shown through the call or
                // function-press paths with touch actions off can still expand the notification,
                // but without this icon. It is checked before the timer and interval blocks, so
                // those never affect it.
                if (isTouchActionsEnabled && showCounter) {
                    Bitmap newbg3 = getTintedBitmap(2131231182, bgColor);
                    collapsedView.setViewVisibility(2131297262, View.VISIBLE);
                    collapsedView.setImageViewBitmap(2131297262, newbg3);
                    expandedView.setViewVisibility(2131297262, View.VISIBLE);
                    expandedView.setImageViewBitmap(2131297262, newbg3);
                } else {
                    collapsedView.setViewVisibility(2131297262, View.GONE);
                    expandedView.setViewVisibility(2131297262, View.GONE);
                }

                /* timer */
                boolean timerRunning = miBandagePreferences.getTimeTimer();
                boolean stopwatchRunning = miBandagePreferences.getTimeStopper();
                // A running timer takes precedence over the stopwatch. Both branches format
                // `getTimeTimerTimeAlert()` and differ only in the icon they tint.
                if (timerRunning) {
                    String tex = UiUtils.formatDateTime(this, miBandagePreferences.getTimeTimerTimeAlert());
                    Bitmap bmp2 = getTintedBitmap(2131231161, bgColor);
                    expandedView.setViewVisibility(2131297251, View.VISIBLE);
                    expandedView.setImageViewBitmap(2131297251, bmp2);
                    expandedView.setViewVisibility(2131297254, View.VISIBLE);
                    expandedView.setTextViewText(2131297254, tex);
                    expandedView.setTextColor(2131297254, textColor);
                    showCounter = true;
                } else if (stopwatchRunning) {
                    String tex = UiUtils.formatDateTime(this, miBandagePreferences.getTimeTimerTimeAlert());
                    Bitmap bmp2 = getTintedBitmap(2131231181, bgColor);
                    expandedView.setViewVisibility(2131297251, View.VISIBLE);
                    expandedView.setImageViewBitmap(2131297251, bmp2);
                    expandedView.setViewVisibility(2131297254, View.VISIBLE);
                    expandedView.setTextViewText(2131297254, tex);
                    expandedView.setTextColor(2131297254, textColor);
                    showCounter = true;
                } else {
                    expandedView.setViewVisibility(2131297251, View.GONE);
                    expandedView.setViewVisibility(2131297254, View.GONE);
                }

                /* alarm */
                boolean firstAlarmEnabled = miBandagePreferences.getTimeInterval();
                // The interval alert has its own icon and text slots. Turning it on also makes the
                // expanded view attach through `showCounter`.
                if (firstAlarmEnabled) {
                    String text = UiUtils.formatDateTime(this, miBandagePreferences.getTimeIntervalTimeAlert());
                    Bitmap bmp2 = getTintedBitmap(2131231304, bgColor);
                    expandedView.setViewVisibility(2131297252, View.VISIBLE);
                    expandedView.setImageViewBitmap(2131297252, bmp2);
                    expandedView.setViewVisibility(2131297253, View.VISIBLE);
                    expandedView.setTextViewText(2131297253, text);
                    expandedView.setTextColor(2131297253, textColor);
                    showCounter = true;
                } else {
                    expandedView.setViewVisibility(2131297252, View.GONE);
                    expandedView.setViewVisibility(2131297253, View.GONE);
                }

                //--- push remoteviews to notification
                mBuilder.setCustomContentView(collapsedView);
                if (showCounter) {
                    mBuilder.setCustomBigContentView(expandedView);
                } else {
                    mBuilder.setCustomBigContentView(null);
                }
            } else {
                // The simple layout shows the reminder rows, the bonded device name and the last
                // sync time.
                simpleView = new RemoteViews(getPackageName(), 2131493113);
                Bitmap bmp = getTintedBitmap(2131231173, bgColor);
                simpleView.setImageViewBitmap(2131297241, bmp);

                // Same shared-database pattern as the rich branch, but `expanded == false` makes
                // both helpers write into `simpleView` only.
                TimeDatabaseHelper databaseHelper = new TimeDatabaseHelper(this);
                updateReminders(databaseHelper, false, bgColor, textColor);
                updateExpiryViews(databaseHelper, false, bgColor, textColor);
                databaseHelper.close();

                DeviceModel lastDevice = MiBandSessionState.getBondedDevice(servicePreferences);
                // The bonded device's `toString()` is inserted as the format argument of a string
                // resource.
                simpleView.setTextViewText(2131297946,
                        getString(2131820794, lastDevice.toString()));
                simpleView.setTextColor(2131297946, textColor);

                long lastSyncTime = MiBandSessionState.getLastSyncTime();
                // With no sync time recorded (0 or less), neither the title colour nor the time
                // label is changed.
                if (lastSyncTime > 0) {
                    simpleView.setTextColor(R.id.title, textColor);
                    String lastSyncTimeText = tf.format(new Date(lastSyncTime));
                    simpleView.setTextViewText(2131297242, lastSyncTimeText);
                    simpleView.setTextColor(2131297242, textColor);
                }
                mBuilder.setCustomContentView(simpleView);
                // Clears any big view so the simple notification cannot be expanded.
                mBuilder.setCustomBigContentView(null);
            }
            // The builder keeps its own references to the views it was given, so clearing the
            // fields does not affect the notification returned below. It only ends their role as
            // scratch space for the helpers.
            collapsedView = null;
            expandedView = null;
            simpleView = null;
            return mBuilder.build();
        } catch (Exception e) {
            MiBandageApp.logError("ForegroundService.createNotification()", e);
        }
        // Reached only after a caught exception; `onStartCommand` responds to null by calling
        // `stopForeground`.
        return null;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(MiBandageApp.applySavedLocale(base));
    }

    /**
     * Loads the drawable, applies the tint and renders it to a bitmap. Tinting happens here
     * because the `RemoteViews` receive only the finished bitmap.
     */
    public final Bitmap getTintedBitmap(int drawableId, int color) {
        Drawable res = AppCompatResources.getDrawable(this, drawableId);
        res.setTint(color);
        return UiUtils.drawableToBitmap(res);
    }

    /**
     * Shows the earliest upcoming time among all enabled alarms, or hides both views when none are
     * enabled. `expanded` picks the target views: true writes into `collapsedView` and
     * `expandedView`, false into `simpleView`. The chosen fields must already be non-null.
     */
    public final void updateReminders(TimeDatabaseHelper databaseHelper, boolean expanded, int iconColor, int textColor) {
        java.util.List<TimeAlarmEntry> alarms = databaseHelper.getEnabledAlarms();
        if (!alarms.isEmpty()) {
            // earliest upcoming time of all enabled alarms
            long stamp = Long.MAX_VALUE;
            for (TimeAlarmEntry alarm : alarms) {
                long time = UiUtils.getNextAlarmTime(alarm);
                if (time < stamp) stamp = time;
            }
            final String text = UiUtils.formatDateTime(this, stamp);
            Bitmap bmp2 = getTintedBitmap(2131231160, iconColor);
            if (expanded) {
                collapsedView.setViewVisibility(2131297229, View.VISIBLE);
                expandedView.setViewVisibility(2131297229, View.VISIBLE);
                collapsedView.setImageViewBitmap(2131297229, bmp2);
                expandedView.setImageViewBitmap(2131297229, bmp2);

                collapsedView.setViewVisibility(2131297230, View.VISIBLE);
                expandedView.setViewVisibility(2131297230, View.VISIBLE);
                collapsedView.setTextViewText(2131297230, text);
                collapsedView.setTextColor(2131297230, textColor);
                expandedView.setTextViewText(2131297230, text);
                expandedView.setTextColor(2131297230, textColor);
            } else {
                simpleView.setViewVisibility(2131297229, View.VISIBLE);
                simpleView.setViewVisibility(2131297230, View.VISIBLE);
                simpleView.setImageViewBitmap(2131297229, bmp2);
                simpleView.setTextViewText(2131297230, text);
                simpleView.setTextColor(2131297230, textColor);
            }
        } else {
            if (expanded) {
                collapsedView.setViewVisibility(2131297229, View.GONE);
                collapsedView.setViewVisibility(2131297230, View.GONE);
                expandedView.setViewVisibility(2131297229, View.GONE);
                expandedView.setViewVisibility(2131297230, View.GONE);
            } else {
                simpleView.setViewVisibility(2131297229, View.GONE);
                simpleView.setViewVisibility(2131297230, View.GONE);
            }
        }
    }

    /**
     * Does nothing when no band MAC address is stored, leaving the battery views as the layout
     * defines them. It writes only to `collapsedView` and `expandedView`, so it is valid only
     * during the rich branch of `createNotification`.
     */
    public final void updateBatteryView(SharedPreferences preferences, MiBandPreferences miBandagePreferences, int iconColor, int textColor) {
        final String mac = preferences.getString("pref_mi_band_mac_address", null);
        if (mac != null) {
            Bitmap bmp = null;
            long battery = miBandagePreferences.getBatteryLevelInPercent();
            // A level of 0 is treated as "no reading": no percentage text is set and a separate
            // icon is used instead of the level ladder.
            if (battery != 0) {
                String text = battery + "%";
                collapsedView.setTextViewText(2131297234, text);
                collapsedView.setTextColor(2131297234, textColor);

                expandedView.setTextViewText(2131297234, text);
                expandedView.setTextColor(2131297234, textColor);

                // Thresholds are strict and checked from the top. For example, 95 takes the first
                // icon, 90 falls to the second (`> 80`), 31 to the `> 30` icon, and 10 or below
                // reaches the final `else`.
                if (battery > 90) {
                    bmp = getTintedBitmap(2131231169, iconColor);
                } else if (battery > 80) {
                    bmp = getTintedBitmap(2131231167, iconColor);
                } else if (battery > 60) {
                    bmp = getTintedBitmap(2131231166, iconColor);
                } else if (battery > 45) {
                    bmp = getTintedBitmap(2131231164, iconColor);
                } else if (battery > 30) {
                    bmp = getTintedBitmap(2131231163, iconColor);
                } else if (battery > 10) {
                    bmp = getTintedBitmap(2131231162, iconColor);
                } else {
                    bmp = getTintedBitmap(2131231168, iconColor);
                }
            } else {
                bmp = getTintedBitmap(2131231170, iconColor);
            }
            collapsedView.setImageViewBitmap(2131297232, bmp);
            expandedView.setImageViewBitmap(2131297232, bmp);
        }
    }

    /**
     * Shows the next reminder from the database if it falls before one week from now; otherwise it
     * hides both reminder views. The icon varies with the reminder type. `expanded` selects the
     * target views exactly as in `updateReminders`.
     */
    public final void updateExpiryViews(TimeDatabaseHelper databaseHelper, boolean expanded, int bgColor, int textColor) {
        boolean showReminder = false;
        long timestamp = 0;
        TimeReminderEntry reminder = null;
        // The result is expected to hold the reminder at index 0 and its boxed `Long` timestamp at
        // index 1. A null result means there is no reminder and leaves `showReminder` false.
        Object[] result = databaseHelper.findNextReminder();
        if (result != null) {
            reminder = (TimeReminderEntry) result[0];
            timestamp = (Long) result[1];
            // only reminders due within the next week are shown
            long nextWeek = TimeUnit.DAYS.toMillis(7);
            // Only an upper bound is checked, so a timestamp already in the past also passes. For
            // example, now plus 3 days is shown, now plus 8 days is not.
            if (timestamp < System.currentTimeMillis() + nextWeek) {
                showReminder = true;
            }
        }
        if (showReminder) {
            String text = UiUtils.formatDateTime(this, timestamp);
            final Bitmap bmp2;
            // The icon is chosen by the enum's ordinal. Ordinals 1 and 3 have their own drawables;
            // every other ordinal uses the default. Reordering the enum constants changes which
            // icon appears.
            switch (reminder.getType().ordinal()) {
                case 1:
                    bmp2 = getTintedBitmap(2131231176, bgColor);
                    break;
                case 3:
                    bmp2 = getTintedBitmap(2131231048, bgColor);
                    break;
                default:
                    bmp2 = getTintedBitmap(2131231175, bgColor);
                    break;
            }
            if (expanded) {
                collapsedView.setViewVisibility(2131297249, View.VISIBLE);
                expandedView.setViewVisibility(2131297249, View.VISIBLE);
                collapsedView.setImageViewBitmap(2131297249, bmp2);
                expandedView.setImageViewBitmap(2131297249, bmp2);

                collapsedView.setViewVisibility(2131297250, View.VISIBLE);
                expandedView.setViewVisibility(2131297250, View.VISIBLE);
                collapsedView.setTextViewText(2131297250, text);
                collapsedView.setTextColor(2131297250, textColor);
                expandedView.setTextViewText(2131297250, text);
                expandedView.setTextColor(2131297250, textColor);
            } else {
                simpleView.setViewVisibility(2131297249, View.VISIBLE);
                simpleView.setViewVisibility(2131297250, View.VISIBLE);
                simpleView.setImageViewBitmap(2131297249, bmp2);
                simpleView.setTextViewText(2131297250, text);
                simpleView.setTextColor(2131297250, textColor);
            }
        } else {
            if (expanded) {
                collapsedView.setViewVisibility(2131297249, View.GONE);
                collapsedView.setViewVisibility(2131297250, View.GONE);
                expandedView.setViewVisibility(2131297249, View.GONE);
                expandedView.setViewVisibility(2131297250, View.GONE);
            } else {
                simpleView.setViewVisibility(2131297249, View.GONE);
                simpleView.setViewVisibility(2131297250, View.GONE);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        intentServiceConnector = new IntentDispatcher(ForegroundService.class.getName());
        ThemeManager.applyThemeFromPreferences(this, MiBandageApp.getSettings());
    }

    @Override
    public void onDestroy() {
        instance = null;
        if (intentServiceConnector != null) {
            intentServiceConnector.thread.quit();
            intentServiceConnector = null;
        }
        stopForeground(true);
        collapsedView = null;
        expandedView = null;
        simpleView = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // `START_STICKY` restarts can deliver a null intent, so the extra is read only when the
        // intent exists.
        boolean isForegroundService = intent != null && intent.getBooleanExtra("hu.selronia.mibandage.extra.FOREGROUND_SERVICE", false);
        Notification notification = createNotification();
        if (notification != null) {
            startForeground(10000, notification);
        } else {
            // A failed build leaves the service running but no longer in the foreground.
            stopForeground(true);
        }
        boolean serviceEnabled = MiBandageApp.getSettings().getForegroundServiceNls();
        // Checked after promotion, so a start through `startForegroundService` still satisfies the
        // foreground requirement before the disabled service stops itself.
        if (serviceEnabled == false) {
            stopForeground(true);
            stopSelf();
        }
        // Asks the system to recreate the service after it is killed. A recreated service gets a
        // fresh `onStartCommand`, which rebuilds the notification.
        return START_STICKY;
    }
}
