package JalmeRen;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A table's script (.rsd): its columns, its settings, and the runner of its GET script, where
 * api:set, api:call, api:push and api:break are the statements.
 */
public class TableScript {
    /** The operations an api:call names, by name. */
    public static final Map<String, Supplier<OperationHandler>> OPERATIONS = new ConcurrentHashMap<String, Supplier<OperationHandler>>();

    static {
        // Keys are the op values of api:call. The supplier makes a new handler for every page a
        // call runs.
        OPERATIONS.put("googleanalyticsadoGetAnalyticsData", GoogleAnalyticsQuery::new);
    }

    /**
     * Each keyword is built with its bare name and its rsb:, api: and arc: forms.
     */
    static final Keyword INFO = new Keyword("info", "rsb:info", "api:info", "arc:info");
    static final Keyword SCRIPT = new Keyword("script", "rsb:script", "api:script", "arc:script");
    static final Keyword SET = new Keyword("set", "rsb:set", "api:set", "arc:set");
    static final Keyword CALL = new Keyword("call", "rsb:call", "api:call", "arc:call");
    static final Keyword PUSH = new Keyword("push", "rsb:push", "api:push", "arc:push");

    private final String table;
    private final ParseNode root;
    private final List<Statement> settings = new ArrayList<Statement>();
    private final List<Statement> getScript = new ArrayList<Statement>();

    private TableScript(String table, ParseNode root) throws ParseError {
        this.table = table;
        this.root = root;
        // Only the root's direct children are read. Scripts with a method other than GET are
        // skipped, and several GET scripts join in document order.
        for (ParseNode node : root.children) {
            if (SET.matches(node.name)) {
                settings.add(new SetStatement(node));
            } else if (SCRIPT.matches(node.name) && "GET".equalsIgnoreCase(node.getAttribute("method"))) {
                getScript.addAll(statements(node));
            }
        }
    }

    /** Reads `<Location>/<Schema>/<table>.rsd`, else the shipped `/<Schema>/<table>.rsd`, the name matched ignoring case. */
    public static TableScript load(ConnectionHolder connection, String table) throws ApiException {
        // An empty Schema property means the GA4 schema.
        String schema = TextUtil.isEmpty(connection.getProperty("Schema")) ? GoogleAnalyticsConnector.ga4Schema : connection.getProperty("Schema");
        String file = table + ".rsd";
        try {
            String location = connection.getProperty("Location");
            if (!TextUtil.isEmpty(location)) {
                // Folder and file are matched ignoring case, and the spelling found on disk is
                // used to open them.
                String folder = match(new File(location).list(), schema);
                String name = folder == null ? null : match(new File(location, folder).list(), file);
                // When the folder or the file is missing, the shipped scripts are tried next.
                if (name != null) {
                    try (InputStream in = new FileInputStream(new File(new File(location, folder), name))) {
                        return new TableScript(table, parse(in));
                    }
                }
            }
            // Shipped folders are looked up by exact name, so a known schema gets its canonical
            // spelling; any other schema stays as written.
            if (TextUtil.equalsIgnoreCase(schema, GoogleAnalyticsConnector.ga4Schema)) {
                schema = GoogleAnalyticsConnector.ga4Schema;
            } else if (TextUtil.equalsIgnoreCase(schema, GoogleAnalyticsConnector.universalSchema)) {
                schema = GoogleAnalyticsConnector.universalSchema;
            }
            String name = match(shippedNames(schema), file);
            if (name != null) {
                try (InputStream in = TableScript.class.getResourceAsStream("/" + schema + "/" + name)) {
                    return new TableScript(table, parse(in));
                }
            }
        } catch (ParseError e) {
            throw new ApiException("ParseError", "Table '" + table + "': " + e.getMessage());
        } catch (ApiException e) {
            // Caught before Exception, so an ApiException passes on unwrapped.
            throw e;
        } catch (Exception e) {
            throw new ApiException("ParseError", "Table '" + table + "' cannot be read: " + e.getMessage());
        }
        // Reached only when neither the Location folder nor the shipped folder holds the file.
        throw ErrorFactory.create("TableScript", "Table '{0}' does not exist.", table);
    }

