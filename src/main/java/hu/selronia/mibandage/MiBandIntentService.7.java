package hu.selronia.mibandage;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;
import unnamed.BandCharacteristic;
import unnamed.BandConnection;
import unnamed.DeviceModel;
import unnamed.AlarmSettingsStore;
import unnamed.AlarmScheduler;
import unnamed.AppSettings;
import unnamed.DateUtils2;

public class MiBandIntentService extends IntentService {

    private static Pattern pattern;

    /**
     * Cancels any pending clear-pulse-offline alarm, then sends the clear command to the band and
     * re-arms the alarm 15 minutes out if the send did not go through.
     */
    private static void scheduleClearPulseOffline(final Context context, final SharedPreferences sharedPref, final AppSettings appSettings) {
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent pi = getPulseOfflinePendingIntent(context);
        // The pending alarm is dropped first, so with no adapter or Bluetooth off nothing stays
        // scheduled.
        alarmMgr.cancel(pi);
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            boolean success = false;
            // With no device set, success stays false, so the alarm is re-armed every 15 minutes
            // until a device is set.
            if (AndroidBroadcastReceiver.isDeviceSet(sharedPref)) {
                // At most two attempts, with a pause of about one second between them.
                for (int i = 0; i < 2; i++) {
                    try {
                        success = BandConnection.obtain(sharedPref, appSettings).send(BandCharacteristic.CLEAR_PULSE_OFFLINE);
                        // This pause after the first attempt also runs when that attempt
                        // succeeded; the loop only stops on success after it.
                        if (i <= 0) {
                            try {
                                final long now = System.currentTimeMillis();
                                // The pause lasts about one second: at most 190 sleeps of 5 ms
                                // (950 ms) or 1000 ms of wall time, whichever ends first.
                                for (int l = 0; l < 190 && System.currentTimeMillis() - now < 1000L; l++) {
                                    Thread.sleep(5);
                                }
                            } catch (InterruptedException ie) {
                                // Ignore
                            }
                        }
                    } catch (MiBandException me) {
                        // Counting this as success stops both the retry and the 15-minute
                        // reschedule.
                        if (me.getErrorType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                            // No reschedule while Bluetooth is off
                            success = true;
                            break;
                        }
                    } catch (Exception e) {
                        // Only a failure on the last attempt is reported; a first failure just
                        // waits and tries again.
                        if (i == 1) {
                            AlarmScheduler.onConnectionFailed(AlarmSettingsStore.getDeviceModel(sharedPref));
                            Crashlytics.log(Log.WARN, "MiBandIntentService", ".clearPulseOffline() i: " + i);
                            Crashlytics.logException(e);
                        } else {
                            try {
                                long now = System.currentTimeMillis();
                                for (int l = 0; l < 190 && System.currentTimeMillis() - now < 1000L; l++) {
                                    Thread.sleep(5);
                                }
                            } catch (InterruptedException ie) {
                                // Ignore
                            }
                        }
                    }
                    if (success) {
                        break;
                    }
                }
            }

            // 15 * 60 * 1000 = 900000 ms, so the next try is 15 minutes from now.
            if (!success) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 and later this variant still fires in Doze; older releases only
                    // have setExact.
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + 15 * 60 * 1000L, pi);
                } else {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + 15 * 60 * 1000L, pi);
                }
            }
        }
    }

    /**
     * Turns the band's sleep assistant on or off and returns whether the command was accepted.
     * When enabled is false, nothing is sent and false is returned.
     */
    public static boolean setSleepAssistant2(
            final boolean enabled,
            final SharedPreferences sharedPref,
            final AppSettings appSettings,
            final boolean on,
            final boolean ownConnection) {
        boolean success = false;
        if (enabled) {
            for (int i = 0; i < 2; i++) {
                BandConnection bandConnection = null;
                try {
                    // With ownConnection a new connection is made and closed in finally; otherwise
                    // the obtained connection is left open for its other users.
                    bandConnection = ownConnection ?
                            BandConnection.create(sharedPref) :
                            BandConnection.obtain(sharedPref, appSettings);
                    success = bandConnection.send(
                            on ? BandCharacteristic.SLEEP_ASSISTANT_ON : BandCharacteristic.SLEEP_ASSISTANT_OFF);
                    // Returns on the first accepted send; a rejected first send waits about a
                    // second and retries once.
                    if (success) {
                        return success;
                    } else if (i <= 0) {
                        try {
                            final long now = System.currentTimeMillis();
                            for (int l = 0; l < 190 && System.currentTimeMillis() - now < 1000L; l++) {
                                Thread.sleep(5);
                            }
                        } catch (InterruptedException ie) {
                            // Ignore
                        }
                    }
                } catch (MiBandException me) {
                    // With Bluetooth off there is no retry, and false is returned.
                    if (me.getErrorType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        return success;
                    }
                } catch (Exception e) {
                    if (i == 1) {
                        AlarmScheduler.onConnectionFailed(AlarmSettingsStore.getDeviceModel(sharedPref));
                        Crashlytics.log(Log.WARN, "MiBandIntentService", ".setSleepAssistant() i: " + i);
                        Crashlytics.logException(e);
                    } else {
                        try {
                            final long now = System.currentTimeMillis();
                            for (int l = 0; l < 190 && System.currentTimeMillis() - now < 1000L; l++) {
                                Thread.sleep(5);
                            }
                        } catch (InterruptedException ie) {
                            // Ignore
                        }
                    }
                } finally {
                    // Only a connection opened here is closed here
                    if (bandConnection != null && ownConnection) {
                        bandConnection.close();
                    }
                }
            }
        }
        return success;
    }

    /**
     * Drives the timer or stopper: fires the alert once its time is due, otherwise shows progress,
     * writes ALARM-type times to the band and schedules the next wake-up.
     */
    public static void setTimeTimer2(final Context context, final SharedPreferences sharedPreferences, final AppSettings appSettings, final boolean connected) {
        try {
            final boolean onceStopperTimer = appSettings.isTimeTimerOn();
            final boolean autoStartStopperTimer = appSettings.isTimeStopperOn();
            long t = appSettings.getTimeAlert();
            final long currentTimeTimerTimeStart = appSettings.getTimeStart();
            // Neither feature on, or no alert time set: the pending wake-up is cancelled and
            // nothing else happens.
            if (!onceStopperTimer && !autoStartStopperTimer || t <= 0) {
                AlarmManager alarmManager = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(getTimerStopperPendingIntent(context));
                return;
            }
            final String onceType;
            final boolean onceNotification;
            final String onceTitle;
            final boolean entireOnceRepeat;
            final long entireOnceFirstDelay;
            final long entireOnceRepeatDelay;
            final boolean syncSettings;
            final boolean touchMode;
            final boolean touchAfterAlert;
            final boolean touchAfterStop;
            // When both are on, the timer settings win; the touch options apply only to the
            // stopper and stay false for the timer.
            if (onceStopperTimer) {
                onceType = appSettings.getTimerType();
                onceNotification = appSettings.isTimerNotification();
                onceTitle = appSettings.getTimerTitle();
                entireOnceRepeat = appSettings.isTimerRepeat();
                entireOnceFirstDelay = appSettings.getTimerFirstDelay();
                entireOnceRepeatDelay = appSettings.getTimerRepeatDelay();
                syncSettings = appSettings.isTimerSync();
                touchMode = false;
                touchAfterAlert = false;
                touchAfterStop = false;
            } else {
                onceType = appSettings.getStopperType();
                onceNotification = appSettings.isStopperNotification();
                onceTitle = appSettings.getStopperTitle();
                entireOnceRepeat = appSettings.isStopperRepeat();
                entireOnceFirstDelay = appSettings.getStopperFirstDelay();
                entireOnceRepeatDelay = appSettings.getStopperRepeatDelay();
                touchMode = appSettings.isStopperTouchMode();
                touchAfterAlert = appSettings.isStopperTouchAfterAlert();
                touchAfterStop = appSettings.isStopperTouchAfterStop();
                syncSettings = appSettings.isStopperSync();
            }
            final long now = System.currentTimeMillis();
            // Sync runs before the due check, so it happens on every call, including the one that
            // fires the alert.
            if (syncSettings) {
                AlarmScheduler.sync(sharedPreferences, appSettings, true);
            }
            // The alert time has been reached: the alert fires once and the stored state is reset,
            // with no further wake-up scheduled.
            if (now >= t) {
                // BELL starts the bell alert and then the optional notification; ALARM only sends
                // the notification. Any other type fires nothing but still clears the state below.
                switch (onceType) {
                    case "BELL": {
                        Intent alert = new Intent(context, MiBandIntentService.class);
                        alert.setAction(AlertAction.ALERT_BELL.toString());
                        MiBandIntentService.start(context, alert);
                        if (onceNotification && onceTitle != null) {
                            final DeviceModel deviceModel = AlarmSettingsStore.getDeviceModel(sharedPreferences);
                            // Devices that support long text get one combined message of title,
                            // time label, formatted time and function name. Other devices get only
                            // the title.
                            if (deviceModel != null && deviceModel.isLongTextSupported()) {
                                final String functionName =
                                        context.getString(onceStopperTimer ? 2131821268 : 2131821267);
                                final String timeAlarmListTitle =
                                        context.getString(onceStopperTimer ? 2131821274 : 2131821256) + ":";
                                final String timeAlarmListValue = onceTitle + DeviceModel.SEPARATOR + timeAlarmListTitle + deviceModel.valueSeparator + DateUtils2.formatDateTime(context, t) + DeviceModel.SEPARATOR + functionName + DeviceModel.SEPARATOR;
                                new AlarmNotifier(null, timeAlarmListValue);
                            } else {
                                new AlarmNotifier(onceTitle, null);
                            }
                        }
                        break;
                    }
                    case "ALARM": {
                        if (onceNotification && onceTitle != null) {
                            final DeviceModel deviceModel = AlarmSettingsStore.getDeviceModel(sharedPreferences);
                            if (deviceModel != null && deviceModel.isLongTextSupported()) {
                                final String functionName =
                                        context.getString(onceStopperTimer ? 2131821268 : 2131821267);
                                final String timeAlarmListTitle =
                                        context.getString(onceStopperTimer ? 2131821274 : 2131821256) + ":";
                                final String timeAlarmListValue = onceTitle + DeviceModel.SEPARATOR + timeAlarmListTitle + deviceModel.valueSeparator + DateUtils2.formatDateTime(context, t) + DeviceModel.SEPARATOR + functionName + DeviceModel.SEPARATOR;
                                new AlarmNotifier(null, timeAlarmListValue);
                            } else {
                                new AlarmNotifier(onceTitle, null);
                            }
                        }
                        break;
                    }
                }
                // Both the timer and stopper flags are cleared, whichever one was running.
                appSettings.put("pref_time_timer_time_alert", 0);
                appSettings.put("pref_time_timer_time_start", 0);
                appSettings.put("pref_time_timer", false);
                appSettings.put("pref_time_stopper", false);
                // Turn on Touch mode
                if (autoStartStopperTimer && touchMode && (touchAfterAlert || touchAfterStop) && !onceNotification) {
                    Intent intent = new Intent(context, MiBandIntentService.class);
                    intent.setAction("hu.example.mibandage.action.TOUCH_ON");
                    MiBandIntentService.start(context, intent);
                }
                AndroidNotificationListenerService.updateTimeNotification(context, appSettings);
                return;
            }
            // Not yet due: start a progress alert with the function name, optional title and
            // target time.
            Intent alert = new Intent(context, MiBandIntentService.class);
            alert.setAction(AlertAction.ALERT_TIMER_SHOW.toString());
            alert.putExtra("hu.example.mibandage.extra.TIME_ALARM_FUNCTION",
                    context.getString(onceStopperTimer ? 2131821268 : 2131821267));
            if (onceTitle != null && !onceTitle.isEmpty()) {
                alert.putExtra("hu.example.mibandage.extra.TIME_ALARM_TITLE", onceTitle);
            }
            alert.putExtra("hu.example.mibandage.extra.TIME_ALARM_VALUE_TITLE",
                    context.getString(onceStopperTimer ? 2131821274 : 2131821256) + ":");
            alert.putExtra("hu.example.mibandage.extra.TIME_ALARM_VALUE", t);
            if (onceStopperTimer) {
                alert.putExtra("hu.example.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_TITLE",
                        context.getString(2131821275) + ":");
                // Timer shows the time left, t - now; for example, t 90 s ahead gives 90000 ms.
                alert.putExtra("hu.example.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_VALUE", t - now);
            } else {
                // A disconnected stopper shows the time left, rounded up. A connected one shows
                // the time elapsed since the stored start.
                if (!connected) {
                    alert.putExtra("hu.example.mibandage.extra.TIME_ALARM_ROUND_UP", true);
                    alert.putExtra("hu.example.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_TITLE",
                            context.getString(2131821275) + ":");
                    alert.putExtra("hu.example.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_VALUE", t - now);
                } else {
                    alert.putExtra("hu.example.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_TITLE",
                            context.getString(2131821257) + ":");
                    alert.putExtra("hu.example.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_VALUE", now - currentTimeTimerTimeStart);
                }
            }
            MiBandIntentService.start(context, alert);
            // The band alarm holds only hour and minute, in the device's local time zone, written
            // into bytes 2 and 3 of the value.
            if (onceType.equals("ALARM")) {
                final Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTimeInMillis(t);
                final int hour = calendar.get(Calendar.HOUR_OF_DAY);
                final int minute = calendar.get(Calendar.MINUTE);
                final byte[] timeValue = BandCharacteristic.TIMER_ALARM.getValue();
                timeValue[2] = (byte) hour;
                timeValue[3] = (byte) minute;
                final byte[] timeUniqueValue = BandCharacteristic.TIMER_ALARM_UNIQUE.getValue();
                timeUniqueValue[2] = timeValue[2];
                timeUniqueValue[3] = timeValue[3];
                if (AndroidBroadcastReceiver.isDeviceSet(sharedPreferences)) {
                    for (int i = 0; i < 2; i++) {
                        BandConnection bandConnection = null;
                        try {
                            // With connected, the existing connection is reused and left open;
                            // otherwise a new one is made here and closed in finally.
                            bandConnection = connected ? BandConnection.obtain(sharedPreferences, appSettings) :
                                    BandConnection.create(sharedPreferences);
                            // Fixed 300 ms wait (6 × 50 ms) after the connection is obtained,
                            // before the write.
                            try {
                                for (int l = 0; l < 6; l++) {
                                    Thread.sleep(50);
                                }
                            } catch (InterruptedException ie) {
                                // Ignore
                            }
                            final boolean success = bandConnection.write(BandCharacteristic.TIMER_ALARM, timeValue);
                            if (success) {
                                break;
                            } else if (i <= 0) {
                                try {
                                    final long now2 = System.currentTimeMillis();
                                    for (int l = 0; l < 190 && System.currentTimeMillis() - now2 < 1000L; l++) {
                                        Thread.sleep(5);
                                    }
                                } catch (InterruptedException ie) {
                                    // Ignore
                                }
                            }
                        } catch (MiBandException me) {
                            // Bluetooth off ends the attempts without reporting a failure.
                            if (me.getErrorType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                                break;
                            }
                        } catch (Exception e) {
                            if (i == 1) {
                                AlarmScheduler.onConnectionFailed(AlarmSettingsStore.getDeviceModel(sharedPreferences));
                                Crashlytics.log(Log.WARN, "MiBandIntentService", ".setTimeTimer() i: " + i);
                                Crashlytics.logException(e);
                            } else {
                                try {
                                    final long now2 = System.currentTimeMillis();
                                    for (int l = 0; l < 190 && System.currentTimeMillis() - now2 < 1000L; l++) {
                                        Thread.sleep(5);
                                    }
                                } catch (InterruptedException ie) {
                                    // Ignore
                                }
                            }
                        } finally {
                            // Only a connection opened here is closed here
                            if (bandConnection != null && !connected) {
                                bandConnection.close();
                            }
                        }
                    }
                }
            }
            // Next wake-up: the earlier of the first reminder and the next repeated reminder
            if (entireOnceRepeat && (entireOnceFirstDelay > 0 || entireOnceRepeatDelay > 0)) {
                // The first reminder counts only if t - firstDelay is still in the future.
                long resultFirstDelayTime = 0;
                if (entireOnceFirstDelay > 0) {
                    resultFirstDelayTime = t - entireOnceFirstDelay;
                    if (resultFirstDelayTime <= now) {
                        resultFirstDelayTime = 0;
                    }
                }
                long subSequentTime = 0;
                if (entireOnceRepeatDelay > 0) {
                    // Timer reminders lie on the grid t - k*repeatDelay; take the earliest point
                    // still after now. For example, with t = now+25 min and a delay of 10 min, the
                    // grid gives now+15, then now+5, and stops before now-5, so the result is
                    // now+5.
                    if (onceStopperTimer) {
                        subSequentTime = t - entireOnceRepeatDelay;
                        if (subSequentTime > now) {
                            while (true) {
                                final long subSequentTime2 = subSequentTime - entireOnceRepeatDelay;
                                if (subSequentTime2 <= now) {
                                    break;
                                }
                                subSequentTime = subSequentTime2;
                            }
                        } else {
                            subSequentTime = 0;
                        }
                    } else if (now + entireOnceRepeatDelay < t) {
                        subSequentTime = currentTimeTimerTimeStart;
                        do {
                            subSequentTime += entireOnceRepeatDelay;
                        } while (subSequentTime < now);
                    }
                }
                // Zero means no candidate. With neither candidate, t stays the alert time itself.
                if (resultFirstDelayTime > 0 && subSequentTime > 0) {
                    t = Math.min(resultFirstDelayTime, subSequentTime);
                } else if (resultFirstDelayTime > 0) {
                    t = resultFirstDelayTime;
                } else if (subSequentTime > 0) {
                    t = subSequentTime;
                }
            }
            if (t > 0) {
                AlarmManager alarmManager = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);

                PendingIntent pIn = getTimerStopperPendingIntent(context);

                // Cancelling first makes this wake-up replace any earlier one for the same
                // PendingIntent.
                alarmManager.cancel(pIn);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pIn);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, t, pIn);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
}
