// Stand-in for the Amazon In-App Purchasing API: answer to a purchase updates request.
package com.amazon.device.iap.model;

import java.util.List;

/**
 * The library's class also has getRequestId() and hasMore(); this stub has neither.
 */
public final class PurchaseUpdatesResponse {

    public enum RequestStatus {
        SUCCESSFUL, FAILED, NOT_SUPPORTED
    }

    private final RequestStatus requestStatus;
    private final List<Receipt> receipts;
    private final UserData userData;

    public PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts, UserData userData) {
        this.requestStatus = requestStatus;
        this.receipts = receipts;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    public UserData getUserData() {
        return userData;
    }
}
