package JalmeRen;

import java.util.*;

/** The select node QueryHolder.parse builds: table name, select list, WHERE, ORDER BY, LIMIT and OFFSET. */
public class SelectNode implements SelectQuery {
    private final String name;
    private final List<ExpressionNode> columns;
    private final BooleanExpression where;
    private final List<OrderByItem> orderBy;
    private final int limit;
    private final int offset;

    /** limit is -1 when there is no LIMIT; the expressions are immutable, the lists are copied. */
    public SelectNode(String name, List<ExpressionNode> columns, BooleanExpression where, List<OrderByItem> orderBy, int limit, int offset) {
        this.name = name;
        // Copies, so later changes to the caller's lists do not reach the node.
        this.columns = new ArrayList<>(columns);
        this.where = where;
        this.orderBy = new ArrayList<>(orderBy);
        this.limit = limit;
        this.offset = offset;
    }

    /** A copy with its own lists; the immutable expressions are shared. */
    @Override
    public Object clone() {
        // The constructor copies these lists again, so the clone and the original never share a
        // list.
        return new SelectNode(name, columns, where, orderBy, limit, offset);
    }

    public List<ExpressionNode> getColumns() {
        // A read-only view; changing it throws UnsupportedOperationException.
        return Collections.unmodifiableList(columns);
    }

    public int getLimit() {
        return limit;
    }

    public String getName() {
        return name;
    }

    public int getOffset() {
        return offset;
    }

    public ExpressionList<OrderByItem> getOrderBy() {
        return new ExpressionList<>(orderBy);
    }

    public BooleanExpression getWhere() {
        return where;
    }
}
