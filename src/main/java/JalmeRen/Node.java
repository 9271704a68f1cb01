package JalmeRen;

/**
 * A node of a parsed statement: the select node (table name, columns, WHERE, ORDER BY, LIMIT and
 * OFFSET) that can also be held and deep-copied as a child of a ContainerBase.
 */
public interface Node {
    /**
     * A ContainerBase copies its children through this, so it must copy deeply. Callers cast the
     * Object result.
     */
    Object clone();
    Iterable<ExpressionNode> getColumns() throws FunctionException;
    /** The LIMIT row count, or -1 when there is no LIMIT. */
    int getLimit() throws FunctionException;
    String getName() throws ApiException;
    /** The OFFSET, or 0 when there is none. */
    int getOffset() throws ApiException;
    ExpressionList<OrderByItem> getOrderBy() throws FunctionException;
    BooleanExpression getWhere() throws FunctionException;
}
