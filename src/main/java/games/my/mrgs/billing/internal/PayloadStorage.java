/*
 * Keeps a developer payload for each SKU, together with the id of the user who was current when it
 * was stored. Everything is persisted as one encoded JSON map in a file under the pasteboard path.
 * The map is loaded from disk on the first read or write, then cached in payloads, and each
 * putPayload rewrites the whole file. Each map value is itself a JSON string with "userId" and
 * "developerPayload" fields, which getPayload and retrieveUserFromPayload parse back out.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.optional.Optional;

import java.nio.charset.Charset;

public final class PayloadStorage {
    /**
     * Empty until first access. After that it holds the map read from the file, or a fresh map
     * when the file is missing or cannot be read.
     */
    private Optional<MRGSMap> payloads = Optional.empty();
    private Optional<String> getDeveloperPayload(final String sku) {
        if (!payloads.isPresent()) {
            // Because a failed load caches an empty map, later reads do not retry the file, and
            // the next putPayload overwrites it.
            payloads = Optional.of(loadSkuDeveloperPayload().orElse(new MRGSMap()));
        }
        MRGSLog.d("MRGSBilling getDeveloperPayload " + payloads.get());
        // The map is loaded even for a null sku, which then yields empty. Values are cast to
        // String because putPayload stores JSON strings.
        return sku != null
                ? Optional.ofNullable((String) payloads.get().get(sku))
                : Optional.empty();
    }

    private String getPayloadPath() {
        return MRGSFileManager.getPastboardPath() + "developerPayload.dat";
    }

    private Optional<MRGSMap> loadSkuDeveloperPayload() {
        MRGSLog.function();
        byte[] data = MRGSFileManager.readFile(getPayloadPath());
        // A missing file, content that fails to decode and JSON that does not parse all lead to
        // Optional.empty().
        if (data == null) return Optional.empty();
        byte[] decoded = MRGS.decode(data, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
        if (decoded == null) {
            MRGSLog.error("loadSkuDeveloperPayload can not decode payload");
            return Optional.empty();
        }
        return Optional.ofNullable(MRGSJson.mapWithString(new String(decoded, Charset.forName("utf-8"))));
    }
    private void saveSkuDeveloperPayloads() {
        if (payloads != null && payloads.isPresent()) {
            // Uses the same key as loadSkuDeveloperPayload, so a written file can be read back.
            MRGSFileManager.writeFile(MRGS.encode(payloads.get().asJsonString().getBytes(Charset.forName("utf-8")),
                    MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes()), getPayloadPath());
        }
    }
    public Optional<String> getPayload(String sku) {
        MRGSLog.function();
        Optional<String> raw = getDeveloperPayload(sku);
        Optional<String> result;
        if (raw.isPresent()) {
            // If the stored value parses as JSON, its "developerPayload" field is returned;
            // otherwise the raw string itself is treated as the payload. For example, a stored
            // {"userId":"u1","developerPayload":"p"} yields "p".
            MRGSMap dpm = MRGSJson.mapWithString(raw.get());
            if (dpm != null) {
                MRGSLog.d("MRGSBilling getOriginalDeveloperPayload: " + dpm.get("developerPayload"));
                result = Optional.ofNullable((String) dpm.get("developerPayload"));
            } else {
                result = raw;
            }
        } else {
            MRGSLog.d("MRGSBilling getOriginalDeveloperPayload no payload found for sku: " + sku);
            result = raw;
        }
        return result;
    }

    public void putPayload(String sku, String developerPayload) {
        // With no current user, "" is stored as userId. retrieveUserFromPayload then returns ""
        // rather than an empty Optional.
        Optional<String> currentUser = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (sku == null) {
            MRGSLog.d("MRGSBilling putDeveloperPayload sku is null");
            return;
        }
        MRGSMap payload = new MRGSMap();
        payload.setObject("userId", currentUser.orElse(""));
        payload.setObject("developerPayload", developerPayload != null ? developerPayload : "");
        String payloadJson = payload.asJsonString();
        if (!payloads.isPresent()) {
            payloads = Optional.of(loadSkuDeveloperPayload().orElse(new MRGSMap()));
        }
        // A later put for the same SKU replaces the earlier entry.
        payloads.get().put(sku, payloadJson);
        MRGSLog.d("MRGSBilling putDeveloperPayload: " + developerPayload + " for sku: " + sku);
        saveSkuDeveloperPayloads();
    }

    public Optional<String> retrieveUserFromPayload(String sku) {
        Optional<String> developerPayload = getDeveloperPayload(sku);
        Optional<String> result = developerPayload;
        if (developerPayload.isPresent()) {
            // Unlike getPayload, a value that does not parse as JSON is returned unchanged as the
            // user id.
            MRGSMap dpm = MRGSJson.mapWithString(developerPayload.get());
            if (dpm != null) {
                result = Optional.ofNullable((String) dpm.get("userId"));
            }
        }
        return result;
    }

}
