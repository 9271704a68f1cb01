/*
 * Parses SELECT statements, feeds their tree with a fixed column set to GaRequestBuilder, and
 * checks what it builds for the GA4 and Universal Analytics schemas: filters, order, row limit,
 * date range and the clauses left to the rows. It also checks parsing of EXEC calls and connection
 * strings.
 */
package JalmeRen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class GaRequestBuilderTest {
    private static final String GA4 = "GoogleAnalytics4";
    private static final String UA = "UniversalAnalytics";

    private static ColumnSet columns() {
        ColumnSet set = new ColumnSet();
        // Columns with other:dimension act as dimensions, Sessions and Users with no attribute end
        // up as metrics, and the two pseudo-columns set the date range instead of a filter.
        String[][] specs = { { "Country", "other:dimension" }, { "City", "other:dimension" }, { "Browser", "other:dimension" },
            { "Region", "other:dimension", "other:listvalue" }, { "Date", "other:dimension" }, { "Sessions" }, { "Users" },
            { "StartDate", "IsPseudoColumn" }, { "EndDate", "IsPseudoColumn" } };
        for (String[] spec : specs) {
            ColumnMetadata column = new ColumnMetadata(spec[0], "string");
            for (int i = 1; i < spec.length; i++) {
                column.setAttribute(spec[i], "true");
            }
            set.add(column);
        }
        return set;
    }

    private static GaRequestBuilder build(String schema, String where, ReportConfig config) throws Exception {
        QueryHolder query = QueryHolder.parse("SELECT Country, Sessions FROM Traffic WHERE " + where + " ORDER BY Sessions DESC LIMIT 5");
        assertEquals(5, query.getQuery().getMaxRows());
        GaRequestBuilder builder = new GaRequestBuilder(query.getSelect());
        builder.setConfig(config == null ? new ReportConfig() : config);
        builder.setSchema(schema);
        builder.setTableType("Reporting");
        builder.setColumnSet(columns());
        builder.build();
        return builder;
    }

    private static String filter(String field, String body) {
        return "{\"filter\":{\"fieldName\":\"" + field + "\"," + body + "}}";
    }

    @Test
    void buildsGa4AndUaRequestsFromOneSelect() throws Exception {
        String where = "(Country = 'US' OR Country = 'CA') AND Country <> 'FR' AND City LIKE 'Par%' AND Sessions > 10"
            + " AND Sessions <= 500 AND Users >= 2 AND Users < 99 AND StartDate = '2024-01-01' AND EndDate = DATE(2024, 1, 31)"
            + " AND CONTAINS(Browser, 'Chrome')"
            + " AND Region IN ('a', 'b')";
        GaRequestBuilder ga4 = build(GA4, where, null);
        // Dimension clauses come out in a different order from the WHERE: LIKE 'Par%' becomes a
        // partial regexp ^Par, <> a notExpression, IN an inListFilter, CONTAINS a CONTAINS match
        // and the OR an orGroup; metrics and pseudo-columns are absent.
        assertEquals("{\"andGroup\":{\"expressions\":[" + filter("City", "\"stringFilter\":{\"matchType\":\"PARTIAL_REGEXP\",\"value\":\"^Par\"}")
            + ",{\"notExpression\":" + filter("Country", "\"stringFilter\":{\"value\":\"FR\"}") + "},"
            + filter("Region", "\"inListFilter\":{\"values\":[\"a\",\"b\"]}") + ",{\"orGroup\":{\"expressions\":["
            + filter("Country", "\"stringFilter\":{\"value\":\"US\"}") + "," + filter("Country", "\"stringFilter\":{\"value\":\"CA\"}") + "]}},"
            + filter("Browser", "\"stringFilter\":{\"matchType\":\"CONTAINS\",\"value\":\"Chrome\"}") + "]}}", ga4.getSampledFilterJson());
        String metrics = "";
        // Metric filters keep their value as text under doubleValue; for Sessions the <= 500 comes
        // before the > 10.
        for (String f : new String[] { "Sessions,LESS_THAN_OR_EQUAL,500", "Sessions,GREATER_THAN,10", "Users,GREATER_THAN_OR_EQUAL,2", "Users,LESS_THAN,99" }) {
            String[] p = f.split(",");
            metrics += (metrics.isEmpty() ? "" : ",") + filter(p[0], "\"numericFilter\":{\"operation\":\"" + p[1] + "\",\"value\":{\"doubleValue\":\"" + p[2] + "\"}}");
        }
        assertEquals("{\"andGroup\":{\"expressions\":[" + metrics + "]}}", ga4.getUnsampledFilterJson());
        // DESC is the minus sign before the metric name.
        assertEquals("metrics,-Sessions", ga4.getOrderBy());
        assertEquals("5", ga4.getRowLimit());

        GaRequestBuilder ua = build(UA, where, null);
        // The UA string follows WHERE order, with ; for AND, a comma for OR, ga: before each name,
        // LIKE as =~, CONTAINS as =@, and IN spread into an OR of equals.
        assertEquals("ga:Country==US,ga:Country==CA;ga:Country!=FR;ga:City=~^Par;ga:Sessions>10;ga:Sessions<=500;ga:Users>=2;"
            + "ga:Users<99;ga:Browser=@Chrome;ga:Region==a,ga:Region==b", ua.getFilterString());
        assertEquals("-ga:Sessions", ua.getOrderBy());
        for (GaRequestBuilder builder : List.of(ga4, ua)) {
            // Both schemas take the dates from StartDate and EndDate, with DATE(2024, 1, 31)
            // evaluated to 2024-01-31.
            assertEquals("2024-01-01", builder.getDateRange().getStartDate());
            assertEquals("2024-01-31", builder.getDateRange().getEndDate());
        }
    }

    @Test
    void clausesThatCannotBeSentAreLeftToTheRows() throws Exception {
        // column against column, IS NULL, their AND, NOT and the comparison under it, and the AND of all
        assertEquals(6, build(UA, "Country = City AND City IS NULL AND NOT Sessions < 5", null).getUnsupportedClauses().size());
        ReportConfig config = new ReportConfig();
        // With other:NewReportView set, a Date lower bound on GA4 becomes the start date and the
        // NOT is the last clause left to the rows.
        config.set("other:NewReportView", "true");
        GaRequestBuilder builder = build(GA4, "Date >= '2024-01-01' AND NOT Country = 'US'", config);
        assertEquals("2024-01-01", builder.getDateRange().getStartDate());
        List<UnsupportedClause> clauses = builder.getUnsupportedClauses();
        assertInstanceOf(NotExpression.class, clauses.get(clauses.size() - 1).getExpression());
    }

    @Test
    void commasOfAValueAndTheInListOfAnyDimension() throws Exception {
        String where = "City = 'Paris, TX' AND Country IN ('US', 'CA')";
        assertEquals("{\"andGroup\":{\"expressions\":[" + filter("City", "\"stringFilter\":{\"value\":\"Paris, TX\"}") + ","
            + filter("Country", "\"inListFilter\":{\"values\":[\"US\",\"CA\"]}") + "]}}", build(GA4, where, null).getSampledFilterJson());
        // A comma inside a value is kept as is in GA4 JSON but escaped with a backslash in the UA
        // string; IN on Country, which lacks other:listvalue, still gives an inListFilter.
        assertEquals("ga:City==Paris\\, TX;ga:Country==US,ga:Country==CA", build(UA, where, null).getFilterString());
    }

    @Test
    void badDatesColumnsAndConditionsFail() {
        assertEquals("You must set three parameters.",
            assertThrows(FunctionException.class, () -> build(UA, "StartDate = DATE(2024, 1)", null)).getMessage());
        // An unknown column fails in build with Invalid column name; BETWEEN and an empty WHERE
        // fail while parsing.
        assertTrue(assertThrows(ApiException.class, () -> build(UA, "Nope = 1", null)).getMessage().contains("Invalid column name"));
        assertThrows(FunctionException.class, () -> QueryHolder.parse("SELECT a FROM t WHERE a BETWEEN 1 AND 2"));
        assertThrows(FunctionException.class, () -> QueryHolder.parse("SELECT a FROM t WHERE"));
    }

    @Test
    void procedureCallsConnectionStringsAndFilterValues() throws Exception {
        QueryHolder exec = QueryHolder.parse("EXEC CreateSchema TableName='T', @Dimensions='a,''b'''");
        assertEquals(StatementType.EXEC, exec.getType());
        assertEquals("CreateSchema", exec.getProcedureName());
        // Quoted values lose their quotes with '' turning into ', the @ of a parameter name is
        // dropped, and the parameters keep their order.
        assertEquals("{TableName=T, Dimensions=a,'b'}", exec.getParameters().toString());
        // A quoted value keeps its semicolon, and the blank before the = is not part of the name
        // B.
        assertEquals("x; y", FilterConverter.parse("A=1;B = 'x; y'").get("B"));
        Node select = QueryHolder.parse("SELECT * FROM T WHERE a > 1 OR (b = 2 AND ClientId = 'c1')").getSelect();
        // ClientId is found inside an AND nested under an OR, with the name asked for in lower
        // case.
        assertEquals("c1", FilterConverter.getFilterValue(select.getWhere(), "clientid"));
    }
}
