/*
 * Adapts a Play Billing SkuDetails object into the shared BillingProduct fields. The constructor
 * copies the price, type and text values and parses the original JSON into a dictionary for keys
 * SkuDetails does not expose. fromJson rebuilds a product from a stored JSON string and returns
 * null when the JSON cannot be parsed. fromGoogleDetails wraps a live SkuDetails.
 */
package games.my.mrgs.billing;

import com.android.billingclient.api.SkuDetails;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;

final class MRGSGoogleBillingProduct  extends BillingProduct {

    private final SkuDetails skuDetails;

    private MRGSGoogleBillingProduct(SkuDetails details) {
        skuDetails = details;

        rawPurchaseInfo = details.getOriginalJson();
        dictionary = MRGSJson.mapWithString(rawPurchaseInfo);

        sku = details.getSku();
        originalPrice = details.getOriginalPrice();
        // Amounts are micro-units turned into decimal strings, so a price of 0.99 appears as
        // "990000".
        originalPriceMicros = Long.toString(details.getOriginalPriceAmountMicros());
        introductoryPrice = details.getIntroductoryPrice();
        introductoryPeriod = details.getIntroductoryPricePeriod();
        introductoryPriceCycles = String.valueOf(details.getIntroductoryPriceCycles());
        introductoryPriceMicros = Long.toString(details.getIntroductoryPriceAmountMicros());
        price = details.getPrice();
        type = details.getType();
        title = details.getTitle();
        description = details.getDescription();

        // purchaseToken is set only when the raw JSON has that key; otherwise the field keeps its
        // inherited value.
        if (dictionary != null && dictionary.containsKey("purchaseToken")) {
            purchaseToken = (String) dictionary.valueForKey("purchaseToken");
        }

        if (dictionary != null && dictionary.containsKey("developerPayload")) {
            // developerPayload string to json object
            MRGSMap payload = MRGSJson.mapWithString((String)dictionary.valueForKey("developerPayload"));
            if (payload != null) {
                developerPayload = (String)payload.objectForKey("developerPayload");
            }
        }
    }

    static MRGSGoogleBillingProduct fromJson(String skuDetails) {
        MRGSGoogleBillingProduct item = null;
        try {
            SkuDetails detail = new SkuDetails(skuDetails);
            item = new MRGSGoogleBillingProduct(detail);
        }
        catch (JSONException e) {
            // A JSONException from SkuDetails is logged and null is returned, so callers must
            // check the result.
            MRGSLog.error("Can not create MRGSGooglePurchaseItem from json", e);
        }

        return item;
    }

    static MRGSGoogleBillingProduct fromGoogleDetails(SkuDetails details) {
        return new MRGSGoogleBillingProduct(details);
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    String getSkuDetailsOriginalJson() {
        return skuDetails.getOriginalJson();
    }

    public boolean hasIntroductoryPrice() {
        // This is true only when all three strings are non-empty; the constructor always fills
        // introductoryPriceMicros, so in practice the price and period decide the result.
        return !MRGSStringUtils.isEmpty(introductoryPrice)  &&
                !MRGSStringUtils.isEmpty(introductoryPeriod) &&
                !MRGSStringUtils.isEmpty(introductoryPriceMicros);
    }
}
