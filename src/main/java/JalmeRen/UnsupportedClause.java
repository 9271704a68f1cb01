package JalmeRen;

/** A part of the statement that cannot be sent in the request and is left to the returned rows. */
public class UnsupportedClause {
    private final Expression expression;
    private final FilterKind kind;

    /**
     * Both values are stored as given; neither is checked for null.
     */
    public UnsupportedClause(Expression expression, FilterKind kind) throws FunctionException {
        this.expression = expression;
        this.kind = kind;
    }

    public Expression getExpression() {
        return expression;
    }

    public FilterKind getKind() {
        return kind;
    }
}
