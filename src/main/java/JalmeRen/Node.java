package JalmeRen;

import java.util.*;

public interface Node {
    Object clone();
    Iterable<ExpressionNode> getColumns() throws FunctionException;
    int getLimit() throws FunctionException;
    String getName() throws ApiException;
    int getOffset() throws ApiException;
    ExpressionList<OrderByItem> getOrderBy() throws FunctionException;
    BooleanExpression getWhere() throws FunctionException;
}
