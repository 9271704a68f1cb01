package JalmeRen;

import java.util.*;

public class FilterEntry {
    public FilterEntry(String p0, String p1, Operator p2, ColumnMetadata p3) { throw new UnsupportedOperationException(); }
    public String getValue() { throw new UnsupportedOperationException(); }
    public void setValue(String p0) { throw new UnsupportedOperationException(); }
}
