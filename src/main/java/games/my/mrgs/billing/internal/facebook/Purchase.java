/*
 * Holds one purchase record read from the Facebook cloud gaming purchase JSON. Every field is
 * fixed at construction except the product type, which the collectors fill in afterwards through
 * setType. The private constructor reads each field with a default so a sparse record still loads,
 * but it rejects a record with no product ID. from is the only way to build one. The source JSON
 * object is kept so callers can reach fields not mapped here.
 */
package games.my.mrgs.billing.internal.facebook;

import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONObject;

public final class Purchase {

    private static final String J_PRODUCT_ID = "productID";
    private static final String J_PURCHASE_TIME = "purchaseTime";
    private static final String J_IS_CONSUMED = "isConsumed";
    private static final String J_PRICE = "purchasePrice";
    private static final String J_PAYMENT_ID = "paymentID";
    private static final String J_PRICE_AMOUNT = "amount";
    private static final String J_PRICE_CURRENCY = "currency";
    private static final String J_PURCHASE_TOKEN = "purchaseToken";
    private static final String J_SIGNED_REQUEST = "signedRequest";
    private static final String J_DEVELOPER_PAYLOAD = "developerPayload";
    /**
     * The JSON object passed to from, stored as given.
     */
    private final JSONObject originalPurchase;
    private final String sku;
    private final String paymentId;
    private final String price;
    private final String currency;
    private final String developerPayload;
    private final long purchaseTime;
    private final String purchaseToken;
    private final String signedRequest;
    private final boolean isConsumed;
    private String type;


    private Purchase(JSONObject original) {
        this.originalPurchase = original;
        // The empty-string default turns a missing productID into an empty SKU. The check below
        // rejects that with IllegalArgumentException, which the collectors catch before dropping
        // the record.
        sku = original.optString(J_PRODUCT_ID, "");
        if (MRGSStringUtils.isEmpty(sku)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
        paymentId = MRGSJson.optString(original, J_PAYMENT_ID);
        // A missing purchaseTime reads as 0 and a missing isConsumed as false, through the optLong
        // and optBoolean defaults.
        purchaseTime = original.optLong(J_PURCHASE_TIME);
        purchaseToken = MRGSJson.optString(original, J_PURCHASE_TOKEN);
        signedRequest = MRGSJson.optString(original, J_SIGNED_REQUEST);
        developerPayload = MRGSJson.optString(original, J_DEVELOPER_PAYLOAD);
        isConsumed = original.optBoolean(J_IS_CONSUMED);
        // Price and currency sit in a nested purchasePrice object under the amount and currency
        // keys. For example, {"purchasePrice":{"amount":"0.99","currency":"USD"}} gives price
        // "0.99" and currency "USD". When the object is absent, both fields are empty strings.
        JSONObject priceItem = original.optJSONObject(J_PRICE);
        price = priceItem != null ? MRGSJson.optString(priceItem, J_PRICE_AMOUNT) : "";
        currency = priceItem != null ? MRGSJson.optString(priceItem, J_PRICE_CURRENCY) : "";
    }

    public static Purchase from(JSONObject json) {
        return new Purchase(json);
    }

    public String getCurrency() {
        return currency;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public JSONObject getOriginalPurchase() {
        return originalPurchase;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPrice() {
        return price;
    }


    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignedRequest() {
        return signedRequest;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Null until setType is called. The collectors set it from their product maps, and those
     * lookups can themselves give null.
     */
    public String getType() {
        return type;
    }

    public boolean isConsumed() {
        return isConsumed;
    }

    /**
     * Package-private, so only code in this package, such as the collectors, can tag the type
     * after parsing.
     */
    void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "Purchase{"
                + "originalPurchase=" + originalPurchase
                + ", sku='" + sku + '\''
                + ", paymentId='" + paymentId + '\''
                + ", price='" + price + '\''
                + ", currency='" + currency + '\''
                + ", purchaseTime=" + purchaseTime
                + ", purchaseToken='" + purchaseToken + '\''
                + ", signedRequest='" + signedRequest + '\''
                + ", developerPayload='" + developerPayload + '\''
                + ", isConsumed=" + isConsumed
                + ", type='" + type + '\''
                + '}';
    }

}
