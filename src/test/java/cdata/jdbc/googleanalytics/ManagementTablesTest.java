/*
 * Queries the management tables of the GA4 and UniversalAnalytics schemas through DriverManager,
 * using DriverFixture's url and column helpers against a local analytics API. The tests cover
 * paging, WHERE filters, LIKE, ORDER BY, LIMIT, aggregates and missing fields. They also check
 * that failures reach the caller as SQLException messages. Expected values are the records the
 * local API serves.
 */
package cdata.jdbc.googleanalytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The management tables through DriverManager, against the analytics API stand-in. */
class ManagementTablesTest extends DriverFixture {
    @Test
    void ga4AccountsAcrossPagesWithTheirMetadata() throws Exception {
        // PageSize=1 puts each account on its own API page, so getting both rows shows the driver
        // follows the next pages.
        try (Connection c = DriverManager.getConnection(url("PageSize=1"));
             ResultSet rs = c.createStatement().executeQuery("SELECT * FROM Accounts")) {
            ResultSetMetaData md = rs.getMetaData();
            // Column 1 is name, reported as VARCHAR from table Accounts.
            assertInstanceOf(GoogleAnalyticsResultSetMetaData.class, md);
            assertEquals("name", md.getColumnName(1));
            assertEquals(Types.VARCHAR, md.getColumnType(1));
            assertEquals("Accounts", md.getTableName(1));
            List<String> names = new ArrayList<String>();
            while (rs.next()) {
                names.add(rs.getString("name") + "=" + rs.getString("displayName"));
            }
            assertEquals(List.of("accounts/100=Demo Account", "accounts/200=Shop Account"), names);
        }
    }

    @Test
    void ga4PropertiesOfAllAccountsOfParentsAndById() throws Exception {
        // The listing covers the properties of all accounts, in the order shown here.
        assertEquals(List.of("1001", "1002", "1004", "2001", "1003"), column("PageSize=1", "SELECT * FROM Properties", "Id"));
        // Naming both accounts as Parent gives the same rows in the same order.
        assertEquals(List.of("1001", "1002", "1004", "2001", "1003"),
                column("", "SELECT * FROM Properties WHERE Parent IN ('accounts/100', 'accounts/200')", "Id"));
        assertEquals(List.of("Demo Web", "Shop App"), column("", "SELECT * FROM Properties WHERE Id IN ('1001', '1003')", "displayName"));
        // Equality on displayName is exact: only the property named exactly "Shop" matches.
        assertEquals(List.of("2001"), column("", "SELECT Id, displayName FROM Properties WHERE displayName = 'Shop'", "Id"));
        // Property 1004 has no createTime, so it drops out here.
        assertEquals(List.of("1001", "1002", "2001", "1003"), column("", "SELECT Id FROM Properties WHERE createTime IS NOT NULL", "Id"));
    }

    @Test
    void aFieldTheRecordLacksIsNull() throws Exception {
        // Property 1004, third in the listing, lacks industryCategory, and the column gives null
        // instead of failing.
        assertEquals(Arrays.asList("TECHNOLOGY", "GAMES", null, "SHOPPING", "SHOPPING"), column("", "SELECT * FROM Properties", "industryCategory"));
        // id > '9002' keeps profiles 9003 and 9004, and only the first has created. The first 10
        // characters give the date part.
        assertEquals(Arrays.asList("2017-01-01", null), column("Schema=UniversalAnalytics", "SELECT id, created FROM Profiles WHERE id > '9002'", "created")
                .stream().map(t -> t == null ? null : t.substring(0, 10)).toList());
    }

    @Test
    void listsMeetTheWhereAndComeInTheOrderBy() throws Exception {
        // A WHERE that matches nothing yields an empty result, not an error.
        assertEquals(List.of(), column("", "SELECT * FROM Accounts WHERE displayName = 'nope'", "name"));
        assertEquals(List.of("accounts/200", "accounts/100"), column("", "SELECT name FROM Accounts ORDER BY displayName DESC", "name"));
        // LIMIT applies after ORDER BY, so the single row is the first in descending order.
        assertEquals(List.of("accounts/200"), column("", "SELECT name FROM Accounts ORDER BY displayName DESC LIMIT 1", "name"));
        assertEquals(List.of("9001"), column("Schema=UniversalAnalytics", "SELECT * FROM Profiles WHERE id = '9001'", "id"));
        assertEquals(List.of("accounts/200"), column("", "SELECT name FROM Accounts WHERE displayName LIKE 'Shop%'", "name"));
        assertEquals(List.of("city"), column("", "SELECT apiName FROM Metadata WHERE apiName LIKE 'cit%'", "apiName"));
        // '%view' matches names ending in "view", here those of profiles 9003 and 9004.
        assertEquals(List.of("9003", "9004"), column("Schema=UniversalAnalytics", "SELECT id FROM Profiles WHERE name LIKE '%view'", "id"));
        assertEquals(List.of("Sign up"), column("Schema=UniversalAnalytics", "SELECT name FROM Goals WHERE name LIKE 'Sign%'", "name"));
    }

