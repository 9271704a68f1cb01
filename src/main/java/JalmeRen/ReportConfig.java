package JalmeRen;

import java.util.*;

/** The settings of a table (service, operation, "other:newreportview", ...), looked up by name ignoring case. */
public class ReportConfig {
    /**
     * Case-insensitive keys make "Service" and "service" one setting; the last value set wins.
     */
    private final Map<String, String> settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public ReportConfig() {
    }

    public void set(String name, String value) {
        settings.put(name, value);
    }

    /** The setting's value, or null when it is not set. */
    public String getAttribute(String name) throws ApiException {
        return getSetting(name);
    }

    /** Same as getAttribute. */
    public String getSetting(String name) throws FunctionException {
        return settings.get(name);
    }
}
