/*
 * Stores one MRGSConfig in a single file under the app's writable path. write takes the config's
 * original JSON text, encodes it with MRGS.encode and a key from MRGSDefine, wraps the result in
 * Base64 and overwrites the file. read runs those steps in reverse and rebuilds the config with
 * MRGSConfig.from. Each instance locks on itself around file access.
 */
package games.my.mrgs.internal.config;

import android.util.Base64;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;

import org.json.JSONObject;

final class RemoteConfigStorage {

    private static final String FILE_NAME = "mrgs.remote_config.ini";

    /**
     * Returns null when the file is absent or when any decoding or parsing step fails; the error
     * is logged, not thrown.
     */
    public MRGSConfig read() {
        MRGSConfig config = null;
        synchronized (this) {
            String path = MRGSFileManager.getWritableAppPath() + FILE_NAME;
            byte[] data = MRGSFileManager.readFile(path);
            if (data != null) {
                try {
                    byte[] data64 = Base64.decode(data, Base64.DEFAULT);
                    byte[] result = MRGS.decode(data64, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
                    JSONObject json = new JSONObject(new String(result));
                    config = MRGSConfig.from(json);
                } catch (Exception e) {
                    MRGSLog.error("MRGSRemoveConfigStorage failed: " + e);
                }
            }
        }
        return config;
    }

    /**
     * config must not be null; RemoteConfigImpl only calls this after its own null check.
     */
    public void write(MRGSConfig config) {
        synchronized (this) {
            // Saves the config's original JSON text, which read later passes back to
            // MRGSConfig.from.
            byte[] data = config.getOriginalJson().getBytes();
            byte[] result = MRGS.encode(data, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
            String base64 = Base64.encodeToString(result, Base64.DEFAULT);
            byte[] bytes = base64.getBytes();
            String path = MRGSFileManager.getWritableAppPath() + FILE_NAME;
            MRGSFileManager.writeFile(bytes, path);
        }
    }
}
