/*
 * Translates a parsed SQL SELECT into Google Analytics request parts: the selected dimensions and
 * metrics, filters, a date range, a sort order and a row limit. WHERE parts it cannot send are
 * kept as unsupported clauses to be applied to the returned rows. The caller supplies the column
 * set, table type, schema and config, calls build() once, then reads the results through the
 * getters. For the GA4 schema processFilter walks the WHERE tree twice, keeping dimension filters
 * and then metric filters, and buildJsonFilters with addFilterClause turns the collected
 * per-column strings into JSON-path parameters. Otherwise processFilterOrdered writes "ga:"
 * filters joined by ";" for AND and "," for OR. Comparisons on internal or pseudo columns such as
 * startdate, segments or dimensions set request options instead of filters.
 */
package JalmeRen;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * One instance serves one query: build() adds to columns, filters, unsupportedClauses and the
 * parameter builders without clearing them first, so a second build on the same instance would mix
 * two results.
 */
public class GaRequestBuilder implements ReportSource {
    /**
     * The aggregate function names, filled when the class loads; CoreStatement computes them for
     * the tables that allow them. The keys hold no values and only their presence matters.
     */
    static final HashMap aggregateFunctions = new HashMap<>();
    /**
     * Selected columns in SELECT order, plus those requestColumns adds for unsupported clauses.
     * Column defines no equals, so contains() compares instances; this works because ColumnRef
     * entries are always taken from columnsByName.
     */
    public Vector<Column> columns = new Vector<>();
    /**
     * Maps each schema column name, as the column set spells it, to the one Column made for it in
     * collectColumns; both filter walks look their columns up here.
     */
    public Hashtable columnsByName = new Hashtable<>();
    public boolean ready = false;
    private int rowLimit = 0;
    private String filterString = "";
    private String expressionFilterString = "";
    private String segments = "";
    private String orderBy = "";
    private String cohortTypes = "";
    private String cohortStartDates = "";
    private String cohortEndDates = "";
    private String filterExpression = "";
    /**
     * The latest filter per normalized column key; both filter walks overwrite an earlier entry
     * for the same column, while addFilter can append to it.
     */
    private Hashtable<String, FilterEntry> filters = new Hashtable<>();
    private ArrayList<String> dimensionNames = new ArrayList<>();
    private ArrayList<String> metricNames = new ArrayList<>();
    private Node selectNode = null;
    private ArrayList<DateRange> dateRanges = new ArrayList<>();
    private DateRange dateRange = new DateRange();
    /**
     * Columns named in a WHERE on the dimensions or metrics pseudo column; a name unknown to the
     * schema gets a fresh Column typed by which of the two listed it.
     */
    private Vector<Column> requestedColumns = new Vector<>();
    private ColumnSet columnSet = new ColumnSet();
    /**
     * WHERE and SELECT parts the request cannot express; build() also requests their columns so
     * the returned rows can be checked against them.
     */
    private ArrayList<UnsupportedClause> unsupportedClauses = new ArrayList<>();
    /**
     * Value of each filter on a column whose other:mirror attribute is true, keyed by column name;
     * a later filter on the same column replaces the earlier value.
     */
    private Hashtable mirrorFilters = new Hashtable<>();
    private boolean requestedDimensions = false;
    private String tableType;
    private String schema;
    private String profile;
    private String propertyId;
    private String webPropertyId;
    private String accountId;
    /**
     * Text held for a single takePendingText call.
     */
    private String pendingText;
    /**
     * Set per comparison: true when an IN list must stay unescaped so that its commas still split
     * it into separate values.
     */
    private boolean skipEscaping = false;
    /**
     * Counts startdate comparisons outside export: the first sets the primary start date, the
     * second the alternate one, and later ones change nothing. buildJsonFilters subtracts it from
     * andCount.
     */
    private int startDateCount = 0;
    /**
     * Same as startDateCount, for enddate comparisons.
     */
    private int endDateCount = 0;
    /**
     * Set once a Date comparison is seen; with other:newreportview it lets range operators through
     * buildFilterValue and makes build() take the range from parseFilterTree.
     */
    protected boolean dateFilterUsed = false;
    protected ReportConfig config = null;
    /**
     * JSON-path parameters from the GA4 dimension pass, where doSample is true.
     */
    private ParamBuilder sampledParams = new ParamBuilder();
    /**
     * JSON-path parameters from the GA4 metric pass, where doSample is false.
     */
    private ParamBuilder unsampledParams = new ParamBuilder();
    /**
     * GA4 filter strings such as country=US, grouped by the text before their first '='; filled
     * during one processFilter pass, swapped out for each OR, and cleared after buildJsonFilters.
     */
    private Hashtable<String, ArrayList<String>> columnFilters = new Hashtable<>();
    /**
     * Names recorded from OR branches by extractColumnName; buildJsonFilters groups the several
     * filters of a listed column as OR. It is kept across both GA4 passes.
     */
    private List<String> orColumns = new ArrayList<>();
    /**
     * Next expressions[] index in the JSON group being written; reset to 0 before each
     * buildJsonFilters call.
     */
    private int expressionIndex;
    /**
     * Index inside an orGroup while the filters of one column are written.
     */
    private int orIndex;
    /**
     * Counts of AND and OR nodes seen in the current GA4 pass; buildJsonFilters picks the JSON
     * layout from them.
     */
    private int andCount;
    private int orCount;
    /**
     * Date comparisons counted under other:newreportview, so that buildJsonFilters can take them
     * out of andCount.
     */
    private int dateFilterCount = 0;
    /**
     * True once a supported OR covered more than one column; such an OR together with an AND makes
     * buildJsonFilters give up the whole WHERE.
     */
    private boolean multiColumnOr = false;
    /**
     * Path prefix for the next emitFilter call, which consumes and empties it, so each append must
     * be followed by exactly one emitFilter.
     */
    private StringBuilder jsonPath = new StringBuilder();

    public GaRequestBuilder() {
    }

    /**
     * build() reads selectNode right away, so only instances made with this constructor can be
     * built.
     */
    public GaRequestBuilder(Node selectNode) {
        this.selectNode = selectNode;
    }

    static {
        aggregateFunctions.put("count", "");
        aggregateFunctions.put("count_big", "");
        aggregateFunctions.put("sum", "");
        aggregateFunctions.put("min", "");
        aggregateFunctions.put("max", "");
        aggregateFunctions.put("avg", "");
    }

    /**
     * Example: filterString "ga:country==US;" and expressionFilterString "ga:city==Paris" give
     * "ga:country==US;ga:city==Paris". The trimmed values are stored back into the fields.
     */
    public String getFilterString() {
        // One trailing ";" or "," is removed from each part before the non-empty ones are joined with ";".
        if (filterString.length() > 0 && (filterString.endsWith(";") || filterString.endsWith(","))) {
            filterString = filterString.substring(0, filterString.length() - 1);
        }
        if (expressionFilterString.length() > 0 && (expressionFilterString.endsWith(";") || expressionFilterString.endsWith(","))) {
            expressionFilterString = expressionFilterString.substring(0, expressionFilterString.length() - 1);
        }
        return filterString + (filterString.equals("") || expressionFilterString.equals("") ? "" : ";") + expressionFilterString;
    }

    public String getSampledFilterJson() {
        return this.sampledParams.toString();
    }

    public String getUnsampledFilterJson() {
        return this.unsampledParams.toString();
    }

    public Hashtable<String, FilterEntry> getFilters() {
        return this.filters;
    }

    public void setPendingText(String text) {
        this.pendingText = text;
    }

    /**
     * Returns the text once and clears it, so a second call gets null until setPendingText is
     * called again.
     */
    public String takePendingText() {
        String text = this.pendingText;
        this.pendingText = null;
        return text;
    }

    /**
     * Appends to an existing filter with "," only when append is true. Otherwise a new entry
     * replaces the old one under the normalized key.
     */
    public void addFilter(String name, String value, boolean append) {
        // Example: addFilter("Country", "US", true) then addFilter("Country", "CA", true) leave
        // one entry with value US,CA; with append false the second call leaves only CA. The key is
        // normalized, but a new entry stores the name as given.
        String key = TextUtil.normalizeKey(name);
        if (this.filters.containsKey(key) && append) {
            String origFilterValue = this.filters.get(key).getValue();
            String newFilterValue = origFilterValue + "," + value;
            this.filters.get(key).setValue(newFilterValue);
        } else {
            FilterEntry newFilt = new FilterEntry(name, value, Operator.EQUAL, new ColumnMetadata("", ""));
            this.filters.put(key, newFilt);
        }
    }

    /**
     * Only the selected columns count here; dimensions listed through the dimensions pseudo column
     * come from getRequestedDimensions.
     */
    public Vector<String> getDimensions() {
        Vector<String> names = new Vector<>();
        for (Column column : this.columns) {
            if (column.type == ColumnType.DIMENSION) {
                names.addElement(column.name);
            }
        }
        return names;
    }

    public Vector<String> getRequestedDimensions() {
        Vector<String> names = new Vector<>();
        for (Column column : this.requestedColumns) {
            if (column.type == ColumnType.DIMENSION) {
                names.addElement(column.name);
            }
        }
        return names;
    }

    /**
     * Selected metrics come first in SELECT order, then requested metrics not already named, so a
     * metric both selected and requested appears once.
     */
    public Vector<String> getMetrics() {
        Vector<String> names = new Vector<>();
        for (Column column : this.columns) {
            if (column.type == ColumnType.METRIC) {
                names.addElement(column.name);
            }
        }
        for (Column column : this.requestedColumns) {
            if (column.type == ColumnType.METRIC && !names.contains(column.name)) {
                names.addElement(column.name);
            }
        }
        return names;
    }

