package JalmeRen;

import java.util.*;

public class Literal extends ExpressionNode {
    public Literal.Value getLiteralValue() throws FunctionException { throw new UnsupportedOperationException(); }
    public String getValue() throws FunctionException { throw new UnsupportedOperationException(); }
    public static class Value {
        public String format(String p0) throws FunctionException { throw new UnsupportedOperationException(); }
    }
}
