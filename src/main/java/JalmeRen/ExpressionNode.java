package JalmeRen;

/**
 * An operand of the expression tree: a column, function call, wildcard, literal, or any other
 * value expression, kept with its name and SQL text.
 */
public class ExpressionNode implements Expression {
    private final String name;
    private final String text;

    /**
     * FunctionCall passes its name as the text too.
     */
    public ExpressionNode(String name, String text) {
        this.name = name;
        this.text = text;
    }

    /** The column or function name (unquoted); for other operands the SQL text. */
    public String getName() throws FunctionException {
        return name;
    }

    /** The text of the node: a function's name as written, otherwise the SQL text. */
    public String getText() throws FunctionException {
        return text;
    }

    /**
     * toString gives the text, so printing a node shows its SQL. FunctionCall overrides this.
     */
    @Override
    public String toString() {
        return text;
    }
}