    public DateRange getDateRange() {
        return this.dateRange;
    }

    public String getSegments() {
        return this.segments;
    }

    public String getOrderBy() {
        return this.orderBy;
    }

    /**
     * rowLimit is set only in build()'s GA4 branch, so other schemas report 0, as does a GA4 query
     * without LIMIT.
     */
    public String getRowLimit() {
        return TextUtil.intToString(this.rowLimit);
    }

    public String getCohortTypes() {
        return this.cohortTypes;
    }

    public String getCohortStartDates() {
        return this.cohortStartDates;
    }

    public String getCohortEndDates() {
        return this.cohortEndDates;
    }

    public void setFilterExpression(String filterExpression) {
        this.filterExpression = filterExpression;
    }

    public void setColumnSet(ColumnSet colSet) {
        this.columnSet = colSet;
    }

    /**
     * Runs the whole translation: collects columns, reads the extra filter expression, walks the
     * WHERE, settles the date range, then builds the sort order and limit. setColumnSet,
     * setTableType, setSchema and setConfig must come first, since these steps read them.
     */
    public void build() throws FunctionException {
        // Must come first: both filter walks look columns up in columnsByName, dimensionNames and
        // metricNames, which this fills.
        collectColumns();
        // Runs before the WHERE walk and with isExport true, so its startdate and enddate only
        // fill the raw date fields, and its segments hold only until a WHERE segments comparison
        // overwrites them.
        applyFilterExpression();
        if (this.selectNode.getWhere() != null || this.dateRange != null) {
            // getConfig returns the config given to setConfig; it must be set, because the Date
            // checks below read other:newreportview from it.
            this.config = getConfig();
            StringBuilder filterString = new StringBuilder();
            StringBuilder unSampleString = new StringBuilder();

            // GA4 needs two walks: with doSample true only dimension filters are kept, with
            // doSample false only metric filters, and each set becomes its own JSON parameters.
            if (TextUtil.equalsIgnoreCase(this.schema, GoogleAnalyticsConnector.ga4Schema)) {
                processFilter(this.selectNode.getWhere(), filterString, false, false, true, LogicalOperator.Unknown);
                // Emptied so that the second walk rebuilds it from the same dimensions or metrics
                // comparisons.
                requestedColumns.clear();
                if (columnFilters.size() > 0) {
                    expressionIndex = 0;
                    // Parameters are written only when the pass collected filters; starting at
                    // index 0 makes each parameter set number its expressions from 0.
                    buildJsonFilters(columnFilters, true);
                }
                columnFilters.clear();
                // Counters are reset so the metric pass counts only its own nodes. startDateCount
                // and endDateCount stay, as only the doSample pass counts them and
                // buildJsonFilters subtracts them in both passes.
                orCount = 0;
                andCount = 0;
                dateFilterCount = 0;
                multiColumnOr = false;
                processFilter(this.selectNode.getWhere(), unSampleString, false, false, false, LogicalOperator.Unknown);
                if (columnFilters.size() > 0) {
                    expressionIndex = 0;
                    buildJsonFilters(columnFilters, false);
                }
                columnFilters.clear();
            } else {
                // Non-GA4 schemas get one walk that writes the whole "ga:" filter string.
                processFilterOrdered(this.selectNode.getWhere(), filterString, false, false, LogicalOperator.Unknown);
            }

            // With other:newreportview and a Date comparison seen, the range comes from the Date
            // bounds in the WHERE; otherwise missing start or end dates are filled in.
            if ((this.dateFilterUsed) && (TextUtil.toBoolean(this.config.getSetting("other:newreportview"), false))) {
                parseFilterTree(this.selectNode.getWhere());
            } else {
                adjustDateRange();
            }
            this.filterString = filterString.toString();
        }
        // GA4 gets "dimensions,..." or "metrics,..." sort keys and a row limit; other schemas get
        // "ga:" sort keys and no row limit.
        if (TextUtil.equalsIgnoreCase(this.schema, GoogleAnalyticsConnector.ga4Schema)) {
            this.orderBy = buildGa4OrderBy(this.selectNode);
            this.rowLimit = readRowLimit(this.selectNode);
        } else {
            this.orderBy = buildOrderBy(this.selectNode);
        }
        // The columns of what is left to the returned rows are requested too, so that the rows hold them.
        for (UnsupportedClause clause : unsupportedClauses) {
            requestColumns(clause.getExpression());
        }
    }

    /**
     * Walks AND, OR and NOT down to comparisons and adds each compared column that is a dimension
     * or metric and not yet selected; a side that is not a ColumnRef, such as a literal, is
     * skipped.
     */
    private void requestColumns(Expression node) throws FunctionException {
        if (node instanceof LogicalExpression) {
            requestColumns(((LogicalExpression) node).getLeft());
            requestColumns(((LogicalExpression) node).getRight());
        } else if (node instanceof NotExpression) {
            requestColumns(((NotExpression) node).getOperand());
        } else if (node instanceof ComparisonExpression) {
            // The compared column, and the column it is compared with, if any.
            for (Expression side : new Expression[] { ((ComparisonExpression) node).getColumn(), ((ComparisonExpression) node).getRight() }) {
                ColumnRef ref = side instanceof ColumnRef ? (ColumnRef) side : null;
                Column column = ref != null && columnSet.hasColumn(ref.getName()) ? (Column) columnsByName.get(columnSet.getColumn(ref.getName()).getName()) : null;
                if (column != null && column.type != ColumnType.GENERAL && !columns.contains(column)) {
                    columns.add(column);
                }
            }
        }
    }

    /**
     * Fills in missing dates. With no dates at all, the end is today or the raw end date, and the
     * start is the raw start date or one month before the end. Example: raw start "7daysAgo" and
     * no raw end give a start of today minus 7 days and an end of today, both as yyyy-MM-dd.
     */
    private void adjustDateRange() throws FunctionException {
        if (dateRange.isEmpty() == true) {

            boolean nullEndDate = false;
            // A missing raw end date and the word Today both make the range end today.
            if ((dateRange.getEndDateRaw() == null) || (TextUtil.equalsIgnoreCase(dateRange.getEndDateRaw(), "Today") == true)) {
                nullEndDate = true;
            }

            DateValue startDateVal;
            DateValue endDateVal;
            if (nullEndDate == true) {
                endDateVal = DateValue.today();
            }
            else {
                endDateVal = DateValue.parse(dateRangeDays(dateRange.getEndDateRaw()));
            }

            if (dateRange.getStartDateRaw() != null) {
                startDateVal = DateValue.parse(dateRangeDays(dateRange.getStartDateRaw()));
            }
            else {
                // Without a raw start the range reaches one month back from the end date.
                startDateVal = nullEndDate ? DateValue.today() : DateValue.parse(dateRangeDays(dateRange.getEndDateRaw()));
                startDateVal.addMonths(-1);
            }

            String startDate = startDateVal.format("yyyy-MM-dd");
            String endDate = endDateVal.format("yyyy-MM-dd");

            dateRange.setStartDate(startDate);
            dateRange.setEndDate(endDate);
        }
        else if ((TextUtil.isNullOrEmpty(dateRange.getStartDate())) && (!TextUtil.isNullOrEmpty(dateRange.getEndDate()))) {
            //start date empty, end date given
            if (!TextUtil.isNullOrEmpty(dateRange.getStartDateRaw())) {
                // The raw text goes through dateRangeDays, so words like yesterday or NdaysAgo
                // become dates; any other text is stored lowercased and not reformatted.
                String startDate = dateRangeDays(dateRange.getStartDateRaw());
                dateRange.setStartDate(startDate);
            }
            else {
                // The start becomes the given end date moved back one month, formatted as
                // yyyy-MM-dd.
                DateValue startDateVal = DateValue.parse(dateRange.getEndDate());
                startDateVal.addMonths(-1);
                String startDate = startDateVal.format("yyyy-MM-dd");
                dateRange.setStartDate(startDate);
            }
        }
        else if ((!TextUtil.isNullOrEmpty(dateRange.getStartDate())) && (TextUtil.isNullOrEmpty(dateRange.getEndDate()))) {
            //end date empty, start date given
            if (!TextUtil.isNullOrEmpty(dateRange.getEndDateRaw())) {
                String endDate = dateRangeDays(dateRange.getEndDateRaw());
                dateRange.setEndDate(endDate);
            }
            else {
                // Only a start date was given and there is no raw end, so the range ends today.
                DateValue endDateVal = DateValue.today();
                String endDate = endDateVal.format("yyyy-MM-dd");
                dateRange.setEndDate(endDate);
            }
        }
    }

