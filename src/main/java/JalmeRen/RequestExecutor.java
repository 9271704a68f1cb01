package JalmeRen;

import java.util.*;

public class RequestExecutor {
    public RequestExecutor(HttpRequest p0) throws ApiException { throw new UnsupportedOperationException(); }
    public void addListener(StreamListener p0) throws ApiException { throw new UnsupportedOperationException(); }
    public void close() throws ApiException { throw new UnsupportedOperationException(); }
    public void post() throws ApiException { throw new UnsupportedOperationException(); }
    public void send() throws ApiException { throw new UnsupportedOperationException(); }
    public void setBody(String p0) throws ApiException { throw new UnsupportedOperationException(); }
}
