package JalmeRen;

import java.util.*;

public class HttpRequest {
    public HttpRequest(ResultRecord p0, Object p1) throws ApiException { throw new UnsupportedOperationException(); }
    public void setContentType(String p0) throws ApiException { throw new UnsupportedOperationException(); }
    public void setHeader(String p0, String p1) throws ApiException { throw new UnsupportedOperationException(); }
    public void setMethod(String p0) throws ApiException { throw new UnsupportedOperationException(); }
    public void setUrl(String p0) throws ApiException { throw new UnsupportedOperationException(); }
}
