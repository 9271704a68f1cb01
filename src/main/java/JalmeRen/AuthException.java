package JalmeRen;

/** The server refused the credentials. */
public class AuthException extends ApiException {
    public AuthException(String code, ApiException cause) {
        super(code, cause.getMessage());
        initCause(cause);
    }
}
