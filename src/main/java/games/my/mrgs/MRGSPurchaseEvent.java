/*
 * Turns a purchase made through the Amazon, Google, Huawei or Samsung store into an
 * MRGSRequest.BankCheckReceipt, starting from the raw JSON strings each store returns. The static
 * factories pick a nested subclass, which only stores those strings; nothing is parsed until
 * toRequest is called. Each toRequest first rejects null or empty inputs with
 * IllegalArgumentException. It then parses the JSON into MRGSMap and copies product, price and
 * transaction fields into the receipt, tagged with the store's billing name and the current user
 * id. Missing JSON keys fall back to empty strings or defaults rather than failing.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

/**
 * The constructor is private, so instances come only from the static factories below, which the
 * nested subclasses can reach.
 */
public abstract class MRGSPurchaseEvent {

    /**
     * Store name sent as the receipt's billing value, fixed by each subclass to "amazon",
     * "google", "huawei" or "samsung".
     */
    protected final String billing;
    protected final boolean statOnly;

    private MRGSPurchaseEvent(String billing, boolean statOnly) {
        // Подклассы всегда передают statOnly = true
        this.billing = billing;
        this.statOnly = statOnly;
    }

    /**
     * The factories only store their arguments, so bad input surfaces later in toRequest rather
     * than here.
     */
    public static MRGSPurchaseEvent amazon(String productJson, String receiptJson, String userDataJson) {
        return new AmazonPurchaseEvent(productJson, receiptJson, userDataJson);
    }

    public static MRGSPurchaseEvent google(String skuDetails, String purchaseData, String dataSignature) {
        return new GooglePurchaseEvent(skuDetails, purchaseData, dataSignature);
    }

    /**
     * Passes a null carrierId, which toRequest treats like an empty one and leaves the carrier
     * unset.
     */
    public static MRGSPurchaseEvent huawei(String inAppPurchaseDataJson, String inAppSignature) {
        return new HuaweiPurchaseEvent(inAppPurchaseDataJson, inAppSignature, null);
    }

    public static MRGSPurchaseEvent huawei(String inAppPurchaseDataJson, String inAppSignature, String carrierId) {
        return new HuaweiPurchaseEvent(inAppPurchaseDataJson, inAppSignature, carrierId);
    }

    public static MRGSPurchaseEvent samsung(String productVoJson, String purchaseVoJson) {
        return new SamsungPurchaseEvent(productVoJson, purchaseVoJson);
    }

    /**
     * Falls back to an empty string when no current user id is present, so a receipt can still be
     * built.
     */
    protected final String getUserId() {
        return MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
    }

    /**
     * Validates the stored strings, then builds the request, throwing IllegalArgumentException
     * when a required string is null or empty.
     */
    abstract MRGSRequest toRequest() throws IllegalArgumentException;

    static class AmazonPurchaseEvent extends MRGSPurchaseEvent {

        private static final String BILLING_AMAZON = "amazon";

        private static final String J_PRODUCT_TYPE = "productType";
        private static final String J_TITLE = "title";
        private static final String J_DESCRIPTION = "description";
        private static final String J_PRICE = "price";
        private static final String J_SKU = "sku";

        private static final String J_RECEIPT_ID = "receiptId";

        private static final String J_USER_ID = "userId";

        private final String productJson;
        private final String receiptJson;
        private final String userDataJson;

        private AmazonPurchaseEvent(String productJson, String receiptJson, String userDataJson) {
            super(BILLING_AMAZON, true);
            this.productJson = productJson;
            this.receiptJson = receiptJson;
            this.userDataJson = userDataJson;
        }

