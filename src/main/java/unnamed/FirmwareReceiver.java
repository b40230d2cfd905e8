/*
 * Starts a firmware request for one file and relays its results to a host activity or fragment.
 * The constructor registers this receiver for the result action, then broadcasts a request to
 * AndroidBroadcastReceiver carrying the file path and a PendingIntent that fires the result action
 * back into this app's package. onReceive turns each result state into a listener callback.
 * onDestroy unregisters, sends a cancel broadcast and drops the host reference, so it should be
 * called with the same host the constructor got.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.fragment.app.Fragment;

import hu.selronia.mibandage.AndroidBroadcastReceiver;
import hu.selronia.mibandage.MiBandageApp;

import java.io.File;
import java.lang.ref.WeakReference;

public final class FirmwareReceiver extends BroadcastReceiver {

    /**
     * Weak so that a pending request does not keep the host alive; onDestroy sets it to null.
     */
    public WeakReference<StepCountListener> hostRef;

    public FirmwareReceiver(StepCountListener host, File file) {
        hostRef = new WeakReference<>(host);

        // The host must be an Activity or a Fragment, since anything else fails the cast; an
        // unattached fragment yields a null context, and then nothing is registered or sent.
        Context context = (host instanceof Activity) ? ((Activity) host) : ((Fragment) host).getContext();

        if (context != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("hu.selronia.mibandage.action.FIRMWARE_RESULT");
            // Registered before the request goes out so the receiver is already listening when a
            // result arrives.
            MiBandageUtils.registerAppReceiver(context, this, intentFilter);

            Intent intent = new Intent(context, AndroidBroadcastReceiver.class);
            intent.setAction("hu.selronia.mibandage.action.FIRMWARE");
            intent.putExtra("hu.selronia.mibandage.extra.FIRMWARE_FILE_PATH", file.getAbsolutePath());
            // PendingIntent containing the broadcast that will transmit the result
            Intent resultIntent = new Intent("hu.selronia.mibandage.action.FIRMWARE_RESULT");
            // Limiting the result intent to this package keeps the result broadcast inside the
            // app.
            resultIntent.setPackage(context.getPackageName());
            // With request code 0 and an intent that matches on every request, later requests
            // reuse the same PendingIntent instead of creating another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            intent.putExtra("hu.selronia.mibandage.extra.FIRMWARE_CALL_PENDING_INTENT", pendingIntent);
            context.getApplicationContext().sendBroadcast(intent);
        } else {
            Log.e("MiBandage", "FirmwareBroadcastReceiver.FirmwareBroadcastReceiver() context = null");
        }
    }

    public void onDestroy(StepCountListener host) {
        // Resolves the context the same way as the constructor, so passing the same host
        // unregisters from the context that was registered.
        Context context = (host instanceof Activity) ? ((Activity) host) : ((Fragment) host).getContext();

        if (context != null) {
            context.unregisterReceiver(this);
            Intent cancelIntent = new Intent(context, AndroidBroadcastReceiver.class);
            cancelIntent.setAction("hu.selronia.mibandage.action.FIRMWARE_CANCEL");
            context.sendBroadcast(cancelIntent);
        } else {
            Log.e("MiBandage", "FirmwareBroadcastReceiver.onDestroy() context = null");
        }
        hostRef = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the host was already collected, or onDestroy let it go, the result is dropped.
        StepCountListener listener = hostRef != null ? hostRef.get() : null;
        if (listener != null) {
            switch (intent.getAction()) {
                case "hu.selronia.mibandage.action.FIRMWARE_RESULT":
                    FirmwareServiceHelper.ResultState resultState =
                            (FirmwareServiceHelper.ResultState) intent.getSerializableExtra("hu.selronia.mibandage.extra.FIRMWARE_RESULT_STATE");
                    // Defaults to 0 when the extra is missing, which the END case reads as
                    // enabled.
                    int data = intent.getIntExtra("hu.selronia.mibandage.extra.FIRMWARE_RESULT_DATA", 0);
                    if (resultState != null) {
                        switch (resultState) {
                            case START:
                                listener.onUnitChanged(data);
                                break;
                            case DATA:
                                listener.onStepsChanged(data);
                                break;
                            case DATA_END:
                                listener.onGoalChanged(data);
                                break;
                            case END:
                                // END reports success as enabled: data 0 gives true, any other
                                // value false.
                                listener.onEnabledChanged(data == 0);
                                break;
                        }
                    }
                    break;
                default:
                    // Any other action counts as a failure: the listener is told it is disabled
                    // and the action is logged and reported as an error.
                    listener.onEnabledChanged(false);
                    Log.e("MiBandage", "INVALID ARGUMENT: " + intent.getAction());
                    MiBandageApp.logError("FirmwareBroadcastReceiver.onReceive" + intent.getAction(),
                            new IllegalArgumentException("FirmwareBroadcastReceiver.onReceive " +
                                    "INVALID ARGUMENT: " + intent.getAction()));
                    break;
            }
        }
    }
}
