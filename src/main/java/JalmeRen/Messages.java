package JalmeRen;

import java.text.MessageFormat;

/** The remoting daemon's message texts, formatted MessageFormat style ("{0}"). */
public class Messages {
    /** The text of a message; the daemon's messages are in English only. */
    public static String get(String text) throws ApiException {
        return text;
    }

    /** Fills the {n} places of the text; apostrophes stay as they are. */
    public static String format(String text, Object[] args) throws Exception {
        // MessageFormat treats a single quote as the start of quoted text, so apostrophes are
        // doubled first. Without that, "can't open {0}" would leave {0} unfilled. With no args the
        // text is returned untouched.
        return args == null || args.length == 0 ? text : MessageFormat.format(text.replace("'", "''"), args);
    }

    public static ApiException createException(String code, String text, Object[] args) throws Exception {
        return new ApiException(code, format(text, args));
    }
}
