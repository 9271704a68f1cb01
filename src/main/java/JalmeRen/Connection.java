package JalmeRen;

import java.util.function.Consumer;

/**
 * A QUIC connection as its congestion controller sees it: RTT statistics, the peer's transport
 * parameters, whether the application limits sending, congestion notices and a log.
 */
public class Connection {
    private final RttStats rttStats = new RttStats();
    private final TransportParameters peerTransportParameters = new TransportParameters();
    private final Consumer<String> logSink;
    private boolean applicationLimited;
    private int congestionEvents;

    /** logSink receives each log line; null turns logging off. */
    public Connection(Consumer<String> logSink) {
        this.logSink = logSink;
    }

    public TransportParameters getPeerTransportParameters() {
        return peerTransportParameters;
    }

    public RttStats getRttStats() {
        return rttStats;
    }

    public boolean isApplicationLimited() {
        return applicationLimited;
    }

    public void setApplicationLimited(boolean applicationLimited) {
        this.applicationLimited = applicationLimited;
    }

    public boolean isLogging() {
        return logSink != null;
    }

    public void log(String line) {
        if (logSink != null) {
            logSink.accept(line);
        }
    }

    /** Counts a congestion event (a window reduction) of this connection. */
    public void notifyCongestionEvent() {
        congestionEvents++;
    }

    public int getCongestionEvents() {
        return congestionEvents;
    }

    /** The transport parameters a peer sent; maxAckDelay is in milliseconds (default 25). */
    public static class TransportParameters {
        public long maxAckDelay = 25;
    }
}
