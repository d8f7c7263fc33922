// Stand-in for the Play Billing library: parameters of a purchase flow.
package com.android.billingclient.api;

public final class BillingFlowParams {

    final SkuDetails skuDetails;
    final String obfuscatedAccountId;
    final String obfuscatedProfileId;
    final SubscriptionUpdateParams subscriptionUpdateParams;

    private BillingFlowParams(Builder builder) {
        skuDetails = builder.skuDetails;
        obfuscatedAccountId = builder.obfuscatedAccountId;
        obfuscatedProfileId = builder.obfuscatedProfileId;
        subscriptionUpdateParams = builder.subscriptionUpdateParams;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private SkuDetails skuDetails;
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;
        private SubscriptionUpdateParams subscriptionUpdateParams;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams) {
            this.subscriptionUpdateParams = subscriptionUpdateParams;
            return this;
        }

        /**
         * The library's build() throws IllegalArgumentException when no SkuDetails was set; this
         * stub builds anyway, and launchBillingFlow then answers ITEM_UNAVAILABLE.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }

    /** Replacement of an owned subscription (by its purchase token) with the new one. */
    public static final class SubscriptionUpdateParams {
        final String oldSkuPurchaseToken;
        final int prorationMode;

        private SubscriptionUpdateParams(String oldSkuPurchaseToken, int prorationMode) {
            this.oldSkuPurchaseToken = oldSkuPurchaseToken;
            this.prorationMode = prorationMode;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private String oldSkuPurchaseToken;
            private int prorationMode;

            public Builder setOldSkuPurchaseToken(String oldSkuPurchaseToken) {
                this.oldSkuPurchaseToken = oldSkuPurchaseToken;
                return this;
            }

            public Builder setReplaceSkusProrationMode(int prorationMode) {
                this.prorationMode = prorationMode;
                return this;
            }

            public SubscriptionUpdateParams build() {
                return new SubscriptionUpdateParams(oldSkuPurchaseToken, prorationMode);
            }
        }
    }

    /**
     * Only one mode is defined here; the library also has DEFERRED and other modes.
     */
    public static final class ProrationMode {
        public static final int IMMEDIATE_WITH_TIME_PRORATION = 1;

        private ProrationMode() {
        }
    }
}
