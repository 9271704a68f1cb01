package JalmeRen;

import java.util.*;

public class OrderByItem {
    public SortDirection getDirection() throws FunctionException { throw new UnsupportedOperationException(); }
    public Expression getExpression() throws FunctionException { throw new UnsupportedOperationException(); }
}
