/*
 * Runs table scripts through TableScript after replacing the operation registered under OP in the
 * static OPERATIONS map with a test handler. Records the handler pushes arrive in rows through the
 * sink passed to run. TableScript.load finds a table either in a Location folder or among the
 * scripts for the schema. restore puts the saved operation back after each test, since the map is
 * shared by every test in the JVM.
 */
package JalmeRen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TableScriptTest {
    static final String OP = "googleanalyticsadoGetAnalyticsData";
    static final String[] ACCOUNT = { "name", "displayName", "createTime", "updateTime", "regionCode", "deleted" };
    /**
     * This field is read when the instance is created, before any test swaps the entry, so it
     * holds the operation that restore puts back.
     */
    final Supplier<OperationHandler> shipped = TableScript.OPERATIONS.get(OP);
    final List<ResultRecord> rows = new ArrayList<>();
    /**
     * Counts records the handler pushed, as opposed to rows the script passed on.
     */
    int pushes;

    @TempDir
    Path dir;

    interface Body {
        void run(RequestContext c) throws ApiException;
    }

    /**
     * Each get builds a new handler whose open runs the body.
     */
    static Supplier<OperationHandler> op(Body body) {
        return () -> new OperationHandler() {
            public String getName() {
                return "test";
            }

            public void open(RequestContext c) throws ApiException {
                body.run(c);
            }
        };
    }

    /** Pushes three GA4 accounts. */
    void three(RequestContext c) throws ApiException {
        // Record i sets each field to its name plus i, so row 1 has displayName "displayName1".
        for (int i = 0; i < 3; i++) {
            pushes++;
            for (String field : ACCOUNT) {
                c.setOutput(field, field + i);
            }
            c.pushRecord();
        }
    }

    /**
     * Writes a script into the GoogleAnalytics4 folder under dir, placing body inside the api:call
     * whose output is named "out".
     */
    void table(String file, String title, String body) throws Exception {
        Path folder = Files.createDirectories(dir.resolve("GoogleAnalytics4"));
        Files.writeString(folder.resolve(file), "<api:script xmlns:api=\"a\"><api:info title=\"" + title
            + "\"><attr name=\"name\" xs:type=\"string\"/></api:info><api:script method=\"GET\"><api:call op=\"" + OP
            + "\" output=\"out\">" + body + "</api:call></api:script></api:script>");
    }

    @AfterEach
    void restore() {
        TableScript.OPERATIONS.put(OP, shipped);
    }

    @Test
    void shippedTableGivesARowPerPushedRecordWithItsColumns() throws Exception {
        TableScript.OPERATIONS.put(OP, op(c -> {
            // The Accounts script calls the operation with these inputs and passes a StateStore
            // under "statestore".
            assertEquals("googleanalyticsAccountsList", c.getInput("operation"));
            assertEquals("Admin", c.getInput("service"));
            assertTrue(c.getObject("statestore") instanceof StateStore);
            three(c);
        }));
        // With only Schema set and no Location, load takes the Accounts script for that schema.
        ConnectionHolder conn = new ConnectionHolder(Map.of("Schema", "GoogleAnalytics4"));
        TableScript script = TableScript.load(conn, "accounts");
        script.run(Map.of("connection", conn), conn.toRecord(), rows::add);

        assertEquals(3, rows.size());
        ColumnMetadata[] columns = script.getColumnSet().getColumns();
        assertEquals(ACCOUNT.length, columns.length);
        for (int i = 0; i < 3; i++) {
            for (ColumnMetadata column : columns) {
                // Every column of the script's column set gets the value the handler set for it,
                // row by row.
                assertEquals(column.getName() + i, rows.get(i).getValue(column.getName()));
            }
        }
    }

    @Test
    void breakAfterPushGivesOneRowAndStopsTheOperation() throws Exception {
        TableScript.OPERATIONS.put(OP, op(this::three));
        // The script pushes the first record and then breaks.
        table("Brk.rsd", "Brk", "<api:push item=\"out\"/><api:break/>");
        ConnectionHolder conn = new ConnectionHolder(Map.of("Location", dir.toString()));
        TableScript.load(conn, "brk").run(Map.of(), conn.toRecord(), rows::add);

        assertEquals(1, rows.size());
        // pushes being 1 shows that break also stops the operation itself, not just the rows
        // passed on.
        assertEquals(1, pushes);
    }

    @Test
    void aNextPageRunsANewOperationUntilTheTokenRepeats() throws Exception {
        List<String> seen = new ArrayList<>();
        TableScript.OPERATIONS.put(OP, op(c -> {
            // The first run has no "rows@next" input, so null is recorded.
            seen.add(c.getInput("rows@next"));
            if (seen.size() == 1) {
                ((PageProvider) c.getObject("PAGEPROVIDER")).setNextPage("p1");
            }
            // Both runs output "p1". On the second run this token equals the one just used, so
            // paging stops after two runs and two rows.
            c.setOutput("rows@next", "p1");
            c.pushRecord();
        }));
        ConnectionHolder conn = new ConnectionHolder(Map.of());
        TableScript.load(conn, "Accounts").run(Map.of(), conn.toRecord(), rows::add);

        assertEquals(Arrays.asList(null, "p1"), seen);
        assertEquals(2, rows.size());
    }

    @Test
    void locationComesBeforeShippedAndAnUnknownTableFails() throws Exception {
        table("events.rsd", "Mine", "");
        // Both the file name and the schema are lower case, while the table names below differ in
        // case, so matching ignores case.
        ConnectionHolder conn = new ConnectionHolder(Map.of("Location", dir.toString(), "Schema", "googleanalytics4"));

        // "Events" is read from the Location folder, while "ACCOUNTS", which has no file there,
        // falls back to the Accounts script.
        assertEquals("Mine", TableScript.load(conn, "Events").getReportConfig().getAttribute("title"));
        assertEquals("Accounts", TableScript.load(conn, "ACCOUNTS").getReportConfig().getAttribute("title"));
        ApiException e = assertThrows(ApiException.class, () -> TableScript.load(conn, "Nope"));
        // The error message quotes the requested table name.
        assertTrue(e.getMessage().contains("'Nope'"), e.getMessage());
    }
}
