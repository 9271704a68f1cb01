/*
 * Starts an OAuthRedirectHandler on a free local port before each test and sends it raw browser
 * requests, checking the reply bytes, what it stores in the shared OAuthSettings, and its handled
 * and busy flags.
 */
package JalmeRen;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OAuthRedirectHandlerTest {
    private final OAuthSettings settings = new OAuthSettings();
    private final OAuthRedirectHandler handler = new OAuthRedirectHandler(settings);
    private int port;

    @BeforeEach
    void start() throws Exception {
        handler.setSuccessPage("OK-PAGE");
        handler.setErrorPage("ERR-PAGE");
        handler.setTimeout(1);
        // Opening and closing a ServerSocket on port 0 finds a free port for the handler to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The redirect address the caller chose: the listener binds its port.
        handler.setServerName("127.0.0.1:" + port);
        handler.start();
    }

    @AfterEach
    void stop() {
        handler.stop();
    }

    /** The browser's GET; the reply, or "" when the listener closes the connection unanswered. */
    private String get(String path) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(UTF_8));
            // Reading to the end of the stream returns once the listener closes the connection.
            return new String(socket.getInputStream().readAllBytes(), UTF_8);
        }
    }

    /** Waits as a caller does: the handler clears busy just after it sends the reply. */
    private void assertIdle() throws InterruptedException {
        for (int i = 0; handler.isBusy() && i < 200; i++) {
            Thread.sleep(5);
        }
        assertFalse(handler.isBusy());
    }

    @Test
    void codeFlow() throws Exception {
        // Content-Length 7 is the byte length of OK-PAGE.
        assertEquals("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: 7\r\n\r\nOK-PAGE", get("/?code=abc&state=s"));
        assertEquals("abc", settings.getAuthorizationCode());
        assertEquals(Map.of("code", "abc", "state", "s"), settings.getCallbackParameters());
        assertTrue(handler.isHandled());
        assertIdle();
        // Once a code is handled, later requests get no reply and do not replace it.
        assertEquals("", get("/?code=other"));
        assertEquals("abc", settings.getAuthorizationCode());
    }

    @Test
    void implicitTokens() throws Exception {
        settings.setVersion("2.0");
        settings.setGrantType("implicit");
        // %2B decodes to +, and expires_in is read as the number 3600.
        assertTrue(get("/?access_token=a%2Bb&refresh_token=r1&expires_in=3600&redirect=1").endsWith("OK-PAGE"));
        assertEquals("a+b", settings.getAccessToken());
        assertEquals("r1", settings.getRefreshToken());
        assertEquals(3600, settings.getExpiresIn());
        assertTrue(handler.isHandled());
    }

    @Test
    void errorPage() throws Exception {
        handler.setErrorPage("<p>Fehler ✗ – schließen</p>");
        assertTrue(get("/?error=access_denied&error_description=User%20denied&error_uri=u")
            .endsWith("Content-Length: 32\r\n\r\n<p>Fehler ✗ – schließen</p>"));
        assertEquals("access_denied", settings.getError());
        assertEquals("User denied", settings.getErrorDescription());
        assertEquals("u", settings.getErrorUri());
        // An error reply leaves handled false.
        assertFalse(handler.isHandled());
        assertIdle();
        // The protected certificate cannot be decrypted; the handler swallows that.
        assertDoesNotThrow(handler::sendProtected);
    }

    @Test
    void fragmentScriptThenErrorAndFavicon() throws Exception {
        // A favicon request is closed without a reply.
        assertEquals("", get("/favicon.ico"));
        // A bare path gets a script that turns the URL fragment into a query and navigates to it,
        // leaving the handler busy for the next request.
        assertTrue(get("/").contains("window.location=url.replace(/#/, \"?\");"));
        assertTrue(handler.isBusy());
        // With only state and redirect, neither a code nor a token, the error page is sent.
        assertTrue(get("/?state=s&redirect=1").endsWith("ERR-PAGE"));
        assertIdle();
        assertFalse(handler.isHandled());
    }
}
