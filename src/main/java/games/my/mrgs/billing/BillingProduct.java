/*
 * Describes a store product. A product is either built empty or from a SKU and then filled in by
 * subclasses through the protected fields, or parsed from a raw purchase JSON string by the static
 * factories. Parsed products keep the whole JSON map, and the currency and micro-price getters
 * fall back to that map when their own fields are empty. Equality and hashing use only the SKU, so
 * two products with the same SKU match whatever their prices.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

public class BillingProduct implements MRGSBillingProduct {

    @NonNull
    protected String sku = "";
    /**
     * Defaults to "cons" for products that never get a type; the JSON factory always assigns it.
     */
    @NonNull
    protected String type = "cons";
    @NonNull
    protected String price = "";
    @NonNull
    protected String priceMicros = "";
    @NonNull
    protected String originalPrice = "";
    @NonNull
    protected String originalPriceMicros = "";
    @NonNull
    protected String title = "";
    @NonNull
    protected String description = "";
    @NonNull
    protected String introductoryPrice = "";
    @NonNull
    protected String introductoryPriceMicros = "";
    @NonNull
    protected String introductoryPriceCycles = "";
    @NonNull
    protected String introductoryPeriod = "";
    @NonNull
    protected String currency = "";
    @Deprecated
    protected MRGSMap dictionary = new MRGSMap();
    @Deprecated
    protected String purchaseToken = "";
    @Deprecated
    protected String transactionId = "";
    @Deprecated
    protected String transactionReceipt = "";
    /**
     * The raw JSON string the factory parsed; BillingUtils.toTransaction copies it into a
     * transaction.
     */
    protected String rawPurchaseInfo = "";
    @Deprecated
    protected String developerPayload = "";

    /**
     * Same as the typed factory with no type given, so the type comes from the JSON "type" field.
     */
    public static MRGSBillingProduct createWithPurchaseInfo(final String purchaseInfo) {
        return createWithPurchaseInfoWithType(purchaseInfo, null);
    }

    /**
     *
     * @param purchaseInfo raw json object to parse
     * @param type product type
     * @return non null object
     */
    @NonNull
    public static MRGSBillingProduct createWithPurchaseInfoWithType(final String purchaseInfo, final @Nullable String type) {
        BillingProduct product = new BillingProduct();
        product.rawPurchaseInfo = purchaseInfo;

        final MRGSMap map = MRGSJson.mapWithString(product.rawPurchaseInfo);
        product.dictionary = map;
        product.sku = (String) product.dictionary.valueForKey("productId");
        product.price = (String) product.dictionary.valueForKey("price");
        // An explicit type wins over the JSON "type" field, even when the JSON has one.
        product.type = type == null ? (String) product.dictionary.valueForKey("type") : type;
        product.title = (String) product.dictionary.valueForKey("title");
        product.description = (String) product.dictionary.valueForKey("description");
        product.purchaseToken = (String) product.dictionary.valueForKey("purchaseToken");
        // The "developerPayload" value is itself a JSON string, and the payload is read from a
        // nested "developerPayload" key inside it. The field stays empty when parsing that inner
        // string returns null. For example, {"developerPayload":"{\"developerPayload\":\"abc\"}"}
        // yields "abc".
        if (product.dictionary.containsKey("developerPayload")) {
            final MRGSMap developerPayload = MRGSJson.mapWithString((String) product.dictionary.valueForKey("developerPayload"));
            if (developerPayload != null)
                product.developerPayload = (String) developerPayload.objectForKey("developerPayload");
        }
        return product;
    }

    public BillingProduct() {
    }

    public BillingProduct(final @NonNull String sku) {
        this.sku = sku;
    }

    /**
     * Lookup order: the currency field if it is non-empty, then the dictionary's
     * "price_currency_code" value as text, then an empty string. The JSON factory never sets the
     * field, so parsed products take the dictionary value.
     */
    @NonNull
    public String getCurrency() {
        if (!MRGSStringUtils.isEmpty(currency)) {
            return currency;
        }
        if (dictionary != null) {
            final Object value = dictionary.get("price_currency_code");
            if (value != null) {
                return value.toString();
            }
        }
        return "";
    }

    @Override
    public String getDescription() {
        return description;
    }

    @NonNull
    @Deprecated
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @NonNull
    public String getIntroductoryPeriod() {
        return introductoryPeriod;
    }

    @NonNull
    @Override
    public String getIntroductoryPrice() {
        return introductoryPrice;
    }

    @NonNull
    @Override
    public String getIntroductoryPriceCycles() {
        return introductoryPriceCycles;
    }

    @NonNull
    public String getIntroductoryPriceMicros() {
        return introductoryPriceMicros;
    }

    @NonNull
    public String getOriginalPrice() {
        return originalPrice;
    }

    @NonNull
    public String getOriginalPriceMicros() {
        return originalPriceMicros;
    }

    @NonNull
    public String getPrice() {
        return price;
    }

    /**
     * Same fallback as getCurrency but using "price_amount_micros"; a non-string value comes back
     * in its toString form, so 990000 becomes "990000".
     */
    @NonNull
    public String getPriceMicros() {
        if (!MRGSStringUtils.isEmpty(priceMicros)) {
            return priceMicros;
        }
        if (dictionary != null) {
            final Object value = dictionary.get("price_amount_micros");
            if (value != null) {
                return value.toString();
            }
        }
        return "";
    }

    @Override
    public String getSku() {
        return sku;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @NonNull
    @Override
    public String getType() {
        return type;
    }

    @Deprecated
    public void setType(final String type) {
        this.type = type;
    }

    /**
     * Prints only the SKU, price, original and introductory price, introductory period, title,
     * type and description; micro prices, currency and payload are left out.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("MRGSBankProduct = {");
        if (sku != null) {
            sb.append("  sku = ");
            sb.append(sku);
            sb.append(";\n");
        }
        if (price != null) {
            sb.append("  price = ");
            sb.append(price);
            sb.append(";\n");
        }
        if (originalPrice != null) {
            sb.append("  originalPrice = ");
            sb.append(originalPrice);
            sb.append(";\n");
        }
        if (introductoryPrice != null) {
            sb.append("  introductoryPrice = ");
            sb.append(introductoryPrice);
            sb.append(";\n");
        }
        if (introductoryPeriod != null) {
            sb.append("  introductoryPeriod = ");
            sb.append(introductoryPeriod);
            sb.append(";\n");
        }
        if (title != null) {
            sb.append("  title = ");
            sb.append(title);
            sb.append(";\n");
        }
        if (type != null) {
            sb.append("  type = ");
            sb.append(type);
            sb.append(";\n");
        }
        if (description != null) {
            sb.append("  description = ");
            sb.append(description);
            sb.append(";\n");
        }
        sb.append("}\n");
        return sb.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Exact class check, so a subclass instance never equals a plain BillingProduct with the
        // same SKU.
        if (o == null || getClass() != o.getClass()) return false;

        final BillingProduct that = (BillingProduct) o;

        return sku != null ? sku.equals(that.sku) : that.sku == null;
    }

    @Override
    public int hashCode() {
        // Uses only the SKU, to stay consistent with equals.
        return sku != null ? sku.hashCode() : 0;
    }
}
