package JalmeRen;

/** One ORDER BY item: the sort expression and its direction. */
public class OrderByItem {
    private final Expression expression;
    private final SortDirection direction;

    /**
     * Both parts are stored as given; a null direction is not defaulted.
     */
    public OrderByItem(Expression expression, SortDirection direction) {
        this.expression = expression;
        this.direction = direction;
    }

    public SortDirection getDirection() throws FunctionException {
        return direction;
    }

    public Expression getExpression() throws FunctionException {
        return expression;
    }
}
