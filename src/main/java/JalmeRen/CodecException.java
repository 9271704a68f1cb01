package JalmeRen;

/** An encoding or protocol setting that cannot be honoured. */
public class CodecException extends RuntimeException {
    private final int code;

    public CodecException(Exception cause) {
        super(cause.getMessage(), cause);
        this.code = 0;
    }

    public CodecException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