    /**
     * Sets the date range from comparisons on the Date column, used when other:newreportview is
     * on. AND and OR are walked alike, so each Date bound narrows the one range whatever joins it;
     * a NOT is left to the returned rows.
     */
    private void parseFilterTree(BooleanExpression node) throws FunctionException {
        if (node == null) {
            return;
        }

        if (node instanceof LogicalExpression) { //if AND or OR
            LogicalExpression logExp = (LogicalExpression) node;
            parseFilterTree((BooleanExpression) logExp.getLeft());
            parseFilterTree((BooleanExpression) logExp.getRight());
        }
        else if (node instanceof NotExpression) {
            UnsupportedClause unsupClause = new UnsupportedClause(node, FilterKind.Where);
            unsupportedClauses.add(unsupClause);
        }
        else {
            //node comparison
            ComparisonExpression compExp = (ComparisonExpression) node;
            String operator = compExp.getOperatorSymbol();
            String dateText = null;

            ExpressionNode columnNode = null;
            if (compExp.getLeft() instanceof ExpressionNode) {
                // The literal is assumed to be on the side without the column (an IN list is kept
                // as its text). A comparison with no ExpressionNode side leaves columnNode null and
                // throws on the next line.
                dateText = compExp.getRight() instanceof Literal ? ((Literal) compExp.getRight()).getValue() : compExp.getRight().toString();
                columnNode = (ExpressionNode) compExp.getLeft();
            }
            else if (compExp.getRight() instanceof ExpressionNode) {
                dateText = ((Literal) compExp.getLeft()).getLiteralValue().format((String) null);
                columnNode = (ExpressionNode) compExp.getRight();
            }
            // Comparisons on other columns change nothing here.
            if (TextUtil.equalsIgnoreCase(columnNode.getName(), "Date") == true) {
                dateFilterUsed = true;
                DateValue startDate = DateValue.parse(dateText);
                DateValue endDate = DateValue.parse(dateText);
                // Bounds are inclusive: >= and <= are stored as given, < moves the end back one
                // day and > moves the start forward one day, so Date > d starts the range the day
                // after d; = sets both ends to the same day.
                if (TextUtil.equalsIgnoreCase(operator, ">=") == true) {
                    this.dateRange.setStartDate(startDate.toString());
                }
                else if (TextUtil.equalsIgnoreCase(operator, "<=") == true) {
                    this.dateRange.setEndDate(endDate.toString());
                }
                else if (TextUtil.equalsIgnoreCase(operator, "<") == true) {
                    endDate.addDays(-1);
                    this.dateRange.setEndDate(endDate.toString());
                }
                else if (TextUtil.equalsIgnoreCase(operator, ">") == true) {
                    startDate.addDays(1);
                    this.dateRange.setStartDate(startDate.toString());
                }
                else if (TextUtil.equalsIgnoreCase(operator, "=") == true) {
                    this.dateRange.setStartDate(startDate.toString());
                    this.dateRange.setEndDate(startDate.toString());
                }
            }
        }
    }

    /**
     * Sorts every schema column into dimension, metric or general, and adds the selected columns
     * to columns. A column is a metric unless it is a dimension, internal or pseudo column, has
     * other:metric set to false, or is a listing's (a table whose service is not Reporting).
     */
    public void collectColumns() throws FunctionException {
        // The array keeps the schema names in column-set order so that SELECT names can be matched
        // to the schema's spelling below.
        String[] columnNames = new String[this.columnSet.getColumns().length];
        int index = 0;

        for (ColumnMetadata props : this.columnSet.getColumns()) {

            String name = props.getName();
            boolean dim = TextUtil.toBoolean(props.getAttribute(ColumnAttribute.DIMENSION), false);
            boolean isMetric = (!isPseudoColumn(props)) && (!dim) && (!TextUtil.toBoolean(props.getAttribute(ColumnAttribute.INTERNAL), false)) &&
                (TextUtil.toBoolean(props.getAttribute("other:metric"), true)) && TextUtil.equalsIgnoreCase(this.tableType, "Reporting");

            ColumnType type = ColumnType.GENERAL;
            if (dim) {
                type = ColumnType.DIMENSION;
            } else if (isMetric) {
                type = ColumnType.METRIC;
            }
            Column column = new Column(props.getName(), type);
            // Every schema column gets exactly one Column object here, which later code reuses for
            // instance checks.
            columnsByName.put(name, column);
            columnNames[index] = name;
            index++;
            if (type == ColumnType.DIMENSION) {
                dimensionNames.add(props.getName());
            }
            if (type == ColumnType.METRIC) {
                metricNames.add(props.getName());
            }
        }
        for (ExpressionNode expNode : this.selectNode.getColumns()) {
            // A wildcard selects everything, so any items after * are not examined.
            if (expNode instanceof Wildcard) {
                columns.add(new Column("*", ColumnType.WILDCARD));

                break;
            } else if (expNode instanceof FunctionCall) {
                // The call's lowercased text is looked up among the aggregate names; other
                // function calls are not added as columns.
                if ((aggregateFunctions.containsKey(expNode.getText().toLowerCase())) && (TextUtil.equalsIgnoreCase(this.tableType, "Reporting"))) {
                    throw new FunctionException("500", "Aggregate functions are not supported in reporting tables.");
                } else if (aggregateFunctions.containsKey(expNode.getText().toLowerCase())) {
                    // A listing's aggregate is computed by the driver over all the returned rows.
                    unsupportedClauses.add(new UnsupportedClause(expNode, FilterKind.Select));
                }
            } else if (expNode instanceof ColumnRef) {
                String columnName = expNode.getName();
                // When the written name is found among the schema names, the schema's own entry at
                // that position is used as the key into columnsByName.
                int position = TextUtil.indexOf(columnNames, expNode.getName());
                if (position > -1) {
                    columnName = columnNames[position];
                }
                if (this.columnsByName.containsKey(columnName)) {
                    Column column = (Column) this.columnsByName.get(columnName);
                    if (!this.columns.contains(column)) {
                        this.columns.add(column);
                    }
                } else {
                    // A SELECT name that matches no schema column stops the query with an error.
                    throw ErrorFactory.create("GetAnalyticsDataException", "Unrecognized column {0}.", expNode.getName());
                }
            }
        }
    }

    /**
     * A limit of -1 from the parsed statement is turned into 0.
     */
    private int readRowLimit(Node selectedStatement) throws FunctionException {
        return selectedStatement.getLimit() == -1 ? 0 : selectedStatement.getLimit();
    }

    /**
     * Builds GA4 sort keys, prefixed by the kind of the first ORDER BY item. Example: ORDER BY
     * country ASC, city DESC gives "dimensions,country,-city", while ORDER BY country, sessions
     * with country a dimension and sessions a metric throws. Returns null when no item resolves.
     */
    private String buildGa4OrderBy(Node selectNode) throws FunctionException {
        String sortKeys = "";
        boolean orderByDimension = false;
        ExpressionList ordList = selectNode.getOrderBy();

        for (int i = 0; i < ordList.size(); i++) {
            if (((OrderByItem) ordList.get(i)).getExpression() instanceof ColumnRef) {
                ColumnRef ref = (ColumnRef) ((OrderByItem) ordList.get(i)).getExpression();
                ColumnMetadata col = null;
                // An ORDER BY name the column set does not know is skipped rather than failing the
                // query.
                try {
                    col = columnSet.getColumn(ref.getName());
                }
                catch (FunctionException e) { }
                if (col != null) {
                    boolean isDimension = TextUtil.toBoolean(col.getAttribute(ColumnAttribute.DIMENSION), false);
                    // Item 0 fixes the kind, and every later item must match it.
                    if (i == 0) {
                        orderByDimension = isDimension;
                    }
                    if (isDimension != orderByDimension) {
                        throw ErrorFactory.create("500", "ORDER BY both Dimension(s) and Metric(s) is not supported by Google Analytics. Please specify either all Metric(s) or all Dimension(s).", new Object[0]);
                    }
                    String orderByColumnName = col.getName();
                    if (sortKeys.length() > 0) {
                        sortKeys += ",";
                    }
                    // Descending keys get a leading "-".
                    sortKeys += ((OrderByItem) ordList.get(i)).getDirection() == SortDirection.Asc ? orderByColumnName : "-" + orderByColumnName;
                }
            }
        }
        if (!TextUtil.isNullOrEmpty(sortKeys)) {
            if (orderByDimension == true) {
                return "dimensions," + sortKeys;
            }
            return "metrics," + sortKeys;
        }

        return null;
    }

    /**
     * Example: ORDER BY country ASC, sessions DESC gives "ga:country,-ga:sessions", and no
     * resolvable item gives an empty string. Dimensions and metrics may be mixed here.
     */
    private String buildOrderBy(Node selectNode) throws FunctionException {
        String sortKeys = "";

        for (OrderByItem item : selectNode.getOrderBy()) {
            if (item.getExpression() instanceof ColumnRef) {
                ColumnRef ref = (ColumnRef) item.getExpression();
                ColumnMetadata col = null;
                try {
                    col = columnSet.getColumn(ref.getName());
                }
                catch (FunctionException e) { }
                if (col != null) {
                    String orderByColumnName = col.getName();
                    if (sortKeys.length() > 0) {
                        sortKeys += ",";
                    }
                    sortKeys += item.getDirection() == SortDirection.Asc ? "ga:" + orderByColumnName : "-ga:" + orderByColumnName;
                }
            }
        }
        return sortKeys;
    }

    private void applyFilterExpression() throws FunctionException {
        if (!TextUtil.isNullOrEmpty(this.filterExpression)) {
            // Wraps the expression in a SELECT only so the parser yields a WHERE tree; the table
            // name is never used.
            QueryHolder stat = QueryHolder.parse("SELECT * FROM Foo WHERE " + this.filterExpression);
            StringBuilder filterString = new StringBuilder();
            // With isExport true, conversion errors are not thrown, startdate and enddate fill
            // only the raw date fields, and filters on requested columns are left to the rows.
            processFilterOrdered(stat.getSelect().getWhere(), filterString, true, false, LogicalOperator.Unknown);
            this.expressionFilterString = filterString.toString();
        }
    }

