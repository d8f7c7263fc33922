/*
 * Builds a BillingProduct from one JSON object of the catalog reply, mapping its keys onto the
 * shared sku, title, description, price, currency and micros fields. from is the only way in, and
 * it throws for an entry without a product id.
 */
package games.my.mrgs.billing.internal.facebook;

import games.my.mrgs.billing.BillingProduct;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONObject;

/**
 * One catalog product of the cloud-gaming API. The type stays "cons" until the collector sets it
 * from the request.
 */
public final class Product extends BillingProduct {

    private static final String J_PRODUCT_ID = "productID";
    private static final String J_TITLE = "title";
    private static final String J_DESCRIPTION = "description";
    private static final String J_PRICE = "price";
    private static final String J_PRICE_CURRENCY = "priceCurrencyCode";
    private static final String J_PRICE_AMOUNT = "priceAmount";

    /**
     * Set when the product is re-reported by a restore.
     */
    public boolean restored;

    /**
     * priceMicros is filled only when priceAmount is present; otherwise it keeps its inherited
     * value.
     */
    private Product(JSONObject original) {
        // An absent or empty productID aborts construction. The collector catches this and drops
        // that entry.
        sku = original.optString(J_PRODUCT_ID, "");
        if (MRGSStringUtils.isEmpty(sku)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
        title = MRGSJson.optString(original, J_TITLE);
        description = MRGSJson.optString(original, J_DESCRIPTION);
        price = MRGSJson.optString(original, J_PRICE);
        currency = MRGSJson.optString(original, J_PRICE_CURRENCY);
        if (original.has(J_PRICE_AMOUNT)) {
            // The cast truncates toward zero: priceAmount 2.5 gives 2500000. A non-numeric
            // priceAmount reads as NaN, which the cast turns into 0.
            priceMicros = Long.toString((long) (1e6 * original.optDouble(J_PRICE_AMOUNT)));
        }
    }

    public static Product from(JSONObject json) {
        return new Product(json);
    }
}
