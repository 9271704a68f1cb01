package JalmeRen;

import java.util.*;

/**
 * Helpers around a query: turns WHERE comparisons into column and constant (a constant may be
 * DATE(year, month, day), evaluated by DateFunction), reads filter values, the paging state and
 * the request options, and parses connection strings.
 */
public class FilterConverter {
    /**
     * Splits a comparison of a column with a constant into the column side (schema name and
     * metadata) and the constant side (its text, and for IN each value and the values joined by
     * ","). CONTAINS and IS read them from the function call's (column, literal) arguments. Returns
     * false unless a column (on the left) is compared with constants; throws for an unknown
     * column or a bad DATE(...). The context argument is not used.
     */
    public static boolean convert(ComparisonExpression comparison, FilterValue column, FilterValue constant, ColumnSet columns, Operator operator, Object context) throws FunctionException {
        Expression left = comparison.getLeft();
        Expression right = comparison.getRight();
        // For CONTAINS and IS the call's two arguments stand in for the comparison's sides. Any
        // other argument count is rejected.
        if (left instanceof FunctionCall && (operator == Operator.CONTAINS || operator == Operator.IS)) {
            ExpressionList<Expression> args = ((FunctionCall) left).getArguments();
            if (args.size() != 2) {
                return false;
            }
            left = args.get(0);
            right = args.get(1);
        }
        // Only a column on the left counts. "5 = col" is not converted.
        if (!(left instanceof ColumnRef)) {
            return false;
        }
        // values is local, so a false return leaves column and constant untouched.
        List<String> values = new ArrayList<>();
        if (operator == Operator.IN && right instanceof ExpressionList) {
            // Every IN item must be constant. One non-constant item rejects the whole list.
            for (Object item : (ExpressionList<?>) right) {
                if (!isConstant(item)) {
                    return false;
                }
                values.add(evaluate((Expression) item));
            }
        } else if (operator == Operator.IN || !isConstant(right)) {
            return false;
        } else {
            values.add(evaluate(right));
        }
        // The column is resolved only after the constant side passed. A throw here leaves constant
        // unchanged.
        resolveColumn((ColumnRef) left, column, columns, "");
        constant.values = values;
        // IN names the constant by all its values joined; other operators use the single value.
        constant.name = operator == Operator.IN ? GaRequestBuilder.joinList(values) : values.get(0);
        return true;
    }

    /** The request options of the context's connection. */
    public static Object getRequestOptions(RequestContext context) throws ApiException {
        return ((ConnectionHolder) context.getObject("connection")).getRequestOptions();
    }

    /** The columns of the named table's script. */
    public static ColumnSet getColumnSet(RequestContext context, String table) throws ApiException {
        return TableScript.columnSet(context, table);
    }

    /**
     * The constant compared with "column = constant" (column named ignoring case), searching AND
     * and OR trees left first; null when there is none.
     */
    public static String getFilterValue(Expression where, String column) throws ApiException {
        // Searches left before right, so the first match in the tree wins even under OR.
        if (where instanceof LogicalExpression) {
            String value = getFilterValue(((LogicalExpression) where).getLeft(), column);
            return value != null ? value : getFilterValue(((LogicalExpression) where).getRight(), column);
        }
        // Only "column = constant" matches. Other operators, or the column on the right, give
        // null.
        if (where instanceof ComparisonExpression && ((ComparisonExpression) where).getOperator() == Operator.EQUAL) {
            ComparisonExpression comparison = (ComparisonExpression) where;
            Expression left = comparison.getLeft();
            Expression right = comparison.getRight();
            if (left instanceof ColumnRef && TextUtil.equalsIgnoreCase(((ColumnRef) left).getName(), column) && isConstant(right)) {
                return evaluate(right);
            }
        }
        return null;
    }

    /** The settings of the named table's script. */
    public static ReportConfig getObjectConfig(ConnectionHolder connection, String table, boolean required) throws ApiException {
        return TableScript.objectConfig(connection, table);
    }

    /** The paging state of the request: its "statestore" object. */
    public static Object getState(RequestContext context) throws ApiException {
        return context.getObject("statestore");
    }

    public static Object getStateValue(Object state, String name) throws ApiException {
        return ((StateStore) state).get(name);
    }

    public static void setStateValue(Object state, String name, String value) throws ApiException {
        ((StateStore) state).put(name, value);
    }

