package JalmeRen;

/** Sends a request and gives back the whole body of its answer as text. */
public class ResponseReader {
    /** The body text; an HTTP error is thrown as the executor throws it. The executor is closed after. */
    public String read(RequestExecutor executor) throws ApiException {
        // Used here only to gather the chunks as text.
        JsonParser buffer = new JsonParser();
        executor.addListener(new StreamListener() {
            @Override
            public void onChunk(int type, long offset, int length, byte[] chunk) {
                buffer.append(chunk);
            }
        });
        try {
            executor.send();
        } finally {
            // Closed even when send throws, in which case no text is returned.
            executor.close();
        }
        return buffer.getText();
    }
}
