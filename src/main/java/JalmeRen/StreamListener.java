package JalmeRen;

/**
 * The callbacks of an answer as it streams in (status, headers, body chunks) and of each record
 * parsed from it (processResult, with the record as the context's current record). Each does
 * nothing unless the listener overrides it.
 */
public interface StreamListener {
    /**
     * Each callback is a default no-op, so a listener overrides only the ones it needs.
     */
    default void onBinary(byte[] data, String name, String type, String encoding, boolean[] flags) {
    }

    /** A piece of the body; type 1 is body data, offset its position in the body. */
    default void onChunk(int type, long offset, int length, byte[] chunk) {
    }

    default void onCode(int code) {
    }

    default void onCount(int count) {
    }

    default void onDocument(String name, String type, String encoding, String location, String text, boolean last) {
    }

    default void onEvent(int id, String name, String value) {
    }

    default void onFlags(String name, boolean[] flags) {
    }

    default void onHeader(String name, String value) {
    }

    /** The status line, its code and its reason phrase. */
    default void onHttpStatus(String statusLine, int code, String reason) {
    }

    default void onMessage(int code, String message) {
    }

    default void onNotice(int code, String message) {
    }

    default void onStatus(String statusLine, int code, String reason) {
    }

    default void onText(String text) {
    }

    default void onWarning(int code, String message) {
    }

    /**
     * Only this callback may throw ApiException, so a listener can turn a bad record into an
     * error. The other callbacks can only take note.
     */
    default void processResult(RequestContext context) throws ApiException {
    }
}
