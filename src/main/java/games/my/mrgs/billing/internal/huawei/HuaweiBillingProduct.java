/*
 * Wraps a Huawei ProductInfo as a BillingProduct by copying its id, name, description, display
 * price, micros price and currency once, in the constructor, while keeping a reference to the
 * ProductInfo itself.
 */
package games.my.mrgs.billing.internal.huawei;

import com.huawei.hms.iap.entity.ProductInfo;

import games.my.mrgs.billing.BillingProduct;

/**
 * Copies a Huawei ProductInfo into the shared BillingProduct fields. The original ProductInfo is
 * kept for code that needs the library object. The type is set by the caller from the request.
 */
public final class HuaweiBillingProduct extends BillingProduct {

  private final ProductInfo productInfo;

  private HuaweiBillingProduct(ProductInfo info) {
    productInfo = info;

    sku = info.getProductId();
    title = info.getProductName();
    description = info.getProductDesc();
    price = info.getPrice();
    // The micros price is a long in ProductInfo and is stored as its decimal string, so 990000
    // becomes "990000".
    priceMicros = Long.toString(info.getMicrosPrice());
    currency = info.getCurrency();
  }

  public static HuaweiBillingProduct fromProductInfo(ProductInfo info) {
    return new HuaweiBillingProduct(info);
  }

  public ProductInfo getProductInfo() {
    return productInfo;
  }
}
