/*
 * Parses SQL text with JSqlParser, with square-bracket quoting turned on, and sorts the result
 * into one of three statement kinds. For a plain SELECT it builds a SelectNode from the single
 * table, the select items, the WHERE tree, ORDER BY, LIMIT and OFFSET. For an EXEC it collects the
 * named literal parameters. toCondition walks the boolean structure of a WHERE and passes each
 * leaf value to toOperand, which recurses into lists through toList. Every rejected input surfaces
 * as a FunctionException with code "500", and the fields are set once by parse.
 */
package JalmeRen;

import java.util.*;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BooleanValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.VariableAssignment;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.MultiPartName;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * A parsed SQL statement: a SELECT over one table (turned into a SelectNode and the project's
 * expression tree), or a stored procedure call "EXEC[UTE] Name Param='value', ...". Parsing is
 * done by JSqlParser; [brackets], "quotes" and `backticks` quote names.
 */
public class QueryHolder {
    private final String sql;
    private final StatementType type;
    /**
     * Null unless the statement is a SELECT; procedureName and parameters below are null unless it
     * is an EXEC.
     */
    private final SelectNode select;
    private final String procedureName;
    private final Map<String, String> parameters;

    private QueryHolder(String sql, StatementType type, SelectNode select, String procedureName, Map<String, String> parameters) {
        this.sql = sql;
        this.type = type;
        this.select = select;
        this.procedureName = procedureName;
        this.parameters = parameters;
    }

    public static QueryHolder parse(String sql) throws FunctionException {
        Statement statement;
        try {
            // Square-bracket quotation makes [My Column] parse as a quoted name instead of an
            // array access.
            statement = CCJSqlParserUtil.parse(sql, parser -> parser.withSquareBracketQuotation(true));
        } catch (JSQLParserException ex) {
            // The cause's message is preferred over the wrapper's; String.valueOf turns a missing
            // message into "null" rather than failing.
            String reason = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
            // Only the first line of the message is kept, and any leading run of exception class
            // prefixes is stripped, so "x.y.ParseException: Encountered ..." becomes "Encountered
            // ...".
            throw new FunctionException("500", "Malformed SQL statement: "
                + String.valueOf(reason).split("\n")[0].replaceFirst("^([\\w.$]+Exception: )+", ""));
        }
        // Statement kinds other than PlainSelect and Execute, including INSERT, UPDATE and set
        // operations such as UNION, become OTHER with no select node.
        if (statement instanceof PlainSelect) {
            return new QueryHolder(sql, StatementType.SELECT, toSelect((PlainSelect) statement), null, null);
        }
        if (statement instanceof Execute) {
            Execute exec = (Execute) statement;
            return new QueryHolder(sql, StatementType.EXEC, null, MultiPartName.unquote(exec.getName()), toParameters(exec));
        }
        return new QueryHolder(sql, StatementType.OTHER, null, null, null);
    }

    public QueryHolder.Query getQuery() throws ApiException {
        // A negative limit, which toSelect uses for a missing or non-literal LIMIT, becomes 0, as
        // does a non-SELECT: LIMIT 50 gives 50 and no LIMIT gives 0.
        return new Query(select == null || select.getLimit() < 0 ? 0 : select.getLimit());
    }

    /** The select node; null unless the statement is a SELECT. */
    public Node getSelect() throws FunctionException {
        return select;
    }

    /** The node of the table read: the select node. */
    public Node getSource() throws ApiException {
        return select;
    }

    public String getSql() throws ApiException {
        return sql;
    }

    public StatementType getType() throws ApiException {
        return type;
    }

    /** The called procedure's name (EXEC only). */
    public String getProcedureName() {
        return procedureName;
    }

    /** The named parameters of the call in written order, names as written (EXEC only). */
    public Map<String, String> getParameters() {
        return parameters;
    }

    /** Settings of the query as run. */
    public static class Query {
        private final int maxRows;

        public Query(int maxRows) {
            this.maxRows = maxRows;
        }

        /** The SELECT's LIMIT, 0 when there is none. */
        public int getMaxRows() throws ApiException {
            return maxRows;
        }
    }

