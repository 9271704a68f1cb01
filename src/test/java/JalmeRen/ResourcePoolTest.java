/*
 * Checks how ResourcePool hands out, reuses, caps and drops PooledConnection objects under a pool
 * key built from the proxy host "proxy". acquire returns null once maxSize connections are out.
 * release keeps a connection for reuse only if it is open and matches the key; otherwise the
 * connection is closed and its slot freed. evictIdle closes connections that have been idle longer
 * than the timeout.
 */
package JalmeRen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ResourcePoolTest {
    private static ResourcePool pool(long idleTimeout, int maxSize) throws Exception {
        return new ResourcePool(Digests.getPoolKey("proxy", null, null, null, false), idleTimeout, maxSize);
    }

    @Test
    void releasedConnectionsAreReusedUpToMaxSize() throws Exception {
        // With maxSize 2, a third acquire gets null rather than waiting.
        ResourcePool pool = pool(60000, 2);
        PooledConnection a = pool.acquire();
        PooledConnection b = pool.acquire();
        assertNotSame(a, b);
        assertNull(pool.acquire());
        // "PROXY" still matches the key built from "proxy", so a's release keeps it for reuse.
        a.setProxyHost("PROXY");
        a.setUserName("user");
        pool.release(a);
        // A 60-second timeout leaves a in the pool, and the user name set before release survives
        // reuse.
        pool.evictIdle();
        assertSame(a, pool.acquire());
        assertEquals("user", a.getUserName());
        // Discarding b closes it and frees its slot, so the next acquire succeeds again.
        pool.discard(b);
        assertFalse(b.isConnected());
        assertNotNull(pool.acquire());
    }

    @Test
    void expiredClosedAndForeignConnectionsFreeTheirSlot() throws Exception {
        // An idle timeout of 0 expires every released connection at the next eviction. maxSize 1
        // makes each later acquire depend on the previous slot being freed.
        ResourcePool pool = pool(0, 1);
        PooledConnection c = pool.acquire();
        c.setProxyHost("proxy");
        pool.release(c);
        // The sleep makes the idle time exceed the zero timeout.
        Thread.sleep(5);
        pool.evictIdle();
        assertFalse(c.isConnected());
        c = pool.acquire();
        c.setProxyHost("other");
        // A host that does not match the key closes the connection on release.
        pool.release(c);
        assertFalse(c.isConnected());
        c = pool.acquire();
        pool.release(c); // no proxy host: no pool key
        assertFalse(c.isConnected());
        c = pool.acquire();
        c.close();
        pool.release(c);
        c = pool.acquire();
        c.setProxyHost("proxy");
        pool.release(c);
        // Closing a pooled connection while idle must not hand it out again: the next acquire
        // gives a new connection.
        c.close(); // while idle
        PooledConnection d = pool.acquire();
        assertNotNull(d);
        assertNotSame(c, d);
    }
}
