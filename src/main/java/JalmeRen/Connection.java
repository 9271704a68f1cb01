package JalmeRen;

import java.util.*;

public class Connection {
    public Connection.TransportParameters getPeerTransportParameters() { throw new UnsupportedOperationException(); }
    public RttStats getRttStats() { throw new UnsupportedOperationException(); }
    public boolean isApplicationLimited() { throw new UnsupportedOperationException(); }
    public boolean isLogging() { throw new UnsupportedOperationException(); }
    public void log(String p0) { throw new UnsupportedOperationException(); }
    public void notifyCongestionEvent() { throw new UnsupportedOperationException(); }
    public static class TransportParameters {
        public long maxAckDelay;
    }
}
