package JalmeRen;

import java.util.*;

public class HttpServer {
    public HttpServer(EventListener p0) { throw new UnsupportedOperationException(); }
    public int getBufferSize() { throw new UnsupportedOperationException(); }
    public String getServerName() { throw new UnsupportedOperationException(); }
    public boolean isListening() { throw new UnsupportedOperationException(); }
    public void reset() { throw new UnsupportedOperationException(); }
    public void send(String p0, String p1) { throw new UnsupportedOperationException(); }
    public void setBufferSize(int p0) { throw new UnsupportedOperationException(); }
    public void setListening(boolean p0) { throw new UnsupportedOperationException(); }
    public void setMaxRequestSize(int p0) { throw new UnsupportedOperationException(); }
    public void setReuseAddress(boolean p0) { throw new UnsupportedOperationException(); }
    public void setServerName(String p0) { throw new UnsupportedOperationException(); }
    public void setSslCert(int p0, byte[] p1, String p2, String p3) throws Exception { throw new UnsupportedOperationException(); }
    public void setTimeout(int p0) { throw new UnsupportedOperationException(); }
    public void shutdown() { throw new UnsupportedOperationException(); }
}
