package JalmeRen;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.h2.tools.SimpleResultSet;

/**
 * The remoting daemon's server: its users, databases (name to connection string), access list
 * (database to users), variables, log and certificate, and the listener that serves the JDBC
 * driver on plain sockets to MySQL clients, or with protocol TDS to TDS clients. Every client
 * query runs through DriverManager on "jdbc:googleanalytics:" and the database's connection
 * string; a client's own session statements (SET, SELECT @@variable, SHOW VARIABLES, USE,
 * SELECT DATABASE()) are answered from the variables instead.
 */
public class ServerContext {
    /** The connection property whose value (seconds) becomes the query timeout of client queries. */
    public static String TIMEOUT_PROPERTY = "Timeout";
    public static String LOG_FILE = "logfile";
    public static String LOG_ROTATION_SCHEME = "logrotationscheme";
    public static String VERBOSITY = "verbosity";

    static final String URL_PREFIX = "jdbc:googleanalytics:";

    /** How a result reaches the client: a result set, or null and an update count. */
    interface ResultWriter {
        void write(ResultSet rs, int updateCount) throws Exception;
    }

    private String programName = "";
    private String protocol = RemotingServerLauncher.MYSQL_PROTOCOL;
    private boolean tds;
    /**
     * User names are case-insensitive.
     */
    private final Map<String, String> users = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> activeUsers = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Insertion order is configuration order: getDefaultDatabase returns the first usable
     * database.
     */
    private final Map<String, String> databases = new LinkedHashMap<String, String>();
    private final Map<String, Set<String>> access = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Synchronized because session threads read it while configuration writes; names are
     * case-insensitive.
     */
    private final Map<String, Object> variables = Collections.synchronizedMap(new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER));
    private String logFile;
    private int verbosity = 1;
    private int logRotationScheme = 2;
    private SSLContext sslContext;
    private int port = 3306;
    private int maxConnections = 25;
    private int poolSize = 25;
    private int sessionTimeout = 20;
    private int clientTimeout = 7200;

    private ServerSocket serverSocket;
    private ExecutorService executor;
    private volatile boolean running;
    private CountDownLatch stopped;
    private final Set<ClientSession> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger sessionIds = new AtomicInteger();
    /**
     * Idle driver connections per database; idleCount is their total across all databases. Both
     * are guarded by the idle lock.
     */
    private final Map<String, Deque<Connection>> idle = new HashMap<String, Deque<Connection>>();
    private int idleCount;

    public void setProgramName(String name) {
        programName = name == null ? "" : name;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /** Chooses the protocol set by setProtocol: MYSQL or TDS. */
    public void applyProtocol() throws ApiException {
        if (TextUtil.equalsIgnoreCase(protocol, RemotingServerLauncher.TDS_PROTOCOL)) {
            tds = true;
        } else if (TextUtil.equalsIgnoreCase(protocol, RemotingServerLauncher.MYSQL_PROTOCOL)) {
            tds = false;
        } else {
            throw new ApiException("", "Unknown protocol '" + protocol + "'. The options are MYSQL or TDS.");
        }
    }

    public String getDisplayName() {
        // trim: with no program name this is "MySQL remoting daemon".
        return (programName + " " + (tds ? "TDS" : "MySQL") + " remoting daemon").trim();
    }

    boolean isTds() {
        return tds;
    }

    public void addUser(String user, String password) {
        // A null password is stored as the empty password.
        users.put(user, password == null ? "" : password);
    }

    /** Lets a user added with addUser log in. */
    public void activateUser(String user) {
        activeUsers.add(user);
    }

    public void addDatabase(String name, String connectionString) {
        databases.put(name, connectionString);
    }

    /** Lets the user use the database. */
    public void addAccess(String database, String user) {
        access.computeIfAbsent(database, k -> new TreeSet<String>(String.CASE_INSENSITIVE_ORDER)).add(user);
    }

    /** Sets a server variable; a null value removes it. */
    public void setVariable(String name, Object value) {
        if (value == null) {
            variables.remove(name);
        } else {
            variables.put(name, value);
        }
    }

    /** Takes the verbosity, log file and rotation scheme from the variables of those names. */
    public void applyLogSettings() {
        Object level = variables.get(VERBOSITY);
        // A value that is not an integer throws NumberFormatException.
        verbosity = level == null ? 1 : Integer.parseInt(level.toString().trim());
        Object file = variables.get(LOG_FILE);
        logFile = file == null ? null : file.toString();
        Object scheme = variables.get(LOG_ROTATION_SCHEME);
        logRotationScheme = scheme == null ? 2 : Integer.parseInt(scheme.toString().trim());
    }

    /** Written to the log at verbosity 2 and above. */
    public void logInfo(String message) {
        if (verbosity >= 2) {
            log("INFO", message);
        }
    }

    /** Written to the log at verbosity 1 and above. */
    public void logError(String message) {
        if (verbosity >= 1) {
            log("ERROR", message);
        }
    }

    /** A log line goes to the console and to the log file. */
    private synchronized void log(String level, String message) {
        String line = LocalDateTime.now().withNano(0) + " [" + level + "] " + message;
        (level.equals("ERROR") ? System.err : System.out).println(line);
        try {
            // The log path is resolved for every line. A write failure is only printed, and the
            // caller goes on.
            TextUtil.appendToFile(line, LogPaths.resolve(logFile, logRotationScheme));
        } catch (Exception e) {
            System.err.println("The log file cannot be written: " + TextUtil.describe(e));
        }
    }

    /**
     * Loads the certificate for TLS from a key store file: type 2 is a .pfx (PKCS12) file, any
     * other type a key store whose kind is found from the file. The subject picks the first key
     * entry whose certificate subject contains it; an empty subject or "*" takes the first one.
     */
    public void setCertificate(int storeType, String path, String password, String subject) throws Exception {
        char[] secret = password == null ? new char[0] : password.toCharArray();
        KeyStore store;
        if (storeType == 2) {
            store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(path)) {
                store.load(in, secret);
            }
        } else {
            // KeyStore.getInstance(File, char[]) finds the store type from the file's contents.
            store = KeyStore.getInstance(new File(path), secret);
        }
        for (String alias : Collections.list(store.aliases())) {
            Certificate cert = store.getCertificate(alias);
            String name = cert instanceof X509Certificate ? ((X509Certificate) cert).getSubjectX500Principal().getName() : "";
            // The first matching key entry in alias order wins. A non-X.509 certificate has an
            // empty name, so only an empty or "*" subject picks it.
            if (store.isKeyEntry(alias) && (TextUtil.isEmpty(subject) || subject.equals("*") || TextUtil.contains(name, subject, true))) {
                // Only the chosen entry goes into a fresh store, so the key manager can offer no
                // other key.
                KeyStore chosen = KeyStore.getInstance("PKCS12");
                chosen.load(null, null);
                // The key is read and stored with the store's password.
                chosen.setKeyEntry(alias, store.getKey(alias, secret), secret, store.getCertificateChain(alias));
                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(chosen, secret);
                sslContext = SSLContext.getInstance("TLS");
                // Null trust managers and random source take the platform defaults.
                sslContext.init(keys.getKeyManagers(), null, null);
                return;
            }
        }
        // Also thrown when the store holds no key entry at all.
        throw new ApiException("", "The certificate store '" + path + "' holds no key for the subject '" + subject + "'.");
    }

    /** The TLS context of the configured certificate, or null without one. */
    SSLContext getSslContext() {
        return sslContext;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    /** The most idle driver connections kept for reuse. */
    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
    }

    /** Seconds a client has to log in. */
    public void setSessionTimeout(int seconds) {
        sessionTimeout = seconds;
    }

    /** Seconds a logged-in client may stay idle. */
    public void setClientTimeout(int seconds) {
        clientTimeout = seconds;
    }

    int getSessionTimeout() {
        return sessionTimeout;
    }

    int getClientTimeout() {
        return clientTimeout;
    }

    /**
     * Opens a driver connection with the connection string and lists one account (both schemas
     * have the Accounts table), so that the address and the token are tried; failures throw.
     */
    public void testConnection(String connectionString) throws SQLException {
        try (Connection connection = DriverManager.getConnection(URL_PREFIX + connectionString);
                Statement statement = connection.createStatement()) {
            // LIMIT 1 keeps the check to one row; any failure surfaces as an SQLException.
            statement.executeQuery("SELECT * FROM Accounts LIMIT 1").close();
        }
    }

    /** Listens on the port, on the address of the bind_address variable (all addresses without it). */
    public void start() throws Exception {
        Object address = variables.get("bind_address");
        serverSocket = new ServerSocket();
        // Lets a restart bind the port while old connections linger in TIME_WAIT.
        serverSocket.setReuseAddress(true);
        // A bind_address may be a host name; it is resolved here.
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName(address == null ? "0.0.0.0" : address.toString()), port));
        executor = Executors.newCachedThreadPool();
        stopped = new CountDownLatch(1);
        running = true;
        // The accept loop runs on a pool thread, so start returns once bound.
        executor.execute(this::acceptClients);
    }

    private void acceptClients() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                // Ids count every accepted socket, refused ones included, starting at 1.
                int id = sessionIds.incrementAndGet();
                ClientSession session = tds ? new TdsSession(this, socket, id) : new MySqlSession(this, socket, id);
                // Only this thread adds sessions, so the count cannot grow between this check and
                // the add.
                if (sessions.size() >= maxConnections) {
                    logError("Connection " + id + " from " + session.getHost() + " refused: too many connections.");
                    session.refuse();
                } else {
                    sessions.add(session);
                    executor.execute(session);
                }
            } catch (Exception e) {
                // Once stop closes the socket, accept throws; that is not logged.
                if (running) {
                    logError("Error: " + TextUtil.describe(e));
                }
            }
        }
    }

    void sessionEnded(ClientSession session) {
        sessions.remove(session);
    }

    /** Closes the listener, the clients' connections and the pooled driver connections. */
    public void stop() throws Exception {
        // Cleared first, so the accept failure caused by closing is not logged and release stops
        // pooling connections.
        running = false;
        if (serverSocket != null) {
            serverSocket.close();
        }
        for (ClientSession session : sessions) {
            session.close();
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        synchronized (idle) {
            for (Deque<Connection> connections : idle.values()) {
                for (Connection c : connections) {
                    c.close();
                }
            }
            idle.clear();
            idleCount = 0;
        }
        if (stopped != null) {
            // Releases threads blocked in awaitStop.
            stopped.countDown();
        }
    }

    /** Waits until stop is called; returns at once when the server was never started. */
    public void awaitStop() throws InterruptedException {
        if (stopped != null) {
            stopped.await();
        }
    }

    /** The password of an active user, or null for an unknown or inactive one. */
    String getPassword(String user) {
        // Inactive users get null, exactly like unknown ones.
        return user != null && activeUsers.contains(user) ? users.get(user) : null;
    }

    /** The first configured database the user may use, or null. */
    String getDefaultDatabase(String user) {
        for (String name : databases.keySet()) {
            if (canUse(name, user)) {
                return name;
            }
        }
        return null;
    }

    private boolean canUse(String database, String user) {
        Set<String> allowed = access.get(database);
        return allowed != null && allowed.contains(user);
    }

    /** Makes the database the session's one, if it is configured and its access list names the user. */
    void selectDatabase(ClientSession session, String name) throws SQLException {
        String found = null;
        for (String database : databases.keySet()) {
            // No break: if configured names differ only in case, the last one wins.
            if (database.equalsIgnoreCase(name)) {
                found = database;
            }
        }
        if (found == null) {
            throw new SQLException("Unknown database '" + name + "'", "42000", 1049);
        }
        if (!canUse(found, session.user)) {
            throw new SQLException("Access denied for user '" + session.user + "'@'" + session.getHost() + "' to database '" + name + "'", "42000", 1044);
        }
        session.database = found;
    }

    /** A variable's value: the session's own, the server's, or the protocol's default; null if unknown. */
    Object getVariable(ClientSession session, String name) {
        // Session keys are in lower case. A session variable set to NULL is returned as null
        // rather than falling back to the server's value.
        if (session != null && session.variables.containsKey(name.toLowerCase())) {
            return session.variables.get(name.toLowerCase());
        }
        Object value = variables.get(name);
        return value != null ? value : defaults().get(name);
    }

    /** The variables every session sees unless the configuration sets them. */
    private Map<String, String> defaults() {
        // Built on each call, so it reflects the current port, limits and timeouts.
        Map<String, String> d = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        d.put("max_connections", String.valueOf(maxConnections));
        d.put("port", String.valueOf(port));
        d.put("version_comment", getDisplayName());
        // TDS sessions get only the common defaults and these four.
        if (tds) {
            d.put("version", getDisplayName() + " (TDS 7.4)");
            d.put("servername", programName);
            d.put("language", "us_english");
            d.put("textsize", "2147483647");
            return d;
        }
        d.put("version", "8.0.36-remoting");
        d.put("auto_increment_increment", "1");
        d.put("autocommit", "1");
        for (String name : new String[] { "character_set_client", "character_set_connection", "character_set_results",
                "character_set_server", "character_set_database" }) {
            d.put(name, "utf8mb4");
        }
        d.put("collation_server", "utf8mb4_general_ci");
        d.put("collation_connection", "utf8mb4_general_ci");
        d.put("collation_database", "utf8mb4_general_ci");
        d.put("connect_timeout", String.valueOf(sessionTimeout));
        d.put("init_connect", "");
        d.put("interactive_timeout", String.valueOf(clientTimeout));
        d.put("wait_timeout", String.valueOf(clientTimeout));
        d.put("license", "Commercial");
        d.put("lower_case_table_names", "0");
        d.put("max_allowed_packet", "16777216");
        d.put("net_write_timeout", "60");
        d.put("performance_schema", "0");
        d.put("sql_mode", "NO_BACKSLASH_ESCAPES");
        d.put("system_time_zone", ZoneId.systemDefault().getId());
        d.put("time_zone", "SYSTEM");
        d.put("transaction_isolation", "READ-COMMITTED");
        d.put("tx_isolation", "READ-COMMITTED");
        d.put("transaction_read_only", "1");
        d.put("tx_read_only", "1");
        return d;
    }

    private static final Pattern LEADING_COMMENT = Pattern.compile("^(\\s*/\\*.*?\\*/)+\\s*", Pattern.DOTALL);
    private static final Pattern SET = Pattern.compile("(?is)SET\\s+(.*)");
    private static final Pattern SET_NAMES = Pattern.compile("(?is)NAMES\\s+['\"`]?(\\w+)['\"`]?(?:\\s+COLLATE\\s+['\"`]?(\\w+)['\"`]?)?");
    private static final Pattern ASSIGNMENT = Pattern.compile("(?is)(?:(?:GLOBAL|SESSION|LOCAL)\\s+)?(?:@@(?:(?:global|session|local)\\.)?)?(\\w+)\\s*(?::?=|\\s)\\s*(.*)");
    /**
     * matches() with the reluctant group leaves a trailing "LIMIT n" out of group 1.
     */
    private static final Pattern SELECT = Pattern.compile("(?is)SELECT\\s+(.*?)(?:\\s+LIMIT\\s+\\d+)?");
    /**
     * Group 1 is the item, group 2 a variable name, group 3 a function name, group 4 an alias.
     */
    private static final Pattern ITEM = Pattern.compile("(?is)(@@(?:(?:global|session|local)\\.)?(\\w+)|(DATABASE|SCHEMA|DB_NAME|USER|CURRENT_USER|SESSION_USER)\\s*\\(\\s*\\))(?:\\s+(?:AS\\s+)?[`\"'\\[]?([^`\"'\\]]+)[`\"'\\]]?)?");
    private static final Pattern SHOW_VARIABLES = Pattern.compile("(?is)SHOW\\s+(?:(?:GLOBAL|SESSION|LOCAL)\\s+)?VARIABLES(?:\\s+LIKE\\s+'([^']*)')?");
    private static final Pattern USE = Pattern.compile("(?is)USE\\s+[`\"\\[]?([^`\"\\]]+)[`\"\\]]?");

    /**
     * Runs a client's statement in the session's database and hands the result to the writer.
     * Session statements are answered here; anything else goes to the driver.
     */
    void execute(ClientSession session, String sql, ResultWriter writer) throws Exception {
        // Only for recognizing session statements; runQuery still gets the original sql.
        String text = LEADING_COMMENT.matcher(sql).replaceFirst("").trim();
        while (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        Matcher m;
        ResultSet variableRow = null;
        if ((m = SET.matcher(text)).matches()) {
            setSessionVariables(session, m.group(1));
            // Session statements report an update count of 0; -1 below marks a result set.
            writer.write(null, 0);
        } else if ((m = USE.matcher(text)).matches()) {
            selectDatabase(session, m.group(1).trim());
            writer.write(null, 0);
        } else if ((m = SHOW_VARIABLES.matcher(text)).matches()) {
            writer.write(showVariables(session, m.group(1)), -1);
        } else if ((m = SELECT.matcher(text)).matches() && (variableRow = selectVariables(session, m.group(1))) != null) {
            writer.write(variableRow, -1);
        } else {
            runQuery(session, sql, writer);
        }
    }

    private void runQuery(ClientSession session, String sql, ResultWriter writer) throws Exception {
        if (session.database == null) {
            throw new SQLException("No database selected", "3D000", 1046);
        }
        Connection connection = borrow(session.database);
        try (Statement statement = connection.createStatement()) {
            // Read on every query, so changing the variable affects the next query. It must be an
            // integer number of seconds.
            Object timeout = variables.get(TIMEOUT_PROPERTY);
            if (timeout != null) {
                statement.setQueryTimeout(Integer.parseInt(timeout.toString().trim()));
            }
            boolean hasRows = statement.execute(sql);
            // A negative update count is reported as 0.
            writer.write(hasRows ? statement.getResultSet() : null, hasRows ? -1 : Math.max(0, statement.getUpdateCount()));
        } finally {
            // The connection is returned even when the query fails; release closes it if it cannot
            // be pooled.
            release(session.database, connection);
        }
    }

    private Connection borrow(String database) throws SQLException {
        synchronized (idle) {
            Deque<Connection> connections = idle.get(database);
            if (connections != null && !connections.isEmpty()) {
                idleCount--;
                return connections.pop();
            }
        }
        // Opened outside the lock, so a slow connect does not hold up other sessions.
        return DriverManager.getConnection(URL_PREFIX + databases.get(database));
    }

    private void release(String database, Connection connection) throws SQLException {
        synchronized (idle) {
            // Not pooled after stop, when the pool is full, or once closed; it is closed instead.
            if (running && idleCount < poolSize && !connection.isClosed()) {
                // push and pop make the pool last-in first-out: the most recently used connection
                // is reused first.
                idle.computeIfAbsent(database, k -> new ArrayDeque<Connection>()).push(connection);
                idleCount++;
                return;
            }
        }
        connection.close();
    }

    /** SET NAMES x and SET [SESSION] name = value, ... keep the values for the session. */
    private void setSessionVariables(ClientSession session, String assignments) {
        Matcher names = SET_NAMES.matcher(assignments.trim());
        if (names.matches()) {
            for (String name : new String[] { "character_set_client", "character_set_connection", "character_set_results" }) {
                // SET NAMES sets the three client-side character sets; the collation changes only
                // with COLLATE.
                session.variables.put(name, names.group(1));
            }
            if (names.group(2) != null) {
                session.variables.put("collation_connection", names.group(2));
            }
            return;
        }
        // Splits on commas followed by an even number of quotes, i.e. commas outside single
        // quotes: "a='x,y', b=2" gives two assignments.
        for (String assignment : assignments.split(",(?=(?:[^']*'[^']*')*[^']*$)")) {
            Matcher m = ASSIGNMENT.matcher(assignment.trim());
            if (m.matches()) {
                String value = m.group(2).trim();
                // A quoted value loses its first and last characters: 'abc' gives abc.
                boolean quoted = value.length() > 1 && (value.startsWith("'") || value.startsWith("\""));
                // NULL is stored as a null value under the key, so getVariable answers null
                // instead of falling back.
                session.variables.put(m.group(1).toLowerCase(), value.equalsIgnoreCase("NULL") ? null
                        : quoted ? value.substring(1, value.length() - 1) : value);
            }
        }
    }

    /** One row for a SELECT of only @@variables, DATABASE() and USER(); null for any other SELECT. */
    private ResultSet selectVariables(ClientSession session, String list) throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        List<Object> row = new ArrayList<Object>();
        // Split on every comma, so an item holding a comma no longer matches and the whole SELECT
        // goes to the driver.
        for (String item : list.split(",")) {
            Matcher m = ITEM.matcher(item.trim());
            if (!m.matches()) {
                return null;
            }
            // The USER functions give user@host; DATABASE, SCHEMA and DB_NAME give the session's
            // database, null when none is selected.
            Object value = m.group(3) == null ? null : m.group(3).toUpperCase().endsWith("USER") ? session.user + "@" + session.getHost() : session.database;
            if (m.group(2) != null) {
                // Unknown unless the session set the name itself, even to NULL.
                if (getVariable(session, m.group(2)) == null && !session.variables.containsKey(m.group(2).toLowerCase())) {
                    throw new SQLException("Unknown system variable '" + m.group(2) + "'", "HY000", 1193);
                }
                value = getVariable(session, m.group(2));
            }
            // The column is named by the alias, else by the item text, e.g. "@@version".
            rs.addColumn(m.group(4) != null ? m.group(4).trim() : m.group(1), Types.VARCHAR, 255, 0);
            row.add(value == null ? null : value.toString());
        }
        rs.addRow(row.toArray());
        return rs;
    }

    /** The variables whose names match the LIKE pattern (all without one), sorted by name. */
    private ResultSet showVariables(ClientSession session, String like) {
        // Later maps override earlier ones: session over server over defaults.
        Map<String, Object> all = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        all.putAll(defaults());
        all.putAll(variables);
        all.putAll(session.variables);
        // LIKE's % matches any text and _ one character; the match ignores case, so 'char%' finds
        // character_set_client.
        String regex = like == null ? ".*" : Pattern.quote(like).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("Variable_name", Types.VARCHAR, 255, 0);
        rs.addColumn("Value", Types.VARCHAR, 255, 0);
        for (Map.Entry<String, Object> entry : all.entrySet()) {
            if (entry.getKey().matches("(?i)" + regex)) {
                rs.addRow(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
            }
        }
        return rs;
    }
}