    // Writes the collected per-column filters as JSON paths into the sampled or unsampled parameters.
    private void buildJsonFilters(Hashtable<String, ArrayList<String>> colFilterDirectory, boolean sampled) throws FunctionException {
        // Consumed date comparisons are ANDed with the rest but send no JSON filter, so each takes
        // away one AND. Example: startdate='7daysAgo' AND enddate='today' AND country='US' gives
        // andCount 2 - 1 - 1 = 0 and orCount 0, so country=US is written alone at /json/.
        this.andCount = this.andCount - this.startDateCount - this.endDateCount - this.dateFilterCount;

        // More consumed comparisons than ANDs, as when one sits under an OR, takes the surplus
        // from orCount.
        if (this.andCount < 0) {
            this.orCount += this.andCount;
        }
        Enumeration colElements = colFilterDirectory.keys();
        // With both kinds of node over several columns, each column becomes andGroup expressions.
        // Example: two country filters with country in orColumns and one city filter give
        // andGroup/expressions[k]/orGroup/expressions[0] and [1] for country and one plain
        // andGroup expression for city, k following Hashtable key order, which is not the WHERE
        // order.
        if ((orCount > 0) && (andCount > 0) && (colFilterDirectory.size() > 1)) {
            if (multiColumnOr) {
                // These groups hold no OR of two columns, so the WHERE is left to the returned rows.
                unsupportedClauses.add(new UnsupportedClause(this.selectNode.getWhere(), FilterKind.Where));
                return;
            }
            while (colElements.hasMoreElements()) {
                String colName = (String) colElements.nextElement();
                ArrayList<String> eachColFilter = colFilterDirectory.get(colName);
                if ((eachColFilter.size() > 1) && (TextUtil.containsItem(TextUtil.fromList(orColumns), colName, true))) {
                    for (this.orIndex = 0; this.orIndex < eachColFilter.size(); this.orIndex += 1) {
                        this.jsonPath.append("/json/andGroup/expressions[").append(this.expressionIndex).append("]/orGroup/expressions[").append(this.orIndex).append("]/");
                        String jsonExp = eachColFilter.get(this.orIndex);
                        emitFilter(jsonExp, sampled);
                    }
                    this.expressionIndex += 1;
                } else {
                    // A column that has one filter or is not in orColumns gets one andGroup
                    // expression per filter.
                    for (this.orIndex = 0; this.orIndex < eachColFilter.size(); this.orIndex += 1) {
                        this.jsonPath.append("/json/andGroup/expressions[").append(this.expressionIndex).append("]/");
                        String jsonExp = eachColFilter.get(this.orIndex);
                        emitFilter(jsonExp, sampled);
                        this.expressionIndex += 1;
                    }
                }
            }
        } else if ((orCount <= 0) && (andCount <= 0)) {
            // No AND or OR is left, so the first filter of the first key is the whole JSON filter.
            // Example: WHERE country='US' gives /json/filter/fieldName country and
            // /json/filter/stringFilter/value US.
            String colName = (String) colElements.nextElement();
            ArrayList<String> eachColFilter = colFilterDirectory.get(colName);
            this.jsonPath.append("/json/");
            String jsonExp = eachColFilter.get(0);
            emitFilter(jsonExp, sampled);
            this.expressionIndex += 1;
        } else {
            // Only ANDs or only ORs remain: one flat group, orGroup when any OR is counted.
            String appendGroup = "andGroup";

            if (orCount > 0) {
                appendGroup = "orGroup";
            }
            while (colElements.hasMoreElements()) {
                String colName = (String) colElements.nextElement();
                ArrayList<String> eachColFilter = colFilterDirectory.get(colName);
                // A column with several filters picks its own group: orGroup when it is in
                // orColumns, andGroup otherwise, and each filter takes the next index. Example:
                // country='US' OR country='CA' with country in orColumns gives
                // orGroup/expressions[0] and [1].
                if ((eachColFilter.size() > 1) || ((colFilterDirectory.size() == 1) && (eachColFilter.size() > 1))) {
                    if (TextUtil.containsItem(TextUtil.fromList(orColumns), colName, true)) {
                        appendGroup = "orGroup";

                    } else {
                        appendGroup = "andGroup";

                    }
                    for (String jsonExp : eachColFilter) {
                        this.jsonPath.append("/json/").append(appendGroup).append("/expressions[").append(this.expressionIndex).append("]/");
                        emitFilter(jsonExp, sampled);
                        this.expressionIndex += 1;
                    }
                } else if (colFilterDirectory.size() > 1) {
                    // Several columns with one filter each share the group chosen above, one index
                    // each.
                    this.jsonPath.append("/json/").append(appendGroup).append("/expressions[").append(this.expressionIndex).append("]/");
                    String jsonExp = eachColFilter.get(0);
                    emitFilter(jsonExp, sampled);
                    this.expressionIndex += 1;
                } else {
                    // A single column with a single filter, when an AND or OR was counted but its
                    // other side was not sent, is written as the whole filter at /json/.
                    this.jsonPath.append("/json/");
                    String jsonExp = eachColFilter.get(0);
                    emitFilter(jsonExp, sampled);
                    this.expressionIndex += 1;
                }
            }
        }
    }

    /**
     * Writes to the sampled or unsampled builder, then empties jsonPath so the next path starts
     * fresh.
     */
    private void emitFilter(String gaString, boolean sampled) throws FunctionException {
        if (sampled == true) {
            addFilterClause(gaString, this.jsonPath.toString(), this.sampledParams);
        } else {
            addFilterClause(gaString, this.jsonPath.toString(), this.unsampledParams);
        }
        this.jsonPath.setLength(0);
    }

    /**
     * Splits "field<op>value" into field, value and the GA4 operation name; an input with none of
     * the operators returns three nulls.
     */
    private String[] splitExpression(String input) {
        String[] parts = new String[3];
        HashMap<String, String> operatorTable = new HashMap<>();
        operatorTable.put("=", "EQUAL");
        operatorTable.put(">=", "GREATER_THAN_OR_EQUAL");
        operatorTable.put("<=", "LESS_THAN_OR_EQUAL");
        operatorTable.put("<", "LESS_THAN");
        operatorTable.put(">", "GREATER_THAN");
        // The notExpression that addFilterClause wraps around a "!=" filter carries the negation.
        operatorTable.put("!=", "EQUAL");

        // Order matters: two-character operators are tried before <, > and =, so "sessions>=5"
        // splits at >= into sessions and 5 rather than at =.
        String[] operators = { ">=", "<=", "<", ">", "!=", "=" };

        for (String operator : operators) {
            if (input.contains(operator)) {
                parts[0] = input.substring(0, input.indexOf(operator));
                parts[1] = input.substring(input.indexOf(operator) + operator.length());
                parts[2] = operatorTable.get(operator);
                return parts;
            }
        }
        return parts;
    }

    /**
     * Tells whether Double.parseDouble accepts the text; addFilterClause uses it to choose
     * doubleValue over int64Value.
     */
    private boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Turns one "field<op>value" string into JSON-path parameters. "!=" wraps the filter in a
     * notExpression. A value containing unescaped commas becomes an inListFilter and the operator
     * is dropped. Example: "country=US,CA" gives fieldName country, values[0] US and values[1] CA;
     * "city=Paris\, TX" gives the one value "Paris, TX".
     */
    public void addFilterClause(String jsonExp, String pathPrefix, ParamBuilder pBuilder) throws FunctionException {
        // The negation is applied by adding notExpression/ to every path written below.
        if (TextUtil.contains(jsonExp, "!=", true)) {
            pathPrefix = pathPrefix + "notExpression/";
        }

        String[] parts = splitExpression(jsonExp);
        // Splits on commas not preceded by a backslash; the -1 limit keeps trailing empty values,
        // so "a," gives "a" and an empty value.
        String[] inListVals = parts[1].split("(?<!\\\\),", -1);
        for (int i = 0; i < inListVals.length; i++) {
            // Removes the escape before a comma, semicolon or backslash, so "Paris\, TX" becomes
            // "Paris, TX".
            inListVals[i] = inListVals[i].replaceAll("\\\\([,;\\\\])", "$1");
        }
        // parts[1] keeps only the first value for the single-value branches below.
        parts[1] = inListVals[0];

        // A list ignores the operator and match markers and writes fieldName plus values[0]
        // through values[n-1].
        if (inListVals.length > 1) {

            pBuilder.add(pathPrefix + "filter/fieldName", parts[0], ParamKind.JSON_PATH);

            for (int i = 0; i < inListVals.length; i++) {
                pBuilder.add(pathPrefix + "filter/inListFilter/values[" + i + "]", inListVals[i], ParamKind.JSON_PATH);
            }
            return;
        }

        pBuilder.add(pathPrefix + "filter/fieldName", parts[0], ParamKind.JSON_PATH);

        // A numeric value gets a numericFilter with the mapped operation; for sessions>=5, if
        // TextUtil.isNumeric accepts 5, it writes operation GREATER_THAN_OR_EQUAL and doubleValue
        // 5.
        if (TextUtil.isNumeric(parts[1])) {
            pBuilder.add(pathPrefix + "filter/numericFilter/operation", parts[2], ParamKind.JSON_PATH);
            String field = "";
            // Text that Double.parseDouble accepts goes to doubleValue; anything else that
            // TextUtil.isNumeric accepted goes to int64Value.
            if (isNumeric(parts[1])) {
                field = "filter/numericFilter/value/doubleValue";
            }
            else {
                field = "filter/numericFilter/value/int64Value";

            }
            pBuilder.add(pathPrefix + field, parts[1], ParamKind.JSON_PATH);

        } else if (TextUtil.startsWith(parts[1], "^", false) || (TextUtil.endsWith(parts[1], "$", false))) {
            // "^" and "$" come from buildFilterValue's handling of a trailing or leading % in
            // LIKE, and the value keeps them as a regular expression.
            pBuilder.add(pathPrefix + "filter/stringFilter/matchType", "PARTIAL_REGEXP", ParamKind.JSON_PATH);
            pBuilder.add(pathPrefix + "filter/stringFilter/value", parts[1], ParamKind.JSON_PATH);

        } else if (TextUtil.endsWith(parts[1], "=@", false)) {
            // The "=@" suffix marks a CONTAINS from buildFilterValue. Example: "city=Par=@" splits
            // at the first "=" into city and Par=@, which becomes matchType CONTAINS with value
            // Par.
            parts[1] = TextUtil.replace(parts[1], "=@", "");
            pBuilder.add(pathPrefix + "filter/stringFilter/matchType", "CONTAINS", ParamKind.JSON_PATH);
            pBuilder.add(pathPrefix + "filter/stringFilter/value", parts[1], ParamKind.JSON_PATH);
        } else {
            // Any other text is sent as a value without a matchType.
            pBuilder.add(pathPrefix + "filter/stringFilter/value", parts[1], ParamKind.JSON_PATH);
        }
    }

