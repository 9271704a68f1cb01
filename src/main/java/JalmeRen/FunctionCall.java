package JalmeRen;

/** A call of a SQL function: its name and arguments. getText() gives the name as written. */
public class FunctionCall extends ExpressionNode {
    private final ExpressionList<Expression> arguments;
    private final String sql;

    public FunctionCall(String name, ExpressionList<Expression> arguments, String sql) {
        // The name serves as both name and text, so getText gives the name as written.
        super(name, name);
        this.arguments = arguments;
        this.sql = sql;
    }

    public ExpressionList<Expression> getArguments() throws FunctionException {
        return arguments;
    }

    @Override
    public String toString() {
        // The whole call's SQL, not just the name the node text holds.
        return sql;
    }
}
