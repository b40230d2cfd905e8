/*
 * Relays Bluetooth link connect and disconnect broadcasts to a listener that is an Activity or a
 * Fragment. The constructor registers the receiver at once, with the Activity or with the
 * fragment's context. unregister needs that same listener to reach the same context, then nulls
 * the reference so onReceive ignores later broadcasts.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

public final class BluetoothConnectionReceiver extends BroadcastReceiver {
    /**
     * Held weakly, so this receiver alone does not keep the listener reachable; onReceive drops
     * broadcasts once the listener has been collected.
     */
    public WeakReference<BluetoothStateListener> listener;

    public BluetoothConnectionReceiver(BluetoothStateListener listener) {
        this.listener = new WeakReference<>(listener);

        // Any listener that is not an Activity is cast to Fragment here and in unregister, so a
        // listener of another type throws ClassCastException.
        if (listener instanceof Activity) {
            Activity activity = (Activity) listener;
            IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);

            activity.registerReceiver(this, intentFilter);
        } else {
            // The fragment must be attached, since getContext returns null otherwise and the
            // registerReceiver call would then throw.
            Context context = ((Fragment) listener).getContext();

            IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);

            context.registerReceiver(this, intentFilter);
        }
    }

    public void unregister(BluetoothStateListener listener) {
        if (listener instanceof Activity) {
            Activity activity = (Activity) listener;
            activity.unregisterReceiver(this);
        } else {
            Context context = ((Fragment) listener).getContext();
            context.unregisterReceiver(this);
        }

        this.listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null)
            return;

        if (listener == null || listener.get() == null)
            return;

        switch (intent.getAction()) {
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                listener.get().onConnected();
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                listener.get().onDisconnected();
                break;
        }
    }
}