    /**
     * For an OR branch, finds the column that the comparison names, so that later filters on that
     * column are grouped as OR. For CONTAINS(column, literal) the resolved column value is used.
     * For any other comparison it is the name the comparison is made on (getOperatorName).
     */
    private String extractColumnName(ComparisonExpression comparison, FilterValue filterVal) throws FunctionException {
        // Returns null when the left side is a call other than a CONTAINS on a column and a
        // literal, and processFilter then records no OR column.
        String value = null;
        if (comparison.getLeft() instanceof FunctionCall) {
            if (comparison.getOperatorName().toUpperCase().equals("CONTAINS")) {
                ExpressionList containsArgs = ((FunctionCall) comparison.getLeft()).getArguments();
                if (containsArgs.get(0) instanceof ColumnRef && containsArgs.get(1) instanceof Literal) {
                    value = FilterConverter.resolveColumn((ColumnRef) containsArgs.get(0), filterVal, this.columnSet, "").getValue();
                }
            }
        }
        else {
            value = comparison.getOperatorName().toString();
        }
        return value;
    }

    /**
     * Walks one WHERE subtree for GA4 and returns true when the subtree is not sent. Each
     * supported comparison appends "name<op>value" to filterString and files a copy in
     * columnFilters, and the parent clears filterString between siblings. doSample true keeps only
     * dimension comparisons and false only metrics; internal and pseudo columns set request
     * options and report true.
     */
    public boolean processFilter(Expression node, StringBuilder filterString, boolean isExport, boolean isNot, boolean doSample,
                                 LogicalOperator boolOperator) throws FunctionException {
        boolean doReport = false;
        if ((node instanceof LogicalExpression)) {
            // A NOT over AND or OR cannot be sent and is left whole to the rows.
            if (isNot) {
                unsupportedClauses.add(new UnsupportedClause(node, FilterKind.Where));
                return true;
            }
            LogicalExpression logical = (LogicalExpression) node;
            LogicalOperator nodeOperator = logical.getOperator();
            if ((nodeOperator == LogicalOperator.And) || (nodeOperator == LogicalOperator.Or)) {

                if (nodeOperator == LogicalOperator.And) {
                    andCount += 1;
                } else {
                    orCount += 1;
                    String orColumn = null;
                    FilterValue filterVal = new FilterValue();
                    // The right branch is checked first, so when both sides are comparisons only
                    // the right one names the OR's column.
                    if (((LogicalExpression) node).getRight() instanceof ComparisonExpression) {
                        orColumn = extractColumnName((ComparisonExpression) ((LogicalExpression) node).getRight(), filterVal);
                    } else if (((LogicalExpression) node).getLeft() instanceof ComparisonExpression) {
                        orColumn = extractColumnName((ComparisonExpression) ((LogicalExpression) node).getLeft(), filterVal);
                    }
                    if ((!TextUtil.isNullOrEmpty(orColumn)) && (!TextUtil.containsItem(TextUtil.fromList(orColumns), orColumn, true))) {
                        orColumns.add(orColumn);
                    }
                }
                // An OR's filters are gathered apart, since it is sent whole or not at all.
                Hashtable<String, ArrayList<String>> outerFilters = columnFilters;
                if (nodeOperator == LogicalOperator.Or) {
                    columnFilters = new Hashtable<>();
                }
                boolean leftUnsupported = processFilter(logical.getLeft(), filterString, isExport, false, doSample, nodeOperator);
                // Each supported comparison reads the whole builder as its filter text, so the
                // left side's text is cleared before the right side appends; otherwise the two
                // would run together.
                if (!leftUnsupported && (TextUtil.isNullOrEmpty(filterString.toString()) == false)) {
                    filterString.setLength(0);
                }
                boolean rightUnsupported = processFilter(logical.getRight(), filterString, isExport, false, doSample, nodeOperator);
                if ((!leftUnsupported) && (!rightUnsupported) && (TextUtil.isNullOrEmpty(filterString.toString()) == false)) {
                    filterString.setLength(0);
                }
                // An AND counts as unsupported only when both sides are; with one side supported,
                // that side is still sent.
                doReport = (leftUnsupported) && (rightUnsupported);
                if (nodeOperator == LogicalOperator.Or) {
                    // An OR with one side left to the rows, or with an AND side (which the request
                    // cannot nest in it), is left to the rows whole.
                    if (!doReport && (leftUnsupported || rightUnsupported || isAnd(logical.getLeft()) || isAnd(logical.getRight()))) {
                        unsupportedClauses.add(new UnsupportedClause(node, FilterKind.Where));
                        doReport = true;
                    } else if (!doReport) {
                        // Filters gathered inside the OR join the enclosing collection only once
                        // the whole OR is known to be sent; multiColumnOr records that it touched
                        // more than one column.
                        multiColumnOr |= columnFilters.size() > 1;
                        columnFilters.forEach((key, list) -> outerFilters.computeIfAbsent(key, k -> new ArrayList<>()).addAll(list));
                    }
                    columnFilters = outerFilters;
                }
            }

        } else if ((node instanceof NotExpression)) {
            // The NOT is passed down as isNot; below, only a LIKE may be negated.
            doReport = processFilter(((NotExpression) node).getOperand(), filterString, isExport, true, doSample, LogicalOperator.Unknown);
        } else if ((node instanceof ComparisonExpression)) {
            ComparisonExpression nodeComparison = (ComparisonExpression) node;
            Operator operatorComparison = nodeComparison.getOperator();
            // Only NOT LIKE can be expressed; any other negated comparison is left to the rows.
            if ((isNot) && (operatorComparison != Operator.LIKE)) {
                UnsupportedClause unsupClause = new UnsupportedClause(node, FilterKind.Where);
                unsupportedClauses.add(unsupClause);
                return true;
            }

            FilterValue filterColumnVal = new FilterValue();
            FilterValue filterConstVal = new FilterValue();

            // IS has a call on its left whose arguments are the column and the literal, read here
            // directly; that is why a failed conversion below does not make an IS unsupported.
            if (operatorComparison == Operator.IS) {
                filterColumnVal.name = ((ColumnRef) ((FunctionCall) ((ComparisonExpression) node).getLeft()).getArguments().get(0)).getName();
                filterConstVal.name = (String) ((Literal) ((FunctionCall) ((ComparisonExpression) node).getLeft()).getArguments()
                    .get(1)).getValue();
                filterColumnVal.column = columnSet.getColumn(filterColumnVal.name);
            }

            try {
                boolean converted = FilterConverter.convert(nodeComparison, filterColumnVal, filterConstVal, this.columnSet,
                    operatorComparison, null);
                if ((!converted) && (operatorComparison != Operator.IS)) {
                    UnsupportedClause unsupClause = new UnsupportedClause(node, FilterKind.Where);
                    unsupportedClauses.add(unsupClause);
                    return true;
                }
            } catch (FunctionException e) {
                // With isExport a conversion error is ignored; if no value was filled, the empty
                // check below marks the comparison unsupported.
                if (!isExport) {
                    throw e;
                }
            }

            // An IN keeps its list as one comma-joined value, which is not escaped, so that it becomes
            // an inListFilter.
            this.skipEscaping = operatorComparison == Operator.IN;
            // Example: IN ('US', 'CA') gives the value US,CA, which addFilterClause later splits
            // into two inListFilter values.
            if (this.skipEscaping) {
                filterConstVal.name = joinList(filterConstVal.values);
            }

            // A missing or empty value, as from col = '', is left to the rows.
            if (TextUtil.isNullOrEmpty(filterConstVal.name)) {
                UnsupportedClause unsupClause = new UnsupportedClause(node, FilterKind.Where);
                unsupportedClauses.add(unsupClause);
                return true;
            }
            if ((filterColumnVal.column != null) && (!TextUtil.isNullOrEmpty(filterConstVal.name))) {
                if (TextUtil.toBoolean(filterColumnVal.column.getAttribute("other:mirror"), false)) {
                    this.mirrorFilters.put(filterColumnVal.column.getName(), filterConstVal.name);
                }
                // clm is looked up in columnsByName by the converted column name; the lines below
                // read its name and type.
                Column clm = (Column) this.columnsByName.get(filterColumnVal.name);
                StringBuilder sb = new StringBuilder();
                sb.append(filterConstVal.name);

                // Must come before buildFilterValue, which accepts range operators on a dimension
                // only once dateFilterUsed is set.
                if (TextUtil.equalsIgnoreCase(clm.name, "Date") && TextUtil.toBoolean(this.config.getSetting("other:newreportview"), false)) {
                    if (operatorComparison == Operator.EQUAL
                        || operatorComparison == Operator.BIGGER_EQUAL
                        || operatorComparison == Operator.BIGGER
                        || operatorComparison == Operator.SMALLER
                        || operatorComparison == Operator.SMALLER_EQUAL) {
                        this.dateFilterUsed = true;
                        this.dateFilterCount += 1;
                    }
                }

                // Rewrites sb with the value in GA form, such as ^Par for LIKE 'Par%'; null means
                // the pattern cannot be sent.
                String operatorString = buildFilterValue(operatorComparison, clm, sb, isNot);
                if (operatorString == null) {
                    doReport = true;
                } else {
                    String constVal = sb.toString();
                    // A column marked not filterable is still formatted below, but doReport keeps
                    // it out of filters and columnFilters.
                    if (!TextUtil.toBoolean(filterColumnVal.column.getAttribute("other:filterable"), true)) {
                        doReport = true;
                    }
                    if ((!TextUtil.toBoolean(filterColumnVal.column.getAttribute(ColumnAttribute.INTERNAL), false))
                        && (!isPseudoColumn(filterColumnVal.column))) {

                        if (!this.skipEscaping) {
                            // The backslash is escaped first so the escapes added after it are not
                            // doubled. Example: a,b;c becomes a\,b\;c, which addFilterClause
                            // splits and unescapes back into one value.
                            constVal = constVal.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;");
                        }

                        // With isExport, a filter on a column also requested through the
                        // dimensions or metrics pseudo column is left to the rows.
                        if (isExport && (this.requestedColumns.contains(clm))) {
                            doReport = true;

                        } else {
                            if (TextUtil.startsWith(constVal, "filter:", true)) {
                                constVal = TextUtil.replace(constVal, "filter:", "");

                            }
                            // Date comparisons under other:newreportview are kept out of the
                            // dimension pass; their bounds reach the request through
                            // parseFilterTree's date range.
                            if (TextUtil.equalsIgnoreCase(clm.name, "Date") && TextUtil.toBoolean(this.config.getSetting("other:newreportview"), false)) {
                                doSample = false;
                            }
                            // The symbol comes from the SQL operator, not from operatorString: NOT
                            // LIKE '%Par%' gives "city!=Par=@", which addFilterClause turns into a
                            // negated CONTAINS on Par.
                            if ((doSample) && (this.dimensionNames.contains(clm.name))) {
                                filterString.append(clm.name + toOperatorSymbol(isNot ? Operator.NOT_EQUAL : operatorComparison) + constVal);
                            } else if ((doSample) && (!this.dimensionNames.contains(clm.name))) {
                                doReport = true;
                            } else if ((!doSample) && (this.metricNames.contains(clm.name))) {
                                filterString.append(clm.name + toOperatorSymbol(isNot ? Operator.NOT_EQUAL : operatorComparison) + constVal);

                            } else if ((!doSample) && (!this.metricNames.contains(clm.name))) {
                                doReport = true;

                            }

                            // filters keeps only comparisons that are sent, one entry per column,
                            // a later one replacing an earlier one.
                            if (!doReport) {
                                FilterEntry filterEntry = new FilterEntry(clm.name, constVal, operatorComparison, new ColumnMetadata("", ""));
                                this.filters.put(TextUtil.normalizeKey(clm.name), filterEntry);
                            }
                        }

                    } else {
                        // Internal and pseudo columns accept only "=".
                        if (!operatorString.equals("==")) {
                            throw ErrorFactory.create("GetAnalyticsDataException",
                                "Invalid filter operator [{0}] for internal column [{1}].  Only '=' is supported for this field.",
                                new String[]{operatorString, clm.name});
                        }
                        // The value is split on commas and each listed column is added to
                        // requestedColumns once; for example dimensions = 'country,city' adds the
                        // Column objects of both.
                        if ((TextUtil.equalsIgnoreCase(clm.name, "dimensions")) || (TextUtil.equalsIgnoreCase(clm.name, "metrics"))) {
                            if (TextUtil.equalsIgnoreCase(clm.name, "dimensions")) {
                                this.requestedDimensions = true;
                            } else {
                                this.requestedDimensions = false;
                            }
                            String[] items = TextUtil.splitList(constVal, true, ",");
                            for (String item : items) {
                                Column column = (Column) this.columnsByName.get(item);
                                if (column == null) {
                                    column = new Column(item, this.requestedDimensions ? ColumnType.DIMENSION :
                                        ColumnType.METRIC);

                                }
                                if (!this.requestedColumns.contains(column)) {
                                    this.requestedColumns.addElement(column);

                                }
                            }
                        } else if ((TextUtil.equalsIgnoreCase(clm.name, "startdate")) & doSample) {
                            // The non-short-circuit & still requires doSample, so only the
                            // dimension pass counts startdate and enddate and the metric pass does
                            // not count them again.
                            this.startDateCount += 1;
                            // In export the value is kept raw for adjustDateRange and the count is
                            // reset, so export dates never take the primary or alternate slot.
                            if (isExport) {
                                this.dateRange.setStartDateRaw(constVal);
                                this.startDateCount = 0;
                            } else if (this.startDateCount == 1) {
                                this.dateRange.setStartDate(constVal);
                            } else if (this.startDateCount == 2) {
                                this.dateRange.setStartDateAlt(constVal);
                            }

                        } else if ((TextUtil.equalsIgnoreCase(clm.name, "enddate")) & doSample) {
                            this.endDateCount += 1;
                            if (isExport) {
                                this.dateRange.setEndDateRaw(constVal);
                                this.endDateCount = 0;
                            } else if (this.endDateCount == 1) {
                                this.dateRange.setEndDate(constVal);

                            } else if (this.endDateCount == 2) {
                                this.dateRange.setEndDateAlt(constVal);

                            }

                        } else if (TextUtil.equalsIgnoreCase(clm.name, "segments")) {
                            if ((!isExport) || (TextUtil.isNullOrEmpty(this.segments))) {
                                this.segments = constVal;

                            }

                        } else if (TextUtil.equalsIgnoreCase(clm.name, "cohortStartDates")) {
                            this.cohortStartDates = constVal;

                        } else if (TextUtil.equalsIgnoreCase(clm.name, "cohortEndDates")) {
                            this.cohortEndDates = constVal;

                        } else if (TextUtil.equalsIgnoreCase(clm.name, "cohortTypes")) {
                            this.cohortTypes = constVal;

                        } else if (TextUtil.equalsIgnoreCase(clm.name, "profile")) {
                            this.profile = constVal;

                        } else if (TextUtil.equalsIgnoreCase(clm.name, "propertyid")) {
                            this.propertyId = constVal;
                        }
                        // Every internal or pseudo comparison reports true, as it is consumed
                        // rather than sent; an OR holding one is therefore left whole to the rows.
                        doReport = true;
                    }
                }
            }
            // Example: "country=US" is filed under country, and a second filter on the same
            // column, as in an OR, joins the same list. The key is the text before the first '='.
            if ((doReport == false) && (TextUtil.isNullOrEmpty(filterString.toString()) == false)) {
                String filterText = filterString.toString();
                String key = TextUtil.splitAt(filterText, '=')[0];
                if (this.columnFilters.containsKey(key)) {
                    this.columnFilters.get(key).add(filterText);
                } else {
                    this.columnFilters.put(key, new ArrayList<>());
                    this.columnFilters.get(key).add(filterString.toString());
                }
            }
        }
        return doReport;
    }

