/*
 * Names the Content-Type values a request body can declare, each tied to its exact MIME text.
 */
package games.my.mrgs.internal.api;

/**
 * toString() gives the MIME string written into Content-Type. Multipart bodies get the boundary
 * appended by CallServerInterceptor.
 */
public enum MediaType {
    APPLICATION_FORM("application/x-www-form-urlencoded"),
    APPLICATION_JSON("application/json"),
    /**
     * Unlike the other values, this one already holds a parameter, so its Content-Type ends up
     * with both charset and boundary.
     */
    MULTIPART_FORM("multipart/form-data; charset=utf-8"),
    TEXT_PLAIN("text/plain");

    private final String value;

    MediaType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
