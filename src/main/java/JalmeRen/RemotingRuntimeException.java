package JalmeRen;

/** A remoting engine error carried where no checked exception may pass. */
public class RemotingRuntimeException extends RuntimeException {
    public RemotingRuntimeException(CodecException cause) {
        // The message is the cause's own, so the codec error text reaches callers unchanged.
        super(cause.getMessage(), cause);
    }
}
