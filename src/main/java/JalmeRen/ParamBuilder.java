package JalmeRen;

import java.util.*;

public class ParamBuilder {
    public ParamBuilder() { throw new UnsupportedOperationException(); }
    public void add(String p0, String p1, ParamKind p2) throws FunctionException { throw new UnsupportedOperationException(); }
}
