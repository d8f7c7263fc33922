/*
 * Builds the checkIntegration request, with the action in the GET params, the platform name in the
 * POST params, and the SEND_NOW sending flag already set. Modules add their own POST params
 * through addPostParam, so the request is complete before it is queued.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.internal.MRGSRequest;

/**
 * The checkIntegration request; modules may add POST params before it is queued.
 */
public final class CheckIntegrationRequest extends MRGSRequest {

    private CheckIntegrationRequest() {
    }

    /**
     * The only way to make the request, so every instance carries the action, the platform and the
     * SEND_NOW flag.
     */
    public static CheckIntegrationRequest createRequest(String platformName) {
        CheckIntegrationRequest request = new CheckIntegrationRequest();
        request.mGet.put("action", "checkIntegration");
        request.mPost.put("platform", platformName);
        request.mSendingParams.put("SEND_NOW", true);
        return request;
    }

    public void addPostParam(String key, Object value) {
        mPost.put(key, value);
    }
}
