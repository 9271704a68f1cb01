package cdata.jdbc.googleanalytics;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import stubs.AnalyticsApiStandIn;

/** Starts the analytics API stand-in for a test class and connects the driver to it. */
public abstract class DriverFixture {
    /**
     * Static per test class; port 0 picks a free port, read back in url.
     */
    static AnalyticsApiStandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        standIn = AnalyticsApiStandIn.start(0, "secret-token", Path.of("stubs/analytics-data.json"));
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    /** The connection string a user would write, pointed at the stand-in. */
    public static String url(String properties) {
        // The caller's properties come last, and a repeated property such as OAuthAccessToken
        // takes the later value.
        return "jdbc:googleanalytics:OAuthAccessToken=secret-token;ApiBaseUrl=http://127.0.0.1:" + standIn.getPort() + ";" + properties;
    }

    /** Runs the query and gives the named column of each row. */
    public static List<String> column(String properties, String sql, String column) throws SQLException {
        List<String> values = new ArrayList<String>();
        // Each call opens and closes its own connection.
        try (Connection c = DriverManager.getConnection(url(properties)); ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(column));
            }
        }
        return values;
    }
}
