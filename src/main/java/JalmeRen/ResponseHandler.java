package JalmeRen;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a JSON answer into records: one for each element found at a base path ("/json" is the
 * document, "/json/rows" each element of its rows array), in document order. A record's names are
 * the JSON paths below its element joined with "_" (rows[].metricValues[].value gives
 * "metricvalues_value" with one value per metric; a scalar gives "_"), in lower case unless the
 * handler is case-sensitive; "json:repeatelementname" names the element when repeat elements are
 * tracked; the values at the output and extra column paths are copied into every record.
 * Each record becomes the current record of a context of its own (over the handler's context,
 * whose sink gets what it pushes) and goes to the listeners' processResult; the listeners then get
 * the whole list through onRecords. parse may be given the text again each time more of it has
 * arrived: the records are made once, when the document is complete, or at finish.
 */
public class ResponseHandler {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final RequestContext context;
    private final List<DataListener> listeners = new ArrayList<DataListener>();
    private final List<String> basePaths = new ArrayList<String>();
    private final Map<String, String> columns = new LinkedHashMap<String, String>();
    /**
     * Filled by both parse and parseError and never cleared here, so records accumulate over
     * calls.
     */
    private final ArrayList<ResultRecord> records = new ArrayList<ResultRecord>();
    /**
     * By default JSON keys keep their case in record names.
     */
    private boolean caseSensitive = true;
    private boolean trackRepeatElement;
    private boolean strict = true;
    private boolean nested = true;
    private String contentType;
    private String text;
    /**
     * Set once the records are made; after that parse and finish do nothing.
     */
    private boolean done;

    public ResponseHandler(RequestContext context) {
        this.context = context;
    }

    public void addListener(DataListener listener) {
        listeners.add(listener);
    }

    /** Makes the listener the only one. */
    public void setListener(DataListener listener) {
        listeners.clear();
        listeners.add(listener);
    }

