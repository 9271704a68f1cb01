package JalmeRen;

import java.util.*;

public class ColumnAttribute {
    public ColumnAttribute() { }
    public static final String DIMENSION = "other:dimension";
    public static final String INTERNAL = "other:internalcolumn";
    public static final String LIST_VALUE = "other:listvalue";
    public ConnectionHolder connection;
    public ResultRecord connectionSettings;
    public RequestContext requestContext;
    public void initialize(RequestContext p0) throws ApiException { throw new UnsupportedOperationException(); }
}
