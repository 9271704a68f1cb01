package JalmeRen;

import java.util.*;

public class ConnectionHolder {
    public void checkPermission(String p0, String p1) throws ApiException { throw new UnsupportedOperationException(); }
    public String getProperty(String p0) throws ApiException { throw new UnsupportedOperationException(); }
    public Object getRequestOptions() throws ApiException { throw new UnsupportedOperationException(); }
}
