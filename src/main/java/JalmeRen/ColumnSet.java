package JalmeRen;

import java.util.*;

/** The ordered columns of a table, found by name ignoring case. */
public class ColumnSet {
    private final List<ColumnMetadata> columns = new ArrayList<>();
    private final Map<String, ColumnMetadata> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public ColumnSet() {
    }

    /** Appends a column; a column of the same name replaces the earlier one in place. */
    public void add(ColumnMetadata column) {
        ColumnMetadata old = byName.put(column.name, column);
        if (old == null) {
            columns.add(column);
        } else {
            columns.set(columns.indexOf(old), column);
        }
    }

    /** Same as getColumn(String). */
    public ColumnMetadata findColumn(String name) throws ApiException {
        return getColumn(name);
    }

    public ColumnMetadata getColumn(int index) throws ApiException {
        if (index < 0 || index >= columns.size()) {
            throw new FunctionException("500", "Invalid column index: " + index + ".");
        }
        return columns.get(index);
    }

    /** Throws a FunctionException "Invalid column name: x." for an unknown name. */
    public ColumnMetadata getColumn(String name) throws FunctionException {
        ColumnMetadata column = name == null ? null : byName.get(name);
        if (column == null) {
            throw new FunctionException("500", "Invalid column name: " + name + ".");
        }
        return column;
    }

    public String getColumnAttribute(int index, String attribute) throws ApiException {
        return getColumn(index).getAttribute(attribute);
    }

    public String getColumnAttribute(String name, String attribute) throws FunctionException {
        return getColumn(name).getAttribute(attribute);
    }

    public int getColumnCount() throws ApiException {
        return columns.size();
    }

    public String getColumnName(int index) throws ApiException {
        return getColumn(index).getName();
    }

    public ColumnMetadata[] getColumns() throws FunctionException {
        return columns.toArray(new ColumnMetadata[0]);
    }

    public boolean hasColumn(String name) throws FunctionException {
        return name != null && byName.containsKey(name);
    }
}
