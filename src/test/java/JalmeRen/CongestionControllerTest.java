/*
 * Drives a CongestionController through sends, acks and losses of 1200-byte packets and checks the
 * available window after each step, the connection's congestion event count and its log.
 */
package JalmeRen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class CongestionControllerTest {
    private final long now = System.currentTimeMillis();
    private final List<String> log = new ArrayList<String>();
    /**
     * The connection writes its log lines into the log list, which the first test reads.
     */
    private final Connection connection = new Connection(log::add);
    private final CongestionController cc = new CongestionController(connection);

    /** Sends and acks count 1200-byte packets sent at timeSent; returns the window. */
    private long ack(int count, long timeSent) {
        for (int i = 0; i < count; i++) {
            cc.onBytesSent(1200);
            cc.onPacketAcked(new PacketInfo(i, 1200, timeSent, true));
        }
        return cc.getAvailableWindow();
    }

    /** Sends and loses packets numbered 0, gap, 2 * gap, ... sent at the given times; returns the window. */
    private long lose(int gap, long... times) {
        Vector<PacketInfo> packets = new Vector<PacketInfo>();
        for (int i = 0; i < times.length; i++) {
            cc.onBytesSent(1200);
            packets.add(new PacketInfo(i * gap, 1200, times[i], true));
        }
        cc.onPacketsLost(packets);
        return cc.getAvailableWindow();
    }

    @Test
    void slowStartRecoveryAndCongestionAvoidance() {
        // From an initial 12000, each of the two slow-start acks adds 1200: 14400.
        assertEquals(14400, ack(2, now + 60000));
        // The first loss halves the window to 7200 and counts one congestion event.
        assertEquals(7200, lose(1, now - 1000));
        // A second loss and an ack of packets sent at these earlier times leave 7200 and the event
        // count at one.
        assertEquals(7200, lose(1, now - 500));
        assertEquals(7200, ack(1, now - 1000));
        assertEquals(1, connection.getCongestionEvents());
        // The values fit one 1200 step per window of acked bytes: 7200 acked at a 7200 window give
        // 8400, the next 7200 fall short of 8400, and one more ack reaches it and gives 9600.
        assertEquals(8400, ack(6, now + 60000));
        assertEquals(8400, ack(6, now + 60000));
        assertEquals(9600, ack(1, now + 60000));
        assertTrue(log.get(log.size() - 1).startsWith("[CONGESTION CONTROL] On packet acked, State(Congestion Avoidance)"));
    }

    @Test
    void persistentCongestionResetsToTheMinimumWindow() {
        // One 100 ms sample: probe timeout 100 + 4 * 50 + 25, period 975.
        connection.getRttStats().addSample(100, 0, now - 10000);
        // Two consecutive losses 1000 ms apart exceed the 975 ms period and come after the sample,
        // so the window drops to the minimum of two packets, 2400.
        assertEquals(2400, lose(1, now - 5000, now - 4000));
        assertEquals(3600, ack(1, now - 3000));
    }

    @Test
    void noPersistentCongestionWithoutALongConsecutiveRunAfterTheFirstSample() {
        assertEquals(6000, lose(1, now - 5000, now - 4000)); // no RTT sample yet
        connection.getRttStats().addSample(100, 0, now - 10000);
        assertEquals(6000, lose(1, now - 5000, now - 4100)); // 900 ms is within the period
        assertEquals(6000, lose(2, now - 5000, now - 4000)); // a gap in the numbers
        assertEquals(6000, lose(1, now - 12000, now - 11000)); // sent before the first sample
    }

    @Test
    void acksThatDoNotGrowTheWindow() {
        cc.onPacketAcked(new PacketInfo(1, 1200, now, false));
        connection.setApplicationLimited(true);
        // Neither the ack of a packet flagged false nor an ack while application-limited grows the
        // window, which stays at 12000.
        assertEquals(12000, ack(1, now));
    }
}
