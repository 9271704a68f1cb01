package JalmeRen;

import java.util.*;

public class PacketInfo {
    public boolean inFlight;
    public long packetNumber;
    public int size;
    public long timeSent;
}
