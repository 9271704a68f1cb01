package JalmeRen;

/**
 * Round-trip time estimates of a connection in milliseconds, as QUIC loss recovery keeps them
 * (RFC 9002, section 5): minimum, smoothed and variation, from the first sample on.
 */
public class RttStats {
    private static final long INITIAL_RTT = 333;
    private static final long GRANULARITY = 1;

    private long firstSampleTime;
    private long minRtt;
    private long smoothedRtt = INITIAL_RTT;
    private long rttVar = INITIAL_RTT / 2;

    /** The time of the first RTT sample, or 0 before any. */
    public long getFirstSampleTime() {
        return firstSampleTime;
    }

    /** Records an RTT sample taken at time now; ackDelay is the delay the peer reported. */
    public void addSample(long latestRtt, long ackDelay, long now) {
        // 0 means no sample yet; a first sample taken at time 0 leaves it 0, so the next sample is
        // also treated as the first.
        if (firstSampleTime == 0L) {
            firstSampleTime = now;
            minRtt = latestRtt;
            smoothedRtt = latestRtt;
            rttVar = latestRtt / 2;
            return;
        }
        minRtt = Math.min(minRtt, latestRtt);
        // The ack delay is taken off only if the result stays at or above minRtt: min 20, latest
        // 50, delay 10 gives 40.
        long adjustedRtt = latestRtt >= minRtt + ackDelay ? latestRtt - ackDelay : latestRtt;
        // Uses the old smoothedRtt, so the variation must be updated first. Smoothed 100, var 50,
        // adjusted 60 give var (150+40)/4 = 47, then smoothed (700+60)/8 = 95. Division truncates.
        rttVar = (3 * rttVar + Math.abs(smoothedRtt - adjustedRtt)) / 4;
        smoothedRtt = (7 * smoothedRtt + adjustedRtt) / 8;
    }

    /** The probe timeout: smoothed RTT plus four variations (at least the granularity) plus maxAckDelay. */
    public long getProbeTimeout(long maxAckDelay) {
        // Smoothed 95, var 47, maxAckDelay 25 give 95 + 188 + 25 = 308.
        return smoothedRtt + Math.max(4 * rttVar, GRANULARITY) + maxAckDelay;
    }
}
