/*
 * Wraps one purchase request to the billing service as a Callable. The constructor captures the
 * wrapper, SKU details and SKU type, and call() later sends them to the service with the app's
 * package name.
 */
package unnamed;

import android.os.RemoteException;

import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

/** A {@link Callable} which requests a purchase for the given SKU from the billing service. */
public final class PurchaseCallable2 implements Callable {

    public final String skuType;
    public final SkuDetails skuDetails;
    public final BillingClientWrapper billingHelper;

    public PurchaseCallable2(BillingClientWrapper billingHelper, SkuDetails skuDetails, String skuType) {
        this.billingHelper = billingHelper;
        this.skuDetails = skuDetails;
        this.skuType = skuType;
    }

    @Override
    public final Object call() throws RemoteException {
        // Nothing is sent until call() runs, so a RemoteException from the service reaches whoever
        // executes this Callable. The result is returned unchanged.
        return this.billingHelper.service.requestPurchase(3, this.billingHelper.context.getPackageName(), this.skuDetails.a(), this.skuType, (String) null);
    }
}
