/*
 * Captures the arguments of one request so it can run later, wherever this Callable is submitted.
 * call passes the API version, the package name from b_4, details.a(), the type, a null fifth
 * argument and the extras to a.zza, and returns that result unchanged.
 */
package unnamed;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

public final class PurchaseCallable implements Callable {

    public final do_ billingClient;
    public final int apiVersion;
    public final SkuDetails details;
    public final String type;

    public final ProductData listener;
    public final Bundle extras;

    public PurchaseCallable(do_ billingClient,
                            int apiVersion,
                            SkuDetails details,
                            String type,
                            ProductData listener,
                            Bundle extras) {
        this.billingClient = billingClient;
        this.apiVersion = apiVersion;
        this.details = details;
        this.type = type;
        this.listener = listener;
        this.extras = extras;
    }

    @Override
    public final Object call() throws RemoteException {
        // A RemoteException from zza is not caught here; it leaves call for the caller to handle.
        return billingClient.a.zza(apiVersion, billingClient.b_4.getPackageName(), details.a(), type, null, extras);
    }
}
