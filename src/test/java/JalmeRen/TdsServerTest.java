/*
 * Runs the remoting daemon with protocol TDS, using RemotingDaemonTest's static API server and
 * helpers, and queries it with the SQL Server JDBC driver. The test checks one query and a refused
 * login.
 */
package JalmeRen;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The remoting daemon with protocol TDS, queried by Microsoft's JDBC driver. */
class TdsServerTest {
    @BeforeAll
    static void startApi() throws Exception {
        // The API server lives in RemotingDaemonTest's static field, and this class starts and
        // stops that same instance.
        RemotingDaemonTest.startApi();
    }

    @AfterAll
    static void stopApi() {
        RemotingDaemonTest.stopApi();
    }

    @Test
    void tdsClientQueriesAndWrongPasswordIsRefused() throws Exception {
        int port = RemotingDaemonTest.freePort();
        // "-t TDS" selects the protocol. Here bind_address sits under a [config] section.
        Thread main = RemotingDaemonTest.startMain("-t", "TDS", "-f", RemotingDaemonTest.tempFile(".ini", "[config]\nbind_address = 127.0.0.1\n"),
                "-c", RemotingDaemonTest.connectionString(), "-d", "ga", "-u", "admin", "-p", "secret", "-P", "" + port);
        // encrypt=false lets the driver connect without TLS. The password is appended per
        // connection.
        String url = "jdbc:sqlserver://127.0.0.1:" + port + ";encrypt=false;user=admin;password=";
        try {
            assertTrue(RemotingDaemonTest.firstColumn(RemotingDaemonTest.connect(url + "secret"), "SELECT displayName FROM Accounts").contains("Demo Account"));
            // A failed login is not SQLState 08S01, so connect rethrows it at once.
            assertTrue(assertThrows(SQLException.class, () -> RemotingDaemonTest.connect(url + "wrong")).getMessage().startsWith("Login failed"));
        } finally {
            main.interrupt();
            // Joining makes sure the daemon has stopped before the API server is shut down.
            main.join();
        }
    }
}
