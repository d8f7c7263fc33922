/*
 * Runs the SDK under Robolectric with every network marked disconnected, so requests pile up
 * instead of reaching the test server. The first test queues an mmCookieSend call and stops the
 * activity. It then empties the in-memory buffer and reopens it, so the cookie can only come from
 * the file, and going online must deliver both the cookie and a queued metric. The second lets a
 * subscribed thread die of an uncaught exception, reopens the buffer and expects the
 * HandleException report once online. Both share start and setOnline, and every wait polls with a
 * 30-second limit.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;
import games.my.mrgs.MRGSCrashReports;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSdk;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.RequestStorage;
import games.my.mrgs.utils.MRGSFileManager;

/**
 * Job 12 of the start issue: requests that could not go out are persisted by both transfer
 * managers when the app stops, read back by their restore paths, and sent once the network is back;
 * an uncaught crash's report is stored before the process ends.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingRequestsRestartTest {

    @Test
    public void unsentRequestsSurviveRestartAndGoOutLater() throws Exception {
        // Offline before start, so nothing the SDK sends can leave and everything stays queued
        // until setOnline(true) below.
        setOnline(false);
        start();
        ActivityController<Activity> activity = TestSdk.startActivity();
        MRGService.mmCookieSend(new String[]{"kept"});
        // The cookie must be in the in-memory buffer before the stop, or the file written at stop
        // could lack it.
        TestSdk.waitFor(() -> hasCookie(MRGSTransferManager.getItemsFromSendingBuffer()), 30000);

        // The app stops: both queues are written (v2 holds the registration metric).
        activity.pause().stop();
        // Polls until both writes are visible: the v2 storage lists an /event/metrics/add/ request
        // and the v1 file sendBuf.buf exists.
        TestSdk.waitFor(() -> hasMetric(new RequestStorage().read())
            && new File(MRGSFileManager.getWritableAppPath() + "sendBuf.buf").exists(), 30000);
        activity.start();
        Thread.sleep(500);

        // A restart loses the v1 queue in memory; its worker restores it from the file.
        MRGSTransferManager.clearSendingBuffer();
        MRGSTransferManager.openSendingBuffer();
        List<MRGSMap> restored = MRGSTransferManager.getItemsFromSendingBuffer();
        assertTrue(hasCookie(restored));

        setOnline(true);
        BackendServer.Request cookie = TestSdk.await("mmCookieSend", 30000);
        // post("cookie", "0") reads the form key cookie[0], which BackendServer.decode nests as
        // {cookie={0=kept}}.
        assertEquals("kept", cookie.post("cookie", "0"));
        TestSdk.waitFor(() -> TestSdk.server().requests().stream().anyMatch(r ->
            "event_metrics_add".equals(r.action) && r.json.toString().contains("\"metricId\":-1")), 30000);
    }

    @Test
    public void uncaughtCrashReportIsStoredForTheNextStart() throws Exception {
        setOnline(false);
        start();
        // With the device id known the report is queued at once.
        AtomicReference<String> openUDID = new AtomicReference<>();
        MRGSDevice.getInstance().getOpenUDID(openUDID::set);
        // getOpenUDID answers through a callback, so the reference is polled until it is set.
        TestSdk.waitFor(() -> openUDID.get() != null, 30000);
        // The exception is thrown on its own thread, so it ends only that thread, and join lets
        // the test go on afterwards.
        Thread game = new Thread(() -> {
            throw new IllegalStateException("game crashed");
        });
        MRGSCrashReports.subscribe(game);
        game.start();
        game.join();

        // The default handler ends the process; the next start reads the stored buffer and sends it.
        MRGSTransferManager.clearSendingBuffer();
        MRGSTransferManager.openSendingBuffer();
        setOnline(true);
        TestSdk.waitFor(() -> TestSdk.server().requests().stream().anyMatch(r ->
            "HandleException".equals(r.action) && "UncaughtException".equals(r.post("Reason"))), 30000);
    }

    /** Both tests start the SDK alike, with crash reports on, whichever runs first. */
    private static void start() {
        MRGServiceParams params = TestSdk.params();
        params.setCrashReportEnabled(true);
        TestSdk.start(params, null, null);
    }

    /**
     * Flips the connection status of each network's NetworkInfo shadow; networks are neither added
     * nor removed, and with none listed nothing changes.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            shadowOf(cm.getNetworkInfo(network)).setConnectionStatus(online);
        }
    }

    /**
     * True when an item's nested params, GET, action value is mmCookieSend; an empty list gives
     * false.
     */
    private static boolean hasCookie(List<MRGSMap> items) {
        for (MRGSMap item : items) {
            if ("mmCookieSend".equals(item.getFromPath("params", "GET", "action"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasMetric(List<HttpRequest> requests) {
        for (HttpRequest request : requests) {
            if (request.url().getPath().endsWith("/event/metrics/add/")) {
                return true;
            }
        }
        return false;
    }
}
