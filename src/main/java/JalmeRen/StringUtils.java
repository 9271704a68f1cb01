package JalmeRen;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The analytics layer's text helpers: TextUtil's, plus the parsers that report bad values as
 * ApiException, and the record, path and encoding helpers.
 */
public class StringUtils extends TextUtil {
    public static boolean areEqual(String a, String b, boolean ignoreCase) {
        // With ignoreCase the inherited check decides; otherwise two nulls are equal, and a null
        // never equals a non-null.
        return ignoreCase ? equalsIgnoreCase(a, b) : a == null ? b == null : a.equals(b);
    }

    public static boolean containsText(String s, String part, boolean ignoreCase) {
        return contains(s, part, ignoreCase);
    }

    public static String defaultIfEmpty(String value, String defaultValue) {
        // Whatever isEmpty counts as empty takes the default; any other value is returned as it
        // is.
        return isEmpty(value) ? defaultValue : value;
    }

    public static String valueOrDefault(String value, String defaultValue) {
        return defaultIfEmpty(value, defaultValue);
    }

    public static String trim(String s) {
        // A null stays null instead of failing.
        return s == null ? null : s.trim();
    }

    public static String[] splitText(String s, String separator) {
        return split(s, separator);
    }

    public static String[] splitBy(String s, boolean trim, String separator) {
        String[] parts = split(s, separator);
        // The trim flag sits in the loop condition, so without it nothing is touched; a null
        // result from split is returned as it is.
        for (int i = 0; trim && parts != null && i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    public static String[] splitValues(String s, boolean trim, String separator) {
        return splitList(s, trim, separator);
    }

    /**
     * Splits "a=1&b=2" style text: pairs at separators[0], each pair at the first separators[1]
     * (maxSplits 1 keeps later separators in the value). Names and values are added in order;
     * a pair without a value gets "". With trim, blanks around names and values are dropped.
     */
    public static void splitPairs(String text, Vector names, Vector values, int maxSplits, String[] separators, boolean trim) throws ApiException {
        // Checked first, because both separators are indexed below.
        if (separators == null || separators.length < 2) {
            throw new ApiException("500", "Two separators are needed to split pairs.");
        }
        for (String pair : splitList(text, false, separators[0])) {
            // The separator is quoted, so characters such as | or . are taken literally, not as
            // regex. Example: "a=1=2" with maxSplits 1 gives name a and value "1=2".
            String[] parts = pair.split(java.util.regex.Pattern.quote(separators[1]), maxSplits + 1);
            names.add(trim ? parts[0].trim() : parts[0]);
            String value = parts.length > 1 ? parts[1] : "";
            values.add(trim ? value.trim() : value);
        }
    }

    public static String[] toArray(List<String> list) {
        return list.toArray(new String[0]);
    }

    public static String[] keys(Hashtable table) {
        List<String> result = new ArrayList<String>();
        for (Object k : table.keySet()) {
            result.add(String.valueOf(k));
        }
        // Each key becomes its String.valueOf text, in the order the table iterates, which
        // Hashtable does not fix.
        return result.toArray(new String[0]);
    }

    public static String[] getKeys(Hashtable table) {
        return keys(table);
    }

    public static int toInt(String s) throws ApiException {
        try {
            // Blanks around the number are allowed. Null, empty, non-numeric or out-of-range text
            // all fail with the same message.
            return Integer.parseInt(s.trim());
        } catch (Exception ex) {
            throw new ApiException("500", "'" + s + "' is not a valid integer.");
        }
    }

    /** An integer setting; empty gives the default, anything else that is not a number fails. */
    public static int toInt(String s, int defaultValue) throws ApiException {
        // Unlike toIntOrDefault, text that is present but not a number is an error, not the
        // default.
        return isEmpty(s) ? defaultValue : toInt(s);
    }

    /** An integer, or the default when the text is empty or not a number. */
    public static int toIntOrDefault(String s, int defaultValue) {
        try {
            // Null gets the default too, since its NullPointerException is caught with the rest.
            return Integer.parseInt(s.trim());
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public static int parseInt(String s, int defaultValue) {
        return toIntOrDefault(s, defaultValue);
    }

    /** Reformats a date (any form DateValue reads) with the pattern. */
    public static String formatDate(String date, String pattern) throws ApiException {
        return DateValue.parse(date).format(pattern);
    }

    /** The error's full text: its status and, for a server error, the body that came with it. */
    public static String getErrorText(ApiException e) {
        return e.getStatusText();
    }

    public static String getMessage(ApiException e) {
        return e.getMessage();
    }

    /** Copies every value of one record into another; with append the values are added, else it holds just those. */
    public static void copyRecord(ResultRecord from, ResultRecord to, boolean append) {
        if (!append) {
            // Without append the target is emptied first, so only the source's values remain.
            to.remove("*");
        }
        for (String name : from.getNames("*")) {
            // Every value of a name is copied, in order, not only the first.
            for (int i = 0; i < from.getCount(name); i++) {
                to.add(name, from.getValueAt(name, i));
            }
        }
    }

    public static String combinePath(String folder, String name) {
        // A null folder gives the name alone; otherwise the platform separator joins them.
        return new File(folder, name).getPath();
    }

    public static String replaceText(String s, String target, String replacement) {
        return replace(s, target, replacement);
    }

    public static String escapeXml(String s) {
        // & is replaced first; done later, it would escape the & of each entity just added.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    public static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static String decode(byte[] bytes, String charset) throws Exception {
        // A null charset means UTF-8; an unknown charset name fails with the charset's exception.
        return new String(bytes, charset == null ? "UTF-8" : charset);
    }

    /** File contents as they travel in a result column: Base64 of the UTF-8 text. */
    public static String encodeFileData(String text) {
        // Example: "hi" becomes "aGk=".
        return Base64.getEncoder().encodeToString(toBytes(text));
    }

    public static String urlDecode(String s) throws ApiException {
        try {
            // Plus signs become spaces. A malformed percent escape throws
            // IllegalArgumentException, reported here as an ApiException.
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            throw new ApiException("500", "'" + s + "' is not valid URL encoded text.");
        }
    }

    /** Turns XML character references and entities back into their characters. */
    public static String unescape(String s) {
        // &amp; goes last, so "&amp;lt;" becomes "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /** Ends a table function's output: its columns are cleared. */
    public static void releaseConnection(RequestContext.Output output, Object connection, boolean close) {
        output.getColumns().clear();
    }
}
