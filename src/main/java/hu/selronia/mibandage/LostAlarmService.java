/*
 * Schedules a one-shot alarm broadcast for the time carried in the start intent, running in the
 * foreground when the start asked for it or when isDeviceDozing reports true on Android O and
 * later. startServiceOrStartForegroundService chooses how to start the service and sets the
 * FOREGROUND_SERVICE extra that onStartCommand reads. onStartCommand posts the foreground
 * notification once, works out the delay from the ALARM_MI_BAND_NEXT_TIME extra, and replaces any
 * pending AlarmTimerTask on the Timer made in onCreate. When the delay runs out, the task sends
 * ALARM_MI_BAND_ON to AndroidBroadcastReceiver, unless clear has stopped the service and onDestroy
 * has cancelled the task and timer first.
 */
package hu.selronia.mibandage;

import androidx.core.app.NotificationCompat;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import hu.selronia.mibandage.ui.AlarmActivity;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.MiBandageUtils;
import unnamed.ThemeManager;

/**
 * Lost Mi Band alarm service class.
 */
public class LostAlarmService extends Service {

    public static final int NO_FLAGS = 0;

    /**
     * Handed to the notification builder as its vibration pattern; the array holds no entries.
     */
    public final long[] vibratePattern = new long[]{};

    /**
     * Created in onCreate and cancelled and set to null in onDestroy; onStartCommand schedules
     * nothing while it is null.
     */
    public Timer timer;

    /**
     * True once startForeground has posted the notification, so later foreground starts skip
     * posting it again; reset when a later start leaves foreground mode.
     */
    public boolean foregroundStarted;
    /**
     * The alarm currently queued on timer; it is cancelled before a new one takes its place, so
     * each start replaces the previous alarm.
     */
    public TimerTask timerTask;

