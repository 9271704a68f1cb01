/*
 * Starts a local analytics API once for the class and launches the remoting daemon against it in
 * two ways: through main on its own thread, or through startServer with a ServerContext that the
 * test stops itself. MySQL clients then connect over JDBC. The static api field and the helpers
 * are package-visible and are reused by TdsServerTest. startApi must run before connectionString,
 * which reads the API's port.
 */
package JalmeRen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.AnalyticsApiStandIn;

/** The remoting daemon started as a user starts it, with the API stand-in behind the driver, queried by MySQL Connector/J. */
class RemotingDaemonTest {
    /**
     * Shared with TdsServerTest, which starts and stops it through this class's methods.
     */
    static AnalyticsApiStandIn api;

    @BeforeAll
    static void startApi() throws Exception {
        // Port 0 lets the system choose a port, which getPort reports later; the token must match
        // the one in connectionString.
        api = AnalyticsApiStandIn.start(0, "secret-token", Path.of("stubs/analytics-data.json"));
    }

    @AfterAll
    static void stopApi() {
        api.stop();
    }

    static String connectionString() {
        // ApiBaseUrl sends the driver's API calls to the local server instead of the public one.
        return "Schema=GoogleAnalytics4;OAuthAccessToken=secret-token;ApiBaseUrl=http://127.0.0.1:" + api.getPort();
    }

    static int freePort() throws Exception {
        // The socket is closed on return, so the port is free for the daemon to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String tempFile(String suffix, String text) throws Exception {
        File file = File.createTempFile("daemon", suffix);
        // The file is removed when the JVM exits, so every test can write its own config or log
        // without cleanup code.
        file.deleteOnExit();
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    /** Runs main on a thread of its own; interrupting the thread stops the daemon. */
    static Thread startMain(String... args) {
        // Running main on its own thread keeps the test thread free to connect while the daemon
        // serves.
        Thread main = new Thread(() -> RemotingServerLauncher.main(args));
        main.start();
        return main;
    }

    /** Connects, waiting while the daemon is not listening yet. */
    static Connection connect(String url) throws Exception {
        // There are at most 101 attempts, 200 ms apart, which is about 20 seconds in all.
        for (int i = 0;; i++) {
            try {
                return DriverManager.getConnection(url);
            } catch (SQLException e) {
                // Only SQLState 08S01, a communication link failure, is retried, because the
                // daemon may not be listening yet. Login and access errors such as 1044 or 1045
                // are thrown at once.
                if (i == 100 || !"08S01".equals(e.getSQLState())) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    static List<String> firstColumn(Connection connection, String sql) throws Exception {
        List<String> values = new ArrayList<String>();
        // Listing the connection in the try closes it together with the result set, so callers
        // pass a fresh connection that this method then owns.
        try (connection; ResultSet rs = connection.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    @Test
    void mainStartsTheDaemonForMySqlClients() throws Exception {
        int port = freePort();
        // The database name, user, password and port given here must match the JDBC URL on the
        // next lines.
        Thread main = startMain("-f", tempFile(".ini", "[mysql_vars]\nbind_address = 127.0.0.1\n"), "-c", connectionString(),
                "-d", "ga", "-u", "admin", "-p", "secret", "-P", "" + port);
        try {
            Connection c = connect("jdbc:mysql://127.0.0.1:" + port + "/ga?user=admin&password=secret");
            assertTrue(firstColumn(c, "SELECT displayName FROM Accounts").contains("Demo Account"));
        } finally {
            // Interrupting and then joining stops the daemon before the next test takes another
            // port.
            main.interrupt();
            main.join();
        }
    }

    @Test
    void configFileUsersAndAccessList() throws Exception {
        int port = freePort();
        String log = tempFile(".log", "");
        String db = connectionString();
        // The same API backs both databases. The [acl] section lets bob use only ga, while admin
        // may use ga and other.
        String config = tempFile(".ini", "[mysqld]\nport = " + port + "\nlogfile = " + log + "\nlogrotationscheme = 0\n"
                + "[users]\nadmin = secret\nbob = builder\n[databases]\nga = " + db + "\nother = " + db
                + "\n[acl]\nga = admin,bob\nother = admin\n[mysql_vars]\nbind_address = 127.0.0.1\n");
        ServerContext server = new ServerContext();
        // startServer returns while the server keeps running, so the finally block must stop it.
        // The label "test" shows up in the log line checked below.
        RemotingServerLauncher.startServer(server, RemotingServerLauncher.parseArguments(new String[] { "-f", config }), "test");
        String url = "jdbc:mysql://127.0.0.1:" + port + "/";
        try {
            assertTrue(firstColumn(connect(url + "ga?user=bob&password=builder"), "SELECT displayName FROM Accounts").contains("Demo Account"));
            assertTrue(Files.readString(Path.of(log)).contains("test remoting server is starting."));
            // bob's password is right, but the ACL denies him the database, giving MySQL error
            // 1044. A wrong password gives 1045.
            assertEquals(1044, assertThrows(SQLException.class, () -> connect(url + "other?user=bob&password=builder")).getErrorCode());
            assertEquals(1045, assertThrows(SQLException.class, () -> connect(url + "ga?user=admin&password=wrong")).getErrorCode());
        } finally {
            server.stop();
        }
    }

    @Test
    void badTokenStopsTheStart() {
        // With --test and a wrong token, the start fails inside startServer instead of leaving a
        // server that cannot reach the API.
        String[] args = { "-c", connectionString().replace("secret-token", "wrong"), "-d", "ga", "--test" };
        ApiException e = assertThrows(ApiException.class,
                () -> RemotingServerLauncher.startServer(new ServerContext(), RemotingServerLauncher.parseArguments(args), "test"));
        assertEquals("The remoting daemon cannot be started.", e.getMessage());
    }

    @Test
    void aNamedDatabaseOfTheConfigFileIsTestedWithItsOwnConnection() throws Exception {
        // Only ga has the right token. Selecting ga with -d means just that entry is tested, so
        // the start must succeed despite the bad token under other.
        String config = tempFile(".ini", "[databases]\nga = " + connectionString() + "\nother = " + connectionString().replace("secret-token", "wrong")
                + "\n[mysql_vars]\nbind_address = 127.0.0.1\n");
        ServerContext server = new ServerContext();
        RemotingServerLauncher.startServer(server, RemotingServerLauncher.parseArguments(new String[] { "-f", config, "-d", "ga", "--test", "-P", "" + freePort() }), "test");
        server.stop();
    }
}
