package JalmeRen;

import java.util.*;

public class ExpressionNode implements Expression {
    public String getName() throws FunctionException { throw new UnsupportedOperationException(); }
    public String getText() throws FunctionException { throw new UnsupportedOperationException(); }
}
