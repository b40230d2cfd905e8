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
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;
import unnamed.BandCommand;
import unnamed.BandDevice;
import unnamed.DeviceModel;
import unnamed.DeviceModelResolver;
import unnamed.DeviceErrorHandler;
import unnamed.BandPreferenceData;
import unnamed.DatabaseHelper;
import unnamed.TimeUtils;

/**
 * Intent service for the band pulse features. Each static helper makes a few attempts with a pause
 * of about a second between them, stops at once when Bluetooth is disabled, and reports a generic
 * failure only on its last attempt.
 */
public class MiBandIntentService extends IntentService {
    private static final Object[][] hebrewTable;
    private static final Object[][] arabicTable;
    private static final String[][] rareWords;
    private static Pattern pattern;

    private static boolean pulse2(Context context, SharedPreferences sharedPreferences, BandPreferenceData miBand2XPreferenceData) {
        boolean result = false;

        // With the band unavailable nothing is sent and false is returned.
        if (AndroidBroadcastReceiver.isBandAvailable(sharedPreferences)) {
            for (int i = 0; i < 2; i++) {
                try {
                    BandDevice miBand2X = BandDevice.getInstance(sharedPreferences, miBand2XPreferenceData);

                    result = miBand2X.setPulse(true);
                    if (result) {
                        // The Amazfit Arc starts measuring with the continuous start command.
                        // Every other model uses the plain start command.
                        if (DeviceModelResolver.fromPreferences(sharedPreferences) != DeviceModel.AMAZFIT_ARC) {
                            result = miBand2X.sendCommand(BandCommand.PULSE_START);
                        } else {
                            result = miBand2X.sendCommand(BandCommand.PULSE_CONTINUOUS_START);
                        }

                        if (result) return true;
                    }

                    if (i > 0) break;

                    // Wait up to about a second before the next attempt
                    try {
                        final long startTime = System.currentTimeMillis();
                        // Sleeps in 5 ms steps for at most 190 steps or 1000 ms of wall time,
                        // whichever ends first, so the pause lasts just under a second. An
                        // interrupt ends the pause early and the retry goes ahead.
                        for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                            Thread.sleep(5L);
                        }
                    } catch (InterruptedException ignored) { }
                } catch (MiBandException e) {
                    // Bluetooth being off ends all attempts at once. Any other MiBandException
                    // type moves straight to the next attempt, with no pause and no error report.
                    if (e.getErrorType()==MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        break;
                    }
                } catch (Exception ex) {
                    // A generic exception on the first attempt only pauses before the retry. Only
                    // a failure on the last attempt is reported to DeviceErrorHandler and
                    // Crashlytics.
                    if (i==1) {
                        DeviceErrorHandler.onCommandFailed(DeviceModelResolver.fromPreferences(sharedPreferences));
                        Crashlytics.log(Log.WARN, "MiBandIntentService", ".pulse() i: " + i);
                        Crashlytics.logException(ex);
                    } else {
                        try {
                            final long startTime = System.currentTimeMillis();
                            for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                Thread.sleep(5L);
                            }
                        } catch (InterruptedException ignored) { }
                    }
                }
            }
        }

        return result;
    }

    private static boolean pulseOff2(Context context, SharedPreferences sharedPreferences, BandPreferenceData miBand2XPreferenceData){
        boolean result = false;

        final DeviceModel deviceModel = DeviceModelResolver.fromPreferences(sharedPreferences);
        if (AndroidBroadcastReceiver.isBandAvailable(sharedPreferences)) {
            for (int i = 0; i < 2; i++) {
                try {
                    BandDevice miBand2X = BandDevice.getInstance(sharedPreferences, miBand2XPreferenceData);
                    final String pulseMode = miBand2XPreferenceData.getPulseMode();
                    // The band pulse is switched off only when the model supports it or the mode
                    // is not "PULSE". When the switch-off is skipped, result stays false, so the
                    // loop pauses, tries once more and returns false.
                    if ((deviceModel.isPulseOffSupported() || !"PULSE".equals(pulseMode))) {
                        result = miBand2X.setPulse(false);
                    }
                    if (result) {
                        // For every model but the Amazfit Arc, setPulse(false) is enough. The Arc
                        // also needs the stop command.
                        if (deviceModel != DeviceModel.AMAZFIT_ARC) {
                            return true;
                        } else {
                            result = miBand2X.sendCommand(BandCommand.PULSE_STOP);
                        }

                        if (result) return true;
                    }

                    if (i > 0) {
                        break;
                    }

                    try {
                        final long startTime = System.currentTimeMillis();
                        for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                            Thread.sleep(5L);
                        }
                    } catch (InterruptedException ignored) { }
                } catch (MiBandException e) {
                    if (e.getErrorType()==MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        break;
                    }
                } catch (Exception e) {
                    if (i == 1) {
                        DeviceErrorHandler.onCommandFailed(deviceModel);
                        Crashlytics.log(Log.WARN, "MiBandIntentService", ".pulseOff() index: " + i);
                        Crashlytics.logException(e);
                    } else {
                        try {
                            final long startTime = System.currentTimeMillis();
                            for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                Thread.sleep(5L);
                            }
                        } catch (InterruptedException ignored) { }
                    }
                }
            }
        }

        return result;
    }

    private static void schedulePulse(Context c, SharedPreferences sharedPreferences, BandPreferenceData miBand2XPreferenceData, DeviceModel deviceModel, boolean disableSkipByDuration) {
        final boolean pulse = miBand2XPreferenceData.isPulseAllDay();
        final Date start = TimeUtils.toDate(miBand2XPreferenceData.getPulseStartTime());
        final Date end = TimeUtils.toDate(miBand2XPreferenceData.getPulseEndTime());
        final long interval = miBand2XPreferenceData.getPulseInterval();
        final Calendar calendar = GregorianCalendar.getInstance();
        final long now = calendar.getTimeInMillis();
        final DatabaseHelper dbHelper = new DatabaseHelper(c);
        final long lastTimePulsed = dbHelper.getLastPulseTime();
        dbHelper.close();

        // By default, skip pulse
        boolean pulseInTime = false;
        long timeToSetAlarm = 0;
        // Inside the window when all day is set, or start is before end and start <= now < end, or
        // start is at or after end (a window across midnight) and now >= start or now < end. When
        // start equals end the last case holds at every time, so the window counts as the whole
        // day. Example: 22:00 to 06:00 at 23:30 is inside; at 12:00 it is outside.
        if (pulse || (start.getTime()<end.getTime() && now>=start.getTime() && now<end.getTime()) || (start.getTime()>=end.getTime() && (now>=start.getTime() || now<end.getTime()))) {
            // Inside the set time: schedule the next pulse after the interval
            calendar.add(Calendar.MILLISECOND, (int) interval);
            // Rounds the alarm down to a whole minute. Example: 10:07:42.350 plus a 15 minute
            // interval gives 10:22:42.350, which becomes 10:22:00.000. The SECOND minimum is 0, so
            // the check only skips a set that would change nothing.
            if (calendar.get(Calendar.SECOND)!=0) {
                calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
            }
            calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
            timeToSetAlarm = calendar.getTimeInMillis();

            if (!pulse) {
                // The next pulse is not set later than the end of the set time
                if (start.getTime() < end.getTime()) {
                    if (timeToSetAlarm > end.getTime())
                        timeToSetAlarm = end.getTime();
                } else if (timeToSetAlarm > end.getTime() && timeToSetAlarm < start.getTime()) {
                    timeToSetAlarm = end.getTime();
                }
            }

            miBand2XPreferenceData.put(
                    "pref_pulse_time_set_next",
                    timeToSetAlarm
            );

            pulseInTime = true;
        } else {
            // Outside the set time: schedule the next pulse at the next start
            if (now<start.getTime()) {
                timeToSetAlarm = start.getTime();
            } else {
                calendar.setTime(start);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                timeToSetAlarm = calendar.getTimeInMillis();
            }

            miBand2XPreferenceData.put(
                    "pref_pulse_time_set_next",
                    timeToSetAlarm
            );

            // Turn the pulse off unless the model keeps it on in PULSE mode
            String pulseMode = miBand2XPreferenceData.getPulseMode();
            if ((deviceModel.isPulseOffSupported() || !"PULSE".equals(pulseMode))) {
                try {
                    BandDevice miBand2X = BandDevice.getInstance(sharedPreferences, miBand2XPreferenceData);
                    miBand2X.setPulse(false);
                } catch (Exception ignored) { }
            }
        }

        // Update setting if a different value was calculated
        if (pulseInTime != miBand2XPreferenceData.isPulseInTime()) {
            miBand2XPreferenceData.put(
                    "pref_pulse_in_time",
                    pulseInTime
            );

            // Update the notification's content
            AndroidNotificationListenerService.updateNotification(c, miBand2XPreferenceData);

            // Pulse online is refreshed only on leaving the window, and only when it is enabled.
            if (!pulseInTime && miBand2XPreferenceData.isPulseOnline()) {
                PulseOnlineIntentService.updatePulseOnline(MiBandageApp.getContext());
            }
        }

        // A pulse is skipped when the last one was less than half an interval ago, unless
        // disableSkipByDuration is set. Example: with a 600000 ms (10 minute) interval, a last
        // pulse 4 minutes ago gives last + 5 min after now, so no pulse; one 5 minutes ago pulses.
        if (pulseInTime && (disableSkipByDuration || (lastTimePulsed+interval/2L)<=now)) {
            if (pulse2(c, sharedPreferences, miBand2XPreferenceData)) {
                // Vibration is requested only after a pulse started. It goes as a separate intent
                // to this service, carrying the three preference values in order.
                if (miBand2XPreferenceData.isPulseVibrate()) {
                    final Intent vibrateIntent = new Intent(c, MiBandIntentService.class);
                    vibrateIntent.setAction(AlertAction.ALERT_VIBRATE_DEFINED.toString());
                    vibrateIntent.putExtra("hu.selronia.mibandage.extra.VIBRATE_DEFINED_VALUE", new int[]{
                            miBand2XPreferenceData.getPulseVibrateFirstValue(),
                            miBand2XPreferenceData.getPulseVibrateSecondValue(),
                            miBand2XPreferenceData.getPulseVibrateThirdValue()
                    });
                    start(c, vibrateIntent);
                }
            }
        }

        if (timeToSetAlarm != 0) {
            AlarmManager alarmManager = (AlarmManager) c.getSystemService(ALARM_SERVICE);
            PendingIntent pendingIntent = getPulseOnPendingIntent(c);
            // Cancelling first leaves exactly one pending pulse alarm.
            alarmManager.cancel(pendingIntent);
            // From Android M the alarm must be allowed while idle, or Doze can hold it back past
            // the planned time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeToSetAlarm,
                        pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeToSetAlarm,
                        pendingIntent);
            }
        }
    }

    private static void cancelPulse(Context c, SharedPreferences sharedPreferences, BandPreferenceData miBand2XPreferenceData) {
        // The stored next time and the alarm are removed before the pulse is turned off.
        miBand2XPreferenceData.remove("pref_pulse_time_set_next");

        PendingIntent pendingIntent = getPulseOnPendingIntent(c);
        AlarmManager alarmManager = (AlarmManager) c.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        pulseOff2(c, sharedPreferences, miBand2XPreferenceData);
    }

    private static boolean pulseContinuousOne2(Context context, SharedPreferences sharedPreferences, BandPreferenceData miBand2XPreferenceData) {
        boolean result = false;

        if (AndroidBroadcastReceiver.isBandAvailable(sharedPreferences)) {
            for (int i = 0; i < 2; i++) {
                try {
                    BandDevice miBand2X = BandDevice.getInstance(sharedPreferences, miBand2XPreferenceData);

                    // The static one-shot switch and the continuous start command must both
                    // succeed for a true result.
                    result = BandDevice.setPulseContinuousOne(true);
                    if (result) {
                        result = miBand2X.sendCommand(BandCommand.PULSE_CONTINUOUS_START);

                        if (result) return true;
                    }

                    if (i > 0) break;

                    try {
                        final long startTime = System.currentTimeMillis();
                        for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                            Thread.sleep(5L);
                        }
                    } catch (InterruptedException ignored) { }
                } catch (MiBandException e) {
                    if (e.getErrorType()==MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        break;
                    }
                } catch (Exception e) {
                    if (i==1) {
                        DeviceErrorHandler.onCommandFailed(DeviceModelResolver.fromPreferences(sharedPreferences));
                        Crashlytics.log(Log.WARN, "MiBandIntentService", ".pulseContinuousOne() " + i);
                        Crashlytics.logException(e);
                    } else {
                        try {
                            final long startTime = System.currentTimeMillis();
                            for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                Thread.sleep(5L);
                            }
                        } catch (InterruptedException ignored) { }
                    }
                }
            }
        }

        return result;
    }

    private static void pulseContinuousRepeatOff(Context context, SharedPreferences sharedPreferences, BandPreferenceData miBand2XPreferenceData) {
        if (AndroidBroadcastReceiver.isBandAvailable(sharedPreferences)) {
            for (int i = 0; i < 2; i++) {
                try {
                    BandDevice miBand2X = BandDevice.getInstance(sharedPreferences, miBand2XPreferenceData);

                    if (miBand2X.sendCommand(BandCommand.PULSE_CONTINUOUS_REPEAT)) return;

                    if (i > 0) break;

                    try {
                        final long startTime = System.currentTimeMillis();
                        for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                            Thread.sleep(5L);
                        }
                    } catch (InterruptedException ignored) { }
                } catch (MiBandException e) {
                    if (e.getErrorType()==MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        break;
                    }
                } catch (Exception e) {
                    if (i==1) {
                        DeviceErrorHandler.onCommandFailed(DeviceModelResolver.fromPreferences(sharedPreferences));
                        Crashlytics.log(Log.WARN, "MiBandIntentService", ".pulseContinuousOneOff() " + i);
                        Crashlytics.logException(e);
                    } else {
                        try {
                            final long startTime = System.currentTimeMillis();
                            for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                Thread.sleep(5L);
                            }
                        } catch (InterruptedException ignored) { }
                    }
                }
            }
        }
    }

    private static void pulseContinuousOff(Context context, SharedPreferences sharedPreferences, BandPreferenceData miBand2XPreferenceData, DeviceModel deviceModel) {
        // The one-shot flag is cleared first, even when the band is left untouched below.
        BandDevice.pulseContinuousOneOn = false;

        final String pulseMode = miBand2XPreferenceData.getPulseMode();
        // The band is switched off only when no continuous measurement is running, neither through
        // PulseContinuousService nor by the continuous flag, and the model rule allows it.
        if (!PulseContinuousService.running && !BandDevice.pulseContinuousOn && (deviceModel.isPulseOffSupported() || !"PULSE".equals(pulseMode))) {
            if (AndroidBroadcastReceiver.isBandAvailable(sharedPreferences)) {
                for (int i = 0; i < 2; i++) {
                    try {
                        BandDevice.getInstance(sharedPreferences, miBand2XPreferenceData);

                        if (BandDevice.setPulseContinuousOne(false)) return;

                        if (i > 0) break;

                        try {
                            final long startTime = System.currentTimeMillis();
                            for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                Thread.sleep(5L);
                            }
                        } catch (InterruptedException ignored) { }
                    } catch (MiBandException e) {
                        if (e.getErrorType()==MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                            break;
                        }
                    } catch (Exception e) {
                        if (i==1) {
                            DeviceErrorHandler.onCommandFailed(deviceModel);
                            Crashlytics.log(Log.WARN, "MiBandIntentService", ".pulseContinuousOneOff() " + i);
                            Crashlytics.logException(e);
                        } else {
                            try {
                                final long startTime = System.currentTimeMillis();
                                for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                    Thread.sleep(5L);
                                }
                            } catch (InterruptedException ignored) { }
                        }
                    }
                }
            }
        }
    }

    private static boolean pulseContinuous2(Context context, SharedPreferences sharedPreferences, BandPreferenceData miBand2XPreferenceData) {
        boolean result = false;

        if (AndroidBroadcastReceiver.isBandAvailable(sharedPreferences)) {
            // Three attempts here. The pause follows only the first two failures, and a generic
            // exception is reported only on the third.
            for (int i = 0; i < 3; i++) {
                try {
                    BandDevice miBand2X = BandDevice.getInstance(sharedPreferences, miBand2XPreferenceData);

                    result = BandDevice.setPulseContinuous(true);
                    if (result) {
                        result = miBand2X.sendCommand(BandCommand.PULSE_CONTINUOUS_START);

                        if (result) return true;
                    }

                    if (i < 2) {
                        try {
                            final long startTime = System.currentTimeMillis();
                            for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                Thread.sleep(5L);
                            }
                        } catch (InterruptedException ignored) { }
                    }
                } catch (MiBandException e) {
                    if (e.getErrorType()==MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                        break;
                    }
                } catch (Exception e) {
                    if (i==2) {
                        DeviceErrorHandler.onCommandFailed(DeviceModelResolver.fromPreferences(sharedPreferences));
                        Crashlytics.log(Log.WARN, "MiBandIntentService", ".pulseContinuous() " + i);
                        Crashlytics.logException(e);
                    } else {
                        try {
                            final long startTime = System.currentTimeMillis();
                            for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                Thread.sleep(5L);
                            }
                        } catch (InterruptedException ignored) { }
                    }
                }
            }
        }

        return result;
    }

    private static void stopPulseContinuous(Context context, SharedPreferences sharedPreferences, BandPreferenceData miBand2XPreferenceData, DeviceModel deviceModel) {
        // Clearing this flag first lets pulseContinuousOff see continuous mode as stopped.
        BandDevice.pulseContinuousOn = false;
        if (!PulseContinuousService.running) {
            if (AndroidBroadcastReceiver.isBandAvailable(sharedPreferences)) {
                for (int i = 0; i < 3; i++) {
                    try {
                        // Nothing to turn off when the model keeps the pulse on in PULSE mode
                        boolean result = true;
                        final String pulseMode = miBand2XPreferenceData.getPulseMode();
                        if (deviceModel.isPulseOffSupported() || !"PULSE".equals(pulseMode)) {
                            result = BandDevice.setPulseContinuous(false);
                        }
                        if (result) return;

                        // After the first attempt the pause is skipped, so attempts two and three
                        // follow each other at once. A generic exception is reported on the second
                        // attempt; on the third it only pauses.
                        if (i > 0) continue;

                        try {
                            final long startTime = System.currentTimeMillis();
                            for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                Thread.sleep(5L);
                            }
                        } catch (InterruptedException ignored) { }
                    } catch (MiBandException e) {
                        if (e.getErrorType()==MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                            break;
                        }
                    } catch (Exception e) {
                        if (i==1) {
                            DeviceErrorHandler.onCommandFailed(deviceModel);
                            Crashlytics.log(Log.WARN, "MiBandIntentService", ".pulseContinuousOneOff() " + i);
                            Crashlytics.logException(e);
                        } else {
                            try {
                                final long startTime = System.currentTimeMillis();
                                for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                    Thread.sleep(5L);
                                }
                            } catch (InterruptedException ignored) { }
                        }
                    }
                }
            }
        }
    }

    private static void setPulseOffline2(Context c, SharedPreferences sharedPreferences, BandPreferenceData miBand2XPreferenceData, DeviceModel deviceModel) {
        if (miBand2XPreferenceData.isPulseOfflineEnabled()) {
            final boolean pulseOffline = miBand2XPreferenceData.isPulseOfflineAllDay();
            final long start = miBand2XPreferenceData.getPulseOfflineStartTime();
            final long end = miBand2XPreferenceData.getPulseOfflineEndTime();
            final boolean includeSpOFF = miBand2XPreferenceData.isPulseOfflineSpo2();
            final boolean includeCardioActivity = miBand2XPreferenceData.isPulseOfflineCardio();
            final Date startDate = TimeUtils.toDate(start);
            final Date endDate = TimeUtils.toDate(end);
            final Calendar calendar = GregorianCalendar.getInstance();
            final long now = calendar.getTimeInMillis();
            // All day, or inside the set time
            if (pulseOffline || (startDate.getTime() < endDate.getTime() && now >= startDate.getTime() && now < endDate.getTime()) || (startDate.getTime() >= endDate.getTime() && (now >= startDate.getTime() || now < endDate.getTime()))) {
                boolean result = false;
                if (AndroidBroadcastReceiver.isBandAvailable(sharedPreferences)) {
                    for (int i = 0; i < 2; i++) {
                        try {
                            BandDevice miBand2X = BandDevice.getInstance(sharedPreferences, miBand2XPreferenceData);
                            // The value is the command bytes followed by one byte holding the
                            // interval in whole minutes. Example: 600000 ms gives 10. Only the low
                            // 8 bits are sent, so 300 minutes would arrive as 44.
                            byte[] pulseOfflineValue = BandDevice.concat(
                                    BandCommand.PULSE_OFFLINE_ON.getValue(),
                                    new byte[] { (byte) (int) (miBand2XPreferenceData.getPulseOfflineInterval() / 60000L) }
                            );
                            result = miBand2X.sendCommandValue(BandCommand.PULSE_OFFLINE_ON, pulseOfflineValue);
                            // Mi Band 4, Amazfit GTR and Amazfit Verge L
                            if (result && (deviceModel == DeviceModel.MI_BAND_4 || deviceModel == DeviceModel.AMAZFIT_GTR || deviceModel == DeviceModel.AMAZFIT_VERGE_L)) {
                                if (includeSpOFF) {
                                    result = miBand2X.sendCommand(BandCommand.PULSE_SPO2_ON);
                                } else {
                                    result = miBand2X.sendCommand(BandCommand.PULSE_SPO2_OFF);
                                }

                                if (includeCardioActivity) {
                                    final byte[] cardioConfiguration = BandCommand.PULSE_CARDIO_CONFIGURATION.getValue();
                                    // Byte 4 of the cardio configuration carries the cardio value
                                    // from the preferences. The other bytes come from the command.
                                    cardioConfiguration[4] = (byte) miBand2XPreferenceData.getPulseCardioValue();
                                    result = miBand2X.sendCommandValue(BandCommand.PULSE_CARDIO_CONFIGURATION, cardioConfiguration);
                                } else {
                                    result = miBand2X.sendCommand(BandCommand.PULSE_CARDIO_ON);
                                }
                            }

                            // Success or a second failure ends the loop. result then picks between
                            // the end-of-window alarm and the 15 minute retry.
                            if (result) break;

                            if (i > 0) break;

                            try {
                                final long startTime = System.currentTimeMillis();
                                for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                    Thread.sleep(5L);
                                }
                            } catch (InterruptedException ignored) { }
                        } catch (MiBandException e) {
                            if (e.getErrorType()==MiBandException.ErrorType.BLUETOOTH_DISABLED) {
                                // No further try is scheduled
                                result = true;
                                break;
                            }
                        } catch (Exception e) {
                            if (i == 1) {
                                DeviceErrorHandler.onCommandFailed(deviceModel);
                                Crashlytics.log(Log.WARN, "MiBandIntentService", ".setPulseOffline()" + i);
                                Crashlytics.logException(e);
                            } else {
                                try {
                                    final long startTime = System.currentTimeMillis();
                                    for (int j = 0; j < 190 && System.currentTimeMillis()-startTime < 1000L; j++) {
                                        Thread.sleep(5L);
                                    }
                                } catch (InterruptedException ignored) { }
                            }
                        }
                    }
                }

                // Success
                if (result) {
                    // On success an alarm is set at the end of the window. No alarm is set for all
                    // day, or when start equals end, since such a window never ends. In a window
                    // across midnight that is already past its end, the alarm moves a day ahead:
                    // 22:00 to 06:00 at 23:00 fires at 06:00 the next day.
                    if (!pulseOffline && startDate.getTime() != endDate.getTime()) {
                        long toMorning = endDate.getTime();
                        if (startDate.getTime() > endDate.getTime() && now>endDate.getTime()) {
                            calendar.setTime(endDate);
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                            toMorning = calendar.getTimeInMillis();
                        }
                        AlarmManager alarmManager = (AlarmManager) c.getSystemService(ALARM_SERVICE);
                        PendingIntent pendingIntent = getPulseOfflinePendingIntent(c);
                        alarmManager.cancel(pendingIntent);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, toMorning,
                                    pendingIntent);
                        } else {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, toMorning,
                                    pendingIntent);
                        }
                    }
                } else { // Failed: schedule another try
                    AlarmManager alarmManager = (AlarmManager) c.getSystemService(ALARM_SERVICE);
                    PendingIntent pendingIntent = getPulseOfflinePendingIntent(c);
                    alarmManager.cancel(pendingIntent);
                    // Retries after 15 minutes (900000 ms).
                    final long startConnecting = now+15*60*1000;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startConnecting,
                                pendingIntent);
                    } else {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, startConnecting,
                                pendingIntent);
                    }
                }
            } else {
                // Outside the set time: clear pulse offline and schedule it at the next start
                long toMorning = startDate.getTime();
                // The next start is today if it is still ahead, otherwise the same clock time
                // tomorrow.
                if (now>=startDate.getTime()) {
                    calendar.setTime(startDate);
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    toMorning = calendar.getTimeInMillis();
                }

                // Outside the window the offline setting is cleared before the alarm for the next
                // start is set.
                scheduleClearPulseOffline(c, sharedPreferences, miBand2XPreferenceData);

                AlarmManager alarmManager = (AlarmManager) c.getSystemService(ALARM_SERVICE);
                PendingIntent pendingIntent = getPulseOfflinePendingIntent(c);
                alarmManager.cancel(pendingIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, toMorning,
                            pendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, toMorning,
                            pendingIntent);
                }
            }
        } else {
            // When pulse offline is disabled it is only cleared, and no alarm is set.
            scheduleClearPulseOffline(c, sharedPreferences, miBand2XPreferenceData);
        }
    }

}
