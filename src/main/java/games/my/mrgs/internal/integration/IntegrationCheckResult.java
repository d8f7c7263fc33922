/*
 * Holds the status and result text of an integration check. Both are fixed at creation through
 * newInstance, and the getters return them unchanged.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSIntegrationCheckResult;

public final class IntegrationCheckResult implements MRGSIntegrationCheckResult {

    /**
     * Final and set once, so an instance can be shared between threads without locking.
     */
    private final Status status;
    private final String checkResult;

    private IntegrationCheckResult(Status status, String checkResult) {
        this.status = status;
        this.checkResult = checkResult;
    }

    public static IntegrationCheckResult newInstance(MRGSIntegrationCheckResult.Status status, String checkResult) {
        return new IntegrationCheckResult(status, checkResult);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String getCheckResult() {
        return checkResult;
    }
}
