/*
 * Static helpers that fetch the tracking bridge from the running MRGServiceImpl on each call and
 * pass the call on.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGService;

/**
 * Forwards purchases and user ids to the mobile tracking module, if one was initialised.
 */
public final class MRGSMobTrackingDispatcher {

    private MRGSMobTrackingDispatcher() {
    }

    public static void dispatchPurchase(String purchaseInfo, String purchaseData, String dataSignature) {
        MobTrackingBridge bridge = ((MRGServiceImpl) MRGService.getInstance()).getMobTrackingBridge();
        // With no bridge set, the purchase is dropped without error, and nothing is queued for a
        // bridge set later.
        if (bridge != null) {
            bridge.trackPurchase(purchaseInfo, purchaseData, dataSignature);
        }
    }

    public static void dispatchUserId(String userId) {
        MobTrackingBridge bridge = ((MRGServiceImpl) MRGService.getInstance()).getMobTrackingBridge();
        if (bridge != null) {
            bridge.setUserId(userId);
        }
    }
}
