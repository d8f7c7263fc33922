package games.my.mrgs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

    @Test
    public void startFromCodeInitializes() {
        TestSdk.start();
        assertTrue(MRGService.getInstance().isInitialized());
    }
}
