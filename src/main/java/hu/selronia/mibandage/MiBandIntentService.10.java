package hu.selronia.mibandage;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import hu.selronia.mibandage.ui.TimeActivity;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import unnamed.AppSettings;
import unnamed.BandCharacteristic;
import unnamed.BandConnection;
import unnamed.DeviceModel;
import unnamed.AlarmSettingsStore;
import unnamed.AlarmScheduler;
import unnamed.TimeAlarmEntry;
import unnamed.TimeAlarmStore;
import unnamed.TimeInterval;
import unnamed.DateUtils2;

/**
 * IntentService that also holds static helpers. They schedule the interval and lift-wrist alarms,
 * keep the launcher shortcuts current and write settings to the band with one retry.
 */
public class MiBandIntentService extends IntentService {
    private static Handler handler;
    private static long lastEventTime = 0L;
    private static long lastCheckTime = 0L;

    /**
     * Adds or updates the dynamic "touch" shortcut, unless an immutable shortcut with the same id
     * is already pinned. Only on API 25 and above, where ShortcutManager exists.
     */
    public static void addTouchShortcut(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            try {
                boolean pinnedTouch = false;
                for (ShortcutInfo shortcutInfo : shortcutManager.getPinnedShortcuts()) {
                    // An immutable pinned shortcut with this id comes from the manifest, so a
                    // dynamic shortcut with the same id is not created.
                    if (shortcutInfo.getId().equals("shortcut_touch") && shortcutInfo.isImmutable()) {
                        pinnedTouch = true;
                        break;
                    }
                }
                if (!pinnedTouch) {
                    boolean dynamicTouch = false;

                    for (ShortcutInfo shortcutInfo : shortcutManager.getDynamicShortcuts()) {
                        if (shortcutInfo.getId().equals("shortcut_touch")) {
                            dynamicTouch = true;
                            break;
                        }
                    }

                    Intent touchIntent = new Intent(Intent.ACTION_VIEW);
                    touchIntent.setPackage(context.getPackageName());
                    touchIntent.setClassName(context.getPackageName(), context.getPackageName() + ".ui.TouchActivity");
                    touchIntent.addCategory(Intent.SHORTCUT_CATEGORY_CONVERSATION);

                    Icon icon = Icon.createWithResource(context, R.drawable.shortcut_touch);

                    String text = context.getString(R.string.touch_title);
                    ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, "shortcut_touch")
                            .setShortLabel(text)
                            .setLongLabel(text)
                            .setDisabledMessage(text)
                            .setIcon(icon)
                            .setIntent(touchIntent)
                            .setRank(1)
                            .build();
                    // updateShortcuts changes an existing id and addDynamicShortcuts creates a new
                    // one, so the existing dynamic shortcuts are checked first.
                    if (dynamicTouch) {
                        shortcutManager.updateShortcuts(Collections.singletonList(shortcutInfo));
                    } else {
                        shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcutInfo));
                    }
                }
            } catch (Exception ignore) {
            }
        }
    }
    /**
     * Keeps the time alarm shortcut label showing the earliest alarm time among all stored
     * entries.
     */
    public static void addTimeAlarmShortcut(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

            TimeAlarmStore timeAlarmStore = new TimeAlarmStore(context);
            List<TimeAlarmEntry> list = timeAlarmStore.getAll();
            // The store is closed right after reading; only the returned list is used afterwards.
            timeAlarmStore.close();
            // Long.MAX_VALUE marks that there is no entry. The labels then fall back to the plain
            // title.
            long minDate = Long.MAX_VALUE;
            if (!list.isEmpty()) {
                for (TimeAlarmEntry entry : list) {
                    long alarmTime = DateUtils2.getAlarmTime(entry);
                    if (alarmTime < minDate) {
                        minDate = alarmTime;
                    }
                }
            }

            Intent timeIntent = new Intent(Intent.ACTION_VIEW);
            timeIntent.setPackage(context.getPackageName());
            timeIntent.setClassName(context.getPackageName(), context.getPackageName() + ".ui.TimeActivity");
            timeIntent.addCategory(Intent.SHORTCUT_CATEGORY_CONVERSATION);

            String shortText = minDate == Long.MAX_VALUE ? context.getString(R.string.shortcut_time_alarm) : DateUtils2.formatTime(context, minDate);
            String longText = context.getString(R.string.shortcut_time_alarm) + (minDate == Long.MAX_VALUE ? "" : " (" + DateUtils2.formatTime(context, minDate) + ")");
            Icon icon = Icon.createWithResource(context, R.drawable.shortcut_time_alarm);
            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, "shortcut_time_alarm")
                    .setShortLabel(shortText)
                    .setLongLabel(longText)
                    .setDisabledMessage(longText)
                    .setIcon(icon)
                    .setIntent(timeIntent)
                    .setRank(2)
                    .build();
            try {
                boolean timeAlarmExists = false;

                for(ShortcutInfo shortcutInfo2: shortcutManager.getDynamicShortcuts()) {
                    if (shortcutInfo2.getId().equals("shortcut_time_alarm")) {
                        timeAlarmExists = true;
                        break;
                    }
                }

                if (timeAlarmExists) {
                    shortcutManager.updateShortcuts(Collections.singletonList(shortcutInfo));
                } else {
                    shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcutInfo));
                }
            } catch (Exception ignore) { }
        }
    }
    /**
     * Keeps the reminder shortcut label showing the next reminder time, or the plain title when
     * there is none.
     */
    public static void addReminderShortcut(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

            TimeAlarmStore timeAlarmStore = new TimeAlarmStore(context);
            Object[] reminderInfo = timeAlarmStore.getNextReminderInfo();
            timeAlarmStore.close();
            long alarmTime = Long.MAX_VALUE;
            if (reminderInfo != null) {
                // Index 1 of the reminder info holds the reminder time as a Long.
                alarmTime = (long) reminderInfo[1];
            }

            Intent timeIntent = new Intent(Intent.ACTION_VIEW);
            timeIntent.setPackage(context.getPackageName());
            timeIntent.setClassName(context.getPackageName(), context.getPackageName() + ".ui.ReminderActivity");
            timeIntent.addCategory(Intent.SHORTCUT_CATEGORY_CONVERSATION);

            String shortText = alarmTime == Long.MAX_VALUE ? context.getString(R.string.reminder_title) : DateUtils2.formatTime(context, alarmTime);
            String longText = context.getString(R.string.reminder_title) + (alarmTime == Long.MAX_VALUE ? "" : " (" + DateUtils2.formatTime(context, alarmTime) + ")");
            Icon icon = Icon.createWithResource(context, R.drawable.shortcut_reminder);
            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, "shortcut_reminder")
                    .setShortLabel(shortText)
                    .setLongLabel(longText)
                    .setDisabledMessage(longText)
                    .setIcon(icon)
                    .setIntent(timeIntent)
                    .setRank(3)
                    .build();
            try {
                boolean reminderExists = false;
                for(ShortcutInfo shortcutInfo2: shortcutManager.getDynamicShortcuts()) {
                    if (shortcutInfo2.getId().equals("shortcut_reminder")) {
                        reminderExists = true;
                        break;
                    }
                }

                if (reminderExists) {
                    shortcutManager.updateShortcuts(Collections.singletonList(shortcutInfo));
                } else {
                    shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcutInfo));
                }
            } catch (Exception ignore) {}
        }
    }
    public static void scheduleTimeAlarm(Context context, AppSettings settings, boolean nextInterval, DeviceModel device) {
        boolean timeAlarm = settings.isTimeAlarmOn();
        long timeAlarmTime = settings.getTimeAlarmTime();
        long timeAlarmIntervalId = settings.getTimeIntervalId();

        TimeAlarmStore store = new TimeAlarmStore(context);
        TimeInterval timeInterval = store.getInterval(timeAlarmIntervalId);
        TimeInterval currentInterval = store.getCurrentInterval();
        int intervalCount = store.getIntervalCount();
        store.close();

        // Runs only when the timer is on and an alarm time is set. Otherwise any pending interval
        // alarm is cancelled.
        if (timeAlarm && timeAlarmTime > 0) {
            final long currentTime = System.currentTimeMillis();
            // The overall alarm time has been reached. Ring the bell, clear all interval state and
            // refresh the ongoing notification. Return without scheduling another interval.
            if (currentTime >= timeAlarmTime) {
                Intent alertIntent = new Intent(context, MiBandIntentService.class);
                alertIntent.setAction(AlertAction.ALERT_BELL.toString());
                MiBandIntentService.start(context, alertIntent);

                clearTimeAlarm2(context, settings, false);

                AndroidNotificationListenerService.requestOngoingUpdate(context, settings);
                return;
            }

            long realAlarm = settings.getTimeIntervalAlert();

            // Not advancing: only show the timer on the band and re-arm the alarm for the interval
            // alert already stored.
            if (!nextInterval) {
                Intent alertIntent = new Intent(context, MiBandIntentService.class);
                alertIntent.setAction(AlertAction.ALERT_TIMER_SHOW.toString());
                alertIntent.putExtra("com.example.mibandage.extra.TIME_ALARM_FUNCTION", context.getString(R.string.time_alarm_title));
                alertIntent.putExtra("com.example.mibandage.extra.TIME_ALARM_VALUE_TITLE", context.getString(R.string.time_alarm_time) + ":");
                alertIntent.putExtra("com.example.mibandage.extra.TIME_ALARM_VALUE", timeAlarmTime);
                alertIntent.putExtra("com.example.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_TITLE", context.getString(R.string.time_alarm_time_remaining) + ":");
                alertIntent.putExtra("com.example.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_VALUE", settings.getTimeAlarmRemaining());

                MiBandIntentService.start(context, alertIntent);
            } else {
                int currentRepeat = settings.getCurrentRepeat();
                // A new repeat is counted when there is only one interval or when the chosen
                // interval is the current one.
                if (intervalCount == 1 || timeInterval.getId() == currentInterval.getId()) {
                    currentRepeat++;
                }
                // The next alert is counted from the previous alert, not from now, so handling
                // delays do not add up. Example: alert 10:00:00 with a 5 min interval gives
                // 10:05:00, even if it is handled at 10:00:03.
                realAlarm = realAlarm + timeInterval.getTime();

                // These keys must be saved before the alarm is set below, because the next run
                // reads them back as the previous alert and repeat.
                settings.put("pref_time_interval", true);
                settings.put("pref_time_interval_current_repeat", currentRepeat);
                settings.put("pref_time_interval_current_interval_id", timeInterval.getId());
                settings.put("pref_time_interval_current_time_alert", realAlarm);
                settings.put("pref_time_interval_current_time_start", currentTime);

                if (timeInterval.isVibrateDefined()) {
                    Intent alertIntent = new Intent(context, MiBandIntentService.class);
                    alertIntent.setAction(AlertAction.ALERT_VIBRATE_DEFINED.toString());
                    int[] vibrateDefined = {timeInterval.getVibrateOnMs(), timeInterval.getVibratePauseMs(), timeInterval.getVibrateRepeat()};
                    alertIntent.putExtra("com.example.mibandage.extra.VIBRATE_DEFINED_VALUE", vibrateDefined);
                    MiBandIntentService.start(context, alertIntent);
                }
                if (timeInterval.getMessageText() != null) {
                    int repeatCount = settings.getRepeatCount();
                    Intent alertIntent = new Intent(context, MiBandIntentService.class);
                    alertIntent.setAction(AlertAction.ALERT_MESSAGE_TEXT.toString());
                    String alertText;
                    if (device.isDetailed()) {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                        alertText = context.getString(R.string.time_alarm_title) + DeviceModel.LINE_START;
                        // Counters are zero-based and shown one-based. Example: repeat 0 of repeat
                        // count 2 shows "1/3". formatElapsedTime takes seconds, hence the division
                        // by 1000.
                        alertText += (currentRepeat + 1) + "/" + (repeatCount + 1) + ", " + timeInterval.getTitle() + ": " + DateUtils.formatElapsedTime(timeInterval.getTime() / 1000) + device.LINE_END;
                        alertText += context.getString(R.string.time_alarm_time) + ":" + device.LINE_END;
                        alertText += sdf.format(timeAlarmTime) + device.LINE_END;
                        alertText += context.getString(R.string.time_alarm_time_remaining) + ":" + device.LINE_END;
                        // The remaining time is the overall alarm time minus now, in milliseconds,
                        // shown as HH:mm:ss.
                        alertText += sdf.format(DateUtils2.toElapsedDate(timeAlarmTime - currentTime));
                    } else {
                        alertText = (currentRepeat + 1) + "/" + (repeatCount + 1) + ", " + timeInterval.getTitle();
                    }
                    alertIntent.putExtra("com.example.mibandage.extra.TEXT", alertText);

                    MiBandIntentService.start(context, alertIntent);
                }
            }

            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent alarmPendingIntent = getTimeIntervalPendingIntent(context);

            // Cancel first so that only one interval alarm stays pending.
            alarmMgr.cancel(alarmPendingIntent);

            // On N and later setAlarmClock is used, and TimeActivity opens when the user taps the
            // system alarm indicator. On M setExactAndAllowWhileIdle still fires in Doze. Older
            // versions use setExact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent timeIntent = new Intent(context.getApplicationContext(), TimeActivity.class);
                PendingIntent timePendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, timeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(realAlarm, timePendingIntent), alarmPendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, realAlarm, alarmPendingIntent);
            } else {
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, realAlarm, alarmPendingIntent);
            }
        } else {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(getTimeIntervalPendingIntent(context));
        }
    }
    /**
     * Always cancels the pending interval alarm. With ongoingOnly true, the saved interval state
     * is kept. Always returns true.
     */
    public static boolean clearTimeAlarm2(Context context, AppSettings settings, boolean ongoingOnly) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getTimeIntervalPendingIntent(context));

        if (!ongoingOnly) {
            settings.put("pref_time_interval", false);
            settings.put("pref_time_interval_time_alert", 0);
            settings.put("pref_time_interval_time_start", 0);
            settings.put("pref_time_interval_current_repeat", 0);
            settings.put("pref_time_interval_current_interval_id", 0);
            settings.put("pref_time_interval_current_time_alert", 0);
            settings.put("pref_time_interval_current_time_start", 0);
        }

        return true;
    }
    private static void scheduleMiBandLiftWrist(Context context, SharedPreferences sharedPreferences, AppSettings settings) {
        long quietStartTime = settings.getQuietStart();
        long quietEndTime = settings.getQuietEnd();

        Date quietStart = DateUtils2.toDate(quietStartTime);
        Date quietEnd = DateUtils2.toDate(quietEndTime);
        Calendar calendar = GregorianCalendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        // Quiet hours are a window from start to end. If start is before end, the window is
        // [start, end). Otherwise it wraps past midnight and the current time is inside when it is
        // at or after start, or before end. When start equals end, this condition is always true,
        // so the whole day counts as quiet.
        if ((quietStart.getTime() < quietEnd.getTime() && (currentTime >= quietStart.getTime() && currentTime < quietEnd.getTime())) || (quietStart.getTime() >= quietEnd.getTime() && (currentTime >= quietStart.getTime() || currentTime < quietEnd.getTime()))) {
            if (AndroidBroadcastReceiver.isReady(sharedPreferences)) {
                // At most two attempts. A false result or a non-band exception on the first
                // attempt waits up to one second (190 × 5 ms, also capped by the clock) and then
                // tries again.
                for (int i = 0; i < 2; i++) {
                    try {
                        if (BandConnection.open(sharedPreferences, settings).requestCharacteristic(BandCharacteristic.LIFT_WRIST_SCHEDULED)) {
                            break;
                        }
                        if (i <= 0) {
                            long millis = System.currentTimeMillis();
                            for (int count = 0; count < 190 && (System.currentTimeMillis() - millis) < 1000; count++) { //One second at most
                                Thread.sleep(5);
                            }
                        }
                    } catch (MiBandException mbEx) {
                        // With Bluetooth off a retry cannot succeed, so give up at once.
                        if (mbEx.getErrorType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                            break;
                        }
                    } catch (Exception ex) {
                        // Second failure: reset the alarm scheduler state and report it instead of
                        // retrying.
                        if (i == 1) {
                            AlarmScheduler.reset(AlarmSettingsStore.from(sharedPreferences));
                            Crashlytics.log(Log.WARN, "MiBandIntentService", ".setMiBandLiftWristScheduled() " + String.valueOf(i));
                            Crashlytics.logException(ex);
                        } else {
                            try {
                                long millis = System.currentTimeMillis();
                                for (int count = 0; count < 190 && (System.currentTimeMillis() - millis) < 1000; count++) { //One second at most
                                    Thread.sleep(5);
                                }
                            } catch (InterruptedException ignore) {
                            }
                        }
                    }
                }
            }
            // With equal start and end, the day is fully quiet and there is no boundary to wake up
            // for, so no alarm is set.
            if (quietStart.getTime() != quietEnd.getTime()) {
                // For a window that wraps midnight, being past the end means we are in its evening
                // part, so the end falls on the next day. Example: quiet 22:00–07:00 at 23:00
                // gives an end of 07:00 tomorrow.
                if (quietStart.getTime() > quietEnd.getTime() && currentTime > quietEnd.getTime()) {
                    calendar.setTime(quietEnd);
                    calendar.add(Calendar.DATE, 1);
                    quietEnd = calendar.getTime();
                }

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                PendingIntent pendingIntent = getLiftWristPendingIntent(context);
                // Cancel first so that only one lift-wrist alarm for this PendingIntent is ever
                // pending.
                alarmManager.cancel(pendingIntent);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quietEnd.getTime(), pendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, quietEnd.getTime(), pendingIntent);
                }
            }
        } else {
            clearMiBandLiftWrist(context, sharedPreferences, settings);
            // Outside the window and already past today's start, so the next start is one day
            // later. Example: quiet 01:00–06:00 at 10:00 gives 01:00 tomorrow.
            if (currentTime >= quietStart.getTime()) {
                calendar.setTime(quietStart);
                calendar.add(Calendar.DATE, 1);
                quietStart = calendar.getTime();
            }

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = getLiftWristPendingIntent(context);
            alarmManager.cancel(pendingIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quietStart.getTime(), pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, quietStart.getTime(), pendingIntent);
            }
        }
    }
    private static void clearMiBandLiftWrist(Context context, SharedPreferences sharedPreferences, AppSettings settings) {
        BluetoothAdapter instance = BluetoothAdapter.getDefaultAdapter();

        // getDefaultAdapter() returns null on devices without Bluetooth, so check it before
        // isEnabled().
        if (instance != null && instance.isEnabled() && AndroidBroadcastReceiver.isReady(sharedPreferences)) {
            for (int i = 0; i < 2; i++) {
                try {
                    if (BandConnection.open(sharedPreferences, settings).requestCharacteristic(BandCharacteristic.LIFT_WRIST_CLEARED)) {
                        break;
                    }
                    if (i <= 0) {
                        try {
                            long millis = System.currentTimeMillis();
                            for (int count = 0; count < 190 && (System.currentTimeMillis() - millis) < 1000; count++) { //One second at most
                                Thread.sleep(5);
                            }
                        } catch (InterruptedException ignore) {
                        }
                    }
                } catch (MiBandException mbEx) {
                    if (mbEx.getErrorType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        break;
                    }
                } catch (Exception ex) {
                    if (i == 1) {
                        AlarmScheduler.reset(AlarmSettingsStore.from(sharedPreferences));
                        Crashlytics.log(Log.WARN, "MiBandIntentService", ".clearMiBandLiftWristScheduled() i: " + String.valueOf(i));
                        Crashlytics.logException(ex);
                    } else {
                        try {
                            long millis = System.currentTimeMillis();
                            for (int count = 0; count < 190 && (System.currentTimeMillis() - millis) < 1000; count++) { //One second at most
                                Thread.sleep(5);
                            }
                        } catch (InterruptedException ignore) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the daily step goal to the band. Returns false if the band is not ready or both
     * attempts fail.
     */
    public static boolean setGoalDefault2(Context context, SharedPreferences sharedPreferences, int steps) {
        byte[] goalSteps = BandConnection.toBytes(steps);

        // The GOAL template is padded with zeros or cut to exactly 7 bytes. Only indexes 3 and 4
        // are replaced, so only the first two bytes from toBytes(steps) reach the band.
        byte[] goal = Arrays.copyOf(BandCharacteristic.GOAL.getValue(), 7);
        goal[3] = goalSteps[0];
        goal[4] = goalSteps[1];

        boolean result = false;

        if (AndroidBroadcastReceiver.isReady(sharedPreferences)) {
            for (int i = 0; i < 2; i++) {
                // try-with-resources closes the connection after every attempt, including the
                // failing ones.
                try (BandConnection bandConnection = BandConnection.open(sharedPreferences)) {
                    result = bandConnection.writeCharacteristic(BandCharacteristic.GOAL, goal);
                    if (result) {
                        break;
                    }
                    if (i <= 0) {
                        try {
                            long millis = System.currentTimeMillis();
                            for (int count = 0; count < 190 && (System.currentTimeMillis() - millis) < 1000; count++) { //One second at most
                                Thread.sleep(5);
                            }
                        } catch (InterruptedException ignore) {
                        }
                    }
                } catch (MiBandException mbEx) {
                    if (mbEx.getErrorType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        break;
                    }
                } catch (Exception ex) {
                    if (i == 1) {
                        AlarmScheduler.reset(AlarmSettingsStore.from(sharedPreferences));
                        Crashlytics.log(Log.WARN, "MiBandIntentService", ".setGoalDefault() i: " + String.valueOf(i));
                        Crashlytics.logException(ex);
                    } else {
                        try {
                            long millis = System.currentTimeMillis();
                            for (int count = 0; count < 190 && (System.currentTimeMillis() - millis) < 1000; count++) { //One second at most
                                Thread.sleep(5);
                            }
                        } catch (InterruptedException ignore) {
                        }
                    }
                }
            }
        }

        return result;
    }
}
