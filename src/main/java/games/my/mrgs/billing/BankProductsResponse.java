/*
 * An immutable result of a products request, made only through the newInstance factories. The
 * error form has empty item lists, and the success forms have a null error, so isError is just a
 * null check. The constructor copies both lists, so later changes to the caller's lists do not
 * reach this response.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Outcome of one products request: either the valid and invalid items, or an error.
 */
public final class BankProductsResponse implements MRGSBillingEntities.MRGSBankProductsResponse {
    private final List<MRGSBillingProduct> validItems;
    private final List<String> invalidItems;
    private final MRGSError error;

    private BankProductsResponse(List<? extends MRGSBillingProduct> validItems, Collection<String> invalidItems, MRGSError error) {
        // new ArrayList of a null collection throws NullPointerException, so both lists passed in
        // must be non-null.
        this.validItems = new ArrayList<>(validItems);
        this.invalidItems = new ArrayList<>(invalidItems);
        this.error = error;
    }

    public static BankProductsResponse newInstance(MRGSError error) {
        return new BankProductsResponse(Collections.<MRGSBillingProduct>emptyList(), Collections.<String>emptyList(), error);
    }

    public static BankProductsResponse newInstance(List<? extends MRGSBillingProduct> validItems) {
        // When only valid items are given, the invalid items default to an empty list.
        return newInstance(validItems, Collections.<String>emptyList());
    }

    public static BankProductsResponse newInstance(List<? extends MRGSBillingProduct> validItems, Collection<String> invalidItems) {
        return new BankProductsResponse(validItems, invalidItems, null);
    }

    @Override
    public List<String> getInvalidItems() {
        // Unlike getValidItems, this returns the stored list rather than a copy, so changes made
        // through it alter this response.
        return invalidItems;
    }

    @Override
    public List<MRGSBillingProduct> getValidItems() {
        // A fresh copy is made on each call, so callers can modify it without affecting this
        // response.
        return new ArrayList<>(validItems);
    }

    @Override
    public MRGSError getError() {
        return error;
    }

    @Override
    public boolean isError() {
        return error != null;
    }

    @Override
    public String toString() {
        return "MRGSBankProductsResponse{" +
                "validItems=" + validItems +
                ", invalidItems=" + invalidItems +
                ", error=" + error +
                '}';
    }
}
