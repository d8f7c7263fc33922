/*
 * Saves and restores a list of HttpRequest objects in one file under the app's writable path.
 * write turns each request into JSON through ApiUtils, encodes the whole array with MRGS.encode
 * and a key string built from ENCRIPT_BUFFER, and overwrites the file; read undoes those steps in
 * reverse. Both lock on the instance, so a read and a write on the same object never interleave,
 * but separate instances use the same file path without sharing a lock.
 */
package games.my.mrgs.internal.api;

import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RequestStorage {

    // Placeholder key material
    public static final int[] ENCRIPT_BUFFER = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    private static final String FILE_NAME = "request_buf.buf";

    /**
     * Builds the key string by XORing each int with 39 plus its index and casting it to a char;
     * read and write must use the same table or the file cannot be decoded.
     */
    private String encryptString(int[] key) {
        String result = "";
        for(int i = 0; i < key.length; i++) {
            result += (char)(key[i] ^ (39+i));
        }
        return result;
    }

    /**
     * Returns an empty list, never null, when the file is missing, decoding gives null, or the
     * JSON cannot be read; a single entry that fails to parse is logged and skipped while the
     * others are kept.
     */
    public List<HttpRequest> read() {
        List<HttpRequest> items = new ArrayList<>();
        synchronized (this) {
            byte[] body = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + FILE_NAME);
            if (body != null) {
                byte[] decryptedResult = MRGS.decode(body, encryptString(ENCRIPT_BUFFER).getBytes());
                if (decryptedResult != null) {
                    try {
                        // The decoded bytes are read as UTF-8 and must form a JSON array; if that
                        // top-level parse fails, every entry is lost.
                        String json = new String(decryptedResult, Charset.forName("utf-8"));
                        JSONArray jsonArray = new JSONArray(json);
                        for(int i = 0; i < jsonArray.length(); i++) {
                            try {
                                items.add(ApiUtils.fromJson(jsonArray.getJSONObject(i)));
                            } catch (Exception e) {
                                Log.e("MRGService", e.getMessage(), e);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("MRGService", e.getMessage(), e);
                    }
                }
            }
        }
        return items;
    }

    /**
     * The whole file is replaced by the given list, so an empty list leaves a file holding an
     * encoded empty array; requests whose toJson throws are left out.
     */
    public void write(List<HttpRequest> requests) throws IOException {
        synchronized (this) {
            JSONArray jsonArray = new JSONArray();
            for (HttpRequest req : requests) {
                try {
                    jsonArray.put(ApiUtils.toJson(req));
                } catch (JSONException e) {
                    Log.e("MRGService", e.getMessage(), e);
                }
            }
            byte[] bodyNew = MRGS.encode(jsonArray.toString().getBytes(), encryptString(ENCRIPT_BUFFER).getBytes());
            MRGSFileManager.writeFile(bodyNew, MRGSFileManager.getWritableAppPath() + FILE_NAME);
        }
    }
}
