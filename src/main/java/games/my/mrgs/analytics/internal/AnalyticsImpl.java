/*
 * Analytics front end that delegates every call to one AppsFlyerImpl. init must get non-null
 * AppsFlyerParams; otherwise it records an integration problem, logs an error and returns false
 * without initialising the delegate. The three purchase methods cover a Huawei map, a Google
 * skuDetails and purchaseData JSON pair, and a Samsung map. Each reads the product id, price in
 * micros and currency code, and silently drops the purchase if any of these or the type is
 * missing. Before sending, it divides the price by one million to get whole currency units.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;

import java.util.Map;

public final class AnalyticsImpl extends MRGSAnalytics {

    private static final String TAG = "MRGSAnalytics";

    /**
     * Created with this object and shared by all methods; getAppsFlyer exposes the same instance.
     */
    private final AppsFlyerImpl appsFlyer = new AppsFlyerImpl();

    @Override
    public MRGSAppsFlyer getAppsFlyer() {
        return appsFlyer;
    }

    public boolean init(@NonNull MRGServiceParams serviceParams, @Nullable MRGSExternalSDKParams.AppsFlyerParams params) {
        // A null params is the only failure: it is recorded with the integration check and logged,
        // and the delegate's init is skipped.
        boolean success = params != null;

        if (!success) {
            final String message = "AppsFlyerParams is null";
            MRGSIntegrationCheck.getInstance().addProblems(TAG, message);
            MRGSLog.error(TAG + " initialisation failed, cause: " + message);
            return false;
        }

        // Uses the application context from MRGService, not an activity.
        appsFlyer.init(MRGService.getAppContext(), params);
        return true;
    }

    public void start(Activity activity) {
        appsFlyer.start(activity);
    }

    @Override
    public void sendEvent(String eventName, Map< String, Object > eventValues) {
        appsFlyer.sendEvent(eventName, eventValues);
    }

    public void trackHuaweiPurchase(final MRGSMap product) {
        Object productId = product.get("productId");
        Object price = product.get("price_amount_micros");
        Object currency = product.get("price_currency_code");
        Object type = product.get("type");
        // Quantity defaults to 1 when the map has no quantity entry.
        int quantity = product.get("quantity", 1);

        // Type must be present even though it is not forwarded; a missing field drops the purchase
        // without logging.
        if (productId == null || price == null || currency == null || type == null) {
            return;
        }

        final String sku = productId.toString();
        final String transactionId = getTransactionId(product);
        // A non-numeric price makes Double.valueOf throw NumberFormatException, which is not
        // caught here. For example, 1990000 micros becomes 1.99 after the division.
        double purchasePrice = Double.valueOf(price.toString());
        appsFlyer.sendPurchase(sku, transactionId, currency.toString(), quantity, purchasePrice / 1e6);
    }

    /**
     * The product details are parsed from skuDetails, and the order id comes from purchaseData. If
     * skuDetails does not parse to a map, nothing happens.
     */
    public void trackPurchase(final String skuDetails, final String purchaseData, @Nullable final String dataSignature,
                              final int quantity) {
        final MRGSMap product = MRGSJson.mapWithString(skuDetails);
        if (product != null) {
            Object productId = product.get("productId");
            Object amount = product.get("price_amount_micros");
            Object currency = product.get("price_currency_code");
            Object type = product.get("type");

            if (productId == null || amount == null || currency == null || type == null) {
                return;
            }

            final String sku = productId.toString();
            // Yields an empty string when purchaseData does not parse or has no orderId, so the
            // purchase is still sent, just with an empty order id.
            final String orderId = getGoogleOrderId(purchaseData);
            final double price = Double.valueOf(amount.toString());
            // Quantity comes from the caller here, not from the product map as in the Huawei and
            // Samsung paths.
            appsFlyer.sendPurchase(sku, orderId, currency.toString(), quantity, price / 1e6);
        }
    }

    /**
     * Same steps as the Huawei path, with the transaction id taken from transaction_id.
     */
    public void trackSamsungPurchase(final MRGSMap product) {
        Object productId = product.get("productId");
        Object price = product.get("price_amount_micros");
        Object currency = product.get("price_currency_code");
        Object type = product.get("type");
        int quantity = product.get("quantity", 1);

        if (productId == null || price == null || currency == null || type == null) {
            return;
        }

        final String sku = productId.toString();
        final String transactionId = getTransactionId(product);
        double purchasePrice = Double.valueOf(price.toString());
        appsFlyer.sendPurchase(sku, transactionId, currency.toString(), quantity, purchasePrice / 1e6);
    }

    /**
     * Any exception while parsing or reading is swallowed, and a missing orderId falls back to the
     * empty default, so this never throws.
     */
    private String getGoogleOrderId(final String receipt) {
        String orderId = "";

        try {
            MRGSMap receiptMap = MRGSJson.mapWithString(receipt);
            orderId = receiptMap != null ? receiptMap.get("orderId", "") : "";
        } catch (Exception e) {
            // if error, we just set an empty string
        }

        return orderId;
    }

    /**
     * Absent key or any read failure yields an empty string instead of an exception.
     */
    private String getTransactionId(MRGSMap product) {
        String transactionId = "";
        try {
            transactionId = product.get("transaction_id", "");
        } catch (Exception e) {
            // if error, we just set an empty string
        }

        return transactionId;
    }
}
