/*
 * Reads Samsung billing settings out of module configuration, and turns a product parsed from
 * purchase JSON into a transaction record. Already-parsed parameters take priority over the raw
 * JSON, which is read only when no parsed entry exists.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

final class BillingUtils {

    private BillingUtils() {
    }

    private static final String J_SAMSUNG_BILLING = "SamsungBilling";

    private static final String J_ENABLE = "enable";
    private static final String J_SAMSUNG_BILLING_MODE = "mode";

    /**
     * @param moduleParams non null map of parsed mrgs params
     * @param modulesJson  non null map of unparsed mrgs params
     * @return params, or null if Samsung billing is absent or disabled
     */
    @Nullable
    static MRGSExternalSDKParams.SamsungBillingParams findSamsungParams(
            final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
            final Map<String, JSONObject> modulesJson
    ) {
        // Uses containsKey rather than a null check, so a key mapped to null returns null without
        // falling back to the JSON.
        if (moduleParams.containsKey(MRGSExternalSDKParams.SamsungBillingParams.class)) {
            return (MRGSExternalSDKParams.SamsungBillingParams) moduleParams.get(MRGSExternalSDKParams.SamsungBillingParams.class);
        } else {
            return parseSamsungBilling(modulesJson.get(J_SAMSUNG_BILLING));
        }
    }

    @Nullable
    static MRGSExternalSDKParams.SamsungBillingParams parseSamsungBilling(final JSONObject entry) {
        if (entry == null) return null;
        // A missing "enable" key counts as disabled, so such an entry yields null.
        final boolean isEnabled = entry.optBoolean(J_ENABLE, false);
        if (!isEnabled) return null;
        // optString returns an empty string when "mode" is missing, which falls through to the
        // production mode below.
        final String mode = entry.optString(J_SAMSUNG_BILLING_MODE);
        return MRGSExternalSDKParams.SamsungBillingParams.init(readOperationMode(mode));
    }

    @NonNull
    private static MRGSExternalSDKParams.SamsungBillingParams.OperationMode readOperationMode(final String name) {
        if (MRGSStringUtils.isNotEmpty(name)) {
            for (MRGSExternalSDKParams.SamsungBillingParams.OperationMode mode : MRGSExternalSDKParams.SamsungBillingParams.OperationMode.values()) {
                // An exact, case-sensitive match on each mode's name; an unknown name, such as a
                // misspelling, also ends in PRODUCTION.
                if (mode.modeName.equals(name)) {
                    return mode;
                }
            }
        }
        return MRGSExternalSDKParams.SamsungBillingParams.OperationMode.PRODUCTION; // fallback
    }

    @Nullable
    public static MRGSBillingEntities.MRGSBankTransaction toTransaction(final MRGSBillingProduct product) {
        // Products of any other implementation, and null, give null.
        if (!(product instanceof BillingProduct)) return null;
        final BillingProduct inner = (BillingProduct) product;
        // Only the id and the raw JSON are copied; quantity stays 1, the signature null and the
        // first-for flags false.
        BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(inner.transactionId);
        transaction.setRawPurchaseResult(inner.rawPurchaseInfo);
        return transaction;
    }
}
