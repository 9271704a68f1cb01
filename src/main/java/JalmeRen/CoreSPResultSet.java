package JalmeRen;

import java.sql.SQLException;
import org.h2.tools.SimpleResultSet;

public class CoreSPResultSet extends SimpleResultSet {
    public CoreSPResultSet(StoredProcedureResult result, CoreConnection connection) throws SQLException {
    }
}
