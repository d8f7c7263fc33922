/*
 * Builds billing errors as MRGSError values, each tagged with a domain string for one store or for
 * MRGS itself. The numeric codes describe failures that are common to all stores. The constructor
 * is private, so the static factories are the only way to create instances. Each factory fixes the
 * domain and passes the code and message through unchanged.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class MRGSBillingError extends MRGSError {

    /**
     * Codes 0 to 6 are used with MRGS_DOMAIN; the billing module reports 5 when the server answers
     * with errorText and 6 when the upload itself fails.
     */
    public static final int UnknownError                    = 0;
    public static final int InnerError                      = 1;
    public static final int PurchasesAreUnavailableForUser  = 2;
    public static final int InvalidProductIdentifier        = 3;

    public static final int DiscountSignatureRequestFailed  = 4;
    public static final int ValidationFailed_PurchaseIsInvalid = 5;
    public static final int ValidationIsPending_ServerUnreachable = 6;

    public static final String FACEBOOK_CLOUD_DOMAIN    = "com.facebook.cloud";
    public static final String HUAWEI_DOMAIN            = "com.huawei";
    public static final String MY_GAMES_DOMAIN          = "my.games";
    public static final String GOOGLE_DOMAIN            = "com.google";
    public static final String AMAZON_DOMAIN            = "com.amazon";
    public static final String SAMSUNG_DOMAIN           = "com.samsung";

    private MRGSBillingError(String domain, int code, String message) {
        super(domain, code, message);
    }

    public static MRGSError unknownUser() {
        // The call has no new because it goes to the static factory named MRGSBillingError, giving
        // code 2 under MRGS_DOMAIN.
        return MRGSBillingError(PurchasesAreUnavailableForUser, "[MRGS] BuyItem: current user is unknown! Payment is not available! See more https://sdk-docs.example/Doc/en/payments/integration/base/#bank-user");
    }

    public static MRGSError facebookError(int errorCode, String description) {
        return new MRGSBillingError(FACEBOOK_CLOUD_DOMAIN, errorCode, description);
    }

    public static MRGSError HuaweiError(int errorCode, String description) {
        return new MRGSBillingError(HUAWEI_DOMAIN, errorCode, description);
    }


    public static MRGSBillingError MyGamesBillingError(int errorCode, String description) {
        return new MRGSBillingError(MY_GAMES_DOMAIN, errorCode, description);
    }

    public static MRGSError GoogleBillingError(int errorCode, String description) {
        return new MRGSBillingError(GOOGLE_DOMAIN, errorCode, description);
    }

    public static MRGSError SamsungError(int errorCode, String description) {
        return new MRGSBillingError(SAMSUNG_DOMAIN, errorCode, description);
    }

    /**
     * This factory shares the class name, so an unqualified call of MRGSBillingError(...) inside
     * this class resolves here; MRGS_DOMAIN is not declared here and comes from MRGSError.
     */
    public static MRGSBillingError MRGSBillingError(int errorCode, String description) {
        return new MRGSBillingError(MRGS_DOMAIN, errorCode, description);
    }

    /**
     * With SOURCE retention this marker is visible only to tools that read the source; nothing can
     * query it at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorCode {}
}
