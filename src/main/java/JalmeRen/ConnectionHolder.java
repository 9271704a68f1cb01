package JalmeRen;

import java.util.LinkedHashMap;
import java.util.Map;

/** The properties of one driver connection, read by name ignoring case, and what they permit. */
public class ConnectionHolder {
    private final Map<String, String> properties;

    public ConnectionHolder(Map<String, String> properties) {
        this.properties = new LinkedHashMap<String, String>(properties);
    }

    /** The property's value, or null when it is not set. */
    public String getProperty(String name) {
        for (Map.Entry<String, String> e : properties.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** The properties as a record, under the names they were given. */
    public ResultRecord toRecord() {
        ResultRecord record = new ResultRecord();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            record.set(e.getKey(), e.getValue());
        }
        return record;
    }

    /** A ReadOnly connection refuses disk access and schema creation; everything else is permitted. */
    public void checkPermission(String permission, String operation) throws ApiException {
        if (TextUtil.toBoolean(getProperty("ReadOnly"), false)
                && (permission.equalsIgnoreCase("diskio") || permission.equalsIgnoreCase("createschema"))) {
            throw ErrorFactory.create("AccessDenied", "The operation '{0}' is not permitted on a read-only connection.", operation);
        }
    }

    /** The connection's Timeout and ProxyServer settings, those that are set. */
    public Map<String, String> getRequestOptions() {
        Map<String, String> options = new LinkedHashMap<String, String>();
        for (String name : new String[] { "Timeout", "ProxyServer" }) {
            if (!TextUtil.isEmpty(getProperty(name))) {
                options.put(name, getProperty(name));
            }
        }
        return options;
    }
}
