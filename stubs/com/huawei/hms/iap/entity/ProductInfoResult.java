// Stand-in for the Huawei IAP entity: the products found.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

import java.util.List;

/**
 * Wraps a status and the product list as given.
 */
public class ProductInfoResult extends Result {

    private final List<ProductInfo> productInfoList;

    public ProductInfoResult(Status status, List<ProductInfo> productInfoList) {
        super(status);
        this.productInfoList = productInfoList;
    }

    public List<ProductInfo> getProductInfoList() {
        return productInfoList;
    }
}
