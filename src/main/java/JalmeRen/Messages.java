package JalmeRen;

import java.util.*;

public class Messages {
    public static ApiException createException(String p0, String p1, Object[] p2) throws Exception { throw new UnsupportedOperationException(); }
    public static String format(String p0, Object[] p1) throws Exception { throw new UnsupportedOperationException(); }
    public static String get(String p0) throws ApiException { throw new UnsupportedOperationException(); }
}
