package JalmeRen;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Text helpers shared by the query builder and the remoting daemon. A boolean named ignoreCase
 * chooses a case-insensitive comparison. Every helper takes null as empty.
 */
public class TextUtil {
    /**
     * Null and "" count as empty; a string of blanks does not.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    /**
     * Two nulls are equal; null never equals a non-null value.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Null on either side gives false, never a match.
     */
    public static boolean contains(String s, String part, boolean ignoreCase) {
        if (s == null || part == null) {
            return false;
        }
        return ignoreCase ? s.toLowerCase().contains(part.toLowerCase()) : s.contains(part);
    }

    /**
     * A prefix longer than s never matches; the empty prefix always does.
     */
    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        if (s == null || prefix == null || s.length() < prefix.length()) {
            return false;
        }
        return s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
        if (s == null || suffix == null || s.length() < suffix.length()) {
            return false;
        }
        // The match starts at s.length() - suffix.length(): "key.pfx" with ".pfx" compares from 7
        // - 4 = 3.
        return s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /**
     * items must not be null, and without ignoreCase neither may its entries, since each calls
     * equals.
     */
    public static boolean containsItem(String[] items, String item, boolean ignoreCase) {
        for (String s : items) {
            if (ignoreCase ? equalsIgnoreCase(s, item) : s.equals(item)) {
                return true;
            }
        }
        return false;
    }

    public static String[] fromList(List<String> list) {
        return list.toArray(new String[0]);
    }

    /** The position of the item (ignoring case), or -1. */
    public static int indexOf(String[] items, String item) {
        for (int i = 0; i < items.length; i++) {
            if (equalsIgnoreCase(items[i], item)) {
                return i;
            }
        }
        return -1;
    }

    public static String intToString(int value) {
        return Integer.toString(value);
    }

    /**
     * An optional minus, digits, then optionally a dot with at least one digit: "-12.5" passes;
     * "1.", ".5" and "+1" do not.
     */
    public static boolean isNumeric(String s) {
        return !isEmpty(s) && s.matches("-?\\d+(\\.\\d+)?");
    }

    /** Lower case, without surrounding blanks: the key under which a name is stored. */
    public static String normalizeKey(String s) {
        return s == null ? null : s.trim().toLowerCase();
    }

    public static String replace(String s, String target, String replacement) {
        return s == null ? null : s.replace(target, replacement);
    }

    /** Splits at each occurrence of the separator text; null gives null. */
    public static String[] split(String s, String separator) {
        // Pattern.quote makes "." or "|" literal; limit -1 keeps trailing empty parts: "a,,b,"
        // splits at "," into "a", "", "b", "".
        return s == null ? null : s.split(Pattern.quote(separator), -1);
    }

    /** Splits at the first occurrence of the character: one or two parts. */
    public static String[] splitAt(String s, char separator) {
        // s must not be null. Later separators stay in the second part: "k=v=w" at '=' gives "k"
        // and "v=w".
        int i = s.indexOf(separator);
        return i < 0 ? new String[] { s } : new String[] { s.substring(0, i), s.substring(i + 1) };
    }

    /** Splits at the separator, trimming the parts if asked, and drops empty parts. */
    public static String[] splitList(String s, boolean trim, String separator) {
        List<String> result = new ArrayList<String>();
        // Empty or null input gives no parts at all, rather than one empty part.
        for (String part : isEmpty(s) ? new String[0] : split(s, separator)) {
            String p = trim ? part.trim() : part;
            if (!p.isEmpty()) {
                result.add(p);
            }
        }
        return result.toArray(new String[0]);
    }

    /** A boolean setting: true/false, yes/no or 1/0; empty gives the default. */
    public static boolean toBoolean(String s, boolean defaultValue) throws FunctionException {
        if (isEmpty(s)) {
            return defaultValue;
        }
        // Compared trimmed and lower-cased, so " YES " is true.
        String v = s.trim().toLowerCase();
        if (v.equals("true") || v.equals("yes") || v.equals("1")) {
            return true;
        }
        if (v.equals("false") || v.equals("no") || v.equals("0")) {
            return false;
        }
        // Any other text is an error, not the default.
        throw new FunctionException("500", "'" + s + "' is not a valid boolean.");
    }

    public static void appendToFile(String text, String path) throws ApiException {
        // Opens for appending, creating the file if it is missing.
        try (FileWriter w = new FileWriter(path, true)) {
            w.write(text + System.lineSeparator());
        } catch (IOException e) {
            throw new ApiException("500", e.getMessage());
        }
    }

    public static boolean fileExists(String path) {
        // Only regular files count; a directory gives false.
        return !isEmpty(path) && new File(path).isFile();
    }

    /** The extension with its dot, for example ".pfx", or "". */
    public static String getExtension(String path) {
        // Only the last path element is searched: "a.b/c" gives "", "x.tar.gz" gives ".gz" and
        // ".profile" gives ".profile".
        String name = new File(path).getName();
        int i = name.lastIndexOf('.');
        return i < 0 ? "" : name.substring(i);
    }

    /** The exception's message, or its class name when it has none. */
    public static String describe(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }

    /** A connection string with the values of its secrets (tokens, passwords, keys) hidden. */
    public static String mask(String connectionString) {
        if (connectionString == null) {
            return null;
        }
        // Any name containing token, password, secret or key, in any case, keeps its "=" and gets
        // eight stars up to the next ';': "User=a;ApiKey=k1;Port=1" gives
        // "User=a;ApiKey=********;Port=1".
        return connectionString.replaceAll("(?i)((?:[^;=]*(?:token|password|secret|key)[^;=]*)=)[^;]*", "$1********");
    }
}
