package JalmeRen;

import java.util.*;

public class UnsupportedClause {
    public UnsupportedClause(Expression p0, FilterKind p1) throws FunctionException { throw new UnsupportedOperationException(); }
}
