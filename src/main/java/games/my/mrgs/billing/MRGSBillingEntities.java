/*
 * Groups the data shapes used by billing calls. Read-only interfaces describe a transaction, a
 * product-list response and a purchase result. Two mutable request classes are filled in by the
 * caller before being passed to MRGSBilling. The products request gathers (id, type) pairs. The
 * purchase request holds a fixed product id and an optional payload, plus settable
 * old-subscription, account and profile ids.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.optional.Optional;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MRGSBillingEntities {

    /**
     * The private constructor leaves the class as a namespace for the nested types only.
     */
    private MRGSBillingEntities() {}

    public interface MRGSBankTransaction {
        String getSignature();
        String getTransactionIdentifier();
        boolean isFirstForApplication();
        boolean isFirstForDevice();
        boolean isFirstForUser();
        int getQuantity();
        String getRawPurchaseResult();
    }

    public interface MRGSBankProductsResponse {
        List<String> getInvalidItems();
        List<MRGSBillingProduct> getValidItems();
        MRGSError getError();
        boolean isError();
    }

    public interface MRGSBankPurchaseResult {
        MRGSBillingProduct getPurchaseItem();
        MRGSBankTransaction getTransaction();
        String getDeveloperPayload();
        String getProductIdentifier();
        MRGSError getError();
        boolean isError();
    }

    public static class MRGSBankProductsRequest {
        /**
         * Because a set is used, a pair equal to one already stored is kept only once; getItems
         * hands out this same live set, so caller changes to it alter the request.
         */
        private final Set<MRGSPair<String, String>> items = new HashSet<>();
        public MRGSBankProductsRequest() {}

        public MRGSBankProductsRequest(String productIdentifier, String productType) {
            add(productIdentifier, productType);
        }

        public void add(String productIdentifier, String productType) {
            // A single id is wrapped in a one-element list so that both add overloads share the
            // loop below; the type is applied to every id.
            add(Collections.singletonList(productIdentifier), productType);
        }

        public void add(Collection<String> productIdentifiers, String productType) {
            // An empty collection adds nothing, and a null collection throws NullPointerException
            // from the for-each.
            for (String productIdentifier : productIdentifiers) {
                items.add(new MRGSPair<>(productIdentifier, productType));
            }
        }

        public Set<MRGSPair<String, String>> getItems() {
            return items;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }
    }

    public static class MRGSBankPurchaseRequest {

        private final String productId;
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;
        /**
         * This starts empty, so getOldSubscriptionId returns null until one of the two setters is
         * called.
         */
        private Optional<String> oldSubscriptionId = Optional.empty();
        /**
         * The payload is fixed at construction: the one-argument constructor leaves it empty and
         * the two-argument one wraps the given value.
         */
        private final Optional<String> developerPayload;

        public MRGSBankPurchaseRequest(String productId) {
            this.productId = productId;
            this.developerPayload = Optional.empty();
        }

        public MRGSBankPurchaseRequest(String productId, String developerPayload) {
            this.productId = productId;
            this.developerPayload = Optional.of(developerPayload);
        }

        public String getProductId() {
            return productId;
        }

        /**
         * @return product identifier, same as {@link MRGSBankPurchaseRequest#productId}
         * @deprecated use {@link MRGSBankPurchaseRequest#getProductId()}
        */
        @Deprecated
        public String getProductIdentifier() {
            return productId;
        }

        public Optional<String> getDeveloperPayload() {
            return developerPayload;
        }

        public void setOldSubscriptionId(String oldSubscriptionId) {
            this.oldSubscriptionId = Optional.of(oldSubscriptionId);
        }

        /**
         * @see MRGSBankPurchaseRequest#setOldSubscriptionId
         * @deprecated use {@link MRGSBankPurchaseRequest#setOldSubscriptionId(String)}
        */
        @Deprecated
        public void setOldSubscriptionIdentifier(String oldSubscriptionId) {
            // This behaves the same as setOldSubscriptionId, storing into the same field.
            this.oldSubscriptionId = Optional.of(oldSubscriptionId);
        }

        public String getOldSubscriptionId() {
            // orElse(null) turns an absent value into null for callers that do not use Optional.
            return oldSubscriptionId.orElse(null);
        }


        public void setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }


        public void setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
        }

        public String getObfuscatedProfileId() {
            return obfuscatedProfileId;
        }


        public boolean hasDeveloperPayload() {
            // Returns false for a request built with the one-argument constructor, since that
            // leaves the payload empty.
            return developerPayload.isPresent();
        }

    }

}
