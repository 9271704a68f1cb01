package JalmeRen;

import java.util.*;

public class RttStats {
    public long getFirstSampleTime() { throw new UnsupportedOperationException(); }
    public long getProbeTimeout(long p0) { throw new UnsupportedOperationException(); }
}
