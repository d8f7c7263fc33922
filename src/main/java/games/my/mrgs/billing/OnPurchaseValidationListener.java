package games.my.mrgs.billing;

import games.my.mrgs.MRGSMap;

/**
 * Receives the server's answer to a BankCheckReceipt. body is the echoed sku ("sq"), params the
 * original request map (may be null on a failure).
 */
interface OnPurchaseValidationListener {
    void requestSuccess(String result, String body, MRGSMap params);
    void requestFail(int code, String message, String body, MRGSMap params);
}
