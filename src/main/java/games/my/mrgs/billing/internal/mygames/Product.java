/*
 * Wraps one product-details JSON object and reads each field from it on demand rather than copying
 * values out. The constructor parses the text and requires a non-empty productId, so every
 * instance has a SKU. Equality and hashing both use the serialized JSON, which keeps them
 * consistent with each other.
 */
package games.my.mrgs.billing.internal.mygames;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class Product {
    private static final String J_PRODUCT_ID = "productId";
    private static final String J_DESCRIPTION = "description";
    private static final String J_TITLE = "title";
    private static final String J_PRICE_AMOUNT = "priceAmount";
    private static final String J_PRICE_CURRENCY = "priceCurrency";
    private static final String J_LOCALIZED_PRICE = "localizedPrice";
    private static final String J_MARKET_LINK = "linkToMarket";

    private final JSONObject originalJson;

    /**
     * Malformed text throws JSONException, and a missing or empty productId throws
     * IllegalArgumentException.
     */
    Product(String skuDetailsJsonString) throws JSONException {
        originalJson = new JSONObject(skuDetailsJsonString);

        String productId = originalJson.optString(J_PRODUCT_ID);
        if (TextUtils.isEmpty(productId)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Product)) {
            return false;
        }
        Product product = (Product) o;
        return TextUtils.equals(getOriginalJson(), product.getOriginalJson());
    }

    public String getDescription() {
        return originalJson.optString(J_DESCRIPTION);
    }

    /**
     * Package-private; launchBilling passes this link on to the billing page.
     */
    final String getMarketLink() {
        return originalJson.optString(J_MARKET_LINK);
    }

    /**
     * Returns the JSON string representing the product info.
     */
    public String getOriginalJson() {
        return originalJson.toString();
    }

    public String getPrice() {
        return originalJson.optString(J_LOCALIZED_PRICE);
    }

    public long getPriceAmountMicros() {
        // optDouble yields NaN when the key is absent or not numeric, and casting NaN to long
        // gives 0; a price of 2.5 becomes 2500000 micros, with any fraction truncated.
        double doublePriceAmount = originalJson.optDouble(J_PRICE_AMOUNT);
        return (long) (1e6 * doublePriceAmount);
    }

    public String getPriceCurrencyCode() {
        return originalJson.optString(J_PRICE_CURRENCY);
    }

    public String getSku() {
        return originalJson.optString(J_PRODUCT_ID);
    }

    public String getTitle() {
        return originalJson.optString(J_TITLE);
    }

    @Override
    public int hashCode() {
        return getOriginalJson().hashCode();
    }

    @Override
    public String toString() {
        String infoJson = originalJson.toString();
        return infoJson.length() != 0
                ? "Product: ".concat(infoJson)
                : "Product: ";
    }
}
