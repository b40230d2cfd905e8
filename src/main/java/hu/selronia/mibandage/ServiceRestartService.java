/*
 * Sends periodic band upkeep broadcasts from a JobDispatcher job. A shared static timestamp
 * throttles the work, so any call within ten minutes of the last run returns at once. onStartJob
 * passes the application context to sendPeriodicBroadcasts. That method keeps MiBandPreferences
 * open while it may fire a phone battery broadcast, asks AndroidBroadcastReceiver to read battery
 * and tracker, and, depending on the bonded DeviceModel, requests the band language and a weather
 * refresh. Any exception goes to Crashlytics instead of reaching the job.
 */
package hu.selronia.mibandage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import unnamed.DeviceModel;
import unnamed.MiBandPreferences;
import unnamed.MiBandSessionState;
import unnamed.UiUtils;

/**
 * Periodic upkeep as a Firebase JobDispatcher job, the twin of WorkerMiB: asks the phone battery
 * check, the band's battery and tracker, the band language and the weather. Nothing in the code
 * schedules it; WorkerMiB runs the same upkeep through WorkManager.
 */
public class ServiceRestartService extends JobService {
    /**
     * Shared by every caller in the process. Its starting value of zero lets the first call after
     * the class loads run at once.
     */
    public static long lastRunTime = 0;

    public static void sendPeriodicBroadcasts(Context context) {
        // Runs at most once every ten minutes
        if (lastRunTime + 10 * 60 * 1000 < System.currentTimeMillis()) {
            // The time is stamped before the work starts, so a call that then throws still blocks
            // further runs for ten minutes.
            lastRunTime = System.currentTimeMillis();
        } else {
            return;
        }
        try {
            try (MiBandPreferences phoneBatteryMonitor = new MiBandPreferences(context)) {
                SharedPreferences sharedPreferences = MiBandageApp.getServicePreferences(context);
                if (phoneBatteryMonitor.getBatteryPhoneLow() || phoneBatteryMonitor.getBatteryPhoneFull()) {
                    // The broadcast is skipped once a last notification time has been stored for
                    // the phone battery.
                    if (!sharedPreferences.contains("pref_battery_phone_last_notification_time")) {
                        context.sendBroadcast(DeviceIntentService.getBatteryPhoneChangedIntent(context));
                    }
                }
                DeviceModel settings = MiBandSessionState.getBondedDevice(sharedPreferences);
                Intent i = new Intent(context, AndroidBroadcastReceiver.class);
                i.setAction("hu.selronia.mibandage.action.READ_BATTERY_AND_TRACKER");
                context.sendBroadcast(i);
                if (settings.isSupportLanguageSet()) {
                    // A new Intent is built so the battery and tracker action is not carried over.
                    i = new Intent(context, AndroidBroadcastReceiver.class);
                    i.putExtra("hu.selronia.mibandage.extra.LANGUAGE_SET_ALWAYS", true);
                    i.setAction("hu.selronia.mibandage.action.LANGUAGE");
                    context.sendBroadcast(i);
                }
                if (settings.isSupportIconText() && phoneBatteryMonitor.getWeather())
                    UiUtils.refreshWeather(MiBandageApp.instance, phoneBatteryMonitor, false);
            }
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "MIBANDAGE_TAG_TASK_PERIODIC", ".onHandle() ");
            Crashlytics.logException(e);
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        sendPeriodicBroadcasts(getApplicationContext());
        // Returning false tells JobDispatcher the work already finished synchronously.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks JobDispatcher not to retry the stopped job.
        return false;
    }
}
