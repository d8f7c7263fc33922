/*
 * A status together with the text of one integration check.
 */
package games.my.mrgs;

/**
 * Result of MRGService#checkIntegration.
 */
public interface MRGSIntegrationCheckResult {

    enum Status {
        PASSED,
        FAILED,
        DISABLED
    }

    Status getStatus();

    String getCheckResult();
}
