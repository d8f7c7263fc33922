/*
 * Throttles upload of the shared log buffer. sendIfReady goes ahead only when upload is enabled
 * and device reachability is positive. At most one send happens per five-minute window unless
 * forced. It then wraps the buffered text in a "LogToServer" request and queues it with
 * MRGSTransferManager.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.concurrent.TimeUnit;

public class MRGSLogSender
{
    /**
     * 300, compared directly with MRGS.timeUnix() values below.
     */
    private static final long SEND_TIMEOUT = TimeUnit.MINUTES.toSeconds(5);
    /**
     * Starts at construction time, so the first unforced send waits a full window after the sender
     * is created.
     */
    private int lastSendTime = MRGS.timeUnix();

    private MRGSMap createLogRequest(String log)
    {
        return MRGSLogRequest.createRequest(log);
    }

    public void sendIfReady(boolean force)
    {
        synchronized (this)
        {
            MRGSLogImpl impl = MRGSLogImpl.getInstance();
            if (!impl.isSendToServerEnabled() || MRGSDevice.getInstance().getReachability() <= 0)
                return;

            // Example: with lastSendTime 1000, an unforced call at now 1200 returns because 1200 <
            // 1300, while at 1300 it proceeds.
            int now = MRGS.timeUnix();
            if (!force && now < lastSendTime + SEND_TIMEOUT)
                return;

            // The window restarts before the emptiness check, so an attempt that finds an empty
            // buffer still delays the next unforced send.
            lastSendTime = now;

            MRGSLogBuffer buffer = impl.getLogBuffer();
            String log = buffer.getLogString();
            if (MRGSStringUtils.isEmpty(log))
            {
                return;
            }

            MRGSMap request = createLogRequest(log);
            MRGSTransferManager.addToSendingBuffer(request);
        }
    }

    static class MRGSLogRequest extends MRGSRequest
    {
        public static final String ACTION = "LogToServer";

        private MRGSLogRequest()
        {
            mGet.put("action", ACTION);
        }

        public static MRGSMap createRequest(String log)
        {
            MRGSLogRequest request = new MRGSLogRequest();
            request.mPost.put("log", log);
            // These flags go into the sending parameters for the transfer layer, not into the POST
            // body.
            request.mSendingParams.put("NOT_STORE", true);
            request.mSendingParams.put("DONT_RESEND", true);
            return request.build();
        }
    }

}
