/*
 * Checks the start that reads its options from assets/MRGService.xml. With the test assets the SDK
 * comes up initialized, debuggable and with crash reports on. With no file, or a file lacking the
 * ExternalSDK section, the start throws IllegalArgumentException. The broken cases supply their
 * own AssetManager through a ContextWrapper, so the application's real assets are left as they
 * are.
 */
package games.my.mrgs;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Start from assets/MRGService.xml (src/test/assets, packed by the pom's aapt step). */
@RunWith(RobolectricTestRunner.class)
public class XmlConfigTest {

    @Test
    public void startFromXmlTakesItsOptions() {
        // Starts the backend and sets mrgs.host before the XML start, as TestSdk.start would.
        TestSdk.server();
        MRGService.service(RuntimeEnvironment.getApplication(), "1", "secret");
        assertTrue(MRGService.getInstance().isInitialized());
        assertTrue(MRGService.getInstance().isDebuggable());
        assertTrue(MRGService.getInstance().isCrashReportEnabled());
    }

    @Test
    public void missingOrBrokenXmlThrows() throws Exception {
        // No ExternalSDK section: the file is broken.
        String broken = "<MRGService><Options><platform>ANDROID</platform></Options></MRGService>";
        // Two cases must give the same error: the system assets, which hold no MRGService.xml at
        // all, and a built package whose file lacks ExternalSDK.
        for (final AssetManager assets : new AssetManager[]{Resources.getSystem().getAssets(), assetsWith(broken)}) {
            // Only getAssets is overridden; everything else still comes from the application.
            Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
                @Override
                public AssetManager getAssets() {
                    return assets;
                }
            };
            try {
                MRGService.service(context, "1", "secret");
                fail("no IllegalArgumentException");
            } catch (IllegalArgumentException e) {
                // Checked with startsWith, because the message may carry more detail after this
                // prefix.
                assertTrue(e.getMessage().startsWith("Couldn't read MRGService.xml config!"));
            }
        }
    }

    /** Assets of a package that holds only this MRGService.xml. */
    private static AssetManager assetsWith(String xml) throws Exception {
        // The asset must sit under assets/ inside a zip for ApkAssets to load it like a package.
        File apk = File.createTempFile("assets", ".apk");
        apk.deleteOnExit();
        // try-with-resources closes the zip, writing its central directory before ApkAssets loads
        // the file.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/MRGService.xml"));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
    }
}
