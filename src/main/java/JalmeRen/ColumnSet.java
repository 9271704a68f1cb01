package JalmeRen;

import java.util.*;

public class ColumnSet {
    public ColumnSet() { throw new UnsupportedOperationException(); }
    public ColumnMetadata findColumn(String p0) throws ApiException { throw new UnsupportedOperationException(); }
    public ColumnMetadata getColumn(int p0) throws ApiException { throw new UnsupportedOperationException(); }
    public ColumnMetadata getColumn(String p0) throws FunctionException { throw new UnsupportedOperationException(); }
    public String getColumnAttribute(int p0, String p1) throws ApiException { throw new UnsupportedOperationException(); }
    public String getColumnAttribute(String p0, String p1) throws FunctionException { throw new UnsupportedOperationException(); }
    public int getColumnCount() throws ApiException { throw new UnsupportedOperationException(); }
    public String getColumnName(int p0) throws ApiException { throw new UnsupportedOperationException(); }
    public ColumnMetadata[] getColumns() throws FunctionException { throw new UnsupportedOperationException(); }
    public boolean hasColumn(String p0) throws FunctionException { throw new UnsupportedOperationException(); }
}
