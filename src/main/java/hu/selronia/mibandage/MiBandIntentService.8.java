package hu.selronia.mibandage;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import hu.selronia.mibandage.widget.TimeAlarmWidgetProvider;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import unnamed.BandCharacteristic;
import unnamed.BandConnection;
import unnamed.DeviceModel;
import unnamed.AlarmSettingsStore;
import unnamed.AlarmScheduler;
import unnamed.AppSettings;
import unnamed.TimeAlarmEntry;
import unnamed.TimeAlarmStore;
import unnamed.DateUtils2;

/**
 * IntentService whose static helpers drive time alarms on the band and schedule them with
 * AlarmManager. The helpers start this service with actions for the alerts.
 */
public class MiBandIntentService extends IntentService {
    private static final char[][] charTable;
    private static final String[][] stringTable;

    /**
     * Stops the running timer or stopper. Returns true when the type needs no band or the band
     * confirmed the stop. Returns false when the band is not connected, Bluetooth is disabled, or
     * both attempts fail.
     */
    public static boolean stopTimeAlarm(Context context, SharedPreferences preferences, AppSettings settings, boolean secondTry) {
        boolean timerEnabled = settings.isTimerEnabled();
        boolean stopperEnabled = settings.isStopperEnabled();
        String alarmType;

        // The timer takes precedence over the stopper. Only the stopper path starts the TOUCH_ON
        // action.
        if (timerEnabled) {
            alarmType = settings.getTimerType();
        } else if (stopperEnabled) {
            alarmType = settings.getStopperType();
            Intent networkIntent = new Intent(context, MiBandIntentService.class);
            networkIntent.setAction("hu.example.mibandage.action.TOUCH_ON");
            start(context, networkIntent);
        } else {
            alarmType = null;
        }

        boolean ok;
        // Only the ALARM type needs confirmation from the band. Every other type, including none,
        // counts as stopped.
        if ("ALARM".equals(alarmType)) { //csak ha van használatban a riasztás
            ok = false;
            if (AndroidBroadcastReceiver.isBandConnected(preferences)) {
                DeviceModel deviceModel = AlarmSettingsStore.load(preferences);

                for (int i = 0; i < 2; i++) { // up to two attempts
                    BandConnection bluetoothConnection = null;
                    try {
                        // When secondTry is true, the overload with settings is used.
                        bluetoothConnection = secondTry ? BandConnection.open(preferences, settings) : BandConnection.open(preferences);

                        try {
                            // Six 50 ms sleeps give the new connection about 300 ms before the
                            // first request. An interrupt cuts the pause short, and the request
                            // still goes out.
                            for (int t = 0; t < 6; t++) {
                                Thread.sleep(50);
                            }
                        } catch (InterruptedException ignored) {
                        }

                        // Models with extended alerts must report both flags before the stop
                        // counts as confirmed.
                        ok = bluetoothConnection.checkFlag(BandCharacteristic.TIME_ALARM_ENABLED);
                        if (ok && deviceModel.hasExtendedAlerts()) {
                            ok = bluetoothConnection.checkFlag(BandCharacteristic.TIME_ALARM_EXTENDED);
                        }
                        if (ok) {
                            break;
                        }

                        if (i < 2) {
                            // Both the 190-step cap and the elapsed-time check bound this pause,
                            // so slow sleeps cannot stretch it much past one second.
                            try {
                                // wait at most 1 second before the next attempt
                                for (long st = System.currentTimeMillis(), t = 0; t < 190 && System.currentTimeMillis() - st < 1000; t++) {
                                    Thread.sleep(5);
                                }
                            } catch (InterruptedException ignored) {
                            }
                        }
                    } catch (MiBandException bleEx) {
                        ok = false;
                        // A disabled Bluetooth adapter ends the attempts at once, and ok stays
                        // false.
                        if (bleEx.getErrorType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                            break; //nem lehet miatta vesződni
                        }
                    } catch (Exception ex) {
                        ok = false;
                        // Only a failure on the second attempt clears the time timer and reports
                        // the exception. The first failure waits and retries.
                        if (i == 1) {
                            AlarmScheduler.clearTimeTimer(deviceModel);

                            Crashlytics.log(Log.WARN, "MiBandIntentService", ".clearTimeTimer() " + i);
                            Crashlytics.logException(ex);
                        } else {
                            try {
                                for (long st = System.currentTimeMillis(), t = 0; t < 190 && System.currentTimeMillis() - st < 1000; t++) {
                                    Thread.sleep(5);
                                }
                            } catch (InterruptedException ignored) {
                            }
                        }
                    } finally {
                        // The connection is closed only when secondTry is false. With secondTry it
                        // is left open.
                        if (bluetoothConnection != null && !secondTry) {
                            bluetoothConnection.close();
                        }
                    }
                }
            }
        } else {
            ok = true;
        }

        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getTimerStopperPendingIntent(context));