    /**
     * Maps an SQL operator to the GA4 filter symbol; LIKE, IN, CONTAINS and IS fall to "=", and
     * their value then carries buildFilterValue's ^, $ or =@ markers.
     */
    private String toOperatorSymbol(Operator operatorComparison) {
        String operator = "=";
        switch (operatorComparison) {
            case EQUAL:
                operator = "=";
                break;
            case BIGGER_EQUAL:
                operator = ">=";
                break;
            case SMALLER_EQUAL:
                operator = "<=";
                break;
            case SMALLER:
                operator = "<";
                break;
            case BIGGER:
                operator = ">";
                break;
            case NOT_EQUAL:
                operator = "!=";
                break;
        }
        return operator;
    }

    /**
     * Walks one WHERE subtree for non-GA4 schemas, writing "ga:" filters into filterString and
     * returning true when the subtree is not sent. The end of the method records the node in
     * unsupportedClauses whenever doReport is set. Comparisons on internal or pseudo columns set
     * request options and are always reported.
     */
    public boolean processFilterOrdered(Expression node, StringBuilder filterString, boolean isExport, boolean isNot, LogicalOperator boolOperator) throws FunctionException {
        boolean doReport = false;
        if (node instanceof LogicalExpression) {
            // if is AND OR
            if (isNot) { return true; }
            LogicalExpression logical = (LogicalExpression) node;
            LogicalOperator nodeOperator = logical.getOperator();
            if (nodeOperator == LogicalOperator.And || nodeOperator == LogicalOperator.Or) {
                String appendString = "";
                if (nodeOperator == LogicalOperator.And) {
                    appendString = ";";
                } else {
                    appendString = ",";
                }
                StringBuilder combined = new StringBuilder();
                // Each side writes into combined first, so an OR that turns out unsendable leaves
                // nothing in filterString.
                boolean leftUnsupported = processFilterOrdered(logical.getLeft(), combined, isExport, false, nodeOperator);
                combined.append(appendString);
                boolean rightUnsupported = processFilterOrdered(logical.getRight(), combined, isExport, false, nodeOperator);
                // An OR can only be sent when both sides are supported and neither is an AND, since
                // "," binds tighter than ";"; otherwise it is left to the returned rows whole. An AND
                // can keep its supported side and leave the other side to the returned rows.
                boolean canCombine = (!leftUnsupported && !rightUnsupported && !isAnd(logical.getLeft()) && !isAnd(logical.getRight())) || (nodeOperator == LogicalOperator.And);
                doReport = !canCombine;

                boolean bothSupported = (!leftUnsupported) && (!rightUnsupported);
                if (canCombine) {
                    // Example: in country = 'US' AND x with x unsupported, combined is
                    // "ga:country==US;" and the trailing ";" is cut; with the sides swapped the
                    // leading ";" is cut. Both sides unsupported records the whole AND.
                    if (bothSupported == false) {
                        if (combined.length() > 0) {
                            if (!leftUnsupported && rightUnsupported)
                                filterString.append(combined.substring(0, combined.length() - 1));
                            else if (leftUnsupported && !rightUnsupported)
                                filterString.append(combined.substring(1, combined.length()));
                            else {
                                UnsupportedClause unsupClause = new UnsupportedClause(node, FilterKind.Where);
                                unsupportedClauses.add(unsupClause);
                                return true;
                            }
                        }
                    }
                    else {
                        // Example: (country = 'US' OR country = 'CA') AND city = 'Paris' gives
                        // "ga:country==US,ga:country==CA;ga:city==Paris".
                        filterString.append(combined);
                    }
                }
            }

        }
        else if (node instanceof NotExpression) {
            // if is NOT
            doReport = processFilterOrdered(((NotExpression) node).getOperand(), filterString, isExport, true, LogicalOperator.Unknown);
        }
        else if (node instanceof ComparisonExpression) {
            ComparisonExpression nodeComparison = (ComparisonExpression) node;
            Operator operatorComparison = nodeComparison.getOperator();
            if (isNot && operatorComparison != Operator.LIKE) {
                UnsupportedClause unsupClause = new UnsupportedClause(node, FilterKind.Where);
                unsupportedClauses.add(unsupClause);
                return true;
            }
            FilterValue filterColumnVal = new FilterValue();
            FilterValue filterConstVal = new FilterValue();
            try {
                boolean converted = FilterConverter.convert(nodeComparison, filterColumnVal, filterConstVal, this.columnSet, operatorComparison, null);
                if (!converted) {
                    UnsupportedClause unsupClause = new UnsupportedClause(node, FilterKind.Where);
                    unsupportedClauses.add(unsupClause);
                    return true;
                }
            }
            catch (FunctionException e) {
                if (!isExport) { throw e; }
            }
            // IN joins its values. Escaping is skipped only for list-valued columns.
            if (operatorComparison == Operator.IN) {
                filterConstVal.name = joinList(filterConstVal.values);
            }
            this.skipEscaping = operatorComparison == Operator.IN && TextUtil.toBoolean(filterColumnVal.column.getAttribute(ColumnAttribute.LIST_VALUE), false);
            if (TextUtil.isNullOrEmpty(filterConstVal.name)) {
                UnsupportedClause unsupClause = new UnsupportedClause(node, FilterKind.Where);
                unsupportedClauses.add(unsupClause);
                return true;
            }
            if ((filterColumnVal.column == null) || (TextUtil.isNullOrEmpty(filterConstVal.name))) { } else {
                if (TextUtil.toBoolean(filterColumnVal.column.getAttribute("other:mirror"), false))
                {
                    this.mirrorFilters.put(filterColumnVal.column.getName(), filterConstVal.name);
                }
                Column clm = (Column) (this.columnsByName.get(filterColumnVal.name));
                StringBuilder sb = new StringBuilder();
                sb.append(filterConstVal.name);
                String operatorString = buildFilterValue(operatorComparison, clm, sb, isNot);
                // In a Reporting table a pattern that cannot be sent, such as LIKE 'a%c', is an
                // error rather than a row-side filter.
                if (operatorString == null && TextUtil.equalsIgnoreCase(this.tableType, "Reporting")) {
                    throw ErrorFactory.create("GetAnalyticsDataException", "Invalid filter operator [{0}] for internal column [{1}].  Only '=' is supported for this field.", new String[] { operatorComparison.toString(), clm.name });
                } else if (operatorString == null) {
                    // A listing's comparison other than "=" is left to the returned rows.
                    doReport = true;
                } else {
                    String constVal = sb.toString();
                    if (!TextUtil.toBoolean(filterColumnVal.column.getAttribute("other:filterable"), true)) {
                        doReport = true;
                    }
                    // Internal or pseudo columns take the request-option path; only "=" is allowed
                    // and nothing is written to filterString.
                    if ((TextUtil.toBoolean(filterColumnVal.column.getAttribute(ColumnAttribute.INTERNAL), false))
                        || (isPseudoColumn(filterColumnVal.column))) {
                        if (!operatorString.equals("==")) {
                            throw ErrorFactory.create("GetAnalyticsDataException", "Invalid filter operator [{0}] for internal column [{1}].  Only '=' is supported for this field.", new String[] { operatorString, clm.name });
                        }
                        if ((TextUtil.equalsIgnoreCase(clm.name, "dimensions")) || (TextUtil.equalsIgnoreCase(clm.name, "metrics"))) {
                            if (TextUtil.equalsIgnoreCase(clm.name, "dimensions")) {
                                this.requestedDimensions = true;

                            }
                            else {
                                this.requestedDimensions = false;

                            }
                            String[] items = TextUtil.splitList(constVal, true, ",");
                            for (String item : items) {
                                Column column = (Column) (this.columnsByName.get(item));
                                if (column == null) {
                                    column = new Column(item, this.requestedDimensions ? ColumnType.DIMENSION : ColumnType.METRIC);
                                }
                                if (!this.requestedColumns.contains(column)) {
                                    this.requestedColumns.addElement(column);
                                }
                            }
                        }
                        else if (TextUtil.equalsIgnoreCase(clm.name, "startdate")) {
                            this.startDateCount += 1;
                            if (isExport) {
                                this.dateRange.setStartDateRaw(constVal);
                                this.startDateCount = 0;
                            }
                            else if (this.startDateCount == 1) {
                                this.dateRange.setStartDate(constVal);
                            }
                            else if (this.startDateCount == 2) {
                                this.dateRange.setStartDateAlt(constVal);
                            }
                        }
                        else if (TextUtil.equalsIgnoreCase(clm.name, "enddate")) {
                            this.endDateCount += 1;
                            if (isExport) {
                                this.dateRange.setEndDateRaw(constVal);
                                this.endDateCount = 0;
                            }
                            else if (this.endDateCount == 1) {
                                this.dateRange.setEndDate(constVal);
                            }
                            else if (this.endDateCount == 2) {
                                this.dateRange.setEndDateAlt(constVal);
                            }
                        }
                        else if (TextUtil.equalsIgnoreCase(clm.name, "segments")) {
                            // In export the filter expression's segments are kept only when none
                            // are set; the WHERE walk runs after it and overwrites them.
                            if (!isExport || TextUtil.isNullOrEmpty(this.segments)) {
                                this.segments = constVal;
                            }
                        }
                        else if (TextUtil.equalsIgnoreCase(clm.name, "cohortStartDates")) {
                            this.cohortStartDates = constVal;
                        }
                        else if (TextUtil.equalsIgnoreCase(clm.name, "cohortEndDates")) {
                            this.cohortEndDates = constVal;
                        }
                        else if (TextUtil.equalsIgnoreCase(clm.name, "cohortTypes")) {
                            this.cohortTypes = constVal;
                        }
                        else if (TextUtil.equalsIgnoreCase(clm.name, "profile")) {
                            this.profile = constVal;
                        }
                        // Consumed options are reported, so the final check records the comparison
                        // in unsupportedClauses.
                        doReport = true;
                    }
                    else {
                        if (!this.skipEscaping) {
                            // An IN's commas are not escaped, because the split below turns its list
                            // into an OR of ga: filters.
                            constVal = constVal.replace("\\", "\\\\").replace(";", "\\;");
                            constVal = operatorComparison == Operator.IN ? constVal : constVal.replace(",", "\\,");
                        }
                        // accountid and webpropertyid are captured here and still sent as filters
                        // below.
                        if (TextUtil.equalsIgnoreCase(clm.name, "accountid")) {
                            this.accountId = constVal;
                        }
                        else if (TextUtil.equalsIgnoreCase(clm.name, "webpropertyid")) {
                            this.webPropertyId = constVal;
                        }

                        if (isExport && (this.requestedColumns.contains(clm))) {
                            doReport = true;
                        }
                        else {
                            // The ga: text is removed from a value that starts with it, since the
                            // prefix is added back with the column name below.
                            if (TextUtil.startsWith(constVal, "ga:", true)) {
                                constVal = TextUtil.replace(constVal, "ga:", "");
                            }
                            // The "=@" marker that tells the GA4 filter a CONTAINS is not part of the value.
                            if (operatorString.endsWith("@")) {
                                constVal = TextUtil.replace(constVal, "=@", "");
                            }
                            // Example: IN ('US', 'CA') on country gives the values US and CA and
                            // writes "ga:country==US,ga:country==CA"; an escaped comma does not
                            // split.
                            String[] values = constVal.split("(?<!\\\\),");
                            for (int i = 0; i < values.length; i++) {
                                if (i > 0) {
                                    filterString.append(",");
                                }
                                filterString.append("ga:" + clm.name + operatorString + values[i]);
                            }

                            // A column marked not filterable was still written to filterString
                            // above, but it stays out of filters and is recorded as unsupported.
                            if (!doReport) {
                                FilterEntry filterEntry = new FilterEntry(clm.name, constVal, operatorComparison, new ColumnMetadata("", ""));
                                this.filters.put(TextUtil.normalizeKey(clm.name), filterEntry);
                            }
                        }
                    }

                }
            }
        }
        if (doReport) {
            UnsupportedClause unsupClause = new UnsupportedClause(node, FilterKind.Where);
            this.unsupportedClauses.add(unsupClause);
        }
        return doReport;
    }

