/*
 * Runs queued work intents one at a time as a foreground service and routes each one to a handler
 * chosen by a string tag extra. onCreate sets the shared running flag, posts the foreground
 * notification and applies the saved theme; onDestroy clears the flag and removes the
 * notification. An intent is dispatched only if it has a non-null action and a tag matching one of
 * five constants; other intents are dropped silently. Any exception from a handler is logged
 * together with the tag rather than propagated.
 */
package hu.selronia.mibandage;

import androidx.core.app.NotificationCompat;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import unnamed.MiBandageUtils;
import unnamed.ThemeManager;

public class ForegroundIntentService extends IntentService {

    /**
     * This empty pattern is given to setVibrate, so the notification carries no vibration steps.
     */
    public static final long[] vibratePattern = new long[]{};
    /**
     * Volatile so that threads reading it see the latest write from onCreate or onDestroy.
     */
    public static volatile boolean running = false;

    public ForegroundIntentService() {
        super(ForegroundIntentService.class.getName());
        // With redelivery off, an intent whose handling is cut short by process death is not
        // delivered again.
        setIntentRedelivery(false);
    }

    /**
     * Called from onCreate and again before each intent, so the service is in the foreground while
     * work runs. Reusing id 10000 updates one notification instead of stacking new ones.
     */
    public final void showForegroundNotification() {
        MiBandageUtils.createNotificationChannel2(this, "CHANNEL_ID_INTENT_SERVICE", NotificationManager.IMPORTANCE_LOW, R.string.app_name);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "CHANNEL_ID_INTENT_SERVICE");
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSmallIcon(R.drawable.ic_mibandage_notification);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(getString(R.string.app_name));
        notificationBuilder.setPriority(Notification.PRIORITY_LOW);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setLocalOnly(true);
        // -1 as an ARGB int is opaque white.
        notificationBuilder.setColor(-1);
        notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
        notificationBuilder.setShowWhen(false);
        notificationBuilder.setVibrate(vibratePattern);

        startForeground(10000, notificationBuilder.build());
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping the base context first makes getString in the notification return text in the
        // saved locale.
        newBase = MiBandageApp.applySavedLocale(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        showForegroundNotification();
        ThemeManager.applyThemeFromPreferences(this, MiBandageApp.getSettings());
    }

    @Override
    public void onDestroy() {
        ForegroundIntentService.running = false;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        showForegroundNotification();

        if (intent != null) {
            String tag = null;
            try {
                if (intent.getAction() != null) {
                    // The tag is read only when the intent has an action; a null or unrecognised
                    // tag matches no case, and nothing happens.
                    tag = intent.getStringExtra("hu.selronia.mibandage.extra.INTENT_SERVICE_TAG");
                    if (tag != null) {
                        switch (tag) {
                            case "TAG_MIBAND_INTENT_SERVICE":
                                MiBandIntentService.handleAction(this, intent);
                                break;
                            case "TAG_DEVICE_INTENT_SERVICE":
                                DeviceIntentService.handleAction(this, intent);
                                break;
                            case "TAG_PULSE_ONLINE_INTENT_SERVICE":
                                PulseOnlineIntentService.handleAction(this, intent);
                                break;
                            case "TAG_NLS_INTENT_SERVICE":
                                AndroidNotificationListenerService.startServiceCompat(this, intent, false);
                                break;
                            case "TAG_UI_ONLINE_INTENT_SERVICE":
                                UIBroadcastReceiver.handleBluetoothIntent(this, intent);
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                MiBandageApp.logError("ForegroundIntentService.onHandleIntent() serviceTag: " + tag, e);
            }
        }
    }
}
