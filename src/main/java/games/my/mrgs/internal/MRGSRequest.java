/*
 * Describes one server request as three maps (query values under GET, body values under POST, and
 * client-side send options under SENDING_PARAMS), which build() wraps into a single map.
 * BankCheckReceipt fills these maps for a purchase-receipt check: the constructor sets the action,
 * platform and send flags, and the chained setters add product, price, transaction and
 * store-specific purchase details. Each setter returns this, so a caller can chain setters in any
 * order and then call build().
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;

public abstract class MRGSRequest
{
    /**
     * Query-string values for the request. Subclasses fill this map, and build() exposes it under
     * the key GET.
     */
    protected final MRGSMap mGet = new MRGSMap();
    protected final MRGSMap mPost = new MRGSMap();
    /**
     * Options for how the request is sent, not server fields; for example, BankCheckReceipt puts
     * SEND_NOW, SECURE and the store purchase data here.
     */
    protected final MRGSMap mSendingParams = new MRGSMap();

    /**
     * Makes a new outer map on each call, holding the three field maps under the keys GET, POST
     * and SENDING_PARAMS.
     */
    public MRGSMap build()
    {
        return new MRGSMap()
                .addObject("GET", mGet)
                .addObject("POST", mPost)
                .addObject("SENDING_PARAMS", mSendingParams);
    }

    public static final class BankCheckReceipt extends MRGSRequest
    {
        /**
         * Product details. The constructor places this map in POST under product, and the product
         * setters and offer-price methods write into it.
         */
        private final MRGSMap mProduct = new MRGSMap();

        /**
         * Passes false for only_stat, so a request built this way always gets NOT_STORE.
         */
        public BankCheckReceipt(boolean statOnly)
        {
            this(statOnly, false);
        }

        /**
         * statOnly is sent twice: as the integer 1 or 0 in POST stat_only, and as a boolean under
         * PAYMENT_STAT_ONLY in the send options. NOT_STORE is added only when only_stat is false;
         * otherwise the key is left out rather than set to false.
         */
        public BankCheckReceipt(boolean statOnly, boolean only_stat)
        {
            mGet.put("action", "BankCheckReceipt");

            mPost.put("product", mProduct);
            mPost.put("platform", "Android");
            mPost.put("stat_only", statOnly ? 1 : 0);

            mSendingParams.put("SEND_NOW", true);
            mSendingParams.put("SECURE", true);
            mSendingParams.put("PAYMENT_STAT_ONLY", statOnly);

            if (!only_stat)
                mSendingParams.put("NOT_STORE", true);
        }

        public BankCheckReceipt addOfferPrice(double price, String localeIdentifier)
        {
            // Builds a fresh offerPrice map on each call and stores it under product's offerPrice
            // key.
            MRGSMap offerPrice = new MRGSMap();
            offerPrice.put("price", price);
            offerPrice.put("localeIdentifier", localeIdentifier);
            mProduct.put("offerPrice", offerPrice);
            return this;
        }

        public BankCheckReceipt addOfferPrice(String price)
        {
            // Same as the double overload, but the offer map holds only the price text and no
            // localeIdentifier.
            MRGSMap offerPrice = new MRGSMap();
            offerPrice.put("price", price);
            mProduct.put("offerPrice", offerPrice);
            return this;
        }

        public BankCheckReceipt setBilling(String billing)
        {
            mPost.put("billing", billing);
            return this;
        }

        public BankCheckReceipt setCarrierId(String carrierId)
        {
            mPost.put("carrierId", carrierId);
            return this;
        }

        public BankCheckReceipt setDeveloperPayload(String developerPayload)
        {
            mPost.put("developerPayload", developerPayload);
            return this;
        }

        public BankCheckReceipt setGooglePurchaseInfo(String signedData, String signature, String transactionId)
        {
            mSendingParams.put("GOOGLE_ITEM", signedData);
            mSendingParams.put("GOOGLE_DATA", signature);
            mSendingParams.put("GOOGLE_SIGNATURE", transactionId);
            return this;
        }

        /**
         * The price is in micro units as a long, e.g. 1.99 becomes 1990000. The Samsung variant
         * takes the same value as a String.
         */
        public BankCheckReceipt setHuaweiPurchaseInfo(String productId, String transactionIdentifier, String productType, long priceInMicroUnits, String currency)
        {
            // The same five keys as the Samsung variant, stored under HUAWEI_ITEM. Here the
            // micro-unit price is kept as a number.
            MRGSMap map = new MRGSMap();
            map.put("productId", productId);
            map.put("transaction_id", transactionIdentifier);
            map.put("price_amount_micros", priceInMicroUnits);
            map.put("price_currency_code", currency);
            map.put("type", productType);

            mSendingParams.put("HUAWEI_ITEM", map);
            return this;
        }

        public BankCheckReceipt setPrice(double price, String localeIdentifier)
        {
            // Writes price and localeIdentifier directly on the product map, not in a nested map
            // as addOfferPrice does.
            mProduct.put("price", price);
            mProduct.put("localeIdentifier", localeIdentifier);
            return this;
        }

        public BankCheckReceipt setPrice(String price)
        {
            // Touches only price, so any localeIdentifier set earlier through the double overload
            // stays on the product.
            mProduct.put("price", price);
            return this;
        }

        public BankCheckReceipt setProductDescription(String description)
        {
            mProduct.put("localizedDescription", description);
            return this;
        }

        public BankCheckReceipt setProductSku(String sku)
        {
            // One sku value is written to three places: the sq query value, POST
            // transactionIdentifier and product productIdentifier.
            mGet.put("sq", sku);
            mPost.put("transactionIdentifier", sku);
            mProduct.put("productIdentifier", sku);
            return this;
        }

        public BankCheckReceipt setProductTitle(String title)
        {
            mProduct.put("localizedTitle", title);
            return this;
        }

        public BankCheckReceipt setProductType(String productType)
        {
            mPost.put("productType", productType);
            return this;
        }

        public BankCheckReceipt setPromoFlag(boolean promoFlag)
        {
            mPost.put("promo", promoFlag);
            return this;
        }

        public BankCheckReceipt setQuantity(int quantity)
        {
            // Quantity is stored both as a body field and as a send option.
            mPost.put("quantity", quantity);
            mSendingParams.put("quantity", quantity);
            return this;
        }

        public BankCheckReceipt setSamsungPurchaseInfo(String productId, String transactionIdentifier, String productType, String priceInMicroUnits, String currency)
        {
            // The price arrives as text here and is stored unparsed under price_amount_micros.
            MRGSMap map = new MRGSMap();
            map.put("productId", productId);
            map.put("transaction_id", transactionIdentifier);
            map.put("price_amount_micros", priceInMicroUnits);
            map.put("price_currency_code", currency);
            map.put("type", productType);

            mSendingParams.put("SAMSUNG_ITEM", map);
            return this;
        }

        public BankCheckReceipt setTransactionId(String transactionId)
        {
            mPost.put("transactionId", transactionId);
            return this;
        }

        public BankCheckReceipt setTransactionReceipt(String transactionReceipt)
        {
            mPost.put("transactionReceipt", transactionReceipt);
            return this;
        }

        public BankCheckReceipt setTransactionUser(String transactionUser)
        {
            mPost.put("transactionUser", transactionUser);
            return this;
        }

        public BankCheckReceipt setUserId(String userId)
        {
            mPost.put("userId", userId);
            return this;
        }

        public BankCheckReceipt setVerifyUrl(String verifyUrl)
        {
            mPost.put("verifyUrl", verifyUrl);
            return this;
        }
    }
}
