/*
 * Copies streams in 8 KB chunks and closes resources while ignoring failures.
 */
package games.my.mrgs.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MRGSStreamUtils {

    private static final int BUFFER_SIZE = 8192;

    private MRGSStreamUtils() {
    }

    /**
     * Copies everything left in the input to the output. Neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        // read may return fewer bytes than the buffer holds, so only count bytes are written;
        // 20000 bytes go out as 8192, 8192 and 3616.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Closes the stream if it isn't null and ignores a failure to close.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                // An IOException from close is swallowed; other exceptions still propagate.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
