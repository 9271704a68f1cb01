package JalmeRen;

/**
 * Callbacks of an HttpServer's listener. HttpServer speaks HTTP/1.1 and hands raw request bytes:
 * it raises onOpen, onData and onError; the parsed-request and HTTP/2 stream callbacks (onRequest,
 * onHeader, onFlags, onFrame, onTrailer, onComplete) are part of the contract but not raised by it.
 */
public interface EventListener {
    /** A stream of the connection ended, with the reason. */
    void onComplete(String connectionId, int streamId, String reason);

    /** Bytes of a request; lastChunk is true when the request is complete. */
    void onData(String connectionId, byte[] data, boolean lastChunk);

    /** The connection failed or was refused, with the reason. */
    void onError(String connectionId, String reason);

    /** The flags of a stream's frame. */
    void onFlags(String connectionId, int streamId, boolean[] flags);

    /** A whole frame: header bytes, header, pseudo-header and trailer fields, and flags. */
    void onFrame(String connectionId, byte[] headerData, String headerFields, String pseudoHeaders, String trailerFields, boolean[] flags);

    /** The header block of a request. */
    void onHeader(String connectionId, int headerSize, String headerOctets);

    /** A client connected. */
    void onOpen(String connectionId);

    /** A parsed request: method, path, connection details, headers and body. */
    void onRequest(String connectionId, String methodName, String resourcePath, int[] connectionInfo, String[] requestHeaderNames, String[] requestHeaderValues, String[] requestBody);

    /** The trailer block of a request. */
    void onTrailer(String connectionId, int headerSize, String headerOctets);
}