    /** The column set of the table's script; the connection object names where the table is found. */
    public static ColumnSet columnSet(RequestContext context, String table) throws ApiException {
        // The script is read and parsed again on every call.
        return load((ConnectionHolder) context.getObject("connection"), table).getColumnSet();
    }

    /** The settings of the table's script. */
    public static ReportConfig objectConfig(ConnectionHolder connection, String table) throws ApiException {
        return load(connection, table).getReportConfig();
    }

    private static String match(String[] names, String wanted) {
        if (names != null) {
            for (String name : names) {
                if (name.equalsIgnoreCase(wanted)) {
                    return name;
                }
            }
        }
        return null;
    }

    /** The file names of the shipped folder of the schema, from the class path's folder or jar. */
    private static String[] shippedNames(String schema) throws Exception {
        URL folder = TableScript.class.getResource("/" + schema + "/");
        if (folder == null) {
            return null;
        }
        // Outside a jar the folder is a plain directory.
        if (!"jar".equals(folder.getProtocol())) {
            return new File(folder.toURI()).list();
        }
        JarURLConnection jar = (JarURLConnection) folder.openConnection();
        // The entry name ends with the folder's slash, so the substring is a path relative to it.
        // The folder's own entry has the same length and is skipped. Nested entries keep their
        // sub-path.
        String prefix = jar.getEntryName();
        List<String> names = new ArrayList<String>();
        for (Enumeration<JarEntry> e = jar.getJarFile().entries(); e.hasMoreElements();) {
            String name = e.nextElement().getName();
            if (name.startsWith(prefix) && name.length() > prefix.length()) {
                names.add(name.substring(prefix.length()));
            }
        }
        return names.toArray(new String[0]);
    }

