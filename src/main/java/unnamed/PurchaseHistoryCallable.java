/*
 * Sends one request to the client's billing service and hands the outcome back through
 * BillingClientImpl.dispatch. If the call throws, an error runnable carrying the exception is
 * dispatched; otherwise a result runnable carrying the int code and string message read from the
 * returned bundle is dispatched. Either way, call returns null.
 */
package unnamed;

import android.os.Bundle;

import com.google.android.gms.internal.play_billing.zza;

import java.util.concurrent.Callable;

/**
 * Callable that sends a request to the billing service and dispatches the outcome to the client.
 */
public final class PurchaseHistoryCallable implements Callable{
    public final BillingCallback listener;
    public final AcknowledgeRequest request;
    public final BillingClientImpl client;

    public PurchaseHistoryCallable(final BillingClientImpl client, final AcknowledgeRequest request, final BillingCallback listener){
        this.client = client;
        this.request = request;
        this.listener = listener;
    }

    @Override
    public Object call(){
        final Bundle buyIntentBundle;

        try{
            buyIntentBundle = client.service.zzd(
                    9,
                    client.context.getPackageName(),
                    this.request.purchaseToken,
                    zza.zza(this.request, client.extraParams));
        } catch(Exception e){
            // Any exception from the service call ends the method here, because without a returned
            // bundle there is no code or message to read.
            BillingClientImpl.dispatch(client, new AcknowledgeErrorRunnable(this, e));
            return null;
        }

        final int responseCode = zza.zza(buyIntentBundle, "BillingClient");
        final String responseDebugMessage = zza.zzb(buyIntentBundle, "BillingClient");
        BillingClientImpl.dispatch(client, new DeliverResultRunnable(this, responseCode, responseDebugMessage));
        return null;
    }
}
