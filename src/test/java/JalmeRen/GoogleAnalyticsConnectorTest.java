/*
 * Runs GoogleAnalyticsConnector.executeRequest against a local analytics server loaded from
 * stubs/analytics-data.json and checks what it pushes: rows, next-page markers and the exception
 * type for each kind of failure. The report helper builds the request context from inputs, the
 * parsed query, a connection holder and a page provider that records each requested next page;
 * rows go to the pushed list, which is new for each test.
 */
package JalmeRen;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.AnalyticsApiStandIn;

/** GoogleAnalyticsConnector sending GA4 reports over HTTP to the analytics API stand-in. */
class GoogleAnalyticsConnectorTest {
    /**
     * The %s takes the dimension; the limit of 2 sets how many rows one page returns.
     */
    private static final String REPORT = "{\"dimensions\":[{\"name\":\"%s\"}],\"metrics\":[{\"name\":\"activeUsers\"}],"
            + "\"dateRanges\":[{\"startDate\":\"2024-01-01\",\"endDate\":\"2024-01-31\"}],"
            + "\"orderBys\":[{\"metric\":{\"metricName\":\"activeUsers\"},\"desc\":true}],\"limit\":2}";
    private static AnalyticsApiStandIn standIn;
    private static String base;
    private final List<ResultRecord> pushed = new ArrayList<>();
    private final List<String> nextPages = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server take a free port, read back for the base address; the token given
        // here is the one it accepts.
        standIn = AnalyticsApiStandIn.start(0, "secret-token", Path.of("stubs/analytics-data.json"));
        base = "http://127.0.0.1:" + standIn.getPort();
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    /** Runs a runReport of the property by one dimension, with ApiBaseUrl pointing at the base address. */
    private void report(String apiBase, String token, String property, String dimension, String... inputs) throws Exception {
        ResultRecord in = new ResultRecord();
        in.set("oauthaccesstoken", token);
        in.set("schema", "GoogleAnalytics4");
        in.set("service", "reporting");
        in.set("offset", "0");
        in.set("ApiBaseUrl", apiBase);
        in.set("url", GoogleAnalyticsConnector.dataUrl + "properties/" + property + ":runReport");
        // The extra inputs come as name, value pairs; an odd count leaves the last name without a
        // value and fails with an index error.
        for (int i = 0; i < inputs.length; i += 2) {
            in.set(inputs[i], inputs[i + 1]);
        }
        Map<String, Object> objects = new HashMap<>();
        objects.put("query", QueryHolder.parse("SELECT country, activeUsers FROM Events LIMIT 10"));
        objects.put("connection", new ConnectionHolder(Map.of()));
        // The provider receives each next-page marker the connector asks for.
        objects.put("PAGEPROVIDER", (PageProvider) nextPages::add);
        RequestContext ctx = new RequestContext(in, objects, pushed::add);
        new GoogleAnalyticsConnector().executeRequest(ctx, "POST", String.format(REPORT, dimension), null);
    }

    @Test
    void runReportPushesTheSummedRowsOfThePageAndAsksForTheNext() throws Exception {
        report(base, "secret-token", "1001", "country");

        // The limit of 2 keeps two of the three January countries, highest activeUsers first.
        assertEquals(2, pushed.size());
        assertEquals("United States", pushed.get(0).getValue("country"));
        assertEquals("66", pushed.get(0).getValue("activeUsers"));
        assertEquals("Germany", pushed.get(1).getValue("country"));
        assertEquals("15", pushed.get(1).getValue("activeUsers"));
        // three countries in January, two on this page: the next starts at offset 2
        assertEquals(List.of("2|2"), nextPages);
    }

    @Test
    void invalidCredentialsAreAnAuthException() {
        // Any other token makes the server refuse the call, which surfaces as an AuthException.
        assertThrows(AuthException.class, () -> report(base, "wrong-token", "1001", "country"));
    }

    @Test
    void forbiddenPropertyIsIgnoredWhenPermissionErrorsAreIgnored() throws Exception {
        // Property 1002 is refused for this token; with ignorePermissionsException true the call
        // ends without rows or an exception.
        report(base, "secret-token", "1002", "country", "ignorePermissionsException", "true");

        assertTrue(pushed.isEmpty());
    }

    @Test
    void errorBodyGivesTheServersMessage() {
        // An unknown dimension makes the server return an error body, whose message becomes the
        // exception's message.
        ApiException error = assertThrows(ApiException.class, () -> report(base, "secret-token", "1001", "fooBar"));

        assertEquals("Field fooBar is not a valid dimension.", error.getMessage());
    }

    @Test
    void htmlFromAServerErrorIsAnInvalidResponse() throws Exception {
        // A second local server answers every path with a 502 and an HTML page, which is not a
        // body the connector can read.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            byte[] page = "<html><body><p>502 Bad Gateway</p></body></html>".getBytes(UTF_8);
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        gateway.start();
        try {
            String url = "http://127.0.0.1:" + gateway.getAddress().getPort();
            ServerResponseException error = assertThrows(ServerResponseException.class, () -> report(url, "secret-token", "1001", "country"));
            assertEquals("Operation failed. Invalid response returned from server.", error.getMessage());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            gateway.stop(0);
        }
    }
}
