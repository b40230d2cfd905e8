/*
 * Reports a failed purchase acknowledgement: when run, it logs the stored exception under the
 * BillingClient tag, then passes the fixed acknowledge-error response to the callback held by the
 * given listener.
 */
package unnamed;

import com.google.android.gms.internal.play_billing.zza;

public final class AcknowledgeErrorRunnable implements Runnable {
    public final Exception exception;
    public final PurchaseHistoryCallable listener;

    public AcknowledgeErrorRunnable(PurchaseHistoryCallable acknowledgePurchaseResponseListener, Exception exc) {
        this.listener = acknowledgePurchaseResponseListener;
        this.exception = exc;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String valueOf = String.valueOf(this.exception);
        // String.valueOf turns a null exception into "null", and the builder is presized to the
        // 32-character prefix plus that text.
        zza.zzb("BillingClient", new StringBuilder(valueOf.length() + 32).append("Error acknowledge purchase; ex: ").append(valueOf).toString());
        // The callback must really be a ResultFinisher, because it is cast before the response is
        // delivered.
        final BillingCallback billingCallback = this.listener.listener;
        final Config billingResponse = Actions.acknowledgeError;
        ((ResultFinisher) billingCallback).onResponse(billingResponse);
    }
}