    /**
     * Joins with commas and no spaces; an empty list gives an empty string. Example: [US, CA]
     * gives "US,CA".
     */
    public static String joinList(List<String> list) {

        StringBuilder joined = new StringBuilder();
        for (String item : list) {
            joined.append(joined.length() == 0 ? "" : ",").append(item);
        }

        return joined.toString();
    }

    /**
     * Maps an SQL operator and value to a GA operator string and rewrites sb with the value in GA
     * form; null means the comparison cannot be sent as a filter. Dimensions take equality and
     * LIKE patterns, metrics take comparisons, and other columns only "=".
     */
    private String buildFilterValue(Operator oper, Column clm, StringBuilder sb, boolean isNot) throws FunctionException {
        String constVal = sb.toString();
        String operatorString = null;
        ColumnType type = clm.type;
        if (type == ColumnType.DIMENSION) {
            // An IN is an equality with each of its values.
            if ((oper == Operator.EQUAL) || (oper == Operator.IN)) {
                operatorString = "==";

            } else if (oper == Operator.NOT_EQUAL) {
                operatorString = "!=";

            } else if ((oper == Operator.LIKE) || (oper == Operator.CONTAINS) || (oper == Operator.IS)) {
                if (!isNot) {
                    // LIKE '%Par%' becomes "=@" with the value Par=@ once the % signs are dropped;
                    // the "=@" suffix tells addFilterClause to send a CONTAINS.
                    if ((constVal.startsWith("%")) && (constVal.endsWith("%"))) {
                        operatorString = "=@";
                        constVal = constVal + "=@";

                    } else if (constVal.startsWith("%")) {
                        // LIKE '%Par' becomes the regular expression Par$, and LIKE 'Par%' below
                        // becomes ^Par.
                        operatorString = "=~";
                        constVal = constVal + "$";

                    } else if (constVal.endsWith("%")) {
                        operatorString = "=~";
                        constVal = "^" + constVal;

                    } else {
                        // Looks for a '%' between the first and last character.
                        boolean containsPerCent = constVal.length() > 1 && TextUtil.contains(constVal.substring(1,
                            constVal.length() - 1), "%", false);
                        // A % inside the value, as in 'a%c', cannot be expressed, so the
                        // comparison is not sent.
                        if (containsPerCent) {
                            operatorString = null;
                        } else {
                            // Without % a CONTAINS or IS still matches a substring, while a LIKE
                            // becomes plain equality.
                            if ((oper == Operator.CONTAINS) || (oper == Operator.IS)) {
                                operatorString = "=@";
                                constVal = constVal + "=@";
                            } else {
                                operatorString = "==";
                            }
                        }
                    }
                    // Removes every %, including one left inside the value by the checks above.
                    constVal = constVal.replace("%", "");
                } else {
                    // NOT LIKE mirrors the cases above with !@, !~ and !=; a value with % inside
                    // becomes a plain != on the value without its % signs.
                    if ((constVal.startsWith("%")) && (constVal.endsWith("%"))) {
                        operatorString = "!@";
                        constVal = constVal + "=@";
                    } else if (constVal.startsWith("%")) {
                        operatorString = "!~";
                        constVal = constVal + "$";

                    } else if (constVal.endsWith("%")) {
                        operatorString = "!~";
                        constVal = "^" + constVal;

                    } else {
                        operatorString = "!=";
                    }
                    constVal = constVal.replace("%", "");
                }
            } else if (this.dateFilterUsed && (TextUtil.toBoolean(this.config.getSetting("other:newreportview"), false))) {
                // Range operators on a dimension pass only after a Date comparison under
                // other:newreportview has set dateFilterUsed.
                operatorString = toOperatorSymbol(oper);
            } else {
                throw ErrorFactory.create("GetAnalyticsDataException", "Invalid filter operator for dimension column [{0}].", new String[]{clm.name});
            }
        } else if (type == ColumnType.METRIC) {
            if ((oper == Operator.EQUAL) || (oper == Operator.IN)) {
                operatorString = "==";
            } else if (oper == Operator.NOT_EQUAL) {
                operatorString = "!=";
            } else if (oper == Operator.BIGGER_EQUAL) {
                operatorString = ">=";
            } else if (oper == Operator.SMALLER_EQUAL) {
                operatorString = "<=";
            } else if (oper == Operator.SMALLER) {
                operatorString = "<";
            } else if (oper == Operator.BIGGER) {
                operatorString = ">";
            } else {
                throw ErrorFactory.create("GetAnalyticsDataException", "Invalid filter operator for metric column [{0}].", new String[]{clm.name});
            }
        } else if (oper == Operator.EQUAL) {
            // Columns that are neither dimension nor metric accept only "="; anything else gives
            // null.
            operatorString = "==";
        }
        // sb is the output: its content is replaced with the adjusted value even when null is
        // returned.
        sb.delete(0, sb.length());
        sb.append(constVal);

        return operatorString;
    }

