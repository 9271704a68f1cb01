package JalmeRen;

import java.util.*;

public class FilterValue {
    public FilterValue() throws FunctionException { throw new UnsupportedOperationException(); }
    public ColumnMetadata column;
    public String name;
    public List<String> values;
}
