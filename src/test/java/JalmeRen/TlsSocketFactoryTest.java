/*
 * Checks that TlsSocketFactory sets the cipher suites and TLS versions on the sockets it creates.
 * filterProtocols keeps only the versions selected by a TlsVersions flag mask that are also in the
 * supported list, and throws when none remain.
 */
package JalmeRen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

class TlsSocketFactoryTest {
    private static final String[] TLS12_13 = { "TLSv1.2", "TLSv1.3" };

    @Test
    void socketsGetTheListedSuitesAndTheMaskedVersions() throws Exception {
        String suites = "TLS_AES_128_GCM_SHA256;TLS_AES_256_GCM_SHA384";
        // Suites are separated by ";". The mask ORs flags[2] and flags[3], which the assertions
        // below show enable TLSv1.2 and TLSv1.3.
        TlsSocketFactory factory = new TlsSocketFactory(suites, TlsVersions.flags[2] | TlsVersions.flags[3], null);
        // A local listening socket gives createSocket something to connect to.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                SSLSocket socket = (SSLSocket) factory.createSocket("127.0.0.1", server.getLocalPort())) {
            assertArrayEquals(suites.split(";"), socket.getEnabledCipherSuites());
            assertArrayEquals(TLS12_13, socket.getEnabledProtocols());
        }
    }

    @Test
    void unsupportedVersionsAreDroppedAndNoneLeftThrows() {
        // flags[0] selects no version in the supported list, so only TLSv1.3 from flags[3] is
        // kept.
        assertArrayEquals(new String[] { "TLSv1.3" },
                TlsSocketFactory.filterProtocols(TlsVersions.flags[0] | TlsVersions.flags[3], TLS12_13));
        // flags[1] alone matches nothing supported, which throws a CodecException.
        assertThrows(CodecException.class, () -> TlsSocketFactory.filterProtocols(TlsVersions.flags[1], TLS12_13));
    }
}
