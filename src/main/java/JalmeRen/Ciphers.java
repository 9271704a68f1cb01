package JalmeRen;

import java.util.*;

public class Ciphers {
    public static byte[] decrypt(String p0, String p1) throws Exception { throw new UnsupportedOperationException(); }
}
