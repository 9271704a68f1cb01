package JalmeRen;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** Writes the files that table functions produce. */
public class FileUtil {
    /** Mode 2: create the file, or replace it. */
    public static final int CREATE = 2;

    /**
     * Writes the text as UTF-8 to the path, creating its folders; with append the text is added to
     * an existing file, otherwise (mode CREATE) the file is replaced.
     */
    public static void writeFile(RequestContext context, String text, String path, int mode, boolean append) throws ApiException {
        try {
            Path file = Path.of(path);
            // A bare file name has no parent, so no folders are created for it.
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            // CREATE with TRUNCATE_EXISTING replaces the file, and CREATE with APPEND adds to it.
            // Either way a missing file is created.
            Files.write(file, text.getBytes(StandardCharsets.UTF_8), append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        } catch (IOException e) {
            // Any I/O failure, including folder creation, is reported as code "500" with the I/O
            // message.
            throw new ApiException("500", e.getMessage());
        }
    }
}
