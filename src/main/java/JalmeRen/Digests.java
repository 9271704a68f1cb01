package JalmeRen;

import java.util.*;

public class Digests {
    public static Object createContext() { throw new UnsupportedOperationException(); }
    public static String getPoolKey(String p0, Object p1, Object p2, Object p3, boolean p4) throws Exception { throw new UnsupportedOperationException(); }
}