        // Settings are cleared only after confirmation and only when secondTry is false. An
        // unconnected band keeps ok false, so the timer state stays stored.
        if (ok && !secondTry) {
            settings.put("pref_time_timer_time_alert", 0);
            settings.put("pref_time_timer_time_start", 0);
            settings.put("pref_time_timer", false);
            settings.put("pref_time_stopper", false);
        }

        return ok;
    }

    /**
     * Mode 1 runs the reminder or alarm action now. Mode 0 writes ALARM items to the band and
     * hands BELL items to sendTimeReminder. Any other mode only reschedules. An enabled item gets
     * its next exact trigger only when ok is true and enabledInt is non-zero.
     */
    public static boolean setTimeAlarm2(Context context, SharedPreferences preferences, AppSettings settings, TimeAlarmEntry item, int mode, boolean secondTry) {
        boolean ok;

        new StringBuilder("setTimeAlarm: timeAlarmEntry: ").append(item);
        if (item.isEnabled()) {
            Calendar cal = Calendar.getInstance();
            Date alarmDate = DateUtils2.toDate(item.getTime());

            // non-zero when the next alarm has to be scheduled
            int enabledInt;

            if (mode == 1) {

                boolean v;
                if (!item.isMondayNot()
                        && !item.isTuesdayNot()
                        && !item.isWednesdayNot()
                        && !item.isThursdayNot()
                        && !item.isFridayNot()
                        && !item.isSaturdayNot()
                        && !item.isSundayNot()) {  //ha nincsenek napok bejelölve
                    // A one-time alarm whose time has passed is switched off and saved, and
                    // enabledInt 0 keeps it from being rescheduled.
                    if (cal.getTimeInMillis() >= alarmDate.getTime()) { //ebben az esetben ha már lejátszódott, akkor automatikusan kikapcsoljuk
                        item.setEnabled(false);

                        TimeAlarmStore dbHelper = new TimeAlarmStore(context);
                        dbHelper.update(item);
                        dbHelper.close();

                        v = true;
                        enabledInt = 0;
                    } else {
                        v = true;
                        enabledInt = 1;
                    }
                } else { //ha vannak napok előírva
                    // With repeat days, v only says whether today is one of them. enabledInt stays
                    // 1, so the next trigger is scheduled even on days when nothing is done.
                    switch (cal.get(Calendar.DAY_OF_WEEK)) {
                        case Calendar.MONDAY:
                            v = item.isMondayNot();
                            break;
                        case Calendar.TUESDAY:
                            v = item.isTuesdayNot();
                            break;
                        case Calendar.WEDNESDAY:
                            v = item.isWednesdayNot();
                            break;
                        case Calendar.THURSDAY:
                            v = item.isThursdayNot();
                            break;
                        case Calendar.FRIDAY:
                            v = item.isFridayNot();
                            break;
                        case Calendar.SATURDAY:
                            v = item.isSaturdayNot();
                            break;
                        case Calendar.SUNDAY:
                            v = item.isSundayNot();
                            break;
                        default:
                            v = false;
                            break;
                    }
                    enabledInt = 1;
                }

                if (v) {
                    if (item.isTimerReset()) {
                        AlarmScheduler.setTimeTimer(preferences, settings, true);
                    }

                    // With an offset and the alarm time still ahead, this run is the early
                    // reminder. Only the reminder is sent, and the alarm action waits for the next
                    // trigger.
                    if (item.hasOffset() && cal.getTimeInMillis() < alarmDate.getTime()) { // reminder before the alarm time
                        switch (item.getReminderType()) {
                            case REMAINING_TIME: {
                                // Sent in milliseconds, e.g. an alarm at 07:00 handled at 06:50
                                // gives 600000.
                                long valueRemaining = alarmDate.getTime() - cal.getTimeInMillis();

                                Intent i = new Intent(context, MiBandIntentService.class);
                                i.setAction(AlertAction.ALERT_TIMER_SHOW.toString());
                                i.putExtra("hu.example.mibandage.extra.TIME_ALARM_FUNCTION", context.getString(R.string.pref_title_time_alarm));
                                i.putExtra("hu.example.mibandage.extra.TIME_ALARM_TITLE", item.getTitle());
                                i.putExtra("hu.example.mibandage.extra.TIME_ALARM_VALUE_TITLE", context.getString(R.string.pref_title_time_alarm_time) + ":");
                                i.putExtra("hu.example.mibandage.extra.TIME_ALARM_VALUE", alarmDate.getTime());
                                i.putExtra("hu.example.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_TITLE", context.getString(R.string.pref_title_time_alarm_time_elapsed) + ":");
                                i.putExtra("hu.example.mibandage.extra.TIME_ALARM_REMAINING_ELAPSED_VALUE", valueRemaining);
                                i.putExtra("hu.example.mibandage.extra.TIME_ALARM_ROUND_UP", true);

                                start(context, i);
                                break;
                            }
                            case VIBRATION: {
                                Intent i = new Intent(context, MiBandIntentService.class);
                                i.setAction(AlertAction.ALERT_VIBRATE_DEFINED.toString());
                                // The item's three vibration values are sent in order as one
                                // array.
                                i.putExtra("hu.example.mibandage.extra.VIBRATE_DEFINED_VALUE", new int[]{item.getVibrateValue1(), item.getVibrateValue2(), item.getVibrateValue3()});

                                start(context, i);
                                break;
                            }
                            default:
                                break;
                        }
                    } else {
                        switch (item.getAlarmType()) {
                            case ALARM: {
                                if (item.isTextEnabled()) {
                                    DeviceModel deviceModel = AlarmSettingsStore.load(preferences);

                                    if (deviceModel != null && deviceModel.hasExtendedAlerts()) {
                                        String functionTitle = context.getString(R.string.pref_title_time_alarm);
                                        String titleTitle = item.getTitle();
                                        String valueTitle = context.getString(R.string.pref_title_time_alarm_time) + ":";
                                        long value = alarmDate.getTime();

                                        // Models with extended alerts get one text of title, time
                                        // label, formatted time and function title, joined by the
                                        // model's separators. Other models get only the title.
                                        String text = titleTitle + DeviceModel.TEXT_SEPARATOR;
                                        text += valueTitle + deviceModel.textNewline;
                                        text += DateUtils2.formatDateTime(context, value) + deviceModel.textNewline;
                                        text += DeviceModel.TEXT_SEPARATOR + functionTitle + DeviceModel.TEXT_SEPARATOR;

                                        new AlarmNotifier(null, text);
                                    } else {
                                        new AlarmNotifier(item.getTitle(), null);
                                    }
                                }
                                break;
                            }
                            case BELL: { //csengés
                                Intent i = new Intent(context, MiBandIntentService.class);
                                i.setAction(AlertAction.ALERT_BELL.toString());

                                start(context, i);

                                if (item.isTextEnabled()) {
                                    DeviceModel deviceModel = AlarmSettingsStore.load(preferences);

                                    if (deviceModel != null && deviceModel.hasExtendedAlerts()) {
                                        String functionTitle = context.getString(R.string.pref_title_time_alarm);
                                        String titleTitle = item.getTitle();
                                        String valueTitle = context.getString(R.string.pref_title_time_alarm_time) + ":";
                                        long value = alarmDate.getTime();

                                        String text = titleTitle + DeviceModel.TEXT_SEPARATOR;
                                        text += valueTitle + deviceModel.textNewline;
                                        text += DateUtils2.formatDateTime(context, value) + deviceModel.textNewline;
                                        text += DeviceModel.TEXT_SEPARATOR + functionTitle + DeviceModel.TEXT_SEPARATOR;

                                        new AlarmNotifier(null, text);
                                    } else {
                                        new AlarmNotifier(item.getTitle(), null);
                                    }
                                }

                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                ok = true;
            } else if (mode == 0)
            {
                switch (item.getAlarmType()) {
                    case ALARM: { //BLE
                        Calendar calendar = GregorianCalendar.getInstance();
                        calendar.setTime(alarmDate);
                        int alarmHour = calendar.get(Calendar.HOUR_OF_DAY);
                        int alarmMinute = calendar.get(Calendar.MINUTE);
                        int dayOfWeek = 0;

                        // The TIME_ALARM_SET value is copied to exactly 5 bytes, so the writes
                        // below never touch the template. Byte 1 is shifted by the slot number,
                        // bytes 2 and 3 hold the 24-hour hour and the minute, and byte 4 holds the
                        // day mask.
                        byte[] data = Arrays.copyOf(BandCharacteristic.TIME_ALARM_SET.getValue(), 5);
                        data[1] += (byte) item.getSlot();
                        data[2] = (byte) alarmHour;
                        data[3] = (byte) alarmMinute;

                        // day bits: Monday = 1 ... Sunday = 64
                        if (!item.isMondayNot()
                                && !item.isTuesdayNot()
                                && !item.isWednesdayNot()
                                && !item.isThursdayNot()
                                && !item.isFridayNot()
                                && !item.isSaturdayNot()
                                && !item.isSundayNot()) {  //nincsenek napok bejelölve
                            // 128 marks an alarm with no repeat days. Otherwise the mask is the
                            // sum of the selected day bits, e.g. Monday, Wednesday and Friday give
                            // 1 + 4 + 16 = 21, so bit 128 is never set together with a day.
                            dayOfWeek = 128;
                        } else { //vannak bejelölt napok
                            if (item.isMondayNot()) {
                                dayOfWeek += 1;
                            }
                            if (item.isTuesdayNot()) {
                                dayOfWeek += 2;
                            }
                            if (item.isWednesdayNot()) {
                                dayOfWeek += 4;
                            }
                            if (item.isThursdayNot()) {
                                dayOfWeek += 8;
                            }
                            if (item.isFridayNot()) {
                                dayOfWeek += 16;
                            }
                            if (item.isSaturdayNot()) {
                                dayOfWeek += 32;
                            }
                            if (item.isSundayNot()) {
                                dayOfWeek += 64;
                            }
                        }
                        data[4] = (byte) dayOfWeek;

                        ok = false;
                        if (AndroidBroadcastReceiver.isBandConnected(preferences)) {
                            for (int i = 0; i < 2; i++) { // up to two attempts
                                BandConnection bluetoothConnection = null;
                                try {
                                    // This method uses the opposite overloads from stopTimeAlarm:
                                    // the settings overload is used only when secondTry is false.
                                    bluetoothConnection = secondTry ? BandConnection.open(preferences) : BandConnection.open(preferences, settings);

                                    try {
                                        for (int t = 0; t < 6; t++) {
                                            Thread.sleep(50);
                                        }
                                    } catch (InterruptedException ignored) {
                                    }

                                    // Only a successful write leaves the loop early. After an
                                    // exception, ok keeps its earlier false value.
                                    ok = bluetoothConnection.write(BandCharacteristic.TIME_ALARM_SET, data);

                                    if (ok) {
                                        break;
                                    }

                                    if (i < 2) {
                                        try {
                                            // wait at most 1 second before the next attempt
                                            for (long st = System.currentTimeMillis(), t = 0; t < 190 && System.currentTimeMillis() - st < 1000; t++) {
                                                Thread.sleep(5);
                                            }
                                        } catch (InterruptedException ignored) {
                                        }
                                    }
                                } catch (MiBandException bleEx) {
                                    if (bleEx.getErrorType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                                        break; //nem lehet miatta vesződni
                                    }
                                } catch (Exception ex) {
                                    // Only a failure on the second attempt clears the time timer
                                    // and reports the exception. The first failure just waits and
                                    // retries.
                                    if (i == 1) {
                                        AlarmScheduler.clearTimeTimer(AlarmSettingsStore.load(preferences));

                                        Crashlytics.log(Log.WARN, "MiBandIntentService", ".setTimeAlarm() i: " + i);
                                        Crashlytics.logException(ex);
                                    } else {
                                        try {
                                            for (long st = System.currentTimeMillis(), t = 0; t < 190 && System.currentTimeMillis() - st < 1000; t++) {
                                                Thread.sleep(5);
                                            }
                                        } catch (InterruptedException ignored) {
                                        }
                                    }
                                } finally {
                                    // Here the connection is closed only when secondTry is true.
                                    if (bluetoothConnection != null && secondTry) {
                                        bluetoothConnection.close();
                                    }
                                }
                            }
                        }

                        enabledInt = 1;
                        break;
                    }
                    case BELL: { //csengés
                        sendTimeReminder(preferences, settings, context, item, true, mode, true);

                        enabledInt = 1;
                        ok = true;
                        break;
                    }
                    default:
                        enabledInt = 1;
                        ok = true;
                        break;
                }
            } else {
                enabledInt = 1;
                ok = true;
            }

            if (ok && enabledInt != 0) {
                //the code of setting the next time
                long nowInMillis = cal.getTimeInMillis();
                cal.setTime(alarmDate);

                if (nowInMillis > alarmDate.getTime()) {
                    // For add(), DAY_OF_WEEK steps whole days, so a passed alarm time moves
                    // exactly one day later.
                    cal.add(Calendar.DAY_OF_WEEK, 1);
                }

                if (item.hasOffset() && nowInMillis + item.getOffsetMillis() < cal.getTimeInMillis()) {
                    // Moves the trigger earlier by the offset so the reminder runs first. For
                    // example, an alarm at 07:00 with a 10 minute offset, handled at 06:00,
                    // triggers at 06:50. When that run happens, 06:50 plus 10 minutes is not
                    // before 07:00, so the next trigger is the alarm time itself. The offset is
                    // applied as int milliseconds.
                    cal.add(Calendar.MILLISECOND, (int) (item.getOffsetMillis() * -1L));
                }

                AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                PendingIntent pi = getTimeAlarmPendingIntent(context, item);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From API 23 the exact alarm may also fire while the device idles. RTC_WAKEUP
                    // uses wall-clock time and wakes the device.
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
                } else {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
                }
            }
        } else
        {
            // Disabled items are passed to sendTimeReminder with a flag set for BELL items, and
            // its result becomes the return value.
            ok = sendTimeReminder(preferences, settings, context, item, secondTry, mode, item.getAlarmType() == TimeAlarmEntry.AlarmType.BELL);
        }

        // These refreshes run on every path, whatever ok is.
        AndroidNotificationListenerService.requestOngoingUpdate(context, null);

        addTimeAlarmShortcut(context);

        TimeAlarmWidgetProvider.refresh(context);

        return ok;
    }

}
