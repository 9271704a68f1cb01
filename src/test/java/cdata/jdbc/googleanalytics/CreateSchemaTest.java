/*
 * Calls the CreateSchema procedure through the driver with Location set to a temporary folder,
 * then reads back the script it writes or returns. It also queries the new table against the local
 * API. Failing calls must leave the folder empty.
 */
package cdata.jdbc.googleanalytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CreateSchema stored procedure through the driver, against the analytics API stand-in. */
class CreateSchemaTest extends DriverFixture {
    /**
     * JUnit gives each test a new empty folder, so scripts from one test never reach another.
     */
    @TempDir
    Path location;

    private ResultSet exec(String properties, String sql) throws SQLException {
        Connection c = DriverManager.getConnection(url("Location=" + location + ";" + properties));
        return c.createStatement().executeQuery(sql);
    }

    @Test
    void ga4TableIsWrittenThenQueried() throws Exception {
        // Dimensions and metrics are given separately, and the table gets its columns in that
        // order.
        ResultSet rs = exec("PropertyId=1001",
                "EXEC CreateSchema TableName='MyReport', Dimensions='date,country', Metrics='activeUsers,sessions'");
        assertInstanceOf(GoogleAnalyticsSPResultSet.class, rs);
        assertTrue(rs.next());
        assertEquals("True", rs.getString("Success"));
        // The default schema puts the script under GoogleAnalytics4 in Location, named after the
        // table.
        assertEquals(location.resolve("GoogleAnalytics4/MyReport.rsd").toString(), rs.getString("SchemaFile"));
        rs = exec("PropertyId=1001", "SELECT * FROM MyReport WHERE StartDate = '2024-01-01' AND EndDate = '2024-01-01'");
        assertEquals("date,country,activeUsers,sessions", columns(rs, 4));
        assertTrue(rs.next());
        assertEquals("2024-01-01 United States 40 52", rs.getString(1) + " " + rs.getString(2) + " " + rs.getInt(3) + " " + rs.getInt(4));
    }

    /**
     * Joins the names of columns 1 to count with commas.
     */
    private static String columns(ResultSet rs, int count) throws SQLException {
        StringBuilder names = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            names.append(i > 1 ? "," : "").append(rs.getMetaData().getColumnName(i));
        }
        return names.toString();
    }

    @Test
    void everyMetadataFieldUniversalTypesAndFileData() throws Exception {
        // Without Dimensions or Metrics, the script gets every field the metadata lists.
        exec("PropertyId=1001", "EXEC CreateSchema TableName='All'");
        // The API has no rows for this date, so the query succeeds with an empty result.
        assertEquals(List.of(), column("Location=" + location + ";PropertyId=1001", "SELECT * FROM All WHERE StartDate = '2020-01-01' AND EndDate = '2020-01-01'", "date"));
        String all = Files.readString(location.resolve("GoogleAnalytics4/All.rsd"));
        // The check matches the script text exactly, including the two spaces before xs:type.
        assertTrue(all.contains("name=\"eventName\"") && all.contains("name=\"totalRevenue\"  xs:type=\"decimal\""));

        // The UniversalAnalytics schema writes under its own folder. The metric given as
        // "bounceRate=Bounce Rate" still yields a column named bounceRate, and Profile becomes a
        // default value.
        exec("Schema=UniversalAnalytics;ApiVersion=v3", "EXEC CreateSchema TableName='Ua', Dimensions='country', Metrics='bounceRate=Bounce Rate', Profile='9001'");
        String ua = Files.readString(location.resolve("UniversalAnalytics/Ua.rsd"));
        assertTrue(ua.contains("name=\"bounceRate\"  xs:type=\"decimal\"") && ua.contains("default=\"9001\""));

        // WriteToFile='false' returns the script as Base64 in FileData and writes no file.
        ResultSet rs = exec("PropertyId=1001", "EXEC CreateSchema TableName='Data', Metrics='sessions', WriteToFile='false'");
        assertTrue(rs.next());
        assertTrue(new String(Base64.getDecoder().decode(rs.getString("FileData")), StandardCharsets.UTF_8).contains("<api:info title=\"Data\""));
        assertFalse(Files.exists(location.resolve("GoogleAnalytics4/Data.rsd")));
    }

    @Test
    void badRequestsWriteNothing() throws Exception {
        assertEquals("The table name is null or empty.",
                assertThrows(SQLException.class, () -> exec("", "EXEC CreateSchema Metrics='sessions'")).getMessage());
        assertEquals("The table name '../Out' is not valid.",
                assertThrows(SQLException.class, () -> exec("", "EXEC CreateSchema TableName='../Out'")).getMessage());
        assertEquals("The connection property 'Location' must be specified.", assertThrows(SQLException.class,
                () -> DriverManager.getConnection(url("")).createStatement().executeQuery("EXEC CreateSchema TableName='T'")).getMessage());
        // Files.walk also counts the folder itself, so a count of 1 means no file or subfolder was
        // created.
        try (var files = Files.walk(location)) {
            assertEquals(1, files.count());
        }
    }
}
