/*
 * Loads the game's product catalog through the Facebook cloud gaming in-app purchase library. Each
 * product that parses is tagged with the type the request gave for its SKU. The constructor turns
 * the request's SKU/type pairs into a lookup map. collect(ResultCallback) stores the callback and
 * starts the asynchronous getCatalog request, which completes through onFailure or onSuccess.
 * onSuccess fills validItems through fillResult and then reports that list.
 */
package games.my.mrgs.billing.internal.facebook;

import android.content.Context;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.utils.MRGSPair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;

public final class ProductCollector implements Collector<List<Product>> {

    private static final String TAG = "MRGSFacebookCloudBilling.ProductCollector";
    private final Context context;
    /**
     * Accumulates the parsed products and is the list handed to the callback. It is sized from the
     * request but not limited to the requested SKUs.
     */
    private final List<Product> validItems;
    /**
     * Maps each SKU to its product type. If the request holds a duplicate SKU, the later pair
     * overwrites the earlier one.
     */
    private final Map<String, String> skusWithTypes = new TreeMap<>();
    private ResultCallback<List<Product>> resultCallback;

    public ProductCollector(Context context, MRGSBillingEntities.MRGSBankProductsRequest request) {
        this.context = context;
        validItems = new ArrayList<>(request.getItems().size());
        for (MRGSPair<String, String> item : request.getItems()) {
            skusWithTypes.put(item.first, item.second);
        }
    }

    private void fillResult(JSONArray array) {
        for (int i = 0; i < array.length(); ++i) {
            try {
                Product product = Product.from(array.getJSONObject(i));
                // A catalog product whose SKU was not in the request is still added, with a null
                // type, because the map lookup returns null rather than throwing.
                product.setType(skusWithTypes.get(product.getSku()));
                validItems.add(product);
            } catch (Throwable t) {
                // Any element whose parsing throws is logged and skipped, so one bad entry does
                // not fail the whole catalog.
                MRGSLog.error(TAG + " error parse skuDetails: " + t);
            }
        }
    }

    private void onFailure(FacebookRequestError error) {
        MRGSLog.error(TAG + " error loading skuDetails. Response message: " + error);
        resultCallback.onFailed(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()));
    }

    private void onSuccess(JSONArray array) {
        if (array != null) {
            fillResult(array);
        }
        // With a null array the callback still gets success, with whatever validItems already
        // holds.
        resultCallback.onSuccess(validItems);
    }

    /**
     * Relies on resultCallback having been set by the public overload before the request
     * completes.
     */
    void collect() {
        InAppPurchaseLibrary.getCatalog(context, null, new DaemonRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                    ProductCollector.this.onFailure(response.getError());
                } else {
                    ProductCollector.this.onSuccess(response.getJSONArray());
                }
            }
        });
    }

    @Override
    public void collect(ResultCallback<List<Product>> resultCallback) {
        this.resultCallback = resultCallback;
        collect();
    }


}
