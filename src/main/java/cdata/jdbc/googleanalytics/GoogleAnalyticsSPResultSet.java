/*
 * Presents a stored procedure result as a JDBC ResultSet, with all behavior inherited from the
 * core superclass.
 */
package cdata.jdbc.googleanalytics;

import JalmeRen.CoreConnection;
import JalmeRen.CoreSPResultSet;
import JalmeRen.StoredProcedureResult;

import java.sql.ResultSet;
import java.sql.SQLException;

public class GoogleAnalyticsSPResultSet extends CoreSPResultSet implements ResultSet{
	/**
	 * Package-private constructor, so instances come only from this package.
	 */
	GoogleAnalyticsSPResultSet(StoredProcedureResult result, CoreConnection connection) throws SQLException{
		super(result, connection);
	}
}
