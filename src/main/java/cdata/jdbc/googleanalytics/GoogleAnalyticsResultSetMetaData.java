/*
 * Provides JDBC result set metadata by delegating all work to the core metadata superclass.
 */
package cdata.jdbc.googleanalytics;

import JalmeRen.ColumnMetadata;
import JalmeRen.CoreConnection;
import JalmeRen.CoreResultSetMetaData;
import JalmeRen.Parent;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class GoogleAnalyticsResultSetMetaData extends CoreResultSetMetaData implements ResultSetMetaData{
	/**
	 * Package-private, so only this package builds instances, passing its arguments straight to
	 * the superclass.
	 */
	GoogleAnalyticsResultSetMetaData(CoreConnection conn, ColumnMetadata[] columnMetadata, Parent resultParent) throws SQLException {
		super(conn, columnMetadata, resultParent);
	}
}
