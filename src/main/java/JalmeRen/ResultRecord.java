package JalmeRen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A record of named values; a name may hold several values. Names are case-insensitive. A record
 * may have a parent: a name it does not hold itself is read from the parent, so a request's
 * record sees the inputs it was made from.
 */
public class ResultRecord {
    /**
     * Keyed by the lower-case name. names keeps the spelling first added, and both maps keep
     * insertion order.
     */
    private final Map<String, String> names = new LinkedHashMap<String, String>();
    private final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
    private final ResultRecord parent;

    public ResultRecord() {
        this(null);
    }

    public ResultRecord(ResultRecord parent) {
        this.parent = parent;
    }

    private List<String> find(String name) {
        if (name == null) {
            return null;
        }
        // A name the record holds hides the parent's values for it; they are never merged.
        List<String> own = values.get(name.toLowerCase());
        if (own == null && parent != null) {
            return parent.find(name);
        }
        return own;
    }

    public String get(String name) {
        return getValue(name);
    }

    /** The first value of the name, or null. */
    public String getValue(String name) {
        List<String> list = find(name);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public String getValueAt(String name, int index) {
        List<String> list = find(name);
        return list == null || index < 0 || index >= list.size() ? null : list.get(index);
    }

    public int getCount(String name) {
        List<String> list = find(name);
        return list == null ? 0 : list.size();
    }

    /** The names this record holds itself that match the pattern, where '*' stands for any text. */
    public String[] getNames(String pattern) {
        // "metric*" becomes \Qmetric\E.*\Q\E: other regex characters match literally. It is
        // matched against lower-case keys, and the parent's names are not included.
        String regex = "\\Q" + pattern.toLowerCase().replace("*", "\\E.*\\Q") + "\\E";
        List<String> result = new ArrayList<String>();
        for (Map.Entry<String, String> e : names.entrySet()) {
            if (e.getKey().matches(regex)) {
                result.add(e.getValue());
            }
        }
        return result.toArray(new String[0]);
    }

    /** Replaces the values of the name with one value; a null value removes the name. */
    public void set(String name, String value) {
        // Only this record's own values go. With a null value the parent's value for the name
        // shows through again.
        remove(name);
        if (value != null) {
            add(name, value);
        }
    }

    /** Appends a value to the name. */
    public void add(String name, String value) {
        String key = name.toLowerCase();
        // The first spelling is kept: add("Name") then add("NAME") reports "Name".
        names.putIfAbsent(key, name);
        values.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
    }

    /** Sets the value at the index, filling the positions before it with empty values. */
    public void setAt(String name, String value, int index) {
        String key = name.toLowerCase();
        names.putIfAbsent(key, name);
        List<String> list = values.computeIfAbsent(key, k -> new ArrayList<String>());
        // setAt("a", "x", 2) on an empty name gives ["", "", "x"]. A negative index throws from
        // List.set.
        while (list.size() <= index) {
            list.add("");
        }
        list.set(index, value);
    }

    /** Removes the name from this record; "*" removes every name. */
    public void remove(String name) {
        // "*" clears only this record; the parent still answers.
        if ("*".equals(name)) {
            names.clear();
            values.clear();
        } else if (name != null) {
            names.remove(name.toLowerCase());
            values.remove(name.toLowerCase());
        }
    }
}
