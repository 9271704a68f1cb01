package JalmeRen;

/** The caller may not read the object it asked for. */
public class AccessDeniedException extends ApiException {
    public AccessDeniedException(String message) {
        super("403", message);
    }
}
