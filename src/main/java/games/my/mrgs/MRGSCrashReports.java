/*
 * Installs a per-thread handler for uncaught exceptions that logs every live thread's stack and,
 * when crash reports are enabled, builds a HandleException request and puts it into
 * MRGSTransferManager's sending buffer. The handler then passes the exception on to whatever
 * default handler existed when subscribe was called. The public sendHandleException overloads put
 * a smaller request with the same GET action into the same buffer for errors the caller reports
 * itself. The crash path saves the buffer synchronously. The manual path does not.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSTransferManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class MRGSCrashReports
{
    /**
     * Logs the stack of every live thread and, only when crash reports are enabled, queues a
     * HandleException report and stores the send buffer, so the next start sends it. It never
     * rethrows, so passing the exception on is left to the handler built in subscribe.
     */
    private static void logAndSendException(Thread thread, Throwable ex)
    {
        MRGSLog.error( "[UncaughtException] " + ex.getLocalizedMessage(), ex);
        
        //get allThread
        MRGSMap allThreadsDictionary = new MRGSMap();
        // The snapshot includes the crashing thread itself. Entries are keyed by thread name, so
        // when two threads share a name the later one replaces the earlier one in the map.
        for (Thread liveThread : Thread.getAllStackTraces().keySet())
        {
            String lineBreak = "\n";
            String stackTrace = "";
            for (StackTraceElement line : liveThread.getStackTrace())
            {
                // Each frame is followed by a newline, so a stack of frames a and b becomes
                // "a\nb\n". An empty stack gives "".
                stackTrace = stackTrace + line + lineBreak;
            }
            
            MRGSMap threadDetails = new MRGSMap();
            threadDetails.addObject( "name", liveThread.getName());
            threadDetails.addObject( "priority", liveThread.getPriority());
            threadDetails.addObject( "state", liveThread.getState().toString());
            threadDetails.addObject( "stackTrace", stackTrace);
            allThreadsDictionary.addObject( liveThread.getName(), threadDetails);
        }
        MRGSLog.v( allThreadsDictionary.toString());
        
        // The setting gates only the report. The thread dump above is logged either way.
        if (MRGService.getInstance().isCrashReportEnabled())
        {
            //get exception description
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));
            
            MRGSMap report = new MRGSMap();
            // The message may be null. addObject skips null values, so in that case the
            // ExceptionReason key is left out instead of being stored as null.
            report.addObject( "ExceptionReason", ex.getMessage());
            report.addObject( "ExceptionBacktrace", errors.toString());
            report.addObject( "threadName", thread.getName());
            report.addObject( "threadPriority", thread.getPriority());
            report.addObject( "threadState", thread.getState().toString());
            report.addObject( "otherThreads", allThreadsDictionary);
            report.addObject( "Reason", "UncaughtException");
            
            // The request is built in three parts: GET holds the action, POST holds the report
            // body, and SENDING_PARAMS holds SEND_NOW=false. sendHandleException builds the same
            // shape but sets no SENDING_PARAMS.
            MRGSMap params = new MRGSMap();
            params.put( "GET", new MRGSMap("action","HandleException"));
            params.put( "POST", report);
            
            MRGSMap systemParams = new MRGSMap();
            systemParams.put( "SEND_NOW", false);
            
            params.put( "SENDING_PARAMS", systemParams);
            
            MRGSTransferManager.addToSendingBuffer(params);
            try
            {
                // The save runs synchronously so it finishes before the handler chain returns to
                // the default handler. An IOException is only logged, so the default handler still
                // runs.
                MRGSTransferManager.saveSendingBufferSync();
            }
            catch (IOException e)
            {
                MRGSLog.error(e);
            }
        }
    }
    
    /**
     * The default handler is read once, here. A default installed later is not chained. Any
     * handler already set on this thread is replaced.
     */
    public static void subscribe(Thread thread)
    {
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable ex)
            {
                MRGSCrashReports.logAndSendException(thread, ex);
                // Chaining keeps the platform's normal uncaught-exception handling, such as ending
                // the process, running after the report is queued and stored.
                if (defaultHandler != null)
                {
                    defaultHandler.uncaughtException(thread, ex);
                }
            }
        });
    }
    
    public static void sendHandleException(final String description)
    {
        sendHandleException(description, "UserException");
    }
    
    /**
     * post.put is used instead of addObject, so a null description or reason is stored as a null
     * value. Unlike the crash path, nothing here saves the buffer.
     */
    public static void sendHandleException(final String description, final String reason)
    {
        MRGSMap params = new MRGSMap();
        params.put( "GET", new MRGSMap("action","HandleException"));
        
        MRGSMap post = new MRGSMap();
        post.put( "Description", description);
        post.put( "Reason", reason);
        params.put( "POST", post);
        
        MRGSTransferManager.addToSendingBuffer(params);
    }
}
