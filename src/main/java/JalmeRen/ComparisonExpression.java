package JalmeRen;

import java.util.*;

public class ComparisonExpression implements BooleanExpression {
    public Expression getLeft() throws FunctionException { throw new UnsupportedOperationException(); }
    public Operator getOperator() throws FunctionException { throw new UnsupportedOperationException(); }
    public String getOperatorName() throws FunctionException { throw new UnsupportedOperationException(); }
    public String getOperatorSymbol() throws FunctionException { throw new UnsupportedOperationException(); }
    public Expression getRight() throws FunctionException { throw new UnsupportedOperationException(); }
}
