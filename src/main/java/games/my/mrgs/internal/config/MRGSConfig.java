/*
 * Wraps a config JSON object as its serialized text. The only way in is from(), which rejects null
 * and keeps the text, not the object, so later edits to the source object do not change the
 * config.
 */
package games.my.mrgs.internal.config;

import org.json.JSONException;
import org.json.JSONObject;

public final class MRGSConfig {

    private final String originalJson;

    private MRGSConfig(String originalJson) {
        this.originalJson = originalJson;
    }

    public static MRGSConfig from(JSONObject json) throws JSONException {
        if (json == null) {
            throw new JSONException("config json is null");
        }
        // The text is taken at this moment, so the config cannot change after from() returns.
        return new MRGSConfig(json.toString());
    }

    /**
     * @return the parsed JSON as text, which from() reads back
     */
    public String getOriginalJson() {
        return originalJson;
    }
}
