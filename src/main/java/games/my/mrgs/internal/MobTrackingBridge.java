/*
 * Receives the purchase details and user ids passed on by MRGSMobTrackingDispatcher.
 */
package games.my.mrgs.internal;

/**
 * Implemented by a mobile tracking module, which then gets purchases and user ids.
 */
public interface MobTrackingBridge {

    void trackPurchase(String purchaseInfo, String purchaseData, String dataSignature);

    void setUserId(String userId);
}
