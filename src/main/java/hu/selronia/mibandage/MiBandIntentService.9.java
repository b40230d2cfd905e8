package hu.selronia.mibandage;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.DateUtils;

import com.crashlytics.android.Crashlytics;
import hu.selronia.mibandage.ui.ReminderActivity;
import hu.selronia.mibandage.widget.ReminderWidgetProvider;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import unnamed.ae;
import unnamed.BandCommand;
import unnamed.BandConnection;
import unnamed.AbsDeviceModel;
import unnamed.MiBandFactory;
import unnamed.AlarmScheduler;
import unnamed.AppSettings;
import unnamed.TimeAlarmEntry;
import unnamed.Reminder;
import unnamed.ReminderStore;
import unnamed.StringUtil;
import unnamed.AppUtils;
import unnamed.dc;
import unnamed.fl;
import unnamed.fo;

public class MiBandIntentService extends IntentService {

    private static final char[][] charReplacementPairs;

    private static final Object[][] hebrewTable;

    private static final Object[][] arabicTable;

    public static boolean sendTimeReminder(SharedPreferences preferences, AppSettings appSettings,
                                           Context context, TimeAlarmEntry timeAlarm,
                                           boolean useExtraConnection, int setAddCurrent,
                                           boolean hasPreviousAlarm) {
        boolean result = true;

        // Only modes 0 and 1 write to the band. Any other value skips the writes and keeps result
        // true, but the system alarm below is still cancelled.
        if (setAddCurrent == 0
                || setAddCurrent == 1) {

            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(AppUtils.toDate(timeAlarm.getTime()));
            int alarmHour = calendar.get(Calendar.HOUR_OF_DAY);
            int alarmMinute = calendar.get(Calendar.MINUTE);

            // The copy is written to, so the array returned by getValue() is left unchanged.
            // Adding the alarm index to byte 1 selects the slot, for example index 2 adds 2.
            byte[] alarmHex = Arrays.copyOf(
                    BandCommand.TIME_ALARMS_SET.getValue(), 5);
            alarmHex[1] += timeAlarm.getIndex();

            // The hour (0-23) and minute (0-59) always fit in one byte.
            alarmHex[2] = (byte) alarmHour;
            alarmHex[3] = (byte) alarmMinute;
            // one bit per weekday; 0x80 when the alarm has no weekdays
            if (timeAlarm.isMonday()
                    || timeAlarm.isTuesday()
                    || timeAlarm.isWednesday()
                    || timeAlarm.isThursday()
                    || timeAlarm.isFriday()
                    || timeAlarm.isSaturday()
                    || timeAlarm.isSunday()) {
                byte daysByte = (byte) 0;
                if (timeAlarm.isMonday()) {
                    // Example: Monday and Friday give 1 + 16 = 17. All seven days give 127, so the
                    // mask never reaches 0x80.
                    daysByte += 1;
                }
                if (timeAlarm.isTuesday()) {
                    daysByte += 2;
                }
                if (timeAlarm.isWednesday()) {
                    daysByte += 4;
                }
                if (timeAlarm.isThursday()) {
                    daysByte += 8;
                }
                if (timeAlarm.isFriday()) {
                    daysByte += 16;
                }
                if (timeAlarm.isSaturday()) {
                    daysByte += 32;
                }
                if (timeAlarm.isSunday()) {
                    daysByte += 64;
                }
                alarmHex[4] = daysByte;
            } else {
                alarmHex[4] = (byte) 128;
            }

            AbsDeviceModel deviceModel = MiBandFactory.getDeviceModel(preferences);
            // Carries the same slot, hour and minute. Byte 4 keeps the template value, or 0 if the
            // template is shorter than five bytes.
            byte[] addAlarmHex = Arrays.copyOf(
                    BandCommand.TIME_ALARMS_ADD_CURRENT.getValue(), 5);
            addAlarmHex[1] += timeAlarm.getIndex();
            addAlarmHex[2] = (byte) alarmHour;
            addAlarmHex[3] = (byte) alarmMinute;

            // From here on, result reflects only the band writes, over at most two attempts.
            result = false;
            for (int i = 0; i < 2; i++) {
                BandConnection bandService = null;
                try {
                    if (useExtraConnection) {
                        // A connection created here is used for one attempt only and is closed in
                        // the finally block. A shared connection from get() is never closed here.
                        bandService = BandConnection.create(preferences);
                    } else {
                        bandService = BandConnection.get(preferences, appSettings);
                    }

                    try {
                        // Waits 6 × 50 ms = 300 ms before each attempt's first write.
                        for (int j = 0; j < 6; j++) {
                            Thread.sleep(50L);
                        }
                    } catch (InterruptedException ignored) {
                        // interrupted
                    }

                    result = bandService.write(BandCommand.TIME_ALARMS_SET, alarmHex);
                    if (result) {
                        // The second command is sent only when a previous alarm exists and the
                        // model supports it. Otherwise a successful set alone ends the loop.
                        if (hasPreviousAlarm && deviceModel.isAlarmAddCurrentSupported()) {
                            result = bandService.write(BandCommand.TIME_ALARMS_ADD_CURRENT, addAlarmHex);
                            if (result) {

                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    if (i < 2) {
                        try {
                            long before = System.currentTimeMillis();
                            // Waits before the retry: at most 190 × 5 ms = 950 ms of sleeping, and
                            // never past 1000 ms of wall time.
                            for (int j = 0; j < 190 && System.currentTimeMillis() - before < 1000; j++) {
                                Thread.sleep(5);
                            }
                        } catch (InterruptedException ignored) {
                            // interrupted
                        }
                    }
                } catch (MiBandException e) {
                    // With Bluetooth disabled no retry can succeed, so the loop stops. Other
                    // MiBandException reasons go straight to the next attempt without waiting.
                    if (e.getReason() == MiBandException.Reason.BLUETOOTH_DISABLED) {
                        break;
                    }
                } catch (final Exception e) {
                    // A failure is reported only on the second attempt. After the first failure
                    // the method waits up to about a second and tries again.
                    if (i == 1) {
                        AlarmScheduler.logDeviceModel(deviceModel);

                        Crashlytics.log(5, "MiBandIntentService",
                                ".clearTimeAlarm() i: " + i);
                        Crashlytics.logException(e);
                    } else {
                        try {
                            long before = System.currentTimeMillis();
                            for (int j = 0; j < 190 && System.currentTimeMillis() - before < 1000; j++) {
                                Thread.sleep(5);
                            }
                        } catch (InterruptedException ignored) {
                            // interrupted
                        }
                    }
                } finally {
                    if (bandService != null && useExtraConnection) {
                        bandService.close();
                    }
                }

            }
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        // The pending system alarm for this entry is cancelled whether or not the band accepted
        // the write.
        alarmManager.cancel(getTimeAlarmPendingIntent(context, timeAlarm));

        return result;
    }

    public static boolean setReminder(Context context, SharedPreferences mechanicalBandSettings,
                                      AppSettings appSettings, BandConnection bandService,
                                      Reminder reminderEntry,
                                      boolean useExtraConnection)
            throws MiBandException {
        boolean result = false;
        // This returns before the try block, so for an unconfigured band the finally block does
        // not run: no rescheduling, shortcut or widget refresh.
        if (!AndroidBroadcastReceiver.isBandConfigured(mechanicalBandSettings)) {
            return result;
        }
        AbsDeviceModel deviceModel = MiBandFactory.getDeviceModel(mechanicalBandSettings);

        Object[] nextReminder = null;
        try {
            try (ReminderStore dbStore = new ReminderStore(context)) {
                // The next reminder is read before this reminder's ids change. The finally block
                // uses it to re-arm the system alarm, and it stays null if the store throws first.
                nextReminder = dbStore.getNextReminder();
                if (deviceModel.isReminderSupported()) {
                    long nextTime = AppUtils.getNextTime(reminderEntry, null);

                    // A ONCE reminder is sent only while it still has an occurrence (nextTime >
                    // -1). WEEKLY is always sent. Anything else falls to the branch that removes
                    // the stored ids from the band.
                    if (reminderEntry.isEnabled()
                            && ((reminderEntry.getRepeat() == Reminder.Repeat.ONCE && nextTime > -1)
                            || reminderEntry.getRepeat() == Reminder.Repeat.WEEKLY)) {

                        Calendar calendarMin = GregorianCalendar.getInstance();
                        byte monthDaysByte = (byte) 0;
                        byte days = (byte) 0;
                        long minTime = 0;
                        long maxTime = 0;
                        switch (reminderEntry.getRepeat()) {
                            case ONCE:
                                minTime = nextTime;
                                maxTime = reminderEntry.getEndTime();
                                monthDaysByte = (byte) 9;

                                break;
                            case WEEKLY:
                                long[] calendarField = AppUtils.getWeeklyTimeRange(reminderEntry);
                                minTime = calendarField[0];
                                maxTime = calendarField[1];

                                // weekdays are spread over two bytes: Monday..Wednesday in the
                                // upper bits of the first, Thursday..Sunday in the second
                                monthDaysByte = (byte) 9;
                                days = (byte) 0;
                                if (reminderEntry.isMonday()) {
                                    monthDaysByte += 32;
                                }
                                if (reminderEntry.isTuesday()) {
                                    monthDaysByte += 64;
                                }
                                if (reminderEntry.isWednesday()) {
                                    // Adding (byte) 128 adds -128 and wraps, which sets the top
                                    // bit. Example: Monday and Wednesday give 9 + 32 + 128 = 0xA9.
                                    monthDaysByte += (byte) 128;
                                }
                                if (reminderEntry.isThursday()) {
                                    days += (byte) 1;
                                }
                                if (reminderEntry.isFriday()) {
                                    days += (byte) 2;
                                }
                                if (reminderEntry.isSaturday()) {
                                    days += (byte) 4;
                                }
                                if (reminderEntry.isSunday()) {
                                    days += (byte) 8;
                                }
                                break;
                        }

                        dc<Byte> sentIds = new dc<>();
                        dc<Byte> reminderIds;
                        // With an extra connection, the old ids are first removed from the band.
                        // The stored ids are wiped only if every removal succeeded, because a
                        // partial failure leaves those slots occupied.
                        if (useExtraConnection) {
                            String[] oldIdStrings = reminderEntry.getBandIds().split(
                                    ",");
                            for (String oldIdStr : oldIdStrings) {
                                if (oldIdStr.isEmpty()) {
                                    continue;
                                }
                                if (!(result = sendReminderId(bandService, deviceModel, Byte.parseByte(oldIdStr)))) {
                                    break;
                                }
                            }
                            if (result) {
                                reminderEntry.setBandIds("");
                                dbStore.update(reminderEntry);
                            }

                            // Counts the occurrences from minTime to maxTime inclusive, stepping
                            // by the interval. Example: a range of 0..3000 ms with a 1000 ms
                            // interval gives 0, 1000, 2000 and 3000, so count is 4.
                            int count = 0;
                            calendarMin.setTimeInMillis(minTime);
                            while (calendarMin.getTimeInMillis() <= maxTime) {
                                count++;
                                calendarMin.add(Calendar.MILLISECOND,
                                        reminderEntry.getInterval());
                            }
                            reminderIds = dbStore.getFreeIds();
                            if (reminderIds.size() < count) {
                                throw MiBandException.noFreeReminderId();
                            }
                        } else {
                            // On the shared connection the slots already stored on the reminder
                            // are overwritten in place. Free ids are used only when none are
                            // stored.
                            if (!reminderEntry.getBandIds().isEmpty()) {
                                reminderIds = new dc<>();
                                String[] oldIdStrings = reminderEntry.getBandIds().split(
                                        ",");
                                for (String oldIdStr : oldIdStrings) {
                                    if (oldIdStr.isEmpty()) {
                                        continue;
                                    }
                                    reminderIds.add(Byte.parseByte(oldIdStr));
                                }
                            } else {
                                reminderIds = dbStore.getFreeIds();
                            }
                        }

                        result = false;
                        String alertMessage = transformText(appSettings, deviceModel,
                                appSettings.isTransliterate(), appSettings.isReverseRtl(), appSettings.isUpperCase(),
                                reminderEntry.getTitle());

                        // The byte limit is three times the character limit, for example 32
                        // characters allow 96 bytes.
                        byte[] titleBytes = encodeUtf8Limited(
                                appSettings, deviceModel, alertMessage,
                                Math.min(alertMessage.length(), deviceModel.getMaxTextLength()),
                                deviceModel.getMaxTextLength() * 3
                        );

                        calendarMin.setTimeInMillis(minTime);
                        boolean remainingHandled = false;
                        while (calendarMin.getTimeInMillis() <= maxTime) {
                            Byte reminderId = reminderIds.removeAt(0);
                            // Six one-byte header fields, 7 bytes for encodeDateTime, the title
                            // and a terminating 0. Example: a 10-byte title gives a 24-byte
                            // command.
                            ByteBuffer reminderCommand = ByteBuffer.allocate(
                                    1 + 1 + 1 + 1 + 1 + 1 + 7 + titleBytes.length + 1);
                            reminderCommand.order(ByteOrder.LITTLE_ENDIAN);
                            reminderCommand.put((byte) 11);
                            reminderCommand.put(reminderId);
                            reminderCommand.put(monthDaysByte);
                            reminderCommand.put(days);
                            reminderCommand.put((byte) 0);
                            reminderCommand.put((byte) 0);
                            reminderCommand.put(BandConnection.encodeDateTime(calendarMin));
                            reminderCommand.put(titleBytes);
                            reminderCommand.put((byte) 0);
                            result = sendReminderData(bandService,
                                    deviceModel, reminderCommand.array());

                            // Only ids whose send succeeded are recorded, so a failed occurrence
                            // leaves no id stored for it.
                            if (result) {
                                sentIds.add(reminderId);
                            }

                            // An occurrence landing exactly on maxTime is the last one. Stopping
                            // here keeps the clamped end-of-range occurrence from being sent a
                            // second time.
                            if (calendarMin.getTimeInMillis() == maxTime) {
                                break;
                            }
                            calendarMin.add(Calendar.MILLISECOND,
                                    reminderEntry.getInterval());
                            // The clamped final occurrence has just been sent, so the loop ends.
                            if (remainingHandled) {
                                break;
                            }
                            // the last occurrence is sent at the end of the range
                            if (calendarMin.getTimeInMillis() > maxTime) {
                                calendarMin.setTimeInMillis(maxTime);
                                remainingHandled = true;
                            }
                        }
                        // Strips the first and last characters and every space from the list text,
                        // so "[3, 4]" becomes "3,4". This is the comma-separated form that the
                        // code above splits and parses.
                        if (!sentIds.isEmpty()) {
                            String sentIdsStr = sentIds.toString();
                            reminderEntry.setBandIds(sentIdsStr.substring(1,
                                    sentIdsStr.length() - 1
                            ).replaceAll(" ", ""));
                            dbStore.update(reminderEntry);
                        }
                    } else {
                        // Ordinals 0 to 2 only remove already stored ids from the band, and an
                        // empty id list counts as success. Any other repeat value reports failure.
                        result = true;
                        switch (reminderEntry.getRepeat().ordinal()) {
                            case 0:
                            case 1:
                            case 2:
                                if (!reminderEntry.getBandIds().isEmpty()) {
                                    result = false;
                                    String[] idStrings = reminderEntry.getBandIds().split(",");
                                    for (String idStr : idStrings) {
                                        if (idStr.isEmpty()) {
                                            continue;
                                        }
                                        if (!(result = sendReminderId(bandService, deviceModel,
                                                Byte.parseByte(idStr)))) {
                                            break;
                                        }
                                    }
                                    if (result) {
                                        reminderEntry.setBandIds("");
                                        dbStore.update(reminderEntry);
                                    }
                                }
                                break;
                            default:
                                result = false;
                                break;
                        }
                    }
                } else {
                    // Models without band reminders count as success, so the phone-side alarm is
                    // still rescheduled.
                    result = true;
                }
            }
        } catch (MiBandException e) {
            // Only Reason.OTHER propagates. Other MiBandException reasons are swallowed, and
            // result keeps whatever value it had when the exception was thrown.
            if (e.getReason() == MiBandException.Reason.OTHER) {
                throw e;
            }
        } catch (Exception e) {
            AlarmScheduler.logDeviceModel(deviceModel);

            Crashlytics.log(5, "MiBandIntentService",
                    ".setTimeReminder()");
            Crashlytics.logException(e);
        } finally {
            // The finally block runs after any caught exception too. Rescheduling happens only on
            // success, but the ongoing notification, the shortcut and the widgets are always
            // refreshed.
            if (result) {
                scheduleReminder(context, appSettings, deviceModel, nextReminder, null);
            }

            AndroidNotificationListenerService.requestOngoingUpdate(
                    context, null);
            addReminderShortcut(context);
            ReminderWidgetProvider.updateWidgets(context);
        }

        return result;
    }

    /**
     * nextReminder holds the Reminder at index 0 and its trigger time in milliseconds at index 1.
     * The alarm for that reminder is cancelled and, if one exists, set exactly at that time.
     */
    private static void scheduleReminder(Context context, AppSettings appSettings,
                                         AbsDeviceModel deviceModel,
                                         Object[] nextReminder, Reminder alertReminder) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE
        );
        Reminder prevReminder = null;
        if (nextReminder != null) {
            prevReminder = (Reminder) nextReminder[0];
        }
        PendingIntent pendingIntent = getReminderPendingIntent(
                context,
                prevReminder
        );
        // Cancelling first keeps only one pending alarm. When nextReminder is null this is the
        // only effect on the alarm.
        alarmManager.cancel(pendingIntent);
        if (nextReminder != null) {
            // On API 23 and later the alarm uses setExactAndAllowWhileIdle, so it also fires while
            // the device is idle in Doze.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, (Long) nextReminder[1],
                        pendingIntent);
            } else {
                alarmManager.setExact(
                        AlarmManager.RTC_WAKEUP,
                        (Long) nextReminder[1],
                        pendingIntent
                );
            }
        }
        if (alertReminder != null && alertReminder.isEnabled()) {
            // The phone alerts only when the band cannot show reminders itself and the user
            // enabled phone alerts.
            if (!deviceModel.isReminderSupported()
                    && appSettings.isReminderAlertOnPhone()) {
                Intent alertIntent = new Intent(context, MiBandIntentService.class);
                alertIntent.setAction(
                        AlertAction.ALERT_BELL.toString()
                );
                MiBandIntentService.start(context, alertIntent);
                new AlarmNotifier(alertReminder.getTitle(), null);
            }

            if (alertReminder.isNotification()) {
                Drawable wearableImage = ae.a_3(context, R.drawable.ic_alarm_dark_24dp);

                String channelId = "CHANNEL_ID_REMINDER";
                String deviceName = appSettings.getDeviceName();

                String time = AppUtils.formatTime(context, System.currentTimeMillis());

                String when = "";
                if (alertReminder.getPeriod() == Reminder.Period.CUSTOM) {
                    when = " (" + DateUtils.formatDateRange(
                            context, alertReminder.getStartTime(), alertReminder.getEndTime(),
                            DateUtils.FORMAT_SHOW_TIME) + ")";
                }
                AlarmScheduler.createNotificationChannel(context, "CHANNEL_ID_REMINDER", 4, R.string.reminder);
                fl.c mBuilder =
                        new fl.c(context, channelId)
                                .e(StringUtil.toDisplayText(deviceName))
                                .a("alarm")
                                .a(R.drawable.ic_notification_24dp)
                                .a(AppUtils.toBitmap(wearableImage))
                                .a((CharSequence) (time + " " + context.getString(R.string.reminder) + when))
                                .b((CharSequence) alertReminder.getTitle())
                                .c(-1)
                                .f(true)
                                .d(1)
                                .f(1)
                                .c((CharSequence) context.getString(2131820635))
                                .a(new fl.b().a(alertReminder.getTitle()))
                                .a(true)
                                .b(false);

                Intent resultIntent = new Intent(context, ReminderActivity.class);
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this activity with
                // request code 0.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(
                        context,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                );
                mBuilder.a(resultPendingIntent);
                fo notificationManager = fo.a(context);
                notificationManager.notify("hu.exampledev.mibandage.action.REMINDER",
                        8996,
                        mBuilder.build());
            }
        }
    }

    /**
     * Makes up to two writes 200 ms apart. Disabled Bluetooth stops the retries at once, and
     * unexpected exceptions are reported only on the second attempt.
     */
    private static boolean sendReminderData(BandConnection bandService, AbsDeviceModel deviceModel,
                                            byte[] reminderData) {
        boolean result = false;
        for (int i = 0; i < 2; i++) {
            try {
                result = bandService.write(BandConnection.Channel.REMINDER, reminderData, deviceModel);
                if (result) {
                    break;
                }

                if (i < 2) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {
                        // interrupted
                    }
                }
            } catch (MiBandException e) {
                if (e.getReason() == MiBandException.Reason.BLUETOOTH_DISABLED) {
                    break;
                }
            } catch (final Exception e) {
                if (i == 1) {
                    AlarmScheduler.logDeviceModel(deviceModel);

                    Crashlytics.log(5, "MiBandIntentService",
                            ".sendTimeReminderData() i: " + i);
                    Crashlytics.logException(e);
                } else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {
                        // interrupted
                    }
                }
            }
        }
        return result;
    }

    /**
     * Writes a 6-byte command holding only the id and zero fields. Callers treat success as the
     * band slot being freed, then drop the stored ids. Retries work as in sendReminderData.
     */
    public static boolean sendReminderId(BandConnection bandService, AbsDeviceModel deviceModel,
                                         byte reminderId) {
        boolean result = false;
        for (int i = 0; i < 2; i++) {
            try {
                ByteBuffer reminderCommand = ByteBuffer.allocate(6);
                reminderCommand.order(ByteOrder.LITTLE_ENDIAN);
                reminderCommand.put((byte) 11);
                reminderCommand.put(reminderId);
                reminderCommand.put((byte) 0);
                reminderCommand.put((byte) 0);
                reminderCommand.put((byte) 0);
                reminderCommand.put((byte) 0);
                byte[] reminderHex = reminderCommand.array();

                result = bandService.write(BandConnection.Channel.REMINDER, reminderHex, deviceModel);
                if (result) {
                    break;
                }

                if (i < 2) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {
                        // interrupted
                    }
                }
            } catch (MiBandException e) {
                if (e.getReason() == MiBandException.Reason.BLUETOOTH_DISABLED) {
                    break;
                }
            } catch (final Exception e) {
                if (i == 1) {
                    AlarmScheduler.logDeviceModel(deviceModel);

                    Crashlytics.log(5, "MiBandIntentService",
                            ".sendTimeReminderData() i: " + i);
                    Crashlytics.logException(e);
                } else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {
                        // interrupted
                    }
                }
            }
        }
        return result;
    }

}
