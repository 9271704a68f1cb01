package JalmeRen;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.tree.ImmutableNode;

/**
 * The remoting daemon's INI configuration file, read with commons-configuration2. Section and key
 * names are matched ignoring case; keys keep the order of the file.
 */
public class IniConfig {
    /**
     * Sections keep the file's order; their keys are stored as the file spells them.
     */
    private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();

    public static IniConfig load(String path) throws Exception {
        INIConfiguration ini = new INIConfiguration();
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            ini.read(reader);
        }
        IniConfig config = new IniConfig();
        for (String name : ini.getSections()) {
            // commons-configuration2 lists keys that come before the first section header under a
            // null section name. Those keys are skipped.
            if (name == null) {
                continue;
            }
            Map<String, String> section = new LinkedHashMap<String, String>();
            // Only the direct children of the section's root are read, one per key.
            ImmutableNode root = ini.getSection(name).getNodeModel().getNodeHandler().getRootNode();
            for (ImmutableNode key : root.getChildren()) {
                // A key without a value is stored as "", so getValue returns null only when the
                // section or the key is missing.
                section.put(key.getNodeName(), key.getValue() == null ? "" : String.valueOf(key.getValue()));
            }
            // Sections are stored under the normalized name. A later section that normalizes to
            // the same name replaces the earlier one.
            config.sections.put(TextUtil.normalizeKey(name), section);
        }
        return config;
    }

    public boolean hasSection(String name) throws Exception {
        return sections.containsKey(TextUtil.normalizeKey(name));
    }

    /** The key names of the section; empty when there is no such section. */
    public Vector<String> getKeys(String section) throws Exception {
        Map<String, String> keys = sections.get(TextUtil.normalizeKey(section));
        return keys == null ? new Vector<String>() : new Vector<String>(keys.keySet());
    }

    /** The value of the key in the section, or null when either is missing. */
    public String getValue(String section, String key) throws Exception {
        Map<String, String> keys = sections.get(TextUtil.normalizeKey(section));
        if (keys != null) {
            for (Map.Entry<String, String> entry : keys.entrySet()) {
                // Keys are stored as written, so they are scanned and compared ignoring case. The
                // key is trimmed and must not be null.
                if (entry.getKey().equalsIgnoreCase(key.trim())) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }
}
