package hu.selronia.mibandage;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class MiBandIntentService extends IntentService {
    private static final Object[][] OBJECT_TABLE;

    /**
     * Starts the given service intent. On Android O and later, unless {@code force} is set, the intent is
     * handed to the notification listener, relayed through {@link AndroidBroadcastReceiver}, or started via
     * {@link ForegroundIntentService}.
     */
    public static void startServiceOrForeground(Context context, Intent intent, boolean force) {
        try
        {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O || force) {
                context.startService(intent);
            }
            else {
                // The notification handler path needs both the listener instance and its handler;
                // the tag tells the handler which service should get the intent.
                if(null != AndroidNotificationListenerService.getInstance() && null != AndroidNotificationListenerService.getNotificationHandler()) {
                    intent.putExtra("hu.selronia.mibandage.extra.INTENT_SERVICE_TAG", "TAG_MIBAND_INTENT_SERVICE");
                    AndroidNotificationListenerService.getNotificationHandler().dispatchIntent(intent);
                    return;
                }
                // Only wrap the intent when it does not already carry a relayed intent, so an
                // intent arriving back from the receiver is not relayed again.
                if((null == intent.getParcelableExtra("hu.selronia.mibandage.extra.SEND_UI_TO_SERVICE")))
                {
                    Intent intentBroadCast = new Intent(context, AndroidBroadcastReceiver.class);
                    intentBroadCast.setAction("hu.selronia.mibandage.action.SEND_UI_TO_SERVICE");
                    Bundle extras = new Bundle();
                    intentBroadCast.putExtra("hu.selronia.mibandage.extra.SEND_UI_TO_SERVICE", extras);
                    extras.putParcelable("hu.selronia.mibandage.extra.SEND_UI_TO_SERVICE", intent);
                    intentBroadCast.putExtra("hu.selronia.mibandage.extra.INTENT_SERVICE_TAG", "TAG_MIBAND_INTENT_SERVICE");
                    // An empty query means the receiver does not resolve, so the broadcast would
                    // be lost.
                    if(false == context.getPackageManager().queryBroadcastReceivers(intentBroadCast, 0).isEmpty()) {
                        context.sendBroadcast(intentBroadCast);
                        return;
                    }
                    // receiver not available: reset it to its default state and fall back to the foreground service
                    ComponentName name = new ComponentName(context, AndroidBroadcastReceiver.class);
                    // DONT_KILL_APP keeps the running process alive while the receiver state
                    // changes.
                    context.getPackageManager()
                            .setComponentEnabledSetting(
                                    name,
                                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                                    PackageManager.DONT_KILL_APP);
                }
                Intent iServiceForeground = new Intent(context, ForegroundIntentService.class);
                // fillIn never replaces the explicit component, so the copy keeps
                // ForegroundIntentService as its target while taking the action, data, categories
                // and selector.
                iServiceForeground.fillIn(intent, Intent.FILL_IN_SELECTOR);
                iServiceForeground.putExtras(intent);
                iServiceForeground.putExtra("hu.selronia.mibandage.extra.INTENT_SERVICE_TAG", "TAG_MIBAND_INTENT_SERVICE");
                // Only reached on O and later, where startForegroundService is available.
                context.startForegroundService(iServiceForeground);
            }
        }
        catch (Exception e) {
            try{
                // fall back to the foreground service
                Intent iServiceForeground = new Intent(context, ForegroundIntentService.class);
                iServiceForeground.fillIn(intent, Intent.FILL_IN_SELECTOR);
                iServiceForeground.putExtras(intent);
                iServiceForeground.putExtra("hu.selronia.mibandage.extra.INTENT_SERVICE_TAG", "TAG_MIBAND_INTENT_SERVICE");
                // This fallback also runs below O, where startForegroundService does not exist.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                {
                    context.startService(iServiceForeground);
                }
                else
                {
                    context.startForegroundService(iServiceForeground);
                }
            }
            catch (Exception f) {
                Crashlytics.log(Log.ERROR, "MiBandIntentService", ".startServiceOrStartForegroundService() ForegroundIntentService");
                Crashlytics.logException(f);
            }
            // The first exception is logged whether or not the fallback start succeeded.
            Crashlytics.log(Log.ERROR, "MiBandIntentService", ".startServiceOrStartForegroundService()");
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        MiBandIntentService.handleCommand(this, intent);
    }
}
