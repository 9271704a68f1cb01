package JalmeRen;

import java.util.*;

public class ReportConfig {
    public String getAttribute(String p0) throws ApiException { throw new UnsupportedOperationException(); }
    public String getSetting(String p0) throws FunctionException { throw new UnsupportedOperationException(); }
}
