/*
 * Checks the Google Analytics JDBC driver end to end: each test opens a connection through
 * DriverManager with a property string, runs SQL, and compares the result. The comparison is
 * usually the rows flattened by rows() into "a|b|c" strings, or the SQLException that comes back.
 * The GA4 tests set PropertyId, and the Universal Analytics tests set Schema, Profile and
 * sometimes ApiVersion. Together they cover filtering, ordering, LIMIT and paging, value types,
 * real-time and metadata tables, date ranges, cohorts, segments, sampling, user activity, and
 * error messages and causes. Each call opens and closes its own connection, so no state is shared
 * between assertions.
 */
package cdata.jdbc.googleanalytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import JalmeRen.AccessDeniedException;
import JalmeRen.ServerResponseException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Report, real-time, metadata and user-activity queries through the driver, against the stand-in. */
class ReportsTest extends DriverFixture {
    static final String GA4 = "PropertyId=1001";
    /**
     * The leading space lets this be appended straight after "WHERE" or "AND" without a separator.
     */
    static final String JANUARY = " StartDate = '2024-01-01' AND EndDate = '2024-01-31'";

    /** The rows as "a|b|c" lines. */
    static List<String> rows(String properties, String sql) throws SQLException {
        // The rows keep the order the driver returns, so assertions on queries without ORDER BY
        // also check the driver's row order.
        List<String> rows = new ArrayList<String>();
        // Both the connection and the result set are closed by the try block, even when an
        // assertion or query fails.
        try (Connection c = DriverManager.getConnection(url(properties)); ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // Columns are 1-based in JDBC. StringBuilder.append of a null String writes
                    // "null", so a SQL NULL shows up as the text "null" in the row.
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    void ga4ReportFiltersOrdersLimitsAndPages() throws Exception {
        // United States 66 is the sum of its cities New York 61 and Boston 5, and Germany 15 is
        // Berlin 12 plus Munich 3. France 9 is dropped by the IN list, not by activeUsers > 3.
        assertEquals(List.of("United States|66", "Germany|15"),
                rows(GA4, "SELECT country, activeUsers FROM Demographics WHERE" + JANUARY + " AND country IN ('Germany', 'United States')"
                        + " AND activeUsers > 3 ORDER BY activeUsers DESC LIMIT 5"));
        // Berlin matches LIKE 'B%' and Boston matches both branches; New York 61 fails activeUsers
        // <= 12, and Munich and Paris match neither branch.
        assertEquals(List.of("Germany|Berlin|12", "United States|Boston|5"), rows(GA4, "SELECT country, city, activeUsers FROM Demographics WHERE"
                + JANUARY + " AND (city LIKE 'B%' OR city = 'Boston') AND activeUsers <= 12 ORDER BY activeUsers DESC"));
        // CONTAINS(country, 'an') keeps France and Germany, LIKE '%many' keeps Germany again, and
        // United States matches neither. ORDER BY country puts France first.
        assertEquals(List.of("France|9", "Germany|15"), rows(GA4, "SELECT country, activeUsers FROM Demographics WHERE" + JANUARY
                + " AND (CONTAINS(country, 'an') OR country LIKE '%many') ORDER BY country"));
        List<String> paged = rows(GA4 + ";PageSize=2", "SELECT date, country, activeUsers FROM Demographics WHERE" + JANUARY);
        // With PageSize=2 the six rows must come back over several pages. The distinct count
        // checks that no page repeats or drops a row.
        assertEquals(6, paged.size());
        assertEquals(6, paged.stream().distinct().count());
        // LIMIT 3 must stop partway through the second page and give exactly the first three rows
        // of the unlimited query.
        assertEquals(paged.subList(0, 3), rows(GA4 + ";PageSize=2", "SELECT date, country, activeUsers FROM Demographics WHERE" + JANUARY + " LIMIT 3"));
        // Relative date words are passed through to the request, and the query must still find
        // rows.
        assertFalse(rows(GA4, "SELECT country, activeUsers FROM Demographics WHERE StartDate = '7daysAgo' AND EndDate = 'today'").isEmpty());
    }

    @Test
    void notLikeNotEqualInAndDateComparisonsInTheRequest() throws Exception {
        String sql = "SELECT city, activeUsers FROM Demographics WHERE" + JANUARY;
        // Without ORDER BY the cities come in the order New York, Berlin, Boston, Paris, Munich;
        // NOT LIKE 'B%' removes Berlin and Boston.
        assertEquals(List.of("New York|61", "Paris|9", "Munich|3"), rows(GA4, sql + " AND city NOT LIKE 'B%'"));
        // '%o%' matches New York and Boston, and only those are removed.
        assertEquals(List.of("Berlin|12", "Paris|9", "Munich|3"), rows(GA4, sql + " AND city NOT LIKE '%o%'"));
        // Only Berlin has 12 active users, so <> 12 removes only Berlin.
        assertEquals(List.of("New York|61", "Boston|5", "Paris|9", "Munich|3"), rows(GA4, sql + " AND activeUsers <> 12"));
        assertEquals(List.of("Berlin|12", "Paris|9"), rows(GA4, sql + " AND city IN ('Berlin', 'Paris')"));
        // The replace turns the select list into "country, city", so the same January query
        // returns three columns.
        assertEquals(List.of("Germany|Berlin|12"), rows(GA4, sql.replace("city", "country, city") + " AND country IN ('Germany', 'France') AND city LIKE 'B%'"));
        // Date comparisons with no StartDate or EndDate must still bound the report, giving one
        // row per date from 2 to 3 January.
        assertEquals(List.of("2024-01-02|14", "2024-01-03|24"), rows(GA4, "SELECT date, activeUsers FROM Demographics WHERE date >= '2024-01-02' AND date <= '2024-01-03'"));
        // Munich is in the IN list but has no row on 2 January, so only Boston and Paris remain.
        assertEquals(List.of("Boston|5", "Paris|9"), rows(GA4, "SELECT city, activeUsers FROM Demographics WHERE date = '2024-01-02' AND city IN ('Boston', 'Paris', 'Munich')"));
        assertEquals(List.of("google|30", "bing|4"), rows(UA,
                "SELECT source, sessions FROM Traffic WHERE" + JANUARY + " AND source IN ('google', 'bing')"));
    }

    @Test
    void theWhereTheRequestCannotCarryFiltersTheRows() throws Exception {
        String sql = "SELECT city, activeUsers FROM Demographics WHERE" + JANUARY;
        assertEquals(List.of("Berlin|12", "Paris|9", "Munich|3"), rows(GA4, sql + " AND NOT country = 'United States'"));
        assertEquals(List.of("Berlin|12", "Munich|3"), rows(GA4, sql + " AND NOT country = 'United States' ORDER BY city LIMIT 2"));
        // No row has a null city, so IS NULL gives an empty list rather than an error.
        assertEquals(List.of(), rows(GA4, sql + " AND city IS NULL"));
        // ORs that the request cannot carry whole: over a metric, a NOT, an AND or a column, and beside an AND
        String berlinParis = "Berlin|12, Paris|9";
        // Each pair is a condition and the rows it must leave, written as List.toString writes
        // them without the brackets. For example, country = 'France' OR activeUsers > 20 keeps
        // Paris 9 and New York 61.
        String[][] cases = { { "country = 'France' OR activeUsers > 20", "New York|61, Paris|9" },
            { "NOT country = 'Germany' OR city = 'Berlin'", "New York|61, Berlin|12, Boston|5, Paris|9" },
            { "country = 'France' OR (country = 'Germany' AND city = 'Berlin')", berlinParis },
            { "country = city OR country = 'France'", "Paris|9" }, { "NOT (country = 'Germany' OR city = 'Paris')", "New York|61, Boston|5" },
            { "(Country = 'Germany' OR Country = 'France') AND City <> 'Munich'", berlinParis },
            { "(country = 'Germany' OR city = 'Paris') AND city <> 'Munich'", berlinParis } };
        for (String[] c : cases) {
            // The condition is passed as the assertion message, so a failure names the case that
            // broke.
            assertEquals("[" + c[1] + "]", rows(GA4, sql + " AND (" + c[0] + ")").toString(), c[0]);
        }
        sql = "SELECT source, sessions FROM Traffic WHERE" + JANUARY + " AND ";
        // Of the organic sources only bing is not google.
        assertEquals(List.of("bing|4"), rows(UA, sql + "NOT source = 'google' AND medium = 'organic'"));
        assertEquals(List.of("google|30", "newsletter|18"), rows(UA, sql + "(medium = 'email' OR (source = 'google' AND medium = 'organic'))"));
        // No row has source equal to medium, so only the email medium's newsletter row remains.
        assertEquals(List.of("newsletter|18"), rows(UA, sql + "(source = medium OR medium = 'email')"));
    }

    @Test
    void valuesHaveTheirColumnsTypes() throws Exception {
        try (Connection c = DriverManager.getConnection(url(GA4)); ResultSet rs = c.createStatement().executeQuery(
                "SELECT date, eventCount, eventCountPerUser FROM Events WHERE" + JANUARY + " LIMIT 1")) {
            rs.next();
            // getDate must give a java.sql.Date for the date column, not text.
            assertEquals(Date.valueOf("2024-01-01"), rs.getDate("date"));
            // assertEquals(163, Object) boxes 163 to Integer, so the column's value must be an
            // Integer; a Long 163 would fail.
            assertEquals(163, rs.getObject("eventCount"));
            // BigDecimal.equals also compares scale, so the value must be 6 with scale 0; 6.0
            // would fail.
            assertEquals(new BigDecimal("6"), rs.getObject("eventCountPerUser"));
            ResultSet accounts = c.createStatement().executeQuery("SELECT createTime FROM Accounts");
            accounts.next();
            // Comparing Instants checks the timestamp is read as UTC, whatever the JVM's time zone
            // is.
            assertEquals(Instant.parse("2021-03-01T10:00:00Z"), accounts.getTimestamp("createTime").toInstant());
        }
    }

    @Test
    void ga4RealTimeAndMetadata() throws Exception {
        assertEquals(List.of("United States|2", "Germany|1"), rows(GA4, "SELECT country, activeUsers FROM RealTime"));
        // The same RealTime query with ReportType=Reports must give a different answer, so the
        // property changes what the table reads.
        assertEquals(List.of("United States|14"), rows(GA4 + ";ReportType=Reports", "SELECT country, activeUsers FROM RealTime"));
        assertEquals(List.of("Dimension|String", "Metric|integer"),
                rows(GA4, "SELECT fieldType, type FROM Metadata").stream().distinct().limit(2).toList());
    }

    @Test
    void universalAnalyticsV3ProfilesFiltersAndNextLinks() throws Exception {
        String v3 = "Schema=UniversalAnalytics;ApiVersion=v3;PageSize=2";
        List<String> all = List.of("2024-01-01|google|30", "2024-01-01|(direct)|7", "2024-01-02|newsletter|18", "2024-01-03|bing|4");
        // PageSize=2 with four matching rows means the driver must follow the next page to return
        // all of them.
        assertEquals(all, rows(v3, "SELECT date, source, sessions FROM Traffic WHERE" + JANUARY));
        List<String> twoProfiles = new ArrayList<String>(all);
        twoProfiles.addAll(List.of("2024-01-05|bing|2", "2024-01-06|google|6"));
        // A comma-separated Profile in WHERE reads both views in turn: view 9001's four rows, then
        // view 9003's two.
        assertEquals(twoProfiles, rows("Schema=UniversalAnalytics;ApiVersion=v3", "SELECT date, source, sessions FROM Traffic WHERE" + JANUARY
                + " AND Profile = '9001,9003'"));
        // CONTAINS(source, 'e') keeps google, (direct) and newsletter, and sessions > 5 keeps all
        // three. Segment gaid::-3 then drops (direct), and DESC puts google 30 before newsletter
        // 18.
        assertEquals(List.of("google|30", "newsletter|18"), rows(v3 + ";Profile=9001", "SELECT source, sessions FROM Traffic WHERE"
                + JANUARY + " AND CONTAINS(source, 'e') AND sessions > 5 AND Segments = 'gaid::-3' ORDER BY sessions DESC"));
        assertEquals(List.of("United States|3"), rows(v3 + ";Profile=9001", "SELECT Country, ActiveUsers FROM RealTime"));
    }

    @Test
    void universalAnalyticsV4DateRangesPagesAndUserActivity() throws Exception {
        String v4 = "Schema=UniversalAnalytics;ApiVersion=v4;Profile=9001;PageSize=1";
        // With two date ranges each group gets one row per range, tagged with that range's
        // StartDate. On 2024-01-01 google 30 plus (direct) 7 gives 37, and a date outside a range
        // shows 0. PageSize=1 makes the four rows span four pages.
        assertEquals(List.of("2024-01-01|37|2024-01-01", "2024-01-01|0|2024-01-02", "2024-01-02|0|2024-01-01", "2024-01-02|18|2024-01-02"),
                rows(v4, "SELECT date, sessions, StartDate FROM Traffic WHERE StartDate = '2024-01-01' AND EndDate = '2024-01-01'"
                        + " AND StartDate = '2024-01-02' AND EndDate = '2024-01-02'"));
        // View 9003 answers from a sample: 1 row read out of 2, so only bing|2 is returned, with
        // the sampling counts as columns.
        assertEquals(List.of("bing|2|1|2"), rows("Schema=UniversalAnalytics;ApiVersion=v4;Profile=9003",
                "SELECT source, sessions, SamplesReadCounts, SamplingSpaceSizes FROM Traffic WHERE" + JANUARY));
        // Cohort 1 covers 1 January, 30 + 7 = 37 sessions; cohort 2 covers 2 to 3 January,
        // newsletter 18 + bing 4 = 22.
        assertEquals(List.of("cohort 1|37", "cohort 2|22"), rows(v4, "SELECT Dimensions, sessions FROM Traffic WHERE Dimensions = 'cohort'"
                + " AND CohortTypes = 'FIRST_VISIT_DATE' AND CohortStartDates = '2024-01-01,2024-01-02' AND CohortEndDates = '2024-01-01,2024-01-03'"));
        // Each activity of the client's sessions is one row, so one session with two page views
        // gives two PAGEVIEW rows.
        assertEquals(List.of("PAGEVIEW|google", "PAGEVIEW|google", "GOAL|(direct)"),
                rows(v4, "SELECT activityType, source FROM UserActivity WHERE ClientId = '1234.5678' AND" + JANUARY));
    }

    /**
     * Profile 9001 of Universal Analytics; it is used above and in the tests below.
     */
    static final String UA = "Schema=UniversalAnalytics;Profile=9001";

    @Test
    void universalAnalyticsRealTimeUnderEitherApiVersion() throws Exception {
        // The empty string tests the default API version, which must answer like v3 and v4.
        for (String v : new String[] { ";ApiVersion=v3", ";ApiVersion=v4", "" }) {
            assertEquals(List.of("United States|3"), rows(UA + v, "SELECT Country, ActiveUsers FROM RealTime"));
            // SELECT * also returns the Dimensions column (the dimension values joined by commas)
            // and the Metrics column.
            assertEquals(List.of("United States|desktop|ORGANIC|3|United States,desktop,ORGANIC|3"), rows(UA + v, "SELECT * FROM RealTime"));
        }
    }

    @Test
    void globalAccessObjectSelectStar() throws Exception {
        String gao = "SELECT * FROM Global_Access_Object WHERE" + JANUARY + " AND Dimensions = 'ga:country,ga:source' AND Metrics = 'ga:sessions,ga:users'";
        // The Dimensions column joins each row's ga:country and ga:source values with a comma, in
        // the order they are requested.
        assertEquals(List.of("United States,google", "Canada,(direct)", "United States,newsletter", "Canada,bing"), column(UA, gao, "Dimensions"));
        // Metrics are joined the same way: for the google row 30 sessions and 25 users give
        // "30,25".
        assertEquals(List.of("30,25", "7,6", "18,16", "4,4"), column(UA, gao, "Metrics"));
    }

    @Test
    void universalAnalyticsPagesOfEachProfile() throws Exception {
        // Profile=9001,9003 with PageSize=1 must page through both views: the first four rows are
        // view 9001's, and the last is view 9003's.
        assertEquals(List.of("2024-01-01|google|30", "2024-01-01|(direct)|7", "2024-01-02|newsletter|18", "2024-01-03|bing|4", "2024-01-05|bing|2"),
                rows(UA + ",9003;PageSize=1", "SELECT date, source, sessions FROM Traffic WHERE" + JANUARY));
    }

    @Test
    void universalAnalyticsSegments() throws Exception {
        String sql = "SELECT source, Dimensions, sessions FROM Traffic WHERE" + JANUARY + " AND Segments = 'gaid::-3'";
        assertEquals(List.of("google|Returning Users|30", "newsletter|Returning Users|18"), rows(UA, sql));
        // Under v3 the segment must keep the same two sources.
        assertEquals(List.of("google", "newsletter"), column(UA + ";ApiVersion=v3", sql, "source"));
        // Segment gaid::-1 keeps all four January traffic rows that gaid::-3 narrows to two.
        assertEquals(4, rows(UA, sql.replace("-3", "-1")).size());
    }

    private static SQLException failure(String properties, String sql) {
        // Returns the thrown exception, so callers can check its message or its cause.
        return assertThrows(SQLException.class, () -> rows(properties, sql));
    }

    @Test
    void errorsOfTheQueryAndOfTheServer() {
        // Eleven metrics are listed (eight names plus x, y and z), one more than the limit of ten.
        assertEquals("At most ten metrics can be specified in the query.", failure(GA4, "SELECT Dimensions FROM Demographics WHERE"
                + " Metrics = 'activeUsers,newUsers,engagedSessions,engagementRate,eventCount,sessions,totalUsers,screenPageViews,x,y,z'").getMessage());
        // Ten dimensions are listed, one more than the limit of nine; this must be checked before
        // the unknown names a to d are.
        assertEquals("At most 9 dimensions can be specified in the query.", failure(GA4, "SELECT Metrics FROM Demographics WHERE"
                + " Metrics = 'activeUsers' AND Dimensions = 'date,country,city,language,userAgeBracket,userGender,a,b,c,d'").getMessage());
        // Selecting only a dimension leaves no metric, which a report request needs.
        assertEquals("At least one metric must be specified in the query.", failure(GA4, "SELECT country FROM Demographics").getMessage());
        assertEquals("Aggregate functions are not supported in reporting tables.", failure(GA4, "SELECT COUNT(country) FROM Demographics").getMessage());
        assertEquals("Unrecognized column foo.", failure(GA4, "SELECT foo FROM Demographics").getMessage());
        // The quota error from the server must reach the caller as the SQLException's message.
        assertEquals("You have used up your daily quota. Request an increase of the maximum quota amount from Google Analytics API.",
                failure("Schema=UniversalAnalytics;ApiVersion=v3;Profile=9002", "SELECT source, sessions FROM Traffic").getMessage());
        SQLException rate = failure("Schema=UniversalAnalytics;ApiVersion=v3;Profile=9004", "SELECT source, sessions FROM Traffic");
        // A rate-limit answer must keep the server's HTTP status, as text, on the
        // ServerResponseException cause.
        assertEquals("429", ((ServerResponseException) rate.getCause()).getCode());
        assertInstanceOf(AccessDeniedException.class, failure("PropertyId=1002", "SELECT country, activeUsers FROM Demographics").getCause());
        assertEquals("This property is denied access to the API. Contact Google Analytics API Support for more information.",
                failure("PropertyId=1004", "SELECT country, activeUsers FROM Demographics").getCause().getMessage());
        // The same query is run a second time so that the cause's type is checked separately from
        // its message.
        assertInstanceOf(AccessDeniedException.class, failure("PropertyId=1004", "SELECT country, activeUsers FROM Demographics").getCause());
    }

    @Test
    void permissionErrorsCanBeIgnored() throws Exception {
        // With IgnorePermissionsException the denied property gives an empty result instead of the
        // AccessDeniedException above.
        assertEquals(List.of(), rows("PropertyId=1002;IgnorePermissionsException=true", "SELECT country, activeUsers FROM Demographics"));
    }
}
