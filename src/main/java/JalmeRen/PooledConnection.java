package JalmeRen;

import java.security.MessageDigest;

/**
 * A connection held by a ResourcePool: the pool key it belongs to, its digest context, its
 * session settings (proxy host and credentials) and the time its idle stay expires. It is
 * connected from creation until closed.
 */
public class PooledConnection {
    private final String poolKey;
    private final Object context;
    /**
     * A new connection counts as connected. close() only clears this flag.
     */
    private boolean connected = true;
    private long expiryTime;
    private String proxyHost;
    private String userName;
    private String password;

    public PooledConnection(String poolKey, Object context) {
        this.poolKey = poolKey;
        this.context = context;
    }

    public boolean isConnected() {
        return connected;
    }

    public void close() {
        connected = false;
    }

    /** Clears the session settings and the digest context; the expiry time stays. */
    public void reset() {
        proxyHost = null;
        userName = null;
        password = null;
        // Only a MessageDigest context is reset; any other context object is left as it is.
        if (context instanceof MessageDigest) {
            ((MessageDigest) context).reset();
        }
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    /** Sets the expiry time in epoch milliseconds; -1 keeps the current one. */
    public void setExpiryTime(long expiryTime) {
        // -1 is a sentinel, so an expiry of exactly -1 can never be stored. Any other value, 0 or
        // negative too, replaces the current one.
        if (expiryTime != -1) {
            this.expiryTime = expiryTime;
        }
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
