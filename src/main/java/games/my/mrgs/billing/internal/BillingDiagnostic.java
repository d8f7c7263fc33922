/*
 * Records which of three billing entry points have been invoked, along with the Samsung billing
 * settings, and reports this through the DiagnosticInfo overrides. loadProducts, buyProduct and
 * restoreTransactions only set their flag to true, and nothing here resets a flag.
 * getIntegrationResult prints the three flags. getRecommendations adds one hint for each flag that
 * is still false. The settings methods depend on whether setParams has been called.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

public final class BillingDiagnostic extends DiagnosticInfo {
    private static final String TAG = "MRGSBilling";

    /**
     * Null until setParams is called; hasSettings and getSettingsInfo both key off this field.
     */
    @Nullable
    private MRGSExternalSDKParams.SamsungBillingParams params;

    private boolean isLoadProductsCalled;
    private boolean isBuyProductCalled;
    private boolean isRestoreTransactionsCalled;

    private BillingDiagnostic() {
    }

    public void setParams(@NonNull MRGSExternalSDKParams.SamsungBillingParams params) {
        this.params = params;
    }

    public void loadProducts() {
        isLoadProductsCalled = true;
    }

    public void buyProduct() {
        isBuyProductCalled = true;
    }

    public void restoreTransactions() {
        isRestoreTransactionsCalled = true;
    }

    @Override
    public String getIntegrationResult() {
        // isEnabled is always reported as true; each flag prints as "true" or "false" on its own
        // tab-indented line.
        return TAG + "{\n" + "\tisEnabled: true\n" +
                "\tisLoadProductsCalled: " + isLoadProductsCalled + "\n" +
                "\tisBuyProductCalled: " + isBuyProductCalled + "\n" +
                "\tisRestoreTransactionsCalled: " + isRestoreTransactionsCalled + "\n" +
                "}";
    }

    @NonNull
    @Override
    public String getRecommendations() {
        // Each unset flag appends one newline-terminated hint, so with all three flags set the
        // result is the empty string.
        String result = "";
        if (!isLoadProductsCalled) {
            result += "If You are using MRGS Billing API, please call requestProductsInfo() method to load information about bank products.\n";
        }
        if (!isBuyProductCalled) {
            result += "If You are using MRGS Billing API, please call buyItem (or purchaseProduct() in Unity) method to make a purchase.\n";
        }
        if (!isRestoreTransactionsCalled) {
            result += "If You are using MRGS Billing API, please call restoreTransaction (or restorePurchase in Unity) method to restore uncompleted billing transactions on application start.\n";
        }
        return result;
    }

    @Override
    public String getSettingsInfo() {
        // Returns "" rather than null when no params were set.
        return params != null ? params.toString() : "";
    }

    @Override
    public boolean hasSettings() {
        return params != null;
    }

}
