package JalmeRen;

import java.util.*;

public class FilterConverter {
    public static boolean convert(ComparisonExpression p0, FilterValue p1, FilterValue p2, ColumnSet p3, Operator p4, Object p5) throws FunctionException { throw new UnsupportedOperationException(); }
    public static Object convert(RequestContext p0) throws ApiException { throw new UnsupportedOperationException(); }
    public static ColumnSet getColumnSet(RequestContext p0, String p1) throws ApiException { throw new UnsupportedOperationException(); }
    public static String getFilterValue(Expression p0, String p1) throws ApiException { throw new UnsupportedOperationException(); }
    public static ReportConfig getObjectConfig(ConnectionHolder p0, String p1, boolean p2) throws ApiException { throw new UnsupportedOperationException(); }
    public static Object getState(RequestContext p0) throws ApiException { throw new UnsupportedOperationException(); }
    public static Object getStateValue(Object p0, String p1) throws ApiException { throw new UnsupportedOperationException(); }
    public static Hashtable<String,String> parse(String p0) throws Exception { throw new UnsupportedOperationException(); }
    public static FilterConverter.ResolvedColumn resolveColumn(ColumnRef p0, FilterValue p1, ColumnSet p2, String p3) throws FunctionException { throw new UnsupportedOperationException(); }
    public static void setStateValue(Object p0, String p1, String p2) throws ApiException { throw new UnsupportedOperationException(); }
    public static class ResolvedColumn {
        public String getValue() throws FunctionException { throw new UnsupportedOperationException(); }
    }
}
