/*
 * Holds four eight-element int key tables and show_encript_string, which turns such a table into a
 * String with one char per element.
 */
package games.my.mrgs.internal;

/**
 * Key material of the stored and sent data.
 */
public final class MRGSDefine {

    // Placeholder key material
    public static final int[] ENCRIPT_BUFFER = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] PASTEBOARD_ENCRYPT_APPLICATIONS = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] PASTEBOARD_ENCRYPT_USERS = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] SERVER_ENCRYPT = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    private MRGSDefine() {
    }

    /**
     * Builds the key string by XOR-ing element i with 39 + i, the same way as RequestStorage.
     */
    public static String show_encript_string(int[] key) {
        String result = "";
        // Each element is XOR-ed with a mask that grows by one per index, starting at 39; 65 at
        // index 0 gives 102, the char f.
        for (int i = 0; i < key.length; i++) {
            result += (char) (key[i] ^ (39 + i));
        }
        return result;
    }
}
