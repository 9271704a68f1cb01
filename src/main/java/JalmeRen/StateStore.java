package JalmeRen;

import java.util.*;

public class StateStore {
    public Object get(String p0) throws ApiException { throw new UnsupportedOperationException(); }
    public void put(String p0, Object p1) throws ApiException { throw new UnsupportedOperationException(); }
}
