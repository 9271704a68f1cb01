package JalmeRen;

import java.sql.SQLException;
import java.sql.Types;
import org.h2.tools.SimpleResultSet;

/**
 * A stored procedure's result as a JDBC result set: one VARCHAR column per output column.
 */
public class CoreSPResultSet extends SimpleResultSet {
    public CoreSPResultSet(StoredProcedureResult result, CoreConnection connection) throws SQLException {
        for (String column : result.getColumns()) {
            addColumn(column, Types.VARCHAR, Integer.MAX_VALUE, 0);
        }
        for (ResultRecord row : result.getRows()) {
            Object[] values = new Object[result.getColumns().size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.getValue(result.getColumns().get(i));
            }
            addRow(values);
        }
    }
}
