package JalmeRen;

import java.util.*;

public class IniConfig {
    public static IniConfig load(String p0) throws Exception { throw new UnsupportedOperationException(); }
    public Vector<String> getKeys(String p0) throws Exception { throw new UnsupportedOperationException(); }
    public String getValue(String p0, String p1) throws Exception { throw new UnsupportedOperationException(); }
    public boolean hasSection(String p0) throws Exception { throw new UnsupportedOperationException(); }
}
