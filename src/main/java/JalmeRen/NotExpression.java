/*
 * Holds the single operand of a NOT in a parsed condition, set once and returned unchanged.
 */
package JalmeRen;

/** NOT over a condition. */
public class NotExpression implements BooleanExpression {
    private final Expression operand;

    public NotExpression(Expression operand) {
        this.operand = operand;
    }

    public Expression getOperand() throws FunctionException {
        return operand;
    }
}
