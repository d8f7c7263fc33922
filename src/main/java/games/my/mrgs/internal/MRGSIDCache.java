/*
 * Keeps the GDPR hash in a volatile static field and hands it out wrapped in an Optional, which is
 * empty while the field is null.
 */
package games.my.mrgs.internal;

import games.my.mrgs.utils.optional.Optional;

/**
 * Ids kept for the legacy requests. The GDPR-consent hash is sent with each request once set;
 * nothing sets it yet.
 */
final class MRGSIDCache {
    private static volatile String gdprHash;

    private MRGSIDCache() {
    }

    static Optional<String> getGDPRHash() {
        return Optional.ofNullable(gdprHash);
    }
}
