/*
 * Callbacks for the integration check. The request arrives first so params can be added; the
 * result arrives after the check.
 */
package games.my.mrgs.internal.integration;

/**
 * Sees the integration check request before it is sent, and its result.
 */
public interface OnIntegrationInterceptor {

    void onInterceptRequest(CheckIntegrationRequest request);

    void onIntegrationResult(CheckIntegrationResult result);
}
