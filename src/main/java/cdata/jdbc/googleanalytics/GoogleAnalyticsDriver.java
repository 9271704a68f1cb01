/*
 * Registers itself with DriverManager when the class loads, accepts URLs by their prefix in any
 * letter case, and opens a connection from the name/value pairs after the prefix merged with the
 * caller's properties.
 */
package cdata.jdbc.googleanalytics;

import JalmeRen.FilterConverter;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver: URLs of the form jdbc:googleanalytics:Name=Value;Name2=Value2;...
 */
public class GoogleAnalyticsDriver implements Driver {
	static final String PREFIX = "jdbc:googleanalytics:";

	static {
		try {
			DriverManager.registerDriver(new GoogleAnalyticsDriver());
		} catch (SQLException e) {
			// A failed registration makes the class loading itself fail.
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			// Null, not an exception, tells DriverManager to try the next driver.
			return null;
		}
		Map<String, String> properties = new HashMap<String, String>();
		try {
			// Only the text after the prefix is parsed; any parse failure becomes an SQLException
			// that keeps the cause.
			properties.putAll(FilterConverter.parse(url.substring(PREFIX.length())));
		} catch (Exception e) {
			throw new SQLException("The connection string is not valid: " + e.getMessage(), e);
		}
		// Properties from info are put last, so they override a URL value of the same name; names
		// that differ only in letter case stay separate entries.
		if (info != null) {
			for (String name : info.stringPropertyNames()) {
				properties.put(name, info.getProperty(name));
			}
		}
		return new GoogleAnalyticsConnection(properties);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