    /**
     * The table name stays null when there is no FROM (SELECT 1); a FROM with joins, or one that
     * is not a plain table such as a subquery, is rejected.
     */
    private static SelectNode toSelect(PlainSelect select) throws FunctionException {
        String name = null;
        if (select.getFromItem() instanceof Table && (select.getJoins() == null || select.getJoins().isEmpty())) {
            name = MultiPartName.unquote(((Table) select.getFromItem()).getName());
        } else if (select.getFromItem() != null) {
            throw new FunctionException("500", "Only a single table can be queried: " + select.getFromItem() + ".");
        }
        List<ExpressionNode> columns = new ArrayList<>();
        for (SelectItem<?> item : select.getSelectItems()) {
            // An item whose operand is not an ExpressionNode is replaced by a new one built from
            // the whole item text, which includes any alias, so "a AS b" keeps "a AS b".
            Expression column = toOperand(item.getExpression());
            columns.add(column instanceof ExpressionNode ? (ExpressionNode) column : new ExpressionNode(item.toString(), item.toString()));
        }
        List<OrderByItem> orderBy = new ArrayList<>();
        if (select.getOrderByElements() != null) {
            for (OrderByElement element : select.getOrderByElements()) {
                // isAsc is true when no direction is written, so a bare ORDER BY key sorts
                // ascending.
                orderBy.add(new OrderByItem(toOperand(element.getExpression()), element.isAsc() ? SortDirection.Asc : SortDirection.Desc));
            }
        }
        Limit limit = select.getLimit();
        // Only a literal integer row count is used; a parameter or expression gives -1, and the
        // cast to int truncates longs outside the int range.
        int rowCount = limit != null && limit.getRowCount() instanceof LongValue ? (int) ((LongValue) limit.getRowCount()).getValue() : -1;
        // A separate OFFSET clause wins over an offset inside the LIMIT; a non-literal or missing
        // offset ends up as 0 in the call below.
        net.sf.jsqlparser.expression.Expression offset = select.getOffset() != null ? select.getOffset().getOffset() : limit != null ? limit.getOffset() : null;
        BooleanExpression where = select.getWhere() == null ? null : toCondition(select.getWhere());
        return new SelectNode(name, columns, where, orderBy, rowCount,
            offset instanceof LongValue ? (int) ((LongValue) offset).getValue() : 0);
    }

    private static Map<String, String> toParameters(Execute exec) throws FunctionException {
        Map<String, String> parameters = new LinkedHashMap<>();
        // A call with no arguments yields an empty map, not null.
        if (exec.getExprList() == null) {
            return parameters;
        }
        for (Object item : exec.getExprList()) {
            String name = null;
            Expression value = null;
            if (item instanceof EqualsTo && ((EqualsTo) item).getLeftExpression() instanceof Column) {
                name = MultiPartName.unquote(((Column) ((EqualsTo) item).getLeftExpression()).getColumnName());
                value = toOperand(((EqualsTo) item).getRightExpression());
            } else if (item instanceof VariableAssignment) {
                name = ((VariableAssignment) item).getVariable().toString().replaceFirst("^@+", "");
                value = toOperand(((VariableAssignment) item).getExpression());
            }
            if (!(value instanceof Literal)) {
                throw new FunctionException("500", "Procedure parameters must be given as Name='value': " + item + ".");
            }
            // A numeric literal stores its written text, and NULL stores null.
            parameters.put(name, ((Literal) value).getValue());
        }
        return parameters;
    }

    /** A WHERE condition: AND, OR, NOT, comparisons, LIKE, IN, IS [NOT] NULL and CONTAINS(column, 'x'). */
    private static BooleanExpression toCondition(net.sf.jsqlparser.expression.Expression e) throws FunctionException {
        // Parentheses only group, so they are unwrapped; a one-element parenthesised list is how
        // the parser can also represent (x).
        if (e instanceof Parenthesis) {
            return toCondition(((Parenthesis) e).getExpression());
        }
        if (e instanceof net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList && ((List<?>) e).size() == 1) {
            return toCondition((net.sf.jsqlparser.expression.Expression) ((List<?>) e).get(0));
        }
        // AND and OR keep the tree shape the parser gave them, each side converted recursively.
        if (e instanceof AndExpression || e instanceof OrExpression) {
            net.sf.jsqlparser.expression.BinaryExpression b = (net.sf.jsqlparser.expression.BinaryExpression) e;
            return new LogicalExpression(toCondition(b.getLeftExpression()), e instanceof AndExpression ? LogicalOperator.And : LogicalOperator.Or,
                toCondition(b.getRightExpression()));
        }
        if (e instanceof net.sf.jsqlparser.expression.NotExpression) {
            return new NotExpression(toCondition(((net.sf.jsqlparser.expression.NotExpression) e).getExpression()));
        }
        Operator op = e instanceof EqualsTo ? Operator.EQUAL : e instanceof NotEqualsTo ? Operator.NOT_EQUAL
            : e instanceof GreaterThan ? Operator.BIGGER : e instanceof GreaterThanEquals ? Operator.BIGGER_EQUAL
            : e instanceof MinorThan ? Operator.SMALLER : e instanceof MinorThanEquals ? Operator.SMALLER_EQUAL : null;
        if (op != null) {
            net.sf.jsqlparser.expression.BinaryExpression b = (net.sf.jsqlparser.expression.BinaryExpression) e;
            return new ComparisonExpression(toOperand(b.getLeftExpression()), op, toOperand(b.getRightExpression()));
        }
        // Only plain LIKE is handled; the other keywords of LikeExpression, such as ILIKE, fall
        // through to the unsupported error.
        if (e instanceof LikeExpression && ((LikeExpression) e).getLikeKeyWord() == LikeExpression.KeyWord.LIKE) {
            LikeExpression like = (LikeExpression) e;
            return negate(like.isNot(), new ComparisonExpression(toOperand(like.getLeftExpression()), Operator.LIKE, toOperand(like.getRightExpression())));
        }
        // Only IN with a written list is handled; IN with a subquery has no list on the right and
        // ends in the unsupported error.
        if (e instanceof InExpression && ((InExpression) e).getRightExpression() instanceof List) {
            InExpression in = (InExpression) e;
            return negate(in.isNot(), new ComparisonExpression(toOperand(in.getLeftExpression()), Operator.IN, toList((List<?>) in.getRightExpression())));
        }
        if (e instanceof IsNullExpression) {
            IsNullExpression isNull = (IsNullExpression) e;
            // IS NULL becomes a comparison of the call IS(operand, NULL) against a null literal,
            // wrapped in NotExpression for IS NOT NULL.
            Literal nullValue = new Literal(null, "NULL");
            FunctionCall call = new FunctionCall("IS", new ExpressionList<>(List.of(toOperand(isNull.getLeftExpression()), nullValue)), e.toString());
            return negate(isNull.isNot(), new ComparisonExpression(call, Operator.IS, nullValue));
        }
        Expression operand = toOperand(e);
        // CONTAINS is matched without regard to case and needs exactly two arguments; its second
        // argument becomes the comparison's right side.
        if (operand instanceof FunctionCall && ((FunctionCall) operand).getName().equalsIgnoreCase("CONTAINS")
            && ((FunctionCall) operand).getArguments().size() == 2) {
            return new ComparisonExpression(operand, Operator.CONTAINS, ((FunctionCall) operand).getArguments().get(1));
        }
        // Anything not matched above, such as a bare column used as a condition, ends here.
        throw new FunctionException("500", "The condition '" + e + "' is not supported.");
    }