    /**
     * Reads a connection string "Name=Value;Name2='quoted; value';..." into its properties: names
     * as written, values trimmed and unquoted ('...' or "..." with the quote doubled inside).
     */
    public static Hashtable<String, String> parse(String connectionString) throws Exception {
        Hashtable<String, String> properties = new Hashtable<>();
        int i = 0;
        int length = connectionString.length();
        // Each pass reads one "name=value" entry and moves i past its ';'.
        while (i < length) {
            int eq = connectionString.indexOf('=', i);
            int semi = connectionString.indexOf(';', i);
            // A segment without '=' before the next ';' becomes a name with an empty value.
            // "Flag;" gives Flag="".
            if (eq < 0 || (semi >= 0 && semi < eq)) {
                String rest = (semi < 0 ? connectionString.substring(i) : connectionString.substring(i, semi)).trim();
                if (!rest.isEmpty()) {
                    properties.put(rest, "");
                }
                i = semi < 0 ? length : semi + 1;
                continue;
            }
            // Names keep their case, so lookups in the result are case-sensitive. A repeated name
            // keeps its last value.
            String name = connectionString.substring(i, eq).trim();
            i = eq + 1;
            while (i < length && connectionString.charAt(i) == ' ') {
                i++;
            }
            StringBuilder value = new StringBuilder();
            // 0 marks a value at the very end of the string, which reads as empty.
            char quote = i < length ? connectionString.charAt(i) : 0;
            if (quote == '\'' || quote == '"') {
                i++;
                // An unclosed quote takes the rest of the string. "Pwd='a;''b'" gives a;'b: the
                // ';' inside the quotes is kept.
                while (i < length) {
                    char c = connectionString.charAt(i++);
                    if (c != quote) {
                        value.append(c);
                    } else if (i < length && connectionString.charAt(i) == quote) {
                        value.append(quote);
                        i++;
                    } else {
                        break;
                    }
                }
                // Text between the closing quote and the next ';' is dropped.
                int end = connectionString.indexOf(';', i);
                i = end < 0 ? length : end + 1;
            } else {
                int end = connectionString.indexOf(';', i);
                value.append(connectionString, i, end < 0 ? length : end);
                i = end < 0 ? length : end + 1;
            }
            // Quoted values keep their spaces; unquoted ones are trimmed.
            properties.put(name, quote == '\'' || quote == '"' ? value.toString() : value.toString().trim());
        }
        return properties;
    }

    /**
     * Finds the referenced column in the column set (ignoring case) and stores it and its schema
     * name in the filter value. The result's value is the prefix followed by that name.
     */
    public static FilterConverter.ResolvedColumn resolveColumn(ColumnRef ref, FilterValue target, ColumnSet columns, String prefix) throws FunctionException {
        ColumnMetadata column = columns.getColumn(ref.getName());
        target.column = column;
        target.name = column.getName();
        // A null prefix counts as empty.
        return new ResolvedColumn((prefix == null ? "" : prefix) + column.getName());
    }

    /** Literals, and DATE(year, month, day) of constants. */
    private static boolean isConstant(Object e) throws FunctionException {
        if (e instanceof Literal) {
            return true;
        }
        // DATE is matched ignoring case, and nested DATE calls are constant if all their arguments
        // are.
        if (!(e instanceof FunctionCall) || !((FunctionCall) e).getName().equalsIgnoreCase("DATE")) {
            return false;
        }
        for (Expression arg : ((FunctionCall) e).getArguments()) {
            if (!isConstant(arg)) {
                return false;
            }
        }
        return true;
    }

    /** The text of a constant; DATE(...) is evaluated through DateFunction. */
    private static String evaluate(Expression e) throws FunctionException {
        if (e instanceof Literal) {
            return ((Literal) e).getValue();
        }
        // Only reached for constants, so every call here is DATE, and its arguments are evaluated
        // first.
        List<String> params = new ArrayList<>();
        for (Expression arg : ((FunctionCall) e).getArguments()) {
            params.add(evaluate(arg));
        }
        return new DateFunction().evaluate(params.toArray(new String[0]));
    }

    /** A column found by resolveColumn. */
    public static class ResolvedColumn {
        private final String value;

        public ResolvedColumn(String value) {
            this.value = value;
        }

        public String getValue() throws FunctionException {
            return value;
        }
    }
}
