/*
 * Periodic background job that throttles itself and then sends the band's routine refresh
 * requests. doWork calls the static doPeriodicWork, which runs only when the time stored in
 * preferences is older than workIntervalMillis. When it runs, it first records the new time, then
 * may broadcast a phone-battery check and always requests a battery and tracker read. It also
 * sends a language set and refreshes the weather when the bonded device model supports them.
 */
package hu.selronia.mibandage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import unnamed.DeviceModel;
import unnamed.UiUtils;
import unnamed.MiBandSessionState;
import unnamed.MiBandPreferences;

public class WorkerMiB extends Worker {

    /**
     * 12 × 60 × 1000 = 720000 ms, so runs are at least 12 minutes apart.
     */
    public static long workIntervalMillis = 12 * 60 * 1000;

    public WorkerMiB(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public void onStopped() {

    }

    @Override
    public Result doWork() {
        doPeriodicWork(getApplicationContext());
        // Success is reported whether the work ran, was skipped or failed, because doPeriodicWork
        // catches its own exceptions.
        return Result.success();
    }

    public static void doPeriodicWork(Context context) {
        try {
            MiBandPreferences prefs = MiBandageApp.getSettings();

            long lastDoWorkMillis = prefs.getLong("pref_work_manager_do_work_last_time", 0L);
            long nowMillis = System.currentTimeMillis();

            // Example: a last run at 1000000 is followed by another only once now exceeds 1720000.
            // A missing time reads as 0, so the first call runs.
            if (lastDoWorkMillis + workIntervalMillis < nowMillis) {
                // The time is saved before any broadcast, so a later exception still counts as a
                // run and the steps are not retried on every call.
                prefs.setLong("pref_work_manager_do_work_last_time", nowMillis);

                SharedPreferences settings = MiBandageApp.getServicePreferences(context);
                // The battery broadcast is only sent when a low or full alert is enabled and no
                // last notification time is stored.
                if ((prefs.getBatteryPhoneLow() || prefs.getBatteryPhoneFull())
                        && !settings.contains("pref_battery_phone_last_notification_time")) {
                    context.sendBroadcast(DeviceIntentService.getBatteryPhoneChangedIntent(context));
                }

                DeviceModel deviceModel = MiBandSessionState.getBondedDevice(settings);
                Intent intent = new Intent(context, AndroidBroadcastReceiver.class);
                intent.setAction("hu.selronia.mibandage.action.READ_BATTERY_AND_TRACKER");
                context.sendBroadcast(intent);

                if (deviceModel.isSupportLanguageSet()) {
                    intent = new Intent(context, AndroidBroadcastReceiver.class);
                    intent.putExtra("hu.selronia.mibandage.extra.LANGUAGE_SET_ALWAYS", true);
                    intent.setAction("hu.selronia.mibandage.action.LANGUAGE");
                    context.sendBroadcast(intent);
                }

                // The weather refresh needs both icon-text support on the model and the weather
                // preference.
                if (deviceModel.isSupportIconText() && prefs.getWeather()) {
                    UiUtils.refreshWeather(MiBandageApp.instance, prefs, false);
                }
            }
        } catch (Exception e) {
            MiBandageApp.logError("WorkerMiB.onHandle()", e);
        }
    }

}
