/*
 * Wraps a MyGames Product and copies its sku, texts, price and currency into the inherited
 * BillingProduct fields at construction, keeping the product for getProduct. priceMicros is the
 * long micros amount written as decimal text, so 990000 becomes "990000". dictionary is parsed
 * from the product's original JSON.
 */
package games.my.mrgs.billing;

import games.my.mrgs.billing.internal.mygames.Product;
import games.my.mrgs.utils.MRGSJson;

/**
 * Copies a MyGames Product into the shared BillingProduct fields. The type is set by the caller
 * from the request.
 */
final class MyGamesPurchaseItem extends BillingProduct {

    private final Product product;

    private MyGamesPurchaseItem(Product product) {
        this.product = product;

        sku = product.getSku();
        title = product.getTitle();
        description = product.getDescription();
        price = product.getPrice();
        priceMicros = Long.toString(product.getPriceAmountMicros());
        currency = product.getPriceCurrencyCode();
        rawPurchaseInfo = product.getOriginalJson();
        dictionary = MRGSJson.mapWithString(rawPurchaseInfo);
    }

    static MyGamesPurchaseItem from(Product product) {
        return new MyGamesPurchaseItem(product);
    }

    Product getProduct() {
        return product;
    }
}
