/*
 * Adapts the core connection to this driver: the core code asks it for statements, result set
 * metadata and stored procedure result sets, and each factory returns this package's class bound
 * to this connection.
 */
package cdata.jdbc.googleanalytics;

import JalmeRen.ColumnMetadata;
import JalmeRen.CoreConnection;
import JalmeRen.Parent;
import JalmeRen.StoredProcedureResult;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * The driver's connection: the core connection, creating this package's statement, metadata and
 * stored procedure result classes.
 */
public class GoogleAnalyticsConnection extends CoreConnection {
	/**
	 * Package-private: the driver creates it with the merged URL and info properties.
	 */
	GoogleAnalyticsConnection(Map<String, String> properties) {
		super(properties);
	}

	@Override
	protected Statement newStatement(int type, int concurrency, int holdability) throws SQLException {
		return new GoogleAnalyticsStatement(this, type, concurrency, holdability);
	}

	@Override
	public ResultSetMetaData newMetaData(ColumnMetadata[] columns, Parent parent) throws SQLException {
		return new GoogleAnalyticsResultSetMetaData(this, columns, parent);
	}

	@Override
	public ResultSet newResultSet(StoredProcedureResult result) throws SQLException {
		// Wraps a procedure's result as a JDBC result set.
		return new GoogleAnalyticsSPResultSet(result, this);
	}
}
