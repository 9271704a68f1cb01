package JalmeRen;

import java.util.*;

public class RemotingEngine {
    public RemotingEngine(RemotingCallback p0, Object p1) { throw new UnsupportedOperationException(); }
    public boolean initializing;
    public void addReference(int p0) { throw new UnsupportedOperationException(); }
    public void notifyEndpointName(String p0) { throw new UnsupportedOperationException(); }
    public String queryConfig(String p0) { throw new UnsupportedOperationException(); }
    public void setBatchJoinsBool(boolean p0) { throw new UnsupportedOperationException(); }
    public void setCharsetStr(String p0) { throw new UnsupportedOperationException(); }
    public void setPoolEnabledStr(boolean p0) { throw new UnsupportedOperationException(); }
    public void setProtocolNameStr(String p0) { throw new UnsupportedOperationException(); }
    public void setResultLengthLong(long p0) { throw new UnsupportedOperationException(); }
    public void setTemplateStr(String p0) { throw new UnsupportedOperationException(); }
    public void setUseBast64Bool(int p0) { throw new UnsupportedOperationException(); }
}
