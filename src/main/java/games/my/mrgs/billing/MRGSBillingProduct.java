/*
 * Getters for a product's sku, type, title and description, and its introductory price and cycles,
 * all returned as strings.
 */
package games.my.mrgs.billing;

/**
 * Read-only view of one store product. Every backend's product extends BillingProduct.
 */
public interface MRGSBillingProduct {
    String getSku();
    String getType();
    String getTitle();
    String getDescription();
    String getIntroductoryPrice();
    String getIntroductoryPriceCycles();
}
