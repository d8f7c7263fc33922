/*
 * Wraps one purchase JSON object, parsing it without checking any field, and reads order, SKU,
 * payload and state from it on demand. Equality and hashing both use the serialized JSON text.
 * PurchaseState groups the int state values that getPurchaseState returns.
 */
package games.my.mrgs.billing.internal.mygames;

import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {

    static final String J_PRODUCT_ID = "productId";
    static final String J_ORDER_ID = "orderId";
    static final String J_DEVELOPER_PAYLOAD = "developerPayload";
    static final String J_PURCHASE_STATE = "purchaseState";

    private final JSONObject originalJson;

    Purchase(String json) throws JSONException {
        originalJson = new JSONObject(json);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Purchase)) {
            return false;
        }
        Purchase purchase = (Purchase) o;
        // Two purchases are equal when their serialized JSON text matches, which agrees with
        // hashCode.
        return TextUtils.equals(originalJson.toString(), purchase.getOriginalJson());
    }

    public String getDeveloperPayload() {
        return originalJson.optString(J_DEVELOPER_PAYLOAD);
    }

    public String getOrderId() {
        return originalJson.optString(J_ORDER_ID);
    }

    public String getOriginalJson() {
        return originalJson.toString();
    }

    @PurchaseState
    public int getPurchaseState() {
        // A missing or non-numeric purchaseState is read as PURCHASED, so only an explicit value
        // reports unspecified or pending.
        return originalJson.optInt(J_PURCHASE_STATE, PurchaseState.PURCHASED);
    }


    public String getSku() {
        return originalJson.optString(J_PRODUCT_ID);
    }

    @Override
    public int hashCode() {
        return originalJson.toString().hashCode();
    }

    @Override
    public String toString() {
        String purchaseJson =  originalJson.toString();
        return purchaseJson.length() != 0
                ? "Purchase. Json: " + purchaseJson
                : "Purchase. Json: ";
    }

    /**
     * Source-retained, so it only marks int values for tooling; the constants are 0 unspecified, 1
     * purchased, 2 pending.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseState {
        /**
         * The purchase state of the order is unspecified.
         */
        int UNSPECIFIED_STATE = 0;
        /**
         * The purchase state of the order is purchased.
         */
        int PURCHASED = 1;
        /**
         * The purchase state of the order is pending.
         */
        int PENDING = 2;
    }
}
