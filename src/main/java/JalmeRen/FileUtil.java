package JalmeRen;

import java.util.*;

public class FileUtil {
    public static void writeFile(RequestContext p0, String p1, String p2, int p3, boolean p4) throws ApiException { throw new UnsupportedOperationException(); }
}
