package JalmeRen;

import java.util.*;

public class BaseQuery {
    public BaseQuery() { throw new UnsupportedOperationException(); }
    public static String ATTR_DIMENSION = null;
    public static String ATTR_HIDDEN = null;
    public RequestContext requestContext;
    public ResultRecord resultRecord;
    public void initialize(RequestContext p0) throws ApiException { throw new UnsupportedOperationException(); }
    public String resolveProfileId(RequestContext p0, ResultRecord p1) throws ApiException { throw new UnsupportedOperationException(); }
    public String resolvePropertyId(RequestContext p0, ResultRecord p1) throws ApiException { throw new UnsupportedOperationException(); }
}
