/*
 * Records purchase flow events as metrics. Each method sends one metric with the same first two
 * arguments and a distinct pair of last two values, so only those last two tell the events apart.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSMetrics;

public final class BillingMetrics {

    private static final int BANK = -2;
    private static final int BANK_STATE_PURCHASING = 0;
    private static final int BANK_STATE_PURCHASED = 1;
    private static final int BANK_STATE_FAILED = 2;
    private static final int BANK_STATE_USER_CANCELED = 12;

    /**
     * Private so that the class is used only through its static methods.
     */
    private BillingMetrics() {

    }

    public static void logCanceledEvent(){
        MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_FAILED, BANK_STATE_USER_CANCELED);
    }

    public static void logFailedEvent(){
        MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_FAILED, 4);
    }

    public static void logPurchasedEvent(){
        MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASED, 3);
    }

    public static void logPurchasingEvent(){
        MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_FAILED, 2);
    }
}
