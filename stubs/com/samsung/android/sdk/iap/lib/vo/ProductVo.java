// Stand-in for the Samsung IAP library: one catalogue item ("item" or "subscription").
package com.samsung.android.sdk.iap.lib.vo;

public final class ProductVo {

    private final String itemId;
    private final String itemName;
    private final String itemDesc;
    private final Double itemPrice;
    private final String itemPriceString;
    private final String currencyCode;
    private final String type;

    /**
     * Takes these seven fields directly, while the library's ProductVo parses them and more from a
     * JSON string.
     */
    public ProductVo(String itemId, String itemName, String itemDesc, Double itemPrice, String itemPriceString, String currencyCode, String type) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemDesc = itemDesc;
        this.itemPrice = itemPrice;
        this.itemPriceString = itemPriceString;
        this.currencyCode = currencyCode;
        this.type = type;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public Double getItemPrice() {
        return itemPrice;
    }

    public String getItemPriceString() {
        return itemPriceString;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getType() {
        return type;
    }
}
