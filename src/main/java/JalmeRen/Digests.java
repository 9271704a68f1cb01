package JalmeRen;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** SHA-256 digests: fresh digest contexts, and the pool key that names a connection pool. */
public class Digests {

    /** A new SHA-256 digest context. */
    public static Object createContext() {
        try {
            // Every Java platform must provide SHA-256, so the catch below should not run.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The pool key of a host with its port, user and password (null when not used) and whether
     * TLS is used: the hex SHA-256 of those values, so that no password shows in it. The host
     * is case-insensitive; a missing host has no key.
     */
    public static String getPoolKey(String host, Object port, Object user, Object password, boolean secure)
            throws ApiException {
        if (host == null || host.isEmpty()) {
            throw new ApiException("PoolKey", "A pool key needs a host.");
        }
        // A null port, user or password adds the text "null". For example
        // "db\n5432\nnull\nnull\nfalse".
        String text = host.toLowerCase() + "\n" + port + "\n" + user + "\n" + password + "\n" + secure;
        // Each call gets a fresh context, because MessageDigest is not thread-safe.
        MessageDigest digest = (MessageDigest) createContext();
        return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
