/*
 * Tracks bytes in flight and a congestion window for one connection, growing the window on
 * acknowledgements and shrinking it on loss. Callers report sends, acks, losses and discards, and
 * getAvailableWindow gives the room left to send. Below the slow start threshold each ack adds its
 * size to the window; above it the window grows one datagram per full window acked. A loss sent
 * after the current recovery start halves the window, with a floor of two datagrams. A run of
 * consecutive lost packets spanning three probe timeouts resets the window to that floor.
 */
package JalmeRen;

import java.util.Vector;

class CongestionController {
	
	private int maxDatagramSize = 1200;
	private long bytesInFlight = 0L;
	/**
	 * Set from initialWindow in the constructor: 10 * 1200 = 12000 bytes.
	 */
	private long congestionWindow = 0L;
	private long recoveryStartTime = 0L;
	/**
	 * Unbounded until the first congestion event, so acks grow the window in slow start until
	 * then.
	 */
	private long slowStartThreshold = Long.MAX_VALUE;
	/**
	 * Acked bytes counted toward the next one-datagram increase during congestion avoidance; any
	 * excess carries over.
	 */
	private long bytesAckedInCA = 0L;
	private Connection connection = null;
	private RttStats rttStats = null;
	private String state = "Slow Start";

	public CongestionController(Connection connection) {
		
		this.connection = connection;
		// The connection must be non-null; its RTT stats are read once here and reused for
		// persistent congestion checks.
		this.rttStats = this.connection.getRttStats();
		this.congestionWindow = this.initialWindow();
		
	}
	
	public long getAvailableWindow() {
		
		// Can be negative, for example after a congestion event shrinks the window while bytes
		// stay in flight.
		return this.congestionWindow - this.bytesInFlight;
		
	}
	
	public void onBytesSent(int bytes) {
		
		if (this.bytesInFlight == 0L) {
			
			this.logEvent("on congestion controller initialized");
			
		}
		this.bytesInFlight += bytes;
	}
	
	public void onPacketsAcked(Vector packets) {
		
		for (int i = 0; i < packets.size(); i++) {
			
			this.onPacketAcked((PacketInfo)packets.get(i));
			
		}
		
	}
	
	public void onPacketAcked(PacketInfo packet) {
		
		// Packets that never counted toward bytesInFlight change neither the flight count nor the
		// window.
		if (!packet.inFlight) {
			
			return;
			
		}
		
		this.bytesInFlight -= packet.size;
		
		// When the connection is application limited, the ack frees flight space but does not grow
		// the window.
		if (this.connection.isApplicationLimited()) {
			
			return;
			
		}
		
		// Acks for packets sent at or before the recovery start do not grow the window.
		if (this.inRecovery(packet.timeSent)) {
			
			return;
			
		}
		
		if (this.congestionWindow < this.slowStartThreshold) {
			// Slow start.
			this.state = "Slow Start";
			// Example: a 12000-byte window becomes 13200 after a 1200-byte ack.
			this.congestionWindow += packet.size;
		}
		else {
			// Congestion avoidance.
			this.state = "Congestion Avoidance";
			this.bytesAckedInCA += packet.size;
			// With a 24000-byte window, twenty 1200-byte acks reach 24000, which adds 1200 to the
			// window and leaves 0 carried over.
			if (this.bytesAckedInCA >= this.congestionWindow) {
				
				this.bytesAckedInCA -= this.congestionWindow;
				this.congestionWindow += this.maxDatagramSize;
				
			}
		}
		
		this.logEvent("On packet acked");
		
	}
	
	public void onCongestionEvent(long lostTime) {
		
		// Start a new congestion event only if the packet was sent after
		// the current recovery period started.
		if (!this.inRecovery(lostTime)) {
			
			this.state = "Recovery";
			// Wall-clock milliseconds, so packet timeSent values must use the same clock for the
			// inRecovery comparisons to hold.
			this.recoveryStartTime = System.currentTimeMillis();
			
			// Example: a 30000-byte window gives threshold 15000 and window 15000; a 3000-byte
			// window gives threshold 1500 but window 2400, the two-datagram floor.
			this.slowStartThreshold = this.congestionWindow / 2; 	// Multiplicative decrease.
			this.congestionWindow = Math.max(this.slowStartThreshold, this.minimumWindow());
			
			this.connection.notifyCongestionEvent();
			
			this.logEvent("on congestion event");
		}
		
	}	
	
