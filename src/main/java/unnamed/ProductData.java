/*
 * Holds one product's purchase flags, texts, price, SKU and quantity; the constructor ignores its
 * argument and sets nothing.
 */
package unnamed;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

public class ProductData {
    public boolean purchased;
    public boolean subscribed;
    public String title;
    public String description;
    public String price;
    public String sku;
    public int quantity = 0;
    public ArrayList<SkuDetails> skuDetails;

    public ProductData(Object loader) {}
}