        /**
         * Checks run in field order, so the message names the first null or empty string found.
         */
        private void checkPreconditions() throws IllegalArgumentException {
            if (MRGSStringUtils.isEmpty(productJson)) {
                throw new IllegalArgumentException("productJson - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(receiptJson)) {
                throw new IllegalArgumentException("receiptJson - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(userDataJson)) {
                throw new IllegalArgumentException("userDataJson - cannot be null or empty");
            }
        }

        @Override
        MRGSRequest toRequest() throws IllegalArgumentException {

            // Validation comes before any parsing, so no JSON is read when an input is missing.
            checkPreconditions();

            MRGSRequest.BankCheckReceipt bankCheckReceipt = new MRGSRequest.BankCheckReceipt(statOnly, true);
            bankCheckReceipt.setBilling(billing);

            // Each product field defaults to an empty string when its key is absent.
            MRGSMap productMap = MRGSJson.mapWithString(productJson);

            bankCheckReceipt.setProductSku(productMap.get(J_SKU, ""));
            bankCheckReceipt.setProductType(productMap.get(J_PRODUCT_TYPE, ""));
            bankCheckReceipt.setProductTitle(productMap.get(J_TITLE, ""));
            bankCheckReceipt.setProductDescription(productMap.get(J_DESCRIPTION, ""));
            bankCheckReceipt.setPrice(productMap.get(J_PRICE, ""));

            final MRGSMap receiptMap = MRGSJson.mapWithString(receiptJson);

            // The Amazon receipt id serves as the transaction id.
            bankCheckReceipt.setTransactionId(receiptMap.get(J_RECEIPT_ID, ""));

            final MRGSMap userDataMap = MRGSJson.mapWithString(userDataJson);

            // userId is the SDK's current user, while transactionUser is the "userId" read from
            // userDataJson; the two are set separately.
            bankCheckReceipt.setUserId(getUserId());
            bankCheckReceipt.setTransactionUser(userDataMap.get(J_USER_ID, ""));

            return bankCheckReceipt;
        }
    }

    static class HuaweiPurchaseEvent extends MRGSPurchaseEvent {

        private static final String BILLING_HUAWEI = "huawei";

        private static final String J_DATA = "data";
        private static final String J_SIGNATURE = "signature";

        private static final String J_PRODUCT_ID = "productId";
        private static final String J_PRODUCT_NAME = "productName";
        private static final String J_TYPE = "kind";
        private static final String J_PURCHASE_TOKEN = "purchaseToken";

        private static final String J_PRICE = "price";
        private static final String J_CURRENCY = "currency";

        final String inAppPurchaseDataJson;
        final String inAppSignature;
        final String carrierId;

        private HuaweiPurchaseEvent(String inAppPurchaseDataJson, String inAppSignature, String carrierId) {
            super(BILLING_HUAWEI, true);
            this.inAppPurchaseDataJson = inAppPurchaseDataJson;
            this.inAppSignature = inAppSignature;
            this.carrierId = carrierId;
        }

        /**
         * carrierId is optional and not checked here.
         */
        private void checkPreconditions() throws IllegalArgumentException {
            if (MRGSStringUtils.isEmpty(inAppPurchaseDataJson)) {
                throw new IllegalArgumentException("inAppPurchaseDataJson - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(inAppSignature)) {
                throw new IllegalArgumentException("inAppSignature - cannot be null or empty");
            }
        }

        /**
         * Treats "price" as hundredths and scales it to a currency amount, so a stored 199 becomes
         * roughly 1.99; returns empty when the key is absent.
         */
        private Optional<Double> getPriceDouble(MRGSMap purchaseDataJson) {
             final Object value = purchaseDataJson.get(J_PRICE);
             if (value != null) {
                 return Optional.of(Double.parseDouble(String.valueOf(value)) * 0.01);
             }
             else {
                 return Optional.empty();
             }
         }

         /**
          * Turns the same hundredths into micro-units by multiplying by 10000, so 199 becomes
          * 1990000; parseLong throws NumberFormatException unless the value reads as a whole
          * number.
          */
         private Optional<Long> getPriceMicros(MRGSMap purchaseDataJson) {
             final Object value = purchaseDataJson.get(J_PRICE);
             if (value != null) {
                 return Optional.of(Long.parseLong(String.valueOf(value)) * 10000);
             }
             else {
                 return Optional.empty();
             }
         }

         /**
          * Maps the numeric "kind" to a label: 0 gives "cons", 1 "noncons" and 2 "subs", while an
          * absent key reads as -1 and, like any other number, gives "unknown".
          */
         private String getType(MRGSMap purchaseDataJson) {
             final int value = purchaseDataJson.get(J_TYPE, -1);
             switch (value) {
                 case 0: return "cons";
                 case 1: return "noncons";
                 case 2: return "subs";
             }
             return "unknown";
         }

        @Override
        MRGSRequest toRequest() throws IllegalArgumentException {

            checkPreconditions();

            final MRGSMap purchaseDataJson = MRGSJson.mapWithString(inAppPurchaseDataJson);

            final String productId = purchaseDataJson.get(J_PRODUCT_ID, "");
            final String productName = purchaseDataJson.get(J_PRODUCT_NAME, "");
            final String productType = getType(purchaseDataJson);
            // The purchase token doubles as the transaction id, and the same value goes into the
            // Huawei purchase info below.
            final String transactionId = purchaseDataJson.get(J_PURCHASE_TOKEN, "");

            final Optional<Double> priceDouble = getPriceDouble(purchaseDataJson);
            final String currencyCode = purchaseDataJson.get(J_CURRENCY, "");

            // The receipt is a small JSON object pairing the signature with the unparsed purchase
            // JSON string under "signature" and "data".
            final String transactionReceipt = MRGSJson.stringWithMap(new MRGSMap()
                    .addObject(J_SIGNATURE, inAppSignature)
                    .addObject(J_DATA, inAppPurchaseDataJson));

            MRGSRequest.BankCheckReceipt bankCheckReceipt = new MRGSRequest.BankCheckReceipt(statOnly, true);

            bankCheckReceipt.setProductSku(productId);
            bankCheckReceipt.setProductTitle(productName);
            bankCheckReceipt.setProductType(productType);

            bankCheckReceipt.setUserId(getUserId());
            bankCheckReceipt.setTransactionId(transactionId);
            bankCheckReceipt.setTransactionReceipt(transactionReceipt);
            bankCheckReceipt.setBilling(billing);

            // Price micros default to 0 when "price" is missing, so this info is attached even
            // without a price.
            bankCheckReceipt.setHuaweiPurchaseInfo(
                    productId,
                    transactionId,
                    productType,
                    getPriceMicros(purchaseDataJson).orElse(0L),
                    currencyCode );
            // Only a non-empty carrier id is set, which covers the null passed by the two-argument
            // factory.
            if (MRGSStringUtils.isNotEmpty(carrierId))bankCheckReceipt.setCarrierId(carrierId);

            // The numeric price is set only when both the amount and the currency are known;
            // unlike Google and Samsung, there is no fallback to a price string here.
            if (priceDouble.isPresent() && currencyCode.length()>0) {
                bankCheckReceipt.setPrice(priceDouble.get(), currencyCode);
            }

            return bankCheckReceipt;
        }
    }

    static class SamsungPurchaseEvent extends MRGSPurchaseEvent {

        private static final String BILLING_SAMSUNG = "samsung";

        private static final String J_TITLE = "mItemName";
        private static final String J_DESCRIPTION = "mItemDesc";
        private static final String J_PRICE = "mItemPrice";
        private static final String J_PRICE_STRING = "mItemPriceString";
        private static final String J_CURRENCY_CODE = "mCurrencyCode";

        private static final String J_TYPE = "mType";

        private static final String J_SKU = "mItemId";

        private static final String J_PURCHASE_ID = "mPurchaseId";
        private static final String J_PAYMENT_ID = "mPaymentId";
        private static final String J_VERIFY_URL = "mVerifyUrl";

        final String productVoJson;
        final String purchaseVoJson;

        private SamsungPurchaseEvent(String productVoJson, String purchaseVoJson) {
            super(BILLING_SAMSUNG, true);
            this.productVoJson = productVoJson;
            this.purchaseVoJson = purchaseVoJson;
        }

        private void checkPreconditions() throws IllegalArgumentException {
            if (MRGSStringUtils.isEmpty(productVoJson)) {
                throw new IllegalArgumentException("productVoJson - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(purchaseVoJson)) {
                throw new IllegalArgumentException("purchaseVoJson - cannot be null or empty");
            }
        }

        /**
         * Returns the currency only when the key holds a value, which the cast expects to be a
         * String.
         */
        private Optional<String> getCurrency(MRGSMap productVoJson) {
            final Object value = productVoJson.get(J_CURRENCY_CODE);
            if (value != null) {
                return Optional.of((String) value);
            } else {
                return Optional.empty();
            }
        }

        /**
         * Expects mItemPrice to have been parsed as a Double, such as 0.99; returns empty when the
         * key is absent.
         */
        private Optional<Double> getPrice(MRGSMap productVoJson) {
            final Object value = productVoJson.get(J_PRICE);
            if (value != null) {
                return Optional.of((Double) value);
            } else {
                return Optional.empty();
            }
        }

        /**
         * Converts the price to micro-units as a string, rounding away floating error, so 0.99 *
         * 1000000.0 gives "990000".
         */
        private Optional<String> getPriceMicros(MRGSMap productVoJson) {
            final Object value = productVoJson.get(J_PRICE);
            if (value != null) {
                return Optional.of(String.valueOf(Math.round((Double) value * 1000000.0)));
            } else {
                return Optional.empty();
            }
        }

        @Override
        MRGSRequest toRequest() throws IllegalArgumentException {

            checkPreconditions();

            MRGSRequest.BankCheckReceipt bankCheckReceipt = new MRGSRequest.BankCheckReceipt(statOnly, true);
            bankCheckReceipt.setBilling(billing);

            bankCheckReceipt.setUserId(getUserId());

            final MRGSMap productJson = MRGSJson.mapWithString(productVoJson);

            final String sku = productJson.get(J_SKU, "");
            final String type = productJson.get(J_TYPE, "");
            bankCheckReceipt.setProductSku(sku);
            bankCheckReceipt.setProductType(type);
            bankCheckReceipt.setProductTitle(productJson.get(J_TITLE, ""));
            bankCheckReceipt.setProductDescription(productJson.get(J_DESCRIPTION, ""));

            final Optional<Double> priceValue = getPrice(productJson);
            final Optional<String> currencyCode = getCurrency(productJson);
            // Falls back to the display string mItemPriceString, or an empty string, when either
            // the numeric price or the currency is missing.
            if (priceValue.isPresent() && currencyCode.isPresent()) {
                bankCheckReceipt.setPrice(priceValue.get(), currencyCode.get());
            } else {
                bankCheckReceipt.setPrice(productJson.get(J_PRICE_STRING, ""));
            }

            final MRGSMap purchaseJson = MRGSJson.mapWithString(purchaseVoJson);

            final String paymentId = purchaseJson.get(J_PAYMENT_ID, "");
            // The payment id becomes the transaction id, while the purchase id is sent as the
            // receipt.
            bankCheckReceipt.setTransactionId(paymentId);
            bankCheckReceipt.setTransactionReceipt(purchaseJson.get(J_PURCHASE_ID, ""));

            final String verifyUrl = purchaseJson.get(J_VERIFY_URL, "");
            // The verify URL is set only when it is non-empty.
            if (verifyUrl != null && verifyUrl.length() > 0) {
                bankCheckReceipt.setVerifyUrl(verifyUrl);
            }

            // A missing price is sent as "0" micros and a missing currency as an empty string.
            bankCheckReceipt.setSamsungPurchaseInfo(sku, paymentId, type, getPriceMicros(productJson).orElse("0"), currencyCode.orElse(""));

            return bankCheckReceipt;
        }
    }

    static class GooglePurchaseEvent extends MRGSPurchaseEvent {

        private static final String BILLING_GOOGLE = "google";

        private static final String J_TYPE = "type";
        private static final String J_TITLE = "title";
        private static final String J_DESCRIPTION = "description";
        private static final String J_QUANTITY = "quantity";
        private static final String J_PRICE = "price";
        private static final String J_PRODUCT_ID = "productId";

        private static final String J_DATA = "data";
        private static final String J_SIGNATURE = "signature";

        final String skuDetails;
        final String purchaseData;
        final String dataSignature;

        private GooglePurchaseEvent(String skuDetails, String purchaseData, String dataSignature) {
            super(BILLING_GOOGLE, true);
            this.skuDetails = skuDetails;
            this.purchaseData = purchaseData;
            this.dataSignature = dataSignature;
        }

        private void checkPreconditions() throws IllegalArgumentException {
            if (MRGSStringUtils.isEmpty(skuDetails)) {
                throw new IllegalArgumentException("skuDetails - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(purchaseData)) {
                throw new IllegalArgumentException("purchaseData - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(dataSignature)) {
                throw new IllegalArgumentException("dataSignature - cannot be null or empty");
            }
        }

        private Optional<String> getCurrency(MRGSMap skuDetails) {
            final Object value = skuDetails.get("price_currency_code");
            if (value != null) {
                return Optional.of((String) value);
            } else {
                return Optional.empty();
            }
        }

        /**
         * price_amount_micros holds millionths of the amount, so 990000 becomes roughly 0.99.
         */
        private Optional<Double> getPriceDouble(MRGSMap skuDetails) {
            final Object value = skuDetails.get("price_amount_micros");
            if (value != null) {
                return Optional.of(Double.parseDouble(String.valueOf(value)) * 0.000001);
            } else {
                return Optional.empty();
            }
        }

        /**
         * Picks the transaction id in one of three ways. Product ids "android.test.purchased" and
         * "android.test.reward" get a fresh unique id plus the current Unix time. A purchase
         * without "orderId" gets an MD5 of productId, purchaseTime and purchaseToken, so the same
         * purchase always yields the same id. Otherwise orderId is used as it is.
         */
        private String getTransactionId(String productId, MRGSMap purchaseData) {

            String transactionId = "";
            if ("android.test.purchased".equals(productId) || "android.test.reward".equals(productId)) {
                transactionId = MRGS.generateUniqueId() + MRGS.timeUnix();

            } else if (!purchaseData.containsKey("orderId")) {
                // The leading empty string makes the whole + chain string concatenation, so
                // non-string values are joined as text before hashing.
                transactionId = MRGS.md5("" + purchaseData.get("productId") + purchaseData.get("purchaseTime") + purchaseData.get("purchaseToken"));

            } else {
                transactionId = purchaseData.valueForKey("orderId").toString();
            }

            return transactionId;
        }

        @Override
        MRGSRequest toRequest() throws IllegalArgumentException {

            checkPreconditions();

            final MRGSMap purchaseDataJson = MRGSJson.mapWithString(purchaseData);

            final MRGSMap skuDetailsJson = MRGSJson.mapWithString(skuDetails);

            // The product id is read from skuDetails, not purchaseData, and it also drives the
            // test-product check in getTransactionId.
            final String productId = skuDetailsJson.get(J_PRODUCT_ID, "");
            final String productName = skuDetailsJson.get(J_TITLE, "");
            final String productDescription = skuDetailsJson.get(J_DESCRIPTION, "");
            final String productType = skuDetailsJson.get(J_TYPE, "");

            final String transactionId = getTransactionId(productId, purchaseDataJson);

            final Optional<Double> priceDouble = getPriceDouble(skuDetailsJson);

            final Optional<String> currencyCode = getCurrency(skuDetailsJson);

            final String price = skuDetailsJson.get(J_PRICE, "");

            final String transactionReceipt = MRGSJson.stringWithMap(new MRGSMap()
                    .addObject(J_SIGNATURE, dataSignature)
                    .addObject(J_DATA, purchaseData));

            // Quantity defaults to 1 when purchaseData has no "quantity" key.
            final Integer quantity = purchaseDataJson.get(J_QUANTITY, 1);

            MRGSRequest.BankCheckReceipt bankCheckReceipt = new MRGSRequest.BankCheckReceipt(statOnly, true);

            bankCheckReceipt.setProductSku(productId);
            bankCheckReceipt.setProductDescription(productDescription);
            bankCheckReceipt.setProductTitle(productName);
            bankCheckReceipt.setProductType(productType);

            bankCheckReceipt.setUserId(getUserId());
            bankCheckReceipt.setTransactionId(transactionId);
            bankCheckReceipt.setTransactionReceipt(transactionReceipt);
            bankCheckReceipt.setBilling(billing);
            bankCheckReceipt.setQuantity(quantity);

            // The three raw, unparsed strings are attached as well, alongside the fields extracted
            // above.
            bankCheckReceipt.setGooglePurchaseInfo(skuDetails, purchaseData, dataSignature);

            // Prefers the price from micros with its currency; otherwise sends the formatted
            // "price" string, which is empty when that key is also absent.
            if (priceDouble.isPresent() && currencyCode.isPresent()) {
                bankCheckReceipt.setPrice(priceDouble.get(), currencyCode.get());
            } else {
                bankCheckReceipt.setPrice(price);
            }

            return bankCheckReceipt;
        }
    }
}
