package JalmeRen;

import java.util.*;

public class LogicalExpression implements BooleanExpression {
    public Expression getLeft() throws FunctionException { throw new UnsupportedOperationException(); }
    public LogicalOperator getOperator() throws FunctionException { throw new UnsupportedOperationException(); }
    public Expression getRight() throws FunctionException { throw new UnsupportedOperationException(); }
}
