package JalmeRen;

/**
 * An error of the analytics layer: a code (an HTTP status or an error name) and the status text.
 */
public class ApiException extends Exception {
    private final String code;

    public ApiException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The status text, for example "401 Unauthorized." for an HTTP error. */
    public String getStatusText() {
        return getMessage() == null ? "" : getMessage();
    }
}
