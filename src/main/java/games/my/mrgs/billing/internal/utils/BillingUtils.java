/*
 * Turns a JSON array of objects with "sku" and "type" strings into a products request, and offers
 * a Unity entry point that sends that request to billing. Bad items are logged and skipped one by
 * one rather than failing the whole request. Null, empty or unparseable input gives an empty
 * request.
 */
package games.my.mrgs.billing.internal.utils;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

@SuppressWarnings("unused")
public final class BillingUtils {

    private static final String J_SKU = "sku";
    private static final String J_TYPE = "type";

    /**
     * Used internally for Unity.
     */
    static void requestProductsInfoUnity(@NonNull MRGSBilling billing,
                                         @NonNull String requestJson) {
        MRGSBillingEntities.MRGSBankProductsRequest request = toProductsRequest(requestJson);
        billing.requestProductsInfo(request);
    }

    /**
     * For example, [{"sku":"a","type":"x"},{"sku":""}] adds only product "a"; the second item
     * throws, is logged, and the loop moves on.
     */
    static MRGSBillingEntities.MRGSBankProductsRequest toProductsRequest(String requestJson) {
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        if (!MRGSStringUtils.isEmpty(requestJson)) {
            MRGSList list = MRGSJson.listWithString(requestJson);
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    try {
                        // A list element that is not a map, or a non-string field, throws
                        // ClassCastException, which the catch below also logs and skips.
                        MRGSMap item = (MRGSMap) list.get(i);
                        String productId = (String) item.get(J_SKU);
                        if (MRGSStringUtils.isEmpty(productId)) {
                            throw new IllegalArgumentException("sku cannot be null or empty");
                        }
                        String type = (String) item.get(J_TYPE);
                        if (MRGSStringUtils.isEmpty(type)) {
                            throw new IllegalArgumentException("type cannot be null or empty");
                        }
                        request.add(productId, type);
                    } catch (Throwable t) {
                        MRGSLog.vp("Could not add product, cause: " + t);
                    }
                }
            }
        }
        return request;
    }
}
