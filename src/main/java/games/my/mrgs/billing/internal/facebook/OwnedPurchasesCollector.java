/*
 * Fetches the player's purchases through the Facebook cloud gaming in-app purchase library and
 * passes them to a result callback, each tagged with its product type. collect(ResultCallback)
 * stores the callback and then starts the asynchronous getPurchases request. When the request
 * completes, the library's callback goes to onFailure if the response carries an error and to
 * onSuccess otherwise. onSuccess turns the JSON array into purchases through parseResponse.
 */
package games.my.mrgs.billing.internal.facebook;

import android.content.Context;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.internal.Collector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public final class OwnedPurchasesCollector implements Collector<List<Purchase>> {

    private static final String TAG = "MRGSFacebookCloudBilling.OwnedPurchasesCollector";
    private final Context context;
    private final Map<String, Product> availableProducts;
    /**
     * Set by the public collect and read by onFailure and onSuccess when the request completes; it
     * must be assigned before the request is started.
     */
    private ResultCallback<List<Purchase>> resultCallback;

    public OwnedPurchasesCollector(Context context, Map<String, Product> availableProducts) {
        this.context = context;
        this.availableProducts = availableProducts;
    }

    @Override
    public void collect(ResultCallback<List<Purchase>> resultCallback) {
        this.resultCallback = resultCallback;
        collect();
    }

    private void collect() {
        InAppPurchaseLibrary.getPurchases(context, null, new DaemonRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                    OwnedPurchasesCollector.this.onFailure(response.getError());
                } else {
                    OwnedPurchasesCollector.this.onSuccess(response.getJSONArray());
                }
            }
        });
    }

    private void onFailure(FacebookRequestError error) {
        MRGSLog.error(TAG + " error loading transactions. Response message: " + error);
        resultCallback.onFailed(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()));
    }

    private void onSuccess(JSONArray array) {
        if (array != null) {
            resultCallback.onSuccess(parseResponse(array));
            return;
        }
        // A response without a JSON array is reported as success with an empty list, not as a
        // failure.
        resultCallback.onSuccess(new ArrayList<Purchase>());
    }

    private List<Purchase> parseResponse(JSONArray array) {
        List<Purchase> list = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            try {
                Purchase purchase = Purchase.from(array.getJSONObject(i));
                // A purchase whose SKU has no entry in availableProducts makes get return null, so
                // getType throws. So does a record that Purchase.from rejects for an empty product
                // ID. Either way the catch logs it and the purchase is left out of the list.
                purchase.setType(availableProducts.get(purchase.getSku()).getType());
                list.add(purchase);
            } catch (Throwable t) {
                MRGSLog.error(TAG + " error parse skuDetails: " + t);
            }
        }
        return list;
    }

}
