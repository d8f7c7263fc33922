/*
 * Joins log lines with newlines in one StringBuilder; addLog and getLogString share the instance
 * lock, and the enabled flag is volatile.
 */
package games.my.mrgs.internal;

/**
 * Collects log lines for MRGSLogSender while sending logs to the server is enabled.
 */
class MRGSLogBuffer {

    private final StringBuilder buffer = new StringBuilder();
    private volatile boolean enabled = false;

    synchronized void addLog(String line) {
        // Lines logged while disabled are dropped, not kept for later.
        if (!enabled) {
            return;
        }
        if (buffer.length() > 0) {
            buffer.append('\n');
        }
        buffer.append(line);
    }

    boolean isEnabled() {
        return enabled;
    }

    /**
     * Disabling keeps lines already buffered until getLogString takes them.
     */
    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the buffered lines joined with "\n", and empties the buffer
     */
    synchronized String getLogString() {
        String result = buffer.toString();
        buffer.setLength(0);
        return result;
    }
}
