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

import hu.selronia.mibandage.ui.AlarmActivity;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import unnamed.AlarmRequest;
import unnamed.AlarmScheduler;
import unnamed.AppSettings;
import unnamed.BandCharacteristic;
import unnamed.BandConnection;
import unnamed.DateUtils2;
import unnamed.DeviceModel;

/**
 * Pushes the next whole-minute alarm to the band and schedules a phone-side wake-up shortly before
 * it, so the next run can set the following alarm.
 */
public class MiBandIntentService extends IntentService {

    public static void setAlarm(Context context, SharedPreferences preferences,
            AppSettings appSettings, DeviceModel deviceModel, AlarmRequest alarmRequest,
            boolean connectionCheck) {

        // A user command starts from scratch. These keys are dropped before anything is
        // recomputed.
        if(alarmRequest != null) {
            appSettings.remove("pref_alarm_mi_band_time_set_next");
            appSettings.remove("pref_alarm_mi_band_time_set_prev");
            appSettings.remove("pref_alarm_mi_band_time");

        }

        Date start = null; Date end = null;
        if(appSettings.hasTimeRange()) {
            long s = appSettings.getTimeRangeStart(); long e = appSettings.getTimeRangeEnd();
            start = DateUtils2.toDate(s); end = DateUtils2.toDate(e);
            // If start is not before end, the range crosses midnight, so end moves one day later.
            // For example, 22:00–06:00 becomes 22:00 to 06:00 the next day. Equal values give a
            // 24-hour range.
            if(start.getTime() >= end.getTime()) {
                Calendar c = GregorianCalendar.getInstance();
                c.setTime(end);
                c.add(Calendar.DATE, 1);
                end = c.getTime();
            }
        }

        long offset = appSettings.getOffsetMillis();

        boolean messageSent = false;
        // The stored "prev" time is now, taken before the offset is added.
        Calendar c = GregorianCalendar.getInstance();
        //now
        appSettings.put("pref_alarm_mi_band_time_set_prev", c.getTimeInMillis());

        //next zero second
        c.add(Calendar.MILLISECOND, (int) offset);
        //increase with 1 min if current time is bigger than 0 seconds
        if(c.get(Calendar.SECOND) != 0) {
            c.add(Calendar.MINUTE, 1);
            c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));
        }
        c.set(Calendar.MILLISECOND, c.getActualMinimum(Calendar.MILLISECOND));

        // Example: now 10:15:20.300 with offset 30000 gives 10:15:50.300, which rounds up to
        // 10:16:00.000. If the second is already 0, only the milliseconds are dropped, so next can
        // fall up to 999 ms before now plus offset.
        long next = c.getTimeInMillis();

        boolean inTime = true;
        // Both ends are inclusive. clearAlarm2 runs before any new Android alarm is set, so its
        // cancel cannot remove the alarm scheduled below.
        if(start != null && next >= start.getTime() && next <= end.getTime()) {
            inTime = false;
            //inside the time range: clear the band alarm and move the alarm to the end of the range
            clearAlarm2(context, preferences, appSettings, deviceModel, alarmRequest, connectionCheck);

            // The end of the range is used without the offset. From here on, c holds the time sent
            // to the band.
            c.setTime(end);
            c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));
            c.set(Calendar.MILLISECOND, c.getActualMinimum(Calendar.MILLISECOND));
            next = c.getTimeInMillis();
        }

        BandCharacteristic characteristic;
        byte[] messageBytes = null;
        if(deviceModel.supportsChunked()) {
            characteristic = BandCharacteristic.CHUNKED_TRANSFER;
            String message = transformText(appSettings, deviceModel, appSettings.isMetric(), true, appSettings.isShowUnits(), context.getString(R.string.notif_status_saat));
            byte[] messageRaw = encodeUtf8Limited(appSettings, deviceModel, message, Math.min(message.length(), 16), 48);

            // 6 header bytes, 7 time bytes, the text, and 1 trailing zero. encodeTime must return
            // exactly 7 bytes, or the put overflows or leaves extra zeros at the end.
            ByteBuffer buffer = ByteBuffer.allocate(6 + 7 + 1 + messageRaw.length);
            // Only single bytes and byte arrays are written, so the byte order does not change the
            // result.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            //index 0
            buffer.put((byte) 11);

            //1
            buffer.put((byte) 0xff);
            //2
            buffer.put((byte) 9);
            buffer.put((byte) 0x00);
            buffer.put((byte) 0x00);
            buffer.put((byte) 0x00);
            buffer.put(BandConnection.encodeTime(c));
            buffer.put(messageRaw);
            buffer.put((byte) 0x00);
            messageBytes = buffer.array();
        }
        else {
            characteristic = BandCharacteristic.TIME_SET;
            int h = c.get(Calendar.HOUR_OF_DAY);
            int m = c.get(Calendar.MINUTE);

            //minute resolution
            messageBytes = BandCharacteristic.TIME_SET.getValue();
            // The band receives only hour and minute, so the alarm has minute resolution.
            messageBytes[2] = (byte) h;
            messageBytes[3] = (byte) m;

            byte[] msgBytesSchedule = BandCharacteristic.ALARM_SET.getValue();
            msgBytesSchedule[2] = (byte) h;
            msgBytesSchedule[3] = (byte) m;

        }

        //read time is half of the offset before the alarm
        c.add(Calendar.MILLISECOND, (int) (offset/2 * -1));
        // Example: next 10:16:00 with offset 30000 gives nextRead 10:15:45.
        long nextRead = c.getTimeInMillis();

        // If this is disabled, nothing is sent, messageSent stays false, and the fallback below
        // runs.
        if(AndroidBroadcastReceiver.isEnabled(preferences)) {

            // At most three attempts. After the third failure, only the exception branch reports
            // it.
            for (int i = 0; i < 3; i++) {
                BandConnection connection = null;
                try {
                    connection = connectionCheck ? BandConnection.open(preferences) : BandConnection.open(preferences, appSettings);

                    //wait for device to set up if related
                    int wait = 0;
                    // Waits about 300 ms (6 × 50) before sending. An interrupt ends the wait
                    // early.
                    while (wait < 6) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ignored) {
                            break;
                        }
                        wait++;
                    }

                    if(characteristic == BandCharacteristic.CHUNKED_TRANSFER) {
                        messageSent = connection.send(BandConnection.BandServiceType.REMINDER, messageBytes, deviceModel);
                    }
                    else {
                        messageSent = connection.send(characteristic, messageBytes);
                    }

                    if (!messageSent) {
                        if (i < 2) {
                            //wait a bit
                            int x = 0;
                            // About 1.5 s between attempts. There is no wait after the last one.
                            while (x < 3) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException ignored) {
                                    break;
                                }
                                x++;
                            }
                        }
                        //retry
                    } else {
                        // The times are stored only after the band has accepted the message.
                        appSettings.put("pref_alarm_mi_band_time", next);
                        appSettings.put("pref_alarm_mi_band_time_set_next", nextRead);
                        boolean useAlarmManager = appSettings.isUseAlarmManager();
                        // Outside the range, or without the alarm-manager setting, an exact alarm
                        // is used instead.
                        if(inTime && useAlarmManager) {
                            if(appSettings.isUseAlarmClock() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                Intent nowIntent = new Intent(context.getApplicationContext(), AlarmActivity.class);
                                PendingIntent viewIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, nowIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                manager.setAlarmClock(new AlarmManager.AlarmClockInfo(nextRead, viewIntent), MiBandIntentService.getAlarmPendingIntent(context));
                            }
                            else {
                                Intent lostIntent = new Intent(context, LostAlarmService.class);
                                lostIntent.putExtra("hu.exampledev.mibandage.extra.ALARM_MI_BAND_NEXT_TIME", nextRead);
                                LostAlarmService.start(context, lostIntent);
                            }
                        }
                        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            PendingIntent p2 = MiBandIntentService.getAlarmPendingIntent(context);
                            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExactAndAllowWhileIdle(
                                    AlarmManager.RTC_WAKEUP, nextRead, p2);
                        }
                        else {
                            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            PendingIntent p2 = MiBandIntentService.getAlarmPendingIntent(context);
                            manager.cancel(p2);
                            manager.setExact(AlarmManager.RTC_WAKEUP, nextRead, p2);
                        }
                        //finish
                        break;
                    }
                } catch (MiBandException e) {
                    // Bluetooth being off stops all attempts. Other MiBandException types are
                    // retried at once, without waiting or logging.
                    if(e.getErrorType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        break;
                    }
                } catch (Exception e) {
                    //open connection error
                    if(i != 2) {
                        //wait a bit
                        int x = 0;
                        while (x < 3) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ignored) {
                                break;
                            }
                            x++;
                        }
                    }
                    else {
                        // Only the third failed open reschedules and reports.
                        AlarmScheduler.rescheduleFailed(deviceModel);
                        Crashlytics.log(Log.WARN, "MiBandIntentService", ".onHandleIntent() ACTION_ALARM_MI_BAND_ON i: " + String.valueOf(i));
                        Crashlytics.logException(e);
                    }
                } finally {
                    // Without connectionCheck, the connection is left open after use.
                    if(connection != null && connectionCheck) connection.close();
                }
            }
        }

        // The flag is written, and the ongoing notification refreshed, only when the in-range
        // state changes.
        if(inTime != appSettings.getInTime()) {
            appSettings.put("pref_alarm_mi_band_in_time", inTime);
            AndroidNotificationListenerService.requestOngoingUpdate(context, appSettings);
        }
        // The fallback is reached only when alarmRequest is null, so the removals at the top never
        // come before it.
        if(messageSent || alarmRequest != null) {
            //alarm set completed or user command
            return;
        }


        long n = appSettings.getNextTime();
        long p = appSettings.getPrevTime();
        // 15 s. Example: a stored next of 10:16:00.000 gives 10:15:45.000.
        long footprint = 15000;
        long nf = n - footprint;

        // Skipped when no next time is stored, or when nf already equals the previous time.
        if(n != 0 && nf != p) {
            appSettings.put("pref_alarm_mi_band_time_set_next", nf);

            // The wake-up is scheduled at nextRead. nf only updates the stored value.
            if(!appSettings.isUseAlarmManager() || !inTime) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent p2 = MiBandIntentService.getAlarmPendingIntent(context);
                    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP, nextRead, p2);
                }
                else {
                    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    PendingIntent p2 = MiBandIntentService.getAlarmPendingIntent(context);
                    manager.cancel(p2);
                    manager.setExact(AlarmManager.RTC_WAKEUP, nextRead, p2);
                }
                return;
            }
            else if(appSettings.isUseAlarmClock() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                Intent nowIntent = new Intent(context.getApplicationContext(), AlarmActivity.class);
                PendingIntent viewIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, nowIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                manager.setAlarmClock(new AlarmManager.AlarmClockInfo(nextRead, viewIntent), MiBandIntentService.getAlarmPendingIntent(context));
                return;
            }
            else {
                //use lost alarm service to restore the alarm
                Intent lostIntent = new Intent(context, LostAlarmService.class);
                lostIntent.putExtra("hu.exampledev.mibandage.extra.ALARM_MI_BAND_NEXT_TIME", nextRead);
                LostAlarmService.start(context, lostIntent);
                return;
            }

        }
    }

    /**
     * Drops the phone-side alarm, then tells the band to clear its alarm, with the same
     * three-attempt pattern as setAlarm.
     */
    public static void clearAlarm2(Context context, SharedPreferences preferences, AppSettings appSettings, DeviceModel deviceModel, AlarmRequest alarmRequest, boolean connectionCheck) {

        if(alarmRequest != null) {
            //remove next and prev

            appSettings.remove("pref_alarm_mi_band_time_set_next");
            appSettings.remove("pref_alarm_mi_band_time_set_prev");

        }

        // The local wake-ups are cancelled before the band is contacted, so they go away even when
        // Bluetooth is off or the send fails.
        LostAlarmService.clear(context);

        //remove android alarm
        PendingIntent broadcast = MiBandIntentService.getAlarmPendingIntent(context);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(broadcast);

        byte[] messageBytes;
        BandCharacteristic characteristic;
        boolean messageSent = false;
        if(AndroidBroadcastReceiver.isEnabled(preferences)) {
            if(deviceModel.supportsChunked()) {
                // Same header as the set message, but the third byte is 0 instead of 9, with no
                // time or text.
                ByteBuffer buffer = ByteBuffer.allocate(6);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                //index 0
                buffer.put((byte) 11);
                //1
                buffer.put((byte) 0xff);
                //2
                buffer.put((byte) 0x00);

                buffer.put((byte) 0x00);
                buffer.put((byte) 0x00);
                buffer.put((byte) 0x00);
                messageBytes = buffer.array();
                characteristic = BandCharacteristic.CHUNKED_TRANSFER;

            }
            else {
                // The older protocol sends this characteristic with no payload.
                characteristic = BandCharacteristic.ALARM_SET;
                messageBytes = null;
            }

            for (int i = 0; i < 3; i++) {
                BandConnection connection = null;
                try {
                    connection = connectionCheck ? BandConnection.open(preferences) : BandConnection.open(preferences, appSettings);

                    //wait for device to set up if related
                    int wait = 0;
                    while (wait < 6) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ignored) {
                            break;
                        }
                        wait++;
                    }

                    if(characteristic == BandCharacteristic.CHUNKED_TRANSFER) {
                        messageSent = connection.send(BandConnection.BandServiceType.REMINDER, messageBytes, deviceModel);
                    }
                    else {
                        messageSent = connection.send(characteristic);
                    }
                    // Success leaves the loop before the retry wait.
                    if (messageSent) {
                        break;
                    }
                    //retry
                    if(i < 2) {
                        //wait a bit
                        int x = 0;
                        while (x < 3) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ignored) {
                                break;
                            }
                            x++;
                        }
                    }
                }
                catch (MiBandException e) {
                    if(e.getErrorType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        break;
                    }
                }
                catch (Exception e) {
                    //open connection error
                    if(i != 2) {
                        //wait a bit
                        int x = 0;
                        while (x < 3) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ignored) {
                                break;
                            }
                            x++;
                        }
                    }
                    else {
                        AlarmScheduler.rescheduleFailed(deviceModel);
                        Crashlytics.log(Log.WARN, "MiBandIntentService", ".clearAlarm() index: " + String.valueOf(i));
                        Crashlytics.logException(e);
                    }
                }
                finally {
                    if(connection != null && connectionCheck) connection.close();
                }
            }
        }

        // The stored band time is removed only for a user command that reached the band.
        if(messageSent && alarmRequest != null) {
            appSettings.remove("pref_alarm_mi_band_time");
        }
    }

}
