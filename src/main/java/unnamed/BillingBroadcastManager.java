/*
 * Holds a billing broadcast receiver built around a listener, and unregisters it from the stored
 * context on stop, only logging when it is not registered.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.internal.play_billing.zza;

public final class BillingBroadcastManager {

    public final Context context;
    public final BillingBroadcastReceiver receiver;
    public BillingBroadcastManager(Context context, BillingListener billingListener) {
        this.context = context;
        this.receiver = new BillingBroadcastReceiver(this, billingListener, null);
    }

    public final void stop() {
        BillingBroadcastReceiver receiver = this.receiver;
        Context context = this.context;
        // The registered flag is checked first because unregistering a receiver that is not
        // registered throws. It is then cleared, so a second stop only logs.
        if(receiver.registered) {
            context.unregisterReceiver(receiver.billingManager.receiver);
            receiver.registered = false;
        } else {
            zza.zzb("BillingBroadcastManager", "Receiver is not registered.");
        }

    }
}