    /** Reads the XML into ParseNodes; prefixes stay part of the names, since xs: and other: are not declared. */
    private static ParseNode parse(InputStream in) throws Exception {
        // A nameless top node receives the document element, which is returned as its first child.
        ParseNode top = new ParseNode("", null);
        List<ParseNode> open = new ArrayList<ParseNode>();
        open.add(top);
        // Only elements and attributes are kept; text content is dropped.
        SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler() {
            private Locator locator;

            @Override
            public void setDocumentLocator(Locator locator) {
                this.locator = locator;
            }

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                // A factory that is not namespace aware reports the qName with its prefix. The
                // position is the line the parser gives for the start tag.
                ParseNode node = new ParseNode(qName, "line " + locator.getLineNumber());
                for (int i = 0; i < attributes.getLength(); i++) {
                    node.attributes.put(attributes.getQName(i), attributes.getValue(i));
                }
                // The node joins the innermost open element, then stays innermost itself until its
                // end tag.
                open.get(open.size() - 1).children.add(node);
                open.add(node);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                open.remove(open.size() - 1);
            }
        });
        return top.children.get(0);
    }

    private static List<Statement> statements(ParseNode parent) throws ParseError {
        List<Statement> list = new ArrayList<Statement>();
        for (ParseNode node : parent.children) {
            if (SET.matches(node.name)) {
                list.add(new SetStatement(node));
            } else if (CALL.matches(node.name)) {
                list.add(new CallStatement(node));
            } else if (PUSH.matches(node.name)) {
                list.add(new PushStatement(node));
            } else if (BreakStatement.DESCRIPTOR.matches(node.name)) {
                list.add(new BreakStatement(node));
            } else {
                // Any other element in a script or call body fails at load, not when the script
                // runs.
                throw new ParseError(node.name, "Unsupported statement " + node.name + " at " + node.position + ".", node);
            }
        }
        return list;
    }

    private ParseNode info() {
        for (ParseNode node : root.children) {
            if (INFO.matches(node.name)) {
                return node;
            }
        }
        // Without an info element an empty one stands in, giving no columns and no info settings.
        return new ParseNode("api:info", null);
    }

    /**
     * The attr elements in order, typed by xs:type and keeping every attribute, then the input
     * elements as pseudo columns (IsPseudoColumn, and an input's default as info:default).
     */
    public ColumnSet getColumnSet() throws ApiException {
        ColumnSet columns = new ColumnSet();
        // All attr columns come before all input columns, whatever their order in the file.
        for (String kind : new String[] { "attr", "input" }) {
            for (ParseNode node : info().children) {
                // Exact names only: the info children are not matched through a Keyword, so
                // prefixed forms are skipped.
                if (!node.name.equals(kind)) {
                    continue;
                }
                String type = node.getAttribute("xs:type");
                // A column without xs:type is a string.
                ColumnMetadata column = new ColumnMetadata(node.getAttribute("name"), type == null ? "string" : type);
                // Every attribute, xs:type and name included, is copied onto the column.
                node.attributes.forEach(column::setAttribute);
                if (kind.equals("input")) {
                    column.setAttribute("IsPseudoColumn", "true");
                    if (node.getAttribute("default") != null) {
                        column.setAttribute("info:default", node.getAttribute("default"));
                    }
                }
                columns.add(column);
            }
        }
        return columns;
    }

    /** The api:info attributes and the values of the top-level api:set elements. */
    public ReportConfig getReportConfig() throws ApiException {
        ReportConfig config = new ReportConfig();
        // The info attributes are set first, and each top-level api:set of the same name is set
        // after them.
        info().attributes.forEach(config::set);
        for (Statement statement : settings) {
            // The settings list holds only SetStatements, so the cast holds.
            config.set(((SetStatement) statement).attr, ((SetStatement) statement).value);
        }
        return config;
    }

    /**
     * Runs the top-level api:set elements and the GET script. The script's record lies over the
     * inputs; each record an api:call's operation pushes runs the call's body, and api:push hands
     * it to rows.
     */
    public void run(Map<String, Object> objects, ResultRecord inputs, RecordListener rows) throws ApiException {
        // The caller's map is copied, so the defaults added below stay out of it.
        Runner runner = new Runner(new HashMap<String, Object>(objects), inputs, rows);
        runner.objects.putIfAbsent("statestore", new StateStore());
        // Unless the caller gave one, the runner is the page provider; a token given to it through
        // setNextPage is what the call loop reads.
        runner.objects.putIfAbsent("PAGEPROVIDER", runner);
        try {
            for (Statement statement : settings) {
                // Top-level api:set statements run before the GET script, wherever they stand in
                // the file.
                statement.accept(runner);
            }
            for (Statement statement : getScript) {
                statement.accept(runner);
            }
        } catch (BreakSignal end) {
            // an api:break outside any call ends the script
        }
    }

    /** A statement of the script language: the visitor enters and leaves it at its node's position. */
    abstract static class ScriptStatement implements Statement {
        final ParseNode node;

        ScriptStatement(Keyword keyword, ParseNode node) throws ParseError {
            keyword.resolveName(node);
            this.node = node;
        }

        @Override
        public void accept(Visitor visitor) throws ApiException {
            // The position is set before entering, so an error raised by the statement can say
            // where it stands.
            visitor.setPosition(node.position);
            visitor.enter(this);
            visitor.leave(this);
        }
    }

    /** api:set attr=".." value="..": sets a value in the script's record. */
    static class SetStatement extends ScriptStatement {
        final String attr;
        final String value;

        SetStatement(ParseNode node) throws ParseError {
            super(SET, node);
            this.attr = node.getAttribute("attr");
            this.value = node.getAttribute("value");
            if (attr == null) {
                throw new ParseError(node.name, node.name + " needs an attr attribute.", node);
            }
        }
    }

    /** api:call op="..": runs the operation and its body once per record the operation pushes. */
    static class CallStatement extends ScriptStatement {
        final String op;
        final List<Statement> body;

        CallStatement(ParseNode node) throws ParseError {
            super(CALL, node);
            this.op = node.getAttribute("op");
            this.body = statements(node);
            if (op == null) {
                throw new ParseError(node.name, node.name + " needs an op attribute.", node);
            }
        }
    }

    /** api:push: hands the current item on as a row. */
    static class PushStatement extends ScriptStatement {
        PushStatement(ParseNode node) throws ParseError {
            super(PUSH, node);
        }
    }

    /** Runs the statements of one script run; it is also the run's page provider. */
    private class Runner implements Visitor, PageProvider {
        final Map<String, Object> objects;
        final ResultRecord record;
        final RecordListener rows;
        ResultRecord item;
        Object position;
        String nextPage;

        Runner(Map<String, Object> objects, ResultRecord inputs, RecordListener rows) {
            this.objects = objects;
            this.record = new ResultRecord(inputs);
            this.rows = rows;
            // Until a call pushes a record, api:push hands on the script's own record.
            this.item = record;
        }

        @Override
        public void setNextPage(String token) {
            nextPage = token;
        }

        @Override
        public void setPosition(Object position) {
            this.position = position;
        }

        @Override
        public void enter(Statement statement) throws ApiException {
            if (statement instanceof SetStatement) {
                // Even inside a call body this writes the script's record, so the next page's
                // inputs see the value.
                record.set(((SetStatement) statement).attr, ((SetStatement) statement).value);
            } else if (statement instanceof PushStatement) {
                rows.processResult(item);
            } else if (statement instanceof CallStatement) {
                call((CallStatement) statement);
            }
        }

        @Override
        public void leave(Statement statement) {
            // nothing to undo: a call restores its item itself
        }

        /**
         * Runs the operation page by page: a next page comes from the page provider or the last
         * record's "rows@next"; it stops when none comes, the token repeats, no record was pushed,
         * or the body breaks.
         */
        private void call(CallStatement call) throws ApiException {
            Supplier<OperationHandler> operation = OPERATIONS.get(call.op);
            if (operation == null) {
                // An unknown op fails only when the call runs, not at load.
                throw ErrorFactory.create("TableScript", "Unknown operation: {0} in table '{1}' at {2}.", call.op, table, position);
            }
            ResultRecord outer = item;
            ResultRecord[] last = new ResultRecord[1];
            String token = null;
            // A BreakSignal from the body ends only this call; the statements after the call still
            // run.
            try {
                while (true) {
                    // Each page starts from the script's record as it is now, with the token added
                    // as rows@next from the second page on.
                    ResultRecord callInputs = new ResultRecord(record);
                    if (token != null) {
                        callInputs.set("rows@next", token);
                    }
                    // Reset for every page, so a token from an earlier page is never taken again.
                    nextPage = null;
                    last[0] = null;
                    // The body runs once for each pushed record, with that record as the current
                    // item.
                    operation.get().open(new RequestContext(callInputs, objects, r -> {
                        last[0] = r;
                        item = r;
                        for (Statement statement : call.body) {
                            statement.accept(this);
                        }
                    }));
                    // A token from the page provider wins over the last record's rows@next.
                    String next = nextPage != null ? nextPage : last[0] == null ? null : last[0].getValue("rows@next");
                    // A repeated token ends the loop. Example: page one gives "p2", and if page
                    // two gives "p2" again, the call stops.
                    if (last[0] == null || TextUtil.isEmpty(next) || next.equals(token)) {
                        break;
                    }
                    token = next;
                }
            } catch (BreakSignal end) {
                // api:break in the body ends this call
            } finally {
                // Restored even after a break or an error, so an api:push after the call hands on
                // the outer item again.
                item = outer;
            }
        }
    }
}
