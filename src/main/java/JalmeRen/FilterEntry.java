package JalmeRen;

/** A filter sent in a request: column name, value, operator and column. */
public class FilterEntry {
    /**
     * Name, operator and column are fixed at construction; only the value can change.
     */
    private final String name;
    private String value;
    private final Operator operator;
    private final ColumnMetadata column;

    public FilterEntry(String name, String value, Operator operator, ColumnMetadata column) {
        this.name = name;
        this.value = value;
        this.operator = operator;
        this.column = column;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
