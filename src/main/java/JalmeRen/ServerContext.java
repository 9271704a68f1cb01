package JalmeRen;

import java.util.*;

public class ServerContext {
    public static String CONNECTION_PROPERTY = null;
    public static String LOG_FILE = null;
    public static String LOG_ROTATION_SCHEME = null;
    public static String VERBOSITY = null;
    public void activateUser(String p0) throws Exception { throw new UnsupportedOperationException(); }
    public void addAccess(String p0, String p1) throws Exception { throw new UnsupportedOperationException(); }
    public void addDatabase(String p0, String p1) throws Exception { throw new UnsupportedOperationException(); }
    public void addUser(String p0, String p1) throws Exception { throw new UnsupportedOperationException(); }
    public void applyLogSettings() throws Exception { throw new UnsupportedOperationException(); }
    public void applyProtocol() throws Exception { throw new UnsupportedOperationException(); }
    public String getDisplayName() throws Exception { throw new UnsupportedOperationException(); }
    public void logError(String p0) throws Exception { throw new UnsupportedOperationException(); }
    public void logInfo(String p0) throws Exception { throw new UnsupportedOperationException(); }
    public void setCertificate(int p0, String p1, String p2, String p3) throws Exception { throw new UnsupportedOperationException(); }
    public void setClientTimeout(int p0) throws Exception { throw new UnsupportedOperationException(); }
    public void setMaxConnections(int p0) throws Exception { throw new UnsupportedOperationException(); }
    public void setPoolSize(int p0) throws Exception { throw new UnsupportedOperationException(); }
    public void setPort(int p0) throws Exception { throw new UnsupportedOperationException(); }
    public void setProgramName(String p0) throws Exception { throw new UnsupportedOperationException(); }
    public void setProtocol(String p0) throws Exception { throw new UnsupportedOperationException(); }
    public void setSessionTimeout(int p0) throws Exception { throw new UnsupportedOperationException(); }
    public void setVariable(String p0, Object p1) throws Exception { throw new UnsupportedOperationException(); }
    public void start() throws Exception { throw new UnsupportedOperationException(); }
    public void stop() throws Exception { throw new UnsupportedOperationException(); }
    public void testConnection(String p0) throws Exception { throw new UnsupportedOperationException(); }
}
