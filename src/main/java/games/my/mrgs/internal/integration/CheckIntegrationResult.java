/*
 * Parses an integration-check response map into typed flags. The constructor reads each flag once,
 * and the getters return those stored values. The source map is also kept unchanged for callers
 * that need other keys.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;

public final class CheckIntegrationResult {

    private static final int FALSE_DEFAULT = 0;
    static final String EMPTY_PAYMENTS_SECRET_KEY = "empty_payments_secret";
    static final String INVALID_PAYMENTS_SETTINGS_KEY = "invalid_payments_settings";
    static final String INVALID_PLATFORM_KEY = "ivalid_platform";
    private final boolean isEmptyPaymentsSecret;
    private final boolean isInvalidPlatform;
    private final String invalidPaymentsSettings;
    private final MRGSMap originalResponse;

    CheckIntegrationResult(@NonNull MRGSMap map) {
        // A missing key falls back to FALSE_DEFAULT, and any nonzero number counts as true: 2
        // gives true, while 0 or an absent key gives false.
        isInvalidPlatform = map.get(INVALID_PLATFORM_KEY, FALSE_DEFAULT).intValue() != 0;
        isEmptyPaymentsSecret = map.get(EMPTY_PAYMENTS_SECRET_KEY, FALSE_DEFAULT).intValue() != 0;
        invalidPaymentsSettings = map.get(INVALID_PAYMENTS_SETTINGS_KEY, "");
        // Keeps a reference to the whole map so callers can read keys this class does not parse.
        originalResponse = map;
    }

    @NonNull
    public static CheckIntegrationResult fromMap(@NonNull MRGSMap map) {
        return new CheckIntegrationResult(map);
    }

    public String getInvalidPaymentsSettings() {
        return invalidPaymentsSettings;
    }

    @NonNull
    public MRGSMap getOriginalResponse() {
        return originalResponse;
    }

    public boolean isEmptyPaymentsSecret() {
        return isEmptyPaymentsSecret;
    }

    public boolean isInvalidPlatform() {
        return isInvalidPlatform;
    }
}
