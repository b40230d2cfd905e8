package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.zza;

import java.util.List;

/**
 * A BroadcastReceiver which passes the billing result and the purchases of a received intent to a listener
 */
public final class BillingBroadcastReceiver extends BroadcastReceiver {

    public final BillingBroadcastManager billingManager;

    /**
     * A callback for the purchases
     */
    public final BillingListener purchaseListener;

    /**
     * Never read or written by this class.
     */
    public boolean registered;

    /**
     * @param billingBroadcastManager the manager of this receiver
     * @param purchaseListener        a callback for the purchases
     * @param callback                not used by the receiver
     */
    public BillingBroadcastReceiver(
        BillingBroadcastManager billingBroadcastManager,
        BillingListener purchaseListener,
        ReceiverCallback callback
    ) {
        billingManager = billingBroadcastManager;
        // The callback argument is not stored, so nothing here can reach it later.
        this.purchaseListener = purchaseListener;
    }

    /**
     * The listener must be a PurchaseController.UpdateListener. Any other BillingListener makes
     * the cast below throw ClassCastException.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        Config billingResult = zza.zzb(intent, "BillingBroadcastManager");
        List<Purchase> purchases = zza.zza(intent.getExtras());
        ((PurchaseController.UpdateListener) purchaseListener).onPurchasesUpdated(billingResult, purchases);
    }
}
