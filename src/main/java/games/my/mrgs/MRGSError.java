/*
 * An immutable error value holding a domain, a numeric code and a message. The public constructor
 * fixes the domain to MRGS_DOMAIN, while subclasses can supply their own through the protected
 * one.
 */
package games.my.mrgs;

/**
 * An error with the domain it comes from, a code and a text.
 */
public class MRGSError {

    public static final String MRGS_DOMAIN = "games.my.mrgs";

    private final String domain;
    private final int code;
    private final String text;

    public MRGSError(int code, String text) {
        this(MRGS_DOMAIN, code, text);
    }

    protected MRGSError(String domain, int code, String text) {
        this.domain = domain;
        this.code = code;
        this.text = text;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorText() {
        return text;
    }

    @Override
    public String toString() {
        return "MRGSError{domain='" + domain + "', code=" + code + ", text='" + text + "'}";
    }
}
