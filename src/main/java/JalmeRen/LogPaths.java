package JalmeRen;

import java.util.*;

public class LogPaths {
    public static String resolve(String p0, int p1) throws Exception { throw new UnsupportedOperationException(); }
}
