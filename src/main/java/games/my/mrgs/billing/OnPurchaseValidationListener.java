/*
 * A success delivers the server's result text, and a failure delivers a code and message; both
 * also receive the sku and the request params.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSMap;

/**
 * Receives the server's answer to a BankCheckReceipt. sku is the echoed "sq", params the
 * original request map (may be null on a failure).
 */
interface OnPurchaseValidationListener {
    void requestSuccess(String result, String sku, MRGSMap params);
    void requestFail(int code, String message, String sku, MRGSMap params);
}
