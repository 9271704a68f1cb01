package JalmeRen;

import java.sql.ResultSetMetaData;
import org.h2.tools.SimpleResultSet;

/**
 * The rows of a SELECT, read forward only, with the driver's own metadata.
 */
public class CoreResultSet extends SimpleResultSet {
    private final ResultSetMetaData metaData;

    public CoreResultSet(ResultSetMetaData metaData) {
        this.metaData = metaData;
    }

    @Override
    public ResultSetMetaData getMetaData() {
        return metaData;
    }
}
