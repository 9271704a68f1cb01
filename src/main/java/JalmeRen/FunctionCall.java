package JalmeRen;

import java.util.*;

public class FunctionCall extends ExpressionNode {
    public ExpressionList<Expression> getArguments() throws FunctionException { throw new UnsupportedOperationException(); }
}
