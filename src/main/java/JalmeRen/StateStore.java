package JalmeRen;

import java.util.Hashtable;

/** Values that the steps of one table script run share by name. */
public class StateStore {
    /**
     * Hashtable takes no null values, so put turns a null value into a removal; a null name fails.
     */
    private final Hashtable<String, Object> values = new Hashtable<String, Object>();

    public Object get(String name) throws ApiException {
        return values.get(name);
    }

    /** Stores the value under the name; a null value removes it. */
    public void put(String name, Object value) throws ApiException {
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }
}
