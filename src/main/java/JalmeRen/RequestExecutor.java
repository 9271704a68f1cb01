/*
 * Sends one HTTP exchange and keeps its HttpURLConnection in a field, so the caller adds
 * listeners, calls send or post, and then close. The listeners get their callbacks in this order:
 * onHttpStatus, onHeader, onChunk. Each send replaces the connection field, so close disconnects
 * only the latest one.
 */
package JalmeRen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Sends an HttpRequest and streams the answer to its listeners: the status, each header, then the
 * body in chunks (type 1). A status of 400 or more ends, after its body has been streamed, in an
 * ApiException whose status text is like "401 Unauthorized."; a 5xx in a ServerResponseException
 * whose text also holds the body.
 */
public class RequestExecutor {
    private final HttpRequest request;
    private final List<StreamListener> listeners = new ArrayList<StreamListener>();
    private String body;
    /**
     * Open from execute until close; null before the first send and after close.
     */
    private HttpURLConnection connection;

    public RequestExecutor(HttpRequest request) {
        this.request = request;
    }

    public void addListener(StreamListener listener) {
        listeners.add(listener);
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** Sends with the request's method; a body set before goes along unless the method is GET. */
    public void send() throws ApiException {
        execute(request.getMethod());
    }

    /** Sends the body with POST. */
    public void post() throws ApiException {
        execute("POST");
    }

    /** Closes the connection of the last request. */
    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private void execute(String method) throws ApiException {
        String url = request.getUrl();
        try {
            connection = (HttpURLConnection) URI.create(url).toURL().openConnection(request.getProxy());
            // The same timeout covers connecting and each read; HttpURLConnection treats 0 as no
            // limit.
            connection.setConnectTimeout(request.getTimeout());
            connection.setReadTimeout(request.getTimeout());
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // setDoOutput has to come before getOutputStream, and the stream is closed before
            // getResponseCode reads the answer.
            if (!StringUtils.isEmpty(body) && !method.equals("GET")) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(StringUtils.toBytes(body));
                }
            }
            int code = connection.getResponseCode();
            String reason = StringUtils.defaultIfEmpty(connection.getResponseMessage(), "");
            for (StreamListener listener : listeners) {
                // Header field 0 is the raw status line, such as "HTTP/1.1 200 OK".
                listener.onHttpStatus(connection.getHeaderField(0), code, reason);
            }
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The null key holds the status line, which onHttpStatus already got, so it is
                // skipped; a header with several values gives one onHeader call per value.
                for (int i = 0; header.getKey() != null && i < header.getValue().size(); i++) {
                    for (StreamListener listener : listeners) {
                        listener.onHeader(header.getKey(), header.getValue().get(i));
                    }
                }
            }
            ByteArrayOutputStream errorBody = new ByteArrayOutputStream();
            // For 4xx and 5xx the body is on the error stream, which is null when there is none;
            // then no chunks are sent.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    long offset = 0;
                    // Offset is the chunk's position in the body: a 20000-byte body read 8192
                    // bytes at a time gives offsets 0, 8192 and 16384.
                    for (int n; (n = stream.read(buffer)) > 0; offset += n) {
                        byte[] chunk = Arrays.copyOf(buffer, n);
                        for (StreamListener listener : listeners) {
                            listener.onChunk(1, offset, n, chunk);
                        }
                        // Only 5xx bodies are collected for the exception text; a 4xx body reaches
                        // the listeners alone.
                        if (code >= 500) {
                            errorBody.write(chunk, 0, n);
                        }
                    }
                }
            }
            String status = (code + " " + reason).trim() + ".";
            if (code >= 500) {
                // This is tested before the 4xx case, so a 5xx never becomes a plain ApiException;
                // the body is decoded as UTF-8.
                throw new ServerResponseException(String.valueOf(code), status + " " + errorBody.toString(StandardCharsets.UTF_8));
            }
            if (code >= 400) {
                throw new ApiException(String.valueOf(code), status);
            }
        } catch (IOException ex) {
            throw new ApiException(ex.getClass().getSimpleName(), "The request to " + url + " failed: " + TextUtil.describe(ex));
        }
    }
}
