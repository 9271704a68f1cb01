package JalmeRen;

import java.util.*;

public class ColumnMetadata {
    public ColumnMetadata(String p0, String p1) { throw new UnsupportedOperationException(); }
    public String getAttribute(String p0) throws FunctionException { throw new UnsupportedOperationException(); }
    public String getName() throws FunctionException { throw new UnsupportedOperationException(); }
}
