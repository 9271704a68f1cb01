package JalmeRen;

import java.util.*;

public class QueryHolder {
    public static QueryHolder parse(String p0) throws FunctionException { throw new UnsupportedOperationException(); }
    public QueryHolder.Query getQuery() throws ApiException { throw new UnsupportedOperationException(); }
    public Node getSelect() throws FunctionException { throw new UnsupportedOperationException(); }
    public Node getSource() throws ApiException { throw new UnsupportedOperationException(); }
    public String getSql() throws ApiException { throw new UnsupportedOperationException(); }
    public StatementType getType() throws ApiException { throw new UnsupportedOperationException(); }
    public static class Query {
        public int getMaxRows() throws ApiException { throw new UnsupportedOperationException(); }
    }
}
