package JalmeRen;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class RemotingServerLauncher {
	public static String CONNECTION_SHORT_KEY = "c";

	public static String CONNECTION_KEY = "connection";

	public static String DATABASE_SHORT_KEY = "d";

	public static String DATABASE_KEY = "database";

	public static String CONFIG_FILE_SHORT_KEY = "f";

	public static String CONFIG_FILE_KEY = "config-file";

	public static String LOG_FILE_SHORT_KEY = "g";

	public static String LOG_FILE_KEY = "logfile";

	public static String LOG_FORMAT_KEY = "logformat";

	public static String LOG_FORMAT_SHORT_KEY = "F";

	public static String LOG_ROTATION_SCHEME_KEY = "logrotationscheme";

	public static String HELP_SHORT_KEY = "h";

	public static String HELP_KEY = "help";

	public static String LICENSE_SHORT_KEY = "l";

	public static String LICENSE_KEY = "license";

	public static String MAX_CONNECTIONS_SHORT_KEY = "m";

	public static String MAX_CONNECTIONS_KEY = "max-connections";

	public static String NODE_ID_SHORT_KEY = "n";

	public static String NODE_ID_KEY = "nodeid";

	public static String BUILD_SHORT_KEY = "b";

	public static String BUILD_KEY = "build";

	public static String PORT_SHORT_KEY = "P";

	public static String PORT_KEY = "port";

	public static String PASSWORD_SHORT_KEY = "p";

	public static String PASSWORD_KEY = "password";

	public static String SESSION_TIMEOUT_KEY = "session-timeout";

	public static String CLIENT_TIMEOUT_KEY = "client-timeout";

	public static String PROTOCOL_SHORT_KEY = "t";

	public static String PROTOCOL_KEY = "protocol";

	public static String TEST_KEY = "test";

	public static String USER_SHORT_KEY = "u";

	public static String USER_KEY = "user";

	public static String VERBOSITY_SHORT_KEY = "v";

	public static String VERBOSITY_KEY = "verbosity";

	public static String VERSION_KEY = "version";

	public static String TDS_PROTOCOL = "TDS";

	public static String MYSQL_PROTOCOL = "MYSQL";

	public static String SSL_CERT_KEY = "ssl-cert";

	public static String SSL_SUBJECT_KEY = "ssl-subject";

	public static String SSL_PASSWORD_KEY = "ssl-password";

	public static String INSTALL_SERVICE_KEY = "install-service";

	public static String UNINSTALL_SERVICE_KEY = "uninstall-service";

	public static String RUN_AS_SERVICE_KEY = "runAsAService";

	public static String MYSQLD_SECTION = "mysqld";

	public static String TDSD_SECTION = "tdsd";

	public static String USERS_SECTION = "users";

	public static String COMMON_SECTION = "common";

	public static String DATABASES_SECTION = "databases";

	public static String ACL_SECTION = "acl";

	public static String MYSQL_VARS_SECTION = "mysql_vars";

	public static String CONFIG_SECTION = "config";

	public static String DEFAULT_CONFIG_FILE_NAME = "CData.JDBC.GoogleAnalytics.Remoting.ini";

	static void addOption(Options opts, String longName, String shortName, String description) throws ApiException {
		addOptionDetailed(opts, longName, shortName, description, false, false, null);
	}

	static void addOptionFlag(Options opts, String longName, String shortName, String description,
			boolean hasArg) throws ApiException {
		addOptionDetailed(opts, longName, shortName, description, hasArg, false, null);
	}

	static void addOptionWithArgName(Options opts, String longName, String shortName, String description,
			String argName) throws ApiException {
		addOptionDetailed(opts, longName, shortName, description, true, true, argName);
	}

	static void addOptionDetailed(Options opts, String longName, String shortName, String description,
			boolean hasArg, boolean hasArgName, String argName) throws ApiException {
		if (hasArg) {
			// With an argument name, the option has no short name and its argument is optional, as
			// used by --test.
			if (hasArgName) {
				opts.addOption(OptionBuilder.withLongOpt(longName).hasArg().withArgName(argName).hasOptionalArg()
						.withDescription(description).create());
			} else {
				opts.addOption(OptionBuilder.withLongOpt(longName).hasArg().withArgName(longName)
						.withDescription(description).create(shortName));
			}
		} else {
			opts.addOption(OptionBuilder.withLongOpt(longName).withDescription(description)
					.create(shortName));
		}
	}

	public static void startServer(ServerContext serverContext, CommandLine cmdLine, String prog)
			throws Exception {
		serverContext.setProgramName(prog);
		Options opts = buildOptions();
		HelpFormatter helpFormatter = new HelpFormatter();
		try {
			if (cmdLine.hasOption(HELP_SHORT_KEY)) {
				helpFormatter.printHelp(prog, opts);
				return;
			}

			// set connection properties from configuration and command line
			String connectStr = null;
			String database = "";
			String user = "";
			String password = "";
			// Defaults below hold when neither the config file nor the command line sets a value;
			// the command line is read after the file, so it wins.
			int port = 3306;
			int maxConnections = 25;
			int sessionTimeout = 20;
			int clientTimeout = 7200;
			String protocol = MYSQL_PROTOCOL;
			String logFile = null;
			int verbosity = 1;
			int logRotationScheme = 2;
			String configFile = DEFAULT_CONFIG_FILE_NAME;
			IniConfig cfg = null;
			Hashtable<String, String> connectionsMap = new Hashtable<String, String>();
			Vector<String> databases = null;
			Vector<String> usersVect = null;
			Vector<String> aclHosts = null;
			Hashtable<String, String[]> tdsAcl = new Hashtable<String, String[]>();
			String sslCert = "";
			String sslSubject = "";
			String sslPassword = "";

			// protocol from the command line
			if (cmdLine.hasOption(PROTOCOL_SHORT_KEY)) {
				protocol = cmdLine.getOptionValue(PROTOCOL_SHORT_KEY);
			}
			serverContext.setProtocol(protocol);

			// configuration file path from the command line
			if (cmdLine.hasOption(CONFIG_FILE_SHORT_KEY)) {
				configFile = cmdLine.getOptionValue(CONFIG_FILE_SHORT_KEY);
			}
			// Applied once with the command-line protocol so the context is set even without a
			// config file; a common-section protocol re-applies it below.
			serverContext.applyProtocol();
			// A missing or empty config path is not an error: startup falls back to defaults and
			// command-line values.
			if (!TextUtil.isEmpty(configFile) && TextUtil.fileExists(configFile)) {
				cfg = IniConfig.load(configFile);
			}

			// decide how to load based on given config
			if (cfg != null) {
				// the common section of the configuration file overrides the
				// protocol
				if (cfg.hasSection(COMMON_SECTION)
						&& !TextUtil.isEmpty(cfg.getValue(COMMON_SECTION, PROTOCOL_KEY))) {
					protocol = cfg.getValue(COMMON_SECTION, PROTOCOL_KEY);
					serverContext.setProtocol(protocol);
					serverContext.applyProtocol();
				}

				// Determine the module section name for the current protocol
				String moduleSection = MYSQLD_SECTION;
				if (protocol != null && protocol.equalsIgnoreCase(TDS_PROTOCOL)) {
					moduleSection = TDSD_SECTION;
				}

				// load options from the module section of the configuration
				if (cfg.hasSection(moduleSection)) {
					// Blank values keep the defaults; a non-numeric value throws
					// NumberFormatException, which the outer catch turns into a startup failure.
					if (!TextUtil.isEmpty(cfg.getValue(moduleSection, PORT_KEY))) {
						port = Integer.parseInt(cfg.getValue(moduleSection, PORT_KEY));
					}
					if (!TextUtil.isEmpty(cfg.getValue(moduleSection, MAX_CONNECTIONS_KEY))) {
						maxConnections = Integer.parseInt(cfg.getValue(moduleSection, MAX_CONNECTIONS_KEY));
					}
					if (!TextUtil.isEmpty(cfg.getValue(moduleSection, SESSION_TIMEOUT_KEY))) {
						sessionTimeout = Integer.parseInt(cfg.getValue(moduleSection, SESSION_TIMEOUT_KEY));
					}
					if (!TextUtil.isEmpty(cfg.getValue(moduleSection, CLIENT_TIMEOUT_KEY))) {
						clientTimeout = Integer.parseInt(cfg.getValue(moduleSection, CLIENT_TIMEOUT_KEY));
					}
					if (!TextUtil.isEmpty(cfg.getValue(moduleSection, VERBOSITY_KEY))) {
						verbosity = Integer.parseInt(cfg.getValue(moduleSection, VERBOSITY_KEY));
					}
					// Unlike the other keys this overwrites unconditionally, so a section without
					// a logfile entry leaves logFile as whatever getValue returns for a missing
					// key.
					logFile = cfg.getValue(moduleSection, LOG_FILE_KEY);

					if (!TextUtil.isEmpty(cfg.getValue(moduleSection, SSL_CERT_KEY))) {
						sslCert = cfg.getValue(moduleSection, SSL_CERT_KEY);
					}

					if (!TextUtil.isEmpty(cfg.getValue(moduleSection, SSL_SUBJECT_KEY))) {
						sslSubject = cfg.getValue(moduleSection, SSL_SUBJECT_KEY);
					}

					if (!TextUtil.isEmpty(cfg.getValue(moduleSection, SSL_PASSWORD_KEY))) {
						sslPassword = cfg.getValue(moduleSection, SSL_PASSWORD_KEY);
					}
					// Both the log format key and the rotation scheme key feed logRotationScheme;
					// when both are present the rotation scheme key, read second, wins. Values
					// outside 0..3 become 1.
					if(!TextUtil.isEmpty(cfg.getValue(moduleSection, LOG_FORMAT_KEY))) {
						logRotationScheme = clampLogRotationScheme(Integer.parseInt(cfg.getValue(moduleSection, LOG_FORMAT_KEY)));
					}

					if (!TextUtil.isEmpty(cfg.getValue(moduleSection, LOG_ROTATION_SCHEME_KEY))) {
						logRotationScheme = clampLogRotationScheme(Integer.parseInt(cfg.getValue(moduleSection, LOG_ROTATION_SCHEME_KEY)));
					}
				}

				// load all the users defined in the configuration file
				if (cfg.hasSection(USERS_SECTION)) {
					usersVect = cfg.getKeys(USERS_SECTION);
				}

				// load all the databases defined in the config file
				if (cfg.hasSection(DATABASES_SECTION)) {
					databases = cfg.getKeys(DATABASES_SECTION);
				}

				// load the acl section
				if (cfg.hasSection(ACL_SECTION)) {
					aclHosts = cfg.getKeys(ACL_SECTION);

					// For each host inside of the acl section, load it and
					// its users
					for (String host : aclHosts) {
						// Each acl value is a comma-separated user list, e.g. "alice,bob" gives
						// two entries for that host.
						tdsAcl.put(host, TextUtil.split(
								cfg.getValue(ACL_SECTION, host), ","));
					}

				}

				// load the Mysql Vars section
				if (cfg.hasSection(MYSQL_VARS_SECTION)) {
					Vector<String> mysqlVars = cfg.getKeys(MYSQL_VARS_SECTION);

					if (mysqlVars != null) {
						for (String varName : mysqlVars) {
							String value = cfg
									.getValue(MYSQL_VARS_SECTION, varName);

							serverContext.setVariable(varName.trim(), value.trim());
						}
					}
				}

				// with the TDS protocol, load the config section as well
				if (!protocol.equalsIgnoreCase(TDS_PROTOCOL)
						|| !cfg.hasSection(CONFIG_SECTION)) {
					// do nothing
				} else {
					Vector<String> gatewaySettings = cfg.getKeys(CONFIG_SECTION);

					if (gatewaySettings != null) {
						for (String setting : gatewaySettings) {
							String value = cfg
									.getValue(CONFIG_SECTION, setting);

							serverContext.setVariable(setting.trim(), value.trim());
						}
					}
				}
			}

			// Determine command line settings
			// Connection string
			if (cmdLine.hasOption(CONNECTION_SHORT_KEY)) {
				connectStr = cmdLine.getOptionValue(CONNECTION_SHORT_KEY);
			}
			// database name
			if (cmdLine.hasOption(DATABASE_SHORT_KEY)) {
				database = cmdLine.getOptionValue(DATABASE_SHORT_KEY);
			}
			// user name
			if (cmdLine.hasOption(USER_SHORT_KEY)) {
				user = cmdLine.getOptionValue(USER_SHORT_KEY);
			}

			// password option
			if (cmdLine.hasOption(PASSWORD_SHORT_KEY)) {
				password = cmdLine.getOptionValue(PASSWORD_SHORT_KEY);
			}

			// port number
			if (cmdLine.hasOption(PORT_SHORT_KEY)) {
				port = Integer.parseInt(cmdLine.getOptionValue(PORT_SHORT_KEY));
			}

			// max connections
			if (cmdLine.hasOption(MAX_CONNECTIONS_SHORT_KEY)) {
				maxConnections = Integer.parseInt(cmdLine.getOptionValue(MAX_CONNECTIONS_SHORT_KEY));
			}

			// session timeout
			if (cmdLine.hasOption(SESSION_TIMEOUT_KEY)) {
				sessionTimeout = Integer.parseInt(cmdLine.getOptionValue(SESSION_TIMEOUT_KEY));
			}

			// client timeout
			if (cmdLine.hasOption(CLIENT_TIMEOUT_KEY)) {
				clientTimeout = Integer.parseInt(cmdLine.getOptionValue(CLIENT_TIMEOUT_KEY));
			}

			// verbosity option
			if (cmdLine.hasOption(VERBOSITY_SHORT_KEY)) {
				verbosity = Integer.parseInt(cmdLine.getOptionValue(VERBOSITY_SHORT_KEY));
			}

			// logfile option
			if (cmdLine.hasOption(LOG_FILE_SHORT_KEY)) {
				logFile = cmdLine.getOptionValue(LOG_FILE_SHORT_KEY);
			}

			// log format option
			if (cmdLine.hasOption(LOG_FORMAT_SHORT_KEY)) {
				logRotationScheme = clampLogRotationScheme(Integer.parseInt(cmdLine.getOptionValue(LOG_FORMAT_SHORT_KEY)));
			}

			// Log settings are applied before certificates, users and databases so that later
			// logInfo and logError calls reach the chosen file.
			serverContext.setVariable(ServerContext.VERBOSITY,
					Integer.valueOf(verbosity));
			serverContext.setVariable(ServerContext.LOG_FILE, logFile);
			serverContext.setVariable(ServerContext.LOG_ROTATION_SCHEME, Integer.valueOf(logRotationScheme));
			serverContext.applyLogSettings();

			if (!TextUtil.isEmpty(sslCert) && TextUtil.fileExists(sslCert)) {
				// Certificate store type 6 is used unless the file extension is .pfx (any case),
				// which selects type 2; a path naming no existing file skips certificate setup
				// silently.
				int certStoreType = 6;
				String certStorePath = sslCert;

				if (TextUtil.equalsIgnoreCase(".pfx",
						TextUtil.getExtension(certStorePath))) {
					certStoreType = 2;
				}
				serverContext.setCertificate(certStoreType, certStorePath, sslPassword,
						sslSubject);
			}

			// add users
			if (!TextUtil.isEmpty(user)) {
				if (!TextUtil.isEmpty(password)) {
					serverContext.addUser(user.trim(), password);
					serverContext.activateUser(user.trim());
				} else if (cfg != null && usersVect != null) {
					for (String userName : usersVect) {
						if (TextUtil.equalsIgnoreCase(userName.trim(),
								user.trim())) {
							serverContext.addUser(userName.trim(),
									cfg.getValue(USERS_SECTION, userName));
							serverContext.activateUser(userName.trim());
						}
					}

				}
			} else if (cfg != null && usersVect != null) {
				for (String userName : usersVect) {
					serverContext.addUser(userName.trim(),
							cfg.getValue(USERS_SECTION, userName));
					serverContext.activateUser(userName.trim());
				}
			}

			// add databases
			if (!TextUtil.isEmpty(database)) {
				// parse explicitly specified the database argument
				// First correctly format the connection string
				if (!TextUtil.isEmpty(connectStr)) {
					connectStr = ConnectionStringFormatter.format(connectStr);
					serverContext.addDatabase(database.trim(), connectStr.trim());
				} else if(cfg != null && databases != null) {
					for (String gatewayName : databases) {
						String connString = cfg.getValue(DATABASES_SECTION, gatewayName);
						// Only the entry matching the requested database is formatted and
						// registered; connectStr holds its formatted string.
						if (TextUtil.equalsIgnoreCase(gatewayName.trim(), database.trim())) {
							connectStr = ConnectionStringFormatter.format(connString);
							serverContext.addDatabase(gatewayName.trim(), connectStr.trim());
						}
					}
				}
				// Map keys are upper-cased so that --test lookups below are case-insensitive.
				connectionsMap.put(database.trim().toUpperCase(), connectStr.trim());
			} else {
				// every database from the configuration file; a connection
				// string given on the command line is used for all of them
				if (cfg != null && databases != null) {
					// With no database named, every configured database is registered, and a
					// command-line connection string is reused for all of them.
					boolean useCommandLineConnection = !TextUtil.isEmpty(connectStr);
					for (String dbName : databases) {
						String dbConnStr;
						if (useCommandLineConnection) {
							dbConnStr = connectStr;
						} else {
							dbConnStr = cfg.getValue(DATABASES_SECTION, dbName);
						}
						// First correctly format the connection string
						String formatted = ConnectionStringFormatter.format(dbConnStr);
						serverContext.addDatabase(dbName.trim(), formatted.trim());
						connectionsMap.put(dbName.trim().toUpperCase(), formatted.trim());
					}
					// the first database becomes the default connection
					if (!useCommandLineConnection && databases != null && databases.size() > 0) {
						connectStr = connectionsMap.get(databases.get(0).trim().toUpperCase());
					}
				}
			}

			// copy the property from the first connection string that
			// defines it
			if (connectionsMap.size() > 0) {
				for (String connString : connectionsMap.values()) {
					String propertyValue = lookupIgnoreCase(FilterConverter.parse(connString),
							ServerContext.TIMEOUT_PROPERTY);
					if (propertyValue != null) {
						serverContext.setVariable(ServerContext.TIMEOUT_PROPERTY,
								propertyValue);
						break;
					}
				}
			}

			// add acl
			if (null != aclHosts) {
				for (String host : aclHosts) {

					String[] users = tdsAcl.get(host);

					if (users != null) {
						// Enumerate though each user and add it to the
						// whitelist for the current host
						for (String aclUser : users) {
							serverContext.addAccess(host.trim(),
									aclUser.trim());
						}
					}
				}

			} else if (databases == null || usersVect == null) {
				// Add only user specified by command line
				serverContext.addAccess(database.trim(), user.trim());
			} else if (databases != null && usersVect != null) {
				// add users
				for (String gatewayName : databases) {
					for (String userName : usersVect) {
						serverContext.addAccess(gatewayName.trim(),
								userName.trim());
					}
				}
			}

			// print start server message to log
			try {
				TextUtil.appendToFile(Messages.format("{0} remoting server is starting.", new Object[] { prog }),
						LogPaths.resolve(logFile, logRotationScheme));
			} catch (ApiException e) { 
				serverContext.logError(Messages.format("The remoting server can't write to the log file at '{0}'. Error: {1}.",
						new Object[] { LogPaths.resolve(logFile, logRotationScheme), e.getMessage() }));
			}

			// Ensure that a connection string is ready to be used.
			if (TextUtil.isEmpty(connectStr)) {
				throw Messages.createException("", "The connection string cannot be empty.", new Object[0]);
			}

			if (!TextUtil.isEmpty(database)) {
				String cs = TextUtil.mask(connectStr);
				serverContext.logInfo(Messages.format("The database [{0}] connection string is {1}."
								, new Object[] { database, cs }));
			} else if (databases != null) {
				// print connection string info
				for (String db : databases) {
					String connString = connectionsMap.get(db.trim().toUpperCase());
					String cs = TextUtil.mask(connString);
					serverContext.logInfo(Messages.format("The database [{0}] connection string is {1}.",
							new Object[] { db, cs }));
				}
			}

			// quick check to make sure we can establish a connection to
			// the database
			if (cmdLine.hasOption(TEST_KEY)) {
				String testDatabase = cmdLine.getOptionValue(TEST_KEY);
				// An unknown or empty --test value falls back to testing the default connection
				// string rather than failing.
				if(TextUtil.isEmpty(testDatabase) || !connectionsMap.containsKey(testDatabase.toUpperCase())) {
					serverContext.testConnection(connectStr);
				} else {
					serverContext.testConnection(connectionsMap.get(testDatabase.toUpperCase()));
				}
			} else {
				serverContext.testConnection(connectStr);
			}			
			serverContext.logInfo(Messages.get("Connection test successful."));

			// configure the server
			serverContext.setPort(port);
			serverContext.setMaxConnections(maxConnections);
			// Pool size is tied to the connection limit, so each allowed connection can hold one
			// pooled connection.
			serverContext.setPoolSize(maxConnections);
			serverContext.setSessionTimeout(sessionTimeout);
			// Zero or negative client timeout leaves the context's own default in place.
			if (clientTimeout > 0) {
				serverContext.setClientTimeout(clientTimeout);
			}

			// start the server
			serverContext.start();

			// log that the server was started
			serverContext.logInfo(Messages.format("{0} running on port {1}.",
					new Object[] { serverContext.getDisplayName(), "" + port }));
		} catch (Exception e) {
			// Any failure, including bad numbers or a failed connection test, logs the cause,
			// prints usage, stops whatever was started and rethrows a generic startup exception.
			serverContext.logError(Messages.format("Error: {0}", new Object[] { TextUtil.describe(e) }));

			// print help information
			helpFormatter.printHelp(prog, opts);
			if (serverContext != null) {
				try {
					serverContext.stop();
				} catch (Exception e1) {
					//do nothing
				}
			}
			throw Messages.createException("RemotingException", "The remoting daemon cannot be started.",
					new Object[0]);
		}
	}

	public static Options buildOptions() throws ApiException {
		Options opts = new Options();

		// help option
		addOption(opts, HELP_KEY, HELP_SHORT_KEY, Messages.get("Display this help and exit."));

		// specifies the database context for the service
		addOptionFlag(opts, DATABASE_KEY, DATABASE_SHORT_KEY,
				Messages.get("The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line.") , true);

		// specifies the user context for the service
		addOptionFlag(opts, USER_KEY, USER_SHORT_KEY,
				Messages.get("The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access.") , true);

		// specifies the user password for the user context specified
		addOptionFlag(opts, PASSWORD_KEY, PASSWORD_SHORT_KEY,
				Messages.get("The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored.") , true);

		// specifies the connection string to use
		addOptionFlag(opts, CONNECTION_KEY, CONNECTION_SHORT_KEY,
				Messages.get("The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file.") , true);

		// specify the port to use
		addOptionFlag(opts, PORT_KEY, PORT_SHORT_KEY, Messages.get("The port number to use to listen for TCP/IP connections. The default is 3306.") , true);

		// specifies the max connections allowed
		addOptionFlag(opts, MAX_CONNECTIONS_KEY, MAX_CONNECTIONS_SHORT_KEY,
				Messages.get("The maximum number of allowed TCP/IP connections. The default value is 25 connections.") , true);

		// specifies the session timeout in seconds (don't use a short key)
		addOptionFlag(opts, SESSION_TIMEOUT_KEY, null, Messages.get("The session timeout time in seconds. The default is 20.") , true);

		// specifies the client timeout in seconds (don't use a short key).
		addOptionFlag(opts, CLIENT_TIMEOUT_KEY, null, Messages.get("The client inactivity timeout time in seconds. The default is 7200.") , true);

		// specifies the location of the remoting configuration file
		addOptionFlag(opts, CONFIG_FILE_KEY, CONFIG_FILE_SHORT_KEY, Messages.get("The path of the configuration file for the daemon.") , true);

		// specifies the protocol to use
		addOptionFlag(opts, PROTOCOL_KEY, PROTOCOL_SHORT_KEY,
				Messages.get("The protocol used for remoting. The options are MYSQL or TDS. The default value is MYSQL.") , true);

		// specifies the location of the log file
		addOptionFlag(opts, LOG_FILE_KEY, LOG_FILE_SHORT_KEY, Messages.get("The path of the logfile.") , true);

		// specifies the verbosity of the log
		addOptionFlag(opts, VERBOSITY_KEY, VERBOSITY_SHORT_KEY,
				Messages.get("The verbosity of the log. The options are 1 (errors only) or 2 (informational). The default is 1.")
				, true);

		// set the database to test with
		addOptionWithArgName(opts, TEST_KEY, "",
				Messages.get("The database to test the connection with. If this property is not specified, the default database is used.") , "Database");

		// prints the nodeid
		addOption(opts, NODE_ID_KEY, NODE_ID_SHORT_KEY, Messages.get("Displays the NodeId of this machine.") );

		// print build information
		addOption(opts, BUILD_KEY, BUILD_SHORT_KEY, Messages.get("Displays the build number of this JDBC driver."));

		// print licensing information
		addOption(opts, LICENSE_KEY, LICENSE_SHORT_KEY,
				Messages.get("Installs the license on this machine. This option will prompt you for the type of license and other details.") );

		// prints the driver version
		addOption(opts, VERSION_KEY, null, Messages.get("Displays the version of the driver.") );

		return opts;
	}

	/**
	 * The shortest start: parses the arguments and starts the server, or prints what --version,
	 * --build or --nodeid ask for; --license goes to the licence stand-in, which refuses. The
	 * server runs until the process ends or this thread is interrupted.
	 */
	public static void main(String[] args) {
		ServerContext serverContext = new ServerContext();
		try {
			CommandLine cmdLine = parseArguments(args);
			if (cmdLine.hasOption(VERSION_KEY)) {
				System.out.println(DaemonInfo.getVersion());
			} else if (cmdLine.hasOption(BUILD_SHORT_KEY)) {
				System.out.println(DaemonInfo.getBuild());
			} else if (cmdLine.hasOption(NODE_ID_SHORT_KEY)) {
				System.out.println(DaemonInfo.getNodeId());
			} else if (cmdLine.hasOption(LICENSE_SHORT_KEY)) {
				LicenseStandIn.install();
			} else {
				startServer(serverContext, cmdLine, "googleanalytics-jdbc");
				serverContext.awaitStop();
			}
		} catch (InterruptedException e) {
			try {
				serverContext.stop();
			} catch (Exception e1) {
				// stopping anyway
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Parse the command line arguments given.
	 * 
	 * @param arguments
	 *            The arguments array.
	 * @return A <c>CommandLine</c> object.
	 * @throws Exception
	 *             Thrown if an error occurs.
	 */
	public static CommandLine parseArguments(String[] arguments) throws Exception {
		CommandLineParser parser = new DefaultParser();
		return parser.parse(buildOptions(), arguments);
	}

	/**
	 * Returns the first key matching case-insensitively; null for a null or empty table or no
	 * match.
	 */
	private static String lookupIgnoreCase(Hashtable<String, String> hash, String key) {
		if(hash != null && hash.size() > 0) {
			for(String k : hash.keySet()) {
				if (TextUtil.equalsIgnoreCase(k,key)) {
					return hash.get(k);
				}
			}
		}
		return null;
	}
	
	/**
	 * Keeps 0..3 unchanged and maps every other value to 1, e.g. 7 becomes 1.
	 */
	private static int clampLogRotationScheme(int scheme) {
		switch (scheme) {
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 3;
		}

		return 1;
	}
}
