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

    private final AppsFlyerImpl appsFlyer = new AppsFlyerImpl();

    @Override
    public MRGSAppsFlyer getAppsFlyer() {
        return appsFlyer;
    }

    /**
     * Fails only when params is null. The problem is recorded both with the integration check and
     * in the log before false is returned.
     */
    public boolean init(@NonNull MRGServiceParams serviceParams, @Nullable MRGSExternalSDKParams.AppsFlyerParams params) {
        boolean success = params != null;

        if (!success) {
            final String message = "AppsFlyerParams is null";
            MRGSIntegrationCheck.getInstance().addProblems(TAG, message);
            MRGSLog.error(TAG + " initialisation failed, cause: " + message);
            return false;
        }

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

    /**
     * Returns silently if productId, price, currency or type is missing. quantity must be stored
     * as an Integer, because the cast sits outside any try block.
     */
    public void trackHuaweiPurchase(final MRGSMap product) {
        Object product_id = product.get("productId");
        Object price = product.get("price_amount_micros");
        Object currency = product.get("price_currency_code");
        Object type = product.get("type");
        int quantity = (Integer) product.get("quantity", 1);

        if (product_id == null || price == null || currency == null || type == null) {
            return;
        }

        final String pId = product_id.toString();
        final String transactionId = getTransactionId(product);
        // Throws NumberFormatException if price_amount_micros is not numeric text.
        double purchasePrice = Double.valueOf(price.toString());
        appsFlyer.sendPurchase(pId, transactionId, currency.toString(), quantity, purchasePrice / 1e6);
    }

    /**
     * The product details are parsed from signature, and the order id comes from data. If
     * signature does not parse to a map, nothing happens.
     */
    public void trackPurchase(final String signature, final String data, @Nullable final String currency,
                              final int quantity) {
        final MRGSMap product = MRGSJson.mapWithString(signature);
        if (product != null) {
            Object product_id = product.get("productId");
            Object amount = product.get("price_amount_micros");
            Object currency_ = product.get("price_currency_code");
            Object type_ = product.get("type");

            if (product_id == null || amount == null || currency_ == null || type_ == null) {
                return;
            }

            final String pId = product_id.toString();
            final String orderId = getGoogleOrderId(data);
            final double priceAfloat = Double.valueOf(amount.toString());
            appsFlyer.sendPurchase(pId, orderId, currency_.toString(), quantity, priceAfloat / 1e6);
        }
    }

    /**
     * Uses the same required keys and Integer quantity rule as trackHuaweiPurchase.
     */
    public void trackSamsungPurchase(final MRGSMap product) {
        Object product_id = product.get("productId");
        Object price = product.get("price_amount_micros");
        Object currency = product.get("price_currency_code");
        Object type = product.get("type");
        int quantity = (Integer) product.get("quantity", 1);

        if (product_id == null || price == null || currency == null || type == null) {
            return;
        }

        final String pId = product_id.toString();
        final String transactionId = getTransactionId(product);
        double purchasePrice = Double.valueOf(price.toString());
        appsFlyer.sendPurchase(pId, transactionId, currency.toString(), quantity, purchasePrice / 1e6);
    }

    /**
     * A missing orderId, a parse failure or a non-String value all give "". The result is
     * therefore never null.
     */
    private String getGoogleOrderId(final String receipt) {
        String orderId = "";

        try {
            MRGSMap receiptA = MRGSJson.mapWithString(receipt);
            orderId = receiptA != null ? (String) receiptA.get("orderId", "") : "";
        } catch (Exception e) {
            // if error, we just set an empty string
        }

        return orderId;
    }

    /**
     * A non-String transaction_id raises ClassCastException, which is caught and gives "", the
     * same result as an absent key.
     */
    private String getTransactionId(MRGSMap product) {
        String transaction_id = "";
        try {
            transaction_id = (String) product.get("transaction_id", "");
        } catch (Exception e) {
            // if error, we just set an empty string
        }

        return transaction_id;
    }
}
