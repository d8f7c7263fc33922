/*
 * A lazily created singleton that, once enable() has been called, builds a ServerData GET request
 * flagged SEND_NOW and places it in MRGSTransferManager's sending buffer. It neither sends nor
 * waits itself. Until enable() is called, loadData does nothing.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Requests the application's server data. The answer reaches the delegate given to
 * MRGService.service().
 */
public class MRGSServerData {

    private static volatile MRGSServerData instance;

    /**
     * It is volatile so that an enable() on one thread is seen by loadData on another.
     */
    private volatile boolean enabled = false;

    public static MRGSServerData getInstance() {
        if (instance == null) {
            synchronized (MRGSServerData.class) {
                if (instance == null) {
                    instance = new MRGSServerData();
                }
            }
        }
        return instance;
    }

    public void enable() {
        enabled = true;
    }

    /**
     * Queues a ServerData request; does nothing unless enabled.
     */
    public void loadData() {
        if (!enabled) {
            return;
        }
        MRGSLog.function();

        MRGSMap params = new MRGSMap();
        // The action is nested under "GET", and the sending options go beside it under
        // "SENDING_PARAMS".
        params.put("GET", new MRGSMap("action", "ServerData"));

        MRGSMap sendingParams = new MRGSMap();
        sendingParams.put("SEND_NOW", true);
        params.put("SENDING_PARAMS", sendingParams);

        MRGSTransferManager.addToSendingBuffer(params);
    }

    public interface MRGSServerDataDelegate {
        void loadServerDataDidFinished(MRGSMap data);

        void loadPromoBannersDidFinished(MRGSMap data);
    }
}
