package JalmeRen;

/** An error raised while a query or a function is evaluated. */
public class FunctionException extends ApiException {
    /**
     * The code and message go to ApiException unchanged. ErrorFactory passes the raising
     * function's class name as the code.
     */
    public FunctionException(String code, String message) {
        super(code, message);
    }
}
