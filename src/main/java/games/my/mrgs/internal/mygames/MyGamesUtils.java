/*
 * Loads a user record stored as an encoded file under the auth path, decodes it with a fixed key
 * string, unmarshals it as a MyGamesUser parcel and returns its userId. A missing file, a failed
 * decode or a failed unmarshal all give null.
 */
package games.my.mrgs.internal.mygames;

import games.my.mrgs.MRGS;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSParcelableUtil;

import java.io.File;

public class MyGamesUtils {

    private static final String MYGAMES = "mygames.user.dat";
    /**
     * Computed once when the class loads and reused for every decode.
     */
    private static final String encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);

    private static MyGamesUser load() {

        File file = new File(new File(MRGSFileManager.getAuthPath()), MYGAMES);
        byte[] encoded = MRGSFileManager.readFile(file);
        if (encoded == null) {
            return null;
        }

        byte[] decoded = MRGS.decode(encoded, encryptString.getBytes(), false);
        if (decoded == null) {
            return null;
        }

        try {
            return MRGSParcelableUtil.unmarshall(decoded, MyGamesUser.CREATOR);
        } catch (Exception e) {
            return null;
        }
    }

    public static String retrieveUserId() {
        // Catching Throwable turns any error from the file or decode helpers into a null result
        // instead of letting it escape.
        try {
            MyGamesUser user = load();
            if (user != null) {
                return user.userId;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
