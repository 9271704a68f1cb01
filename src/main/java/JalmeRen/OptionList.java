package JalmeRen;

import java.util.*;

public class OptionList {
    public OptionList() throws ApiException { throw new UnsupportedOperationException(); }
    public void add(Object p0) throws ApiException { throw new UnsupportedOperationException(); }
}
