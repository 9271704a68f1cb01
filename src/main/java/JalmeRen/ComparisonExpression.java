package JalmeRen;

/**
 * A comparison of two operands. CONTAINS(column, 'x') and "column IS NULL" are comparisons whose
 * left side is a function call of (column, literal) and whose right side is that literal; an IN
 * list is an ExpressionList on the right.
 */
public class ComparisonExpression implements BooleanExpression {
    private final Expression left;
    private final Operator operator;
    private final Expression right;

    public ComparisonExpression(Expression left, Operator operator, Expression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Expression getLeft() throws FunctionException {
        return left;
    }

    public Operator getOperator() throws FunctionException {
        return operator;
    }

    /**
     * The name the comparison is made on: the function's name for CONTAINS(..) and IS, otherwise
     * the compared column's name; the operator symbol when no side names one.
     */
    public String getOperatorName() throws FunctionException {
        if (left instanceof ExpressionNode && !(left instanceof Literal)) {
            return ((ExpressionNode) left).getName();
        }
        if (right instanceof ColumnRef) {
            return ((ColumnRef) right).getName();
        }
        return operator.getSymbol();
    }

    /** The compared column: the left side, or the first argument of CONTAINS(..) and IS; null when it is none. */
    public ColumnRef getColumn() throws FunctionException {
        Expression side = left instanceof FunctionCall && ((FunctionCall) left).getArguments().size() > 0 ? ((FunctionCall) left).getArguments().get(0) : left;
        return side instanceof ColumnRef ? (ColumnRef) side : null;
    }

    public String getOperatorSymbol() throws FunctionException {
        return operator.getSymbol();
    }

    public Expression getRight() throws FunctionException {
        return right;
    }
}
