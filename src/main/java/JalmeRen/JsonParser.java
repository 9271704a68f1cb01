package JalmeRen;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Collects the chunks of a JSON answer as they arrive; getText gives the text received so far. */
public class JsonParser {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void append(byte[] chunk) {
        // Chunks stay as bytes and are decoded only in getText. A UTF-8 character split across two
        // chunks therefore still decodes whole.
        bytes.write(chunk, 0, chunk.length);
    }

    /** The UTF-8 text of every chunk appended so far. */
    public String getText() {
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
