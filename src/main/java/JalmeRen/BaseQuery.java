package JalmeRen;

import java.util.*;

public class BaseQuery {
    public BaseQuery() { }
    public static final String ATTR_DIMENSION = ColumnAttribute.DIMENSION;
    public static final String ATTR_HIDDEN = "other:hidden";
    public RequestContext requestContext;
    public ResultRecord resultRecord;
    public void initialize(RequestContext p0) throws ApiException { throw new UnsupportedOperationException(); }
    public String resolveProfileId(RequestContext p0, ResultRecord p1) throws ApiException { throw new UnsupportedOperationException(); }
    public String resolvePropertyId(RequestContext p0, ResultRecord p1) throws ApiException { throw new UnsupportedOperationException(); }
}
