/*
 * Supplies this driver's JDBC Statement, forwarding the connection plus result set type,
 * concurrency and holdability to the core statement.
 */
package cdata.jdbc.googleanalytics;

import JalmeRen.CoreConnection;
import JalmeRen.CoreStatement;

import java.sql.SQLException;
import java.sql.Statement;

public class GoogleAnalyticsStatement extends CoreStatement implements Statement{

	/**
	 * Public, unlike the other constructors here, so callers outside the package can create
	 * statements.
	 */
	public GoogleAnalyticsStatement(CoreConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		// 2 identifies the statement kind to the core statement
		super(connection, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
	}
}
