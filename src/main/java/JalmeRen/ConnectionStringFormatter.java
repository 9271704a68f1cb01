package JalmeRen;

import java.util.*;

public class ConnectionStringFormatter {
    public static String format(String p0) throws Exception { throw new UnsupportedOperationException(); }
}
