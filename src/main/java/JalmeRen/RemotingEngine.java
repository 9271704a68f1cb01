package JalmeRen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A remoting engine's settings, read back by name (case-insensitive) with queryConfig, and its
 * notifications to its callback. While initializing is set the engine is being configured and
 * notifies nothing.
 */
public class RemotingEngine implements EngineOptions {
    /** queryConfig's error code for a setting name the engine does not have. */
    public static final int UNKNOWN_SETTING = 201;

    public boolean initializing;
    private final RemotingCallback callback;
    /**
     * Case-insensitive, so "charset" and "Charset" name one setting. Values are kept as strings
     * such as "true" or "42".
     */
    private final Map<String, String> settings = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final List<String> references = new ArrayList<String>();

    /** owner is the object the engine works for, usually the callback itself. */
    public RemotingEngine(RemotingCallback callback, Object owner) {
        this.callback = callback;
    }

    public String queryConfig(String name) {
        String value = settings.get(name);
        // Throws CodecException with UNKNOWN_SETTING both for a setting never set and for one set
        // to null, since the map stores null values.
        if (value == null) {
            throw new CodecException(UNKNOWN_SETTING, "Unknown configuration setting: " + name);
        }
        return value;
    }

    public void addReference(int reference) {
        // Each call appends, duplicates included, and rewrites the setting as the whole list: 3
        // then 7 gives "3,7".
        references.add(String.valueOf(reference));
        settings.put("References", String.join(",", references));
    }

    /** Sets the endpoint name and, unless initializing, reports it to the callback. */
    public void notifyEndpointName(String name) {
        // The name is stored even while initializing, so queryConfig sees it; only the callback is
        // held back.
        settings.put("EndpointName", name);
        if (!initializing) {
            callback.notifyNames(new String[] { name }, new boolean[] { true });
        }
    }

    public void setBatchJoinsBool(boolean batchJoins) {
        settings.put("BatchJoins", String.valueOf(batchJoins));
    }

    public void setCharsetStr(String charset) {
        settings.put("Charset", charset);
    }

    public void setPoolEnabledBool(boolean poolEnabled) {
        settings.put("PoolEnabled", String.valueOf(poolEnabled));
    }

    public void setProtocolNameStr(String name) {
        settings.put("ProtocolName", name);
    }

    public void setResultLengthLong(long length) {
        settings.put("ResultLength", String.valueOf(length));
    }

    public void setTemplateStr(String template) {
        settings.put("Template", template);
    }

    /** useBase64 is a flag as an int: 0 is off. */
    public void setUseBase64Bool(int useBase64) {
        // Any non-zero value, negative included, stores "true".
        settings.put("UseBase64", String.valueOf(useBase64 != 0));
    }

    @Override
    public void setMultithreadsBool(boolean multithreads) {
        settings.put("Multithreads", String.valueOf(multithreads));
    }

    @Override
    public void setSocksProtocolNameStr(String name) {
        settings.put("SocksProtocolName", name);
    }
}
