/*
 * A single process-wide logger that writes messages to Android logcat under the "MRGService" tag
 * and copies most of them into an in-memory MRGSLogBuffer, which MRGSLogSender later reads for
 * upload. Verbose and debug lines reach logcat only when the service reports itself debuggable or
 * when logcat levels captured in the constructor allow them. Errors and warnings are always
 * printed. The buffer's enabled flag, set through setSendToServerEnabled, decides whether the
 * sender uploads anything.
 */
package games.my.mrgs.internal;

import android.util.Log;

import games.my.mrgs.MRGService;

public final class MRGSLogImpl
{
    /**
     * These flags are read once in the constructor, so a later change to a tag's logcat level is
     * not seen by this instance.
     */
    private final boolean extVerbose;
    private final boolean extDebug;
    private final boolean extDebugFunction;
    private final MRGSLogBuffer logBuffer = new MRGSLogBuffer();

    private static MRGSLogImpl instance;

    MRGSLogImpl()
    {
        extVerbose = isLoggable("MRGService", Log.VERBOSE);
        extDebug = isLoggable("MRGService", Log.DEBUG);
        extDebugFunction = isLoggable(LOG_TAG_FUNCTION, Log.VERBOSE);
    }

    /**
     * Creates the instance lazily and checks again inside the class lock, so two threads racing on
     * first use do not both construct one.
     */
    public static MRGSLogImpl getInstance()
    {
        if (instance == null)
        {
            synchronized (MRGSLogImpl.class)
            {
                if (instance == null)
                    instance = new MRGSLogImpl();
            }
        }
        return instance;
    }

    /**
     * Any Throwable from the platform call counts as "not loggable", so the constructor cannot
     * fail here.
     */
    private boolean isLoggable(String tag, int level)
    {
        boolean res = false;
        try
        {
            res = Log.isLoggable(tag, level);
        }
        catch (Throwable ignored) { }
        return res;
    }

    private static final String LOG_TAG_FUNCTION = "MRGService.function";

    private void logFunction(boolean buffer)
    {
        boolean debuggable = MRGService.getInstance().isDebuggable();
        // A call with buffer=true always captures a frame, even when nothing else enables function
        // logging.
        if (debuggable || buffer || extDebugFunction)
        {
            // Frame 0 is logFunction and frame 1 is function(...), so frame 3 is the caller of
            // whatever invoked function().
            StackTraceElement[] stackTrace = new Throwable().fillInStackTrace().getStackTrace();
            // Produces text such as "com.example.Foo.bar:42", meaning class, method and source
            // line.
            String tag = stackTrace[3].getClassName() + "." + stackTrace[3].getMethodName() + ":" + stackTrace[3].getLineNumber();
            Log.d(LOG_TAG_FUNCTION, tag);
            // Only an explicit buffer=true stores the line for upload; the debuggable flag and
            // extDebugFunction only print it.
            if (buffer)
                logBuffer.addLog(tag);
        }
    }

    /**
     * disableAutoLogBuffer=true, used by vp, keeps the message out of the upload buffer, but
     * logcat printing still follows the usual rule.
     */
    private void v(String msg, boolean disableAutoLogBuffer)
    {
        if (!disableAutoLogBuffer)
            logBuffer.addLog(msg);

        boolean debuggable = MRGService.getInstance().isDebuggable();
        if (debuggable || extVerbose)
        {
            Log.v("MRGService", msg);
        }
    }

    public void d(String msg)
    {
        logBuffer.addLog(msg);

        boolean debuggable = MRGService.getInstance().isDebuggable();

        if (debuggable || extDebug)
        {
            Log.d("MRGService", msg);
        }
    }

    /**
     * Unlike d and v, errors go to logcat whatever the debuggable flag or logcat level.
     */
    public void error(String msg)
    {
        logBuffer.addLog(msg);

        Log.e("MRGService", msg);
    }

    public void error(String msg, Throwable t)
    {
        logBuffer.addLog(msg);

        // The buffer gets only msg, while logcat gets msg plus the throwable's message and stack,
        // e.g. "load failed timeout".
        Log.e("MRGService", msg + " " + t.getMessage(), t);
    }

    public void error(Throwable t)
    {
        // The buffer stores t.toString(), the class name plus message, while logcat gets the
        // message with the full stack trace.
        logBuffer.addLog(t.toString());

        Log.e("MRGService", t.getMessage(), t);
    }

    public void function()
    {
        logFunction(false);
    }

    public void function(boolean buffer)
    {
        logFunction(buffer);
    }

    MRGSLogBuffer getLogBuffer()
    {
        return logBuffer;
    }

    boolean isSendToServerEnabled()
    {
        return logBuffer.isEnabled();
    }

    public void printStackTrace(String func)
    {
        d("printStackTrace for function call: " + func);
        // Frames below index 3 are skipped. Each remaining frame goes through d(), so it is
        // buffered and printed under the same debug rules as any d() call.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace != null && stackTrace.length > 3)
        {
            for (int i = 3; i < stackTrace.length; i++)
                d(stackTrace[i].toString());
        }
    }

    void setSendToServerEnabled(boolean value)
    {
        logBuffer.setEnabled(value);
    }

    public void v(String msg)
    {
        v(msg, false);
    }

    /**
     * Verbose logging that never touches the upload buffer.
     */
    public void vp(String msg)
    {
        v(msg, true);
    }

    public void warning(String msg)
    {
        logBuffer.addLog(msg);

        Log.w("MRGService", msg);
    }

}
