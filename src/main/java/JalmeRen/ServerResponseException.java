package JalmeRen;

/** The server answered with a 5xx status, or with something that is not its API's answer. */
public class ServerResponseException extends ApiException {
    /**
     * The code is text and goes to ApiException unchanged.
     */
    public ServerResponseException(String code, String message) {
        super(code, message);
    }
}