    @Test
    void aggregatesOverTheRowsOfAListing() throws Exception {
        // COUNT(*) still gives 2: LIMIT 1 caps the single aggregate row, not the rows counted.
        assertEquals(List.of("2"), column("", "SELECT COUNT(*) FROM Accounts LIMIT 1", "COUNT(*)"));
        // WHERE filters the rows before they are counted.
        assertEquals(List.of("1"), column("", "SELECT COUNT(*) FROM Accounts WHERE displayName LIKE 'Shop%'", "COUNT(*)"));
        assertEquals(List.of("4"), column("Schema=UniversalAnalytics", "SELECT COUNT(*) FROM Profiles", "COUNT(*)"));
        // The expected text comes from Timestamp.toString, which uses the JVM's default time zone,
        // so the driver's value is compared in that zone.
        assertEquals(List.of(Timestamp.from(Instant.parse("2021-03-01T10:05:00Z")).toString()), column("", "SELECT MIN(createTime) FROM Properties", "MIN(createTime)"));
    }

    @Test
    void ga4ListsOfAProperty() throws Exception {
        // PropertyId picks the property whose links and streams these tables list.
        assertEquals(List.of("ana@example.com", "ben@example.com"), column("PropertyId=1001", "SELECT * FROM UserLinks", "emailAddress"));
        assertEquals(List.of("1234567890"), column("PropertyId=1001", "SELECT * FROM GoogleAdsLinks", "customerId"));
        assertEquals(List.of("projects/4711"), column("PropertyId=1001", "SELECT * FROM FirebaseLinks", "project"));
        assertEquals(List.of("properties/1001"), column("PropertyId=1001", "SELECT * FROM DataStreams", "parent"));
        // propertySummaries holds the nested summaries as text, which includes the property names.
        assertTrue(column("", "SELECT * FROM AccountSummaries", "propertySummaries").get(0).contains("properties/1001"));
    }

    @Test
    void universalAnalyticsLists() throws Exception {
        // ApiVersion=v3 is set together with the schema for every UniversalAnalytics query below.
        String ua = "Schema=UniversalAnalytics;ApiVersion=v3";
        assertEquals(List.of("Demo Account"), column(ua, "SELECT * FROM Accounts", "name"));
        assertEquals(List.of("UA-100-1"), column(ua, "SELECT * FROM WebProperties", "id"));
        assertEquals(List.of("9001", "9002", "9003", "9004"), column(ua, "SELECT * FROM Profiles", "id"));
        assertEquals(List.of("All Users", "Returning Users"), column(ua, "SELECT * FROM Segments", "name"));
        assertEquals(List.of("Sign up"), column(ua, "SELECT * FROM Goals", "name"));
    }

    @Test
    void errorsReachTheCallerAsSqlExceptions() {
        // An empty token fails before any API call is made.
        assertEquals("You must provide the OAuth access token. Refer to the help documentation to obtain the access token.",
                assertThrows(SQLException.class, () -> column("OAuthAccessToken=", "SELECT * FROM Accounts", "name")).getMessage());
        // The API's 401 response becomes the SQLException message.
        assertEquals("401 Unauthorized.",
                assertThrows(SQLException.class, () -> column("OAuthAccessToken=wrong", "SELECT * FROM Accounts", "name")).getMessage());
        assertEquals("Table 'Nope' does not exist.",
                assertThrows(SQLException.class, () -> column("", "SELECT * FROM Nope", "name")).getMessage());
        for (String sql : List.of("SELECT 1", "SHOW TABLES", "SHOW DATABASES")) {
            // The query fails before any row is read, so column "1" is never looked up.
            assertEquals("The SQL statement '" + sql + "' is not supported.", assertThrows(SQLException.class, () -> column("", sql, "1")).getMessage());
        }
        // An unknown column in the select list is rejected with its name in the message.
        assertEquals("Unrecognized column foo.", assertThrows(SQLException.class, () -> column("", "SELECT foo FROM Accounts", "name")).getMessage());
    }
}
