package JalmeRen;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** One element of a table script: its name as written, its attributes, its children and where it stands. */
public class ParseNode {
    public String name;
    /**
     * A Hashtable refuses null keys and values, so no attribute name or value can be null.
     */
    public Hashtable<String, String> attributes = new Hashtable<String, String>();
    public List<ParseNode> children = new ArrayList<ParseNode>();
    public Object position;

    public ParseNode(String name, Object position) {
        this.name = name;
        this.position = position;
    }

    /** The attribute's value, or null. */
    public String getAttribute(String attribute) {
        // Lookup is case-sensitive, matching the attribute name exactly as written.
        return attributes.get(attribute);
    }
}
