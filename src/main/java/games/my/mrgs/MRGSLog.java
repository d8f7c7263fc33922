/*
 * Static logging entry points, each a single forward to the MRGSLogImpl singleton, covering debug,
 * verbose, warning, error and function-trace calls.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSLogImpl;

/**
 * Logging facade. Every call goes straight to MRGSLogImpl, so function() leaves exactly one frame
 * between the caller and the implementation.
 */
public final class MRGSLog {

    private MRGSLog() {
    }

    public static void d(String msg) {
        MRGSLogImpl.getInstance().d(msg);
    }

    public static void v(String msg) {
        MRGSLogImpl.getInstance().v(msg);
    }

    public static void vp(String msg) {
        MRGSLogImpl.getInstance().vp(msg);
    }

    public static void warning(String msg) {
        MRGSLogImpl.getInstance().warning(msg);
    }

    public static void error(String msg) {
        MRGSLogImpl.getInstance().error(msg);
    }

    public static void error(String msg, Throwable t) {
        MRGSLogImpl.getInstance().error(msg, t);
    }

    public static void error(Throwable t) {
        MRGSLogImpl.getInstance().error(t);
    }

    public static void function() {
        // This must stay a direct call, because adding any wrapper layer here would change the
        // frame count the implementation relies on.
        MRGSLogImpl.getInstance().function();
    }

    public static void function(boolean buffer) {
        // The same single-frame rule applies to this overload as to function().
        MRGSLogImpl.getInstance().function(buffer);
    }

    public static void printStackTrace(String func) {
        MRGSLogImpl.getInstance().printStackTrace(func);
    }
}
