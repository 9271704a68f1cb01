package JalmeRen;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts a connection string given to the remoting daemon into the driver's form: without a
 * "jdbc:googleanalytics:" start, one Name=Value pair per ';', blanks around names and values and
 * empty pairs dropped. A quoted value keeps its ';' and its quotes.
 */
public class ConnectionStringFormatter {
    private static final String URL_START = "jdbc:googleanalytics:";

    public static String format(String connectionString) throws Exception {
        String text = connectionString == null ? "" : connectionString.trim();
        if (TextUtil.startsWith(text, URL_START, true)) {
            text = text.substring(URL_START.length());
        }
        List<String> pairs = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        char quote = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ';';
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == ';') {
                addPair(pairs, part.toString());
                part.setLength(0);
                continue;
            }
            part.append(c);
        }
        return String.join(";", pairs);
    }

    private static void addPair(List<String> pairs, String part) throws ApiException {
        if (part.trim().isEmpty()) {
            return;
        }
        int eq = part.indexOf('=');
        if (eq <= 0 || part.substring(0, eq).trim().isEmpty()) {
            throw new ApiException("", "The connection string part '" + part.trim() + "' is not of the form Name=Value.");
        }
        pairs.add(part.substring(0, eq).trim() + "=" + part.substring(eq + 1).trim());
    }
}
