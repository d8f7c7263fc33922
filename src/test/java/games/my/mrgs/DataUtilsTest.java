/*
 * Exercises the data helpers without starting the SDK: MRGSMap and MRGSList to JSON and back,
 * encrypted list files, file manager reads and writes, bitmap loading letting go of its file,
 * keyed encode and decode, and query-string encoding of nested values.
 */
package games.my.mrgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSJson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataUtilsTest {

    @Before
    public void setUp() {
        // Only the app context is set, because these helpers need it but not a started SDK.
        MRGServiceImpl.setAppContext(RuntimeEnvironment.getApplication());
    }

    private static MRGSMap sample() {
        MRGSList list = new MRGSList();
        list.add("a");
        list.add(2);
        // addWithKeysAndObjects takes keys and values in turn, so the map has name, inner and
        // list.
        return new MRGSMap().addWithKeysAndObjects("name", "game", "inner", new MRGSMap("level", 3), "list", list);
    }

    @Test
    public void mapAndListGoToJsonAndBack() throws Exception {
        MRGSMap map = sample();
        // getFromPath walks nested maps key by key, inner and then level, which gives 3.
        assertEquals(3, map.getFromPath("inner", "level"));
        MRGSMap back = MRGSJson.mapWithString(map.asJsonString());
        assertEquals("game", back.get("name"));
        assertEquals(3, back.getFromPath("inner", "level"));
        // Lists compare by content, so the list rebuilt from JSON equals the original a, 2.
        assertEquals(map.get("list"), back.get("list"));
        assertEquals(map.get("list"), MRGSJson.listWithString(MRGSJson.stringWithList((MRGSList) map.get("list"))));

        // Any Map, and maps inside a list, become JSON objects.
        JSONObject json = (JSONObject) MRGSJson.toJSON(Collections.singletonMap("items", Collections.singletonList(new MRGSMap("level", 3))));
        // The nested MRGSMap became a JSONObject inside a JSONArray, which is why getJSONArray and
        // then getJSONObject both succeed.
        assertEquals(3, json.getJSONArray("items").getJSONObject(0).getInt("level"));
    }

    @Test
    public void listSavedEncryptedOpensWithSameContent() {
        MRGSList list = new MRGSList();
        list.add(sample());
        String path = MRGSFileManager.getWritableAppPath() + "list.dat";
        list.save(path);
        // ISO-8859-1 maps each byte to one char, so a plain "game" in the file would show up here;
        // its absence shows the content is not written in clear.
        assertFalse(new String(MRGSFileManager.readFile(path), StandardCharsets.ISO_8859_1).contains("game"));
        assertEquals(list, MRGSList.open(path));

        // A list that cannot be serialized leaves the saved one as it was.
        MRGSList broken = new MRGSList();
        broken.add(new Object());
        broken.save(path);
        assertEquals(list, MRGSList.open(path));
    }

    @Test
    public void fileManagerWritesAndReads() {
        String dir = MRGSFileManager.getWritableAppPath() + "dir";
        MRGSFileManager.createDirs(dir);
        String path = dir + "/file.bin";
        MRGSFileManager.writeFile(new byte[]{1, 2, 3}, path);
        assertArrayEquals(new byte[]{1, 2, 3}, MRGSFileManager.readFile(path));
        MRGSFileManager.deleteFile(path);
        // After deleteFile, readFile answers null rather than throwing.
        assertNull(MRGSFileManager.readFile(path));
        // A directory that does not exist gives an empty list, not null.
        assertTrue(MRGSFileManager.getListFilesOfDirectory(dir + "/missing").isEmpty());
    }

    @Test
    public void bitmapLoadingClosesItsFile() throws Exception {
        String path = MRGSFileManager.getWritableAppPath() + "image.png";
        // The three bytes are not a real image; all that matters is that getBitmap opens the file.
        MRGSFileManager.writeFile(new byte[]{1, 2, 3}, path);
        MRGSImageUtils.getBitmap(path);
        String file = new File(path).getCanonicalPath();
        // /proc/self/fd holds one link per open descriptor of this process, and canonical paths
        // resolve those links, so a match would mean getBitmap left the file open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(file, fd.getCanonicalPath());
        }
    }

    @Test
    public void decodeNeedsTheSameKey() {
        byte[] data = "payload".getBytes(StandardCharsets.UTF_8);
        byte[] encoded = MRGS.encode(data, "key".getBytes());
        assertArrayEquals(data, MRGS.decode(encoded, "key".getBytes()));
        // A wrong key still yields bytes, just not the payload.
        assertFalse(new String(MRGS.decode(encoded, "other".getBytes()), StandardCharsets.UTF_8).equals("payload"));
        // An empty key makes decode answer null.
        assertNull(MRGS.decode(encoded, new byte[0]));
    }

    @Test
    public void formatForHttpEncodesNestedMapsAndLists() {
        MRGSList list = new MRGSList();
        list.add("x y");
        MRGSMap params = new MRGSMap().addWithKeysAndObjects("a", "1&2", "m", new MRGSMap("k", "v"), "l", list);
        String query = MRGS.formatForHTTP(params, null);
        // One pair per top-level key: the nested map and the one-element list each add a single
        // bracket-indexed pair.
        assertEquals(3, query.split("&").length);
        // The & inside a value is escaped as %26, so it cannot split pairs.
        assertTrue(query.contains("a=1%262"));
        // A nested key takes the form m[k] with its brackets percent-encoded; list items use their
        // index, as in l[0], and the space in "x y" becomes +.
        assertTrue(query.contains("m%5Bk%5D=v"));
        assertTrue(query.contains("l%5B0%5D=x+y"));
        // Null params give an empty string, not null.
        assertEquals("", MRGS.formatForHTTP(null, null));
    }
}
