package JalmeRen;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows a stored procedure pushed: its output columns in order, and one record a row.
 */
public class StoredProcedureResult implements RecordListener {
    private final String name;
    private final List<String> columns = new ArrayList<String>();
    private final List<ResultRecord> rows = new ArrayList<ResultRecord>();

    public StoredProcedureResult(String name) {
        this.name = name;
    }

    /** Takes each pushed record as a row; its names not seen before become columns. */
    @Override
    public void processResult(ResultRecord record) {
        for (String column : record.getNames("*")) {
            // Names are compared ignoring case, so a column keeps the spelling of its first
            // appearance.
            if (!columns.stream().anyMatch(column::equalsIgnoreCase)) {
                columns.add(column);
            }
        }
        // Every record is kept as a row, even one that adds no new column.
        rows.add(record);
    }

    public String getName() {
        return name;
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<ResultRecord> getRows() {
        return rows;
    }
}
