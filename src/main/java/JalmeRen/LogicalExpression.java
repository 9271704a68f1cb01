/*
 * Holds one AND or OR node of a parsed WHERE condition: the two operand expressions and the
 * operator are fixed at construction and the getters return them unchanged.
 */
package JalmeRen;

/** Two conditions joined by AND or OR. */
public class LogicalExpression implements BooleanExpression {
    private final Expression left;
    private final LogicalOperator operator;
    private final Expression right;

    public LogicalExpression(Expression left, LogicalOperator operator, Expression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Expression getLeft() throws FunctionException {
        return left;
    }

    public LogicalOperator getOperator() throws FunctionException {
        return operator;
    }

    public Expression getRight() throws FunctionException {
        return right;
    }
}
