package JalmeRen;

import java.util.*;

public class NotExpression implements BooleanExpression {
    public Expression getOperand() throws FunctionException { throw new UnsupportedOperationException(); }
}