    private static BooleanExpression negate(boolean not, BooleanExpression condition) {
        return not ? new NotExpression(condition) : condition;
    }

    /** An operand: column, literal, function call, wildcard, list, or any other expression by its text. */
    private static Expression toOperand(net.sf.jsqlparser.expression.Expression e) throws FunctionException {
        // The text is taken before any unwrapping and becomes the display text of whatever node is
        // built below.
        String text = String.valueOf(e);
        if (e instanceof Parenthesis) {
            return toOperand(((Parenthesis) e).getExpression());
        }
        if (e instanceof net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList && ((List<?>) e).size() == 1) {
            return toOperand((net.sf.jsqlparser.expression.Expression) ((List<?>) e).get(0));
        }
        // Lists of more than one element, like (1, 2, 3), become ExpressionList; one-element lists
        // were unwrapped just above.
        if (e instanceof net.sf.jsqlparser.expression.operators.relational.ExpressionList) {
            return toList((List<?>) e);
        }
        if (e instanceof Column) {
            // getColumnName drops any table qualifier, so t.[Order Id] yields the name Order Id,
            // while the text keeps the full form.
            return new ColumnRef(MultiPartName.unquote(((Column) e).getColumnName()), text);
        }
        if (e instanceof AllColumns) {
            return new Wildcard(text);
        }
        if (e instanceof net.sf.jsqlparser.expression.Function) {
            net.sf.jsqlparser.expression.Function f = (net.sf.jsqlparser.expression.Function) e;
            // A call written with no arguments, like NOW(), gets an empty list rather than null.
            return new FunctionCall(f.getName(), f.getParameters() == null ? new ExpressionList<>(List.of()) : toList(f.getParameters()), text);
        }
        if (e instanceof StringValue) {
            // The unescaped value turns doubled quotes back into one, so 'it''s' stores it's.
            return new Literal(((StringValue) e).getNotExcapedValue(), text);
        }
        if (e instanceof LongValue || e instanceof DoubleValue || e instanceof BooleanValue) {
            // Numbers and booleans store their written text as the value, so 1.50 stays "1.50".
            return new Literal(text, text);
        }
        if (e instanceof NullValue) {
            return new Literal(null, text);
        }
        if (e instanceof SignedExpression && (((SignedExpression) e).getExpression() instanceof LongValue
            || ((SignedExpression) e).getExpression() instanceof DoubleValue)) {
            SignedExpression signed = (SignedExpression) e;
            // Only a minus is carried into the value: -5 stores "-5", +5 stores "5", and a signed
            // non-number falls through to the text node.
            return new Literal((signed.getSign() == '-' ? "-" : "") + signed.getExpression(), text);
        }
        // Any other expression, such as a+1 or CASE ..., is kept only as its text.
        return new ExpressionNode(text, text);
    }

    private static ExpressionList<Expression> toList(List<?> items) throws FunctionException {
        List<Expression> list = new ArrayList<>();
        for (Object item : items) {
            // Each item is assumed to be a JSqlParser expression; anything else fails the cast.
            list.add(toOperand((net.sf.jsqlparser.expression.Expression) item));
        }
        return new ExpressionList<>(list);
    }
}
