package JalmeRen;

/** An IOException carried where no checked exception may pass. */
public class WrappedIOException extends RuntimeException {
    public WrappedIOException(java.io.IOException cause) {
        // Keeps the message and the cause, so callers can unwrap the IOException.
        super(cause.getMessage(), cause);
    }
}
