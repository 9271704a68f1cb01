package JalmeRen;

import java.util.*;

/**
 * One column of a table: its name, its SQL type name ("string", "int", "date", "double",
 * "decimal", "datetime", ...) and its attributes ("other:dimension", "IsPseudoColumn", ...),
 * whose names are looked up ignoring case.
 */
public class ColumnMetadata {
    final String name;
    private final String type;
    private final Map<String, String> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public ColumnMetadata(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /** The attribute's value, or null when it is not set. */
    public String getAttribute(String name) throws FunctionException {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getName() throws FunctionException {
        return name;
    }

    public String getType() {
        return type;
    }
}
