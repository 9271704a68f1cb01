package JalmeRen;

import java.util.*;

public class PooledConnection {
    public PooledConnection(String p0, Object p1) { throw new UnsupportedOperationException(); }
    public void close() { throw new UnsupportedOperationException(); }
    public long getExpiryTime() throws Exception { throw new UnsupportedOperationException(); }
    public String getPassword() { throw new UnsupportedOperationException(); }
    public String getProxyHost() { throw new UnsupportedOperationException(); }
    public String getUserName() { throw new UnsupportedOperationException(); }
    public boolean isConnected() { throw new UnsupportedOperationException(); }
    public void reset() { throw new UnsupportedOperationException(); }
    public void setExpiryTime(long p0) { throw new UnsupportedOperationException(); }
    public void setPassword(String p0) { throw new UnsupportedOperationException(); }
    public void setProxyHost(String p0) { throw new UnsupportedOperationException(); }
    public void setUserName(String p0) { throw new UnsupportedOperationException(); }
}