    /**
     * Uses startForegroundService only when isDeviceDozing reports true on O or later, and tags
     * the intent with the FOREGROUND_SERVICE extra so onStartCommand knows it must call
     * startForeground; otherwise a plain startService is used.
     */
    public static void startServiceOrStartForegroundService(final Context context,
                                                            final Intent intent) {
        final boolean isDeviceDozing = MiBandageUtils.isDeviceDozing(context);
        try {
            if (isDeviceDozing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra("hu.selronia.mibandage.extra.FOREGROUND_SERVICE", true);
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (final Exception e) {
            MiBandageApp.logError(
                    LostAlarmService.class.getSimpleName() +
                            ".startServiceOrStartForegroundService()",
                    e
            );
        }
    }

    /**
     * Stops the service, which cancels a pending lost band alarm.
     */
    public static void clear(final Context context) {
        context.stopService(new Intent(context, LostAlarmService.class));
    }

    @Override
    public void attachBaseContext(final Context newBase) {
        // Wraps the base context with the app's chosen locale, so the strings built for the
        // notification use that language.
        super.attachBaseContext(MiBandageApp.applySavedLocale(newBase));
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ThemeManager.applyThemeFromPreferences(this, MiBandageApp.getSettings());
        // The Timer is named after the class, and its single thread runs every AlarmTimerTask
        // scheduled by this instance.
        timer = new Timer(getClass().getName());
    }

    @Override
    public void onDestroy() {
        // Removes the foreground notification, if one was posted, before the alarm state is torn
        // down.
        stopForeground(true);
        // Cancels the pending alarm, then stops the timer thread and drops its cancelled tasks;
        // after this the alarm broadcast is not sent.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(
            final Intent intent,
            final int flags,
            final int startId
    ) {
        super.onStartCommand(intent, flags, startId);
        // The foreground extra is read only from a non-null intent; with a null intent all work
        // below is skipped and only the restart mode is returned.
        final boolean foregroundService = intent != null &&
                intent.getBooleanExtra("hu.selronia.mibandage.extra.FOREGROUND_SERVICE", false);
        if (intent != null) {
            final boolean isDeviceDozing = MiBandageUtils
                    .isDeviceDozing(this);
            // Because && binds tighter than ||, the SDK check applies only to the dozing test; an
            // explicit foreground request is honoured on any version.
            if (foregroundService || isDeviceDozing &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!foregroundStarted) {
                    foregroundStarted = true;
                    MiBandageUtils.acquireWakeLock(
                            this,
                            1500L,
                            AndroidBroadcastReceiver.class.getSimpleName()
                    );
                    // The channel is created before startForeground posts a notification on
                    // CHANNEL_ID_INTENT_SERVICE, because on O and later a foreground notification
                    // needs an existing channel.
                    MiBandageUtils.createNotificationChannel2(
                            this,
                            "CHANNEL_ID_INTENT_SERVICE",
                            NotificationManager.IMPORTANCE_LOW,
                            R.string.broadcast_callback
                    );
                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(
                            getApplicationContext(),
                            "CHANNEL_ID_INTENT_SERVICE"
                    );
                    builder.setAutoCancel(true);
                    builder.setSmallIcon(R.drawable.ic_stat_white);
                    builder.setTicker(getString(R.string.app_name));
                    builder.setContentTitle(getString(R.string.app_name));
                    builder.setContentText(getString(R.string.broadcast_callback));
                    // Secret visibility keeps the notification off the lock screen, and low
                    // priority keeps it quiet on versions older than O, where channel importance
                    // does not apply.
                    builder.setVisibility(Notification.VISIBILITY_SECRET);
                    builder.setOnlyAlertOnce(true);
                    builder.setShowWhen(true);
                    builder.setPriority(Notification.PRIORITY_LOW);
                    builder.setCategory(Notification.CATEGORY_SERVICE);
                    builder.setLocalOnly(false);
                    builder.setAutoCancel(true);
                    builder.setVibrate(vibratePattern);
                    // Tapping the notification opens AlarmActivity; FLAG_CANCEL_CURRENT replaces
                    // any earlier PendingIntent with request code 0 for the same intent.
                    final Intent intentNotification = new Intent(
                            getApplicationContext(),
                            AlarmActivity.class
                    );
                    builder.setContentIntent(PendingIntent.getActivity(
                            getApplicationContext(),
                            0,
                            intentNotification,
                            PendingIntent.FLAG_CANCEL_CURRENT
                    ));
                    // Id 10000 identifies this foreground notification; stopForeground(true)
                    // removes it again.
                    startForeground(10000, builder.build());
                }
            } else if (foregroundStarted) {
                // A later start that no longer needs foreground mode removes the notification and
                // clears the flag, so a future foreground start posts it again.
                foregroundStarted = false;
                stopForeground(true);
            }
            // The delay is the absolute alarm time minus now; an extra of now + 60000 gives 60000
            // ms. A missing extra gives 0 minus now, which is negative, so as with any time
            // already past nothing is scheduled.
            final long delay = intent.getLongExtra("hu.selronia.mibandage.extra.ALARM_MI_BAND_NEXT_TIME", 0) -
                    System.currentTimeMillis();
            if (timer != null && delay > 0) {
                // Lost Mi Band alarm
                if (timerTask != null) {
                    // Only the latest start's alarm stays queued: the old task is cancelled and
                    // purge removes cancelled tasks from the timer queue before the new one is
                    // added.
                    timerTask.cancel();
                }
                timer.purge();
                timerTask = new AlarmTimerTask(this);
                timer.schedule(timerTask, delay);
            }
        }
        // If the process is killed, the system redelivers the last intent, and the delay is then
        // worked out again against the new current time.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onTrimMemory(final int level) {
        // empty
    }

    /**
     * One-shot timer job that sends the alarm broadcast. It holds the service only weakly: if the
     * service has been collected by the time the task runs, nothing is sent.
     */
    public static final class AlarmTimerTask extends TimerTask {

        public Intent alarmIntent;

        public WeakReference<LostAlarmService> serviceRef;

        public AlarmTimerTask(final LostAlarmService service) {
            super();
            this.serviceRef = new WeakReference<>(service);
            // reading the shared handler makes sure MiBandIntentService is initialized
            final Handler handler = MiBandIntentService.handler;
            // The explicit intent to AndroidBroadcastReceiver is built once, at scheduling time,
            // so run only has to send it.
            final Intent intent = new Intent(
                    service.getApplicationContext(),
                    AndroidBroadcastReceiver.class
            );
            intent.setAction("hu.selronia.mibandage.action.ALARM_MI_BAND_ON");
            this.alarmIntent = intent;
        }

        @Override
        public void run() {
            final LostAlarmService service = serviceRef.get();
            if (service != null) {
                service.sendBroadcast(alarmIntent);
            }
        }

    }
}