    /**
     * Only the node itself is checked, not its descendants.
     */
    private static boolean isAnd(Expression node) throws FunctionException {
        return node instanceof LogicalExpression && ((LogicalExpression) node).getOperator() == LogicalOperator.And;
    }

    /**
     * True only when the column's IsPseudoColumn attribute reads as true; a missing attribute
     * means false.
     */
    public boolean isPseudoColumn(ColumnMetadata col) throws FunctionException {
        return TextUtil.toBoolean(col.getAttribute("IsPseudoColumn"), false);
    }

    public String getProfile() {
        return this.profile;
    }

    public String getPropertyId() {
        return this.propertyId;
    }

    public String getAccountId() {
        return this.accountId;
    }

    public String getWebPropertyId() {
        return this.webPropertyId;
    }

    /**
     * Returns an empty string when the column set has no profile column, otherwise that column's
     * info:default attribute.
     */
    public String getDefaultProfile() throws FunctionException {
        String defaultProfile = "";
        if (this.columnSet.hasColumn("profile")) {
            defaultProfile = this.columnSet.getColumnAttribute("profile", "info:default");

        }
        return defaultProfile;
    }

    public ArrayList<UnsupportedClause> getUnsupportedClauses() {
        return this.unsupportedClauses;
    }

    public Hashtable getMirrorFilters() {
        return this.mirrorFilters;
    }

    public ColumnSet getColumnSet() {
        return this.columnSet;
    }

    public void setTableType(String tableType) {
        this.tableType = tableType;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    @Override
    public void dispose() throws Exception {
    }

    /**
     * Turns a relative date word into a date: "30daysAgo" gives today minus 30 days and
     * "yesterday" today minus one day; any other text comes back lowercased. The text before
     * "daysago" must be an integer, or parseInt throws.
     */
    private String dateRangeDays(String value) {
        String lower = value.toLowerCase();
        if (lower.contains("daysago")) {
            int days = Integer.parseInt(TextUtil.split(lower, "daysago")[0]);
            DateValue date = DateValue.today();
            date.addDays(-1 * days);
            return date.toString();
        }
        if (TextUtil.equalsIgnoreCase(lower, "yesterday")) {
            DateValue date = DateValue.today();
            date.addDays(-1);
            return date.toString();
        }
        return lower;
    }

    public ReportConfig getConfig() {
        return this.config;
    }

    public void setConfig(ReportConfig config) {
        this.config = config;
    }

    /**
     * Holds the request's date range: the primary start and end, an alternate pair from a second
     * startdate or enddate comparison, and raw texts set in export mode that adjustDateRange
     * resolves.
     */
    public class DateRange {
        private String startDateRaw;
        private String endDateRaw;
        private String startDate;
        private String endDate;
        private String startDateAlt;
        private String endDateAlt;

        /**
         * Raw fields are not checked, so a range holding only raw texts counts as empty and
         * adjustDateRange resolves them.
         */
        public boolean isEmpty() {
            return (TextUtil.isNullOrEmpty(this.startDate)) && (TextUtil.isNullOrEmpty(this.endDate)) && (TextUtil.isNullOrEmpty(this.startDateAlt)) && (TextUtil.isNullOrEmpty(this.endDateAlt));

        }

        /**
         * True when the primary pair is complete and no alternate date is set.
         */
        public boolean hasPrimaryRangeOnly() {
            return (!TextUtil.isNullOrEmpty(this.startDate)) && (!TextUtil.isNullOrEmpty(this.endDate)) && (TextUtil.isNullOrEmpty(this.startDateAlt)) && (TextUtil.isNullOrEmpty(this.endDateAlt));

        }

        /**
         * True when both the primary and the alternate pair are complete.
         */
        public boolean hasFullRange() {
            return (!TextUtil.isNullOrEmpty(this.startDate)) && (!TextUtil.isNullOrEmpty(this.endDate)) && (!TextUtil.isNullOrEmpty(this.startDateAlt)) && (!TextUtil.isNullOrEmpty(this.endDateAlt));

        }

        public String getStartDateRaw() {
            return this.startDateRaw;
        }

        public void setStartDateRaw(String startDateRaw) {
            this.startDateRaw = startDateRaw;

        }

        public String getEndDateRaw() {
            return this.endDateRaw;
        }

        public void setEndDateRaw(String endDateRaw) {
            this.endDateRaw = endDateRaw;

        }

        public String getStartDate() {
            return this.startDate;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;

        }

        public String getEndDate() {
            return this.endDate;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;

        }

        public String getStartDateAlt() {
            return this.startDateAlt;
        }

        public void setStartDateAlt(String startDateAlt) {
            this.startDateAlt = startDateAlt;
        }

        public String getEndDateAlt() {
            return this.endDateAlt;
        }

        public void setEndDateAlt(String endDateAlt) {
            this.endDateAlt = endDateAlt;

        }
    }

    /**
     * Column defines no equals, so contains() checks on columns and requestedColumns match only
     * the same instance.
     */
    public class Column {
        public String name = "";
        public GaRequestBuilder.ColumnType type = ColumnType.GENERAL;

        public Column(String name, GaRequestBuilder.ColumnType type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * WILDCARD marks SELECT *; GENERAL is a column that is neither a dimension nor a metric, such
     * as an internal column or any non-dimension column of a table whose type is not Reporting.
     */
    public enum ColumnType {
        DIMENSION, METRIC, WILDCARD, GENERAL
    }
}