	public void onPacketsLost(Vector packets) {
		
		// Zero also means no in-flight packet was lost, so a packet with timeSent 0 cannot start a
		// congestion event.
		long largestLostTime = 0;
		
		for (int i = 0; i < packets.size(); i++) {
			
			PacketInfo packet = (PacketInfo)packets.get(i);
			if (packet.inFlight) {
				
				this.bytesInFlight -= packet.size;
				largestLostTime = Math.max(largestLostTime, packet.timeSent);
				
			}
		}
		
		// congestion event.
		if (largestLostTime != 0) {
			
			// start a new congestion event.
			this.onCongestionEvent(largestLostTime);
			
		}
		
		// persistent congestion.
		if (this.rttStats.getFirstSampleTime() == 0L) {
			
			// Persistent congestion needs at least one RTT sample; without one, only the
			// congestion event above applies.
			return;
			
		}
		
		Vector lostPackets = new Vector();
		
		for (int i = 0; i < packets.size(); i++) {
			
			PacketInfo packet = (PacketInfo)packets.get(i);
			
			// Only packets sent after the first RTT sample count, in input order, which
			// inPersistentCongestion relies on; inFlight is not checked here.
			if (packet.timeSent > this.rttStats.getFirstSampleTime()) {
				
				lostPackets.add(packet);
				
			}
			
		}	
		
		if (this.inPersistentCongestion(lostPackets)) {
			
			// Reset congestion window.
			this.congestionWindow = this.minimumWindow();
			// Clearing the recovery start lets the next loss with a positive sent time open a new
			// congestion event.
			this.recoveryStartTime = 0L;
			this.state = "Slow Start";
			
			this.logEvent("on packet lost (Persistent congestion is detected)");
			
		}
		
	}
	
	public void onPacketsDiscarded(Vector packets) {
		
		for (int i = 0; i < packets.size(); i++) {
			
			PacketInfo packet = (PacketInfo)packets.get(i);
			if (packet.inFlight) {
				this.bytesInFlight -= packet.size;
			}
			
		}
		
	}
	
	private boolean inRecovery(long sentTime) {
		
		// A sent time equal to the recovery start counts as inside recovery.
		return sentTime <= this.recoveryStartTime;
		
	}
	
	private boolean inPersistentCongestion(Vector packets) {
		
		if (this.rttStats.getFirstSampleTime() == 0L) {
			
			return false;
			
		}
		
		if (packets.size() < 2) {
			
			return false;
		
		}
		
		long congestionPeriod = this.persistentCongestionPeriod();
		long totalLost = 0L;
		
		// Walks backward from the last packet. Each earlier packet must be numbered exactly one
		// less, so the list must be ascending with no gaps. Example with a 300 ms period: packets
		// 5, 6 and 7 sent at 100, 200 and 450 give spans 250, then 350, so the check returns true
		// on the second step.
		PacketInfo previous = (PacketInfo)packets.get(packets.size() - 1);
		for (int i = packets.size() - 2; i >= 0; i--) {
			
			PacketInfo current = (PacketInfo)packets.get(i);
			if (previous.packetNumber != current.packetNumber + 1) {
				
				// packetInfo must be consecutive.
				return false;
			}
			
			// The running total equals the last sent time minus the current sent time, which is
			// the span covered so far.
			totalLost += previous.timeSent - current.timeSent;
			
			if (totalLost > congestionPeriod) {
				
				return true;
			}
			
			previous = current;
			
		}
		
		// Also reached by a gap-free run whose span never exceeds the period.
		return false;
		
	}
	
	private int initialWindow() {
		
		return 10 * this.maxDatagramSize;
		
	}
	
	private int minimumWindow() {
		
		return 2 * this.maxDatagramSize;
		
	}
	
	private long persistentCongestionPeriod() {
		
		// Three probe timeouts, computed with the peer's advertised max ack delay.
		return 3 * this.rttStats.getProbeTimeout(this.connection.getPeerTransportParameters().maxAckDelay);
		
	}
	
	public void logEvent(String message) {
		
		if (this.connection.isLogging()) {
		
			this.connection.log("[CONGESTION CONTROL] " + message + ", " + this.toString());
		
		}
		
	}
	
	/**
	 * Used in every log line: state, bytes in flight, window, threshold and recovery start.
	 */
	public String toString() {
		
		StringBuilder builder = new StringBuilder();
		
		builder
			.append("State(")
			.append(this.state)
			.append("), BytesInFlight(")
			.append(this.bytesInFlight)
			.append("), CongestionWindow(")
			.append(this.congestionWindow)
			.append("), ")
			.append("SlowStartThresh(")
			.append(this.slowStartThreshold)
			.append("), CongestionRecoveryStartTime(")
			.append(this.recoveryStartTime)
			.append(")");
		
		return builder.toString();
		
	}
	
}
