package JalmeRen;

import java.util.*;

/** One side of a converted comparison: the column (name and metadata) or the constant (text and, for IN, the values). */
public class FilterValue {
    public ColumnMetadata column;
    public String name;
    /**
     * Starts empty; convert replaces it with the constant's values.
     */
    public List<String> values = new ArrayList<>();

    public FilterValue() throws FunctionException {
    }
}
