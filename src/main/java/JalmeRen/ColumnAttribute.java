package JalmeRen;

import java.util.*;

public class ColumnAttribute {
    public ColumnAttribute() { throw new UnsupportedOperationException(); }
    public static String DIMENSION = null;
    public static String INTERNAL = null;
    public static String LIST_VALUE = null;
    public ConnectionHolder connection;
    public ResultRecord connectionSettings;
    public RequestContext requestContext;
    public void initialize(RequestContext p0) throws ApiException { throw new UnsupportedOperationException(); }
}
