package JalmeRen;

/** A sent packet as loss recovery tracks it: number, size in bytes, send time (ms), in flight. */
public class PacketInfo {
    public long packetNumber;
    public int size;
    public long timeSent;
    public boolean inFlight;

    /**
     * Fields are public and not final, so they can change after construction.
     */
    public PacketInfo(long packetNumber, int size, long timeSent, boolean inFlight) {
        this.packetNumber = packetNumber;
        this.size = size;
        this.timeSent = timeSent;
        this.inFlight = inFlight;
    }
}
