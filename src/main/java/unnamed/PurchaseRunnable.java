/*
 * Runnable that delivers SKU query results to the query owner's listener. It builds a Config from
 * fields a and a_3 of the SkuDetails data and passes it, together with the a_4 SKU list, to
 * onInventoryLoaded.
 */
package unnamed;

import com.android.billingclient.api.SkuDetails;

import hu.selronia.mibandage.ui.PurchaseActivity;

import java.util.List;

public final class PurchaseRunnable implements Runnable {
    public final SkuQuery owner;
    public final SkuDetails.a skuDetailsData;

    public PurchaseRunnable(SkuQuery owner, SkuDetails.a skuDetailsData) {
        this.owner = owner;
        this.skuDetailsData = skuDetailsData;
    }

    @Override
    public final void run() {
        // The listener is cast to PurchaseActivity.InventoryListener, so any other listener type
        // throws ClassCastException.
        SkuResultListener listener = this.owner.listener;
        Config.Builder builder = Config.newBuilder();
        builder.priority = skuDetailsData.a;
        builder.label = skuDetailsData.a_3;
        Config config = builder.build();
        List<SkuDetails> skus = this.skuDetailsData.a_4;

        ((PurchaseActivity.InventoryListener) listener).onInventoryLoaded(config, skus);
    }
}