    /**
     * Sets the output columns (JSON path to name, copied into every record) and adds the base
     * paths. With nested false a record keeps only its element's own scalar values.
     */
    public void setup(Hashtable<String, String> outputColumns, ArrayList<String> paths, boolean nested) {
        // putAll keeps earlier columns; the same path given again takes the new name.
        columns.putAll(outputColumns);
        for (String path : paths) {
            addBasePath(path);
        }
        // Only read when records are made, so it may follow the base paths.
        this.nested = nested;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void configure(Hashtable outputColumns, ArrayList paths, boolean nested) {
        setup(outputColumns, paths, nested);
    }

    /** Columns (JSON path to name) whose values are copied into every record. */
    public void setExtraColumns(Hashtable<String, String> extraColumns) {
        columns.putAll(extraColumns);
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public void setTrackRepeatElement(boolean trackRepeatElement) {
        this.trackRepeatElement = trackRepeatElement;
    }

    /** Strict: a body that is not JSON is an error at finish; otherwise it gives no records. */
    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    /** The body's content type; a known type that is not JSON is not parsed. */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public ArrayList<ResultRecord> getRecords() {
        return records;
    }

    /** Parses the text received so far; records are made once the document is complete. */
    public void parse(String text) throws ApiException {
        this.text = text;
        // A cheap check for a complete document. Text that ends in a brace but is still partial
        // fails to parse, gives null without an error (not last), and is tried again on the next
        // call.
        String end = text == null ? "" : text.stripTrailing();
        if (!done && (end.endsWith("}") || end.endsWith("]"))) {
            read(false);
        }
    }

    /** Parses the whole document with one more base path. */
    public void parse(String text, String basePath) throws ApiException {
        addBasePath(basePath);
        this.text = text;
        finish();
    }

    /** Makes the records of the text given last, if that has not happened yet. */
    public void finish() throws ApiException {
        // Blank text gives no records and no error, even when strict.
        if (!done && text != null && !text.isBlank()) {
            read(true);
        }
    }

    /**
     * Makes one record for each element at the base path of an error body: each path of the map
     * (below the base path) gives its values to the name it maps to. With notify the record goes to
     * the listeners' processResult, which turns it into the error.
     */
    public void parseError(String text, Hashtable<String, String> paths, String basePath, boolean notify) throws ApiException {
        // last is true, so a strict handler throws on an error body that is not JSON. This does
        // not set done.
        JsonNode root = tree(text, true);
        if (root == null) {
            return;
        }
        String base = normalize(basePath);
        for (JsonNode element : find(root, base)) {
            ResultRecord record = new ResultRecord();
            for (Map.Entry<String, String> entry : paths.entrySet()) {
                String path = normalize(entry.getKey());
                // Paths not under the base path are skipped. With base "/json/error",
                // "/json/error/message" is looked up as "/json/message" in each element.
                if (StringUtils.startsWith(path, base, !caseSensitive)) {
                    // find skips the first two steps ("" and "json"), so the remainder needs the
                    // "/json" prefix.
                    for (JsonNode node : find(element, "/json" + path.substring(base.length()))) {
                        flatten(node, entry.getValue(), record);
                    }
                }
            }
            // getNames counts only the record's own names; an element with none of the paths gives
            // no record.
            if (record.getNames("*").length > 0) {
                records.add(record);
                if (notify) {
                    deliver(record);
                }
            }
        }
    }

    private void addBasePath(String path) {
        String base = normalize(path);
        if (!basePaths.contains(base)) {
            basePaths.add(base);
        }
    }

    /** "json/items/" and "/json/items" are both "/json/items". */
    private static String normalize(String path) {
        // Trailing slashes go and a leading one is added: "json/items//" gives "/json/items".
        String p = path.trim().replaceAll("/+$", "");
        return p.startsWith("/") ? p : "/" + p;
    }

    /** The document, or null while it is incomplete or when it is not JSON (an error at the end when strict). */
    private JsonNode tree(String text, boolean last) throws ApiException {
        // No content type counts as JSON, as does any type containing "json", e.g.
        // "application/json; charset=utf-8".
        boolean json = contentType == null || contentType.toLowerCase().contains("json");
        try {
            return json && !StringUtils.isEmpty(text) ? MAPPER.readTree(text) : null;
        } catch (JsonProcessingException ex) {
            if (last && strict) {
                throw new ApiException("500", "The response is not valid JSON: " + ex.getOriginalMessage());
            }
            return null;
        }
    }

    private void read(boolean last) throws ApiException {
        JsonNode root = tree(text, last);
        if (root == null) {
            if (last && strict) {
                throw new ApiException("500", "The response is not JSON (" + contentType + ").");
            }
            return;
        }
        // Set before the walk, so if a listener throws while records are made, later parse and
        // finish calls do not make them again.
        done = true;
        walk(root, "/json", "json", root);
        for (DataListener listener : listeners) {
            listener.onRecords(records);
        }
    }

    /** Visits the node at the path in document order, making a record for each element at a base path. */
    private void walk(JsonNode node, String path, String name, JsonNode root) throws ApiException {
        // A path can be a base path and also lie above a deeper one; both are handled for each
        // element.
        boolean base = matches(path, false);
        boolean below = matches(path, true);
        // Each element of an array at the path is treated on its own.
        for (JsonNode element : node.isArray() ? node : List.of(node)) {
            if (base) {
                emit(element, name, root);
            }
            // Only descends where a deeper base path lies, so other branches are not visited.
            for (Map.Entry<String, JsonNode> field : below ? element.properties() : List.<Map.Entry<String, JsonNode>>of()) {
                // The field key becomes the repeat element name of records made below it.
                walk(field.getValue(), path + "/" + field.getKey(), field.getKey(), root);
            }
        }
    }

    /** Whether the path is a base path, or (below) lies above one. */
    private boolean matches(String path, boolean below) {
        for (String base : basePaths) {
            // The added "/" keeps "/json/row" from counting as above "/json/rows".
            if (below ? StringUtils.startsWith(base, path + "/", !caseSensitive) : StringUtils.areEqual(base, path, !caseSensitive)) {
                return true;
            }
        }
        return false;
    }

    private void emit(JsonNode element, String name, JsonNode root) throws ApiException {
        // Over the inputs, so that a record still answers for the request's own values (its
        // operation, say) once its own values are cleared.
        ResultRecord record = new ResultRecord(context.getInputs());
        // An empty prefix makes a scalar element's name "_".
        flatten(element, "", record);
        if (trackRepeatElement) {
            record.set("json:repeatelementname", name);
        }
        for (Map.Entry<String, String> column : columns.entrySet()) {
            // Column paths are looked up from the root, not the element, so every record gets the
            // same values. A path matching several nodes adds all their values.
            for (JsonNode node : find(root, normalize(column.getKey()))) {
                flatten(node, column.getValue(), record);
            }
        }
        records.add(record);
        deliver(record);
    }

    /** Adds the scalar values below the node under the prefix, joining object levels with "_". */
    private void flatten(JsonNode node, String prefix, ResultRecord record) {
        // With nested false, objects and arrays below the element are skipped. The element itself
        // has an empty prefix, so its own scalars are kept.
        if (!nested && !prefix.isEmpty() && node.isContainerNode()) {
            return;
        }
        if (node.isArray()) {
            for (JsonNode item : node) {
                // Array items share the prefix, so one name collects several values in order.
                flatten(item, prefix, record);
            }
        } else if (node.isObject()) {
            for (Map.Entry<String, JsonNode> field : node.properties()) {
                String key = caseSensitive ? field.getKey() : field.getKey().toLowerCase();
                flatten(field.getValue(), prefix.isEmpty() ? key : prefix + "_" + key, record);
            }
        } else if (!node.isNull() && !node.isMissingNode()) {
            // Numbers and booleans are kept as text. JSON nulls add nothing, so [1,null,3] gives
            // two values, and later positions shift.
            record.add(prefix.isEmpty() ? "_" : prefix, node.asText());
        }
    }

    /** The nodes at an absolute path ("/json/a/b"), passing through arrays on the way. */
    private List<JsonNode> find(JsonNode root, String path) {
        List<JsonNode> found = new ArrayList<JsonNode>();
        found.add(root);
        String[] steps = path.split("/");
        // "/json/a".split("/") is ["", "json", "a"]; the first two steps are the root itself, so
        // "/json" returns the root.
        for (int i = 2; i < steps.length; i++) {
            List<JsonNode> next = new ArrayList<JsonNode>();
            for (JsonNode node : found) {
                // Arrays on the way are passed through: "/json/rows/name" finds name in every row.
                for (JsonNode element : node.isArray() ? node : List.of(node)) {
                    for (Map.Entry<String, JsonNode> field : element.properties()) {
                        if (StringUtils.areEqual(field.getKey(), steps[i], !caseSensitive)) {
                            next.add(field.getValue());
                        }
                    }
                }
            }
            found = next;
        }
        return found;
    }

    /**
     * Hands the record to the listeners' processResult in a context of its own: a new output record
     * for each parsed record, so that a listener which keeps one (as the connector keeps GA4 rows
     * until the headers are known) does not see it overwritten by the next; what it pushes goes on
     * through the handler's context.
     */
    private void deliver(ResultRecord record) throws ApiException {
        // A pushed record is copied into the handler context's result record and pushed from
        // there. The handler's sink gets it, and that result record keeps the last values.
        RequestContext own = new RequestContext(context.getInputs(), context.getObjects(), pushed -> {
            StringUtils.copyRecord(pushed, context.getResultRecord(), false);
            context.pushRecord();
        });
        own.setCurrentRecord(record);
        for (DataListener listener : listeners) {
            // Other listeners get only onRecords.
            if (listener instanceof StreamListener) {
                ((StreamListener) listener).processResult(own);
            }
        }
    }
}
